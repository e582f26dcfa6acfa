/*
 * Guards one bitmap reference with the holder's monitor, so a render thread can set it while the
 * UI thread reads it.
 */
package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;

/**
 * Holds the bitmap a page view currently shows. A new holder marks a new generation, so work
 * started for an older holder can tell that its result is no longer wanted.
 */
public class BitmapHolder {
    private Bitmap bm;

    /**
     * Replacing the bitmap does not recycle the old one either.
     */
    public synchronized void setBm(Bitmap bitmap) {
        bm = bitmap;
    }

    public synchronized Bitmap getBm() {
        return bm;
    }

    /**
     * Forgets the bitmap without recycling it, since the view showing it may still draw it.
     */
    public synchronized void drop() {
        bm = null;
    }
}
