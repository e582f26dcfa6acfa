/*
 * Records every moveTo and lineTo call as a point action next to the native Path. Path is not
 * Serializable, so default serialization writes only the action list, and readObject replays it to
 * rebuild the geometry. The transform methods rewrite the stored points in place, and the native
 * path shows them only after a replay. reset clears the list and the path together so the two stay
 * in step.
 */
package com.zalnolin.jreader.editingTools.figures;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/** ## SerializablePath
 * This class extends the Path class to add serialization and maintain the actions.
 * The actions are used for transforming the path per scaling or shifting the
 * path.
 * The actions are then used to recreate the path if necessary.
 */
public class SerializablePath extends Path implements Serializable {
    /**
     * The Path object is not serializable. Therefore the actions are kept and
     * serialized here, and the path is rebuilt from them.
     */
    private static final long serialVersionUID = -5974912367682897467L;
    /**
     * Holds the points in call order, one entry per point. defaultReadObject fills it on
     * deserialization even though it is final.
     */
    private final ArrayList<PathAction> actions = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    //                      Constructors
    ///////////////////////////////////////////////////////////////////////////
    public SerializablePath() {
    }

    /**
     * Copies the native path and each recorded action, so a transform on one path leaves the
     * other's stored points alone.
     */
    public SerializablePath(SerializablePath src) {
        // The native geometry comes from the copied Path, while the point objects are rebuilt
        // below so the two paths share none of them.
        super(src);
        actions.clear();
        // Any action that is not MOVE_TO is rebuilt as an ActionLine.
        for (PathAction action : src.actions)
            actions.add(action.getType() == PathAction.PathActionType.MOVE_TO
                    ? new ActionMove(action.getX(), action.getY()) : new ActionLine(action.getX(), action.getY()));
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      Serialization
    ///////////////////////////////////////////////////////////////////////////
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Path's no-arg constructor has already produced an empty native path at this point, so
        // the restored actions are the only source of the geometry.
        ois.defaultReadObject();
        // Rebuild the path.
        drawThisPath();
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      Path movement
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void moveTo(final float x, final float y) {
        // Recording comes first so a later replay reproduces this call; calling super.moveTo
        // directly would draw without recording.
        actions.add(new ActionMove(x, y));
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(final float x, final float y) {
        actions.add(new ActionLine(x, y));
        super.lineTo(x, y);
    }

    @Override
    public String toString() {
        // Returns the x of the first action, whatever its type. For example, moveTo(3, 4) then
        // lineTo(5, 6) gives "3.0".
        for (PathAction action : actions){
            if (action.getType().equals(PathAction.PathActionType.MOVE_TO))
                return "" + action.getX();
            if (action.getType().equals(PathAction.PathActionType.LINE_TO))
                return "" + action.getX();
        }
        // Reached only when no actions are recorded.
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////
    //                  Drawing
    ///////////////////////////////////////////////////////////////////////////
    void drawThisPath(){
        // Calls the super methods so the replay does not record the actions a second time. It
        // appends to whatever the native path already holds and does not reset it first.
        for (PathAction action : actions){
            if (action.getType().equals(PathAction.PathActionType.MOVE_TO))
                super.moveTo(action.getX(), action.getY());
            else if (action.getType().equals(PathAction.PathActionType.LINE_TO))
                super.lineTo(action.getX(), action.getY());
        }
    }

    @Override
    public void reset(){
        // Clearing both keeps the next replay from redrawing points that were already discarded.
        super.reset();
        actions.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    //                  Transformations
    ///////////////////////////////////////////////////////////////////////////
    // Scales the stored actions only; the path itself is not rebuilt here.
    public void transformPerScale(float scale_w, float scale_h) {
        // Both branches apply the same formula. With scale (2, 0.5), the point (10, 8) becomes
        // (20, 4).
        for (PathAction action : actions){
            if (action.getType().equals(PathAction.PathActionType.MOVE_TO))
                action.setXY(action.getX() * scale_w, action.getY() * scale_h);
            else if (action.getType().equals(PathAction.PathActionType.LINE_TO))
                action.setXY(action.getX() * scale_w, action.getY() * scale_h);
        }
    }

    // Shifts the stored actions only; the path itself is not rebuilt here.
    public void transformPerShift(int shift_x, int shift_y) {
        // The int shifts are added to float coordinates. With shift (5, -3), the point (10, 8)
        // becomes (15, 5).
        for (PathAction action : actions){
            if (action.getType().equals(PathAction.PathActionType.MOVE_TO))
                action.setXY(action.getX() + shift_x, action.getY() + shift_y);
            else if (action.getType().equals(PathAction.PathActionType.LINE_TO))
                action.setXY(action.getX() + shift_x, action.getY() + shift_y);
        }
    }

    /**
     * One recorded point with a type tag. setXY changes the point in place, which is how the
     * transforms alter the list.
     */
    public interface PathAction {
        enum PathActionType{
            LINE_TO,
            MOVE_TO
        }
        PathActionType getType();
        float getX();
        float getY();
        void setXY(float x, float y);
    }

    public static class ActionLine implements PathAction, Serializable {
        private static final long serialVersionUID = 8307137961494172589L;
        private float x;
        private float y;

        public ActionLine(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public PathActionType getType() {
            return PathActionType.LINE_TO;
        }

        @Override
        public float getX() {
            return x;
        }

        @Override
        public float getY() {
            return y;
        }

        @Override
        public void setXY(float x, float y){
            this.x = x;
            this.y = y;
        }
    }

    public static class ActionMove implements PathAction, Serializable {
        private static final long serialVersionUID = -7198142191254133295L;
        private float x;
        private float y;

        public ActionMove(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public PathActionType getType() {
            return PathActionType.MOVE_TO;
        }

        @Override
        public float getX() {
            return x;
        }

        @Override
        public float getY()  {
            return y;
        }

        @Override
        public void setXY(float x, float y){
            this.x = x;
            this.y = y;
        }
    }

}
