/*
 * Expected order is touchDown once, touchMove any number of times, then touchUP; the colour is
 * taken at touchDown.
 */
package com.zalnolin.jreader.editingTools;

/**
 * The touch steps that build a figure while it is being drawn, in unscaled page coordinates.
 */
public interface ITouchListener {
    void touchDown(float x, float y, int thickness, int color);

    void touchMove(float x, float y);

    void touchUP(float x, float y);
}
