/*
 * Drives a sign-in screen with several modes: asking for an emailed login link, logging in with
 * email and password, filling a signup form built at runtime from account_fields.json, and status
 * panels shown after a link or invite request is sent. setMode chooses which containers are
 * visible. Each network reply comes back through a TPProtocol callback that calls setMode, shows
 * an alert, or, on success, stores the user in TPAuthSession and hands control to TPMainActivity.
 * When the tp_auth_method string resource is "auto", none of the entry UI is wired and an
 * anonymous authentication request is sent at once.
 */
package com.zalnolin.touchpoint.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;
import com.zalnolin.touchpoint.TPLoginLinkResponseListener;
import com.zalnolin.touchpoint.TPPasswordResetResponseListener;
import com.zalnolin.touchpoint.TPRequestInviteResponseListener;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.authsession.TPUser;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAccountField;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;
import com.zalnolin.touchpoint.net.TPLoginLinkResponse;
import com.zalnolin.touchpoint.net.TPProtocol;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is itself the listener for password-login and auto requests. Create-account and
 * request-invite calls use inner listeners that pass their failures back to authenticationDidFail,
 * so all error handling ends up in one place.
 */
public class TPAuthenticationFragment extends TPFragment implements TPAuthenticationResponseListener {
   public static final String kMechanismAnonymous = "anonymous";

   FMSActivityIndicator activityIndicator;
   FMSEditText email1EditText;   //login link / ll

   FMSEditText email2EditText;   //persistent user account / pua
   FMSEditText passwordEditText; //login
   FMSButton sendLinkButton;  //ll
   FMSTextView switchToPUATextView; //ll
   FMSTextView switchToLLTextView; //pua

   FMSButton loginButton; //pua
   FMSTextView forgotPasswordTextView;//pua

   LinearLayout accountFieldsContainer; //signup
   FMSButton continueButton; //signup
   FMSTextView cancelTextView; //signup
   FMSTextView emailTitleTextView; //Check your email
   FMSTextView emailDescriptionTextView; //Link has been sent
   FMSTextView noLinkTextView;//box
   FMSButton emailOKButton;//box
   FMSTextView termsTextView;
   FMSTextView privacyPolicyTextView;

   LinearLayout entryContainer;
   LinearLayout loginLinkContainer;
   LinearLayout puaContainer;
   LinearLayout signupContainer;
   LinearLayout emailContainer;

   /**
    * Screen states passed to setMode. modeSignup and modeSignupAndRequestInvite show the same
    * signup container and differ only in the signupMode value, which picks the request the
    * continue button sends. modeLinkSent and modeProcessingRequest share the email panel with
    * different texts.
    */
   private static final int modeSendLink = 0;
   private static final int modeLogin = 1;
   private static final int modeSignup = 2;
   private static final int modeLinkSent = 3;
   private static final int modeAuto = 4;
   private static final int modeSignupAndRequestInvite = 5;
   private static final int modeProcessingRequest = 6;

   /**
    * Starts as an empty array so that it is never null before the JSON loads. Its order must match
    * the order of views added to accountFieldsContainer.
    */
   TPAccountField[] accountFields = new TPAccountField[0];

   private static final String kTypeText = "text";
   private static final String kTypePassword = "password";
   private static final String kTypeConfirmPassword = "confirm-password";

   private static final String kCreateAccount = "create-account";
   private static final String kRequestInvite = "request-invite";

   /**
    * Upper bound for every loop over accountFields and over the signup views. It stays 0 if the
    * field definitions cannot be loaded, and then no signup fields exist.
    */
   int numFields = 0;

   /**
    * Set only by setMode when it shows the signup container. Its default of 0 equals modeSendLink,
    * so the continue handler sends nothing until a signup mode has been entered.
    */
   int signupMode;

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

