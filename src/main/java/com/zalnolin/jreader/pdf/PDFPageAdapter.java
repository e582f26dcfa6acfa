/*
 * Gives an AdapterView one PDFPageView per page index, with the page count taken from the render
 * manager. Page sizes are cached per position in one of two sparse arrays, chosen by
 * getDisplayPages. On a cache miss the view is blanked and an FMSThread measures the page in the
 * background. Its result is posted to the UI thread, which stores it in the cache and applies it
 * if the view still shows that page.
 */
package com.zalnolin.jreader.pdf;

import android.app.Activity;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalnolin.fmslib.FMSThread;

public class PDFPageAdapter extends BaseAdapter {
    private static final String TAG = "PDFPageAdapter";

    private final Activity activity;
    private PDFRenderManager core;
    /**
     * Keyed by page index. This array is used when getDisplayPages is 1, the other one for any
     * other value.
     */
    private final SparseArray<PointF> verticalPageSizes = new SparseArray<>();
    private final SparseArray<PointF> horizontalPageSizes = new SparseArray<>();
    private FMSThread sizingThread;

    public PDFPageAdapter(Activity activity, PDFRenderManager core){
        this.activity = activity;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setCore(PDFRenderManager core){
        this.core = core;
    }

    /**
     * Returns the size of page 0, or null until page 0 has been measured.
     */
    public PointF getVerticalPageSize(){
        return verticalPageSizes.get(0);
    }

    public PointF getHorizontalPageSize(){
        return horizontalPageSizes.get(0);
    }

    // Uses the cached page size if known; otherwise blanks the view and measures the page in the background.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PDFPageView pageView;
        if (convertView == null) // The first view gets created.
            pageView = new PDFPageView(activity, core, parent);
        else
            pageView = (PDFPageView)convertView;

        PointF pageSize;
        if (core.getDisplayPages() == 1)
            pageSize = verticalPageSizes.get(position);
        else
            pageSize = horizontalPageSizes.get(position);

        if (pageSize != null)
            pageView.setPage(position, pageSize);
        else {
            pageView.blank(position);
            // A local copy for the lambda, because pageView is assigned in two branches and so
            // cannot be captured.
            PDFPageView capturedView = pageView;

            // Each cache miss replaces this field, so it holds only the most recently started
            // thread.
            sizingThread = new FMSThread(() -> {
                PointF size = core.getPageSize(position);
                // A cancelled thread posts nothing, so no cache write or view update runs after
                // cancellation.
                if (!FMSThread.isCurrentThreadCancelled()) {
                    activity.runOnUiThread(() -> {
                        // runOnUiThread makes these writes happen on the UI thread.
                        if (core.getDisplayPages() == 1)
                            verticalPageSizes.put(position, size);
                        else
                            horizontalPageSizes.put(position, size);
                        // The view may have been recycled for another position while the size was
                        // being measured; this check keeps a stale size off it.
                        if (capturedView.getPage() == position) {
                            capturedView.setPage(position, size);
                        }
                    });
                }
            });
            sizingThread.start();
        }

        return pageView;
    }

    public void onDestroy(){
        Log.v(TAG, "onDestroy");
        // Cancels only the thread held in sizingThread; threads started earlier keep their own
        // cancellation state.
        if (sizingThread != null)
            sizingThread.cancel();
    }

}
