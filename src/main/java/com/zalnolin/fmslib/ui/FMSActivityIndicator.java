/*
 * Shows and hides a non-cancelable indicator dialog built over a given activity, with an optional
 * title and message. The dialog is built once in the constructor. show and hide post to the
 * activity's UI thread, so they may be called from any thread, and with no activity both do
 * nothing.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.R;

public class FMSActivityIndicator {

    private final Activity activity;
    private final Dialog dialog;

    @Deprecated
    public FMSActivityIndicator() {
        // The foreground activity may be null when no FMSActivity is resumed. No dialog is then
        // built, and show and hide do nothing.
        this(FMSActivity.foregroundActivity());
        FMSLog.v ("FMSActivityIndicator: Parameterless constructor is deprecated. Please use a constructor which explicitly supplies an Activity.");
    }

    public FMSActivityIndicator(@NonNull Activity activity) {
        this(activity, null, null);
    }

    public FMSActivityIndicator(@NonNull Activity activity, String title, String message) {
        this.activity = activity;
        if (activity == null) {
            dialog = null;
            return;
        }
        dialog = new Dialog(activity, R.style.FMSDialogStyleWhite);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fms_activity_indicator_dialog);
        // Not cancelable, so the back key does not close it; only hide or dismiss do.
        dialog.setCancelable(false);

        TextView titleView = dialog.findViewById(R.id.title);
        // A null or empty title hides its view instead of leaving blank space; the message below
        // follows the same rule.
        if (title != null && !title.equals("")) {
            titleView.setText(title);
        } else {
            titleView.setVisibility (View.GONE);
        }

        TextView messageView = dialog.findViewById(R.id.message);
        if (message != null && !message.equals("")) {
            messageView.setText(message);
        } else {
            messageView.setVisibility (View.GONE);
        }
    }

    public void show() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(dialog::show);
    }

    public void hide() {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(dialog::dismiss);
    }

    /**
     * Same effect as hide.
     */
    public void dismiss() {
        hide();
    }
}
