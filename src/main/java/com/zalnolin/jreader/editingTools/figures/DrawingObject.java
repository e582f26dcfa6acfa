/*
 * Base class for figures drawn on a canvas and edited by touch. It supplies no-op defaults for
 * drawing, touch handling, hit testing and resize handles, which subclasses override, plus the
 * gray outline paint used while a figure is in edit mode. Subclasses call makeEffects with their
 * own phase and advance that phase by the shared addPart on each edit-mode draw, so the dash
 * pattern moves between frames. The id taken at construction is carried into copies, which links a
 * copy to its source figure.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.zalnolin.jreader.editingTools.ICanvasCommand;
import com.zalnolin.jreader.editingTools.ITouchListener;

import java.io.Serializable;

public class DrawingObject implements ICanvasCommand, ITouchListener, Serializable {

    private static final long serialVersionUID = 0;
    /**
     * Step added to each figure's dash phase on every edit-mode draw. It is static, so one value
     * governs every figure.
     */
    protected static float addPart = 2;
    protected boolean editableFigureModeOn = false;
    protected boolean deleted = false;

    /**
     * Creation time in milliseconds, so two figures made in the same millisecond get the same id.
     */
    protected long id = System.currentTimeMillis();
    /**
     * Transient, so after deserialization the phase restarts at 0.
     */
    protected transient float mPhase;
    protected SerializablePaint editablePaint;
    /**
     * Static and rebuilt by makeEffects, so the outline drawn next uses the phase of the last
     * caller.
     */
    protected static ComposePathEffect editableModeEffect;

    public DrawingObject() {
        editablePaint = new SerializablePaint();
        editablePaint.setColor(Color.GRAY);
        editablePaint.setAntiAlias(true);
        editablePaint.setStyle(Paint.Style.STROKE);
        editablePaint.setStrokeWidth(5);
    }

    // rounded, dashed outline used while a figure is being edited; the phase animates the dashes
    protected static void makeEffects(float phase) {
        CornerPathEffect e1 = new CornerPathEffect(15);

        DashPathEffect e2 = new DashPathEffect(new float[]{10, 5, 10, 5}, phase);
        editableModeEffect = new ComposePathEffect(e1, e2);
    }

    @Override
    public void undo() {

    }

    @Override
    public void draw(Canvas canvas, float scale) {

    }

    public boolean isInsideFigure(int x, int y) {
        return false;
    }

    public void transform(float scaleX, float scaleY) {

        // For a positive width this compares scaleY with 1. Shrinking (for example 0.5) picks a
        // thinner outline of 3 and any other factor resets it to 5, so repeated calls never
        // compound.
        if (editablePaint.getStrokeWidth() * scaleY < editablePaint.getStrokeWidth()) {
            editablePaint.setStrokeWidth(3);
        } else {
            editablePaint.setStrokeWidth(5);
        }

    }

    public void resize(float scaleX, float scaleY) {
        if (editablePaint.getStrokeWidth() * scaleY < editablePaint.getStrokeWidth()) {
            editablePaint.setStrokeWidth(3);
        } else {
            editablePaint.setStrokeWidth(5);
        }

    }

    public void shiftPosition(int lastPointerX, int lastPointerY) {

    }

    public static void setAddPart(float val) {
        // Multiplies rather than replaces, so calls accumulate: starting from 2, two calls with
        // 0.5f leave 0.5.
        DrawingObject.addPart *= val;

    }

    public static void setAddPart(int currentScreenSize, int savedScreenSize) {
        if (currentScreenSize > savedScreenSize) {
            // Integer division: with positive sizes and current larger than saved, the quotient is
            // 0 (for example 720/1080 is 0), so addPart becomes 0 and the next line sets it to
            // 1.5.
            addPart = (savedScreenSize / currentScreenSize) * 2;
            if (addPart == 0) {
                addPart = 1.5f;
            }
        } else {
            addPart = 2;
        }
        Log.v("Addpart = ", addPart + "");
    }

    public boolean isEditableModeOn() {
        return this.editableFigureModeOn;
    }

    public void setEditableModeOn(boolean mode) {
        this.editableFigureModeOn = mode;
    }

    @Override
    public void touchDown(float X, float rawY, int thickness, int color) {

    }

    @Override
    public void touchUP(float currX, float rawY) {

    }

    @Override
    public void touchMove(float currX, float rawY) {

    }

    public void changeCoordinates(int ballId, float currX, float currY) {
    }

    /**
     * -1 means no resize handle is under the point.
     */
    public int getIdOfREsizableCircle(float x, float y) {
        return -1;
    }

    public Point getDeletePopupCoordinates() {

        return new Point(0, 0);
    }

    /**
     * The base returns this same instance without applying the flag; subclasses build a separate
     * object.
     */
    public DrawingObject getCopy(boolean deleted) {
        return this;

    }

    public long getId() {

        return id;
    }

    public boolean isDeleted() {
        return deleted;
    }

}
