/*
 * Shows the top-level library as a list of root categories and reacts to taps by pushing category
 * screens or opening documents. onViewCreated reads launch options from the arguments into the
 * shared DocumentFactory and its TouchpointControl, wires the buttons, may open a document from a
 * url or search result, and checks the terms-of-service version for a valid user. The library
 * arrives through showDocumentsList and updateDocumentsList, which both rebuild the list with
 * setListAdapter. openCategory and viewDidAppear share categoryToOpen: a first call only stores
 * the category, and the next viewDidAppear opens it with its whole parent chain.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.constraintlayout.widget.Guideline;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.controls.TPKnowledgeUILibraryAdapter;
import com.zalnolin.touchpoint.controls.actionbar.TPActionBarController;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.util.Objects;

public class TPKnowledgeUILibraryFragment extends TPLibraryFragment implements TPKnowledgeUIItemClickedListener {

    /**
     * Cleared to null by the home button listener right after finish().
     */
    public Context mContext;
    protected Thread mFillContentThread;
    /**
     * Null-checked before use: it is told of configuration changes and destroyed in onDestroy.
     */
    TPActionBarController controller;
    /**
     * Bound to the looper of the thread that constructs the fragment; updateFeatures posts its
     * view work here.
     */
    public final Handler handler = new Handler();
    protected boolean showLogoutButton = false;
    private View mAllLayout;
    /**
     * If still showing when the configuration changes, it is dismissed there.
     */
    private Dialog mTutorialDialog;
    private boolean isNeedShowTutorial = false;
    private boolean isClickEventConsuming = false;
    /**
     * Pending category for viewDidAppear; while null, openCategory only stores its argument
     * instead of pushing screens.
     */
    private TPCategory categoryToOpen = null;
    private ListView listView;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FMSLog.v("TPKnowledgeUILibraryFragment.onCreate()");
        super.onCreate(savedInstanceState);
        // setTitle returns early without a navigation controller or activity, so this may do
        // nothing; onViewCreated sets the title again from the arguments.
        setTitle("");
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        FMSLog.v( "TPKnowledgeUILibraryFragment.onCreateView()" );
        // Not attached to the container; rootView is kept for later lookups in onViewCreated and
        // initButtons.
        rootView = inflater.inflate( R.layout.fragment_ppd_library, container, false );
        return rootView;
    }

    @Override
    public void onViewCreated( View v, Bundle savedInstanceState ) {
        super.onViewCreated( v, savedInstanceState );
        FMSLog.v( "TPKnowledgeUILibraryFragment.onViewCreated()" );
        final Bundle arguments = getArguments();
        listView = (ListView)rootView.findViewById( R.id.ppd_library_listview );
        // Runs after listView is found and before any argument is applied, so overrides can use
        // the list but not the options.
        initUI();

        // Each option is applied only when its key is present, so absent keys keep the current
        // values and defaults.
        if( arguments != null )
        {

            if( arguments.containsKey("intentSetToShowTutorial") )
            {
                // get it and set new
                isNeedShowTutorial = arguments.getBoolean( "intentSetToShowTutorial" );
            }

            if( arguments.containsKey( "showLogoutButton" ) )
            {
                showLogoutButton = arguments.getBoolean( "showLogoutButton" );
            }

            String title = arguments.getString("title");
            if (title != null) {
                setTitle(title);
            }

            // These options go into the shared DocumentFactory singleton, so they outlive this
            // fragment and affect other screens.
            TouchpointControl control = DocumentFactory.getInstance().getTouchpointControl();

            // Objects.equals tolerates an absent key; any value other than "Bookmarks" leaves the
            // save method unchanged.
            if( Objects.equals( arguments.getString( "documentSaveMethod" ), "Bookmarks" ) )
            {
                control.setDocumentSaveMethod( TouchpointControl.DocumentSaveMethod.Bookmarks );
            }

            if( arguments.containsKey( "documentLocation" ) ) {
                control.setDocumentLocation(Uri.parse(arguments.getString("documentLocation")));
            }

            // Both the inherited flag and the argument are cleared before the alert, and the key
            // is removed from the arguments bundle, so a recreated view does not show it again.
            if( showYoureAllSetDialogOnResume || arguments.getBoolean( "showAllSetDialog", false ) )
            {
                arguments.remove( "showAllSetDialog" );
                showYoureAllSetDialogOnResume = false;
                showYoureAllSetAlert();
            }

            if( arguments.containsKey( "expandAll" ) ) {
                DocumentFactory.getInstance().setShowAllExpanded( arguments.getBoolean( "expandAll" ) );
            }

            if( arguments.containsKey("memberAvailableIds") ) {
                DocumentFactory.getInstance().setMemberAvailableIds( arguments.getString( "memberAvailableIds" ) );
            }
        }

        initButtons();
        // Logout button
        try {
            FMSTextView btnCancel = rootView.findViewById(R.id.lancher_login_btn_logout );
            if( btnCancel != null ) {
                // Depends on showLogoutButton from the arguments, so this must run after they are
                // read; without the argument the button stays hidden.
                if (!showLogoutButton) {
                    btnCancel.setVisibility(View.GONE);
                } else {
                    btnCancel.setVisibility(View.VISIBLE);
                }
                btnCancel.setEnabled(true);
                btnCancel.setOnClickListener(v1 -> showLogoutDialog());
            }
        } catch (NoSuchFieldError e) {
            // the layout has no logout button
        }

        if (arguments != null) {
            // Only one is handled: "url" wins over "searchResult" when both are present.
            if (arguments.containsKey("url")) {

                Uri url = arguments.getParcelable("url");
                TPMainActivity activity = (TPMainActivity) getLifecycleActivity();

                if (activity != null && url != null) {
                    activity.openDocumentWithUrl(url);
                }
            }
            else if( arguments.containsKey( "searchResult" ) ) {

                String identifier = arguments.getString( "searchResult" );
                Log.d( FMSApplication.APP_LOG_TAG, "Opened with searchResult: " + identifier );

                // When no document matches the identifier, the result is null and the library list
                // is shown without opening anything.
                TPDocument doc = TPDocument.documentWithIdentifier( identifier );
                if( doc != null ) {
                    openDocument( doc );
                }
            }
        }

        //
        //  Check the terms of service for a valid user.
        //
        if (TPAuthSession.getInstance().getUser().isValid()) {
            // Fetched here so the callback below uses this instance even if it runs later.
            DocumentFactory documentFactory = DocumentFactory.getInstance();
            TPProtocol.fetchTermsOfServiceVersion((newVersion -> {
                //
                //  Make sure we were successful getting the version of the terms we need to fetch.
                //
                if (newVersion != null) {
                    //
                    //  Check the terms version only if we don't have the latest.
                    //
                    TouchpointControl control = documentFactory.getTouchpointControl();

                    final String documentsStorageFolderName = control.getPreferencesName();
                    String currentVersion = FMSPreferences.preferenceString(documentsStorageFolderName, "versionOfLastTermsOfService");
                    // The stored version is compared with the new one. If they differ, the terms
                    // are fetched and shown; the stored version is updated when they are
                    // accepted, so each new version is shown until it is accepted.
                    if (!(currentVersion.equals(newVersion))) {
                        TPProtocol.fetchTermsOfService(newVersion, () -> {
                            //
                            //  Show the Terms Of service screen.
                            //
                            Activity activity = getLifecycleActivity();
                            if (activity != null) {
                                // The activity is checked again because the fragment may have
                                // detached before the fetch completed; present then runs on the UI
                                // thread.
                                activity.runOnUiThread(() -> present(TPTermsOfServiceFragment.acceptingVersion(documentsStorageFolderName, newVersion), true, null));
                            }
                        });
                    }
                }
            }));
        }

        FMSNavigationController navigationController = getNavigationController();
        if( navigationController != null) {
            navigationController.setToolbarHidden(true);
        }

        // Builds the list only if a library is already loaded; otherwise showDocumentsList builds
        // it when the data arrives.
        setListAdapter(false);
        // Called directly so the navigation bar setup, the library update check and any pending
        // category also run on first creation.
        viewDidAppear(false);
    }

    /**
     * Example with root A, child B and grandchild C: openCategory(C) with nothing pending stores
     * C; viewDidAppear then calls openCategory(C), which recurses to A and pushes A, B, C in that
     * order, so C ends on top with its ancestors below it.
     */
    @Override
    public void openCategory( TPCategory category ) {

        if( categoryToOpen == null ) {

            categoryToOpen = category;
            return;
        }

        TPCategory parentCategory = category.parentCategory();
        if (parentCategory != null) {
            // Recursion ends at a root category, whose parentCategory is null; ancestors are
            // pushed first so each screen sits above its parent's.
            openCategory(parentCategory);
        }

        // Expand and open the requested category
        TPKnowledgeUICategoryFragment fragment = new TPKnowledgeUICategoryFragment();
        Bundle args = new Bundle();
        args.putString("categoryId", category.identifier());

        // A root category shows the library name as its top line, and a nested one shows its
        // parent's title, as a category screen does for the categories it opens.
        if( parentCategory == null ) {
            args.putString("tp_twoline_top_name", getString(R.string.tp_twoline_library_name));
        }
        else {
            args.putString( "tp_twoline_top_name", parentCategory.title() );
        }

        fragment.setArguments(args);
        FMSNavigationController navigationController = getNavigationController();
        if( navigationController != null) {
            // Pushed without animation because several screens may be pushed back to back.
            navigationController.push(fragment, false);
        }
    }

    /**
     * True for any item count except exactly one, so an empty category also gets its own screen;
     * with three items a category screen opens, with one the item opens directly.
     */
    public boolean isExpandingCategory(TPCategory category) {
        if (category.items().size() != 1) {
            return true;
        }
        return false;
    }

    @Override
    public void itemClicked(TPIndexNode node) {

        // The cast assumes each clicked node is a category; the adapter is built from the
        // library's root categories.
        TPCategory category = (TPCategory)node;
        if (isExpandingCategory(category)) {

            TPKnowledgeUICategoryFragment fragment = new TPKnowledgeUICategoryFragment();

            Bundle args = new Bundle();
            args.putString("categoryId", category.identifier());
            args.putString( "tp_twoline_top_name", getString( R.string.tp_twoline_library_name ) );
            fragment.setArguments(args);

            FMSNavigationController navigationController = getNavigationController();
            if( navigationController != null) {
                navigationController.push(fragment, true);
            }
        }
        else {
            // The only item is taken; if it is not a TPDocument, for example a subcategory, the
            // click does nothing.
            TPIndexNode singleChild = category.items().toArray(new TPIndexNode[0])[0];
            if (singleChild instanceof TPDocument) {
                openDocument((TPDocument) singleChild);
            }
        }
    }

    /**
     * The title argument is used only in the last branch; the two-line view and the logo take
     * precedence when their resource flags are on.
     */
    @Override
    public void setTitle(String title) {

        if( getNavigationController() == null ) {
            return;
        }

        FMSNavigationItem navigationItem = this.getNavigationItem();

        TPMainActivity activity = (TPMainActivity)getFragmentActivity();
        if( activity == null ) {
            return;
        }

        if( getResources().getBoolean( R.bool.tp_use_twoline_title_view ) ) {
                navigationItem.setTitleView( activity.createTwoLineTitleView( getString( R.string.tp_twoline_library_top_name ), getString( R.string.tp_twoline_library_bottom_name ) ) );
        }
        else if( getResources().getBoolean( R.bool.tp_show_navbar_logo ) ) {
            navigationItem.setTitleView(navbarLogoView);
        }
        else {
            navigationItem.setTitle(title);
        }
    }

    /**
     * findViewById throws NoSuchFieldError when the home_button id is missing from the app's
     * resources; the button then stays unwired.
     */
    protected void initButtons() {
        View button = null;

        try {
            button = rootView.findViewById(R.id.home_button);
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }

        if (button != null) {
            button.setOnClickListener(v -> {
                finish();
                mContext = null;
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Posts work that makes the main library layout visible again after the configuration
        // change.
        updateFeatures();

        if (mTutorialDialog != null && mTutorialDialog.isShowing()) {
            mTutorialDialog.dismiss();
            handler.postDelayed(() -> {}, 30 * 3L);
        }

        if (controller != null) {
            controller.onConfigurationChange();
        }
    }

    /**
     * Registration happens on each resume and is undone only in onDestroy, so data changes keep
     * arriving while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        DocumentFactory df = DocumentFactory.getInstance();
        if( df != null ) {
            df.addOnDataChangedListener( this );
        }

        // The reminder appears only while the flag is set and the library has no default location.
        if (shouldShowSelectLocationLaterAlert && library.defaultLocationId().isEmpty()) {
            showSelectLocationLaterAlert();
        }
    }

    @Override
    public void onDestroy() {

        FMSLog.v("TPMainActivity.onDestroy");
        DocumentFactory df = DocumentFactory.getInstance();
        if( df != null ) {
            df.removeOnDataChangedListener( this );
        }

        // Dismissed so the spinner does not outlive the screen.
        activityIndicator.dismiss();

        if( controller != null ) {
            controller.destroy();
        }

        super.onDestroy();
    }

    /**
     * Returns quietly when the fragment is detached, so late callbacks cannot open a document.
     */
    private void openDocument(TPDocument document) {

        TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
        if (activity == null) {
            return;
        }

        activity.openDocument( document, null );
    }

    /**
     * False for a missing library, a null list or an empty list.
     */
    private boolean rootCategoriesExist() {

        if( library == null ) {
            return false;
        }

        if( library.rootCategories() == null || library.rootCategories().size() <= 0 ) {
            return false;
        }

        return true;
    }

    /**
     * Replaces the adapter with a new one each call; the spinner is dismissed whenever a library
     * exists, even with no root categories, and stays up while the library is null.
     */
    protected void setListAdapter(boolean updateKeepingScroll) {

        FMSLog.v("TPKnowledgeUILibraryFragment.setListAdapter()");

        if( library == null ) {
            return;
        }

        if( rootCategoriesExist() ) {
            // PPD UI library adapter
            TPKnowledgeUILibraryAdapter adapter = new TPKnowledgeUILibraryAdapter(this, library);
            listView.setAdapter(adapter);
        }
        activityIndicator.dismiss();
    }

    /**
     * Shows the spinner only when nothing is loaded yet; setListAdapter dismisses it once the
     * library arrives.
     */
    @Override
    public void startInitData(boolean useScanner) {
        if( library == null || library.nodes().isEmpty() ) {
            activityIndicator.show();
        }
    }

    /**
     * Unlike updateDocumentsList, this also sets the title from the library and handles the
     * preferred location; both return to setListAdapter.
     */
    @Override
    public void showDocumentsList()
    {
        FMSLog.v( "TPKnowledgeUILibraryFragment.showDocumentsList()" );

        Activity act = getLifecycleActivity();
        // A detached fragment ignores the call, leaving the library field unchanged.
        if( act == null ) {
            return;
        }

        DocumentFactory documentFactory = DocumentFactory.getInstance();
        library = documentFactory.library();
        setTitle(library.title());

        setListAdapter(false);
        updateTPToolbar();

        handlePreferredLocation();
    }

    @Override
    public void updateDocumentsList()
    {
        FMSLog.v( "TPKnowledgeUILibraryFragment.updateDocumentsList()" );
        DocumentFactory documentFactory = DocumentFactory.getInstance();
        library = documentFactory.library();

        setListAdapter(true);
        updateTPToolbar();
    }

    /**
     * In both branches the spinner is dismissed and closing the error window finishes this screen.
     */
    @Override
    public void onErorr(String errorMsg) {
        activityIndicator.dismiss();

        if(errorMsg!=null&&errorMsg.equals("Unauthorized TPUser")){
            DialogHelper.showErrorWindow(null, errorMsg, getString( R.string.dialog_button_close ), getLifecycleActivity(), new Handler() {
                public void handleMessage( Message msg ) {
                    finish();
                }
            });
        } else {
            DialogHelper.showErrorWindow(null, errorMsg, getString( R.string.dialog_button_close ), getLifecycleActivity(), new Handler() {
                public void handleMessage( Message msg ) {
                    finish();
                }
            });
        }
    }

    @Override
    public void updateFeatures() {

        // Posted to the handler so the change runs later on its thread; the view is looked up on
        // the activity, not on rootView.
        handler.post(() -> {
            TPMainActivity activity = (TPMainActivity) getLifecycleActivity();

            if (activity != null) {
                View view = activity.findViewById(R.id.library_main_layout);
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the toolbar, sets the navigation bar guideline to 0 with the two-line title, runs the
     * library update check and then opens a pending category.
     */
    @Override
    public void viewDidAppear( boolean animated )
    {
        FMSLog.v("TPKnowledgeUILibraryFragment.viewDidAppear()");
        super.viewDidAppear(animated);

        TPMainActivity activity = (TPMainActivity)getLifecycleActivity();
        FMSNavigationController navigationController = getNavigationController();
        if( navigationController != null ) {
            //
            //  Hide the toolbar; with the two-line title the navigation bar starts at the left edge.
            //
            navigationController.setToolbarHidden(true);
            if( activity != null && activity.getResources().getBoolean( R.bool.tp_use_twoline_title_view )) {
                FMSNavigationBar navigationBar = navigationController.getNavigationBar();
                if( navigationBar != null ) {
                    Guideline startGuideline = navigationBar.findViewById( R.id.startGuideLine );
                   // Paired with viewWillDisappear, which sets this guideline back to 0.15 for the
                   // next screen.
                   startGuideline.setGuidelinePercent(0);
                }
            }
        }

        ensureLibraryIsUpdated();

        if( categoryToOpen != null ) {

            // Expand the previously opened hierarchy
            openCategory(categoryToOpen);

            // Cleared only after openCategory returns, because while it is non-null openCategory
            // pushes screens instead of storing the category.
            categoryToOpen = null;
        }
    }

    @Override
    public void viewWillDisappear(boolean animated) {

        FMSLog.v("TPKnowledgeUILibraryFragment.viewWillDisappear()");

        FMSNavigationController navigationController = getNavigationController();
        if( navigationController != null && getResources().getBoolean( R.bool.tp_use_twoline_title_view )) {
            FMSNavigationBar navigationBar = navigationController.getNavigationBar();
            if( navigationBar != null ) {
                Guideline startGuideline = navigationBar.findViewById( R.id.startGuideLine );
                // Restored before super.viewWillDisappear so the following screen gets the
                // standard navigation bar layout.
                startGuideline.setGuidelinePercent( 0.15f );
            }
        }

        super.viewWillDisappear(animated);
    }

    /**
     * Empty hook for subclasses, called from onViewCreated once listView is found.
     */
    protected void initUI() {}

}
