/*
 * Binds one framed thumbnail per page of the render manager's document into a RecyclerView.
 * Binding a page that has no cached bitmap queues one render on a single background thread. The
 * finished bitmap is stored on the UI thread and the item is rebound. After destroy the executor
 * is shut down, the item count drops to zero, and late results are recycled instead of cached.
 */
package com.zalnolin.jreader.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thumbnail strip: one small image per page, drawn off the UI thread and kept until destroy.
 * The page being viewed is framed, and a tap reports the page's index.
 */
public class PDFPreviewPagerAdapter extends RecyclerView.Adapter<PDFPreviewPagerAdapter.PreviewHolder> {
    private static final int THUMB_HEIGHT_DP = 96;
    private static final int FRAME_COLOR = Color.rgb(255, 140, 0);

    private final Activity activity;
    private final PDFRenderManager core;
    private final OnPreviewClickListener listener;
    private final SparseArray<Bitmap> thumbnails = new SparseArray<>();
    /**
     * Set when a render is queued and cleared if the render yields null; it stops a rebind from
     * queueing the same page twice.
     */
    private final SparseBooleanArray requested = new SparseBooleanArray();
    private final ExecutorService renderer = Executors.newSingleThreadExecutor();
    private final int thumbHeight;
    private int currentlyViewing = 0;
    private RecyclerView recyclerView;

    public interface OnPreviewClickListener {
        void onPreviewClick(int index);
    }

    public PDFPreviewPagerAdapter(Activity activity, PDFRenderManager core, OnPreviewClickListener listener) {
        this.activity = activity;
        this.core = core;
        this.listener = listener;
        // 96 dp in pixels: on a density-2 screen the thumbnails are 192 px high.
        thumbHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_HEIGHT_DP,
                activity.getResources().getDisplayMetrics());
    }

    static class PreviewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView label;

        PreviewHolder(FrameLayout frame, ImageView image, TextView label) {
            super(frame);
            this.image = image;
            this.label = label;
        }
    }

    @NonNull
    @Override
    public PreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(activity);
        // The padding shows the item background as the frame; a 192 px height gives 12 px.
        int pad = thumbHeight / 16;
        frame.setPadding(pad, pad, pad, pad);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.WHITE);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, thumbHeight));
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(Color.DKGRAY);
        frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new PreviewHolder(frame, image, label);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewHolder holder, int position) {
        holder.label.setText(String.valueOf(position + 1));
        holder.itemView.setBackgroundColor(position == currentlyViewing ? FRAME_COLOR : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> {
            // Reads the position at click time, since the holder may have been rebound or moved
            // after this listener was set.
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && listener != null)
                listener.onPreviewClick(index);
        });
        Bitmap thumbnail = thumbnails.get(position);
        holder.image.setImageBitmap(thumbnail);
        // Keeps an unrendered item three quarters as wide as it is high, so the strip has its
        // width before thumbnails arrive.
        holder.image.setMinimumWidth(thumbHeight * 3 / 4);
        // A pending or finished render blocks a second request, and a shut-down executor would
        // throw RejectedExecutionException on execute.
        if (thumbnail == null && !requested.get(position) && !renderer.isShutdown()) {
            requested.put(position, true);
            renderer.execute(() -> drawThumbnail(position));
        }
    }

    /** Runs on the render thread; the result is shown through the UI thread. */
    private void drawThumbnail(int position) {
        PointF size = core.getPageSize(position);
        int height = thumbHeight;
        // Follows the page's aspect ratio: a 600 x 800 page at height 192 gives width 144, and max
        // keeps a very tall page from getting width 0.
        int width = Math.max(1, (int) (size.x * height / size.y));
        Bitmap bitmap = core.drawPage(position, width, height, 0, 0, width, height);
        if (bitmap == null) {
            // Done on the UI thread like every other access to requested, and the next bind of
            // this position tries again.
            activity.runOnUiThread(() -> requested.delete(position));
            return;
        }
        activity.runOnUiThread(() -> {
            // If destroy ran meanwhile, its recycling loop has already passed, so this bitmap is
            // recycled here instead of cached.
            if (renderer.isShutdown()) {
                bitmap.recycle();
                return;
            }
            thumbnails.put(position, bitmap);
            notifyItemChanged(position);
        });
    }

    @Override
    public int getItemCount() {
        // Zero after destroy, so no item binds against the shut-down renderer.
        return renderer.isShutdown() ? 0 : core.countPages();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    /** Frames the thumbnail of the page at pageIndex and scrolls the strip to it. */
    public void setCurrentlyViewing(int pageIndex) {
        // Both the old and the new item are rebound so the frame moves; when they are equal, that
        // item is rebound twice.
        int previous = currentlyViewing;
        currentlyViewing = pageIndex;
        notifyItemChanged(previous);
        notifyItemChanged(pageIndex);
        if (recyclerView != null)
            recyclerView.scrollToPosition(pageIndex);
    }

    /** Stops drawing and frees the thumbnails. */
    public void destroy() {
        // shutdownNow drops queued renders and tries to interrupt the running one; a result that
        // still arrives is recycled by the UI check.
        renderer.shutdownNow();
        for (int i = 0; i < thumbnails.size(); i++)
            thumbnails.valueAt(i).recycle();
        thumbnails.clear();
    }
}
