/*
 * An FMSButton that adds only the shouldTint flag.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A small counter shown over a bar button. It keeps its own text colour unless shouldTint is set,
 * in which case FMSBarButtonItem.setTintColor colours its text as well.
 */
public class FMSBadge extends FMSButton {

    /**
     * Package-private and false by default, so only code in this package can turn tinting on.
     */
    boolean shouldTint;

    public FMSBadge (Context context) {
        super (context);
    }

    public FMSBadge (Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public FMSBadge (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }
}
