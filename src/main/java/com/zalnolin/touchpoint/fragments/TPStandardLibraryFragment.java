/*
 * Shows the document library as a scrolling list of category sections under a banner image,
 * applies launch options from the fragment arguments, and hands document opening to the hosting
 * TPMainActivity. onViewCreated looks up the views, applies the arguments, builds a scroll
 * listener (attached in viewDidAppear, detached in viewDidDisappear) and, for a valid user, checks
 * whether new terms of service must be accepted. updateDocumentsList and showDocumentsList reload
 * the inherited library from DocumentFactory, reload the banner and rebuild the list on a worker
 * thread in setListAdapter, which returns UI work through the shared handler. For the tutorial,
 * createAndShowTutorialDlg measures five screen targets in a fixed order and showTutorialDialog
 * places one overlay image per target, with -1 marking a target to hide.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.documentlist.BaseBannerController;
import com.zalnolin.touchpoint.controls.OnDocumentClickListener;
import com.zalnolin.touchpoint.controls.TPDocumentsListController;
import com.zalnolin.touchpoint.controls.actionbar.TPActionBarController;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPStaticFeature;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class TPStandardLibraryFragment extends TPLibraryFragment implements
		OnDocumentClickListener {

	/**
	 * Last scroll offset taken from the scroll listener once setup is over; setListAdapter scrolls
	 * back to it after rebuilding the list, and it decides whether the title is shown.
	 */
	private int scrollY = 0;

	/**
	 * Constructor
	 */
	public TPStandardLibraryFragment() {

	}

	public Context mContext;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the list worker thread posts
	 * UI work through it, and it is passed to the list and banner controllers.
	 */
	public final Handler handler = new Handler();

	/**
	 * Worker thread that fills the list; each setListAdapter call replaces it, and the thread
	 * clears this reference itself when it finishes.
	 */
	protected Thread mFillContentThread;

	private ProgressBar imageProgressBar;
	private ImageView bannerImage;

	private BaseBannerController mBannerController;

	protected TPDocumentsListController mDocController;

	private ImageView mImgSetings;

	private View rootView;

	private View mAllLayout;

	protected boolean showLogoutButton = false;

	private LinearLayout linearLayContainer;

	/**
	 * Set from the "intentSetToShowTutorial" argument and cleared after the next completed list
	 * fill, so the tutorial is scheduled at most once per request.
	 */
	private boolean isNeedShowTutorial = false;
	/**
	 * True whenever the scroll listener is built or detached, so viewDidAppear adds it once per
	 * appearance instead of stacking duplicates.
	 */
	private boolean needToAddOnScrollChangedListener;
	/**
	 * True from onCreate and again at each viewDidAppear; while true, scroll events do not
	 * overwrite scrollY, so a list rebuild that resets the view to the top keeps the saved offset.
	 * The first non-zero scroll clears it.
	 */
	private boolean settingUp;
	/**
	 * Gate that lets onItemClick handle only one click per second.
	 */
	private boolean isClickEventConsuming = false;

	private ScrollView scrollViewMain;

	/**
	 * When set, it is told about configuration changes and destroyed in onDestroy.
	 */
	TPActionBarController controller;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any view exists so that the first layout's scroll events cannot replace the
		// saved offset.
		settingUp = true;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container, Bundle savedInstanceState) {
		// Kept so the later methods can look up child views without the inflater.
		this.rootView = inflater.inflate(R.layout.fragment_tp_library, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view,
							  @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		FMSLog.v("TPStandardLibraryFragment.onViewCreated");

		ensureLibraryIsUpdated();

		// Read the fragment arguments.
		Bundle extras = getArguments();

		// The container must be found before initUI, because the document list controller is built
		// around it.
		linearLayContainer = (LinearLayout) rootView
				.findViewById(R.id.ll_container);
		initUI();

		// Apply the options passed in the arguments.
		if (extras != null) {
			if (extras.containsKey("intentSetToShowTutorial")) {
				isNeedShowTutorial = extras.getBoolean("intentSetToShowTutorial");
			}

			if (extras.containsKey("showLogoutButton")) {
				showLogoutButton = extras.getBoolean("showLogoutButton");
			}

			// Only the exact string "Bookmarks" changes the save method; a missing or different
			// value leaves the current method as it is, and Objects.equals keeps a null value from
			// throwing.
			TouchpointControl touchpointControl = DocumentFactory
					.getInstance().getTouchpointControl();
			if (Objects.equals(extras.getString("documentSaveMethod"), "Bookmarks")) {
				touchpointControl
						.setDocumentSaveMethod(TouchpointControl.DocumentSaveMethod.Bookmarks);
			}

			// Set the document location if one was passed in.
			if (extras.containsKey("documentLocation")) {
				touchpointControl
						.setDocumentLocation(Uri.parse(extras.getString("documentLocation")));
			}

			// The dialog is shown at most once: the argument is removed from the stored arguments
			// bundle and the flag cleared, so a recreated view does not show it again.
			if (showYoureAllSetDialogOnResume
					|| extras.getBoolean("showAllSetDialog", false)) {
				extras.remove("showAllSetDialog");
				showYoureAllSetDialogOnResume = false;
				showYoureAllSetAlert();
			}

			// Expand all sections
			if (extras.containsKey("expandAll")) {
				DocumentFactory.getInstance().setShowAllExpanded(
						extras.getBoolean("expandAll"));
			}

			// Apply the set of user available ids if provided
			if (extras.containsKey("memberAvailableIds")) {
				DocumentFactory
						.getInstance()
						.setMemberAvailableIds(
								extras.getString("memberAvailableIds"));
			}
		}

		// Prepare the title view.
		initTitleBar();

		// Prepare an event handler for the back button.
		initButtons();

		// Shown here right away; updateFeatures posts the same change again later.
		mAllLayout = rootView.findViewById(R.id.library_main_layout);
		mAllLayout.setVisibility(View.VISIBLE);

		// A NoSuchFieldError from the id lookup is swallowed, and the fragment then has no logout
		// button.
		try {
			FMSTextView mBtnLogout = (FMSTextView) rootView.findViewById(R.id.lancher_login_btn_logout);
			if (mBtnLogout != null) {
				if (!showLogoutButton) {
					mBtnLogout.setVisibility(View.GONE);
				} else {
					mBtnLogout.setVisibility(View.VISIBLE);
				}
				mBtnLogout.setEnabled(true);
				mBtnLogout.setOnClickListener(v -> showLogoutDialog());
			}
		} catch (NoSuchFieldError e) {
			// Ignore.
		}
		// Load the custom banner image if there is one.
		setBannerImage();

		// "url" wins over "searchResult"; when both are present only the URL is opened.
		if (extras != null) {
			if (extras.containsKey("url")) {
				Uri documentUrl = extras.getParcelable("url");

				TPMainActivity act = (TPMainActivity) getLifecycleActivity();
				if (act != null) {
					if (documentUrl != null) {
						act.openDocumentWithUrl(documentUrl);

					}
				}
			} else if (extras.containsKey("searchResult")) {
				String documentIdentifier = extras.getString("searchResult");
				Log.d(FMSApplication.APP_LOG_TAG, "Opened with searchResult: " + documentIdentifier);
				TPDocument document = TPDocument.documentWithIdentifier(documentIdentifier);
				if (document != null) {
					// Search results are opened with an empty category name.
					openDocument(document, "");
				}
			}
		}


		scrollViewMain = (ScrollView) rootView.findViewById(R.id.docs_scrollview);
		// Built here but only attached in viewDidAppear. Example: with a 300 px banner, a scroll
		// of 450 shows the library title and a scroll of 120 clears it; a banner of height 0
		// leaves the title untouched.
		onScrollChangedListener = () -> {
			int scrollViewY = scrollViewMain.getScrollY();

			if (settingUp && scrollViewY != 0) {
				settingUp = false;
			}

			if (!settingUp) {
				scrollY = scrollViewY;
			}

			// Show the library title once the banner has scrolled out of view.
			if (bannerImage != null && bannerImage.getHeight() > 0) {
				if (scrollY > bannerImage.getHeight()) {
					setTitle(library.title());
				} else {
					setTitle("");
				}
			}
		};

		// Tells viewDidAppear to attach the listener just built.
		needToAddOnScrollChangedListener = true;

		// Refreshes the saved and downloaded audio sections so they match the current saved state.
		if (mDocController != null) {
			mDocController.updateSavedSectionInListView(TPCategory
					.savedCategory());
			mDocController.updateSavedSectionInListView(TPCategory
					.downloadedAudioCategory());
		}

		// The terms check runs only for a valid user: the fetched version is compared with the one
		// stored under "versionOfLastTermsOfService", and only a different version causes the full
		// terms to be fetched and presented.
		if (TPAuthSession.getInstance().getUser().isValid()) {
			DocumentFactory factory = DocumentFactory.getInstance();

			// Fetch the version of the terms of service
			TPProtocol.fetchTermsOfServiceVersion(version -> {
				if (version != null) {
					String prefsName = factory.getTouchpointControl()
							.getPreferencesName();

					// Get the version of the last terms of service that we
					// fetched.
					String lastVersion = FMSPreferences.preferenceString(prefsName, "versionOfLastTermsOfService");

					// If the version we fetched isn't the same as the last
					// version saved in preferences show the Terms of Service,
					// which update preferences when accepted
					if (!lastVersion.equals(version)) {
						// Fetch the terms of service
						TPProtocol.fetchTermsOfService(version, () -> {
							// Presentation goes through runOnUiThread and is skipped if the
							// fragment no longer has an activity by the time the terms arrive.
							Activity activity = getLifecycleActivity();

							if (activity != null) {
								activity.runOnUiThread(() -> present(TPTermsOfServiceFragment.acceptingVersion(prefsName, version), true, null));
							}

						});
					}
				}
			});

		}

		// Rebuilds the list now that the arguments have changed DocumentFactory settings such as
		// expansion and available ids.
		updateDocumentsList();
	}

	@Override
	public void openCategory(TPCategory c) {

		// Ancestors are opened first through recursion, from the root down, so each level closes
		// its child categories before opening itself. Example: for root R > A > B, openCategory(B)
		// opens R, then A (closing B), then B, and updateDocumentsList runs once per level, three
		// times in all.
		TPCategory parent = c.parentCategory();

		if(parent != null) {
			openCategory(parent);
		}

		// Close the top level categories
		for(TPIndexNode iNode : c.items()) {
			if(iNode instanceof  TPCategory) {
				((TPCategory) iNode).setOpen(false);
			}
		}

		// Now open ourselves
		c.setOpen(true);
		updateDocumentsList();
	}

	@Override
	public void viewDidAppear(boolean animated) {
		super.viewDidAppear(animated);

		// A null container means the view was never set up, so there is nothing to refresh.
		if (linearLayContainer == null)
			return;

		// Guards the saved offset against the zero scroll positions produced while
		// updateDocumentsList rebuilds the list below.
		settingUp = true;

		// Cleared before attaching so that a later appearance adds the listener again only after
		// viewDidDisappear has removed it.
		if(needToAddOnScrollChangedListener) {
			needToAddOnScrollChangedListener = false;
			scrollViewMain.getViewTreeObserver()
					.addOnScrollChangedListener(onScrollChangedListener);
		}

		// Hide the toolbar.
		FMSNavigationController controller = getNavigationController();
		if(controller != null) {
			controller.setToolbarHidden(true);
		}

		// Checked again on each appearance, not only when the view is created.
		ensureLibraryIsUpdated();

		updateDocumentsList();

		// If we don't have a default location, ask the user to set it.
		if (shouldShowSelectLocationLaterAlert && library.defaultLocationId().isEmpty())
			showSelectLocationLaterAlert();
	}

	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

	@Override
	public void viewDidDisappear(boolean animated) {

		// Removing the listener and marking it for re-adding keeps exactly one registration across
		// appear and disappear cycles.
		if(onScrollChangedListener != null && scrollViewMain != null) {
			if(scrollViewMain.getViewTreeObserver() != null) {
				scrollViewMain.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
				needToAddOnScrollChangedListener = true;
			}
		}

		super.viewDidDisappear(animated);

	}

	/**
	 * An empty title, or a build with tp_show_navbar_logo off, sets plain text; any other title is
	 * replaced by navbarLogoView, which is assigned only when it is not already the title view.
	 */
	@Override
	public void setTitle(String title) {
		FMSNavigationController controller = getNavigationController();
		if(controller != null) {
			FMSNavigationItem item = getNavigationItem();
			if(title.isEmpty() || !getResources().getBoolean(R.bool.tp_show_navbar_logo)) {
				item.setTitle(title);
			} else {
				if(item.getTitleView() != navbarLogoView) {
					item.setTitleView(navbarLogoView);
				}
			}

			// Stretch the toolbar content to the full height.
			FMSToolbar toolbar = controller.getToolbar();

			// Assumes the toolbar's first child is a LinearLayout in a RelativeLayout; new params
			// are made only when it has none, and its height is forced to match the parent.
			if(toolbar != null && library.getToolbar() != null) {
				LinearLayout r = (LinearLayout) toolbar.getChildAt(0);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) r.getLayoutParams();
				if (params == null) {
					params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}

				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				r.setLayoutParams(params);
			}
		}

	}

	/**
	 * Enum values are compared by identity.
	 */
	private boolean isSaveMethodEqualsBookmark() {
		return DocumentFactory
				.getInstance()
				.getTouchpointControl()
				.getDocumentSaveMethod() == TouchpointControl.DocumentSaveMethod.Bookmarks;
	}

	/**
	 * Prepare the title view.
	 */
	private void initTitleBar() {
		// Setup the navItem
		FMSNavigationController controller = this.getNavigationController();
		TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
		if (controller != null) {
			// Make sure the navigation bar is hidden for non-bookmarks style
			if (!isSaveMethodEqualsBookmark()) {
				// Outside the Bookmarks save method the navigation bar stays hidden; with
				// Bookmarks it stays visible with an empty title, which setTitle fills as the
				// banner scrolls away.
				controller.setNavigationBarHidden(true);
			} else {
				FMSNavigationItem item = getNavigationItem();
				item.setTitle("");
			}
		}
	}

	/**
	 * The home button is optional: a NoSuchFieldError is logged and the fragment then has no back
	 * handler.
	 */
	protected void initButtons() {

		View btnBack = null;
		try {
			btnBack = rootView.findViewById(R.id.home_button);
		} catch (NoSuchFieldError e) {
			e.printStackTrace();
		}
		if (btnBack != null) {
			btnBack.setOnClickListener(v -> {
				finish();
				mContext = null;
			});
		}
	}

	protected void initUI() {
		// Needs rootView and linearLayContainer to be set already, so it runs from onViewCreated
		// after the container lookup.
		mDocController = new TPDocumentsListController((TPMainActivity) getLifecycleActivity(), linearLayContainer);

		mBannerController = BaseTargetInstance.getInstance()
				.createBannerController(mContext);

		imageProgressBar = (ProgressBar) rootView.findViewById(R.id.headerProgressBar);
		bannerImage = (ImageView) rootView.findViewById(R.id.documentsmanager_banner);

	}

	/**
	 * Handle the click on an item on the list view.
	 */
	@Override
	public boolean onItemClick(int categoryIndex,
							   TPDocument document, String categoryName) {

		// Example: taps at 0 ms and 400 ms open only the first document, and a tap at 1100 ms is
		// handled again; ignored taps return false.
		if (isClickEventConsuming) {
			return false;
		} else {
			isClickEventConsuming = true;
		}

		openDocument(document, categoryName);
		// Refreshes the section after opening the document so its rows show the current state.
		mDocController.updateSectionInListView(categoryIndex);

		new Handler().postDelayed(() -> {
			isClickEventConsuming = false;
		}, 1000);

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// The orientation decides between the "banner-l" and "banner-p" features, so the banner is
		// reloaded through updateFeatures.
		updateFeatures();

		// Tutorial positions come from the old layout, so an open tutorial is dismissed and
		// rebuilt 90 ms later from the new layout.
		if (mTutorialDialog != null && mTutorialDialog.isShowing()) {
			mTutorialDialog.dismiss();

			// Reset the tutorial if the orientation changes
			handler.postDelayed(this::createAndShowTutorialDlg, 90);
		}

		// Let the action bar adapt to the new configuration
		if(controller != null) {
			controller.onConfigurationChange();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		DocumentFactory instance = DocumentFactory.getInstance();

		// Registration happens on every resume, while removal happens only in onDestroy.
		if(instance != null) {
			instance.addOnDataChangedListener(this);
		}
	}

	@Override
	public void onDestroy() {
		FMSLog.v("TPMainActivity.onDestroy");

		DocumentFactory instance = DocumentFactory.getInstance();
		if(instance != null) {
			instance.removeOnDataChangedListener(this);
		}

		// Makes sure no loading indicator outlives the fragment.
		activityIndicator.dismiss();

		if(this.controller != null) {
			this.controller.destroy();
		}
		super.onDestroy();
	}

	private void openDocument(TPDocument document, String categoryName) {

		// Opening is passed to the host only when it is a TPMainActivity; otherwise the request is
		// dropped.
		if (getLifecycleActivity() != null && getLifecycleActivity() instanceof TPMainActivity) {
			((TPMainActivity) getLifecycleActivity()).openDocument(document, categoryName);
		}
	}

	/**
	 * Returns without a library or an activity. Landscape uses "banner-l" and portrait "banner-p";
	 * any other orientation, or a missing feature, hides the spinner and leaves the current image.
	 */
	private void setBannerImage() {

		if (library == null)
			return;

		TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
		if(activity == null) return;

		imageProgressBar.setVisibility(View.VISIBLE);

		// Get the correct image size for the current device orientation.
		TPStaticFeature feature = null;
		int currentOrientation = activity.getResources()
				.getConfiguration().orientation;

		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			feature = library.staticFeatureWithName("banner-l");
		} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			feature = library.staticFeatureWithName("banner-p");
		}

		if (feature == null) {
			imageProgressBar.setVisibility(View.GONE);
			return;
		}

		// Now get the asset and download it if necessary.
		TPAsset asset = feature.asset();

		// The completion callback posts its UI work to the activity's main thread; the spinner is
		// always hidden and the image is set only if the downloaded file exists.
		asset.downloadAsset(
				FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
				null,
				() -> {
					Runnable action = () -> {
						imageProgressBar.setVisibility(View.GONE);

						if (localAssetExists(asset)) {
							bannerImage.setImageURI(asset.localURL());
						}
					};

					activity.runOnUiThread(action);
				},
				null
		);

	}

	/**
	 * A local URL with no path counts as missing, as does a path with no file behind it.
	 */
	private boolean localAssetExists(TPAsset asset) {

		String localPath = asset.localURL().getPath();
		if (localPath != null) {
			File f = new File(localPath);
			return f.exists();
		} else {
			return false;
		}
	}

	/**
	 * False when there is no library, or when its root category list is null or empty.
	 */
	private boolean rootCategoriesExist() {
		if (library == null)
			return false;

		return ((library.rootCategories() != null) && (library.rootCategories()
				.size() > 0));
	}

	/**
	 * Apply the library data to the list view.
	 */
	protected void setListAdapter(boolean updateUI) {
		// Without a library or root categories the current list is left unchanged. Otherwise the
		// container is emptied and a new fill thread replaces the old one, which is interrupted
		// first.
		if (library == null)
			return;

		if (rootCategoriesExist()) {

			linearLayContainer.removeAllViews();

			if (mFillContentThread != null) {
				mFillContentThread.interrupt();
				mFillContentThread = null;
			}

			mFillContentThread = new Thread() {

				@Override
				public void run() {
					// Interruption is checked only here, so a thread interrupted after this point
					// still runs its whole fill.
					if (!currentThread().isInterrupted()) {
						mDocController.fillWithContent(
								handler, TPStandardLibraryFragment.this);

						mFillContentThread = null;

						// The indicator is dismissed on the UI thread, and the saved offset is
						// restored 100 ms later so it applies to the filled list.
						handler.post(() -> {
							activityIndicator.dismiss();
							handler.postDelayed(() -> scrollViewMain.scrollTo(0, scrollY), 100);
						});

						// Waits a second after the fill so that the sections exist and are laid
						// out before the tutorial measures them.
						if (isNeedShowTutorial) {
							isNeedShowTutorial = false;
							handler.postDelayed(() -> createAndShowTutorialDlg(), 1000);
						}
					}
				}
			};

			mFillContentThread.start();
		}
	}

	protected void createAndShowTutorialDlg() {

		ScrollView documentListScrollView = (ScrollView) rootView
				.findViewById(R.id.docs_scrollview);
		// The view is scrolled to the top so the measured positions match what the overlay covers;
		// fewer than two sections means no tutorial.
		documentListScrollView.scrollTo(0, 0);

		if (linearLayContainer.getChildCount() <= 1) {
			return;
		}

		// The first section is expanded and every other section collapsed with its disclosure icon
		// set to closed, so the targets have a known layout.
		for (int i=0; i<linearLayContainer.getChildCount(); i++) {
			View section = linearLayContainer.getChildAt(i);

			LinearLayout contentViewGroup = (LinearLayout) section.findViewById(R.id.category_contents_root);

			if (i == 0) {
				// Show the expanded category - we'll need it for the tutorial.
				if (contentViewGroup.getVisibility() == View.GONE) {
					contentViewGroup.setVisibility(View.VISIBLE);
				}
			} else {
				// Hide all unexpanded categories - we don't want them interfering with the tutorial.
				contentViewGroup.setVisibility(View.GONE);

				ImageView sectionButton = (ImageView) section.findViewById(R.id.sectionBtnDisclose);
				sectionButton.setImageResource(R.drawable.button_disclosure_closed);
			}
		}

		linearLayContainer.invalidate();
		// Positions are read 500 ms later, after the expand and collapse changes are laid out.
		// They are added in the fixed order More, Customize, Browse, Subscribe, Expand, which
		// showTutorialDialog reads by index; (-1, -1) marks a target to hide.
		linearLayContainer.postDelayed(() -> {

			// Now get the positions of all the pieces we'll need to point to.
			ArrayList<Point> tutorialCoords = new ArrayList<>(5);

			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = getLifecycleActivity();
			if (activity == null) return;
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);

			// Height taken by things outside the library layout, removed from every y value to get
			// positions inside it. Example: a 1920 px screen and a 1845 px layout give 75.
			int statusHeight = metrics.heightPixels - mAllLayout.getMeasuredHeight();

			// More - point at the right-hand feature area
			LinearLayout docListRoot = null;
			try {
				docListRoot = (LinearLayout) rootView
						.findViewById(R.id.documentsmanager_feature_right);
			} catch (NoSuchFieldError  e) {
				e.printStackTrace();
			}
			if(docListRoot == null || ((View)docListRoot.getParent()).getVisibility() == View.GONE) {
				tutorialCoords.add(new Point(-1, -1));
			} else {
				int[] location = new int[2];
				docListRoot.getLocationOnScreen(location);
				// Example: a feature area at x 600 and 400 wide gives 600 + 100 - 10 = 690.
				int pointX = (int) ((location[0] + (docListRoot.getWidth() / 4.0f)) - 10.0f);

				int pointY = location[1] - statusHeight;

				tutorialCoords.add(new Point(pointX, pointY));
			}
			// Customize - point at the settings button
			if (mImgSetings != null) {
				int[] location = new int[2];
				mImgSetings.getLocationOnScreen(location);
				// Example: a button at (900, 100), 60 px square, with statusHeight 75 gives x 900
				// + 30 - 10 = 920 and y 100 - 75 - 30 = -5.
				int pointX = (int) ((location[0] + (mImgSetings.getWidth() / 2.0f)) - 10.0f);
				int pointY = (int) (location[1] - statusHeight - (mImgSetings.getHeight() / 2.0f));
				tutorialCoords.add(new Point(pointX, pointY));

			} else {
				tutorialCoords.add(new Point(-1, -1));
			}

			// Browse - the top of the first section's contents
			int[] location = new int[2];
			LinearLayout contents = (LinearLayout) linearLayContainer.getChildAt(0).findViewById(R.id.category_contents_root);
			contents.getLocationOnScreen(location);
			// Browse always gets x 0, so showTutorialDialog always places its full-width image.
			int pointX = 0;
			int pointY = location[1] - statusHeight;
			tutorialCoords.add(new Point(pointX, pointY));

			// Subscribe button
			pointX = -1;
			pointY = -1;

			// The subscribe target is read from the second section, and only when its subscribe
			// button is visible; otherwise it stays (-1, -1).
			View firstExpandedItem = linearLayContainer.getChildAt(1);
			ImageView img = (ImageView) firstExpandedItem.findViewById(R.id.sectionBtnSubscribe);
			location = new int[2];
			if (img.getVisibility() == View.VISIBLE) {
				img.getLocationOnScreen(location);

				if (FMSDevice.isPhone()) {
					pointX = location[0];
					pointY = location[1] - statusHeight + (firstExpandedItem.getHeight() / 2) - 15;
				} else {
					pointX = (int) (location[0] + img.getWidth() / 2.0f);
					pointY = (int) (location[1] - statusHeight + img.getHeight() / 2.0f - 10.0f);
				}
			}
			tutorialCoords.add(new Point(pointX, pointY));

			// Expand - point at a section header
			pointX = -1;
			pointY = -1;

			// On a phone with fewer than three sections the Expand target stays (-1, -1) and its
			// image is hidden.
			if (FMSDevice.isPhone()) {

				if (linearLayContainer.getChildCount() >= 3) {
					// Point to the second section on the phone
					firstExpandedItem = linearLayContainer.getChildAt(1);
					location = new int[2];
					firstExpandedItem.getLocationOnScreen(location);
					pointX = location[0];
					pointY = location[1] - statusHeight - firstExpandedItem.getHeight() / 2;
				}

			} else {

				// Point to the disclosure button of a section header
				firstExpandedItem = null;

				if (linearLayContainer.getChildCount() >= 3) {
					firstExpandedItem = linearLayContainer.getChildAt(2);
				} else {
					firstExpandedItem = linearLayContainer.getChildAt(0);
				}

				location = new int[2];
				ImageView disclosureView = (ImageView) firstExpandedItem.findViewById(R.id.sectionBtnDisclose);
				disclosureView.getLocationOnScreen(location);
				// Measured from the right edge, because showTutorialDialog aligns this image to
				// the right on tablets and uses x as its right margin. Example: 1200 px width and
				// a 40 px button at x 1100 give 1200 - 1120 = 80.
				pointX = (metrics.widthPixels - (int)(location[0] + (disclosureView.getWidth() / 2.0f)));

				firstExpandedItem.getLocationOnScreen(location);
				pointY = location[1] - statusHeight;

				int screenHeight = metrics.heightPixels;
				View footer = null;
				try {
					footer = rootView.findViewById(R.id.documentmanage_footer);
				} catch(NoSuchFieldError e) {
					e.printStackTrace();
				}

				// I should be at most, two cards from the bottom of the screen
				float maxScreenHeight = footer == null ? screenHeight : (screenHeight - (footer.getHeight() *  2.0f));

				// If the third section is too close to the bottom, point at the second one instead.
				if (pointY > maxScreenHeight &&
						(firstExpandedItem == linearLayContainer.getChildAt(2))) {

					firstExpandedItem = linearLayContainer.getChildAt(1);
					firstExpandedItem.getLocationOnScreen(location);
					pointY = location[1] - statusHeight;
				}
			}
			tutorialCoords.add(new Point(pointX, pointY));

			// A tutorial already on screen is not shown a second time.
			if (mTutorialDialog == null || !mTutorialDialog.isShowing()) {
				showTutorialDialog(tutorialCoords);
			}
		}, 500);
	}

	private void setTutorialImages() {

		// Phone builds replace the layout's default tutorial images with the phone versions.
		ImageView img = mTutorialDialog.findViewById(R.id.tutorial_img_expand);
		img.setImageResource(R.drawable.tut_expand_phone);

		img = mTutorialDialog.findViewById(R.id.tutorial_img_customize);
		img.setImageResource(R.drawable.tut_customize_phone);

		img = mTutorialDialog.findViewById(R.id.tutorial_img_update);
		img.setImageResource(R.drawable.tut_subscribe_phone);

		img = mTutorialDialog.findViewById(R.id.tutorial_img_browse);
		img.setImageResource(R.drawable.tut_browse_phone);

		img = mTutorialDialog.findViewById(R.id.tutorial_img_close);
		img.setImageResource(R.drawable.tut_close_phone);
	}

	private Dialog mTutorialDialog;

	public void showTutorialDialog(ArrayList<Point> tutorialPositions) {

		FragmentActivity fragmentActivity = getLifecycleActivity();
		if (fragmentActivity == null) return;

		// A new dialog is built on every call and replaces any earlier one in mTutorialDialog.
		mTutorialDialog = new Dialog(fragmentActivity);
		mTutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// add the content view
		mTutorialDialog
				.setContentView(R.layout.documentsmanager_tutorial_layout);

		Window window = mTutorialDialog.getWindow();
		if (window != null) {
			// Transparent, full-screen overlay
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		if (FMSDevice.isPhone()) {
			setTutorialImages();
		}

		RelativeLayout.LayoutParams params;

		//Place the content.
		for (int i = 0; i < tutorialPositions.size(); i++) {

			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			switch (i) {
				// Update
				case 3:
					if (tutorialPositions.get(i).x != -1) {
						// Measuring with a zero spec (UNSPECIFIED) gives the image's natural
						// height before layout, used to center it on the target.
						mTutorialDialog.findViewById(R.id.tutorial_img_update).measure(0, 0);
						int height = mTutorialDialog.findViewById(R.id.tutorial_img_update).getMeasuredHeight();
						if (FMSDevice.isPhone()) {
							params.leftMargin = tutorialPositions.get(i).x;
							params.topMargin = tutorialPositions.get(i).y;
						} else {
							params.leftMargin = tutorialPositions.get(i).x;
							params.topMargin = tutorialPositions.get(i).y - (height / 2);
						}
						mTutorialDialog.findViewById(R.id.tutorial_img_update).setLayoutParams(params);
					} else {
						mTutorialDialog.findViewById(R.id.tutorial_img_update).setVisibility(View.GONE);
					}
					break;

				// Customize
				case 1:
					if (tutorialPositions.get(i).x != -1) {
						mTutorialDialog.findViewById(R.id.tutorial_img_customize).measure(0, 0);
						int height = mTutorialDialog.findViewById(R.id.tutorial_img_customize).getMeasuredHeight();
						params.leftMargin = tutorialPositions.get(i).x;
						params.topMargin = tutorialPositions.get(i).y - (height / 2);
						mTutorialDialog.findViewById(R.id.tutorial_img_customize).setLayoutParams(params);
					} else {
						mTutorialDialog.findViewById(R.id.tutorial_img_customize).setVisibility(View.GONE);
					}

					break;

				// More
				case 0:
					if (tutorialPositions.get(i).x != -1) {
						params.leftMargin = tutorialPositions.get(i).x;
						params.topMargin = tutorialPositions.get(i).y;

						mTutorialDialog.findViewById(R.id.tutorial_img_more).setLayoutParams(params);
					} else {
						mTutorialDialog.findViewById(R.id.tutorial_img_more).setVisibility(View.GONE);
					}
					break;

				// Browse
				case 2:
					if (tutorialPositions.get(i).x != -1) {
						params = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.topMargin = tutorialPositions.get(i).y;
						mTutorialDialog.findViewById(R.id.tutorial_img_browse).setLayoutParams(params);
					} else {
						mTutorialDialog.findViewById(R.id.tutorial_img_browse).setVisibility(View.GONE);
					}
					break;

				// Expand
				case 4:
					// Starts from the layout file's own params rather than fresh ones, so any
					// rules already set there stay in effect.
					View tutorialImage = mTutorialDialog.findViewById(R.id.tutorial_img_expand);

					if (tutorialImage != null) {
						if (tutorialPositions.get(i).x != -1) {
							tutorialImage.measure(0, 0);
							int height = tutorialImage.getMeasuredHeight();

							RelativeLayout.LayoutParams layoutParams =
									(RelativeLayout.LayoutParams) tutorialImage.getLayoutParams();

							if (FMSDevice.isPhone()) {
								layoutParams.topMargin = tutorialPositions.get(i).y;
							} else {
								// On tablets the image hangs from the right edge by the distance
								// computed in createAndShowTutorialDlg, and sits half its height
								// below the section top.
								layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								layoutParams.rightMargin = tutorialPositions.get(i).x;
								layoutParams.topMargin = tutorialPositions.get(i).y + (height / 2);
							}
							tutorialImage.setLayoutParams(layoutParams);
						} else {
							tutorialImage.setVisibility(View.GONE);
						}
					}

					break;

			}
		}

		//Add the ready button listener.
		mTutorialDialog.findViewById(R.id.tutorial_img_close).setOnClickListener(arg0 -> {
			// Closing collapses every section, the first included, and resets all disclosure
			// icons; with one section or none nothing is collapsed.
			mTutorialDialog.dismiss();

			// Collapse all categories
			if (linearLayContainer.getChildCount() > 1) {
				for (int i = 0; i<linearLayContainer.getChildCount(); i ++) {
					View section = linearLayContainer.getChildAt(i);

					View contentViewGroup = section.findViewById(R.id.category_contents_root);
					contentViewGroup.setVisibility(View.GONE);

					ImageView sectionButton = (ImageView) section.findViewById(R.id.sectionBtnDisclose);
					sectionButton.setImageResource(R.drawable.button_disclosure_closed);
				}
			}
		});

		//Show Tutorial
		if (mTutorialDialog == null) {
			return;
		}
		if (!mTutorialDialog.isShowing()) {
			mTutorialDialog.show();
		}

	}

	@Override
	public void startInitData(boolean bShowDialog) {
		// The indicator is shown only when there is no library or it has no nodes; it is dismissed
		// after a list fill, on error and in onDestroy.
		if (library == null || library.nodes().isEmpty()) {
			activityIndicator.show();
		}
	}

	@Override
	public void showDocumentsList() {
		// Like updateDocumentsList, but also handles the preferred location after the list is
		// started.
		library = DocumentFactory.getInstance().library();

		setBannerImage();
		setListAdapter(false);
		updateTPToolbar();
		handlePreferredLocation();
	}

	@Override
	public void updateDocumentsList() {

		this.library = DocumentFactory.getInstance().library();

		// Make sure the banner image is configured (handles
		// orientation change)
		setBannerImage();

		setListAdapter(true);
		updateTPToolbar();
	}

	@Override
	public void onErorr(String errorMessage) {

		activityIndicator.dismiss();

		// In either branch the error window's Handler finishes the fragment when it receives a
		// message.
		if (errorMessage != null && errorMessage.equals("Unauthorized TPUser")) {
			DialogHelper
					.showErrorWindow(
							null,
							errorMessage,
							getString(R.string.dialog_button_close),
							getLifecycleActivity(),
							new Handler() {

								@Override
								public void handleMessage(Message msg) {

									TPStandardLibraryFragment.this.finish();
								}

							});

		} else {

			DialogHelper.showErrorWindow(null,
					errorMessage,
					getString(R.string.dialog_button_close),
					getLifecycleActivity(),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							TPStandardLibraryFragment.this.finish();
						}
					});
		}
	}

	@Override
	public void updateFeatures() {
		// The banner controller refreshes its top banner through the shared handler, then the
		// banner image is reloaded for the current orientation.
		if (mBannerController != null) {
			mBannerController.updateFeatureTopBannerView(handler);
		}
		setBannerImage();

		// Posted so the main layout becomes visible only after the work already queued on the
		// handler.
		handler.post(() -> {
			TPMainActivity lifecycleActivity = (TPMainActivity)getLifecycleActivity();

			if(lifecycleActivity != null) {
				View libraryMainLayout = lifecycleActivity.findViewById(R.id.library_main_layout);

				if(libraryMainLayout != null) {
					libraryMainLayout.setVisibility(View.VISIBLE); // show the library content once the data come
				}
			}
		});
	}

}
