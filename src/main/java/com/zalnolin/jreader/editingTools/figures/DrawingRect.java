/*
 * Draws an axis-aligned, half-transparent filled rectangle spanned by two opposite corners: the
 * anchor (b_x, b_y), fixed at touch down, and the moving corner (currX, currY), updated by touch
 * move and touch up. Each draw orders the two corners into rect and paints it; in edit mode it
 * also adds the animated dashed outline and four resize balls. The balls are transient and created
 * only by the first edit-mode draw. Until then, and again after deserialization, transform,
 * shiftPosition, ball hit testing and changeCoordinates leave them alone or return early. Dragging
 * a ball moves the anchor, the moving corner, or one coordinate of each, and keeps the other balls
 * on the shared edges.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class DrawingRect extends DrawingObject {
    private static final long serialVersionUID = 3;
    private int color;
    /**
     * Initial width and height passed to SerializableRect at touch down; draw rebuilds rect from
     * the corners after that.
     */
    private float w = 70;
    private float h = 50;
    private float currX = 1;
    private float currY = 1;
    private float b_x;
    private float b_y;
    private SerializableRect rect;
    /**
     * Transient because ShapeDrawable isn't serializable; draw recreates it with the same paint
     * settings when it is null.
     */
    private transient ShapeDrawable rectangle;
    /**
     * Ball ids: rightTop 1 at (b_x, b_y), leftTop 2 at (currX, b_y), leftBottom 3 at (currX,
     * currY), rightBottom 4 at (b_x, currY).
     */
    private transient ResizeBall leftTop;
    private transient ResizeBall leftBottom;
    private transient ResizeBall rightTop;
    private transient ResizeBall rightBottom;

    public DrawingRect(int color) {
        this.color = color;
        rect = new SerializableRect();
        this.rectangle = new ShapeDrawable(new RectShape());
        rectangle.getPaint().setColor(color);
        // Alpha 127 of 255 leaves the fill about half transparent, so the page stays visible
        // through it.
        rectangle.getPaint().setAlpha(127);
        rectangle.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        rectangle.getPaint().setStrokeWidth(3);
        editablePaint.setStrokeWidth(3);


    }

    @Override
    public void draw(Canvas canvas, float scale) {
        // Example: with anchor (100, 200) and moving corner (40, 50), both flags stay false and
        // rect becomes left 40, top 50, right 100, bottom 200. With the moving corner at (160,
        // 250), both flags are true and rect becomes (100, 200, 160, 250).
        boolean rightToLeftMove = false;
        boolean bottomToTopMove = false;
        if ((b_x - currX) < 0) {
            rightToLeftMove = true;
        }
        if ((b_y - currY) < 0) {
            bottomToTopMove = true;
        }

        // order the corners so the rect always has left <= right and top <= bottom
        if (!rightToLeftMove && !bottomToTopMove) {
            rect.set((int) currX, (int) currY, (int) b_x, (int) b_y);
        } else if (!rightToLeftMove) {
            rect.set((int) currX, (int) b_y, (int) b_x, (int) currY);
        } else if (!bottomToTopMove) {
            rect.set((int) b_x, (int) currY, (int) currX, (int) b_y);
        } else {
            rect.set((int) b_x, (int) b_y, (int) currX, (int) currY);
        }

        if (rectangle == null) {
            rectangle = new ShapeDrawable(new RectShape());
            rectangle.getPaint().setColor(color);
            rectangle.getPaint().setAlpha(127);
            rectangle.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            rectangle.getPaint().setStrokeWidth(3);
        }
        rectangle.setBounds(rect.getRect());
        rectangle.draw(canvas);
        if (editableFigureModeOn) {
            // Balls are placed only on the first edit-mode draw; later positions come from
            // shiftPosition, transform and changeCoordinates.
            if ((leftTop == null) || (leftBottom == null) || (rightTop == null) || (rightBottom == null)) {
                rightTop = new ResizeBall(b_x, b_y, 1);
                leftTop = new ResizeBall(currX, b_y, 2);
                leftBottom = new ResizeBall(currX, currY, 3);
                rightBottom = new ResizeBall(b_x, currY, 4);
            }
            makeEffects(mPhase);
            // Advancing the phase on each frame shifts the dashes, which animates the outline
            // while the view keeps redrawing.
            mPhase += addPart;
            editablePaint.setPathEffect(editableModeEffect);
            // Dividing by scale keeps the outline about 5 pixels wide on screen at any canvas
            // zoom; at scale 2 the width is 2.5.
            editablePaint.setStrokeWidth(5 / scale);
            canvas.drawRect(rect.getRect(), editablePaint);
            leftTop.draw(canvas, scale);
            leftBottom.draw(canvas, scale);
            rightTop.draw(canvas, scale);
            rightBottom.draw(canvas, scale);

        }

    }

    @Override
    public boolean isInsideFigure(int x, int y) {
        // Tests against the rect from the last draw, so a figure that hasn't been drawn yet is
        // tested against the rect built at touch down.
        return rect.contains(x, y);
    }

    @Override
    public void touchDown(float x, float y, int linewidth, int color) {
        // Both corners start at the touch point, so the figure has no area until the first move.
        rect = new SerializableRect((int) x, (int) y, (int) w, (int) h);
        this.b_x = x;
        this.b_y = y;
        this.currX = x;
        this.currY = y;

    }

    @Override
    public void touchUP(float x, float y) {
        currX = x;
        currY = y;

    }

    @Override
    public void touchMove(float x, float y) {
        currX = x;
        currY = y;

    }

    @Override
    public String toString() {
        return "Figure:  Rect" + b_x + ", " + b_y + ", " + currX + ", " + currY;
    }


    @Override
    public void transform(float scaleX, float scaleY) {

        // Scales both corners about the origin; for example, corner (100, 200) with factors 2 and
        // 0.5 becomes (200, 100).
        b_x *= scaleX;
        b_y *= scaleY;


        currX *= scaleX;
        currY *= scaleY;
        editablePaint.setStrokeWidth(5 / currY);
        if ((leftTop == null) || (leftBottom == null) || (rightTop == null) || (rightBottom == null)) {
            return;
        }
        // The balls are moved onto the scaled corners before their radius is adjusted.
        rightTop.setCenterX(b_x);
        rightTop.setCenterY(b_y);

        leftTop.setCenterX(currX);
        leftTop.setCenterY(b_y);

        leftBottom.setCenterX(currX);
        leftBottom.setCenterY(currY);

        rightBottom.setCenterX(b_x);
        rightBottom.setCenterY(currY);

        leftTop.transform(scaleY);
        leftBottom.transform(scaleY);
        rightTop.transform(scaleY);
        rightBottom.transform(scaleY);

    }

    @Override
    public void shiftPosition(int lastPointerX, int lastPointerY) {
        // The offsets are added as given, so callers pass the pointer delta since the last move,
        // not an absolute position.
        b_x += lastPointerX;
        b_y += lastPointerY;
        currX += lastPointerX;
        currY += lastPointerY;
        if ((leftTop == null) || (leftBottom == null) || (rightTop == null) || (rightBottom == null)) {
            return;
        }
        rightTop.setCenterX(b_x);
        rightTop.setCenterY(b_y);

        leftTop.setCenterX(currX);
        leftTop.setCenterY(b_y);

        leftBottom.setCenterX(currX);
        leftBottom.setCenterY(currY);

        rightBottom.setCenterX(b_x);
        rightBottom.setCenterY(currY);
    }


    @Override
    public int getIdOfREsizableCircle(float x, float y) {
        // Balls are checked in the order leftTop, leftBottom, rightTop, rightBottom; when hit
        // areas overlap on a small rect, the first match wins.
        if ((leftTop == null) || (leftBottom == null) || (rightTop == null) || (rightBottom == null)) {
            return -1;
        }
        if (leftTop.contains(x, y)) {
            return leftTop.getID();
        }
        if (leftBottom.contains(x, y)) {
            return leftBottom.getID();
        }
        if (rightTop.contains(x, y)) {
            return rightTop.getID();
        }

        if (rightBottom.contains(x, y)) {
            return rightBottom.getID();
        }
        return -1;
    }

    @Override
    public void changeCoordinates(int ballId, float currX, float currY) {

        if ((leftTop == null) || (leftBottom == null) || (rightTop == null) || (rightBottom == null)) {
            return;
        }
        // Each branch moves the dragged ball's corner, then updates only the neighbours that share
        // its x or y; the opposite ball stays put. Example: dragging rightTop (1) to (300, 80)
        // sets the anchor to (300, 80), moves leftTop to y 80 and moves rightBottom to x 300.
        if (rightTop.getID() == ballId) {
            b_x = currX;
            b_y = currY;
            rightTop.setCenterX(b_x);
            rightTop.setCenterY(b_y);

            leftTop.setCenterY(currY);

            rightBottom.setCenterX(b_x);
        } else if (leftTop.getID() == ballId) {
            this.currX = currX;
            b_y = currY;
            leftTop.setCenterX(currX);
            leftTop.setCenterY(b_y);

            rightTop.setCenterY(currY);
            leftBottom.setCenterX(currX);
        } else if (leftBottom.getID() == ballId) {
            this.currX = currX;
            this.currY = currY;
            leftBottom.setCenterX(currX);
            leftBottom.setCenterY(currY);

            leftTop.setCenterX(currX);
            rightBottom.setCenterY(currY);
        } else if (rightBottom.getID() == ballId) {
            b_x = currX;
            this.currY = currY;
            rightBottom.setCenterX(currX);
            rightBottom.setCenterY(currY);

            rightTop.setCenterX(currX);
            leftBottom.setCenterY(currY);
        }


    }

    @Override
    public Point getDeletePopupCoordinates() {
        // Midpoint of the two corners; for example, (100, 200) and (40, 50) give (70, 125).
        return new Point((int) ((b_x + currX) / 2), (int) ((b_y + currY) / 2));

    }

    @Override
    public DrawingObject getCopy(boolean deleted) {
        // The constructor builds fresh drawables, but the lines below replace rect, rectangle and
        // editablePaint with the same objects this figure holds, so a change through either figure
        // affects both. Balls are not copied; they reappear on the copy's first edit-mode draw.
        DrawingRect copy = new DrawingRect(color);
        copy.deleted = deleted;
        copy.id = id;
        copy.b_x = b_x;
        copy.b_y = b_y;
        copy.color = color;
        copy.currX = this.currX;
        copy.currY = this.currY;
        copy.editablePaint = editablePaint;
        copy.editableFigureModeOn = editableFigureModeOn;
        copy.h = h;
        copy.rect = rect;
        copy.rectangle = rectangle;
        copy.w = w;
        return copy;

    }
}
