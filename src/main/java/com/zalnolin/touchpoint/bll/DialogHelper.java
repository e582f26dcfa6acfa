/*
 * Shows one-button alerts through FMSAlertController. Every public entry point funnels into show,
 * which posts the work to the main looper so that worker threads can call it. The button has no
 * action of its own; the optional Handler is told about closing through the dismiss listener.
 */
package com.zalnolin.touchpoint.bll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.touchpoint.R;

/**
 * Simple modal alerts with one button. They may be asked for from any thread and are shown on the
 * main thread.
 */
public class DialogHelper {

    public static void showErrorWindow(Context context, String message, String buttonText) {
        // Passes no title and no close notification. Note that the argument order differs from the
        // five-argument overload.
        showErrorWindow(null, message, buttonText, context, null);
    }

    /**
     * onClose, when given, gets a message once the alert has been dismissed.
     */
    public static void showErrorWindow(String title, String message, String buttonText, Context context, Handler onClose) {
        show(context, title, message, buttonText, onClose);
    }

    public static void showMessageWindow(Context context, String title, String message) {
        show(context, title, message, context.getString(R.string.fms_ok), null);
    }

    private static void show(final Context context, final String title, final String message, final String buttonText, final Handler onClose) {
        // Posting defers the alert to a later loop pass even when called on the main thread, so it
        // appears after the caller returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            FMSAlertController alert = new FMSAlertController(context, title, message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alert.addAction(new FMSAlertAction(buttonText, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
            if (onClose != null) {
                // Sends what 0 with no data; the receiver only learns that the alert closed.
                alert.setOnDismissListener(dialog -> onClose.sendEmptyMessage(0));
            }
            alert.show();
        });
    }
}
