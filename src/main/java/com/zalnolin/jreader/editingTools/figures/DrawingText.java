/*
 * Draws a single line of text whose baseline starts at (b_x, b_y), sized and coloured by its own
 * paint. In edit mode it draws the animated dashed box around the text and one resize ball at the
 * box's bottom center. Dragging that ball up or down changes the text size by the same number of
 * pixels and moves the baseline with it. edittextYtop keeps the top of the text box in step
 * through moves, scaling and resizing, and callers read it back through the getter. Hit testing
 * and the delete popup use the tight text bounds, while the edit box and ball use bounds widened
 * by an appended "==".
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public class DrawingText extends DrawingObject {

    private static final long serialVersionUID = 4L;
    public SerializablePaint paint;
    private float b_x;
    private float b_y;
    private float edittextYtop;
    /**
     * Transient and created on the first edit-mode draw, so it is null after deserialization until
     * the text is drawn in edit mode again.
     */
    private transient ResizeBall centerBottom;
    private String value = "";


    public DrawingText(int size, int color) {
        this.paint = new SerializablePaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);

        // Calls setStyleFill rather than setStyle so the fill style is recorded and survives
        // serialization.
        paint.setStyleFill();

    }


    @Override
    public void draw(Canvas canvas, float scale) {
        canvas.drawText(value, b_x, b_y, paint);
        if (editableFigureModeOn) {
            makeEffects(mPhase);
            mPhase += addPart;
            editablePaint.setPathEffect(editableModeEffect);
            editablePaint.setStrokeWidth(5 / scale);
            Rect r2 = new Rect();
            // The appended "==" is measured too, so the box is a little wider than the text and
            // not empty on empty text.
            paint.getTextBounds(value + "==", 0, value.length() + 2, r2);
            // ascent is negative and descent positive, so the box runs from above the baseline to
            // below it; for example, baseline 100, ascent -37 and descent 10 give top 63 and
            // bottom 110.
            Rect r = new Rect((int) b_x, (int) (b_y + paint.ascent()), (int) (b_x + r2.width()), (int) (b_y + paint.descent()));
            if (centerBottom == null) {
                // The ball sits at the horizontal middle of the box, on its bottom edge.
                centerBottom = new ResizeBall((b_x + b_x + r2.width()) / 2, r.bottom, 1);

            }
            canvas.drawRect(r, editablePaint);

            centerBottom.draw(canvas, scale);
        }
    }


    @Override
    public void touchDown(float X, float rawY, int thikness, int color) {
        paint.setColor(color);
        paint.setTextSize(thikness);
        this.b_y = rawY;
        this.b_x = X;
        // A new touch starts with empty text at the touch point, using the tool's current colour
        // and size.
        setValue("");

    }

    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Figure:  Text " + id + " coord= " + b_x + "," + b_y + ",size=" + paint.getTextSize() + "val=" + value;
    }


    @Override
    public void transform(float scaleX, float scaleY) {
        // Text size follows only the vertical factor; the x factor scales only the start position.
        paint.setTextSize(paint.getTextSize() * scaleY);
        b_x *= scaleX;
        b_y *= scaleY;
        edittextYtop *= scaleY;
        if (centerBottom != null) {
            Rect r2 = new Rect();
            paint.getTextBounds(value + "==", 0, value.length() + 2, r2);
            Rect r = new Rect((int) b_x, (int) (b_y + paint.ascent()), (int) (b_x + r2.width()), (int) (b_y + paint.descent()));
            centerBottom.setCenterX((b_x + b_x + r2.width()) / 2);
            centerBottom.setCenterY(r.bottom);
        }
        // Outline width is 5 divided by the vertical factor; for example, 0.5 gives 10.
        editablePaint.setStrokeWidth(5 / scaleY);
    }

    public float getStartX() {
        return b_x;
    }


    public float getStartY() {
        return b_y;
    }


    public float getCurrentSize() {
        return paint.getTextSize();
    }

    public Paint getPaint() {
        return paint;
    }

    public void setDrawingYCoordinate(float rawY) {
        this.b_y = rawY;

    }

    public void setEditTexxtYCoordinate(float top) {
        this.edittextYtop = top;
    }


    public float getEditTexxtYTop() {
        return edittextYtop;
    }

    @Override
    public boolean isInsideFigure(int x, int y) {
        Rect r2 = new Rect();
        paint.getTextBounds(value, 0, value.length(), r2);
        // Uses tight bounds without the padding, so empty text gives a zero-width box that
        // contains no point and cannot be selected by touch.
        Rect r = new Rect((int) b_x, (int) (b_y + paint.ascent()), (int) (b_x + r2.width()), (int) (b_y + paint.descent()));
        return r.contains(x, y);
    }


    @Override
    public void shiftPosition(int lastPointerX, int lastPointerY) {
        b_x += lastPointerX;
        b_y += lastPointerY;
        // Moves the stored top by the same vertical delta as the baseline.
        edittextYtop += lastPointerY;
        Rect r2 = new Rect();
        paint.getTextBounds(value, 0, value.length(), r2);
        if (centerBottom != null) {

            Rect r = new Rect((int) b_x, (int) (b_y + paint.ascent()), (int) (b_x + r2.width()), (int) (b_y + paint.descent()));
            centerBottom.setCenterX((b_x + b_x + r2.width()) / 2);
            centerBottom.setCenterY(r.bottom);
        }

    }


    @Override
    public int getIdOfREsizableCircle(float x, float y) {
        if (centerBottom != null && centerBottom.contains(x, y)) {
            return centerBottom.getID();
        }
        return -1;
    }


    @Override
    public void changeCoordinates(int ballId, float currX, float currY) {

        // Only the vertical position is used: the distance from the baseline becomes the size
        // change. With baseline 100 and size 40, a drag to y 110 gives diff 10, size 50 and
        // baseline 110; dragging above the baseline shrinks the text.
        float diff = currY - b_y;
        paint.setTextSize(paint.getTextSize() + diff);
        b_y += diff;
        Rect r2 = new Rect();
        paint.getTextBounds(value + "==", 0, value.length() + 2, r2);
        Rect r = new Rect((int) b_x, (int) (b_y + paint.ascent()), (int) (b_x + r2.width()), (int) (b_y + paint.descent()));

        if (centerBottom != null) {
            centerBottom.setCenterX((b_x + b_x + r2.width()) / 2);
            centerBottom.setCenterY(r.bottom);
        }
        // Recomputed with the tight bounds so edittextYtop matches the text itself, not the padded
        // edit box.
        r2 = new Rect();
        paint.getTextBounds(value, 0, value.length(), r2);
        r = new Rect((int) b_x, (int) (b_y + paint.ascent()), (int) (b_x + r2.width()), (int) (b_y + paint.descent()));
        Log.v("r2 top = ", r.top + "");
        edittextYtop = r.top;
    }


    @Override
    public Point getDeletePopupCoordinates() {
        Rect r = new Rect();
        paint.getTextBounds(value, 0, value.length(), r);
        Rect rbounded = new Rect((int) b_x, (int) (b_y + paint.ascent()), (int) (b_x + r.width()), (int) (b_y + paint.descent()));
        // The popup anchors at the top-left corner of the tight text box.
        return new Point(rbounded.left, rbounded.top);

    }


    @Override
    public DrawingObject getCopy(boolean deleted) {
        DrawingText copy = new DrawingText((int) paint.getTextSize(), paint.getColor());
        copy.deleted = deleted;
        copy.id = id;
        copy.b_x = b_x;
        copy.b_y = b_y;
        // The paint is duplicated so the copy can change size or colour on its own, while
        // editablePaint stays shared with this figure.
        copy.paint = new SerializablePaint(paint);
        copy.editablePaint = editablePaint;
        copy.editableFigureModeOn = editableFigureModeOn;
        copy.value = value;
        copy.edittextYtop = edittextYtop;

        return copy;
    }


    public int getTextColor() {
        return paint.getColor();
    }


    public float getTextSize() {
        return paint.getTextSize();
    }

    @Override
    public void undo() {

    }

}
