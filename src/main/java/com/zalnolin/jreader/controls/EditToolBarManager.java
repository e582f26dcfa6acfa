/*
 * Keeps one shared manager that owns the PDF editing toolbar and editing flags, and flattens saved
 * annotations into a shareable PDF. getInstance builds it from the first caller's context, which
 * must be an Activity, and destroy drops it. createToolbar must run before changeEditingMode,
 * which uses the toolbar. mergeAnnotationsToPdf renders each page, swaps in an annotated image
 * when one exists for that page, and writes the result to the path getMergedPdfPath reports.
 */
package com.zalnolin.jreader.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.pdf.PdfDocument;
import android.view.View;

import com.zalnolin.jreader.editingTools.AnnotationMaster;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.pdf.PDFRenderManager;

import java.io.File;
import java.io.FileOutputStream;

public class EditToolBarManager {
    private final String mergedFileName = "Merged.pdf";
    /**
     * Static, so it keeps the Activity passed on first creation until destroy clears it.
     */
    private static EditToolBarManager instance = null;
    private       boolean pdfEditingModeOn = false;
    private       boolean enableEditing = false;
    private       EditToolBarController toolbar;
    /**
     * Base folder for documents; mergeAnnotationsToPdf reads page annotations from its
     * "annotations" subfolder, so setDocumentsFolderPath also moves that lookup.
     */
    private       String pathToCache;
    private final Activity activity;
    public static EditToolBarManager getInstance(final Context context){
        if (instance == null) {
            // Later calls ignore their context and return this same object.
            instance =new EditToolBarManager((Activity) context);
        }
        return instance;
    }
    public void destroy(){
        instance = null;
    }
    public EditToolBarController getEditToolBar() {
        return toolbar;
    }
    public boolean isPdfEditingModeOn(){
        return pdfEditingModeOn;
    }

    public void setEnableEditing(boolean val){
        enableEditing = val;
    }
    public EditToolBarManager(Activity activity){
        this.activity = activity;
        pathToCache = new File(activity.getFilesDir(), "Cache").getAbsolutePath();
    }

    public File getDocumentsFolderPath(){
        // mkdir makes only the last folder level, so the parent of pathToCache must already exist.
        if (!new File(pathToCache).exists()){
            new File(pathToCache).mkdir();
        }
        return new File(pathToCache);
    }
    public void setDocumentsFolderPath(String path){
        pathToCache = path;
    }

    public boolean isEnableEditingAllowed(){
        return enableEditing;
    }
    /**
     * Toggles the flag and the toolbar tools together and returns the new state, where true means
     * editing is now on.
     */
    public boolean changeEditingMode(){
        if (pdfEditingModeOn){
            pdfEditingModeOn = false;
            toolbar.hideVisibleEditingTools();
        }else{
            pdfEditingModeOn = true;
            toolbar.setVisibleEditingTools();
        }
        return pdfEditingModeOn;
    }

    public EditToolBarController createToolbar(EditToolBarController.OnCloseEditMode listener, View anchor){
        toolbar = new EditToolBarController(activity, listener,anchor);
        return toolbar;
    }
    public String getMergedPdfPath(){
        return getShareableDir() + "/" + mergedFileName;
    }
    public String getShareableDir() {
        return  activity.getCacheDir() + "/shareable";
    }

    public boolean mergeAnnotationsToPdf(PDFRenderManager docM, PointF point){
        boolean feedBack = false;
        // Every page of the merged PDF gets this one size, and each page bitmap is rendered at it.
        int width = CommandManagersHistory.getInstance(activity).getWidth();
        int height = CommandManagersHistory.getInstance(activity).getHeight();
        try {
            PdfDocument document = new PdfDocument();
            // create a page info
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, docM.countPages()).create();

            Canvas canvas;
            Bitmap bitmap;
            for (int pageIndex = 0; pageIndex < docM.countPages(); pageIndex++) {
                PdfDocument.Page page = document.startPage(pageInfo);
                canvas = page.getCanvas();

                bitmap = docM.drawPage(2, pageIndex, width, height, 0, 0, 0, 0);
                // Annotation lookup uses 1-based page numbers, so for a 3-page document indexes 0,
                // 1 and 2 ask for pages 1, 2 and 3. The returned file replaces the plain render
                // only if it exists.
                String path =  AnnotationMaster.addAnnotationToPageFromHistory(new File(pathToCache + "/annotations/"), pageIndex+1, bitmap);
                if (new File(path).exists()) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig =  Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile( path, opt);
                }
                canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
                document.finishPage(page);
            }
            // write the document content
            File file = createFileInDir();
            try {
                document.writeTo(new FileOutputStream(file));
                // Set only after the write succeeds, so a failure anywhere leaves the result
                // false.
                feedBack = true;
            } catch (Exception e) {

            }
            // close the document
            document.close();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return  feedBack;
    }
    public File createFileInDir(){
        // The shareable folder is recreated on each merge, and the PDF file itself is created when
        // mergeAnnotationsToPdf opens a stream on the returned File.
        File dir = new File(getShareableDir());
        if (dir.exists()){
            dir.delete();
        }
        dir.mkdirs();
        return new File(dir, mergedFileName);
    }
}
