/*
 * Stores an arrow as two end points and a paint. The touch steps set the points, draw builds the
 * shaft and head from them on every call, and the editing methods move them. In editable mode draw
 * adds a dashed frame and two resize balls. The balls are transient and created lazily, so after
 * deserialization or in a copy they are rebuilt from the points, and every change to the points
 * calls placeBalls.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

/**
 * A straight arrow from the touch-down point to the point where the finger lifts, with its head at
 * the end. Ball 1 moves the start and ball 2 the end.
 */
public class DrawingArrow extends DrawingObject {
    private static final long serialVersionUID = 2;
    private SerializablePaint paint;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    /**
     * Null until the first draw in editable mode; every method that uses them checks for null
     * first.
     */
    private transient ResizeBall startBall;
    private transient ResizeBall endBall;

    public DrawingArrow(int size, int color) {
        paint = new SerializablePaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size);
        paint.setStrokeCapRound(Paint.Cap.ROUND);
        paint.setStrokeJoinRound(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas, float scale) {
        // The head's sides are three stroke widths long (at least 20) at 30 degrees to the shaft.
        double angle = Math.atan2(endY - startY, endX - startX);
        // Example: stroke 4 gives max(12, 20) = 20, and stroke 10 gives 30.
        float head = Math.max(paint.getStrokeWidth() * 3, 20);
        Path arrow = new Path();
        arrow.moveTo(startX, startY);
        arrow.lineTo(endX, endY);
        // moveTo starts a new subpath, so the head is one stroke from one side point through the
        // tip to the other.
        arrow.moveTo((float) (endX - head * Math.cos(angle - Math.PI / 6)), (float) (endY - head * Math.sin(angle - Math.PI / 6)));
        arrow.lineTo(endX, endY);
        arrow.lineTo((float) (endX - head * Math.cos(angle + Math.PI / 6)), (float) (endY - head * Math.sin(angle + Math.PI / 6)));
        canvas.drawPath(arrow, paint);
        if (editableFigureModeOn) {
            if (startBall == null || endBall == null) {
                startBall = new ResizeBall(startX, startY, 1);
                endBall = new ResizeBall(endX, endY, 2);
            }
            makeEffects(mPhase);
            mPhase += addPart;
            editablePaint.setPathEffect(editableModeEffect);
            // At scale 2 the stroke is 2.5 units, which a canvas scaled by 2 draws 5 wide.
            editablePaint.setStrokeWidth(5 / scale);
            canvas.drawRect(getBounds(), editablePaint);
            startBall.draw(canvas, scale);
            endBall.draw(canvas, scale);
        }
    }

    private RectF getBounds() {
        float margin = Math.max(paint.getStrokeWidth() * 3, 20);
        return new RectF(Math.min(startX, endX) - margin, Math.min(startY, endY) - margin,
                Math.max(startX, endX) + margin, Math.max(startY, endY) + margin);
    }

    @Override
    public boolean isInsideFigure(int x, int y) {
        // A hit is a point near the shaft: within the margin of the segment from start to end.
        float dx = endX - startX;
        float dy = endY - startY;
        float lengthSq = dx * dx + dy * dy;
        // A zero-length arrow gives t = 0, so the test becomes the distance to the start point
        // with no division by zero.
        float t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((x - startX) * dx + (y - startY) * dy) / lengthSq));
        float px = startX + t * dx - x;
        float py = startY + t * dy - y;
        // Example: start (0,0), end (100,0) and stroke 4 give margin 20; (50,15) hits since 225 <=
        // 400, and (50,25) misses since 625 > 400.
        float margin = Math.max(paint.getStrokeWidth(), 20);
        return px * px + py * py <= margin * margin;
    }

    @Override
    public void touchDown(float x, float y, int thickness, int color) {
        paint.setColor(color);
        // Both ends start at the touch point, so a tap without movement leaves a zero-length
        // arrow.
        startX = endX = x;
        startY = endY = y;
    }

    @Override
    public void touchMove(float x, float y) {
        endX = x;
        endY = y;
    }

    @Override
    public void touchUP(float x, float y) {
        endX = x;
        endY = y;
    }

    private void placeBalls() {
        if (startBall == null || endBall == null) {
            return;
        }
        startBall.setCenterX(startX);
        startBall.setCenterY(startY);
        endBall.setCenterX(endX);
        endBall.setCenterY(endY);
    }

    @Override
    public void shiftPosition(int dx, int dy) {
        startX += dx;
        startY += dy;
        endX += dx;
        endY += dy;
        placeBalls();
    }

    @Override
    public void transform(float scaleX, float scaleY) {
        startX *= scaleX;
        startY *= scaleY;
        endX *= scaleX;
        endY *= scaleY;
        // The width follows scaleY only; with scaleX 2 and scaleY 1 the points spread but the line
        // keeps its width.
        paint.setStrokeWidth(paint.getStrokeWidth() * scaleY);
        placeBalls();
        if (startBall != null && endBall != null) {
            startBall.transform(scaleY);
            endBall.transform(scaleY);
        }
    }

    @Override
    public int getIdOfREsizableCircle(float x, float y) {
        if (startBall == null || endBall == null) {
            return -1;
        }
        // The end ball is tested first, so where the balls overlap on a short arrow the end is the
        // one grabbed.
        if (endBall.contains(x, y)) {
            return endBall.getID();
        }
        if (startBall.contains(x, y)) {
            return startBall.getID();
        }
        return -1;
    }

    @Override
    public void changeCoordinates(int ballId, float x, float y) {
        // Ids match those given in draw, 1 for the start and 2 for the end; any other id changes
        // nothing.
        if (ballId == 1) {
            startX = x;
            startY = y;
        } else if (ballId == 2) {
            endX = x;
            endY = y;
        }
        placeBalls();
    }

    @Override
    public Point getDeletePopupCoordinates() {
        return new Point((int) ((startX + endX) / 2), (int) ((startY + endY) / 2));
    }

    @Override
    public DrawingObject getCopy(boolean deleted) {
        // Balls are not copied, so the copy builds its own on its first editable draw;
        // editablePaint is shared with the original.
        DrawingArrow copy = new DrawingArrow((int) paint.getStrokeWidth(), paint.getColor());
        copy.deleted = deleted;
        copy.id = id;
        // Set again because the constructor takes an int, so a width of 4.5 would otherwise become
        // 4.
        copy.paint.setStrokeWidth(paint.getStrokeWidth());
        copy.editablePaint = editablePaint;
        copy.editableFigureModeOn = editableFigureModeOn;
        copy.startX = startX;
        copy.startY = startY;
        copy.endX = endX;
        copy.endY = endY;
        return copy;
    }

    @Override
    public String toString() {
        return "Figure:  Arrow " + id + " " + startX + ", " + startY + ", " + endX + ", " + endY;
    }
}
