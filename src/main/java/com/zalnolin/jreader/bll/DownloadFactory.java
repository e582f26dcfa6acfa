/*
 * Asks the user to confirm a download, showing the issue's size, then runs a
 * DownloadThreadRunnable on a new background thread with the current listener and any auth token
 * set earlier. Only the latest thread and runnable are kept. A new start interrupts the previous
 * thread, and the new thread joins it before it runs. onDownloadStart, and onDownloadError when
 * offline, are called on the caller's thread; the runnable fires the other callbacks on the
 * download thread. The token is copied into the runnable only at start, so setHeaderAuthToken must
 * be called before startDownloadShortly to take effect.
 */
package com.zalnolin.jreader.bll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.JRIssue;

/**
 * Download factory.
 */

public class DownloadFactory {
    /**
     * The most recent runnable and its thread; stopDownload acts on this pair only.
     */
    private DownloadThreadRunnable downloadRunnable;
    private Thread downloadThread;
    private OnDownloadChenged mDownloadChenged;
    /**
     * Empty means no token header is sent; a null token is also skipped when a download starts.
     */
    private String mAuthToken = "";

    public OnDownloadChenged getmDownloadChenged() {
        return mDownloadChenged;
    }

    public void setDownloadChenged(OnDownloadChenged downloadChenged) {
        this.mDownloadChenged = downloadChenged;
        // Also swaps the listener on the current runnable, so a download already under way reports
        // to the new listener from its next callback.
        if(downloadRunnable !=null) downloadRunnable.setmDownloadChenged(downloadChenged);
    }

    public void startDownload(final Context context, final JRIssue issue) {
        // Divided by 1024 and labelled MB, so 2560 is shown as "2.50 MB"; String.format uses the
        // default locale, so the decimal separator can be a comma.
        float size = issue.getDownloadSize();
        final Dialog dialog = new Dialog(context, R.style.DialogStyle);
        dialog.setTitle(context.getString(R.string.jreader_installation_req));
        dialog.setContentView(R.layout.jreader_twobtn_dialog);
        TextView errorMsg = (TextView) dialog.findViewById(R.id.dialog_error_msg);
        errorMsg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        errorMsg.setText(context.getString(R.string.jreader_installation_req_msg)+" "+String.format("%.2f", (size / 1024)) + " MB.");
        Button buttonYes = (Button) dialog.findViewById(R.id.dialog_Button_yes);
        Button buttonNo = (Button) dialog.findViewById(R.id.dialog_Button_no);
        buttonYes.setText(context.getString(R.string.jreader_dialog_install));
        buttonNo.setText(context.getString(R.string.jreader_dialog_donotinstall));
        buttonYes.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                startDownloadShortly(context, issue);
                dialog.dismiss();
            }
        });
        buttonNo.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.dismiss();
            }
        });
        // Back or outside-touch cancels only close the dialog and start nothing, like the No
        // button.
        dialog.setOnCancelListener(dialog1 -> {
            dialog1.dismiss();
        });
        dialog.show();
    }

    /**
     * Starts a download at once, with no prompt. Any earlier download thread is interrupted first,
     * but that thread only stops at its next progress check, so the new download waits for it to
     * exit before running. When offline, it reports onDownloadError and starts no thread.
     */
    public void startDownloadShortly(final Context context, final JRIssue issue) {
        if (FMSUtils.isOnline()) {
            // Read before downloadThread is reassigned, so the new thread joins exactly the thread
            // it replaces.
            final Thread previousThread = downloadThread;
            if (previousThread != null) {
                previousThread.interrupt();
            }
            if(mDownloadChenged!=null) mDownloadChenged.onDownloadStart();
            downloadRunnable = new DownloadThreadRunnable(context, issue, mDownloadChenged);
            if (mAuthToken != null && mAuthToken.length() > 0)
                downloadRunnable.setAuthToken(mAuthToken);
            // A local copy lets the lambda run this runnable even if a later call replaces
            // downloadRunnable.
            final DownloadThreadRunnable runnable = downloadRunnable;
            downloadThread = new Thread(() -> {
                if (previousThread != null) {
                    try {
                        previousThread.join();
                    } catch (InterruptedException e) {
                        // An interrupt while waiting, from a newer start or stopDownload, ends
                        // this thread before its run, so no callbacks fire for it.
                        return;
                    }
                }
                runnable.run();
            }, "DownloadThread");
            downloadThread.start();
        } else {
            if(mDownloadChenged!=null)mDownloadChenged.onDownloadError(context.getString(R.string.jreader_error_connection));
        }
    }

    /**
     * Acts only while the thread is still alive. It interrupts the thread and deletes the partial
     * file straight away; a file the thread creates later it deletes itself when it stops.
     */
    public void stopDownload() {
        if (downloadThread != null && downloadThread.isAlive()) {
            Log.i(this.getClass().getSimpleName() + "stopDownload() ", "stopDownload");
            downloadThread.interrupt();
            // Deletes the latest runnable's target path, <issuePath>/<uniqueid>.pdf.
            downloadRunnable.getDownloadFile().delete();
        }
    }

    public void setHeaderAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * Listener for download events; progress and max are byte counts from the response body.
     */
    public interface OnDownloadChenged {
        void onDownloadStart();

        void onDownloadSetProgress(int progress);

        void onDownloadSetMax(long max);

        void onDownloadFinish(JRIssue issue);

        void onDownloadError(String error_msg);

    }

}
