/*
 * A circular drag handle drawn at a centre point in canvas coordinates, with a fixed id that the
 * owning figure uses to tell which corner or edge is being dragged. It draws a white shadowed disc
 * with a smaller red disc on top and reports touches inside a square slightly larger than the
 * disc.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ResizeBall {

    final int id;
    float centerX;
    float centerY;
    private final Paint mPaint;
    private final Paint mPaintOut;
    /**
     * Base radius before division by the canvas scale; transform switches it between 13 and 16.
     */
    private int radious = 16;

    public ResizeBall(float centerx, float centery, int id) {
        this.id = id;
        this.centerX = centerx;
        this.centerY = centery;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.FILL);
        mPaintOut = new Paint();
        mPaintOut.setAntiAlias(true);
        mPaintOut.setColor(Color.WHITE);
        mPaintOut.setStyle(Paint.Style.FILL_AND_STROKE);
    }


    public float getX() {
        return centerX;
    }

    public float getY() {
        return centerY;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }


    public int getID() {
        return id;
    }

    public int getRadius() {
        return radious;
    }

    public void draw(Canvas canvas, float scale) {
        mPaintOut.setShadowLayer(4 / scale, 0f, 2f / scale, Color.BLACK);
        // Radii are divided by scale so the ball keeps about the same on-screen size at any zoom;
        // at scale 2 the outer radius is 8 and the inner 6.5.
        canvas.drawCircle(centerX, centerY, radious / scale, mPaintOut);
        canvas.drawCircle(centerX, centerY, (radious - 3f) / scale, mPaint);
    }

    // hit area is the ball's bounding square widened by 10 on each side
    public boolean contains(float x, float y) {

        // With centre (100, 100) and radius 16, the hit square runs from 74 up to, but not
        // including, 126 on both axes; unlike the drawing, the padding is not divided by scale.
        return new Rect((int) (centerX - radious - 10), (int) (centerY - radious - 10), (int) (centerX + radious + 10), (int) (centerY + radious + 10)).contains((int) x, (int) y);
    }

    public void transform(float scaleY) {
        // For a positive radius this tests scaleY < 1. The result is one of two fixed sizes, so
        // repeated calls don't compound.
        if (radious * scaleY < radious) {
            radious = 13;
        } else {
            radious = 16;
        }

    }

}
