/*
 * Wraps Android's PdfRenderer over a read-only file descriptor and keeps at most one page open,
 * closing the previous page before opening the next. Each drawing method is synchronized and
 * follows the same steps. It returns null if the state is destroyed (2) or the page index is out
 * of range. Otherwise it sets the state to rendering (1), opens the page, renders into a bitmap
 * and sets the state back to idle (0). Out-of-memory errors go to an optional listener and produce
 * null. onDestroy marks the manager destroyed at once and closes the renderer and descriptor a
 * second later on a Handler.
 */
package com.zalnolin.jreader.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.PdfRenderer.Page;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

public class PDFRenderManager {

    private static final String TAG = "PDFRenderManager";

    private final String mFileName;
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private ParcelFileDescriptor mFileDescriptor;
    private PdfStateController mStateControl;
    /**
     * Null when the one-argument constructor is used; out-of-memory errors are then only logged.
     */
    private iCatchOutOfMemory catchOutOfMemoryListener;

    public PDFRenderManager(String fileName,
                            iCatchOutOfMemory listener) throws Exception {
        mFileName = fileName;
        this.catchOutOfMemoryListener = listener;
        openRenderer(mFileName);
        mStateControl = PdfStateController.createInstance();
    }

    /**
     * Constructor.
     */
    public PDFRenderManager(String fileName) throws Exception {
        mFileName = fileName;
        openRenderer(mFileName);
        mStateControl = PdfStateController.createInstance();
    }

    /**
     * Open a file for reading.
     */
    private void openRenderer(String path)
            throws Exception {
        File file = new File(path);

        // A missing path throws a plain Exception naming the path. A file that exists but is not a
        // valid PDF fails inside PdfRenderer's constructor instead.
        if (file.exists()){
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        }else
            throw new Exception("Failed to open " + path);
    }

    public String getFileName() {
        return mFileName;
    }

    public synchronized int countPages() {
        return mPdfRenderer.getPageCount();
    }

    public boolean needsPassword() {
        return false;
    }

    /**
     * Reuses the open page when the index matches, so calling getPageSize(3) twice opens page 3
     * only once. It does not look at the destroyed state.
     */
    public synchronized PointF getPageSize(int page){
        if (mCurrentPage == null || mCurrentPage.getIndex() != page){
            gotoPage(page);
        }
        return new PointF(mCurrentPage.getWidth(), mCurrentPage.getHeight());
    }

    public int getDisplayPages() {
        return 1;
    }

    /**
     * Go to a particular page in this document.
     */
    private synchronized void gotoPage(int page){
        Log.v(TAG, "gotoPage State"+ mStateControl.getState());
        // PdfRenderer allows only one open page and openPage throws if another is still open, so
        // the current page is closed first.
        if (null != mCurrentPage) {
            mCurrentPage.close();
            mCurrentPage = null;
        }
        mCurrentPage = mPdfRenderer.openPage(page);
    }

    /**
     * Draw the part (sw, sh, dw, dh) of the pdf page, rendered at size sx by sy, into a new bitmap
     * of size dw by dh. The whole page is (0, 0, sx, sy).
     */
    public synchronized Bitmap drawPage(int page, int sx, int sy, int sw, int sh, int dw, int dh) {
        // State 2: destroyed.
        if (mStateControl.getState() == 2) {
            return null;
        }
        // An index at or past the page count returns null, for example page 10 of a 10-page
        // document.
        if (mPdfRenderer.getPageCount() <= page) {
            return null;
        }
        // State 1: rendering.
        mStateControl.setState(1);

        gotoPage(page);
        Canvas canvas = null;
        try {
            // The bitmap has the output size dw by dh, not the full rendered size sx by sy.
            Bitmap bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            canvas.drawColor(Color.WHITE);
            Matrix matrix = new Matrix();
            // Scales page units to the sx by sy render size. For a page 612 wide and sx 1224, the
            // x scale is 2.
            matrix.setScale(sx / (float) mCurrentPage.getWidth(), sy / (float) mCurrentPage.getHeight());
            // Moves the point (sw, sh) of the scaled page to the bitmap origin, so with sw 100 the
            // bitmap shows scaled x from 100 to 100 + dw.
            matrix.postTranslate(-sw, -sh);
            // The bitmap is filled with white first, so page areas the renderer leaves transparent
            // come out white.
            mCurrentPage.render(bitmap, null, matrix, Page.RENDER_MODE_FOR_DISPLAY);

            canvas.drawBitmap(bitmap, 0, 0, null);
            // State 0: idle.
            mStateControl.setState(0);
            return bitmap;

        }catch (OutOfMemoryError e){
            // The error can come from allocating the bitmap or from rendering; canvas is still
            // null if the allocation failed.
            Log.e(TAG, "draw page " + page + "failed", e);
            if (null != catchOutOfMemoryListener){
                catchOutOfMemoryListener.catchOutOfMemoryException(page);
            }
            System.gc();
            if (null != canvas){
                canvas.drawColor(Color.TRANSPARENT);
            }
            // Goes back to idle so the state does not stay at rendering after a failure.
            mStateControl.setState(0);
            return null;
        }
    }

