/*
 * Callers pass it each touch event in order. It tracks the gesture's start, the most fingers seen
 * and when the last qualifying tap ended, and returns true only for the event that completes a
 * double tap.
 */
package com.zalnolin.jreader.controls;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Detects a double tap made with two fingers. A gesture counts as a two-finger tap when exactly
 * two fingers touched and all lifted within the double-tap timeout; two such taps, the second
 * starting within the timeout after the first ended, call onTwoFingerDoubleTap.
 */
public abstract class SimpleTwoFingerDoubleTapDetector {
    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    private long gestureStart;
    private int maxPointers;
    private long lastTapEnd = 0;

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureStart = event.getEventTime();
                maxPointers = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // getPointerCount includes the finger going down, so the second finger makes it 2
                // and a third rules the gesture out.
                maxPointers = Math.max(maxPointers, event.getPointerCount());
                break;
            case MotionEvent.ACTION_UP:
                boolean tap = maxPointers == 2 && event.getEventTime() - gestureStart <= TIMEOUT;
                // Example with a 300 ms timeout: a tap ending at 1000 and a second tap starting at
                // 1200 fire, as 200 <= 300. lastTapEnd 0 means no first tap is waiting.
                if (tap && lastTapEnd != 0 && gestureStart - lastTapEnd <= TIMEOUT) {
                    lastTapEnd = 0;
                    onTwoFingerDoubleTap();
                    return true;
                }
                lastTapEnd = tap ? event.getEventTime() : 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                lastTapEnd = 0;
                break;
        }
        return false;
    }

    public abstract void onTwoFingerDoubleTap();
}
