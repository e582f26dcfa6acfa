/*
 * Shows a PDF in a fragment, taking its source from the arguments: a local preview path, the
 * catalog document's asset (downloaded first if needed), or a remote URL cached as
 * "<caches>/<uniqueid>.pdf". Once a file exists, run_pdf opens a render core through PdfHelper and
 * builds a paging DocumentReaderView, a horizontal thumbnail strip and the annotation toolbar.
 * Each page change posts the 1-based page number to handlerShowLabel, which fades in a page label;
 * timers hide the label after 3 s and the strip after 4 s. Annotation toolbar callbacks act on the
 * drawing surface of the displayed PageView, and merging runs on a worker thread that reports back
 * on the UI thread. onDestroy releases the core, the adapters and the shared toolbar and history
 * instances.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.controls.SimpleTwoFingerDoubleTapDetector;
import com.zalnolin.jreader.editingTools.DrawingSurface;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFPreviewPagerAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.pdf.PageView;
import com.zalnolin.jreader.views.DocumentReaderView;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.bll.pdf.PdfTurtorial;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAsset;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Document view for PDF
 */
public class TPPDFDocumentFragment extends TPDocumentFragment implements
		PDFRenderManager.iCatchOutOfMemory,
		EditToolBarController.OnCloseEditMode,
		PdfTurtorial.OnPdfTutorialCollback,
		TPDocumentToolbar.ToolbarAnnotationHandler,
		TPDocumentToolbar.ToolbarGoToPageHandler {

	/**
	 * Render core for the open PDF; it stays null until initPdfCore succeeds and is set back to
	 * null in onDestroy, and several callbacks check it before use.
	 */
	private PDFRenderManager core;
	/**
	 * Paging reader built in createUI; the annotation callbacks cast its displayed child to
	 * PageView.
	 */
	private ReaderView docView;
	private PDFPageAdapter mDocViewAdapter;
	private PdfHelper mPdfHelper;
	protected EditToolBarManager editToolBarManagerInstance;

	/**
	 * Absolute path set by runWithData before the file is checked; it is used for sharing, for
	 * printing without annotations and to derive the annotation folder.
	 */
	protected String pdfPath;
	protected String title;
	private String remoteUrlOfPdf;

	private RecyclerView mPreview;
	private FrameLayout mPreviewBarHolder;

	private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;
	/**
	 * Each run method cancels the previous Timer and creates a new one, because a cancelled Timer
	 * cannot schedule further tasks.
	 */
	private Timer previewDisappearanceTimer;
	private Timer menuDisappearanceTimer;

	/**
	 * Guards hideLabelView so the fade-out plays only after a fade-in.
	 */
	private boolean isLabelVisible = false;

	private RelativeLayout launcherLayout;
	private EditToolBarController toolLayout;


	/**
	 * Receives the empty message sent from the menu timer's background thread and runs
	 * hideLabelView on this handler's looper, so the label views are not touched from the timer
	 * thread.
	 */
	public final Handler handlerHideLabel = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (menuDisappearanceTimer != null) {
				menuDisappearanceTimer.cancel();
			}
			hideLabelView();

			return false;
		}
	});

	/**
	 * Expects message.obj to carry the page text; messages without obj are ignored. It cancels any
	 * pending hide before showLabllView schedules a new one.
	 */
	public final Handler handlerShowLabel = new Handler() {

		@Override
		public void handleMessage(Message message) {

			if (message.obj != null) {

				if (menuDisappearanceTimer != null) {
					menuDisappearanceTimer.cancel();
				}

				showLabllView(message.obj.toString());
			}
		}
	};
	/**
	 * Created lazily on first use and reused; stopProgressDialog only dismisses it.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Strip state read by showHideMenu and by both show methods.
	 */
	private boolean isThumbMenuVisible = false;
	/**
	 * Set on the first PDF open and read in run_pdf once a file has loaded.
	 */
	private boolean isNeedShowTutorial = false;
	public PdfTurtorial pdfTurtorial;

	/**
	 * Set when a "pathToPdf" argument is present; it takes precedence over a document or remote
	 * URL in chooseAndRunAccToConfiguration.
	 */
	private boolean justOpenPdfForPreview = false;
	private String pathToPdfToShow = "";

	/**
	 * Both views exist only after a PDF has opened, hence the null checks.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (docView != null) {
			docView.onConfigurationChanged();
		}
		if (toolLayout != null) {
			toolLayout.onConfigChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fpe_pdf_content, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();

		if (args != null) {
			title = args.getString("title");
			if (title == null) title = "";

			setTitle(title);

			// Clearing category and document detaches the fragment from any catalog item. If both
			// keys are given, the preview path still wins.
			if (args.containsKey("pathToPdf")) {
				pathToPdfToShow = args.getString("pathToPdf");
				category = null;
				document = null;
				justOpenPdfForPreview = true;
			}

			if (args.containsKey("remoteUrlOfPdf")) {
				remoteUrlOfPdf = args.getString("remoteUrlOfPdf");
				category = null;
				document = null;

			}
		}

		// A missing preference counts as a first load. The flag is written false at once, so the
		// tutorial is offered only once even if this PDF fails to open.
		if (!FMSPreferences.preferenceExists(FMSPreferences.DEFAULT_PREFERENCES_NAME, "pdffirstLoad") ||
				FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "pdffirstLoad")) {
			// If pdf is open first time - show tutorial
			FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "pdffirstLoad", false);
			isNeedShowTutorial = true;
		}

		ViewGroup layout = rootView.findViewById(R.id.relativeRootContainer1);
		ViewGroup root;

		// The keyboard listener goes on the container's parent when it has one, otherwise on the
		// container itself.
		if (layout.getParent() != null) {
			root = (ViewGroup) layout.getParent();
		} else {
			root = layout;
		}

		// Tell the editing surface whether the soft keyboard is shown
		ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = () -> {
			Rect r = new Rect();

			Activity activity = getLifecycleActivity();

			if (activity == null) {
				return;
			}

			Window window = activity.getWindow();

			if (window == null) {
				return;
			}

			View view1 = window.getDecorView();

			view1.getWindowVisibleDisplayFrame(r);
			int screenHeight = view1.getHeight();
			int heightDiff = screenHeight - (r.bottom);

			if (docView != null && docView.getDisplayedView() != null && heightDiff >= 0 && ((PageView) docView.getDisplayedView()).getPdfEditingSurface() != null) {

				if (heightDiff > 100) {
					((PageView) docView.getDisplayedView()).getPdfEditingSurface().setKeyboardHidden(false);
				} else {
					((PageView) docView.getDisplayedView()).getPdfEditingSurface().setKeyboardHidden(true);
				}
			}
		};

		root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

		launcherLayout = rootView.findViewById(R.id.relativeLancherContaier);

		// When the fragment is detached, nothing is opened.
		FragmentActivity activity = this.getLifecycleActivity();
		if (activity == null) {
			return;
		}

		pdfTurtorial = BaseTargetInstance.getInstance().createPdfTurtorial(activity, layout, this);

		// The toolbar manager is fetched per activity, and editing is allowed only when the target
		// configuration permits PDF editing.
		editToolBarManagerInstance = EditToolBarManager.getInstance(activity);
		editToolBarManagerInstance.setEnableEditing(BaseTargetInstance.getInstance().isAllowPDFEditing());

		mPdfHelper = new PdfHelper(activity);

		// Runs last because opening a file needs mPdfHelper, launcherLayout and pdfTurtorial, all
		// set above.
		chooseAndRunAccToConfiguration();
	}

	@Override
	public void toggleGoToPageVisibility(Object sender) {
		showHideMenu();
	}

	/**
	 * When changeEditingMode returns false, the displayed page's drawings are saved.
	 */
	@Override
	public void toggleAnnotationEditing(Object sender) {
		if (!editToolBarManagerInstance.changeEditingMode()) {
			onSaveAnnotation();
		}
	}

	/**
	 * Bottom action sheet with email, print and cancel; printing the unannotated file is allowed
	 * only when online, otherwise an error window is shown.
	 */
	protected void showDocumentShareDialog(final String pdfPath) {
		FragmentActivity activity = this.getLifecycleActivity();
		if (activity == null) {
			return;
		}

		FMSAlertController alert = new FMSAlertController(activity, "", "", null,
				FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet);
		alert.addAction(new FMSAlertAction(R.string.fpa_email_this_document, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, v -> sendFeedBack(getLifecycleActivity(), "Component: " + getString(R.string.app_name), getDocument().title(), pdfPath, "")));
		alert.addAction(new FMSAlertAction(R.string.fpa_Print_Document, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, v -> {
			if (FMSUtils.isOnline()) {
				startPrintWithoutAnnotation();
			} else {
				// error
				DialogHelper.showErrorWindow(getLifecycleActivity(), getString(R.string.print_intenret_error), getString(R.string.dialog_button_close));
			}
		}));
		alert.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
		alert.show();
	}

	/**
	 * Copies the file to a shareable directory and sends a text/plain ACTION_SEND through a
	 * chooser. The FileProvider URI is attached only when the copied path is an existing regular
	 * file, and a recipient only when email is non-empty. Any exception while building or starting
	 * the intent is printed and swallowed.
	 */
	public static void sendFeedBack(Context context, String subject, String text, String path, String email) {
		String newPath = TP.copyFileToShareableDir(path);
		File file = new File(newPath);

		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);

			if (file.exists() && file.isFile()) {
				Uri uri = FileProvider.getUriForFile(context, context.getResources().getString(R.string.share_fileprovider), file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			if (email.length() > 0) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
						email
				});
			}

			intent.putExtra(Intent.EXTRA_TEXT, text);
			Intent titledIntent = Intent.createChooser(intent, context.getString(R.string.device_choose_email_client));
			context.startActivity(titledIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the 3 s label-hide timer before showing the share sheet.
	 */
	@Override
	public void presentShareOptions(Object sender) {
		menuDisappearanceTimerRun();
		showDocumentShareDialog(pdfPath);
	}

	/**
	 * Adds annotate only when editing is allowed, always adds go-to-page, and drops logout from
	 * the base operations.
	 */
	@Override
	public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
		TPDocumentToolbar.DocumentOperations docOps = super.getDocumentOperations();

		if (BaseTargetInstance.getInstance().isAllowPDFEditing()) {
			docOps.add(TPDocumentToolbar.DocumentOperation.annotate);
		}

		// allways display go to page button
		docOps.add(TPDocumentToolbar.DocumentOperation.gotopages);
		docOps.remove(TPDocumentToolbar.DocumentOperation.logout);

		return docOps;
	}

	/**
	 * Precedence is preview path, then the catalog document's asset, then the remote URL. For the
	 * remote case, JRIssue's unique id names the cache file, so a file already cached opens
	 * without network. With none of these set, nothing opens.
	 */
	private void chooseAndRunAccToConfiguration() {
		if (justOpenPdfForPreview) {
			runWithData(pathToPdfToShow);
		} else if (document != null) {
			TPAsset pdf = document.content();

			if (TPAsset.isDownloaded(pdf)) {
				runWithData(pdf.localURL().getPath());
			} else {
				downloadDataFromAsset(pdf);
			}
		} else if (remoteUrlOfPdf != null && !remoteUrlOfPdf.isEmpty()) {
			JRIssue issue = new JRIssue(remoteUrlOfPdf, FMSFile.pathForCaches(), title);
			String uniqueId = FMSFile.pathForCaches() + "/" + issue.getUniqueid();
			File fileIssue = new File(uniqueId + ".pdf");
			if (fileIssue.exists()) {
				runWithData(fileIssue.getAbsolutePath());
			} else {
				downloadDataIssue(issue);
			}
		}
	}

	public void showHideMenu() {
		if (isThumbMenuVisible) {
			hideThumbMenu();
		} else {
			showThumbMenu();
		}
	}

	/**
	 * pdfPath is stored before the existence check, so it is set even for a missing file; in that
	 * case the error window's handler finishes the fragment.
	 */
	private void runWithData(String pdfPath) {
		File pdf = new File(pdfPath);
		this.pdfPath = pdf.getAbsolutePath();

		if (pdf.exists()) {
			run_pdf(pdf.getAbsolutePath());
		} else {
			DialogHelper.showErrorWindow(
					getString(R.string.error_pdf_open),
					getString(R.string.error_pdf_msg),
					getString(R.string.dialog_button_close),
					getLifecycleActivity(),
					new Handler() {
						@Override
						public void handleMessage(Message message) {
							TPPDFDocumentFragment.this.finish();
						}
					});

		}
	}

	/**
	 * Shows a non-cancelable dialog while downloading. The completion callback switches to the UI
	 * thread, and if the asset is still not downloaded the dialog closes without opening anything.
	 */
	private void downloadDataFromAsset(final TPAsset asset) {
		startProgressDialog(false);
		asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
				() -> {
					Activity activity = getLifecycleActivity();
					if (activity != null) {
						activity.runOnUiThread(() -> {
							stopProgressDialog();
							if (TPAsset.isDownloaded(asset)) {
								runWithData(asset.localURL().getPath());
							}

						});
					}

				}, null);
	}

	/**
	 * Offline shows an error whose handler finishes the fragment. Online, the callback looks for
	 * the same "<caches>/<uniqueid>.pdf" path that chooseAndRunAccToConfiguration checks.
	 */
	private void downloadDataIssue(JRIssue issue) {
		startProgressDialog(false);
		if (FMSUtils.isOnline()) {
			mPdfHelper.startDownloadShortly(issue, mJrIssue -> {
				stopProgressDialog();
				String pathToOpen = FMSFile.pathForCaches() + "/" + mJrIssue.getUniqueid();
				File pdf = new File(pathToOpen + ".pdf");

				if (pdf.exists()) {
					runWithData(pdf.getAbsolutePath());
				}
			});
		} else {
			DialogHelper.showErrorWindow(getString(R.string.fpa_error_connection_title),
					getString(R.string.fpa_error_connection),
					getString(R.string.dialog_button_ok),
					getLifecycleActivity(),
					new Handler() {
						@Override
						public void handleMessage(Message message) {
							TPPDFDocumentFragment.this.finish();
						}
					});
		}
	}

	public void startProgressDialog(boolean canceble) {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getLifecycleActivity());
			progressDialog.setMessage(getString(R.string.fpa_processing));
			// The key listener consumes the first press of the search key (repeat count 0), so
			// that press gets no default handling.
			progressDialog.setOnKeyListener((arg0, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
		}
		progressDialog.setCancelable(canceble);
		progressDialog.show();
	}

	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The core must be opened before createUI, which returns early without it. Alpha 150 of 255
	 * makes the label background partly transparent.
	 */
	private void run_pdf(String pdfPath) {
		initPdfCore(pdfPath);
		createUI();
		View pageLabelLayout = rootView.findViewById(R.id.LayoutPageLable); // background transparency is set in code
		pageLabelLayout.getBackground().setAlpha(150);

		if (isNeedShowTutorial) {
			showTutorialDialog();
		}

		// When no thumbnails button is configured, the strip is shown once on open and still hides
		// after 4 s.
		if (core != null && !BaseTargetInstance.getInstance().isNeedToShowPDFThumbnailsButton()) {
			showThumbMenu();
		}
	}

	protected void showTutorialDialog() {
		pdfTurtorial.showTutorialDialog();
	}

	/**
	 * A null core finishes the fragment; otherwise the annotation history is sized to the page
	 * count.
	 */
	private void initPdfCore(String pdfPath) {
		core = mPdfHelper.getPdfCore(pdfPath);

		if (core == null) {
			finish();
			return;
		} else {
			CommandManagersHistory.createInstance(getLifecycleActivity(), core.countPages());
		}
	}

	private void createUI() {
		if (core == null) {
			return;
		}

		// On devices without multitouch a single-finger double tap toggles the thumbnail strip; on
		// devices with multitouch the two-finger double tap below does it. Both paths return
		// false.
		docView = new
				DocumentReaderView(getLifecycleActivity()) {
					@Override
					public boolean onDoubleTap(MotionEvent event) {
						Activity activity = TPPDFDocumentFragment.this.getLifecycleActivity();
						if (activity == null) {
							return false;
						}

						if (!activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
							showHideMenu();
						}

						return false;
					}

					// mViewIndex is 0-based, so index 4 shows "5". It does nothing once onDestroy
					// has cleared the core.
					@Override
					public void onMoveToChild(View view, int mViewIndex) {
						if (TPPDFDocumentFragment.this.core == null) return;
						super.onMoveToChild(view, mViewIndex);
						setCurrentlyViewedPreview();
						Message message = new Message();
						message.obj = String.valueOf(mViewIndex + 1);
						handlerShowLabel.sendMessage(message);
					}
				};
		docView.setOnTwoFingerTapListener(new SimpleTwoFingerDoubleTapDetector() {
			@Override
			public void onTwoFingerDoubleTap() {
				Activity activity = getLifecycleActivity();
				if (activity == null) {
					return;
				}

				if (activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
					showHideMenu();
				}
			}
		});

		// The overlay is built before the first page is set: page moves call
		// setCurrentlyViewedPreview, which uses the thumbnail adapter created in
		// makeAdditionalOverlayView.
		mDocViewAdapter = new PDFPageAdapter(getLifecycleActivity(), core);
		docView.setAdapter(mDocViewAdapter);

		makeAdditionalOverlayView();
		docView.setDisplayedViewIndex(0);
		launcherLayout.addView(docView);
	}

	/**
	 * Builds a horizontal thumbnail list; tapping a thumbnail jumps to that index and hides the
	 * strip. The annotation folder is pdfPath with ".pdf" removed, so "/x/doc.pdf" gives "/x/doc".
	 * The holder ends invisible whether or not an activity exists.
	 */
	public void makeAdditionalOverlayView() {
		mPreviewBarHolder = rootView.findViewById(R.id.PreviewBarHolder);

		TPMainActivity activity = (TPMainActivity) getLifecycleActivity();

		if (activity != null) {
			mPreview = new RecyclerView(activity);
			mPreview.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			mPreview.setLayoutParams(params);

			pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(getLifecycleActivity(), core, index -> {
				docView.setDisplayedViewIndex(index);
				hideThumbMenu();
			});
			mPreview.setAdapter(pdfPreviewPagerAdapter);

			EditToolBarManager editorManager = EditToolBarManager.getInstance(getLifecycleActivity());
			toolLayout = editorManager.createToolbar(this, rootView);
			editorManager.setDocumentsFolderPath(pdfPath.replace(".pdf", ""));

			mPreviewBarHolder.addView(mPreview);
		}
		mPreviewBarHolder.setVisibility(View.INVISIBLE);
	}

	/**
	 * Merges annotations into a new PDF on a worker thread. On success it shares the merged file,
	 * titled with the document title or the fragment title; on failure it shows a toast. The
	 * dialog is dismissed in both cases.
	 */
	public void mergeAnnotationWithPdf() {
		startProgressDialog(false);
		new Thread(() -> {
			Activity activity = getLifecycleActivity();
			if (activity != null) {
				if (EditToolBarManager.getInstance(activity).mergeAnnotationsToPdf(core, mDocViewAdapter.getVerticalPageSize())) {
					activity.runOnUiThread(() -> {
						stopProgressDialog();
						sendFeedBack(activity, "Component: " + getString(R.string.app_name), document != null ? document.title() : title, EditToolBarManager.getInstance(activity).getMergedPdfPath(), "");
					});
				} else {
					activity.runOnUiThread(() -> {
						stopProgressDialog();
						showToast(activity, getString(R.string.fpa_error_during_merge));
					});
				}
			}

		}).start();

	}

	/**
	 * Maps the reader index to a thumbnail index for the highlight.
	 */
	private void setCurrentlyViewedPreview() {

		if (docView == null) {
			return;
		}

		int i = docView.getDisplayedViewIndex();

		// In two-page mode the displayed index refers to a spread, not a page
		if (core.getDisplayPages() == 2) {
			i = i * 2 - 1;
		}

		if (i == -1) {
			i = 0;
		}

		pdfPreviewPagerAdapter.setCurrentlyViewing(i);
	}

	@Override
	public void catchOutOfMemoryException(int pageNumber) {
	}

	/**
	 * Refreshes thumbnails, starts the 4 s auto-hide, syncs the highlight, then slides the holder
	 * up by its own height in 200 ms. Unlike showThumbMenuWithoutTimer, it runs even when the
	 * strip is already visible.
	 */
	void showThumbMenu() {

		if (pdfPreviewPagerAdapter != null) {
			pdfPreviewPagerAdapter.notifyDataSetChanged();
		}

		isThumbMenuVisible = true;
		previewDisappearanceTimerRun();
		setCurrentlyViewedPreview();

		TranslateAnimation animation = new TranslateAnimation(0, 0, mPreviewBarHolder
				.getHeight(), 0);
		animation.setDuration(200);
		mPreviewBarHolder.setVisibility(View.VISIBLE);
		mPreviewBarHolder.startAnimation(animation);
	}

	/**
	 * Does nothing if the strip is already visible; otherwise it cancels any pending auto-hide, so
	 * the strip stays until hideThumbMenu is called.
	 */
	@Override
	public void showThumbMenuWithoutTimer() {
		if (isThumbMenuVisible) {
			return;
		}
		if (previewDisappearanceTimer != null) {
			previewDisappearanceTimer.cancel();
		}
		if (pdfPreviewPagerAdapter != null) {
			pdfPreviewPagerAdapter.notifyDataSetChanged();
		}
		isThumbMenuVisible = true;
		setCurrentlyViewedPreview();
		TranslateAnimation animation = new TranslateAnimation(0, 0, mPreviewBarHolder
				.getHeight(), 0);
		animation.setDuration(200);
		mPreviewBarHolder.setVisibility(View.VISIBLE);
		mPreviewBarHolder.startAnimation(animation);
	}

	/**
	 * Acts only when visible: sets GONE, then plays a 200 ms slide down.
	 */
	@Override
	public void hideThumbMenu() {

		if (isThumbMenuVisible) {
			TranslateAnimation animation = new TranslateAnimation(0, 0, 0, mPreviewBarHolder
					.getHeight());
			animation.setDuration(200);
			mPreviewBarHolder.setVisibility(View.GONE);
			mPreviewBarHolder.startAnimation(animation);
			isThumbMenuVisible = false;
		}
	}

	/**
	 * The TimerTask runs on the timer's own thread, so the hide is posted to the UI thread, and it
	 * is skipped once the fragment is detached.
	 */
	private void previewDisappearanceTimerRun() {

		if (previewDisappearanceTimer != null) {
			previewDisappearanceTimer.cancel();
		}

		previewDisappearanceTimer = new Timer();

		previewDisappearanceTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				if (getLifecycleActivity() != null) {
					getLifecycleActivity().runOnUiThread(() -> hideThumbMenu());
				}
			}

		}, 4000);
	}

	/**
	 * Fades the label in over 200 ms; fillAfter keeps it opaque until hideLabelView runs, which is
	 * scheduled 3 s later.
	 */
	public void showLabllView(String page) {
		((FMSTextView) rootView.findViewById(R.id.TextViewMessage)).setText(page);
		AlphaAnimation animation;
		animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		rootView.findViewById(R.id.LayoutPageLable).startAnimation(animation);

		menuDisappearanceTimerRun();
		isLabelVisible = true;
	}

	/**
	 * The view itself is never hidden; fillAfter keeps it transparent after the 500 ms fade.
	 */
	public void hideLabelView() {

		if (isLabelVisible) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setFillAfter(true);
			rootView.findViewById(R.id.LayoutPageLable).startAnimation(animation);
			isLabelVisible = false;
		}
	}

	/**
	 * After 3000 ms the timer thread only sends a message, leaving the view work to
	 * handlerHideLabel.
	 */
	public void menuDisappearanceTimerRun() {

		if (menuDisappearanceTimer != null) {
			menuDisappearanceTimer.cancel();
		}
		menuDisappearanceTimer = new Timer();
		menuDisappearanceTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handlerHideLabel.sendEmptyMessage(0);
			}
		}, 3000);
	}

	/**
	 * Dismisses the dialog, releases the shared history and toolbar instances, then the core, the
	 * page and thumbnail adapters and the thumbnail views. The nulled core makes later
	 * onMoveToChild calls return early.
	 */
	@Override
	public void onDestroy() {
		stopProgressDialog();
		super.onDestroy();
		Activity activity = getLifecycleActivity();
		CommandManagersHistory.destroy();

		if (activity != null) {
			EditToolBarManager.getInstance(activity).destroy();
		}

		if (docView != null) {
			docView.updateAfterLayoutChanged();
		}

		if (core != null) {
			core.onDestroy();
		}

		core = null;

		if (mDocViewAdapter != null) {
			mDocViewAdapter.onDestroy();
		}

		mDocViewAdapter = null;

		if (pdfPreviewPagerAdapter != null) {
			pdfPreviewPagerAdapter.destroy();
		}

		pdfPreviewPagerAdapter = null;

		mPreview = null;
		if (mPreviewBarHolder != null) {
			mPreviewBarHolder.removeAllViews();
		}
		System.gc();
	}


	/**
	 * Undo and redo buttons follow the drawing surface of the displayed page only; every
	 * annotation callback below targets that page.
	 */
	@Override
	public void onRefreshBtnState() {
		DrawingSurface drawingSurface = (((PageView) docView.getDisplayedView()).getPdfEditingSurface());
		toolLayout.setUndoEnable(drawingSurface.hasMoreUndo());
		toolLayout.setRedoEnable(drawingSurface.hasMoreRedo());
	}

	@Override
	public void onDrawingChange(int drawingObject, boolean isGroup) {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().setCurrentdrawingObject(drawingObject, isGroup);
	}

	@Override
	public void onChangeColor(int color) {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().setColor(color);
	}

	/**
	 * Button states are refreshed after each undo so they match the surface's remaining history.
	 */
	@Override
	public void onUndoBtnClick() {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().undo();
		onRefreshBtnState();

	}

	@Override
	public void onRedoBtnClick() {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().redo();
		onRefreshBtnState();
	}

	@Override
	public void onSaveAnnotation() {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().saveAnnotationsDrawings();
	}

	@Override
	public void onSizeChanged(int progress) {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().setSize(progress);
	}

	/**
	 * Works like mergeAnnotationWithPdf but checks the core first and opens print settings for the
	 * merged file.
	 */
	public void printWithAnnotation() {
		startProgressDialog(false);
		new Thread(() -> {
			Activity activity = getLifecycleActivity();
			if (activity != null) {
				if (core != null && EditToolBarManager.getInstance(activity).mergeAnnotationsToPdf(core, mDocViewAdapter.getVerticalPageSize())) {
					activity.runOnUiThread(() -> {
						stopProgressDialog();
						String pathToPrint = EditToolBarManager.getInstance(activity).getMergedPdfPath();
						mPdfHelper.startPrintSettings(pathToPrint);
					});
				} else {
					activity.runOnUiThread(() -> {
						stopProgressDialog();
						showToast(activity, getString(R.string.fpa_error_during_merge));
					});
				}
			}

		}).start();

	}

	/**
	 * Prints the file at pdfPath as it is, without merging annotations.
	 */
	public void startPrintWithoutAnnotation() {
		mPdfHelper.startPrintSettings(pdfPath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Long toast centered on screen.
	 */
	void showToast(Context c, String text) {
		Toast toast = Toast.makeText(c, text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
