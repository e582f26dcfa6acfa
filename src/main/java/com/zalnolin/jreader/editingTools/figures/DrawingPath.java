/*
 * Records the finger's track in a SerializablePath: touchDown starts a subpath and each later
 * point adds a straight segment. Hit tests, the editable frame and the delete popup all use the
 * path's bounds widened by one margin, so they agree with each other.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

/**
 * A free-hand line (the brush): the finger's track from touch down to touch up.
 */
public class DrawingPath extends DrawingObject {
    private static final long serialVersionUID = 1;
    private SerializablePaint paint;
    private SerializablePath path = new SerializablePath();

    public DrawingPath(int size, int color) {
        paint = new SerializablePaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size);
        paint.setStrokeCapRound(Paint.Cap.ROUND);
        paint.setStrokeJoinRound(Paint.Join.ROUND);
    }

    private RectF getBounds() {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Example: with stroke 8, bounds 100 wide grow by 20 on each side to 140; a stroke wider
        // than 20 widens them by the stroke width.
        float margin = Math.max(paint.getStrokeWidth(), 20);
        bounds.inset(-margin, -margin);
        return bounds;
    }

    @Override
    public void draw(Canvas canvas, float scale) {
        canvas.drawPath(path, paint);
        if (editableFigureModeOn) {
            makeEffects(mPhase);
            mPhase += addPart;
            editablePaint.setPathEffect(editableModeEffect);
            editablePaint.setStrokeWidth(5 / scale);
            canvas.drawRect(getBounds(), editablePaint);
        }
    }

    @Override
    public boolean isInsideFigure(int x, int y) {
        // A hit is any point inside that rectangle, so a tap in an empty corner of a diagonal
        // stroke still selects it.
        return getBounds().contains(x, y);
    }

    @Override
    public void touchDown(float x, float y, int thickness, int color) {
        paint.setColor(color);
        path.moveTo(x, y);
    }

    @Override
    public void touchMove(float x, float y) {
        path.lineTo(x, y);
    }

    @Override
    public void touchUP(float x, float y) {
        path.lineTo(x, y);
    }

    @Override
    public void shiftPosition(int dx, int dy) {
        path.transformPerShift(dx, dy);
        // rewind clears the current geometry first, so drawThisPath does not add to the old
        // outline.
        path.rewind();
        path.drawThisPath();
    }

    @Override
    public void transform(float scaleX, float scaleY) {
        path.transformPerScale(scaleX, scaleY);
        path.rewind();
        path.drawThisPath();
        // The width follows scaleY only, as in the arrow.
        paint.setStrokeWidth(paint.getStrokeWidth() * scaleY);
    }

    @Override
    public Point getDeletePopupCoordinates() {
        RectF bounds = getBounds();
        return new Point((int) bounds.centerX(), (int) bounds.centerY());
    }

    @Override
    public DrawingObject getCopy(boolean deleted) {
        DrawingPath copy = new DrawingPath((int) paint.getStrokeWidth(), paint.getColor());
        copy.deleted = deleted;
        copy.id = id;
        copy.path = new SerializablePath(path);
        // Set again because the constructor takes an int, so a width of 6.5 would otherwise become
        // 6.
        copy.paint.setStrokeWidth(paint.getStrokeWidth());
        // editablePaint is shared with the original, not duplicated.
        copy.editablePaint = editablePaint;
        copy.editableFigureModeOn = editableFigureModeOn;
        return copy;
    }

    @Override
    public String toString() {
        return "Figure:  Path " + id + " from " + path;
    }
}
