/*
 * Records finger strokes as a signature and can save them as a PNG. Touch events build a smoothed
 * path while a circle follows the finger; when the finger lifts, the stroke is painted into an
 * offscreen bitmap sized in onSizeChanged. onDraw paints white, then that bitmap, then the stroke
 * in progress. isEmpty tracks whether anything has been drawn since the last clear.
 */
package com.zalnolin.touchpoint.controls.forms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureGatherView extends View implements View.OnTouchListener {
    public int width;
    public int height;
    /**
     * Holds the finished strokes; it stays null until the first onSizeChanged, so the view must be
     * laid out before touches, clearing or saving.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private Paint circlePaint;
    private Path circlePath;
    private float mX, mY;
    /**
     * Pixels the finger must move on either axis before a point is added.
     */
    private static final float TOUCH_TOLERANCE = 4;

    Context context;
    private boolean isEmpty = true;

    public SignatureGatherView(Context c) {
        super(c);
        initTools(c);
    }

    public SignatureGatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTools(context);
    }

    public SignatureGatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTools(context);
    }

    private void initTools(Context context) {
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setOnTouchListener(this);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        circlePaint = new Paint();
        circlePath = new Path();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(4f);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(7);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw,
                                 int oldH) {
        super.onSizeChanged(w, h, oldw, oldH);
        // Each resize makes a new, transparent bitmap, which drops the strokes drawn so far.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // White goes down first because the bitmap is transparent until it is cleared.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
        canvas.drawPath(circlePath, circlePaint);
    }

    private void touch_start(float x, float y) {
        isEmpty = false;
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint with the last point as control, which smooths the line; for
            // example, last (10,10) and now (20,14) end at (15,12).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            circlePath.reset();
            circlePath.addCircle(mX, mY, 25, Path.Direction.CW);
        }
    }

    private void touch_up() {
        // Ends at the last accepted point, commits the stroke to the bitmap, then resets the live
        // path so it is not drawn twice.
        mPath.lineTo(mX, mY);
        circlePath.reset();
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        // Consumes every event so the view keeps receiving the move and up events of the gesture.
        return true;
    }

    /**
     * Indicate if signature view was used
     *
     * @return true if view was not used
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * Clear internal image buffer
     */
    public void clearSignature() {
        isEmpty = true;
        // Fills white rather than transparent, so a PNG saved after a clear has a white
        // background, while one saved before any clear is transparent where nothing was drawn.
        mCanvas.drawColor(Color.WHITE);
        invalidate();
    }

    /**
     * Collect the internal buffer and generate a file in which signature
     * will be saved
     *
     * @return false if the file could not be written
     */
    public boolean collectSignature(String filePath) {
        return saveToFile(filePath);
    }

    public boolean saveToFile(String path) {

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(path);
            // PNG is lossless, so the quality value is ignored; any exception, such as a missing
            // folder, gives false.
            return mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on every path, and a failed close is only logged without
            // changing the result.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
