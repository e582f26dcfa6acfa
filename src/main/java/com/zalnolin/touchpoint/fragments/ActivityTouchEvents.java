/*
 * Single-method hook that an activity can forward a MotionEvent to; the boolean result tells
 * whether the touch was handled.
 */
package com.zalnolin.touchpoint.fragments;

import android.view.MotionEvent;

/**
 * Lets the document fragment shown by the activity take the activity's touches first.
 */
public interface ActivityTouchEvents
{
    boolean onTouchEvent(MotionEvent event);
}