      // attachToRoot is false because the fragment manager attaches the returned view itself.
      return inflater.inflate(
            R.layout.tp_authentication_fragment, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

      super.onViewCreated(view, savedInstanceState);

      entryContainer = (LinearLayout) view.findViewById(R.id.entry_container);

      // Each group of controls is looked up inside its own container, so the same id could appear
      // in another container without a clash.
      loginLinkContainer = (LinearLayout) entryContainer.findViewById(R.id.login_link_container);
      email1EditText = (FMSEditText) loginLinkContainer.findViewById(R.id.email1);
      sendLinkButton = (FMSButton) loginLinkContainer.findViewById(R.id.send_link);
      switchToPUATextView = (FMSTextView) loginLinkContainer.findViewById(R.id.switch_to_pua);

      puaContainer = (LinearLayout) entryContainer.findViewById(R.id.pua_container);
      email2EditText = (FMSEditText) puaContainer.findViewById(R.id.email2);
      passwordEditText = (FMSEditText) puaContainer.findViewById(R.id.password);
      loginButton = (FMSButton) puaContainer.findViewById(R.id.log_me_in);
      forgotPasswordTextView = (FMSTextView) puaContainer.findViewById(R.id.forgot_password);
      switchToLLTextView = (FMSTextView) puaContainer.findViewById(R.id.switch_to_ll);

      signupContainer = (LinearLayout) entryContainer.findViewById(R.id.signup_container);
      accountFieldsContainer = (LinearLayout) signupContainer.findViewById(R.id.account_fields_container);
      continueButton = (FMSButton) signupContainer.findViewById(R.id.continue_button);
      cancelTextView = (FMSTextView) signupContainer.findViewById(R.id.cancel);

      emailContainer = (LinearLayout) view.findViewById(R.id.email_container);
      noLinkTextView = (FMSTextView) emailContainer.findViewById(R.id.no_link);
      emailDescriptionTextView = (FMSTextView) emailContainer.findViewById(R.id.email_description);
      emailTitleTextView = (FMSTextView) emailContainer.findViewById(R.id.email_title);
      emailOKButton = (FMSButton) emailContainer.findViewById(R.id.email_ok_button);

      termsTextView = (FMSTextView) view.findViewById(R.id.terms_of_use);
      privacyPolicyTextView = (FMSTextView) view.findViewById(R.id.hamburger_privacy_policy);

      // In auto mode the activity indicator stays up until authenticationWasSuccessful or
      // authenticationDidFail hides it. None of the listeners below are installed, so the entry
      // controls do nothing.
      if (getResources().getString(R.string.tp_auth_method).equals("auto")) {
         showActivityIndicator();
         setMode(modeAuto);
         TPProtocol.sendAuthenticationRequest(new TPAuthenticationRequest(), this);
      } else {
         email1EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               // Re-checks the email pattern on every edit so the send-link button is enabled only
               // while the text looks like an address.
               updateSendLinkButtonState();
            }
         });

         sendLinkButton.setOnClickListener(v -> getALinkClick());

         noLinkTextView.setOnClickListener(v -> setMode(modeSendLink));

         switchToPUATextView.setOnClickListener(v -> setMode(modeLogin));

         loginButton.setOnClickListener(v -> {
            try {
               // requireNonNull throws when getText returns null. The empty catch then drops the
               // click, so no request is sent and no indicator is shown.
               String id = Objects.requireNonNull(email2EditText.getText()).toString();
               String pw = Objects.requireNonNull(passwordEditText.getText()).toString();
               // The indicator is shown before the request is sent, so an early response still
               // finds it to hide.
               showActivityIndicator();
               TPProtocol.sendAuthenticationRequest(new TPAuthenticationRequest(id, pw), this);
            } catch (Exception ignored) {
            }
         });

         forgotPasswordTextView.setOnClickListener(v -> forgotPasswordClick());


         // One watcher is shared by the email and password boxes because the login button depends
         // on both.
         TextWatcher passwordListener = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
               updateLoginButtonState();
            }
         };

         email2EditText.addTextChangedListener(passwordListener);
         passwordEditText.addTextChangedListener(passwordListener);

         switchToLLTextView.setOnClickListener(v -> setMode(modeSendLink));

         // Shared by every generated text field. List fields are not editable, so their picker
         // callback calls updateContinueButtonState directly.
         TextWatcher accountFieldsListener = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
               updateContinueButtonState();
            }
         };

         Context ctx = view.getContext();
         Resources res = getResources();

         String json;

         try {
            // If reading or parsing throws, the catch leaves numFields at 0. This also covers a
            // null parse result, because reading its length throws before numFields is assigned.
            json = FMSUtils.stringFromInputStream(FMSFile.inputStreamForURL(Uri.parse("file:///android_asset/account_fields.json")));

            Gson gson = new Gson();
            accountFields = gson.fromJson(json, TPAccountField[].class);
            numFields = accountFields.length;

         } catch (Exception e) {
         }

         // Each pass adds exactly two children, the field view and then a divider, so field i is
         // always at child index i * 2. The continue handler and updateContinueButtonState both
         // depend on this layout.
         for (int i = 0; i < numFields; i++) {
            TPAccountField accountField = accountFields[i];

            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT);
            // The top margin is a raw pixel value, unlike the divider margins below, which go
            // through dpToPx.
            lp.setMargins(0, (int) (14), 0, 0);

            // Dots in the icon name become underscores to form a drawable resource name; for
            // example, an icon "person.fill" becomes "fms_sfsymbols_person_fill". The icon must
            // name a drawable that exists in the package, or getIdentifier returns 0 and
            // getDrawable cannot load it.
            String symbolName = "fms_sfsymbols_" + accountField.icon.replaceAll("\\.", "_");
            int resID = res.getIdentifier(symbolName, "drawable", FMSApplication.getInstance().getPackageName());
            Drawable drawable = res.getDrawable(resID);
            // Bounds must be set by hand because setCompoundDrawables, unlike the intrinsic-bounds
            // variant, draws with the drawable's current bounds.
            drawable.setBounds(0, 0, 40, 40);
            int tint = res.getColor(R.color.tpAuthForeground);
            drawable.setTint(tint);

            String fieldType = accountField.type;

            FMSEditText et = new FMSEditText(ctx);
            et.setLayoutParams(lp);
            // The identifier is stored as the view tag. Reads below locate views by child index,
            // not by this tag.
            et.setTag(accountField.identifier);
            et.setHint(accountField.title, true);
            et.setBackgroundColor(0x00000000);
            et.setCompoundDrawables(drawable, null, null, null);
            et.setCompoundDrawablePadding(10);
            et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            et.setTextColor(res.getColor(R.color.tpAuthForeground));
            et.setHintTextColor(res.getColor(R.color.tpAuthHint));
            et.setMaxLines(1);
            et.setSingleLine();

            // List fields open a picker fragment instead of a keyboard. The lambdas capture this
            // iteration's accountField and et, so each picker updates only its own field.
            if (fieldType.equals("list")) {
               et.setFocusable(false);
               et.setFocusableInTouchMode(false);
               et.setOnClickListener(v -> {
                  TPAuthenticationListFieldFragment frag = new TPAuthenticationListFieldFragment();
                  frag.accountField = accountField;
                  frag.listener = option -> {
                     accountField.selectedOption = option;
                     // A selectedOption of -1 means no choice, shown as empty text. Any other
                     // value is used as an index into options, so it must be within that array.
                     if (accountField.selectedOption == -1) {
                        et.setText("");
                     } else {
                        et.setText(accountField.options[accountField.selectedOption].label);
                     }
                     updateContinueButtonState();
                  };
                  present(frag, true, null);
               });
               // Shows an option already selected in the loaded JSON before the user opens the
               // picker.
               if (accountField.selectedOption == -1) {
                  et.setText("");
               } else {
                  et.setText(accountField.options[accountField.selectedOption].label);
               }
               accountFieldsContainer.addView(et);
            } else {
               int type = 1;
               // A "password" field is treated like a confirm-password field, getting 129 instead
               // of 145, only when the last entry in accountFields has type confirm-password. Any
               // other type keeps the base value 1.
               if (fieldType.equals(kTypeConfirmPassword) ||
                     (fieldType.equals(kTypePassword) && accountFields[numFields - 1].type.equals(kTypeConfirmPassword))) {
                  type = 129;
               } else if (fieldType.equals(kTypePassword)) {
                  type = 145;
               }
               // Semantic masks are ORed onto the base value before it reaches setInputType. For
               // example, a text field with postalCode semantics ends with 1 | 0x1070 = 0x1071.
               // Semantics that are not listed leave the base value unchanged.
               switch (accountField.semantics) {
                  case "streetAddress":
                  case "city":
                  case "state":
                     type |= 0x2070;
                     break;
                  case "postalCode":
                     type |= 0x1070;
                     break;
                  case "givenName":
                  case "familyName":
                  case "name":
                     type |= 0x2060;
                     break;
                  case "telephone":
                     type |= 0x0003;
                     break;
                  case "other":
                  case "password":
                     break;
               }

               et.setInputType(type);
               // Only the last field gets the Done action. Earlier fields get Next so the keyboard
               // moves on to the following field.
               if (i == numFields - 1) {
                  et.setImeOptions(EditorInfo.IME_ACTION_DONE);
               } else {
                  et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
               }
               accountFieldsContainer.addView(et);
               et.addTextChangedListener(accountFieldsListener);
            }

            final View divider = new View(ctx);
            // The divider is 1 dp high, with 10 dp above and 4 dp below, and takes the odd child
            // indexes in the container.
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FMSDevice.dpToPx(ctx, 1));
            divParams.topMargin = FMSDevice.dpToPx(ctx, 10);
            divParams.bottomMargin = FMSDevice.dpToPx(ctx, 4);
            divider.setLayoutParams(divParams);
            divider.setBackgroundColor(getResources().getColor(R.color.tpAuthForeground));
            accountFieldsContainer.addView(divider);
         }

         continueButton.setOnClickListener(v -> {
            FMSDevice.hideVirtualKeyboard(v);

            // A null editable on the link email box ends the click, even when the password-login
            // email box holds an address.
            Editable t = email1EditText.getText();
            if (t == null) {
               return;
            }
            String email = t.toString().trim();
            // The signup form can be reached from either entry path. The link email box is tried
            // first, and the login email box is used only when the first is blank after trimming.
            if (TextUtils.isEmpty(email)) {
               //try the second email
               Editable t2 = email2EditText.getText();
               if (t2 == null) {
                  return;
               }
               email = t2.toString().trim();
            }

            Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
            Matcher matcher = pattern.matcher(email);
            if (matcher.matches()) {
               HashMap<String, String> arbitrary = new HashMap<>();
               // Builds the extra signup values keyed by field identifier. A list field adds the
               // chosen option's value, a text field adds its text, and empty or unselected fields
               // are left out of the map.
               for (int i = 0; i < numFields; i++) {
                  String identifier = accountFields[i].identifier;
                  if (accountFields[i].type.equals("list")) {
                     if (accountFields[i].selectedOption != -1) {
                        arbitrary.put(identifier, accountFields[i].options[accountFields[i].selectedOption].value);
                     }
                  } else {
                     FMSEditText et = (FMSEditText) accountFieldsContainer.getChildAt(i * 2);
                     Editable str = et.getText();
                     if (str != null) {
                        String value = str.toString();
                        if (!TextUtils.isEmpty(value)) {
                           arbitrary.put(identifier, value);
                        }
                     }
                  }
               }
               TPAuthenticationRequest request = new TPAuthenticationRequest(email, arbitrary);
               // No activity indicator is shown for these requests. Success moves to the link-sent
               // or processing panel, and failures go through authenticationDidFail.
               if (signupMode == modeSignup) {
                  TPProtocol.sendCreateAccountRequest(request, new TPAuthenticationResponseListener() {
                     @Override
                     public void authenticationWasSuccessful(@NonNull TPAuthenticationRequest request, @NonNull TPAuthenticationResponse response) {
                        setMode(modeLinkSent);
                     }

                     @Override
                     public void authenticationDidFail(@NonNull TPAuthenticationRequest request, @NonNull FMSWebserviceCommonResponsePayload errorPayload) {
                        TPAuthenticationFragment.this.authenticationDidFail(request, errorPayload);
                     }
                  });
               } else if (signupMode == modeSignupAndRequestInvite) {
                  TPProtocol.sendRequestInviteRequest(request, new TPRequestInviteResponseListener() {
                     @Override
                     public void requestInviteWasSuccessful(@NonNull TPAuthenticationRequest request, @NonNull TPAuthenticationResponse response) {
                        setMode(modeProcessingRequest);
                     }

                     @Override
                     public void requestInviteDidFail(@NonNull TPAuthenticationRequest request, @NonNull FMSWebserviceCommonResponsePayload errorPayload) {
                        TPAuthenticationFragment.this.authenticationDidFail(request, errorPayload);
                     }
                  });
               }
            }
         });

         // Cancel and the OK button on the processing panel both return to the login-link form.
         // Typed text and signup entries stay in their views.
         cancelTextView.setOnClickListener(v -> setMode(modeSendLink));

         emailOKButton.setOnClickListener(v -> setMode(modeSendLink));

         // The terms and privacy links open the same in-app browser, given a URL and a title
         // through its arguments bundle.
         termsTextView.setOnClickListener(v -> {
            String url = TP.getTermsUrl();
            FMSSimpleWebBrowser browser = new FMSSimpleWebBrowser();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("title", getString(R.string.tp_tos_title));
            browser.setArguments(args);
            present(browser, true, null);
         });

         privacyPolicyTextView.setOnClickListener(v -> {
            String url = TP.getPolicyUrl();
            FMSSimpleWebBrowser browser = new FMSSimpleWebBrowser();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("title", getString(R.string.tp_privacy_policy_title));
            browser.setArguments(args);
            present(browser, true, null);
         });


         // The initial button states are set after every listener is installed, so buttons start
         // disabled until their inputs are valid. The signup button starts enabled when no field
         // is required.
         updateSendLinkButtonState();
         updateLoginButtonState();
         updateContinueButtonState();

         setMode(modeSendLink);
      }
   }

   /**
    * A detached fragment has no activity, and the mode change is then dropped. The view changes
    * are run through runOnUiThread, which runs them at once on the UI thread and queues them from
    * any other thread.
    */
   private void setMode(int mode) {
      Activity ma = getLifecycleActivity();
      if (ma == null) {
         return;
      }
      ma.runOnUiThread(() -> {

         // Both post-request modes hide the whole entry area. The link-sent panel offers the
         // no-link option to go back, and the processing panel offers an OK button instead.
         if (mode == modeLinkSent || mode == modeProcessingRequest) {
            emailContainer.setVisibility(View.VISIBLE);
            entryContainer.setVisibility(View.GONE);
            if (mode == modeLinkSent) {
               emailTitleTextView.setText(R.string.tp_auth_check_your_email);
               emailDescriptionTextView.setText(R.string.tp_auth_we_sent_a_link);
               noLinkTextView.setVisibility(View.VISIBLE);
               emailOKButton.setVisibility(View.GONE);
            } else {
               emailTitleTextView.setText(R.string.tp_auth_your_request_has_been_sent);
               emailDescriptionTextView.setText(R.string.tp_auth_processing_request);
               noLinkTextView.setVisibility(View.GONE);
               emailOKButton.setVisibility(View.VISIBLE);
            }
         } else {
            emailContainer.setVisibility(View.GONE);
            entryContainer.setVisibility(View.VISIBLE);

            if (mode == modeSendLink) {
               loginLinkContainer.setVisibility(View.VISIBLE);
               puaContainer.setVisibility(View.GONE);
               signupContainer.setVisibility(View.GONE);

            } else if (mode == modeAuto) {
               loginLinkContainer.setVisibility(View.GONE);
               puaContainer.setVisibility(View.GONE);
               signupContainer.setVisibility(View.GONE);
            } else {
               if (mode == modeLogin) {
                  loginLinkContainer.setVisibility(View.GONE);
                  puaContainer.setVisibility(View.VISIBLE);
                  signupContainer.setVisibility(View.GONE);
               } else {
                  loginLinkContainer.setVisibility(View.GONE);
                  puaContainer.setVisibility(View.GONE);
                  signupContainer.setVisibility(View.VISIBLE);
                  // Any mode that reaches this branch is treated as a signup mode, and signupMode
                  // records which request continue should send.
                  signupMode = mode;
               }
            }
         }
      });
   }

   private void forgotPasswordClick() {
      Activity activity = getLifecycleActivity();
      if (activity == null) {
         return;
      }
      LayoutInflater inflater = LayoutInflater.from(activity);
      @SuppressLint("InflateParams") View alertView = inflater.inflate(R.layout.authorization_forgot_password_layout, null, false);
      // The dialog is pre-filled with the login email box's text, so a user who typed an address
      // there does not retype it.
      Editable txt = email2EditText.getText();
      String defStr = "";
      if (txt != null) {
         defStr = txt.toString();
      }
      FMSEditText editText = alertView.findViewById(R.id.editText);
      if (!defStr.isEmpty()) {
         editText.setText(defStr);
      }

      FMSAlertController alertCtrl = new FMSAlertController(activity,
            R.string.authorization_forgot_password_dialog_title,
            R.string.authorization_forgot_password_dialog_msg,
            alertView, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

      FMSAlertAction okAction = new FMSAlertAction(R.string.authorization_forgot_password_btn_reset,
            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
            action -> {
               String txt1 = "";
               Editable t = editText.getText();
               boolean matches = false;
               if (t != null) {
                  txt1 = t.toString();
                  // Unlike the link and login checks, this text is not trimmed, so trailing spaces
                  // make the match fail and lead to the failure alert.
                  Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
                  Matcher matcher = pattern.matcher(txt1);
                  matches = matcher.matches();
               }
               if (matches) {
                  showActivityIndicator();
                  // The reset callbacks capture this activity rather than calling
                  // getLifecycleActivity again, so they show their alerts on that same activity.
                  TPProtocol.sendResetPasswordRequest(txt1, new TPPasswordResetResponseListener() {
                     @Override
                     public void passwordResetWasSuccessful() {
                        hideActivityIndicator();
                        activity.runOnUiThread(() -> {
                           FMSAlertController ac = new FMSAlertController(activity,
                                 R.string.authorization_forgot_password_reset_success,
                                 R.string.authorization_forgot_password_reset_success_msg,
                                 FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                           FMSAlertAction ok = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
                           ac.addAction(ok);
                           ac.show();
                        });
                     }

                     @Override
                     public void passwordResetDidFail(@Nullable FMSWebserviceCommonResponsePayload errorPayload) {
                        hideActivityIndicator();
                        activity.runOnUiThread(() -> {
                           FMSAlertController ac = new FMSAlertController(activity,
                                 activity.getString(R.string.authorization_forgot_password_reset_failed),
                                 errorPayload != null ? errorPayload.error.description : null,
                                 FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                           FMSAlertAction ok = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
                           ac.addAction(ok);
                           ac.show();
                        });
                     }
                  });
               } else {
                  FMSAlertController ac = new FMSAlertController(activity,
                        R.string.authorization_forgot_password_reset_failed,
                        R.string.authorization_forgot_password_reset_failed_msg,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                  FMSAlertAction ok = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
                  ac.addAction(ok);
                  ac.show();
               }
            });

      FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel,
            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);

      alertCtrl.addAction(okAction);
      alertCtrl.addAction(cancelAction);
      alertCtrl.show();

      // The window is requested only after show(), and the soft input mode asks for the keyboard
      // to open at once for the email field.
      Window window = alertCtrl.getWindow();
      if (window != null) {
         window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
      }
   }

   private void getALinkClick() {
      Editable t = email1EditText.getText();
      if (t == null) {
         return;
      }
      String email = t.toString().trim();
      // Same whole-string email check as the button state, so a click normally comes with a valid
      // address; the check is repeated on the trimmed text before sending.
      Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
      Matcher matcher = pattern.matcher(email);
      if (matcher.matches()) {
         showActivityIndicator();
         TPProtocol.sendLoginLinkRequest(email, new TPLoginLinkResponseListener() {

            @Override
            public void loginLinkRequestWasSuccessful(@NonNull TPLoginLinkResponse connection) {
               hideActivityIndicator();
               setMode(modeLinkSent);
            }

            @Override
            public void loginLinkRequestDidFail(@Nullable FMSWebserviceCommonResponsePayload errorPayload) {
               hideActivityIndicator();
               Activity activity = getLifecycleActivity();
               if (activity == null) {
                  return;
               }
               activity.runOnUiThread(() -> {
                  // The create-account and request-invite error types are not shown as errors.
                  // They move the user to signup, either directly or after the invite prompt, and
                  // label the signup form with the email just tried.
                  if (errorPayload != null && (errorPayload.error.type.equals(kCreateAccount) ||
                        errorPayload.error.type.equals(kRequestInvite))) {
                     // The label is looked up on each failure and skipped if the layout has no
                     // such view.
                     FMSTextView email3TextView = (FMSTextView) signupContainer.findViewById(R.id.email3);
                     if (email3TextView != null) {
                        String str = String.format(getString(R.string.tp_auth_email_format), email);
                        email3TextView.setText(str);
                     }
                     if (errorPayload.error.type.equals(kRequestInvite)) {
                        handleRequestInviteResponse(errorPayload);
                     } else {
                        setMode(modeSignup);
                     }
                  } else {
                     FMSAlertController ac = new FMSAlertController(activity,
                           activity.getString(R.string.authorization_get_a_link_failed),
                           errorPayload != null ? errorPayload.error.description : null,
                           FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                     FMSAlertAction ok = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
                     ac.addAction(ok);
                     ac.show();
                  }
               });
            }
         });
      }
   }

   /**
    * Asks whether to request an invite, using the server's description as the message. Yes opens
    * the signup form in invite mode; No only closes the prompt.
    */
   private void handleRequestInviteResponse(FMSWebserviceCommonResponsePayload errorPayload) {
      Activity activity = getLifecycleActivity();
      if (activity == null) {
         return;
      }

      FMSAlertController ac = new FMSAlertController(activity,
            activity.getString(R.string.tp_auth_request_invite_title),
            errorPayload.error.description,
            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
         FMSAlertAction yes = new FMSAlertAction(R.string.fms_yes, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
            setMode(modeSignupAndRequestInvite);
         });
      FMSAlertAction no = new FMSAlertAction(R.string.fms_no, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
         ac.addAction(yes);
         ac.addAction(no);
         ac.show();
   }


   /**
    * Returns false when the editable is null. Otherwise it trims the text and applies the same
    * lowercase-domain email pattern used elsewhere in this class.
    */
   private boolean matchesEmailAddressPattern(FMSEditText editText) {
      Editable t = editText.getText();
      if (t == null) {
         return false;
      }
      String email = t.toString().trim();
      Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
      Matcher matcher = pattern.matcher(email);
      return matcher.matches();
   }

   private void updateSendLinkButtonState() {
      sendLinkButton.setEnabled(matchesEmailAddressPattern(email1EditText));
   }

   private void updateLoginButtonState() {
      // Login needs a matching email and any non-empty password; password length or content is not
      // checked.
      loginButton.setEnabled(matchesEmailAddressPattern(email2EditText) && !TextUtils.isEmpty(passwordEditText.getText()));
   }

   private void updateContinueButtonState() {
      boolean enabled = true;
      // Stops at the first required field whose text is empty. Required list fields pass only once
      // an option label has been set as their text.
      for (int i = 0; i < numFields; i++) {
         if (accountFields[i].required) {
            // Child i * 2 is the field's own view, because each field is followed by a divider at
            // i * 2 + 1.
            FMSEditText et = (FMSEditText) accountFieldsContainer.getChildAt(i * 2);
            Editable str = et.getText();
            if (str == null || str.toString().isEmpty()) {
               enabled = false;
               break;
            }
         }
      }
      continueButton.setEnabled(enabled);
   }

   @Override
   public void authenticationWasSuccessful(@NonNull TPAuthenticationRequest request, @NonNull TPAuthenticationResponse response) {
      hideActivityIndicator();

      // Copies the response identity into the session user and caches it before notifying the
      // activity, so the user is stored when the activity takes over.
      TPUser usr = TPAuthSession.getInstance().getUser();
      usr.setFirstname(response.firstname);
      usr.setLastname(response.lastname);
      usr.setEmail(response.email);
      usr.setIdentifier(response.identifier);
      usr.setMethod(request.method);
      usr.cacheData();

      // The host activity must be a TPMainActivity, or this cast throws.
      TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
      if (activity != null) {
         activity.authenticationFragmentDidFinish();
      }
   }

   @Override
   public void authenticationDidFail(@NonNull TPAuthenticationRequest request, @NonNull FMSWebserviceCommonResponsePayload errorPayload) {
      hideActivityIndicator();

      Activity activity = getLifecycleActivity();

      // Anonymous requests from auto mode always end in the alert below. Only login-style requests
      // can be redirected to signup or the invite prompt by these two error types.
      if (!request.method.equals(TPAuthenticationRequest.Method.anonymous.toString())) {
         if (errorPayload.error.type.equals(kRequestInvite)) {
            handleRequestInviteResponse(errorPayload);
            return;
         }
         if (errorPayload.error.type.equals(kCreateAccount)) {
            setMode(modeSignup);
            return;
         }
      }

      // Checked only before the alert, because the two redirect paths above do their own activity
      // checks.
      if (activity == null) {
         return;
      }

      activity.runOnUiThread(() -> {
         FMSAlertController ac = new FMSAlertController(activity,
               getString(R.string.tp_authentication_error_alert_title),
               errorPayload.error.description,
               FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
         FMSAlertAction okAction = new FMSAlertAction(R.string.fms_ok,
               FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
         ac.addAction(okAction);
         ac.show();
      });
   }

   /**
    * The indicator is created on first use and reused afterward. With no activity attached,
    * nothing is created or shown.
    */
   private void showActivityIndicator() {
      if (activityIndicator == null) {
         FragmentActivity activity = getLifecycleActivity();
         if (activity != null) {
            activityIndicator = new FMSActivityIndicator(activity);
         }
      }
      if (activityIndicator != null) {
         activityIndicator.show();
      }
   }

   /**
    * Safe to call when no indicator was ever created, so callbacks can call it without knowing
    * whether one is showing.
    */
   private void hideActivityIndicator() {
      if (activityIndicator != null) {
         activityIndicator.hide();
      }
   }
}
