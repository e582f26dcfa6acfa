/*
 * Stores and restores one page's annotation figures as two Java-serialized files: a list of
 * DrawingObject figures and a two-element list holding the width and height they were drawn at. An
 * instance is bound to one page's file pair under an "annotations" folder. Saving takes the
 * on-screen figures from a CommandManager and then resets that manager's lists. Loading rescales
 * the figures from the stored size to the current one. The two static methods read the pair named
 * with pageNumber - 1 from a folder given directly and render the figures into a PNG, either on a
 * blank bitmap or over a supplied page bitmap.
 */
package com.zalnolin.jreader.editingTools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zalnolin.jreader.editingTools.controls.CommandManager;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AnnotationMaster {

    /**
     * Full path of the serialized figure list, e.g. <dir>/annotations/3annotationsObjects.ser for
     * page number 3; set once in the constructor.
     */
    final String drawingsHistoryPAth;
    final String infoAnnotationsPath;

    /**
     * Only the last folder level is created; if path itself is missing mkdir fails quietly and the
     * paths are built anyway. The page number is used as given, while the static methods subtract
     * one before building the same names.
     */
    public AnnotationMaster(String path, int pageNumber) {
        File dir = new File(path + "/annotations");
        if (!dir.exists()) {
            dir.mkdir();
        }

        drawingsHistoryPAth = dir.getAbsolutePath() + "/" + pageNumber + "annotationsObjects.ser";
        infoAnnotationsPath = dir.getAbsolutePath() + "/" + pageNumber + "annotationsInfo.ser";
    }

    /**
     * With page 1 this reads 0annotationsInfo.ser and 0annotationsObjects.ser from path and writes
     * 0annotations.png there, on a transparent bitmap of the stored width and height. Figures are
     * drawn at ratio 1, so their stored coordinates are used unchanged. The PNG path is returned
     * even when a file is missing, a list is empty or reading fails; in those cases this call
     * writes no PNG.
     */
    public static String createBitmapFromHistory(File path, int pageNumber) {
        String pathForFileBitmap = path + "/" + (pageNumber - 1) + "annotations.png";
        File fileInfo = new File(path + "/" + (pageNumber - 1) + "annotationsInfo.ser");
        File fileObjects = new File(path + "/" + (pageNumber - 1) + "annotationsObjects.ser");

        try {
            if (fileInfo.exists() && fileObjects.exists()) {

                FileInputStream fileInput = new FileInputStream(fileInfo);
                ObjectInputStream inputStream = new ObjectInputStream(fileInput);
                ArrayList<Integer> arrayInfo = (ArrayList<Integer>) inputStream.readObject();
                inputStream.close();

                FileInputStream fileObject = new FileInputStream(fileObjects);
                ObjectInputStream inputStreamOebjects = new ObjectInputStream(fileObject);
                ArrayList<DrawingObject> objects = (ArrayList<DrawingObject>) inputStreamOebjects.readObject();
                inputStreamOebjects.close();

                // Needs at least two size entries and one figure; otherwise nothing is drawn or
                // written.
                if (arrayInfo.size() > 1 && objects.size() > 0) {
                    Bitmap pageBitmap = Bitmap.createBitmap(arrayInfo.get(0), arrayInfo.get(1),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(pageBitmap);
                    canvas.drawBitmap(pageBitmap, 0, 0, new Paint());
                    if (objects.size() > 0) {
                        synchronized (objects) {
                            for (DrawingObject object : objects) {
                                object.draw(canvas, 1f);
                            }
                        }
                    }

                    FileOutputStream fileOutputStream;
                    fileOutputStream = new FileOutputStream(new File(pathForFileBitmap));
                    pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathForFileBitmap;
    }


    /**
     * Draws the saved figures over pageBitmap itself and saves the result as
     * <n-1>page_with_annotations.png in path. The stored size is only checked for having two
     * entries and is not used to scale, so figures land at their saved coordinates whatever the
     * bitmap's size. The Canvas needs a mutable bitmap; the IllegalStateException from an
     * immutable one is caught below like any other failure, and the path is still returned.
     */
    public static String addAnnotationToPageFromHistory(File path, int pageNumber, Bitmap pageBitmap) {
        String pathForFileBitmap = path + "/" + (pageNumber - 1) + "page_with_annotations.png";
        File fileInfo = new File(path + "/" + (pageNumber - 1) + "annotationsInfo.ser");
        File fileObjects = new File(path + "/" + (pageNumber - 1) + "annotationsObjects.ser");

        try {
            // If saved objects exist for this page, draw them onto the given bitmap.
            if (fileInfo.exists() && fileObjects.exists()) {

                FileInputStream fileInput = new FileInputStream(fileInfo);
                ObjectInputStream inputStream = new ObjectInputStream(fileInput);
                ArrayList<Integer> arrayInfo = (ArrayList<Integer>) inputStream.readObject();
                inputStream.close();

                FileInputStream fileObject = new FileInputStream(fileObjects);
                ObjectInputStream inputStreamOebjects = new ObjectInputStream(fileObject);
                ArrayList<DrawingObject> objects = (ArrayList<DrawingObject>) inputStreamOebjects.readObject();
                inputStreamOebjects.close();

                if (arrayInfo.size() > 1 && objects.size() > 0) {
                    Canvas canvas = new Canvas(pageBitmap);
                    canvas.drawBitmap(pageBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                    if (objects.size() > 0) {
                        synchronized (objects) {
                            for (DrawingObject object : objects) {
                                object.draw(canvas, 1f);
                            }
                        }
                    }

                    FileOutputStream fileOutputStream;
                    fileOutputStream = new FileOutputStream(new File(pathForFileBitmap));
                    pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathForFileBitmap;
    }


    /**
     * True only when both files exist, although getAnnotationDrawings can still load figures when
     * only the figure file is present.
     */
    public boolean isAnnotationExists() {
        File fileInfo = new File(drawingsHistoryPAth);
        File fileObjects = new File(infoAnnotationsPath);
        return fileInfo.exists() && fileObjects.exists();
    }


    /**
     * Returns an empty list when the figure file is missing or cannot be read. When the size file
     * also exists, figures are scaled in place from the saved size to width x height. If the
     * figures load but the size file fails, the unscaled figures are still returned, because the
     * exception is caught after the assignment.
     */
    public ArrayList<DrawingObject> getAnnotationDrawings(int width, int height) {

        ArrayList<DrawingObject> objects = new ArrayList<>();

        try {
            File fileObjects = new File(drawingsHistoryPAth);

            if (fileObjects.exists()) {
                FileInputStream fileObject = new FileInputStream(drawingsHistoryPAth);
                ObjectInputStream inputStreamOebjects = new ObjectInputStream(fileObject);
                objects = (ArrayList<DrawingObject>) inputStreamOebjects.readObject();
                inputStreamOebjects.close();

                File fileInfo = new File(infoAnnotationsPath);
                if (fileInfo.exists()) {
                    FileInputStream fileInput = new FileInputStream(infoAnnotationsPath);
                    ObjectInputStream inputStream = new ObjectInputStream(fileInput);
                    ArrayList<Integer> arrayInfo = (ArrayList<Integer>) inputStream.readObject();
                    inputStream.close();
                    checkIfNeedToRecalculateHistoryCoordinates(objects, arrayInfo, width, height);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return objects;
    }

    /**
     * Overwrites both files for this page with what is on screen now, then drops undo and redo, so
     * changes made before the save cannot be undone afterwards. The saved figures become what undo
     * falls back to, as figures loaded from the files are, and copies of them stay on screen.
     */
    public void saveAnnotationsDrawings(CommandManager commandManager, int width, int height) {
        // The manager's lists are reset only after both files are written, so a write failure
        // leaves them as they were.
        try {
            // Edit mode is switched off first, so no figure is written in its edit state.
            commandManager.clearEditModeFromFigureIfOn();

            // A new list holds the same figure instances; setSavedHistoryStack later keeps these
            // instances as the saved baseline.
            ArrayList<DrawingObject> objectsToSave = new ArrayList<>();
            objectsToSave.addAll(commandManager.getCurrentStack());
            for (int i = 0; i < commandManager.getCurrentStack().size(); i++) {
                objectsToSave.get(i).toString();
            }
            FileOutputStream fileOutputStream;
            fileOutputStream = new FileOutputStream(new File(drawingsHistoryPAth));
            ObjectOutputStream os = new ObjectOutputStream(fileOutputStream);
            os.writeObject(objectsToSave);
            os.close();

            // pack arry of like here [width, height]
            ArrayList<Integer> arrayInfo = new ArrayList<Integer>();
            arrayInfo.add(width);
            arrayInfo.add(height);

            // add default real page sizes from which text size is calculated. in next loadings it will be used to recalculate coordinates
            fileOutputStream = new FileOutputStream(new File(infoAnnotationsPath));
            os = new ObjectOutputStream(fileOutputStream);
            os.writeObject(arrayInfo);
            os.close();

            // Order matters: the screen list must be emptied before setSavedHistoryStack appends
            // copies of the saved figures to it, or every figure would appear twice.
            commandManager.cleanHistory();
            commandManager.cleanCurrent();
            commandManager.setSavedHistoryStack(objectsToSave);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Transforms every figure in place and returns true only when width and height both differ
     * from the saved pair. Each factor is current over saved, built as larger over smaller and
     * inverted when shrinking. Saved 800 x 1200 with current 400 x 600 gives 2, then 0.5 for both;
     * current 1000 x 1500 gives 1.25. arrayInfo needs at least two entries, and a zero size on
     * either side gives an infinite or zero factor.
     */
    public boolean checkIfNeedToRecalculateHistoryCoordinates(ArrayList<DrawingObject> objects, ArrayList<Integer> arrayInfo, int densityWidth, int densityHeight) {
        float newW = 0;
        float newH = 0;
        int roomWidth = arrayInfo.get(0);
        int roomHirign = arrayInfo.get(1);

        if (densityWidth != roomWidth && densityHeight != roomHirign) {
            newW = (float) Math.max(roomWidth, densityWidth) / Math.min(roomWidth, densityWidth);
            if (densityWidth < roomWidth) {
                newW = 1 / newW;
            }
            newH = (float) Math.max(roomHirign, densityHeight) / Math.min(roomHirign, densityHeight);
            if (densityHeight < roomHirign) {
                newH = 1 / newH;
            }

            if (objects != null) {
                synchronized (objects) {
                    for (DrawingObject object : objects) {
                        object.transform(newW, newH);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * File.delete signals failure by returning false, which is ignored, so missing files are not
     * an error; the annotations folder is kept.
     */
    public void deleteFiles(){
        try{
            File fileHistoryObjects = new File(drawingsHistoryPAth);
            fileHistoryObjects.delete();
            File fileHistory = new File(infoAnnotationsPath);
            fileHistory.delete();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
