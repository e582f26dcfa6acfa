/*
 * onClick is final, so subclasses cannot skip the interval check.
 */
package com.zalnolin.fmslib.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a click on to doClick only when the previous one it passed on was
 * at least MIN_CLICK_INTERVAL_MS ago, so a double tap does not run the action twice.
 */
public abstract class FMSDebouncingOnClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL_MS = 500;

    /**
     * Starting one interval back lets the very first click through even at an uptime of 100 ms,
     * since 100 - (-500) = 600.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL_MS;

    public abstract void doClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        // Dropped taps do not restart the wait, so taps every 300 ms run every second one.
        lastClickTime = now;
        doClick(v);
    }
}
