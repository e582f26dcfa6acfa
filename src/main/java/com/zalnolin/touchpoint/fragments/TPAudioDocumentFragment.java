/*
 * Plays an audio document's content through a MediaPlayer that an Android MediaController drives,
 * while showing the title and an optional background image. On view creation it reads the title
 * argument, works out the local and streaming URLs and builds the document toolbar. It then
 * prepares the player asynchronously, from the downloaded file when there is one and from the
 * stream otherwise. Playback begins in onPrepared, which also wires up and shows the controller;
 * from then on the controller calls the MediaPlayerControl methods. The methods that touch the
 * player check it for null, because onDestroy releases and clears it. A toolbar button switches
 * the audio content between downloaded and not downloaded.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.documents.TPAudioDocument;

import java.io.IOException;

public class TPAudioDocumentFragment extends TPAVDocumentFragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl, TPDocumentToolbar.ToolbarLocalContentHandler, ActivityTouchEvents {

    private static final String TAG = "AudioPlayer";

    /**
     * Created on the thread that constructs the fragment and bound to its looper; onPrepared posts
     * the controller display through it.
     */
    private final Handler handler = new Handler();
    /**
     * Created in onViewCreated and released and set to null in onDestroy, which is why the control
     * methods below guard against null.
     */
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    private ProgressBar imageProgressBar;
    private ProgressDialog dialogWait;
    TPDocumentToolbar toolbar;
    /**
     * Stays empty unless the content asset is downloaded, and it is only used in that case.
     */
    private String localFileURL = "";
    private String remoteFileURL = "";

    private TPAsset audioBackgroundAsset;
    private TPAsset audioFileAsset;

    private ImageView audioBackgroundImage;

    /**
     * Casts the inherited document field, so this throws ClassCastException if the fragment was
     * given any other document type.
     */
    public TPAudioDocument getAudioDocument()
    {
        return (TPAudioDocument) document;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fpe_media_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null when the fragment is not attached; the document toolbar is then not built.
        TPMainActivity tpMainActivity = (TPMainActivity)getLifecycleActivity();

        FMSTextView documentTitleView = rootView.findViewById(R.id.MediaTitle);

        Bundle bundle = getArguments();
        if (bundle != null) {
            String title = bundle.getString("title");
            if( title != null ) {
                setTitle(title);
                documentTitleView.setText(title);
            }
        }

        imageProgressBar = rootView.findViewById(R.id.progressBarDocument);
        audioBackgroundImage = (ImageView)rootView.findViewById( R.id.ImageViewDocument );

        TPAudioDocument audioDocument = getAudioDocument();

        // The background asset is optional; without it the image view and progress bar are left as
        // the layout defines them.
        audioBackgroundAsset = audioDocument.assetWithName("audio-background");
        if (audioBackgroundAsset != null)
            setAudioBackgroundImage();

        // The streaming URL is kept even when a local copy exists, so a failed local open can fall
        // back to streaming.
        remoteFileURL = audioDocument.streamingURL().toString();

        audioFileAsset = audioDocument.content();
        if (TPAsset.isDownloaded( audioFileAsset ))
            localFileURL = audioFileAsset.localURL().toString();

        Log.v("localURL", localFileURL);
        Log.v("remoteURL", remoteFileURL);

        // This toolbar is only a holder: its items are copied into the navigation controller's
        // toolbar below and then it is hidden.
        FMSToolbar notroTools = (FMSToolbar)rootView.findViewById(R.id.TableLayout01_PDFVIewSection);
        if (tpMainActivity != null)
            toolbar = new TPDocumentToolbar( tpMainActivity, notroTools, this );

        // The fragment instance can outlive its view, so onViewCreated may run again; any earlier
        // player is released before a new one replaces it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // Both listeners are set before prepareAsync is called, so prepared and error callbacks
        // are not missed.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaController = new MediaController(new ContextThemeWrapper(tpMainActivity, R.style.MediaControllerTheme));
        // For example, with a downloaded asset the file at localFileURL is opened; without one the
        // stream at remoteFileURL is used, but only when online.
        if (TPAsset.isDownloaded( audioFileAsset ))
            preparePlaybackFromLocalURL();
        else
            preparePlaybackFromRemoteURL();

        FMSNavigationController navigationController = getNavigationController();
        if( navigationController != null ){
            // This local variable hides the toolbar field; it refers to the navigation
            // controller's toolbar.
            FMSToolbar toolbar = navigationController.getToolbar();
            if( toolbar != null )
                toolbar.setItems( notroTools.getItems() );
        }

        notroTools.setVisibility(View.GONE);
    }

    @Override
    public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
        // Extends the inherited operation set so the toolbar offers a download button for this
        // document.
        return super.getDocumentOperations()
                .add(TPDocumentToolbar.DocumentOperation.downloadContent);
    }

    @Override
    public void initContentLocation(Object buttonObject) {
        FMSBarButtonItem pButton = (FMSBarButtonItem) buttonObject;
        // The button's initial state reflects whether the audio content asset is downloaded.
        setDownloadStateButtons(audioFileAsset, pButton);
    }

    @Override
    public void toggleContentLocation(Object buttonObject) {
        FMSBarButtonItem pButton = (FMSBarButtonItem) buttonObject;

        // Three cases: a downloaded asset is deleted; an asset not downloaded is downloaded if no
        // download is running; otherwise an alert with a single OK action is shown and nothing
        // changes.
        if (TPAsset.isDownloaded(audioFileAsset)) {
            deleteDocumentFromDownloads(audioFileAsset, pButton);
        } else if (!isDownloadProcessing()) {
            downloadDocument(audioFileAsset, pButton);
        } else {
            TPMainActivity tpMainActivity = (TPMainActivity) getLifecycleActivity();
            if (tpMainActivity != null) {
                FMSAlertController removeFavoriteAlert = new FMSAlertController( tpMainActivity,
                        null, getString(R.string.fpa_remove_text),
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                removeFavoriteAlert.addAction(new FMSAlertAction(
                        R.string.fms_ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        null));

                removeFavoriteAlert.show();
            }
        }
    }

    /**
     * Prepares to play back a remote resource by preparing a media controller.
     * This will play from a stream and will not store the file locally
     */
    private void preparePlaybackFromRemoteURL() {
        // Connectivity is checked before touching the player; when offline an error dialog is
        // shown and its response handler closes the fragment.
        if (FMSUtils.isOnline()) {
            // Send a media controller to play the audio file from the remote URL.
            try {
                mediaPlayer.setDataSource(FMSApplication.getInstance(), Uri.parse(remoteFileURL));
                // prepareAsync returns at once; playback starts in onPrepared.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // A failed open of the stream is only logged; no dialog is shown and playback
                // never starts.
                Log.e(TAG, "Could not open file " + remoteFileURL + " for playback.", e);
            }
        } else {
            // Unable to play audio because user not online
            DialogHelper.showErrorWindow(getString(R.string.fpa_error_play_title),
                    getString(R.string.fpa_error_play_connection),
                    getString(R.string.dialog_button_ok), getLifecycleActivity(),
                    new Handler() {
                        @Override
                        public void handleMessage(Message response) {
                            finish();
                        }
                    });
        }
    }

    /**
     * Prepares to play back a local resource by preparing a media controller.
     * This will play from the local file system, and will not access the internet
     */
    private void preparePlaybackFromLocalURL() {
        // Send a media controller to play the audio file from the local path.
        try {
            // If the local file cannot be opened, the remote stream is tried instead, which still
            // requires a connection.
            mediaPlayer.setDataSource(FMSApplication.getInstance(), Uri.parse(localFileURL));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Could not open file " + localFileURL + " for playback.", e);
            // If the local file cannot be opened, try the remote file
            preparePlaybackFromRemoteURL();
        }
    }

    private void setAudioBackgroundImage()
    {
        // The bar is shown first and hidden once the image is set, either at once from a local
        // copy or after the download callback runs.
        imageProgressBar.setVisibility(View.VISIBLE);

        if (TPAsset.isDownloaded(audioBackgroundAsset))
        {
            audioBackgroundImage.setImageURI(audioBackgroundAsset.localURL());
            imageProgressBar.setVisibility(View.GONE);
        }
        else
        {
            // The callback may run off the UI thread, so view changes go through runOnUiThread; if
            // the fragment is detached by then, the update is skipped.
            audioBackgroundAsset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> {
                Activity activity = getLifecycleActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        imageProgressBar.setVisibility(View.GONE);

                        // Re-checked because the callback can run without the asset having
                        // arrived; the bar is hidden either way.
                        if (TPAsset.isDownloaded(audioBackgroundAsset))
                            audioBackgroundImage.setImageURI(audioBackgroundAsset.localURL());
                    });
                }
            }, null );
        }
    }

    @Override
    public void onDestroyView() {
        // The controller's popup is anchored in this view, so it is hidden before the view is torn
        // down.
        mediaController.hide();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clearing the fields after release makes later control calls return their defaults
        // instead of touching a released player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        mediaController = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Any touch forwarded from the activity re-shows the controller; returning false leaves
        // the event unconsumed.
        mediaController.show();
        return false;
    }

    // Implementation of methods required by the MediaController.MediaPlayerControl interface.
    // These functions are called by the media controller based on user activity.

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 once the player has been released.
        return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int i) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(i);
        }
    }

    @Override
    public boolean isPlaying() {
        return (mediaPlayer != null) && mediaPlayer.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        // Playback starts as soon as preparation completes; the controller is wired to this
        // fragment only afterwards.
        mp.start();

        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(rootView.findViewById(R.id.MedicaControllerItem));
        // While the controller has key focus, Back closes the fragment instead of only hiding the
        // controller.
        mediaController.setOnKeyListener( (v, keyCode, event) -> {
            if( keyCode == KeyEvent.KEYCODE_BACK ) {
                finish();
                return true;
            }
            return false;
        } );

        handler.post(() -> {
            mediaController.setEnabled(true);
            // A timeout of 0 keeps the controller visible until it is hidden explicitly.
            mediaController.show(0);
        });
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error dialog appears only when offline with no downloaded copy, and returning true
        // marks the error handled; otherwise false is returned, which MediaPlayer treats as
        // unhandled and follows with a completion callback if one is set.
        if (!FMSUtils.isOnline() && !TPAsset.isDownloaded(audioFileAsset)) {
            DialogHelper.showErrorWindow(getString(R.string.fpa_error_play_title),
                    getString(R.string.fpa_error_play_connection),
                    getString(R.string.dialog_button_ok), getLifecycleActivity(),
                    new Handler() {
                        @Override
                        public void handleMessage(Message response) {
                            finish();
                        }
                    });
            return true;
        }
        return false;
    }
}
