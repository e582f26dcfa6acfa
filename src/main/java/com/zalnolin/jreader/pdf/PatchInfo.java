package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * One request for a high-resolution patch: the zoomed page size, the visible area in it, the
 * holder it was made for and the bitmap rendered for it.
 */
class PatchInfo {
    final Point patchViewSize;
    final Rect patchArea;
    final BitmapHolder bmh;
    final boolean completeRedraw;
    private Bitmap bm;

    PatchInfo(Point patchViewSize, Rect patchArea, BitmapHolder bmh, boolean completeRedraw) {
        this.patchViewSize = patchViewSize;
        this.patchArea = patchArea;
        this.bmh = bmh;
        this.completeRedraw = completeRedraw;
    }

    void setBm(Bitmap bitmap) {
        bm = bitmap;
    }

    Bitmap getBm() {
        return bm;
    }
}
