/*
 * Shows a downloadable HTML document inside an FMSWebView, with toolbar back and forward buttons,
 * a one-time tutorial overlay and a prompt for choosing a preferred store location. onViewCreated
 * sets the title, wires the tutorial close button and finds the web view. If the asset is already
 * on disk it loads it at once; otherwise it downloads it behind a modal progress dialog and loads
 * it on the UI thread when the download completes. Loading goes through runWithData, which builds
 * a new TPEmbeddedDocumentController on each call and chooses embedded or plain loading by the
 * document's type. The toolbar's navigation callbacks move through the web view's history and then
 * refresh the buttons' enabled states.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.controls.forms.TPEmbeddedDocumentController;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.actionbar.TPDefaultLocationItem;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPEmbeddedDocument;

import org.json.JSONObject;

public class TPEmbeddedDocumentFragment extends TPDocumentFragment implements TPDocumentToolbar.ToolbarNavigationHandler, TPDocumentToolbar.HasNavigationButtons {

    private ProgressDialog mProgressDialogDownload;
    private TPDocumentToolbar mToolbar;
    /**
     * Set only in runWithData, and only on first load for a document that is not a
     * TPEmbeddedDocument. Nothing resets it, so once it is true every later runWithData call shows
     * the overlay again.
     */
    private boolean isNeedShowTutorial = false;
    /**
     * Tracks whether the tutorial overlay is showing, so onBackPressed knows to hide it.
     */
    private boolean isTutorialVisible = false;
    private FMSWebView webView;
    /**
     * The toolbar hands these buttons in through the setters below. Until then they stay null,
     * which is why setButtonStates checks each one.
     */
    private FMSBarButtonItem prevButton = null;
    private FMSBarButtonItem nextButton = null;
    private FMSBarButtonItem reloadButton = null;

    private TPEmbeddedDocumentController mDocController;

    @Override
    public FMSBarButtonItem getPrevButton() {
        return prevButton;
    }

    @Override
    public void setPrevButton(FMSBarButtonItem prevButton) {
        this.prevButton = prevButton;
    }

    @Override
    public FMSBarButtonItem getNextButton() {
        return nextButton;
    }

    @Override
    public void setNextButton(FMSBarButtonItem nextButton) {
        this.nextButton = nextButton;
    }

    @Override
    public FMSBarButtonItem getReloadButton() {
        return reloadButton;
    }

    @Override
    public void setReloadButton(FMSBarButtonItem reloadButton) { this.reloadButton = reloadButton; }

    @Override
    public void navigateNext(Object sender) {
        webView.goForward();
        setButtonStates();
    }

    @Override
    public void navigatePrev(Object sender) {
        webView.goBack();
        setButtonStates();
    }

    @Override
    public void navigateRefresh(Object sender) {
        webView.reload();
        setButtonStates();
    }

    /**
     * Enables Prev only when the web view has back history and Next only when it has forward
     * history; the reload button is left as it is. It reads webView directly, so it must not run
     * before onViewCreated has assigned it.
     */
    public void setButtonStates(){
        if (prevButton != null) {
            prevButton.setEnabled(webView.canGoBack());
        }
        if (nextButton != null) {
            nextButton.setEnabled(webView.canGoForward());
        }
    }

    @Override
    public boolean shouldNavigationActionsIncludeRefresh() {
        return false;
    }

    @Override
    public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
        TPDocumentToolbar.DocumentOperations ops = super.getDocumentOperations();
        // The navigate operation is added unless the document metadata or the controller asks to
        // suppress it. Metadata is checked first, and the controller only when metadata did not
        // suppress. Example: metadata without the key gives false, and a null controller before
        // content has loaded leaves it false, so navigate is added.
        boolean suppressNavigation = false;
        if (document != null){
            JSONObject metadata = document.metadata();
            if (metadata != null) {
                suppressNavigation = metadata.optBoolean("embedded-document-suppress-navigation", false);
            }
        }
        if (!suppressNavigation) {
            if (mDocController != null) {
                suppressNavigation = mDocController.getSuppressNavigation();
            }
        }
        if (!suppressNavigation) {
            ops.add(TPDocumentToolbar.DocumentOperation.navigate);
        }

        return ops;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.embedded_document_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(document.title());

        this.setupButtons();

        // The web view must be found before runWithData, because the controller is built around
        // it.
        webView = (FMSWebView)rootView.findViewById(R.id.form_webview);
        this.setupTutorialImage();
        TPAsset content = document.content();
        // An asset already on disk loads synchronously; otherwise loading waits for the download
        // callback.
        if (TPAsset.isDownloaded(content)) {
            runWithData(content.localURL().getPath());
        } else {
            downloadData(content);
        }
        setButtonStates();
    }

    private void setupTutorialImage() {
        // The tablet device class gets a higher-resolution drawable.
        ImageView tutorialImage = (ImageView)rootView.findViewById(R.id.form_tutorial_msg);

        // Better resolution for tablet.
        if (TP.deviceClass() == TP.DeviceClass.DeviceClassTablet)
            tutorialImage.setImageResource(R.drawable.form_tutorial_message_tab);
        else
            tutorialImage.setImageResource(R.drawable.form_tutorial_message);
    }


    private void setupButtons(){
        View btnClose = rootView.findViewById(R.id.form_tutorial_close);
        btnClose.setOnClickListener(v -> {
            // Closing the overlay also stores false for the first-load key, even though
            // runWithData has already written it.
            FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "embeddedfirstLoad", Boolean.valueOf(false));
            closeTutorial();
        });
    }

    public void showTutorial(){
        rootView.findViewById(R.id.form_tutorial).setVisibility(View.VISIBLE);
        isTutorialVisible = true;
    }
    private void closeTutorial(){
        rootView.findViewById(R.id.form_tutorial).setVisibility(View.GONE);
        isTutorialVisible = false;
    }

    private void runWithData(String htmlPath) {
        boolean isFirstLoad = !FMSPreferences.preferenceExists(FMSPreferences.DEFAULT_PREFERENCES_NAME, "embeddedfirstLoad") || FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "embeddedfirstLoad");
        if (isFirstLoad) {
            FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, "embeddedfirstLoad", Boolean.valueOf(false));
            // The first-load flag is used up even for embedded documents. If an embedded document
            // is the first one opened, the tutorial never appears for later documents.
            if (!(document instanceof TPEmbeddedDocument))
                isNeedShowTutorial = true;
        }

        // The cast requires the host activity to be a TPMainActivity, or a ClassCastException is
        // thrown.
        TPMainActivity mainActivity = (TPMainActivity)getFragmentActivity();
        // Each call replaces any earlier controller, including the reload done after a preferred
        // location is saved.
        mDocController = new TPEmbeddedDocumentController(document, mainActivity, this, webView, "");
        if (document instanceof TPEmbeddedDocument) {
            mDocController.loadEmbeddedContent(htmlPath);
        } else {
            mDocController.loadContent(htmlPath);
        }

        if (isNeedShowTutorial)
            showTutorial();
    }

    private void downloadData(final TPAsset content) {
        // Called for completions
        final TPEmbeddedDocumentFragment frag = this;

        startProgressDialog();

        content.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> {
            // If the fragment has lost its activity by the time the download finishes, the
            // completion does nothing and the dialog is not dismissed here.
            final Activity a = frag.getLifecycleActivity();
            if (a != null) {
                a.runOnUiThread(() -> {
                    stopProgressDialog();
                    // If the download did not produce a local file, the dialog closes and nothing
                    // is loaded.
                    if (TPAsset.isDownloaded(content)) {
                        runWithData(content.localURL().getPath());
                    }
                });
            }
        }, null);
    }

    public void startProgressDialog() {
        // Each call creates a new non-cancelable, indeterminate dialog and overwrites the field.
        // Only the latest dialog can be dismissed by stopProgressDialog.
        mProgressDialogDownload = new ProgressDialog(getLifecycleActivity());
        mProgressDialogDownload.setMessage(getString(R.string.jreader_dialog_downloading));
        mProgressDialogDownload.setCancelable(false);
        mProgressDialogDownload.setIndeterminate(true);
        mProgressDialogDownload.show();
    }

    public void stopProgressDialog() {
        if (mProgressDialogDownload != null) {
            mProgressDialogDownload.dismiss();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Hiding the overlay does not consume the back press; the superclass still handles it and
        // its result is returned.
        if( isTutorialVisible ) {
            closeTutorial();
            isTutorialVisible = false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mDocController is set only once content has loaded, so a result arriving while a
        // download is still running finds no controller and is not forwarded to it.
        if (mDocController != null) {
            mDocController.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        setButtonStates();
    }

    @Override
    public TPDocumentToolbar.HasNavigationButtons getNavigationObject() {
        // Returns this fragment, so the toolbar can hand its bar buttons to the setters above.
        return this;
    }

    public void setPreferredLocation(String strVal) {
        // An ID with no matching store ends the method silently, without showing a dialog.
        final TPStoreInformation prefLocation = TPStoreInformation.getStoreInformationByID(strVal);

        if (prefLocation == null) return;

        // Assumes the fragment is attached to a TPMainActivity; a null or different activity fails
        // here.
        final TPMainActivity mainActivity = (TPMainActivity)getLifecycleActivity();

        mainActivity.runOnUiThread(() -> {
            String title = mainActivity.getResources().getString(R.string.tp_set_preferred_location_to_uuid_title);
            String message = mainActivity.getResources().getString(R.string.tp_set_preferred_location_to_uuid_template);
            // Fills the template's format placeholder with the store's name.
            message = String.format(message,prefLocation.getName());
            FMSAlertController alert = new FMSAlertController(mainActivity,title,message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            FMSAlertAction saveAction = new FMSAlertAction(R.string.fms_yes, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (alertObj) -> {
                // When the save succeeds, the content is reloaded through runWithData on the UI
                // thread, but only if the asset is already downloaded. A failed save is ignored.
                TPDefaultLocationItem.saveDefaultLocation(prefLocation, new TPDefaultLocationItem.SaveLocationCallback() {
                    @Override
                    public void onLocationSavedSuccess() {
                        mainActivity.runOnUiThread(() -> {
                            TPAsset content = document.content();
                            if (TPAsset.isDownloaded(content)) {
                                String htmlPath = content.localURL().getPath();
                                runWithData(htmlPath);
                            }
                        });
                    }

                    @Override
                    public void onLocationSavedError() {
                    }
                });
            });
            alert.addAction(saveAction);
            // The No action has no handler attached.
            FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_no, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
            alert.addAction(cancelAction);
            alert.show();
        });
    }
}
