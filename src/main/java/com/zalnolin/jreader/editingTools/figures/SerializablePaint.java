/*
 * A Paint subclass that can be written with Java serialization, because it stores selected
 * properties by hand and Paint itself does not implement Serializable. Setters such as
 * setStyleFill, setPathEffect(int) and the round cap and join setters record a field alongside the
 * real Paint change. writeObject and readObject save and restore those fields plus colour, alpha,
 * stroke width and text size. Anything set through other Paint setters is not written.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializablePaint extends Paint implements Serializable {

    private static final long serialVersionUID = -123;

    /**
     * Corner radius last given to setPathEffect(int), or 0 if it was never set.
     */
    private int pathEffect = 0;
    private boolean capRound = false;
    private boolean joinRound = false;
    private boolean styleFill = false;

    public SerializablePaint() {
        super();

    }

    public SerializablePaint(int flag) {
        super(flag);
    }

    public SerializablePaint(SerializablePaint paint) {
        // Of the tracked fields, only styleFill is taken from the other paint; pathEffect,
        // capRound and joinRound start at their defaults.
        super(paint);
        styleFill = paint.styleFill;
    }

    public void setStyleFill() {
        setStyle(Style.FILL);
        styleFill = true;
    }

    public void setPathEffect(int radious) {
        this.pathEffect = radious;
        super.setPathEffect(new CornerPathEffect(radious));
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(getColor());
        out.writeInt(getAlpha());
        out.writeFloat(getStrokeWidth());
        out.writeInt(pathEffect);
        out.writeBoolean(capRound);
        out.writeBoolean(joinRound);
        out.writeBoolean(styleFill);
        // A text size of -1 is stored as 1, and readObject treats a stored 1 as "keep the default
        // text size".
        if (getTextSize() != -1) {
            out.writeFloat(getTextSize());
        } else {
            out.writeFloat(1);
        }

    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Values must be read in the same order and types as writeObject wrote them: colour,
        // alpha, width, corner radius, three flags, then text size.
        in.defaultReadObject();
        setColor(in.readInt());
        setAlpha(in.readInt());
        setStrokeWidth(in.readFloat());
        pathEffect = in.readInt();
        // A CornerPathEffect is applied on every read, including when the radius is 0.
        setPathEffect(new CornerPathEffect(pathEffect));
        if (in.readBoolean()) {
            setStrokeCap(Cap.ROUND);
            capRound = true;
        }
        if (in.readBoolean()) {
            joinRound = true;
            setStrokeJoin(Join.ROUND);
        }
        if (in.readBoolean()) {
            setStyle(Style.FILL);
            styleFill = true;
        } else {
            // Without the fill flag the style comes back as STROKE, whatever style the paint had
            // when it was written.
            setStyle(Style.STROKE);
            styleFill = false;
        }
        float textSize = in.readFloat();
        if (textSize != 1) {
            setTextSize(textSize);
        }
        // Anti-aliasing isn't stored, so every restored paint has it turned on.
        setAntiAlias(true);
    }

    /**
     * The argument isn't used: ROUND is always set and flagged so it survives serialization.
     */
    public void setStrokeJoinRound(Join join) {
        joinRound = true;
        setStrokeJoin(Join.ROUND);
    }

    public void setStrokeCapRound(Cap cap) {
        setStrokeCap(Cap.ROUND);
        capRound = true;
    }
}
