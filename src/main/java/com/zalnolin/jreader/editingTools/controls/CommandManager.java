/*
 * Keeps the figures of one drawing page and the entries used to step back and forward through
 * edits on them. The screen list holds the live figures in draw order. The undo list holds entries
 * added at each creation, change or deletion, matched back to screen figures by getId. The redo
 * list holds copies of the states that undo replaced, and a saved list holds the figures last
 * saved, which undo falls back to when no earlier undo entry for a figure remains. New actions
 * clear redo, undo and redo move figures between the lists, and a size change rescales all four
 * lists together.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.Log;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * To handle actions like undo and redo for figure drawing.
 */



public class CommandManager {
    //Define the stacks:
    private final List<DrawingObject> currentStackToShowOnScreen;
    /**
     * Copies of screen states replaced or removed by undo, newest last; addCommand,
     * addToUndoStackAction and a matching deleteFromStack clear it.
     */
    private final List<DrawingObject> redoStack;
    /**
     * Newest last; one id can appear several times, one entry per change, and the older entries
     * are what undo restores.
     */
    private final List<DrawingObject> undoStack;
    /**
     * Only ever appended to, so after several saves one id can match several entries, and undo
     * uses the last one added.
     */
    private final List<DrawingObject> savedInFileHistory;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean onConfigChange = false;
    /**
     * Used here only in log lines.
     */
    final int id;


    /**
     * Define the stacks.
     */


    public CommandManager(int id) {

        this.id = id;
        // The screen list is a plain ArrayList while the other three are synchronized wrappers;
        // executeAll and the rescaling lock the screen list object itself.
        currentStackToShowOnScreen = new ArrayList<DrawingObject>();
        redoStack = Collections.synchronizedList(new ArrayList<DrawingObject>());
        undoStack = Collections.synchronizedList(new ArrayList<DrawingObject>());
        savedInFileHistory = Collections.synchronizedList(new ArrayList<DrawingObject>());
    }

    /**
     * To store a new drawing. Once a new drawing is prepared, the addCommand() 'll
     * be called to add that new element to the screen stack and a copy of it to undoStack.
     * The redoStack is cleared.
     *
     * @param drawing
     */
    public void addCommand(DrawingObject drawing) {
        // The figure itself goes on screen, so later edits change it directly, while the undo
        // entry is a separate copy that keeps this first state.
        Log.v("add:", "new figure" + drawing.toString());
        this.redoStack.clear();
        this.currentStackToShowOnScreen.add(drawing); // DrawingObject
        // is the base class

        // a copy instead of the same instance, to keep a history
        this.undoStack.add(drawing.getCopy(false));
    }

