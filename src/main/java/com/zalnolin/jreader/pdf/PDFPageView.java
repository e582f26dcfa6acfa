/*
 * Supplies PageView's two bitmap hooks by passing this view's page number, the requested size and
 * the patch on to the render manager.
 */
package com.zalnolin.jreader.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * The page view of a PDF document: renders its page through the document's PDFRenderManager.
 */
public class PDFPageView extends PageView {
    private final PDFRenderManager core;

    public PDFPageView(Activity activity, PDFRenderManager core, ViewGroup parent) {
        super(activity, parent);
        this.core = core;
    }

    @Override
    protected Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {
        // mPageNumber is read at call time, so each hook draws whatever page the view holds when
        // it runs.
        return core.drawPage(mPageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
    }

    @Override
    protected Bitmap updatePage(BitmapHolder h, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {
        return core.updatePage(h, mPageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
    }
}
