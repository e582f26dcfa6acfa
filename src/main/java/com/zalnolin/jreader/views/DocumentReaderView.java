package com.zalnolin.jreader.views;

import android.content.Context;
import android.view.View;

import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.DrawingSurface;
import com.zalnolin.jreader.pdf.PageView;

/**
 * The reader of a document's pages (PageView children): a sharp patch of the visible part once a
 * zoomed page is at rest, the zoom and pinches passed to each page's editing surface, single-finger
 * touches left to that surface while editing is on, and the pages no longer shown released.
 */
public class DocumentReaderView extends ReaderView {

    public DocumentReaderView(Context context) {
        super(context);
    }

    private static DrawingSurface surfaceOf(View view) {
        return view instanceof PageView ? ((PageView) view).getPdfEditingSurface() : null;
    }

    @Override
    public void onMoveToChild(View view, int index) {
        // The undo and redo buttons follow the page now shown.
        EditToolBarManager manager = EditToolBarManager.getInstance(getContext());
        if (manager.isPdfEditingModeOn() && surfaceOf(view) != null && manager.getEditToolBar() != null)
            manager.getEditToolBar().updateUndoRedoBtns();
    }

    @Override
    protected boolean passTouchesToChildren() {
        return EditToolBarManager.getInstance(getContext()).isPdfEditingModeOn();
    }

    @Override
    protected void onScaleChild(View view, float scale) {
        DrawingSurface surface = surfaceOf(view);
        if (surface != null)
            surface.setScaleDetector(scale);
    }

    @Override
    protected void onPinch(View view, boolean pinching) {
        DrawingSurface surface = surfaceOf(view);
        if (surface != null)
            surface.setPinchModeOff(pinching);
    }

    @Override
    protected void onSettle(View view) {
        if (view instanceof PageView)
            ((PageView) view).addHq(false);
    }

    @Override
    protected void onUnsettle(View view) {
        if (view instanceof PageView)
            ((PageView) view).removeHq();
    }

    @Override
    protected void onNotInUse(View view) {
        if (view instanceof PageView)
            ((PageView) view).releaseResources();
    }

    @Override
    protected void onSizeChangedForConfig(View view, int width, int height) {
        if (!(view instanceof PageView))
            return;
        // onSizeChange hands its last argument on as the current page of the figures' history.
        ((PageView) view).onSizeChange(width, height, getDisplayedViewIndex());
        DrawingSurface surface = surfaceOf(view);
        if (surface != null)
            surface.onConfigChanged();
    }
}
