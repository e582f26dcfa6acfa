/*
 * Wraps an android Rect, which is not Serializable, and writes its four edges as ints by hand.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableRect implements Serializable {

    private static final long serialVersionUID = -597497L;
    private Rect mRect;

    public SerializableRect() {
        mRect = new Rect();
    }

    public SerializableRect(int left, int top, int right, int bottom) {
        mRect = new Rect(left, top, right, bottom);
    }

    /**
     * Returns the live Rect, so a caller's changes to it are also what gets serialized.
     */
    public Rect getRect() {
        return mRect;
    }

    /**
     * Writes the edges in the order left, top, right, bottom, which readObject must match.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeInt(mRect.left);
        oos.writeInt(mRect.top);
        oos.writeInt(mRect.right);
        oos.writeInt(mRect.bottom);
    }

    private void readObject(ObjectInputStream ois) throws IOException {
        int rect0 = ois.readInt();
        int rect1 = ois.readInt();
        int rect2 = ois.readInt();
        int rect3 = ois.readInt();
        // Builds a new Rect, so a Rect fetched before deserialization is a different object.
        mRect = new Rect(rect0, rect1, rect2, rect3);
    }

    public void set(int left, int top, int right, int bottom) {
        mRect.set(left, top, right, bottom);
    }

    public boolean contains(int x, int y) {
        return mRect.contains(x, y);
    }

}