    /**
     * Draw pdf page into a new bitmap of size sx by sy, using the given render mode.
     */
    public synchronized Bitmap drawPage(int mode, int page, int sx, int sy, int sw, int sh, int dw, int dh) {
        // A second version that renders the whole page into an sx by sy bitmap; with a null matrix
        // the page is scaled to fill it. mode must be one of PdfRenderer's render modes.
        if (mStateControl.getState() == 2) {
            return null;
        }
        if (mPdfRenderer.getPageCount() <= page) {
            return null;
        }
        mStateControl.setState(1);

        gotoPage(page);
        Canvas canvas = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            canvas.drawColor(Color.WHITE);
            mCurrentPage.render(bitmap, null, null, mode);

            canvas.drawBitmap(bitmap, 0, 0, null);
            mStateControl.setState(0);
            return bitmap;

        }catch (OutOfMemoryError e){
            Log.e(TAG, "draw page " + page + "failed", e);
            if (null != catchOutOfMemoryListener){
                catchOutOfMemoryListener.catchOutOfMemoryException(page);
            }
            System.gc();
            if (null != canvas){
                canvas.drawColor(Color.TRANSPARENT);
            }
            mStateControl.setState(0);
            return null;
        }

    }

    /**
     * Renders into the caller's bitmap and returns that same bitmap, with the whole page stretched
     * to fill it. On an out-of-memory error the bitmap may be left cleared to transparent.
     */
    public synchronized Bitmap drawPage(int page, Bitmap bitmap, int dw, int dh) {
        if (mStateControl.getState() == 2) {
            return null;
        }
        if (mPdfRenderer.getPageCount() <= page) {
            return null;
        }
        mStateControl.setState(1);

        gotoPage(page);

        Canvas canvas = null;
        try {
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            mCurrentPage.render(bitmap, null, null, Page.RENDER_MODE_FOR_DISPLAY);
            canvas.drawBitmap(bitmap, 0, 0, null);
            mStateControl.setState(0);
            return bitmap;
        }catch (OutOfMemoryError e){
            Log.e(TAG, "draw page " + page + "failed", e);
            if (null != catchOutOfMemoryListener){
                catchOutOfMemoryListener.catchOutOfMemoryException(page);
            }
            System.gc();
            if (null != canvas){
                canvas.drawColor(Color.TRANSPARENT);
            }
            mStateControl.setState(0);
            return null;
        }
    }

    /**
     * Update pdf page. Does not render anything and always returns null.
     */
    public synchronized Bitmap updatePage(BitmapHolder bitmapHolder, int page, int sx, int sy, int sw, int sh, int dw, int dh) {
        if (mStateControl.getState() == 2) {
            return null;
        }
        mStateControl.setState(1);

        mStateControl.setState(0);
        return null;
    }

    /**
     * On destroy.
     */
    public synchronized void onDestroy() {
        Log.v(TAG, "destroy pdf core, state "+ mStateControl.getState());
        // onDestroy is synchronized, so it waits for a draw in progress to finish, and any draw
        // that starts afterwards returns null.
        mStateControl.setState(2);
        // The no-argument Handler binds to the calling thread's Looper, so onDestroy must be
        // called on a thread that has one, such as the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            System.gc();
            closeRenderer();
        }, 1000);
    }

    /**
     * Close a PDF renderer.
     */
    private void closeRenderer() {
        // The page is closed before the renderer, since PdfRenderer refuses to close while a page
        // is open. Any exception here is logged and swallowed.
        try {
            if (null != mCurrentPage) {
                mCurrentPage.close();
                mCurrentPage = null;
            }
            mPdfRenderer.close();
            mFileDescriptor.close();

        }catch (Exception e){
            Log.v(TAG, "pdf core, destroy throw exception "+ e.getMessage());
        }
    }

    /**
     * Receives the index of the page whose render ran out of memory. It is called on the rendering
     * thread while the manager's lock is held.
     */
    public interface iCatchOutOfMemory {
        void catchOutOfMemoryException(int page);
    }

}
