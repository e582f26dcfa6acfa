/*
 * isOpaque always answers true, whatever the drawable, so the image must fill the view because
 * what lies behind it may not be drawn.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that covers all of its pixels, so nothing behind a rendered page is drawn.
 */
public class OpaqueImageView extends AppCompatImageView {

    public OpaqueImageView(Context context) {
        super(context);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }
}
