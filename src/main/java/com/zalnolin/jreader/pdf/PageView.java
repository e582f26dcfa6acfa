/*
 * Shows one document page as a stack of child views. These are a full-page bitmap fitted to the
 * parent, a sharper patch over only the visible part when the view is zoomed, a busy spinner shown
 * after a short delay, and, when editing is allowed, an overlay holding a drawing surface and a
 * text layer. Subclasses render through drawPage on FMSThread workers, and results come back
 * through a Handler, where a cancelled or superseded job is dropped. mSize is set by setPage, or
 * from the parent size in blank and releaseResources, and is read by onMeasure, addHq and
 * onSizeChange. The editing overlay is raised after each image change so the bitmaps never cover
 * it.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.DrawingSurface;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;

public abstract class PageView extends ViewGroup {
    private static final String TAG = "PageView";
    private final Context mContext;
    protected int mPageNumber;
    protected Point mSize;
    /**
     * Factor from page units to view pixels, taken as the smaller of the width and height ratios
     * so the whole page fits the parent.
     */
    protected float mSourceScale;

    private ImageView mEntire;
    private FMSThread mDrawEntire;

    /**
     * Patch rectangle in view-local pixels, set together with mPatchViewSize when a patch job
     * finishes; both are null while no patch is shown.
     */
    private Rect mPatchArea;
    /**
     * View size the patch was rendered for; onLayout drops the patch when the laid-out size
     * differs.
     */
    private Point mPatchViewSize;
    private ImageView mPatch;
    private FMSThread mDrawPatch;
    private ProgressBar mBusyIndicator;
    /**
     * Last page passed to setPage; unlike mPageNumber it is not changed by blank or
     * releaseResources.
     */
    private int page;
    /**
     * Bound to the thread that builds the view, so every post from a render thread runs there.
     */
    private final Handler mHandler = new Handler();
    private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
    private boolean isDestroyed=false;

    private static final int PROGRESS_DIALOG_DELAY = 200;
    protected DrawingSurface pdfEditingLayer;

    private final BitmapHolder mEntireBmh;
    /**
     * Replaced by a new holder on each complete patch redraw; a finished patch job applies its
     * bitmap only if its holder is still this one.
     */
    private BitmapHolder mPatchBmh;
    private RelativeLayout rlForEdittextDrawing;

    /**
     * Renders the page scaled to sizeX by sizeY and returns only the window starting at patchX,
     * patchY with the given width and height; it is called on worker threads, with a window equal
     * to the full size for the whole page.
     */
    protected abstract Bitmap drawPage(int sizeX, int sizeY,
                                       int patchX, int patchY, int patchWidth, int patchHeight);

    protected abstract Bitmap updatePage(BitmapHolder h, int sizeX, int sizeY,
                                         int patchX, int patchY, int patchWidth, int patchHeight);

    /**
     * When set, parent sizes are read live from this view; otherwise the fixed mParentSize is
     * used.
     */
    ViewGroup mParent;
    private Point mParentSize;
    private RelativeLayout rEditingLayout;

    private int parentWidth() {
        return mParent != null ? mParent.getWidth() : mParentSize.x;
    }

    private int parentHeight() {
        return mParent != null ? mParent.getHeight() : mParentSize.y;
    }

    public PageView(Context c, Point parentSize) {
        super(c);
        mContext = c;
        mParentSize = parentSize;
        setBackgroundColor(BACKGROUND_COLOR);
        setBackgroundResource(R.drawable.shadow_border);
        mEntireBmh = new BitmapHolder();
        mPatchBmh = new BitmapHolder();
    }

    public PageView(Context c, ViewGroup mParent) {
        super(c);
        mContext = c;
        this.mParent = mParent;
        setBackgroundColor(BACKGROUND_COLOR);
        setBackgroundResource(R.drawable.shadow_border);
        mEntireBmh = new BitmapHolder();
        mPatchBmh = new BitmapHolder();
        if (rEditingLayout != null) {
            rEditingLayout = null;
        }

    }

    public DrawingSurface getPdfEditingSurface() {
        return pdfEditingLayer;
    }

    /**
     * Cancels both render jobs, recycles the bitmaps shown by the two image views and removes the
     * spinner, while the image views stay as children for a later setPage. Clearing the views
     * right after recycling keeps them from drawing a recycled bitmap.
     */
    public void releaseResources() {
        if (mDrawEntire != null) {
            mDrawEntire.cancel();
            mDrawEntire = null;
        }

        if (mDrawPatch != null) {
            mDrawPatch.cancel();
            mDrawPatch = null;
        }

        mPageNumber = 0;
        // This fallback reads the parent size given to the constructor.
        if (mSize == null)
            mSize = new Point(parentWidth(), parentHeight());

        if (mEntire != null) {
            Drawable mdraw = mEntire.getDrawable();
            if (mdraw instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) mdraw).getBitmap();
                if (b != null)
                    b.recycle();
            }
            mEntire.setImageBitmap(null);
        }

        if (mPatch != null) {
            Drawable mdraw = mPatch.getDrawable();
            if (mdraw instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) mdraw).getBitmap();
                if (b != null)
                    b.recycle();
            }
            mPatch.setImageBitmap(null);
        }

        if (mBusyIndicator != null) {
            removeView(mBusyIndicator);
            mBusyIndicator = null;
        }
    }

    /**
     * Shows an empty page with a spinner at once and starts no render; bitmaps are only detached,
     * not recycled.
     */
    public void blank(int page) {
        if (mDrawEntire != null) {
            mDrawEntire.cancel();
            mDrawEntire = null;
        }

        if (mDrawPatch != null) {
            mDrawPatch.cancel();
            mDrawPatch = null;
        }
        mPageNumber = page;
        if (mSize == null)
            mSize = new Point(parentWidth(), parentHeight());

        if (mEntire != null) {
            mEntire.setImageBitmap(null);
        }

        if (mPatch != null) {
            mPatch.setImageBitmap(null);
        }

        if (mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(mContext);
            mBusyIndicator.setIndeterminate(true);
            mBusyIndicator.setBackgroundResource(R.drawable.pdfreader_busy);
            addView(mBusyIndicator);
        }
    }

    /**
     * Page size in page units from the last setPage; onSizeChange refits from it and does nothing
     * while it is null.
     */
    private PointF originalSize = null;

    /**
     * Fits the page to the parent, sets up the editing overlay and starts a full-page render.
     * Example: parent 1080x1920 and page 612x792 give scale min(1.7647, 2.4242) = 1.7647, so mSize
     * is (1080, 1397) after truncating 1397.6.
     */
    public void setPage(final int documentPage, PointF parentSize) {
        page=documentPage;
        originalSize = new PointF(parentSize.x, parentSize.y);
        final int page = documentPage;

        // A destroyed view still records the page and size but starts no render.
        if (isDestroyed) {
            return;
        }
        // Cancelling the previous render makes its posted result see isCancelled and skip, so an
        // older page cannot replace this one.
        if (mDrawEntire != null) {
            mDrawEntire.cancel();
            mDrawEntire = null;
        }

        mPageNumber = page;

        // The image view is created once and added as a child 300 ms later through the handler.
        if (mEntire == null) {
            mEntire = new OpaqueImageView(mContext);
            mEntire.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addView(mEntire);
                }
            }, 300);
        }
        mSourceScale = Math.min(parentWidth() / parentSize.x, parentHeight() / parentSize.y);
        mSize = new Point((int) (parentSize.x * mSourceScale), (int) (parentSize.y * mSourceScale));
        CommandManagersHistory.getInstance(mContext).setWidthHeight(mSize.x, mSize.y);
        // The overlay is built on the first setPage with editing allowed; later calls only reload
        // the history for the new page.
        if (EditToolBarManager.getInstance(getContext()).isEnableEditingAllowed()) {
            if (rEditingLayout == null) {
                rEditingLayout = new RelativeLayout(mContext);

                rlForEdittextDrawing=new RelativeLayout(mContext);
                pdfEditingLayer = new DrawingSurface(mContext, page, mSize, parentSize,rlForEdittextDrawing);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                rEditingLayout.addView(pdfEditingLayer, params);
                rEditingLayout.addView(rlForEdittextDrawing, params);
                rlForEdittextDrawing.setBackgroundColor(Color.TRANSPARENT);
                addView(rEditingLayout);
                // Raised because image views added later would otherwise stack above the overlay.
                rEditingLayout.bringToFront();
                pdfEditingLayer.setBackgroundColor(Color.TRANSPARENT);
            }
            pdfEditingLayer.loadHistory(documentPage, mSize.x, mSize.y);
        }
        mEntire.setImageBitmap(null);
        mEntireBmh.setBm(null);

        mEntire.setImageBitmap(null);
        mEntireBmh.setBm(null);

        // The spinner starts invisible and appears after PROGRESS_DIALOG_DELAY (200 ms), so a
        // quick render finishes without it flashing; the null check covers a render that already
        // removed it.
        if (mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(mContext);
            mBusyIndicator.setIndeterminate(true);
            mBusyIndicator.setBackgroundResource(R.drawable.pdfreader_busy);
            addView(mBusyIndicator);
            mBusyIndicator.setVisibility(INVISIBLE);

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (rEditingLayout != null) {
                        rEditingLayout.bringToFront();
                    }
                    if (mBusyIndicator != null)
                        mBusyIndicator.setVisibility(VISIBLE);
                }
            }, PROGRESS_DIALOG_DELAY);
        }
        mDrawEntire = new FMSThread(() -> {
            // A job cancelled before it starts skips the costly render.
            if (FMSThread.isCurrentThreadCancelled()) return;

            final Bitmap bmp = drawPage(mSize.x, mSize.y, 0, 0, mSize.x, mSize.y);
            // The post runs on the main thread, so the render thread is asked whether it was cancelled.
            final FMSThread renderThread = (FMSThread) Thread.currentThread();

            // Spinner removal and bitmap updates happen in this post because views may only change
            // on the handler's thread.
            mHandler.post(() -> {
                if (renderThread.isCancelled()) return;

                removeView(mBusyIndicator);
                Log.v("PageView", " onPostExecute hg");
                mBusyIndicator = null;

                if (bmp != null) {
                    mEntire.setImageBitmap(bmp);
                    mEntireBmh.setBm(bmp);
                    // The 300 ms delay matches the deferred addView of mEntire, so the overlay is
                    // raised again and layout is redone after the image view joins.
                    mEntire.postDelayed(() -> {
                        if (rEditingLayout != null) {
                            rEditingLayout.bringToFront();
                        }
                        PageView.this.invalidate();
                        PageView.this.requestLayout();
                    }, 300);
                } else {
                    Log.v("PageView", "bmp null");
                }

                if (rEditingLayout != null) {
                    rEditingLayout.bringToFront();
                }
                PageView.this.invalidate();
            });
        });
        mDrawEntire.start();
        requestLayout();
    }

    /**
     * An UNSPECIFIED mode falls back to the fitted page size. The spinner is capped at half the
     * smaller side, for example 540 for a 1080x1397 view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        int h;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            w = mSize.x;
        else
            w = MeasureSpec.getSize(widthMeasureSpec);

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            h = mSize.y;
        else
            h = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(w, h);

        if (pdfEditingLayer != null) {
            pdfEditingLayer.measure(w, h);
        }
        if (rEditingLayout != null) {
            rEditingLayout.measure(w, h);
        }
        if (rlForEdittextDrawing != null) {
            rlForEdittextDrawing.measure(w, h);

        }


        if (mBusyIndicator != null) {
            int limit = Math.min(w, h) / 2;
            mBusyIndicator.measure(MeasureSpec.AT_MOST | limit, MeasureSpec.AT_MOST | limit);
        }
    }

    /**
     * The full-page image and the overlay layers fill the view, and the patch covers only
     * mPatchArea.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        if (mEntire != null) {
            mEntire.layout(0, 0, w, h);
        }

        if (mPatchViewSize != null) {
            if (mPatchViewSize.x != w || mPatchViewSize.y != h) {
                // Зум был изменен
                mPatchViewSize = null;
                mPatchArea = null;
                if (mPatch != null) {
                    mPatch.setImageBitmap(null);
                    mPatchBmh.setBm(null);
                }
            }
        }

        if (mPatch != null) {
            // With no valid patch, a zero-size layout hides the patch view without removing it.
            if (mPatchViewSize == null)
                mPatch.layout(0, 0, 0, 0);
            else
                mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
        }

        if (rEditingLayout != null) {
            rEditingLayout.layout(0, 0, w, h);
        }
        if (pdfEditingLayer != null) {
            pdfEditingLayer.layout(0, 0, w, h);
        }
        if (rlForEdittextDrawing != null) {
            rlForEdittextDrawing.layout(0, 0, w, h);
        }

        if (mBusyIndicator != null) {
            int bw = mBusyIndicator.getMeasuredWidth();
            int bh = mBusyIndicator.getMeasuredHeight();
            // Centres the spinner, for example w 1080 and bw 100 give left 490 and right 590.
            mBusyIndicator.layout((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
        }
    }

    /**
     * Renders a sharper patch for the visible part of a zoomed page. It does nothing when the view
     * is at its fitted size, and with update true it rerenders an unchanged area into the same
     * holder.
     */
    public void addHq(final boolean update) {
        Log.v("PageView", " addHq hg" + update);
        if (isDestroyed) {
            return;
        }
        final Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
        if (viewArea.width() != mSize.x || viewArea.height() != mSize.y) {
            // Показываем мозаику только если pagesize не совпадает с pageviewsize
            final Point viewSize = new Point(viewArea.width(), viewArea.height());

            // viewArea is in parent coordinates; clipping it to the parent bounds and shifting it
            // by the view's origin gives the visible part in view-local pixels. Example: a
            // 2160x2794 view at (-500, -300) in a 1080x1920 parent clips to (0,0,1080,1920) and
            // shifts to (500,300,1580,2220).
            final Rect patchArea = new Rect(viewArea);
            final Rect intersect = new Rect(0, 0, parentWidth(), parentHeight());

            // Патчим только видимую часть страницы
            if (!patchArea.intersect(intersect))
                return;
            patchArea.offset(-viewArea.left, -viewArea.top);

            // Соотвествует ли наша мозайка текущему представлению?
            boolean areaUnchanged = patchArea.equals(mPatchArea) && viewSize.equals(mPatchViewSize);

            // Если ничего не изменилось и обновление не запрошено, мозаику не трогаем
            if (areaUnchanged && !update)
                return;

            // After removeHq, mPatchArea is null, so equals fails and the next call always redraws
            // completely.
            boolean completeRedraw = !areaUnchanged;
            // Остановить рисование мозаики
            if (mDrawPatch != null) {
                mDrawPatch.cancel();
                mDrawPatch = null;
            }

            // A new holder makes any result of an older job fail the identity check in its post.
            if (completeRedraw) {
                mPatchBmh.drop();
                mPatchBmh = new BitmapHolder();
            }
            if (mPatch == null) {
                mPatch = new OpaqueImageView(mContext);
                mPatch.setScaleType(ImageView.ScaleType.FIT_CENTER);
                addView(mPatch);
            }
            System.gc();

            // Пересчитайте кадры и перерисуйте патч
            final PatchInfo pi = new PatchInfo(viewSize, patchArea, mPatchBmh, completeRedraw);
            mDrawPatch = new FMSThread(() -> {
                if (FMSThread.isCurrentThreadCancelled()) return;

                // The zoomed view size is passed as the full page size, so only the visible window
                // is rendered at the higher scale.
                pi.setBm(drawPage(pi.patchViewSize.x, pi.patchViewSize.y,
                        pi.patchArea.left, pi.patchArea.top,
                        pi.patchArea.width(), pi.patchArea.height()));

                if (FMSThread.isCurrentThreadCancelled()) return;

                mHandler.post(() -> {
                    if (rEditingLayout != null) {
                        rEditingLayout.bringToFront();
                    }
                    // Only the job whose holder is still current may set the patch state; results
                    // from replaced holders are ignored.
                    if (mPatchBmh == pi.bmh) {
                        mPatchViewSize = pi.patchViewSize;
                        mPatchArea = pi.patchArea;


                        if (pi.getBm() != null) {
                            mPatch.setImageBitmap(pi.getBm());
                            mPatch.post(() -> {
                                if (rEditingLayout != null) {
                                    rEditingLayout.bringToFront();
                                }
                            });
                            // The bitmap moves from the patch info to the holder, which keeps it
                            // while it is shown.
                            pi.bmh.setBm(pi.getBm());
                            pi.setBm(null);
                        } else {
                            Log.v("PageView", "null bmp");
                        }
                        mPatch.post(() -> {
                            if (rEditingLayout != null) {
                                rEditingLayout.bringToFront();
                            }
                        });

                        if (rEditingLayout != null) {
                            rEditingLayout.bringToFront();
                        }
                        // The patch view is placed over its area in onLayout.
                        PageView.this.requestLayout();
                    }
                });
            });
            mDrawPatch.start();
        }
        if (rEditingLayout != null) {
            rEditingLayout.bringToFront();
        }
    }

    /**
     * Cancels the patch job and clears the patch state, so onLayout lays the patch view out at
     * zero size.
     */
    public void removeHq() {
        // Убрать задачу рисования мозаики
        if (mDrawPatch != null) {
            mDrawPatch.cancel();
            mDrawPatch = null;
        }
        mPatchViewSize = null;
        mPatchArea = null;
        if (mPatch != null) {
            mPatch.setImageBitmap(null);
            mPatchBmh.setBm(null);
        }
        if (rEditingLayout != null) {
            rEditingLayout.bringToFront();

        }
    }

    /**
     * Returns 0 after releaseResources.
     */
    public int getPage() {
        return mPageNumber;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Sets the flag that makes setPage and addHq return early, then cancels both render jobs so
     * none of their posts apply.
     */
    public void destroy() {
        isDestroyed=true;
        if (mDrawPatch != null) {
            mDrawPatch.cancel();
            mDrawPatch = null;
        }
        if (mDrawEntire != null) {
            mDrawEntire.cancel();
            mDrawEntire = null;
        }
        if (pdfEditingLayer != null) {
            pdfEditingLayer = null;
        }

    }

    /**
     * Refits the stored page size to the new width and height and returns the previous height
     * divided by the new one. Example: mSize 1080x1397, page 612x792 and a new size of 1920x1080
     * give scale 1.3636, size (834, 1080) and a return of about 1.2935.
     */
    public float onSizeChange(int width, int height, int mLastOrientation) {
        float xScale = 1.0f;
        if (originalSize != null) {
            Point previousSize = new Point(mSize.x, mSize.y);
            float newScale = Math.min(width / originalSize.x, height / originalSize.y);
            Point newSize = new Point((int) (originalSize.x * newScale), (int) (originalSize.y * newScale));
            mSize = newSize;
            xScale = (float) previousSize.y * 1.0f / ((float) mSize.y * 1.0f);
            CommandManagersHistory.getInstance(mContext).onConfigChange(newSize.x, newSize.y, mLastOrientation);
            // A previous height of 0 gives a ratio of 0, which becomes the neutral 1.
            xScale = (xScale == 0) ? 1.0f : xScale;
            invalidate();
        }
        return xScale;

    }

    /**
     * Returns the page from the last setPage, even after blank, releaseResources or destroy.
     */
    public int getPageNumberId() {
        return page;
    }
}
