/*
 * Base screen for a library: when its view is created it reads an identifier and server URL from
 * the arguments, falling back to TP's server URL. It builds a right-edge hamburger drawer whose
 * rows are switched on by resources, starts the DocumentFactory with itself as the data-changed
 * listener, and asks the activity to handle its intent again. ensureLibraryIsUpdated later fills
 * the library field, which updateTPToolbar and the location methods read without a null check, so
 * it must run before them. updateTPToolbar builds a toolbar controller that the appear and
 * disappear callbacks resume and pause. handlePreferredLocation decides, from preferences kept per
 * library identifier, which location alert to show, and showAlertWithLogo keeps just one such
 * alert open at a time.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.ui.FMSAcknowledgementsFragment;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPMOBLInteractions;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.controls.actionbar.TPActionBarController;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.TPActionBar;

import java.util.ArrayList;
import java.util.List;

public abstract class TPLibraryFragment extends TPFragment implements OnDataChangedListener {

    /**
     * Assigned only in ensureLibraryIsUpdated, from the factory's library. Later code dereferences
     * it directly, so it must be set before a toolbar or location method runs.
     */
    protected TPLibrary library;
    /**
     * One-shot request flag, consumed and cleared by viewDidAppear.
     */
    protected boolean showYoureAllSetDialogOnResume;
    FMSActivityIndicator activityIndicator;
    /**
     * Inflated once per view creation but not attached here; the menu button hands it to the
     * activity on each tap.
     */
    private LinearLayout drawerView;
    /**
     * Built only when tp_show_navbar_logo is true and stays null otherwise; this class creates and
     * sizes it but leaves placing it to code that reads the field.
     */
    protected ImageView navbarLogoView;

    /**
     * Shows or hides a drawer row together with its separator, so a hidden entry leaves no stray
     * divider. A null runnable leaves the row's click handling untouched.
     */
    private void setupMenuItem(boolean show, int idText, int idSeparator, final Runnable runnable) {
        FMSTextView textView = drawerView.findViewById(idText);
        View separator = drawerView.findViewById(idSeparator);
        textView.setVisibility(show ? View.VISIBLE : View.GONE);
        separator.setVisibility(show ? View.VISIBLE : View.GONE);
        if (runnable != null) {
            // Each call replaces the row's listener, so running setup again does not stack
            // handlers.
            textView.setOnClickListener(v -> runnable.run());
        }
    }

    /**
     * Does nothing once the fragment is detached; the cast assumes the host is a TPMainActivity.
     */
    private void closeDrawer() {
        TPMainActivity activity = (TPMainActivity)getLifecycleActivity();
        if (activity != null) {
            activity.getDrawerLayout().closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For Android, the AppId and/or any other data will be provided in the arguments
        String uniqueIdentifier = "";
        // Defaults: an empty identifier and TP's server URL. Each default is replaced only when
        // the argument bundle holds that key.
        String baseUrl = TP.getServerUrlString();
        String username = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("UniqueID")) {
                uniqueIdentifier = bundle.getString("UniqueID");
            }
            if (bundle.containsKey("baseUrl")) {
                baseUrl = bundle.getString("baseUrl");
            }
            if (bundle.containsKey("username")) {
                username = bundle.getString("username");
            }
        }
        TPMainActivity activity = (TPMainActivity)getLifecycleActivity();
        if (activity != null) {
            // The indicator and the whole drawer are built only while attached; a detached
            // fragment skips both, along with the factory start below.
            activityIndicator = new FMSActivityIndicator(activity);

            // The drawer layout is passed only to supply layout params; attachToRoot is false
            // because the menu button attaches it later via setDrawerView.
            drawerView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.tp_library_hamburger, activity.getDrawerLayout(), false);
            // A click listener makes the panel clickable, so it consumes touches that would
            // otherwise reach the views beneath the drawer.
            drawerView.setOnClickListener(v -> {
                // Ignore taps inside the hamburger menu
            });

            LinearLayout linearLayoutTitle = drawerView.findViewById(R.id.linearLayoutTitle);
            FMSTextView textViewTitle = drawerView.findViewById(R.id.textView);
            ImageView hamburgerImageView = drawerView.findViewById(R.id.hamburger);
            Resources resources = getResources();

            // Reversed mode swaps the palette: the title strip takes the navbar title color as
            // background and the navbar color for icon and text. Normal mode uses the navbar color
            // as background.
            boolean reverseNavBarColors = getResources().getBoolean(R.bool.library_hamburger_reverse_navbar);
            if (reverseNavBarColors) {
                linearLayoutTitle.setBackgroundColor(resources.getColor(R.color.fmsNavigationBarTitleColor));
                hamburgerImageView.setColorFilter(resources.getColor(R.color.fmsNavigationBarColor));
                textViewTitle.setTextColor(resources.getColor(R.color.fmsNavigationBarColor));
            }
            else
            {
                linearLayoutTitle.setBackgroundColor(resources.getColor(R.color.fmsNavigationBarColor));
                hamburgerImageView.setColorFilter(resources.getColor(R.color.fmsNavigationBarBarButtonItemColor));
                textViewTitle.setTextColor(resources.getColor(R.color.fmsNavigationBarTitleColor));
            }
            // The hamburger icon in the drawer header closes the same right-edge drawer that the
            // menu button opens.
            drawerView.findViewById(R.id.hamburger).setOnClickListener(v -> activity.getDrawerLayout().closeDrawer(Gravity.RIGHT));
            // The Settings row only closes the drawer.
            setupMenuItem(getResources().getBoolean(R.bool.library_hamburger_show_settings),
                    R.id.hamburgerSettings, R.id.hamburgerSettingsSeparator, () -> closeDrawer());
            setupMenuItem(getResources().getBoolean(R.bool.library_hamburger_show_search),
                    R.id.hamburgerSearch, R.id.hamburgerSearchSeparator, () -> {
                        closeDrawer();
                        activity.showSearchFragment();
                    });
            setupMenuItem(getResources().getBoolean(R.bool.library_hamburger_show_bookmarks),
                    R.id.hamburgerBookmarks, R.id.hamburgerBookmarksSeparator, () -> {
                        closeDrawer();
                        activity.showBookmarksFragment();
                    });
            setupMenuItem(getResources().getBoolean(R.bool.library_hamburger_show_notifications),
                    R.id.hamburgerNotifications, R.id.hamburgerNotificationsSeparator, () -> {
                        closeDrawer();
                        activity.showNotificationsFragment();
                        // Notifications are marked read after their screen is requested, so
                        // opening the list clears the unread state.
                        FMSNotifications.setAllNotificationsAsRead();
                    });
            setupMenuItem(getResources().getBoolean(R.bool.library_hamburger_show_share_app),
                    R.id.hamburgerShareApp, R.id.hamburgerShareAppSeparator,
                    () -> {
                        closeDrawer();
                        // Builds a plain-text ACTION_SEND with subject and body and wraps it in a
                        // chooser with an empty title.
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        FMSApplication app = FMSApplication.getInstance();
                        // Only the "qa" flavor adds the "-qa" suffix to the host; every other
                        // flavor leaves it out. The app id becomes the last path segment.
                        boolean isQAApp = app.getApplicationFLAVOR().equals("qa");
                        String marketingPage = String.format("https://app%s.share-host.example/apps/%s", isQAApp ? "-qa" : "", app.getAppId());
                        // The subject format takes the app name. The body format takes the app
                        // name and then the marketing URL, so the resource's placeholders must
                        // follow that order.
                        String subject = String.format(getString(R.string.tp_share_app_subject_format), app.getAppName());
                        String message = String.format(getString(R.string.tp_share_app_body_format), app.getAppName(), marketingPage);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(shareIntent, ""));
                    });
            setupMenuItem(getResources().getBoolean(R.bool.library_hamburger_show_about_this_app),
                    R.id.hamburgerAbout, R.id.hamburgerAboutSeparator, () -> {
                        closeDrawer();
                        // The About page opens in the simple web browser, which takes its page and
                        // heading from the "url" and "title" arguments.
                        FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("url", TP.getAboutUrl());
                        bundle2.putString("title", getString(R.string.library_hamburger_about_title));
                        fragment.setArguments(bundle2);
                        present(fragment, true, null);
                    });
            setupMenuItem(getResources().getBoolean(R.bool.library_hamburger_show_acknowledgements),
                    R.id.hamburgerAcknowledgements, R.id.hamburgerAcknowledgementsSeparator, () -> {
                        closeDrawer();
                        present(new FMSAcknowledgementsFragment(), true, null);
                    });
            // Shown only if TP's latest terms file exists at setup time; it is checked once per
            // view creation, so a file that appears later shows up only when the view is rebuilt.
            setupMenuItem(TP.fileForLatestTermsOfService().exists(),
                    R.id.hamburgerToS, R.id.hamburgerToSSeparator, () -> {
                        closeDrawer();
                        showTermsOfServiceFragment();
                    });
            // A build hides Terms of Use by leaving the URL string empty; the same rule applies to
            // the privacy policy row below.
            setupMenuItem(!TextUtils.isEmpty(getString(R.string.library_hamburger_terms_of_use_url)),
                    R.id.hamburgerToU, R.id.hamburgerToUSeparator, () -> {
                        closeDrawer();
                        FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
                        Bundle bundle13 = new Bundle();
                        bundle13.putString("url", getString(R.string.library_hamburger_terms_of_use_url));
                        bundle13.putString("title", getString(R.string.library_hamburger_terms_of_use_title));
                        fragment.setArguments(bundle13);
                        present(fragment, true, null);
                    });
            setupMenuItem(!TextUtils.isEmpty(getString(R.string.library_hamburger_privacy_policy_url)),
                    R.id.hamburgerPrivacyPolicy, R.id.hamburgerPrivacyPolicySeparator, () -> {
                        closeDrawer();
                        FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
                        Bundle bundle14 = new Bundle();
                        bundle14.putString("url", getString(R.string.library_hamburger_privacy_policy_url));
                        bundle14.putString("title", getString(R.string.library_hamburger_privacy_policy_title));
                        fragment.setArguments(bundle14);
                        present(fragment, true, null);
                    });
            // An empty or null method counts as "anonymous". For example, null becomes "anonymous"
            // and hides Log out, while any other value such as "password" shows it.
            TPAuthSession authSession = TPAuthSession.getInstance();
            String method = authSession.getUser().getMethod();
            if(TextUtils.isEmpty(method)) method = "anonymous";
            boolean isLoggedIn = !method.equals("anonymous");
            setupMenuItem(isLoggedIn, R.id.hamburgerLogOut, R.id.hamburgerLogOutSeparator, () -> {
                        closeDrawer();
                        activity.onLogOutClick();
                    });
            // The version row reads "Version: " followed by the application's full version info.
            FMSTextView versionTextView = drawerView.findViewById(R.id.hamburgerVersion);
            FMSApplication app = FMSApplication.getInstance();
            String fullVersionInfo = app.getFullVersionInfo();
            String version = "Version: " + fullVersionInfo;
            versionTextView.setText(version);

            // Init the document factory
            DocumentFactory.initFactory((TPMainActivity)getLifecycleActivity(), uniqueIdentifier, this, baseUrl);
            // A link that came before the factory existed is asked again, now that it can wait for the library.
            activity.handleIntent(true);
        }
        // Checked outside the attached branch, so the logo is built even when the drawer was
        // skipped.
        if (getResources().getBoolean(R.bool.tp_show_navbar_logo)) {
            navbarLogoView = new ImageView(activity);
            navbarLogoView.setImageDrawable(getResources().getDrawable(R.drawable.tp_navbar_logo));
            int width = getResources().getDimensionPixelSize(R.dimen.tp_navbar_logo_width);
            int height = getResources().getDimensionPixelSize(R.dimen.tp_navbar_logo_height);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(width, height);
            // These margins are raw pixels, not density-scaled units, unlike the width and height
            // taken from dimension resources.
            layoutParams.setMargins(2, 2, 2, 2);
            navbarLogoView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Defers the "you're all set" alert to the next viewDidAppear, so it appears once this screen
     * is visible again rather than at the moment of the request.
     */
    public void showYoureAllSetDialogOnResume() {
        showYoureAllSetDialogOnResume = true;
    }

    /**
     * Set when the favorite-location prompt is shown and cleared when the "set location later"
     * alert is shown.
     */
    protected boolean shouldShowSelectLocationLaterAlert = false;
    protected boolean favoriteLocationPromptWasShown = false;
    /**
     * Preference key recording that the favorite-location prompt was shown; it is stored per
     * library identifier, and handlePreferredLocation moves a copy found under the default
     * preferences name into the library's own file.
     */
    public static final String kFavoriteLocationPromptShown = "favoriteLocationPrompt";
    public static final int STARTUP_FAV_LOCATION_REQUEST = 3267;

    public void showTermsOfServiceFragment() {
        present(new TPTermsOfServiceFragment(), true, null);
    }

    /**
     * Two paths. With no factory it creates one from the arguments, using the same defaults as
     * onViewCreated. With a factory, and only while online with a valid user, it clears the cache
     * and downloads again; offline it does nothing.
     */
    public void ensureLibraryIsUpdated() {
        FMSLog.v("TPLibraryFragment.ensureLibraryIsUpdated()");

        // Verify that the DocumentFactory exists.  If not, create it.
        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory == null) {
            // For Android, the AppId will be provided in the arguments
            String uniqueIdentifier = "";
            String baseUrl = TP.getServerUrlString();
            String username = "";
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey("UniqueID")) {
                    uniqueIdentifier = bundle.getString("UniqueID");
                }
                if (bundle.containsKey("baseUrl")) {
                    baseUrl = bundle.getString("baseUrl");
                }
                if (bundle.containsKey("username")) {
                    username = bundle.getString("username");
                }
            }
            // On this path the local factory is still null, so library is not assigned now; a
            // later call, made after the factory exists, fills it.
            DocumentFactory.initFactory(getLifecycleActivity(), uniqueIdentifier, this, baseUrl);
        }
        else
        {
            // We have a DocumentFactory, so refresh the library data
            if (!FMSUtils.isOnline()) {
                // We're offline so just do nothing for now
            }
            else
            {
                // Only download when the current user is valid and authenticated
                TPAuthSession session = TPAuthSession.getInstance();
                // An invalid user skips the download, but the existing library is still taken
                // below.
                if (session.getUser().isValid()) {
                    factory.cleanCacheAndDownload();
                }
            }
        }
        // Set the local TPLibrary variable for later use in the view
        if (factory != null) {
            library = factory.library();
        }
    }

    /**
     * Recreated by each normal-mode updateTPToolbar; the appear and disappear callbacks forward
     * resume and pause to it, and do nothing while it is null.
     */
    TPActionBarController toolbarController;
    /**
     * The navigation controller's toolbar view, cached by updateTPToolbar and read by
     * getToolbarItems; the local toolbar in updateTPToolbar is the library's model and shadows
     * this field.
     */
    private FMSToolbar toolbar;

    void updateTPToolbar() {
        TPMainActivity mainActivity = (TPMainActivity) getLifecycleActivity();
        FMSNavigationController navigationController = getNavigationController();
        // The toolbar is the top screen's: a refresh that ends under a pushed document (as after
        // "continue") leaves the document's items.
        if (navigationController != null && navigationController.getTopFragment() != this) {
            return;
        }

        // A library with no toolbar model hides the toolbar, except that mobl2Component mode below
        // forces it visible again.
        TPActionBar toolbar = library.getToolbar();
        if (navigationController != null) {
            this.toolbar = navigationController.getToolbar();
            navigationController.setToolbarHidden(toolbar == null);
        }

        // Component mode ignores the library's model and shows a single home button tinted with
        // the primary color. Without TPMOBLInteractions it returns early, leaving the visibility
        // set above.
        if (TouchpointControl.touchpointControl().getTouchpointMode() == TouchpointControl.TouchpointMode.mobl2Component) {
            final TPMOBLInteractions moblInteractions = TP.getMoblInteractions();
            if (moblInteractions == null) {
                return;
            }
            ArrayList<FMSBarButtonItem> items = new ArrayList<>();
            Drawable menuDrawable = getResources().getDrawable(R.drawable.tp_mobl_home, null);
            menuDrawable.setTint(getResources().getColor(R.color.tpPrimaryColor));
            FMSBarButtonItem home = new FMSBarButtonItem(mainActivity, menuDrawable, new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    moblInteractions.exitComponent();
                    // Leaving the component tells the host first and then closes the whole host
                    // activity.
                    TPLibraryFragment.this.finish();
                }
            });

            items.add(home);

            if (this.toolbar != null) {
                this.toolbar.setItems(items);
            }

            if (navigationController != null) {
                navigationController.setToolbarHidden(false);
            }
        } else {
            // The normal mode needs the model, an activity and a toolbar view; if any is missing
            // it returns and leaves any earlier controller in place.
            if (toolbar == null || mainActivity == null || this.toolbar == null) {
                return;
            }

            // A new controller is built on every call; onResume runs at once because this screen
            // is already on top when we get here.
            toolbarController = new TPActionBarController(mainActivity, this.toolbar, toolbar);
            toolbarController.initToolBarButtons();
            toolbarController.onResume(mainActivity);
        }
    }

    /**
     * Re-resumes an existing controller when the screen comes back; before the first
     * updateTPToolbar there is nothing to resume.
     */
    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        FragmentActivity mainActivity = getLifecycleActivity();

        if (toolbarController == null || mainActivity == null) {
            return;
        }

        toolbarController.onResume(mainActivity);
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Set by popToMainFragment: the popped-back screen is shown again, not rebuilt.
        if (showYoureAllSetDialogOnResume) {
            // Cleared before the alert is shown, so each request shows it exactly once.
            showYoureAllSetDialogOnResume = false;
            showYoureAllSetAlert();
        }
    }

    /**
     * Counterpart of viewWillAppear: pauses the controller while the screen is hidden.
     */
    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);
        FragmentActivity mainActivity = getLifecycleActivity();

        if (toolbarController == null || mainActivity == null) {
            return;
        }

        toolbarController.onPause();
    }

    @Override
    public List<FMSBarButtonItem> getToolbarItems() {
        // Returns null until updateTPToolbar has cached a toolbar view; after that it returns
        // whatever items that view currently holds.
        if (toolbar == null) {
            return null;
        }

        return toolbar.getItems();
    }

    /**
     * "No" only dismisses. "Yes" dismisses, asks TPMOBLInteractions to log out when it is present,
     * and then closes the host activity.
     */
    public void showLogoutDialog() {
        final Dialog dialog = new Dialog(getLifecycleActivity(), R.style.DialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);

        dialog.findViewById(R.id.logout_btn_no).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.logout_btn_yes).setOnClickListener(view -> {
            dialog.dismiss();

            final TPMOBLInteractions moblInteractions = TP.getMoblInteractions();
            if (moblInteractions != null) {
                moblInteractions.logout();
            }

            TPLibraryFragment.this.finish();
        });
        dialog.show();
    }

    /**
     * Closes the host activity only when it is a TPMainActivity; when detached, nothing happens.
     */
    protected void finish() {
        TPMainActivity mainActivity = (TPMainActivity) getLifecycleActivity();
        if (mainActivity instanceof TPMainActivity) {
            mainActivity.finish();
        }
    }

    /**
     * The prompt is marked as shown before it opens, so handlePreferredLocation never offers it
     * again, even if the alert is dismissed.
     */
    protected void showSelectFavoriteLocationAlert() {
        FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(),kFavoriteLocationPromptShown,true);
        shouldShowSelectLocationLaterAlert = true;
        showAlertWithLogo(getString(R.string.location_dialog_setFavoriteLocation_title),
                getString(R.string.location_dialog_setFavoriteLocation_message),
                R.drawable.ic_location, false);
    }

    /**
     * Informational only: OK is its single button.
     */
    protected void showSelectLocationLaterAlert() {
        shouldShowSelectLocationLaterAlert = false;
        showAlertWithLogo(getString(R.string.location_dialog_setLocationLater_title),
                getString(R.string.location_dialog_setLocationLater_message),
                R.drawable.ic_location, true);
    }

    /**
     * Informational, like the alert above; reached through viewDidAppear after
     * showYoureAllSetDialogOnResume.
     */
    public void showYoureAllSetAlert() {
        showAlertWithLogo(getString(R.string.location_dialog_youreAllSet_title),
                getString(R.string.location_dialog_youreAllSet_message),
                R.drawable.ic_location, true);
    }

    /**
     * The alert most recently opened by showAlertWithLogo, kept so a second one is not stacked on
     * top.
     */
    protected FMSAlertController favoriteLocationAlertController;

    /**
     * An info alert gets only an OK that does nothing. Otherwise OK opens the store locator,
     * asking for location permission first, and the second button schedules the "set location
     * later" alert 200 ms later. The delay gives the current alert time to close, since the guard
     * below drops a new alert while one still shows.
     */
    private void showAlertWithLogo(String title, String message, int imageId, boolean infoAlert) {
        // A request that arrives while an alert is open is dropped, not queued.
        if (favoriteLocationAlertController != null && favoriteLocationAlertController.isShowing()) {
            return;
        }

        TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
        if (activity == null) {
            return;
        }
        View myView = LayoutInflater.from(activity).inflate(R.layout.select_favorite_location, null, false);
        FMSTextView tvTitle = myView.findViewById(R.id.tv_title);
        FMSTextView tvMessage = myView.findViewById(R.id.tv_message);
        ImageView ivLogo = myView.findViewById(R.id.iv_logo);
        tvTitle.setText(title);
        tvMessage.setText(message);
        FMSUtils.setImageWithStandardTint(ivLogo, imageId);
        // The title is empty because the custom view carries its own title and message.
        favoriteLocationAlertController = new FMSAlertController(getLifecycleActivity(), "",
                myView, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        // OK uses the cancel style, so it is the button that closes the alert.
        favoriteLocationAlertController.addAction(new FMSAlertAction(R.string.dialog_button_ok,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, action -> {
            if (!infoAlert) {
                showInitialStoreLocatorFragment(true);
            }
        }));

        if (!infoAlert) {
            favoriteLocationAlertController.addAction(new FMSAlertAction(R.string.location_setPreferred_button_no,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> new Handler().postDelayed(this::showSelectLocationLaterAlert, 200)));
        }

        favoriteLocationAlertController.show();
    }

    /**
     * When asked to, this requests location permission if it is missing, and from the callback
     * runs itself again with false, so it does not ask twice. The locator receives a
     * redirect-to-homepage flag and this library's identifier.
     */
    private void showInitialStoreLocatorFragment(boolean shouldAskForPermissions) {
        TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
        if (activity != null) {
            if (shouldAskForPermissions && !activity.hasPermissions("location")) {
                activity.requestPermissions("location",
                        () -> showInitialStoreLocatorFragment(false));
            } else {
                TPInitialStoreLocatorFragment fragment = new TPInitialStoreLocatorFragment();
                Bundle args = new Bundle();
                args.putBoolean("need_to_redirect_to_homepage", true);
                args.putString("libraryIdentifier", library.getLibraryIdentifier());
                fragment.setArguments(args);
                activity.showNextFragment(fragment);
            }
        }
    }

    /**
     * Keeps the removed-location alert from opening twice; both of its buttons reset it.
     */
    private boolean removedLocationAlertWasShown = false;

    /**
     * Synchronized on the fragment so concurrent calls don't both pass the checks and show two
     * alerts. Example: 3 stores, prompt already shown, library default "", saved id "17". The
     * removed alert appears, with the generic message if the saved name is empty, or the format
     * filled with the name, say "Downtown". Both answers delete the saved id and name; "yes" also
     * opens the store locator.
     */
    public synchronized void handlePreferredLocation() {
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            // Moves a flag kept under the default preferences name into the library's own
            // preferences and deletes the old copy, so the check below sees it.
            if (FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFavoriteLocationPromptShown)) {
                FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown, true);
                FMSPreferences.removePreference(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFavoriteLocationPromptShown);
            }

            // With one store or none there is nothing to choose, so no alert is shown.
            if (library.allStores().values().size() > 1) {
                if (!FMSPreferences.preferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown)) {
                    showSelectFavoriteLocationAlert();
                } else if (library.defaultLocationId().isEmpty()) {
                    String libraryId = library.getLibraryIdentifier();
                    String defaultLocationId = FMSPreferences.preferenceString(libraryId, "DEFAULT_LOCATION_ID");
                    // The removed alert appears only when a saved id is left over after the
                    // library stopped naming a default location.
                    if (!defaultLocationId.isEmpty() && !removedLocationAlertWasShown) {
                        removedLocationAlertWasShown = true;
                        String locationName = FMSPreferences.preferenceString(libraryId, "DEFAULT_LOCATION_NAME");

                        String title = activity.getResources().getString(R.string.tp_preferred_location_removed_title);
                        String message;
                        if (locationName.isEmpty()) {
                            message = activity.getResources().getString(R.string.tp_preferred_location_removed_message);
                        } else {
                            message = String.format(activity.getResources().getString(R.string.tp_preferred_location_removed_message_format), locationName);
                        }
                        FMSAlertController alertController = new FMSAlertController(activity, title, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                        alertController.addAction(new FMSAlertAction(R.string.fms_yes, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                            removedLocationAlertWasShown = false;
                            FMSPreferences.removePreference(libraryId, "DEFAULT_LOCATION_ID");
                            FMSPreferences.removePreference(libraryId, "DEFAULT_LOCATION_NAME");

                            showInitialStoreLocatorFragment(true);
                        }));
                        alertController.addAction(new FMSAlertAction(R.string.fms_no, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> {
                            removedLocationAlertWasShown = false;
                            FMSPreferences.removePreference(libraryId, "DEFAULT_LOCATION_ID");
                            FMSPreferences.removePreference(libraryId, "DEFAULT_LOCATION_NAME");
                        }));
                        alertController.show();
                    }
                }
            }
        }
    }

    /**
     * The list is empty unless the hamburger is enabled by resource and the fragment is attached.
     */
    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        ArrayList<FMSBarButtonItem> items = new ArrayList<>();
        if (getResources().getBoolean(R.bool.tp_library_show_hamburger_menu)) {
            Drawable menuDrawable = getResources().getDrawable(com.zalnolin.fmslib.R.drawable.fms_hamburger);
            FragmentActivity activity = getLifecycleActivity();
            if (activity != null) {
                FMSBarButtonItem menuButton = new FMSBarButtonItem(activity, menuDrawable, new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
                        if (activity != null) {
                            DrawerLayout drawerLayout = activity.getDrawerLayout();
                            if (drawerLayout != null) {
                                // Attaches this fragment's drawerView just before opening, so the
                                // drawer shows the menu of the screen whose button was tapped.
                                activity.setDrawerView(drawerView);
                                drawerLayout.openDrawer(Gravity.RIGHT);
                            }
                        }
                    }
                });
                items.add(menuButton);
            }
        }

        return items;
    }

    /**
     * Each subclass decides how a category is shown.
     */
    public abstract void openCategory(TPCategory category);
}