    /**
     * Undo to most recent action.
     */
    public void undo() {

        // Works on the newest undo entry. If it is not a deletion, the figure's earlier state is
        // sought first in older undo entries, then in the saved list; if neither has one, the
        // figure is removed as if never drawn. Each case copies the replaced screen state to redo
        // and pops the entry. Example: undo [A1, B1, A2] after moving A pops A2, finds A1 and puts
        // a copy of A1 on screen. An empty undo list only logs.
        int countCurrent = undoStack.size();
        DrawingObject undoObject = null;


        if (countCurrent > 1) {
            DrawingObject currentEditedObject;
            DrawingObject savedVersionObject;
            DrawingObject savedVersionObjectFromFileLoadedHistory = null;
            currentEditedObject = this.undoStack.get(countCurrent - 1);
            if (!currentEditedObject.isDeleted()) {

                // find the previous version of this object in the undo history

                for (int i = this.undoStack.size() - 2; i >= 0; i--) {
                    if (this.undoStack.get(i).getId() == currentEditedObject.getId()) {
                        savedVersionObject = this.undoStack.get(i);
                        undoObject = savedVersionObject.getCopy(false);
                        break;
                    }
                }

                if (undoObject != null) {
                    for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                        DrawingObject drawingObject = currentStackToShowOnScreen.get(i);
                        if (drawingObject.getId() == currentEditedObject.getId()) {
                            redoStack.add(drawingObject.getCopy(false));
                            currentStackToShowOnScreen.remove(i);
                            break;
                        }
                    }
                    // The restored copy is appended, so the figure moves to the end of the screen
                    // list and is drawn above the others.
                    currentStackToShowOnScreen.add(undoObject);
                } else {
                    //find object like this one from saved loaded history
                    for (int i = 0; i < savedInFileHistory.size(); i++) {
                        if (savedInFileHistory.get(i).getId() == currentEditedObject.getId()) {
                            savedVersionObjectFromFileLoadedHistory = savedInFileHistory.get(i).getCopy(false);
                        }
                    }

                    if (savedVersionObjectFromFileLoadedHistory != null) {
                        for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                            DrawingObject drawingObject = currentStackToShowOnScreen.get(i);
                            if (drawingObject.getId() == savedVersionObjectFromFileLoadedHistory.getId()) {
                                redoStack.add(drawingObject.getCopy(false));
                                currentStackToShowOnScreen.remove(i);
                                break;
                            }
                        }
                        currentStackToShowOnScreen.add(savedVersionObjectFromFileLoadedHistory);

                    } else {
                        // no earlier version, so just delete it from current /screen list.
                        for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                            DrawingObject drawingObject = currentStackToShowOnScreen.get(i);
                            if (drawingObject.getId() == currentEditedObject.getId()) {
                                redoStack.add(drawingObject.getCopy(false));
                                currentStackToShowOnScreen.remove(i);
                                break;
                            }
                        }

                    }

                }
            } else { //was deleted before, undo-ing the delete, adding deleted on scren, the redo stack decriese and incriese the undo stack.
                // Both copies use getCopy(true), the form deleteFromStack records; redo checks
                // isDeleted on its top entry to choose between removing and restoring.
                currentStackToShowOnScreen.add(currentEditedObject.getCopy(true));
                redoStack.add(currentEditedObject.getCopy(true));
            }
            //remove the stack from undo/
            undoStack.remove(countCurrent - 1);

        } //for size larger than 1
        else if (countCurrent > 0) {
            // find the previous version of figure to show in current screen

            //our one and only object to edit
            DrawingObject currentEditedObject = undoStack.get(0);
            DrawingObject savedInFileVersionObjectFromFileLoadedHistory = null;

            for (int i = 0; i < savedInFileHistory.size(); i++) {
                if (savedInFileHistory.get(i).getId() == currentEditedObject.getId()) {
                    savedInFileVersionObjectFromFileLoadedHistory = savedInFileHistory.get(i).getCopy(false);
                }
            }
            if (!currentEditedObject.isDeleted()) {
                if (savedInFileVersionObjectFromFileLoadedHistory != null) {
                    //find this figure and remove it from current screen, and replace it with the one from saved file
                    for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                        DrawingObject drawingObject = currentStackToShowOnScreen.get(i);
                        if (drawingObject.getId() == currentEditedObject.getId()) {
                            redoStack.add(drawingObject.getCopy(false));
                            currentStackToShowOnScreen.remove(i);
                            break;
                        }
                    }
                    currentStackToShowOnScreen.add(savedInFileVersionObjectFromFileLoadedHistory);
                    undoStack.remove(0);
                } else {
                    // Here redo receives a copy of the undo entry rather than of the screen
                    // figure, unlike the other branches.
                    redoStack.add(currentEditedObject.getCopy(false));
                    //findIt and remove from current screen list
                    for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                        DrawingObject drawingObject = currentStackToShowOnScreen.get(i);
                        if (drawingObject.getId() == currentEditedObject.getId()) {
                            currentStackToShowOnScreen.remove(i);
                            break;
                        }
                    }
                    undoStack.remove(0);
                }
            } else {
                // was deleted before
                currentStackToShowOnScreen.add(currentEditedObject.getCopy(true));
                redoStack.add(currentEditedObject.getCopy(true));
                //remove the stack from undo
                undoStack.remove(0);
            }
        }


        FMSLog.v("IN arrays : =============================");
        for (int i = 0; i < redoStack.size(); i++) {
            FMSLog.v("redo =:" + redoStack.get(i).toString());
        }
        for (int i = 0; i < undoStack.size(); i++) {
            FMSLog.v("undoStack =:" + undoStack.get(i).toString());
        }
        for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
            FMSLog.v("currentStackToShowOnScreen =:" + currentStackToShowOnScreen.get(i).toString());
        }
        FMSLog.v("------ : =============================");

    }

    //remove the last text figure from screen if it is empty
    public void undoLastIfEmpty() {

        // Only the last screen figure is checked, and only the screen list changes; undo and redo
        // entries for that text stay as they are.
        int countCurrent = currentStackLength();
        if (countCurrent > 0) {
            DrawingObject currentEditedObject = currentStackToShowOnScreen.get(countCurrent - 1);
            if (currentEditedObject instanceof DrawingText) {
                DrawingText lastEdited = (DrawingText) currentStackToShowOnScreen.get(countCurrent - 1);

                if (lastEdited.getValue().equals("")) {
                    //its empty text
                    //delete last one that is empty now
                    currentStackToShowOnScreen.remove(countCurrent - 1);
                }

                // Called on the text figure whether or not it was removed.
                lastEdited.undo();

            }
        }

    }

    /**
     * Removes the last screen figure and calls its own undo; the undo and redo lists are not
     * updated, and an empty screen does nothing.
     */
    public void undoLast() {

        int countCurrent = currentStackLength();
        if (countCurrent > 0) {
            DrawingObject undoObject = currentStackToShowOnScreen.get(countCurrent - 1);
            currentStackToShowOnScreen.remove(countCurrent - 1);
            undoObject.undo();
        }

    }

    /**
     * To return the length of currentStack.
     *
     * @return
     */
    public int currentStackLength() {
        return this.currentStackToShowOnScreen.toArray().length;
    }

    /**
     * 'll apply all the actions on canvas.
     */
    public void executeAll(Canvas canvas, float ratioN) {
        // Draws in list order, so later figures paint over earlier ones; ratioN is passed to each
        // figure's draw unchanged.
        if (this.currentStackToShowOnScreen != null) {
            synchronized (this.currentStackToShowOnScreen) {
                for (DrawingObject object : this.currentStackToShowOnScreen) {
                    object.draw(canvas, ratioN);
                }
            }

        }
    }

    /**
     * Whether redoStack is not empty.
     *
     * @return
     */
    public boolean hasMoreRedo() {
        return this.redoStack.toArray().length > 0 ? true : false;
    }

    /**
     * Whether undoStack is not empty.
     *
     * @return
     */
    public boolean hasMoreUndo() {
        // Also true for a single entry, which undo handles through its saved-list branch.
        return this.undoStack.toArray().length > 0 ? true : false;
    }

    /**
     * Redo last action from redoStack.
     */
    public void redo() {

        // Takes the newest redo entry. A deleted entry removes the screen figure with that id and
        // records a deleted copy in undo. Any other entry replaces the screen figure with that id,
        // or is added as a copy if none is on screen, and a copy goes to undo. Continuing the undo
        // example, redo swaps the A1 copy out for the A2 state and pushes a copy of it to undo.
        int countCurrent = redoStack.size();
        if (countCurrent > 0) {
            DrawingObject currentEditedObject = redoStack.get(countCurrent - 1);

            if (currentEditedObject.isDeleted()) { //redo the deleted - Eraise

                for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                    DrawingObject drawingObject = currentStackToShowOnScreen.get(i);
                    if (drawingObject.getId() == currentEditedObject.getId()) {
                        undoStack.add(drawingObject.getCopy(true));
                        currentStackToShowOnScreen.remove(i);
                        // The deleted entry is popped only when a figure with its id is on screen;
                        // otherwise it stays on top of redo.
                        redoStack.remove(countCurrent - 1);
                        break;
                    }
                }

            } else {

                //our one and only object to edit
                int foundInCurrentScreenStack = 0;

                // if the object is on screen, replace it and add it to undo.
                for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                    DrawingObject drawingObject = currentStackToShowOnScreen.get(i);
                    if (drawingObject.getId() == currentEditedObject.getId()) {
                        undoStack.add(currentEditedObject.getCopy(false));
                        currentStackToShowOnScreen.remove(i);
                        foundInCurrentScreenStack = 1;
                        break;
                    }
                }
                // otherwise recreate it (add it anew)
                if (foundInCurrentScreenStack == 1) {
                    // The redo entry itself, not a copy, becomes the live screen figure, and it is
                    // appended, so it is drawn last.
                    currentStackToShowOnScreen.add(currentEditedObject);
                } else {
                    currentEditedObject.getCopy(false);
                    currentStackToShowOnScreen.add(currentEditedObject.getCopy(false));
                    undoStack.add(currentEditedObject.getCopy(false));
                }
                //remove the stack from redo
                redoStack.remove(countCurrent - 1);
            }
        }

        FMSLog.v("IN arrays : =============================");
        for (int i = 0; i < redoStack.size(); i++) {
            FMSLog.v("redo =:" + redoStack.get(i).toString());
        }
        for (int i = 0; i < undoStack.size(); i++) {
            FMSLog.v("undoStack =:" + undoStack.get(i).toString());
        }
        for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
            FMSLog.v("currentStackToShowOnScreen =:" + currentStackToShowOnScreen.get(i).toString());
        }
        FMSLog.v("------ : =============================");


    }


    /**
     * Leaves the screen and saved lists untouched; saveAnnotationsDrawings calls it before
     * rebuilding those.
     */
    public void cleanHistory() {
        FMSLog.v("------ : =========cleanHistory====================");
        redoStack.clear();
        undoStack.clear();
    }

    public void cleanCurrent() {
        currentStackToShowOnScreen.clear();
    }

    public void cleanRedo() {
        redoStack.clear();
    }

    /**
     * compares the last saved page size with the new one and rescales all figures if both changed
     *
     * @param context
     * @param densityWidth
     * @param densityHeight
     * @return scale factors all coordinates are multiplied by, (1, 1) if unchanged
     */
    public PointF checkNeedToREcalculateCoordinates(Context context, int densityWidth, int densityHeight) {

        // Starting at 1 means an unchanged size returns (1, 1). Example: last 1080 x 1920 and now
        // 540 x 960 gives 2, inverted to 0.5 for each axis. If only one dimension changed, nothing
        // is rescaled.
        float newW = 1;
        float newH = 1;
        int width = CommandManagersHistory.getInstance(context).getWidth();
        int height = CommandManagersHistory.getInstance(context).getHeight();
        FMSLog.v("CM Last Command Manager w,h =" + id + "," + width + ", " + height);
        FMSLog.v("CM New w,h =" + id + "," + densityWidth + ", " + densityHeight);
        if (densityWidth != width && densityHeight != CommandManagersHistory.getInstance(context).getHeight()) {
            newW = (float) Math.max(width, densityWidth) / Math.min(width, densityWidth);
            if (densityWidth < width) {
                newW = 1 / newW;
            }
            newH = (float) Math.max(height, densityHeight) / Math.min(height, densityHeight);
            if (densityHeight < height) {
                newH = 1 / newH;
            }
            // Only the height factor is passed to the static DrawingObject.setAddPart.
            DrawingObject.setAddPart(newH);
            // All four lists are transformed, so undo, redo and saved states use the same
            // coordinates as the screen.
            if (this.currentStackToShowOnScreen != null) {
                synchronized (this.currentStackToShowOnScreen) {
                    for (DrawingObject object : this.currentStackToShowOnScreen) {
                        object.transform(newW, newH);
                    }
                }
            }

            if (this.redoStack != null) {
                synchronized (this.redoStack) {
                    for (DrawingObject object : this.redoStack) {
                        object.transform(newW, newH);
                    }
                }
            }

            if (this.undoStack != null) {
                synchronized (this.undoStack) {
                    for (DrawingObject object : this.undoStack) {
                        object.transform(newW, newH);
                    }
                }
            }

            if (this.savedInFileHistory != null) {
                synchronized (this.savedInFileHistory) {
                    for (DrawingObject object : this.savedInFileHistory) {
                        object.transform(newW, newH);
                    }
                }
            }


        }


        return new PointF(newW, newH);
    }

    public boolean getOnConfigChanged() {
        return onConfigChange;
    }

    public void setOnConfigChanged(boolean option) {
        this.onConfigChange = option;
    }

    /**
     * Never returns null: on an empty screen it returns a new anonymous DrawingObject that is in
     * none of the lists.
     */
    public DrawingObject getLastOne() {

        int length = currentStackToShowOnScreen.toArray().length;
        if (length > 0) {
            return currentStackToShowOnScreen.get(length - 1);
        } else {
            return new DrawingObject() {
            };
        }
    }

    /**
     * Returns the live screen list, not a copy, so changes made through it affect drawing and undo
     * lookups; saveAnnotationsDrawings copies it before writing.
     */
    public List<DrawingObject> getCurrentStack() {
        return this.currentStackToShowOnScreen;
    }


    /**
     * Appends rather than replaces, so earlier saved figures stay. The saved list keeps the given
     * instances while the screen gets copies, so editing on screen leaves the saved states intact
     * for undo.
     */
    public void setSavedHistoryStack(ArrayList<DrawingObject> in) {
        this.savedInFileHistory.addAll(in);
        for (int i = 0; i < in.size(); i++) {
            currentStackToShowOnScreen.add(in.get(i).getCopy(false));
        }

    }

    /**
     * Returns the last figure in screen order that contains the point, which is the one drawn on
     * top, or null if none does; edit modes are left unchanged.
     */
    public DrawingObject checkIfCanBeEditedAnyOne(int x, int y) {

        DrawingObject editedObject = null;
        if (currentStackToShowOnScreen.size() > 0) {
            synchronized (currentStackToShowOnScreen) {

                for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
                    if (currentStackToShowOnScreen.get(i).isInsideFigure(x, y)) {
                        editedObject = currentStackToShowOnScreen.get(i);
                        FMSLog.v("wanted to be edited #" + i + currentStackToShowOnScreen.get(i).toString());
                    }
                }
            }
        }
        return editedObject;
    }


    public void clearEditModeFromFigureIfOn() {
        for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
            currentStackToShowOnScreen.get(i).setEditableModeOn(false);
        }
    }

    /**
     * Stored as given, without getCopy, unlike addCommand; if the object passed is the one on
     * screen, later edits to it change this entry too.
     */
    public void addToUndoStackAction(DrawingObject action) {
        // A move or resize is a new action too, so it ends the current redo branch.
        this.redoStack.clear();
        undoStack.add(action);

    }

    /**
     * Matches by id. The undo entry is a getCopy(true) of the passed object, not of the screen
     * figure, and redo is cleared only when a match is found.
     */
    public void deleteFromStack(DrawingObject objectToDelete) {
        for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
            if (currentStackToShowOnScreen.get(i).getId() == objectToDelete.getId()) {
                FMSLog.v("remove " + currentStackToShowOnScreen.get(i).toString());
                undoStack.add(objectToDelete.getCopy(true));
                currentStackToShowOnScreen.remove(i);
                cleanRedo();
            }
        }
    }

    /**
     * Peeks without removing; null when the undo list is empty.
     */
    public DrawingObject getCurrFigureInUndoList() {
        DrawingObject res = null;
        if (undoStack.size() > 0) {
            res = undoStack.get(undoStack.size() - 1);
        }
        return res;
    }

    /**
     * Every figure sharing the given figure's id gets edit mode on and all others off, so
     * afterwards only that id is editable.
     */
    public void clearEditModeFromFigureExcept(DrawingObject object) {
        for (int i = 0; i < currentStackToShowOnScreen.size(); i++) {
            if (currentStackToShowOnScreen.get(i).getId() != object.getId()) {
                currentStackToShowOnScreen.get(i).setEditableModeOn(false);
            } else {
                currentStackToShowOnScreen.get(i).setEditableModeOn(true);
            }
        }

    }

}
