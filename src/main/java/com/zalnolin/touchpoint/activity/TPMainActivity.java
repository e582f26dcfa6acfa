/*
 * Hosts the app's single-activity shell. It takes the user from an optional splash screen through
 * authentication to a navigation stack rooted at a library fragment, then opens documents,
 * categories, searches, activation codes and login tokens from link intents. Startup runs onStart,
 * then showSplashScreen or showAuthenticationFragmentIfNeeded, then
 * authenticationFragmentDidFinish, then showNavigationControllerAndLaunchDocumentIfNeeded, which
 * builds the navigation controller once and calls handleIntent. Links whose library has not loaded
 * yet register this activity as a data listener, and showDocumentsList retries them later.
 * openDocument picks a fragment by document class after asking for the runtime permissions the
 * document lists, through state shared with requestPermissions and onRequestPermissionsResult.
 */
package com.zalnolin.touchpoint.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSFirebaseMessagingService;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.notifications.FMSNotificationsFragment;
import com.zalnolin.fmslib.ui.FMSAcknowledgementsFragment;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSFragmentActivity;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.authsession.TPUser;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.fragments.ActivityTouchEvents;
import com.zalnolin.touchpoint.fragments.TPAggregateDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPAudioDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPAuthenticationFragment;
import com.zalnolin.touchpoint.fragments.TPBookmarksFragment;
import com.zalnolin.touchpoint.fragments.TPDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPEmbeddedDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPHTMLDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPImageDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPKnowledgeUILibraryFragment;
import com.zalnolin.touchpoint.fragments.TPLibraryFragment;
import com.zalnolin.touchpoint.fragments.TPLibraryListFragment;
import com.zalnolin.touchpoint.fragments.TPPDFDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPSearchFragment;
import com.zalnolin.touchpoint.fragments.TPSplashFragment;
import com.zalnolin.touchpoint.fragments.TPStandardLibraryFragment;
import com.zalnolin.touchpoint.fragments.TPVideoDocumentFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPDocumentCompletionTracker;
import com.zalnolin.touchpoint.model.TPLibraryListHelper;
import com.zalnolin.touchpoint.model.TPLibraryManager;
import com.zalnolin.touchpoint.model.documents.TPAggregateDocument;
import com.zalnolin.touchpoint.model.documents.TPAudioDocument;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPEmbeddedDocument;
import com.zalnolin.touchpoint.model.documents.TPFileDocument;
import com.zalnolin.touchpoint.model.documents.TPFormDocument;
import com.zalnolin.touchpoint.model.documents.TPHTMLDocument;
import com.zalnolin.touchpoint.model.documents.TPImageDocument;
import com.zalnolin.touchpoint.model.documents.TPPDFDocument;
import com.zalnolin.touchpoint.model.documents.TPVideoDocument;
import com.zalnolin.touchpoint.net.TPActivateCodeRequest;
import com.zalnolin.touchpoint.net.TPActivateCodeResponse;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import static com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel;
import static com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault;
import static com.zalnolin.fmslib.ui.FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive;
import static com.zalnolin.fmslib.ui.FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert;

/**
 * Serves as the hamburger popup-menu listener, as the default listener for activation-code
 * results, and as a DocumentFactory data listener whose only real use is retrying deferred links.
 */
