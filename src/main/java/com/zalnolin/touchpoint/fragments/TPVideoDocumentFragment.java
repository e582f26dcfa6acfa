/*
 * Plays a video document in a VideoView, using the downloaded file when the asset is on the device
 * and otherwise the streaming URL, and wires a document toolbar whose download button toggles
 * between downloading and deleting that asset. onViewCreated reads the document, resolves both
 * URLs, builds the toolbar and starts preparing playback, then copies the toolbar's items onto the
 * navigation controller's toolbar and hides the layout's own copy. startPlayVideo sets
 * mAwaitingPrepare and registers prepared and error listeners that clear it and dismiss the
 * buffering dialog, and onResume shows the dialog again only while that flag is set. onPause
 * stores the playback position in stopPosition, and onResume seeks back to it before restarting.
 */
package com.zalnolin.touchpoint.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.documents.TPVideoDocument;

public class TPVideoDocumentFragment extends TPAVDocumentFragment implements
        TPDocumentToolbar.ToolbarLocalContentHandler {
    /**
     * Stays "" unless the asset is downloaded, and then holds only the path part of the asset's
     * local URL.
     */
    private String localFileURL = "";
    private String remoteFileURL = "";

    private VideoView mVideoView;
    private ProgressDialog mProgressDialog;
    /**
     * Set just before the prepared and error listeners are registered and cleared by either one;
     * onResume reads it to tell whether buffering is still in progress.
     */
    private boolean mAwaitingPrepare;

    /**
     * Playback position in milliseconds captured in onPause; it starts at 0, so the first onResume
     * seeks to the beginning.
     */
    private int stopPosition;

    @SuppressWarnings("all")
    TPDocumentToolbar toolbar;

    TPVideoDocument getVideoDocument() {
        // Casts the base class's document, so a document that is not a TPVideoDocument throws
        // ClassCastException here.
        return (TPVideoDocument) document;
    }

    @SuppressWarnings("all")
    private TPAsset videoAsset;

    @Override
    public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
        // Extends the inherited operation set with downloadContent so the toolbar offers the
        // download toggle for this document.
        return super.getDocumentOperations()
                .add(TPDocumentToolbar.DocumentOperation.downloadContent);
    }

    @Override
    public void initContentLocation(Object toolbarItem) {
        // The toolbar hands its bar button item over as an Object, so it is cast back before the
        // download state is drawn on it.
        FMSBarButtonItem item = (FMSBarButtonItem) toolbarItem;
        setDownloadStateButtons(videoAsset, item);
    }

    // Toggle between downloading and deleting the asset.
    @Override
    public void toggleContentLocation(Object toolbarItem) {
        FMSBarButtonItem item = (FMSBarButtonItem) toolbarItem;
        // Three cases: a downloaded asset is deleted, an absent asset is downloaded when no
        // download is running, and during a running download only an alert is shown.
        if (TPAsset.isDownloaded(videoAsset)) {
            deleteDocumentFromDownloads(videoAsset, item);
        } else if (!isDownloadProcessing()) {
            downloadDocument(videoAsset, item);
        } else {
            FragmentActivity activity = getLifecycleActivity();
            if (activity == null) {
                return;
            }
            FMSAlertController controller =
                    new FMSAlertController(
                            activity,
                            null,
                            getString(R.string.fpa_remove_text),
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            // The single OK action has a null handler, so the alert only informs and changes no
            // state.
            FMSAlertAction action =
                    new FMSAlertAction(
                            R.string.fms_ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            null);
            controller.addAction(action);
            controller.show();
        }
    }

    @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // rootView must be assigned here because onViewCreated and startPlayVideo look up the
        // player, toolbar and anchor views through it.
        rootView = inflater.inflate(R.layout.fpe_video_layout, container, false);

        return rootView;
    }

    @SuppressWarnings("all")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("title");
            // A missing title argument becomes an empty title.
            if(title == null) title = "";
            setTitle(title);
        }

        mVideoView = (VideoView) rootView.findViewById(R.id.video_player_view);

        TPVideoDocument doc = getVideoDocument();

        // The streaming URL is read even when a local copy exists, so the remote fallback in
        // preparePlaybackFromLocalURL always has a URL.
        remoteFileURL = doc.streamingURL().toString();

        videoAsset = doc.content();

        if (TPAsset.isDownloaded(videoAsset)) {
            localFileURL = videoAsset.localURL().getPath();
        }

        Log.v(FMSApplication.APP_LOG_TAG, "localURL " + localFileURL);
        Log.v(FMSApplication.APP_LOG_TAG, "remoteURL " + remoteFileURL);

        FMSToolbar toolbar = (FMSToolbar) rootView
                .findViewById(R.id.TableLayout01_PDFVIewSection);

        // TPDocumentToolbar needs an activity; when detached, the toolbar field stays null.
        FragmentActivity activity = getLifecycleActivity();
        if (activity != null) {
            this.toolbar = new TPDocumentToolbar(activity, toolbar,
                    this);
        }

        // Local playback is tried first; if starting it throws, preparePlaybackFromLocalURL falls
        // back to the remote URL.
        if (TPAsset.isDownloaded(videoAsset)) {
            preparePlaybackFromLocalURL();
        } else {
            preparePlaybackFromRemoteURL();
        }

        // Hijack the navigation toolbar.

        FMSNavigationController nc = getNavigationController();
        if (nc != null) {
            FMSToolbar navToolbar = nc.getToolbar();
            if (navToolbar != null) {
                // The navigation toolbar takes the layout toolbar's items, and the layout toolbar
                // is hidden afterwards so the buttons appear only once.
                navToolbar.setItems(toolbar.getItems());
            }
        }

        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void viewDidAppear(boolean paramBoolean) {
        super.viewDidAppear(paramBoolean);
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        // Sensor orientation lets the screen rotate with the device while this document is
        // showing.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void preparePlaybackFromRemoteURL() {
        // When offline, no playback is attempted; an error window is shown whose handler finishes
        // the fragment.
        boolean isOnline = FMSUtils.isOnline();
        if (isOnline) {
            try {
                startProgressDialog();

                startPlayVideo(remoteFileURL);
            } catch (Exception e) {
                // The buffering dialog was shown before the failure, so it is dismissed before
                // finishing.
                stopProgressDialog();
                Log.e(FMSApplication.APP_LOG_TAG,
                        "Could not open file " + remoteFileURL + " for playback.",
                        e);
                finish();
            }
        } else {
            DialogHelper.showErrorWindow(
                    getString(R.string.fpa_error_play_title),
                    getString(R.string.fpa_error_play_connection),
                    getString(R.string.dialog_button_ok),
                    getLifecycleActivity(),
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            finish();
                        }
                    });
        }
    }

    private void preparePlaybackFromLocalURL() {
        try {
            startProgressDialog();

            startPlayVideo(localFileURL);
        } catch (Exception e) {
            // The dialog stays up here; the remote attempt calls startProgressDialog again, which
            // reuses the same dialog instance.
            Log.e(FMSApplication.APP_LOG_TAG,
                    "Could not open file " + localFileURL + " for playback.",
                    e);
            preparePlaybackFromRemoteURL();
        }
    }

    /**
     * Start progress dialog while video buffering
     */
    public void startProgressDialog() {
        // The dialog is created once and reused; later calls only show it again.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getLifecycleActivity());
            mProgressDialog.setMessage(getString(R.string.fpa_video_buffering));
            // Not cancelable, so only the prepared or error listener, or stopProgressDialog, can
            // dismiss it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
        }
        mProgressDialog.show();
    }

    /**
     * Stop progress dialog
     */
    public void stopProgressDialog() {
        // Only dismisses; the instance is kept so startProgressDialog can show it again.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            // The dialog shows on resume only while playback is still being prepared; the prepared
            // or error listener dismisses it.
            if (mAwaitingPrepare) {
                startProgressDialog();
            }
            //Start play
            mVideoView.seekTo(stopPosition);
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Saved before pausing so onResume can seek back to the same point.
            stopPosition = mVideoView.getCurrentPosition(); //stopPosition is an int
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissed before the view is torn down so the dialog does not remain showing once the
        // fragment's view is gone.
        stopProgressDialog();
        super.onDestroyView();
    }

    private void startPlayVideo(String videoPath) {

        Activity activity = getLifecycleActivity();
        // With no activity attached nothing is set up and mAwaitingPrepare keeps its previous
        // value.
        if (activity == null) {
            return;
        }


        Window w = activity.getWindow();
        if (w != null) {
            w.setFormat(PixelFormat.TRANSLUCENT);
        }

        // The MediaController is built on a themed context so its controls use
        // MediaControllerTheme.
        MediaController mediaController = new MediaController(new ContextThemeWrapper (
                activity,
                R.style.MediaControllerTheme));

        // Anchoring to this layout view decides where the playback controls appear.
        mediaController.setAnchorView(rootView
                .findViewById(R.id.MedicaControllerItem));

        Uri video = Uri.parse(videoPath);
        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoURI(video);
        mVideoView.requestFocus();

        // Set before the listeners are registered so an onResume during buffering shows the dialog
        // again.
        mAwaitingPrepare = true;
        mVideoView.setOnPreparedListener(mp -> {
            // Once prepared, the flag is cleared, the dialog hidden and playback started.
            mAwaitingPrepare = false;
            //Hide loading dialog
            mProgressDialog.dismiss();
            //Start play
            mVideoView.start();
        });

        mVideoView.setOnErrorListener((mp, what, extra) -> {
            mAwaitingPrepare = false;
            stopProgressDialog();
            // Returning false reports the error as not handled, so VideoView's own error handling
            // still runs after the dialog is dismissed.
            return false;
        });
    }

}
