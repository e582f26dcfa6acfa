/*
 * Hosts one document inside a navigation controller. onCreate resolves the category and document
 * from the "categoryId" and "documentId" arguments and stamps the read date. When the document
 * asks for it, onCreate also swaps the back button for a Done item that opens a completion action
 * sheet. Each time the view appears, the toolbar is rebuilt from the layout's own toolbar through
 * TPDocumentToolbar, which calls back here for the operation set, rating, completion toggling and
 * return to home; the items are cleared again when the view disappears. handleDocumentCompletion
 * lets outside code either open the next document or close this one.
 */
package com.zalnolin.touchpoint.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.TPBottomButtonsActionController;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TPDocumentFragment extends TPFragment implements
		TPDocumentToolbar.CompleteDocumentHandler,
		TPDocumentToolbar.ToolbarRateHandler,
		TPDocumentToolbar.ToolbarShareHandler,
		TPDocumentToolbar.ToolbarComponentReturnToHomeHandler {
	/**
	 * Action strings understood by handleDocumentCompletion; any other value matches neither
	 * branch there and nothing happens.
	 */
	public static final String kCompletionActionContinue = "continue";
	public static final String kCompletionActionClose = "close";

	/**
	 * Filled once in onCreate; all four stay null when the fragment has no arguments, and many
	 * methods below read document without a null check.
	 */
	String categoryId;
	String documentId;
	TPCategory category;
	TPDocument document;
	protected View rootView;

	/**
	 * Top line of the two-line title view used by setTitle: the category title when a category was
	 * found, otherwise the library name string.
	 */
	String twoLineTopName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			categoryId = args.getString("categoryId");
			category = TPCategory.categoryWithIdentifier(categoryId);

			documentId = args.getString("documentId");
			document = TPDocument.documentWithIdentifier(documentId);
		}

		// Set the twoLineTopName at base document fragment instead of subclass so that
		// a default top name is present even when the document is not available to the subclass
		if (category != null) {
			twoLineTopName = category.title();
		}
		else {
			twoLineTopName = getString(R.string.tp_twoline_library_name);
		}

		if (document != null) {
			// The read date is set on every creation of the fragment, not only the first time the
			// document is opened.
			document.setDateRead(new Date());

			// The back button is hidden, so leaving the document goes through the Done sheet. The
			// right-item list is changed in place and then set back on the navigation item at the
			// end of this block.
			if (document.showDone()) {
				final TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
				FMSNavigationItem navigationItem = this.getNavigationItem();
				navigationItem.setHidesBackButton(true);
				ArrayList<FMSBarButtonItem> items = navigationItem.getRightItems();

				if (activity != null) {
					items.add(new FMSBarButtonItem(activity, activity.getString(R.string.fms_done), new FMSDebouncingOnClickListener() {
						@Override
						public void doClick(View view) {
							// The next document is looked up at tap time; when it resolves to
							// null, every "continue" action is left out of the sheet.
							final TPDocument continueContentNode = TPDocument.documentWithIdentifier(document.getNextDoc());

							FMSAlertController completeAlert = new FMSAlertController(activity, null, "", null, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
							// Example sheets: completable, not completed, "scene" mechanism, next
							// document present gives Complete and Continue, Complete and Close,
							// Close, Cancel. The same case without the "scene" mechanism gives
							// only Close and Cancel. An already completed document gives Continue
							// (if there is a next one), Close, Cancel.
							if (document.isCompletable() && !document.isCompleted()) {
								if (document.getCompletionMechanisms().contains("scene")) {
									if (continueContentNode != null) {
										completeAlert.addAction(new FMSAlertAction(R.string.tp_complete_and_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alert -> {
											document.setCompleted(true);

											FMSNavigationController navigationController = getNavigationController();
											if (navigationController != null) {
												// Completion is set first, then the back step runs
												// without animation, and only then is the next
												// document opened.
												navigationController.handleBackButton(false);
											}

											activity.openDocument(continueContentNode, "");
										}));
									}

									completeAlert.addAction(new FMSAlertAction(R.string.tp_complete_and_close, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alert -> {
										document.setCompleted(true);

										FMSNavigationController navigationController = getNavigationController();
										if (navigationController != null) {
											navigationController.handleBackButton(true);
										}
									}));
								}
								// else unsupported completion mechanism, do nothing
							}
							else {
								if (continueContentNode != null) {
									completeAlert.addAction(new FMSAlertAction(R.string.tp_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alert -> {
										FMSNavigationController navigationController = getNavigationController();
										if (navigationController != null) {
											navigationController.handleBackButton(false);
										}

										activity.openDocument(continueContentNode, "");
									}));
								}
							}

							completeAlert.addAction(new FMSAlertAction(R.string.fms_close, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alert -> {
								FMSNavigationController navigationController = getNavigationController();
								if (navigationController != null) {
									navigationController.handleBackButton(true);
								}
							}));

							completeAlert.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
							completeAlert.show();
						}
					}));
				}

				// Setting the same list back publishes the added Done item; if the activity was
				// null, the list goes back unchanged and only the back button stays hidden.
				navigationItem.setRightItems(items);
			}
		}
	}

	@Override
	public void viewDidAppear(boolean animated) {
		super.viewDidAppear(animated);
		// Rebuilt on every appearance because viewWillDisappear empties the shared navigation
		// toolbar.
		setupToolbar();
	}

	@Override
	public void viewWillDisappear(boolean animated) {
		super.viewWillDisappear(animated);

		FMSNavigationController navigationController = getNavigationController();
		if (navigationController != null) {
			FMSToolbar toolbar = navigationController.getToolbar();
			if (toolbar != null) {
				// Clears the controller's shared toolbar so this document's buttons are not left
				// on screen after it goes away.
				toolbar.setItems(null);
			}
		}
	}

	/**
	 * Setup the original FMSToolbar into TouchPoint's default layout depending on
	 * the settings and situation.
	 */
	protected void setupToolbar() {
		FMSToolbar oldToolBar = getOldToolBar();
		FMSNavigationController navigationController = getNavigationController();

		if (oldToolBar != null) {
			// Hide the default toolbar view since we are putting out our own and
			// do not want it to appear as empty layout at the top of the controller
			oldToolBar.setVisibility(View.GONE);
		}

		// A bare file shown without a document (a PDF opened from a form) gets no toolbar.
		if (document == null || document.hideToolbar()) {
			if (navigationController != null) {
				navigationController.setToolbarHidden(true);
			}
		}
		else if (oldToolBar != null) {
			FragmentActivity activity = getLifecycleActivity();

			if (activity != null) {
				// Built for its effect on oldToolBar, which it fills using this fragment's
				// handlers and getDocumentOperations. The object itself is not kept. Those items
				// are then copied into the navigation controller's toolbar below.
				new TPDocumentToolbar(activity, oldToolBar, this);
			}

			// Set the toolbar only when we are not hiding the toolbar
			if (navigationController != null) {
				FMSToolbar toolbar = navigationController.getToolbar();
				if (toolbar != null) {
					toolbar.setItems(oldToolBar.getItems());
					navigationController.setToolbarHidden(false);
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected FMSToolbar getOldToolBar() {
		// Reads rootView, which this class never assigns, so it must hold the inflated layout
		// before setupToolbar runs.
		return rootView.findViewById(R.id.TableLayout01_PDFVIewSection);
	}

	@Override
	public TPDocument getDocument() {
		return document;
	}

	@Override
	public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
		// Operations are added in a fixed order: rate, like, bookmark or favorite, complete
		// checkbox, return to home, share.
		TPDocumentToolbar.DocumentOperations result = new TPDocumentToolbar.DocumentOperations();
		if (BaseTargetInstance.getInstance().isNeedToShowRatingButton()) {
			result.add(TPDocumentToolbar.DocumentOperation.rate);
		}

		if (getResources().getBoolean(R.bool.tp_supports_like_button)) {
			result.add(TPDocumentToolbar.DocumentOperation.like);
		}

		TouchpointControl control = DocumentFactory.getInstance().getTouchpointControl();
		// Save methods other than Bookmarks and SavedCategory add neither a bookmark nor a
		// favorite operation.
		switch (control.getDocumentSaveMethod()) {
			case Bookmarks: {
				result.add(TPDocumentToolbar.DocumentOperation.bookmark);
				break;
			}
			case SavedCategory: {
				result.add(TPDocumentToolbar.DocumentOperation.favorite);
				break;
			}
		}

		if (document != null && document.isCompletable()) {
			// The completion checkbox needs both the "scene" mechanism and the library's toolbar
			// flag. The Done sheet in onCreate needs only "scene".
			if (document.getCompletionMechanisms().contains("scene") && document.library().documentToolbarShowsCompletionCheckbox()) {
				result.add(TPDocumentToolbar.DocumentOperation.completeDocument);
			}
		}

		if (BaseTargetInstance.getInstance().isNeedToShowLibraryButton())
			result.add(TPDocumentToolbar.DocumentOperation.componentReturnToHome);

		if (document != null) {
			// Sharing needs the library flag and no "none" entry in the comma-separated "sharing"
			// metadata. "email,none" disables it; a missing key yields "" and leaves sharing on.
			// Entries are not trimmed, so " none" does not match.
			boolean allowsSharing = document.library().isAllowsSharing();
			if (allowsSharing) {
				JSONObject metadata = document.metadata();
				if (metadata != null) {
					String s = metadata.optString("sharing", "");
					String[] platforms = s.split(",");
					for (String p : platforms) {
						// "none" disables sharing regardless of any other listed platforms
						if (p.equals("none")) {
							allowsSharing = false;
							break;
						}
					}
				}
			}

			if (allowsSharing) {
				result.add(TPDocumentToolbar.DocumentOperation.share);
			}
		}

		return result;
	}

	@Override
	public void presentShareOptions(Object sender) {

	}

	@Override
	public void rate(Object sender) {
		// The sender must be an FMSBarButtonItem; any other type fails the cast with a
		// ClassCastException.
		TPBottomButtonsActionController.showRateDlg(getLifecycleActivity(), (FMSBarButtonItem) sender, getDocument());
	}

	@Override
	public void componentReturnToHome(Object sender) {
		// Does nothing unless the host activity is a TPMainActivity.
		if (getLifecycleActivity() instanceof TPMainActivity){
			((TPMainActivity) getLifecycleActivity()).showMainFragment(false);
		}
	}

	public void addDocumentCategory(TPCategory category) {
		// Requires a document resolved in onCreate; with a null document this throws a
		// NullPointerException.
		document.addCategory(category);
	}

	public void removeDocumentCategory(TPCategory category) {
		document.removeCategory(category);
	}

	@Override
	public void toggleComplete(Object sender) {
		// Flips the current state, so two calls in a row restore the original value.
		document.setCompleted(!document.isCompleted());
	}

	@Override
	public void setTitle(String title) {
		// With no navigation bar the title is dropped, not stored for later.
		if (this.getNavigationController() == null || this.getNavigationController().getNavigationBar() == null) {
			return;
		}

		FMSNavigationItem navigationItem = getNavigationItem();

		final boolean useTwoLineTitleView = getResources().getBoolean(R.bool.tp_use_twoline_title_view);

		if (useTwoLineTitleView) {
			TPMainActivity tpfragmentActivity = (TPMainActivity) getFragmentActivity();
			// When the activity is null, a null title view is set.
			View titleView = tpfragmentActivity != null ? tpfragmentActivity.createTwoLineTitleView(twoLineTopName, title) : null;
			navigationItem.setTitleView(titleView);
		}
		else {
			navigationItem.setTitle(title);
		}
	}

	protected void finish() {
		FMSNavigationController navigationController = getNavigationController();
		if (navigationController != null) {
			navigationController.handleBackButton(true);
		}
	}

	protected boolean onBackPressed() {
		// Default hook: returns false, meaning back is not consumed. Subclasses return true to
		// handle back themselves.
		return false;
	}

	@Override
	public boolean handleBackButton(boolean animated) {
		// Back reaches the document before the navigation controller pops it.
		return super.handleBackButton(animated) || onBackPressed();
	}

	@Override
	protected List<FMSBarButtonItem> getRightItems() {
		// Keeps the Done item that onCreate put on the navigation item.
		return getNavigationItem().getRightItems();
	}

	public void handleDocumentCompletion(String action) {
		TPMainActivity activity = (TPMainActivity) getLifecycleActivity();
		if (activity != null) {
			final TPDocument continueContentNode = TPDocument.documentWithIdentifier(document.getNextDoc());

			String completionAction = action;
			// Example: "continue" with no next document is downgraded to "close", so the document
			// still closes instead of doing nothing.
			if (continueContentNode == null && action.contentEquals(kCompletionActionContinue)) {
				completionAction = kCompletionActionClose;
			}

			final String completionActionFinal = completionAction;
			// Navigation is posted to the UI thread, so callers may invoke this method from a
			// background thread.
			activity.runOnUiThread(() -> {
				FMSNavigationController navigationController = getNavigationController();
				if (navigationController != null) {
					if (completionActionFinal.contentEquals(kCompletionActionContinue)) {
						// With REPLACE, this document is popped without animation before the next
						// one opens, so the next takes its place. Otherwise the next document
						// opens on top of this one.
						if (document.getNextAction() == TPDocument.TPNextAction.REPLACE) {
							navigationController.handleBackButton(false);
						}

						activity.openDocument(continueContentNode, "");
					}
					else if (completionActionFinal.contentEquals(kCompletionActionClose)) {
						navigationController.handleBackButton(true);
					}
				}
			});
		}
	}
}