public class TPMainActivity extends FMSFragmentActivity implements
        PopupMenu.OnMenuItemClickListener,
        TPActivateCodeResponseListener,
        OnDataChangedListener {
    
    /**
     * Request code passed to ActivityCompat.requestPermissions. onRequestPermissionsResult does
     * not check it, so any permission result consumes the stored continuation.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 20;
    
    /**
     * Created along with the activity, so it posts to the main thread's looper; showDocumentsList
     * uses it to defer link retries.
     */
    public Handler handler = new Handler();
    /**
     * Set in the first onStart from the touchpoint mode and cleared by splashScreenDidFinish.
     */
    private boolean showSplashScreen;
    /**
     * Read from a resource in the first onStart. When true, the base fragment is a library list
     * instead of a single library.
     */
    private boolean showLibraryList;
    /**
     * Root of the navigation stack. createBaseFragment builds it only while it is null, so
     * splashScreenDidFinish nulls it to force a fresh one.
     */
    private FMSFragment baseFragment;
    /**
     * Created once in showNavigationControllerAndLaunchDocumentIfNeeded. openDocument pushes onto
     * it without a null check, so presenting a document must come after that setup.
     */
    private FMSNavigationController navigationController;
    /**
     * Looked up once in the first onStart; setDrawerView does nothing while it is null.
     */
    private DrawerLayout drawerLayout;
    /**
     * Guards the one-time setup in onStart; later starts only re-check authentication.
     */
    private boolean initialized = false;

    /**
     * Latest fragment created by openDocument, kept so onTouchEvent can forward touches to it.
     * Each openDocument call sets it back to null first.
     */
    private TPDocumentFragment documentFragment;

    /**
     * Prefix for the preference keys that hold feedback-tracking timestamps. openDocument appends
     * a slot index running from 0 to the configured count minus one.
     */
    private static final String kFeedbackTrackerBase = "fmsfeedback-last-track-ms-";

    /**
     * Permission type names used in a document's privacy set. Only location and microphone map to
     * Android permissions in permissionsForRequest.
     */
    public static final String kPermissionsCamera = "camera";
    public static final String kPermissionsMicrophone = "microphone";
    public static final String kPermissionsLocation = "location";
    public static final String kPermissionsPhotos = "photos";

    /**
     * Both location permissions are requested together, and hasPermissions requires both to be
     * granted.
     */
    private String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    /**
     * Microphone use also requests the audio-settings permission, and hasPermissions requires
     * both.
     */
    private String[] recordAudioPermissions = new String[] {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
    };

    // Privacy permission handling for a document.  If not null, field lists required privacy
    // permissions for the document being presented.
    Set<String> privacyInProgress = null;

    // Runnable for callback after requesting permissions.  If not null, a runnable that should be
    // called when the pending permission request completes.
    Runnable requestPermissionsRunnable = null;

    /**
     * Scans the navigation stack from its first entry and returns the first library fragment.
     * Returns null before the controller exists or when no library fragment is on the stack.
     */
    private TPLibraryFragment getLibraryFragment() {
    if (navigationController != null) {
        List<FMSFragment> fragments = navigationController.getFragments();
        for (FMSFragment f : fragments) {
            if (f instanceof TPLibraryFragment) {
            return (TPLibraryFragment)f;
            }
        }
    }

    return null;
    }

    /**
     * Builds the root fragment only when none exists. The library-list flag takes precedence over
     * useKUI, and the given args become the new fragment's arguments.
     */
    private void createBaseFragment(Bundle args, boolean useKUI) {
        if (baseFragment == null) {
            if (showLibraryList) {
                baseFragment = new TPLibraryListFragment();
            } else if (useKUI) {
                baseFragment = new TPKnowledgeUILibraryFragment();
            } else {
                baseFragment = new TPStandardLibraryFragment();
            }
            baseFragment.setArguments(args);
        }
    }

    /**
     * Called when the splash finishes. Dropping baseFragment makes showMainFragment build the root
     * fragment again from the current intent.
     */
    public void splashScreenDidFinish() {
        showSplashScreen = false;
        baseFragment = null;
        showAuthenticationFragmentIfNeeded();
    }
    
    /**
     * Registers for push messages, then builds or restores the navigation stack on the main
     * thread. runOnUiThread runs the step at once when it is already on that thread.
     */
    public void authenticationFragmentDidFinish() {
        FMSFirebaseMessagingService.register();
        this.runOnUiThread(this::showNavigationControllerAndLaunchDocumentIfNeeded);
    }
    
    /**
     * With no valid user, installs the authentication fragment unless it is already root, so
     * repeated onStart calls do not replace it. With a valid user it goes straight to the
     * post-login path.
     */
    private void showAuthenticationFragmentIfNeeded() {
        TPUser user = TPAuthSession.getInstance().getUser();
        if (!user.isValid()) {
            FMSFragment rootFragment = getRootFragment();
            if (!(rootFragment instanceof TPAuthenticationFragment)) {
                setRootFragment(new TPAuthenticationFragment());
            }
        } else {
            authenticationFragmentDidFinish();
        }
    }
    
    /**
     * The splash fragment receives the launch intent's extras, which may be null.
     */
    private void showSplashScreen() {
        Bundle args = getIntent().getExtras();
        TPSplashFragment splashFragment = new TPSplashFragment();
        splashFragment.setArguments(args);
        setRootFragment(splashFragment);
    }
    
    /**
     * Copies the server's profile fields and the request's method into the session user and caches
     * them, then continues as after a normal login. The fields are overwritten, not merged, so a
     * login for a different identifier replaces the previous user's profile.
     */
    private void handleSuccessfulAuthResponse(TPAuthenticationRequest request, TPAuthenticationResponse response) {
        TPUser user = TPAuthSession.getInstance().getUser();
        user.setFirstname(response.firstname);
        user.setLastname(response.lastname);
        user.setEmail(response.email);
        user.setIdentifier(response.identifier);
        user.setMethod(request.method);
        user.cacheData();
        authenticationFragmentDidFinish();
    }

    /**
     * When the root is not yet the navigation controller, the first call creates it and installs
     * the base fragment, and later calls reinstall the existing controller with its stack. Either
     * way, handleIntent(true) then processes any pending link silently.
     */
    private void showNavigationControllerAndLaunchDocumentIfNeeded() {
        FMSFragment rootFragment = getRootFragment();
        if (!(rootFragment instanceof FMSNavigationController)) {
            if (navigationController == null) {
                navigationController = new FMSNavigationController();
                setRootFragment(navigationController);
                showMainFragment(false);
            } else {
                setRootFragment(navigationController);
            }
        }
        handleIntent(true);
    }

    /**
     * Normalizes the intent extras, then dispatches a view link by its second path segment. For a
     * path such as /L1/document/D7 the segments are [L1, document, D7]: index 0 is the library id
     * and index 2 the item id. A link that is handled, or that fails non-silently, has its action
     * set to null so later calls skip it. A link that may succeed once the library loads keeps its
     * action and waits for showDocumentsList.
     */
    public void handleIntent(boolean silent) {
        TPUser user = TPAuthSession.getInstance().getUser();
        boolean userIsValid = user.isValid();
        Intent intent = getIntent();
        // getExtras returns a copy, so the defaults below reach the intent only through putExtras
        // further down.
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }

        // Defaults the library id to the app id. After this runs, showMainFragment finds UniqueID
        // already present and does not take it from the link path.
        if (args.getString("UniqueID") == null) {
            FMSApplication fmsApp = FMSApplication.getInstance();
            args.putString("UniqueID", fmsApp.getAppId());
        }

        // Defaults the server URL, so fragments built from these extras find one even when the
        // launcher gave none.
        if (args.getString("baseUrl") == null) {
            args.putString("baseUrl", TP.getServerUrlString());
        }

        // Hides the logout button unless the launching intent set the flag.
        if (!args.containsKey("showLogoutButton")) {
            args.putBoolean("showLogoutButton", false);
        }
        intent.putExtras(args);

        String action = intent.getAction();
        // A launch with a url extra becomes a view action on that URI, so launcher or notification
        // intents can carry the same links as view intents.
        if (Intent.ACTION_MAIN.equals(action)) {
            String url = args.getString("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                // The parsed URL becomes the intent data, so the view handling below and later
                // calls read it from there.
                intent.setData(uri);
                action = Intent.ACTION_VIEW;
            }
        }

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data;
            FMSLog.d("handleIntent: action = " + action);
            data = intent.getData();
            if (data != null) {
                FMSLog.d("handleIntent: url = " + data.toString());
                List<String> pathSegments = data.getPathSegments();
                // Paths with fewer than two segments carry no action name and are ignored without
                // clearing the action.
                if (pathSegments.size() >= 2) {
                    String firstSegment = pathSegments.get(1);

                    // Activation needs a signed-in user. With a code parameter the code is sent
                    // directly; without one the user is prompted, using the title and prompt
                    // parameters when present.
                    if (userIsValid && firstSegment.equals("activatecode")) {
                        Set<String> queryNames = data.getQueryParameterNames();

                        if (queryNames.contains("code")) {
                            String code = data.getQueryParameter("code");
                            activateCode(code);
                        } else {
                            String defaultTitle = getString(R.string.tp_activation_code_alert_title);
                            String defaultMessage = getString(R.string.tp_activation_code_alert_message);

                            // A parameter that is present but empty is used as is; only a missing
                            // parameter falls back to the default string.
                            String title = queryNames.contains("title") ? data.getQueryParameter("title") : defaultTitle;
                            String message = queryNames.contains("prompt") ? data.getQueryParameter("prompt") : defaultMessage;


                            showActivateCodeAlert(title, message);
                        }

                        // Clearing the action marks the link as handled, so onNewIntent, onStart
                        // or a retry will not activate the code again.
                        intent.setAction(null);
                        setIntent(intent);
                    } else if (userIsValid && firstSegment.equals("search") && silent
                            && TPLibraryManager.getInstance().libraryWithIdentifier(pathSegments.get(0)) == null) {
                        // Before its library has loaded, a search link waits for it as a document
                        // link does, so that the search has documents to list.
                        DocumentFactory documentFactory = DocumentFactory.getInstance();
                        // documentFactory may be null here. In that case nothing waits for the
                        // library, and the action is kept.
                        if (documentFactory != null) {
                            documentFactory.addOnDataChangedListener(this);
                            ensureLibraryIsUpdated();
                        }
                    } else if (userIsValid && firstSegment.equals("search")) {
                        // Reached when the call is non-silent or the library is already known. The
                        // optional term parameter prefills the search; without it an empty search
                        // opens.
                        Set<String> queryNames = data.getQueryParameterNames();

                        String term = null;
                        if (queryNames.contains("term")) {
                            term = data.getQueryParameter("term");
                        }

                        showSearchFragment(term);

                        intent.setAction(null);
                        setIntent(intent);
                    } else if (pathSegments.size() >= 3) {
                        // Login links need three segments, with the token third. Unlike the other
                        // actions they do not need a valid user, so they also work from the
                        // authentication screen.
                        if (firstSegment.equals("login")) {
                            String token = pathSegments.get(2);
                            FMSLog.d("handleIntent: login action with token");
                            // The request is built from the token alone; its method is later
                            // stored on the user by handleSuccessfulAuthResponse.
                            TPAuthenticationRequest loginRequest = new TPAuthenticationRequest(token);

                            // Response callbacks may arrive off the main thread, so alerts are
                            // built inside runOnUiThread.
                            TPProtocol.sendAuthenticationRequest(loginRequest, new TPAuthenticationResponseListener() {
                                @Override
                                public void authenticationWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response) {
                                    TPUser currentUser = TPAuthSession.getInstance().getUser();
                                    String currentIdentifier = currentUser.getIdentifier();
                                    // A current identifier that is non-empty and differs from the
                                    // response means the link belongs to another account, so the
                                    // user must confirm before the session is replaced. With no
                                    // current identifier the response is applied without asking.
                                    if (!TextUtils.isEmpty(currentIdentifier) &&
                                            !currentIdentifier.equals(response.identifier)) {
                                        // New user!
                                        TPMainActivity.this.runOnUiThread(() -> {
                                            String alertMessage;
                                           // The message names both accounts when the current
                                           // email is known, and only the new account otherwise.
                                           if (!TextUtils.isEmpty(currentUser.getEmail())) {
                                                alertMessage = String.format(TPMainActivity.this.getString(R.string.tp_login_link_new_user_message),
                                                        currentUser.getEmail(),
                                                        response.email);
                                            } else {
                                                alertMessage = String.format(TPMainActivity.this.getString(R.string.tp_login_link_new_user_with_no_current_user_message),
                                                        response.email);
                                            }
                                            FMSAlertController alert = new FMSAlertController(TPMainActivity.this,
                                                    TPMainActivity.this.getString(R.string.tp_login_link_new_user_title),
                                                    alertMessage,
                                                    FMSAlertControllerStyleAlert);

                                            alert.addAction(new FMSAlertAction(R.string.fms_cancel,
                                                    FMSAlertActionStyleCancel,
                                                    null));
                                            // Confirming stores the new user and restarts in a
                                            // fresh task, so no fragments from the previous
                                            // account remain. Cancel keeps the current session
                                            // unchanged.
                                            alert.addAction(new FMSAlertAction(R.string.fms_ok,
                                                    FMSAlertActionStyleDestructive,
                                                    dialog -> {
                                                        TPMainActivity.this.handleSuccessfulAuthResponse(request, response);
                                                        TPMainActivity.this.restart();
                                                    }));
                                            alert.show();
                                        });
                                    } else {
                                        // For the same user or with no previous user, the session
                                        // is updated and the post-login path runs again.
                                        TPMainActivity.this.handleSuccessfulAuthResponse(request, response);
                                    }
                                }

                                @Override
                                public void authenticationDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload errorPayload) {

                                    TPMainActivity.this.runOnUiThread(() -> {
                                        // The alert body is the server's error description taken
                                        // from the failure payload.
                                        FMSAlertController alert = new FMSAlertController(TPMainActivity.this,
                                                TPMainActivity.this.getString(R.string.tp_login_link_failed_title),
                                                errorPayload.error.description,
                                                FMSAlertControllerStyleAlert);

                                        alert.addAction(new FMSAlertAction(R.string.fms_ok,
                                                FMSAlertActionStyleCancel,
                                                null));
                                        alert.show();
                                    });
                                }
                            });

                            // The action is cleared as soon as the request is sent, before any
                            // result, so each token is used once.
                            intent.setAction(null);
                            setIntent(intent);
                        } else if (userIsValid) {
                            // Documents and categories follow the same pattern. The item opens
                            // now; or, when the call is silent and the item cannot yet be found,
                            // the activity waits for the library to load and retries.
                            if (firstSegment.equals("document")) {
                                // silent controls only whether a failure shows an alert; success
                                // always clears the action.
                                if (!openDocumentWithUrl(data, silent)) {
                                    if (silent) {
                                        DocumentFactory documentFactory = DocumentFactory.getInstance();
                                        if (documentFactory != null) {
                                            documentFactory.addOnDataChangedListener(this);
                                            ensureLibraryIsUpdated();
                                            // Marks the link as non-silent for a later first
                                            // onStart that reads this intent; showDocumentsList
                                            // passes false directly.
                                            intent.putExtra("silentOpens", false);
                                        }
                                    } else {
                                        // A non-silent failure is final: the link is dropped
                                        // whether or not an alert was shown.
                                        intent.setAction(null);
                                    }
                                } else {
                                    intent.setAction(null);
                                }
                                // Stores the changed action or extra back on the activity so the
                                // next handleIntent sees it.
                                setIntent(intent);
                            } else if (firstSegment.equals("category")) {
                                // Same flow as documents, using openCategoryWithUrl.
                                if (!openCategoryWithUrl(data, silent)) {
                                    if (silent) {
                                        DocumentFactory documentFactory = DocumentFactory.getInstance();
                                        if (documentFactory != null) {
                                            documentFactory.addOnDataChangedListener(this);
                                            ensureLibraryIsUpdated();
                                            intent.putExtra("silentOpens", false);
                                        }
                                    } else {
                                        intent.setAction(null);
                                    }
                                } else {
                                    intent.setAction(null);
                                }
                                setIntent(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the library fragment on the stack and does nothing before one is there. It is
     * called after a successful activation and while waiting on a deferred link.
     */
    public void ensureLibraryIsUpdated() {
        TPLibraryFragment fragment = getLibraryFragment();
        if (fragment != null) {
            fragment.ensureLibraryIsUpdated();
        }
    }

    /**
     * Default activation listener. It shows a success alert and refreshes the library so newly
     * unlocked content appears.
     */
    @Override
    public void activateCodeWasSuccessful(TPActivateCodeRequest request, TPActivateCodeResponse response) {
        this.runOnUiThread(() -> {
            FMSAlertController alert = new FMSAlertController(TPMainActivity.this,
                    R.string.tp_activation_code_success_title, R.string.tp_activation_code_success_message,
                    FMSAlertControllerStyleAlert);

            alert.addAction(new FMSAlertAction(R.string.fms_ok,
                    FMSAlertActionStyleCancel,
                    null));
            alert.show();
            TPMainActivity.this.ensureLibraryIsUpdated();
        });
    }

    /**
     * Shows the server's error description from the failure payload in an alert with a single OK
     * button.
     */
    @Override
    public void activateCodeDidFail(TPActivateCodeRequest request, FMSWebserviceCommonResponsePayload errorPayload) {
        this.runOnUiThread(() -> {
            FMSAlertController alert = new FMSAlertController(TPMainActivity.this,
                    TPMainActivity.this.getString(R.string.tp_activation_code_failed_title), errorPayload.error.description,
                    FMSAlertControllerStyleAlert);

            alert.addAction(new FMSAlertAction(R.string.fms_ok,
                    FMSAlertActionStyleCancel,
                    null));
            alert.show();
        });
    }

    /**
     * Sends the code with this activity as the listener, so the result ends in
     * activateCodeWasSuccessful or activateCodeDidFail.
     */
    public void activateCode(String code) {
        TPActivateCodeRequest request = new TPActivateCodeRequest(code);
        TPProtocol.sendActivateCodeRequest(request, this);
    }

    /**
     * Prompts with this activity as the result listener.
     */
    private void showActivateCodeAlert(String title, String message) {
        showActivateCodeAlert(title, message, this);
    }

    /**
     * Asks for an activation code and sends it to the server; the listener gets the answer.
     */
    public void showActivateCodeAlert(String title, String message, TPActivateCodeResponseListener listener) {
        // Runs on the main thread because it inflates views and shows a dialog. If no inflater
        // service is available, no prompt appears.
        this.runOnUiThread(() -> {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }
            View contentView = inflater.inflate(R.layout.tp_activation_code_edit_layout, null, false);
            final FMSEditText editText = contentView.findViewById(R.id.editText);
            // Converts letters to capitals as the user types.
            editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            FMSAlertController alert = new FMSAlertController(TPMainActivity.this, title, message,
                    contentView, FMSAlertControllerStyleAlert);

            alert.addAction(new FMSAlertAction(R.string.fms_cancel,
                    FMSAlertActionStyleCancel,
                    null));

            final FMSAlertAction addAction = new FMSAlertAction(R.string.tp_activation_code_alert_add,
                    FMSAlertActionStyleDefault,
                    dialog -> {
                        // Whitespace is stripped before sending, so typing "ab 12" shows "AB 12"
                        // and sends "AB12".
                        String code = "";
                        Editable editable = editText.getText();
                        if (editable != null) {
                            code = editable.toString().replaceAll("\\s+","");
                        }
                        TPProtocol.sendActivateCodeRequest(new TPActivateCodeRequest(code), listener);
                    });
            // Add starts disabled, and the watcher enables it only while the field has text.
            addAction.setEnabled(false);
            alert.addAction(addAction);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    addAction.setEnabled(!TextUtils.isEmpty(editText.getText()));
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            alert.show();

        });
    }

    /**
     * Non-silent overload: a missing or unavailable document in the loaded library shows an alert.
     */
    public boolean openDocumentWithUrl(Uri data) {
        return openDocumentWithUrl(data, false);
    }

    /**
     * Expects at least three path segments, with the library id at index 0 and the document id at
     * index 2. Returns true only when the library is known to the manager, is the one
     * DocumentFactory has loaded, and the document exists and is available. A link to another
     * library returns false with no alert, even when the call is not silent.
     */
    public boolean openDocumentWithUrl(Uri data, boolean silent) {
        List<String> pathSegments = data.getPathSegments();
        String libId = pathSegments.get(0);

        // Open a document based on a URL, if it is for the currently loaded library.
        // Otherwise nothing happens.
        TPLibraryManager libraryManager = TPLibraryManager.getInstance();
        if (libraryManager.libraryWithIdentifier(libId) != null) {
            DocumentFactory documentFactory = DocumentFactory.getInstance();
            // Being known to the manager is not enough; the library must also be the one
            // DocumentFactory currently holds.
            if (documentFactory.library() != null && libId.equals(documentFactory.library().getLibraryIdentifier())) {
                String documentId = pathSegments.get(2);
                TPDocument document = TPDocument.documentWithIdentifier(documentId);
                // A document that exists but is not available is treated like a missing one.
                if (document != null && document.isUltimatelyAvailable()) {
                    FMSLog.v("Opening document: " + document.title());
                    // An empty category id is passed because the link names no category.
                    this.openDocument(document, "");
                    return true;
                } else if (!silent) {
                    this.runOnUiThread(() -> {
                        FMSAlertController alert = new FMSAlertController(this,
                                R.string.tp_document_link_invalid_title, R.string.tp_document_link_invalid_message,
                                FMSAlertControllerStyleAlert);

                        alert.addAction(new FMSAlertAction(R.string.fms_ok,
                                FMSAlertActionStyleCancel,
                                null));
                        alert.show();
                    });

                }
            }
        }

        return false;
    }

    public boolean openCategoryWithUrl(Uri data) {
        return openCategoryWithUrl(data, false);
    }

    /**
     * Mirrors openDocumentWithUrl for a category id at index 2. It returns true only after the
     * category is handed to openCategory.
     */
    public boolean openCategoryWithUrl(Uri data, boolean silent) {

        List<String> pathSegments = data.getPathSegments();
        String libId = pathSegments.get(0);

        // Open a category based on a URL, if it is for the currently loaded library.
        // Otherwise nothing happens.
        TPLibraryManager libraryManager = TPLibraryManager.getInstance();
        if (libraryManager.libraryWithIdentifier(libId) != null) {
            DocumentFactory documentFactory = DocumentFactory.getInstance();
            if (documentFactory.library() != null && libId.equals(documentFactory.library().getLibraryIdentifier())) {
                String categoryId = pathSegments.get(2);
                TPCategory category = TPCategory.categoryWithIdentifier(categoryId);
                if (category != null && category.isUltimatelyAvailable()) {
                    FMSLog.v("Opening category: " + category.title());
                    // openCategory pops to the library fragment first, so the category replaces
                    // whatever was showing.
                    this.openCategory(category);
                    return true;
                } else if (!silent) {
                    this.runOnUiThread(() -> {
                        FMSAlertController alert = new FMSAlertController(this,
                                R.string.tp_category_link_invalid_title, R.string.tp_category_link_invalid_message,
                                FMSAlertControllerStyleAlert);

                        alert.addAction(new FMSAlertAction(R.string.fms_ok,
                                FMSAlertActionStyleCancel,
                                null));
                        alert.show();
                    });

                }
            }
        }

        return false;
    }

    /**
     * Applies the orientation setting on every start. The first start also chooses between splash
     * and authentication, finds the drawer, and handles a link carried in the launching intent.
     * Later starts only re-check authentication, which puts the login screen back as root if the
     * user is no longer valid.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Lock orientation to portrait if configured.
        if (getResources().getBoolean(R.bool.tp_lock_rotation_to_portrait)) {
            // Sensor portrait still lets the sensor switch between upright and upside-down
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        if (!initialized) {
            // Only the standalone and consumer-edition modes show a splash; every other mode goes
            // straight to authentication.
            switch (TouchpointControl.touchpointControl().getTouchpointMode()) {
                case standalone:
                case consumerEdition:
                    showSplashScreen = true;
                    break;
                default:
                    showSplashScreen = false;
            }

            drawerLayout = this.findViewById(R.id.drawerLayoutMain);

            // Read before the splash or authentication step, because that path can reach
            // createBaseFragment, which reads this flag.
            showLibraryList = getResources().getBoolean(R.bool.library_list_support);

            FMSLog.v("TPMainActivity.onStart");

            if (showSplashScreen) {
                showSplashScreen();
            } else {
                showAuthenticationFragmentIfNeeded();
            }

            // Handled here only when the intent carries data. A url extra on its own is picked up
            // by the handleIntent call in the post-login path.
            Intent intent = getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    boolean silent = intent.getBooleanExtra("silentOpens", true); // Silent by default
                    handleIntent(silent);
                }
            }
            initialized = true;
        } else {
            // On later starts the stack is not rebuilt. With a valid user, this reinstalls the
            // navigation controller if something else is root, registers for messaging again and
            // handles the intent silently.
            showAuthenticationFragmentIfNeeded();
        }
    }

    /**
     * A link delivered to the running activity replaces the stored intent and is handled silently,
     * so an unresolved link waits for the library instead of showing an alert.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FMSLog.v("TPMainActivity.onNewIntent");
        setIntent(intent);
        handleIntent(true);
    }

    /**
     * Builds the root library fragment from the intent extras and makes it the only entry of the
     * navigation stack, without animation. The library id comes from an existing UniqueID extra,
     * otherwise from the first path segment of the intent data or url extra, otherwise from the
     * app id; for /L1/document/D7 it is L1.
     */
    public void showMainFragment(boolean showYoureAllSetDailog) {

        Intent intent = this.getIntent();
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        if (showYoureAllSetDailog) {
            args.putBoolean("showAllSetDialog", true);
        }

        // Deep link document or category links may be given using a url key in the args;
        // the library identifier is taken from the link's first path segment.
        if (!args.containsKey("UniqueID")) {
            // Intent data wins over the url extra. The extra is parsed and stored as data only
            // when no data is set.
            Uri data = intent.getData();
            if (data == null) {
                String url = args.getString("url");
                if (!TextUtils.isEmpty(url)) {
                    data = Uri.parse(url);
                    intent.setData(data);
                    this.setIntent(intent);
                }
            }
            if (data != null) {
                List<String> pathSegments = data.getPathSegments();
                if (!(pathSegments.isEmpty())) {
                    args.putString("UniqueID", pathSegments.get(0));
                }
            }
        }

        if (!args.containsKey("UniqueID")) {
            FMSApplication app = FMSApplication.getInstance();
            args.putString("UniqueID", app.getAppId());
        }
        // If baseFragment already exists, these args are not applied to it, because
        // createBaseFragment sets arguments only on a new fragment.
        this.createBaseFragment(args, TouchpointControl.touchpointControl().useKUI());

        ArrayList<FMSFragment> fragments = new ArrayList<>();
        fragments.add(baseFragment);
        // Replaces the whole stack, dropping any document fragments pushed on top.
        navigationController.setFragments(fragments, false);
    }

    /**
     * Pops back to the library fragment with animation and does nothing when none is on the stack.
     * The all-set dialog waits until the library fragment resumes.
     */
    public void popToMainFragment(boolean showYoureAllSetDailog) {
        TPLibraryFragment libraryFragment = getLibraryFragment();
        if (libraryFragment != null) {
            navigationController.popTo(libraryFragment, true);
            if (showYoureAllSetDailog) {
                libraryFragment.showYoureAllSetDialogOnResume();
            }
        }
    }

    public void showNextFragment(FMSFragment fragment) {
        this.showNextFragment(fragment, true);
    }

    /**
     * Pushes onto the navigation stack; the call is ignored before the controller exists.
     */
    public void showNextFragment(FMSFragment fragment, boolean animated) {
        if (navigationController != null) {
            navigationController.push(fragment, animated);
        }
    }

    /**
     * Starts a new instance in a fresh task and finishes this one. The clear-task flag removes
     * every activity of the old task, so all fragment state is rebuilt from scratch.
     */
    public void restart() {
        Intent restartIntent = new Intent(this, TPMainActivity.class);
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(restartIntent);
        finish();
    }

    /**
     * Replaces the drawer container's content with the given view; the call is ignored when the
     * layout has no drawer.
     */
    public void setDrawerView(final View view) {
        if (drawerLayout != null) {
            LinearLayout drawerContainer = drawerLayout.findViewById(R.id.tpDrawerContainer);
            drawerContainer.removeAllViews();
            drawerContainer.addView(view);
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    private boolean isSaveMethodEqualsBookmark() {
        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory != null) {
            if (factory.getTouchpointControl().getDocumentSaveMethod() != TouchpointControl.DocumentSaveMethod.Bookmarks)
                return false;
        } else if (TouchpointControl.touchpointControl().getDocumentSaveMethod() != TouchpointControl.DocumentSaveMethod.Bookmarks) {
            return false;
        }

        return true;
    }

    private void setupBottomBarWidth(final View bottomView) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        int availableWidth = displayMetrics.widthPixels;
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            availableWidth = displayMetrics.heightPixels;
        }
        int barItemWidth;
        int barItemsCount;
        if (TP.deviceClass() == TP.DeviceClass.DeviceClassPhone) {
            barItemWidth = (int) (availableWidth / 3.9);
            barItemsCount = 4;
        } else {
            barItemWidth = (int) (availableWidth / 5.3);
            barItemsCount = 3;
        }

        int itemDivider = TP.deviceClass() == TP.DeviceClass.DeviceClassPhone ? 15 : 14;
        int itemWidth = barItemWidth + (barItemWidth / itemDivider * 2) 
                        + FMSDevice.dpToPx(TPMainActivity.this, 7) * 2;

        if (bottomView != null) {
            int resultWidth = itemWidth * barItemsCount;
            int maxWidth = availableWidth;

            if (resultWidth <= maxWidth) {
                maxWidth = resultWidth;
            }

            final int finalMaxWidth = maxWidth;
            bottomView.post(() -> {
                if (bottomView instanceof ViewGroup) {
                    ViewGroup bottomViewGroup = (ViewGroup) bottomView;
                    int childCount = bottomViewGroup.getChildCount();


                    int widthWithoutMargin = -1;
                    if (childCount == 0 || childCount == 6) {
                        widthWithoutMargin = -1;
                    } else {
                        // With fewer or more than six items, scale the width from a six-item layout.
                        int lpWidth = bottomView.getLayoutParams().width;
                        widthWithoutMargin = (lpWidth / 6) * (childCount);
                    }

                    if (childCount > 0) {
                        int divider = bottomView.getLayoutParams().width / childCount;
                        int minWidth = FMSDevice.dpToPx(bottomView.getContext(), 68);
                        if (minWidth > divider) {
                            widthWithoutMargin = minWidth * childCount;
                        }

                    }

                    // Center the items by adding equal margins to the first and last item.
                    if (widthWithoutMargin < finalMaxWidth) {
                        int margin = finalMaxWidth - widthWithoutMargin;
                        int size = (margin) / 2;

                        if (bottomViewGroup.getChildCount() > 0) {
                            View firstItemView = bottomViewGroup.getChildAt(0);
                            View lastItemView = bottomViewGroup.getChildAt(bottomViewGroup.getChildCount() - 1);
                            if (firstItemView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                final LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) firstItemView.getLayoutParams();
                                params1.leftMargin = size;
                            }

                            if (lastItemView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                final LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) lastItemView.getLayoutParams();
                                params2.rightMargin = size;
                            }
                        }

                    }

                }
            });
        }
    }

    /**
     * Clears the library list cache whenever the activity is destroyed, including by restart.
     */
    @Override
    protected void onDestroy() {
        FMSLog.v("TPMainActivity.onDestroy");
        //---Clear cache on destroy
        TPLibraryListHelper.clearCache();
        super.onDestroy();
    }

    /**
     * Each resume with a signed-in user syncs document completion data.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TPAuthSession authSession = TPAuthSession.getInstance();
        TPUser user = authSession.getUser();
        if (user.isValid()) {
            TPDocumentCompletionTracker.getInstance().sync();
        }
    }

    @Override
    public void onStop() {
        FMSLog.v("TPMainActivity.onStop");
        super.onStop();
    }

    /**
     * Posted to the main thread. Pops to the library fragment without animation and lets it open
     * the category, or does nothing if no library fragment is on the stack.
     */
    public void openCategory(final TPCategory category) {
        this.runOnUiThread(() -> {
            TPLibraryFragment libraryFragment = getLibraryFragment();
            if (libraryFragment != null) {
                navigationController.popTo(libraryFragment, false);
                libraryFragment.openCategory(category);
            }
        });
    }

    /**
     * Presents a document, or a category gallery when document is null. The steps run in order:
     * log analytics, gather the runtime permissions the document lists (possibly returning early
     * and re-entering from the permission callback), count the open toward the feedback prompt,
     * pick a fragment by document type, then push it with the category and document ids. Some HTML
     * links leave the method early without a fragment, and a file document that fails the type
     * check pushes nothing.
     */
    public void openDocument(TPDocument document, String categoryId) {

        // A null document with a category id is logged as a gallery opening. Every other call is
        // logged as a document opening, with the identifier only when a document is present.
        if (document == null && categoryId != null) {
            LinkedHashMap<String, String> info = new LinkedHashMap<>();
            info.put("identifier", categoryId);
            FMSAnalyticsManager.addEntry("gallery was opened from icon", info);
        } else {
            LinkedHashMap<String, String> info = new LinkedHashMap<>();
            if (document != null) {
                info.put("identifier", document.identifier());
            }
            FMSAnalyticsManager.addEntry("document was opened from icon", info);
        }

        // Request any permissions needed for this document before presenting it.
        if (document != null) {
            // The set is seeded from the document only on the first pass. Re-entries from a
            // permission callback reuse the narrowed set. It is reset to null once every type has
            // been checked, so the next openDocument call starts from its own document.
            if (this.privacyInProgress == null) {
                this.privacyInProgress = new HashSet<String>(document.privacy());
            }
            // Finds the first type still lacking permission, removes it so the re-entry does not
            // ask again, and requests it; the continuation reopens the document whatever the user
            // answers. Returning right after remove keeps the loop from iterating a changed set.
            // Camera and photos have no mapped permissions, so they count as missing, and
            // requestPermissions runs the continuation at once, re-entering without a dialog.
            for (String permType : this.privacyInProgress) {
                if (!this.hasPermissions(permType)) {
                    this.privacyInProgress.remove(permType);
                    this.requestPermissions(permType, () -> {
                            this.openDocument(document, categoryId);
                            });
                    return;
                }
            }
            this.privacyInProgress = null;
        }

        // Cleared first so a call that presents nothing leaves no stale fragment for onTouchEvent.
        this.documentFragment = null;

        Resources resources = getResources();
        // Runs before the type checks, so opens that end in a browser, a redirected link or
        // nothing pushed still count toward the prompt.
        if (resources.getBoolean(R.bool.tp_pff_enabled)) {
            Uri feedbackUri = FMSFeedbackPromptTracker.getUri();
            int trackingTimeoutHours = resources.getInteger(R.integer.tp_pff_trigger_length);
            int trackingCount = resources.getInteger(R.integer.tp_pff_trigger_max);

            // Loads one stored timestamp per slot; the number of slots is the trigger-maximum
            // resource.
            long trackingTimes[] = new long[trackingCount];
            for (int i = 0; i < trackingCount; ++i) {
                String key = kFeedbackTrackerBase + i;
                trackingTimes[i] = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, key);
            }

            // Find the oldest tracking time outside of the tracking window and stamp it with the
            // current time; only then is the tracking count incremented.
            boolean prompt = false;
            long currentTime = System.currentTimeMillis();
            long oldestTime = currentTime;
            // Converts hours to milliseconds. oldestTime starts at the beginning of the tracking
            // window, so only slots older than that qualify.
            oldestTime -= trackingTimeoutHours * 60 * 60 * 1000; // convert to millis
            int oldestIndex = -1;
            // Picks the smallest timestamp below the window start. With three slots, a 24-hour
            // window and stored times of 30, 2 and 40 hours ago, slot 0 qualifies first at 30,
            // then slot 2 at 40 replaces it, so slot 2 is restamped. When all slots fall inside
            // the window, nothing is stamped or counted, which limits counted opens to the slot
            // count per window.
            for (int i = 0; i < trackingCount; ++i) {
                if (trackingTimes[i] < oldestTime) {
                    oldestTime = trackingTimes[i];
                    oldestIndex = i;
                }
            }
            if (oldestIndex != -1) {
                String key = kFeedbackTrackerBase + oldestIndex;
                FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, key, currentTime);
                FMSFeedbackPromptTracker prompter = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(feedbackUri);
                // The tracker for the configured feedback URI makes the prompt decision after the
                // increment.
                prompt = prompter.incrementTrackingCount();
            }

            // The feedback activity starts 300 ms later, after the push of the document fragment
            // below has been issued.
            if (prompt) {
                try {
                    Handler h = new Handler();
                    h.postDelayed(() -> {
                            Intent intent = new Intent(TPMainActivity.this, FMSPromptForFeedbackActivity.class);
                            intent.putExtra("uri", feedbackUri.toString());
                            startActivity(intent);
                            }, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The first matching check wins, so a class that also extends a later type gets the
        // earlier fragment.
        if (document instanceof TPFormDocument || document instanceof TPEmbeddedDocument) {
            this.documentFragment = new TPEmbeddedDocumentFragment();
        } else if (document instanceof TPPDFDocument) {
            this.documentFragment = new TPPDFDocumentFragment();
        } else if (document instanceof TPAudioDocument) {
            this.documentFragment = new TPAudioDocumentFragment();
        } else if (document instanceof TPVideoDocument) {
            this.documentFragment = new TPVideoDocumentFragment();
        } else if (document instanceof TPImageDocument) {
            this.documentFragment = new TPImageDocumentFragment();
        } else if (document instanceof TPHTMLDocument) {
            // Based on metadata, the HTML document can say if a link should be opened in an external
            // browser. If so, do that now and skip creating a document fragment.
            Uri linkUri = ((TPHTMLDocument)document).documentURL();
            // Only http and https links go through the library-link and disposition checks. Other
            // schemes, and a null scheme, open in the HTML fragment.
            String linkScheme = linkUri.getScheme();
            String linkHost = linkUri.getHost();

            if (linkScheme != null) {
                switch (linkScheme) {
                    case "http":
                    case "https":
                        // A link to a document page on a host matching this pattern opens as an
                        // in-app document link, non-silently, instead of as a web page, and
                        // returns before any fragment is set.
                        if (linkHost != null && linkHost.matches("m(-qa)?\\.library-host\\.example")) {
                            List<String> pathSegments = linkUri.getPathSegments();
                            if (pathSegments.size() >= 3 && pathSegments.get(1).equals("document")) {
                                this.openDocumentWithUrl(linkUri);
                                return;
                            }
                        }

                        // The metadata key chooses where the link opens. Missing metadata or the
                        // value webview keeps the link in the fragment; any other value opens a
                        // Custom Tab.
                        JSONObject metadata = document.metadata();
                        if (metadata != null) {
                            String tappedLinkDisposition = metadata.optString(
                                    "html-document-tapped-link-disposition", "webview");
                            if (!tappedLinkDisposition.equals("webview")) {
                                showWebBrowserWithArgs(linkUri);
                                return;
                            }
                        }
                        break;
                }
            }

            // urlToShow is set only when a local copy exists; otherwise the fragment gets no URL
            // argument here.
            this.documentFragment = new TPHTMLDocumentFragment();
            if (document.localDocumentURL() != null) {
                String documentURLAsString = document.localDocumentURL().toString();
                Bundle args = new Bundle();
                args.putString("urlToShow", documentURLAsString);
                this.documentFragment.setArguments(args);
            }
        } else if (document instanceof TPAggregateDocument) {
            this.documentFragment = new TPAggregateDocumentFragment();
        } else if (document instanceof TPFileDocument) {
            TPFileDocument fileDocument = (TPFileDocument) document;

            // A file document gets the HTML fragment only when its MIME type passes this check;
            // otherwise documentFragment stays null.
            if (TP.linkCanBeOpenedByGoogleDocs(fileDocument.mimeType()))
                this.documentFragment = new TPHTMLDocumentFragment();
        }

        // Keeps arguments set by the type branch, such as urlToShow, and adds the ids and title.
        if (this.documentFragment != null) {
            Bundle args = this.documentFragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }

            // Add category and document identifiers to the fragment arguments.
            if(categoryId != null) {
                args.putString("categoryId", categoryId);
            }

            if (document != null) {
                args.putString("documentId", document.identifier());
                args.putString("title", document.title());
            }
            this.documentFragment.setArguments(args);
            // Pushes without a null check on the controller, so this point must only be reached
            // after the navigation stack has been built.
            this.navigationController.push(this.documentFragment, true);
            this.privacyInProgress = null;
        }

        // If the document is null and we have a category, check the category presentation
        // type and if gallery, show the image document fragment.
        if (this.documentFragment == null && document == null) {
            // For a gallery category, the image fragment receives only the category id and title.
            // Other presentation modes present nothing here.
            TPCategory category = TPCategory.categoryWithIdentifier(categoryId);
            if (category != null) {
                if (category.presentation() == TPCategory.TPCategoryPresentationMode.TPCategoryPresentationModeGallery) {
                    this.documentFragment = new TPImageDocumentFragment();
                    Bundle args = this.documentFragment.getArguments();
                    if (args == null) {
                        args = new Bundle();
                    }
                    args.putString("categoryId", categoryId);
                    String categoryTitle = category.title();
                    if (categoryTitle != null) {
                        args.putString("title", categoryTitle);
                    }
                    this.documentFragment.setArguments(args);
                    this.navigationController.push(this.documentFragment, true);
                    this.privacyInProgress = null;
                }
            }
        }
    }

    /**
     * While a user is signed in, the root fragment may consume Back. Otherwise, or when no valid
     * user exists, the default handling runs.
     */
    @Override
    public void onBackPressed() {

        FMSFragment fragment = getRootFragment();
        TPAuthSession authSession = TPAuthSession.getInstance();
        TPUser user = authSession.getUser();
        if (user.isValid() && fragment != null && fragment.handleBackButton(true)) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Touches that no view consumes go first to the latest document fragment when it implements
     * ActivityTouchEvents.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.documentFragment instanceof ActivityTouchEvents &&
                ((ActivityTouchEvents)this.documentFragment).onTouchEvent(event))  {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Asks for confirmation. Confirming clears the cached authentication and web data and restarts
     * the app; Cancel does nothing.
     */
    public void onLogOutClick() {
        FMSAlertController alert = new FMSAlertController(TPMainActivity.this,
                R.string.drawer_right_logout_alert_title, R.string.drawer_right_logout_alert_msg,
                FMSAlertControllerStyleAlert);

        alert.addAction(new FMSAlertAction(R.string.fms_cancel,
                FMSAlertActionStyleDefault,
                null));
        alert.addAction(new FMSAlertAction(R.string.drawer_right_logout,
                FMSAlertActionStyleDestructive,
                dialog -> {
                    // The cached session is cleared first, so the restarted activity finds no
                    // valid user and shows authentication.
                    TPAuthSession.getInstance().clearAuthenticateCache();

                // Delete all web view data, such as session cookies, that could identify the user.
                FMSWebView webView = new FMSWebView(TPMainActivity.this);
                // A new web view is created only to reach these clear calls.
                webView.clearCache(true);
                webView.clearFormData();
                webView.clearHistory();
                webView.clearSslPreferences();

                // Deletes web storage for all origins.
                WebStorage.getInstance().deleteAllData();

                // Remove all cookies, then flush and restart once removal has completed.
                CookieManager cookieManager = CookieManager.getInstance();
                // removeAllCookies completes asynchronously. Restarting inside its callback
                // ensures the new session starts without the old cookies, and flush persists the
                // removal.
                cookieManager.removeAllCookies( (value) -> {
                        cookieManager.flush();
                        this.restart();
                        });

                }));

        alert.show();
    }

    /**
     * Handles hamburger menu items. Returns true for every known item, including the
     * terms-of-service item when no library fragment is found, and false otherwise so other
     * handlers can take the item.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.hamburger_bookmarks) {
            this.showBookmarksFragment();
            return true;
        }
        if (itemId == R.id.hamburger_notifications) {
            this.showNotificationsFragment();
            // Opening the list marks every notification as read.
            FMSNotifications.setAllNotificationsAsRead();
            return true;
        }
        if (itemId == R.id.hamburger_acknowledgements) {
            this.present(new FMSAcknowledgementsFragment(), true, null);
            return true;
        }
        if (itemId == R.id.hamburger_search) {
            this.showSearchFragment();
            return true;
        }
        // About, terms of use and privacy policy each present the simple web browser with url and
        // title arguments.
        if (itemId == R.id.hamburger_about) {
            FMSSimpleWebBrowser aboutBrowser = new FMSSimpleWebBrowser();
            Bundle aboutArgs = new Bundle();
            aboutArgs.putString("url", TP.getAboutUrl());
            aboutArgs.putString("title", this.getString(R.string.library_hamburger_about_title));
            aboutBrowser.setArguments(aboutArgs);
            this.present(aboutBrowser, true, null);
            return true;
        }
        if (itemId == R.id.hamburger_tou) {
            FMSSimpleWebBrowser termsOfUse = new FMSSimpleWebBrowser();
            Bundle touArgs = new Bundle();
            touArgs.putString("url", getString(R.string.library_hamburger_terms_of_use_url));
            touArgs.putString("title", getString(R.string.library_hamburger_terms_of_use_title));
            termsOfUse.setArguments(touArgs);
            present(termsOfUse, true, null);
            return true;
        }
        if (itemId == R.id.hamburger_privacy_policy) {
            FMSSimpleWebBrowser privacyPolicy = new FMSSimpleWebBrowser();
            Bundle privacyPolicyArgs = new Bundle();
            privacyPolicyArgs.putString("url", getString(R.string.library_hamburger_privacy_policy_url));
            privacyPolicyArgs.putString("title", getString(R.string.library_hamburger_privacy_policy_title));
            privacyPolicy.setArguments(privacyPolicyArgs);
            present(privacyPolicy, true, null);
            return true;
        }
        // Terms of service are shown by the library fragment, not presented here.
        if (itemId == R.id.hamburger_tos) {
            TPLibraryFragment libraryFragment = getLibraryFragment();
            if (libraryFragment != null) {
                libraryFragment.showTermsOfServiceFragment();
            }
            return true;
        }
        if (itemId == R.id.hamburger_share_app) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            FMSApplication app = FMSApplication.getInstance();
            // The qa flavor adds a suffix to the host, so shared links point at the matching
            // server.
            String serverInstance = app.getApplicationFLAVOR().equals("qa") ? "-qa" : "";
            String appURL = String.format("https://app%s.library-host.example/apps/%s", serverInstance, app.getAppId());
            String subject = String.format(this.getString(R.string.tp_share_app_subject_format), app.getAppName());
            String body = String.format(this.getString(R.string.tp_share_app_body_format), app.getAppName(), appURL);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            this.startActivity(Intent.createChooser(sendIntent, ""));
            return true;
        }
        if (itemId == R.id.hamburger_log_out) {
            onLogOutClick();
            return true;
        }
        return false;
    }

    /**
     * Always uses the phone layout style.
     */
    public void showNotificationsFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("useTabletStyle", false);
        FMSNotificationsFragment fmsNotificationsFragment = new FMSNotificationsFragment();
        fmsNotificationsFragment.setArguments(bundle);
        present(fmsNotificationsFragment, true, null);
    }

    public void showBookmarksFragment() {
        // Presented rather than pushed, like the other menu destinations.
        TPBookmarksFragment bookmarksFragment = new TPBookmarksFragment();
        present(bookmarksFragment, true, null);
    }

    public void showSearchFragment() {
        this.showSearchFragment(null);
    }

    /**
     * A null term leaves the fragment without arguments rather than with an empty term.
     */
    public void showSearchFragment(String searchTerm) {
        TPSearchFragment searchFragment = new TPSearchFragment();
        if (searchTerm != null) {
            Bundle args = new Bundle();
            args.putString("term", searchTerm);
            searchFragment.setArguments(args);
        }
        present(searchFragment, true, null);
    }

    /**
     * Opens the link in a Custom Tab tinted with the app bar color; used for HTML documents whose
     * metadata asks for an external browser.
     */
    public void showWebBrowserWithArgs(Uri linkUri) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(getResources().getColor(R.color.fmsBarColor));
        CustomTabsIntent customTabsIntent = builder.build();

        customTabsIntent.launchUrl(this, linkUri);
    }

    /**
     * Inflates the two-line title layout and fills both lines. The layout is not attached to a
     * parent, so the caller must add it.
     */
    public LinearLayout createTwoLineTitleView(String line1Text, String line2Text) {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.tp_pocketbooks_title_layout, null, false);

        FMSTextView line1 = layout.findViewById(R.id.line1);
        FMSTextView line2 = layout.findViewById(R.id.line2);
        line1.setText(line1Text);
        line2.setText(line2Text);
        return layout;
    }

    // OnDataChangedListener
    @Override
    public void startInitData(boolean forcedUpdate) {
    }

    /**
     * These listener callbacks are ignored; only showDocumentsList matters for deferred links.
     */
    @Override
    public void updateFeatures() {
    }

    @Override
    public void updateDocumentsList() {
    }

    @Override
    public void onErorr(String str) {
    }

    /**
     * Called when DocumentFactory reports its document list, which signals that a deferred link
     * can resolve. If the intent still carries data, the listener is removed and the link retried
     * with silent false, so a second failure alerts and clears the action instead of waiting
     * again. Posting through the handler runs this after the current callback returns.
     */
    @Override
    public void showDocumentsList() {
        Intent intent = this.getIntent();
        if (intent.getData() != null) {
            DocumentFactory factory = DocumentFactory.getInstance();
            if (factory != null) {
                handler.post(() -> {
                        factory.removeOnDataChangedListener(TPMainActivity.this);
                        handleIntent(false);
                        });
            }
        }
    }

    // PERMISSIONS
    private String[] permissionsForRequest(String permissionType) {
        // Maps a permission type to Android permissions. Camera, photos and unknown types get
        // null, which callers treat as nothing to request.
        String requestPermissions[] = null;
        switch(permissionType) {
            case kPermissionsLocation:
                requestPermissions = this.locationPermissions;
                break;
            case kPermissionsMicrophone:
                requestPermissions = this.recordAudioPermissions;
                break;
            case kPermissionsCamera:
            case kPermissionsPhotos:
            default:
                break;
        }

        return requestPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The stored continuation runs whatever the grant results are, so a document opens even if
        // the user denies the request. It runs once: a later result with no new request finds none.
        Runnable runnable = this.requestPermissionsRunnable;
        // Cleared before running, so a continuation that requests again can store its own
        // runnable.
        this.requestPermissionsRunnable = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Runs resultFn at once when the permissions are already held or the type has no mapping.
     * Otherwise it stores resultFn and shows the system request, and onRequestPermissionsResult
     * runs it. A second request before the first is answered replaces the stored continuation.
     */
    public void requestPermissions(String permissionType, Runnable resultFn) {
        if (this.hasPermissions(permissionType)) {
            // No need to request the permission. So, just call continuation.
            resultFn.run();
            return;
        }

        String requestPermissions[] = this.permissionsForRequest(permissionType);
        // Unknown permission type. Don't stop current processing on this, but do ensure
        // that the continuation is always called.
        if (requestPermissions == null) {
            resultFn.run();
            return;
        }

        this.requestPermissionsRunnable = resultFn;
        ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Returns false for types with no mapping, so camera and photos always report as missing.
     * Below API level M, runtime permissions are granted at install and this returns true for
     * mapped types.
     */
    public boolean hasPermissions(String permissionType) {
        String requestPermissions[] = this.permissionsForRequest(permissionType);
        if (requestPermissions == null) {
           return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requestPermissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
        }
        return true;
    }
}
