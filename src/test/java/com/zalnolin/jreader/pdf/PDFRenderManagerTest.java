/*
 * Checks that a real two-page PDF opens and that its pages draw to bitmaps with the expected
 * pixels, both through PdfHelper and through PDFRenderManager directly. Every test reads the same
 * sample file from the test classpath through samplePath(). The first test checks page count, page
 * sizes and whole-page and partial renders. The second checks that a destroyed manager returns
 * null and that a new manager on the same file still draws. The third puts the pages in a
 * DocumentReaderView through PDFPageAdapter and drives a swipe with touch events.
 */
package com.zalnolin.jreader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolin.fmslib.FMSTestApplication;
import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.views.DocumentReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/** Opening and drawing a real two-page PDF (300x400 and 400x200 points) the way the PDF screen does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FMSTestApplication.class)
public class PDFRenderManagerTest {

    /**
     * Turns the classpath resource into an absolute file path, so tests can pass it, or a changed
     * copy of it, to code that opens files by path.
     */
    private static String samplePath() throws Exception {
        return new File(PDFRenderManagerTest.class.getResource("/jreader_sample.pdf").toURI()).getAbsolutePath();
    }

    @Test
    public void opensThePdfWithItsPagesAndDrawsThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PdfHelper helper = new PdfHelper(activity);
        // The same path with a suffix names no file, and the helper returns null for it instead of
        // a manager.
        assertNull(helper.getPdfCore(samplePath() + ".missing"));

        PDFRenderManager core = helper.getPdfCore(samplePath());
        assertNotNull(core);
        assertEquals(2, core.countPages());
        // Sizes are in PDF points. Page 0 is asked for again after page 1 to show that asking
        // about another page leaves its size unchanged.
        assertEquals(new PointF(300, 400), core.getPageSize(0));
        assertEquals(new PointF(400, 200), core.getPageSize(1));
        assertEquals(new PointF(300, 400), core.getPageSize(0));

        // Page 1 is black in its top-left quarter only.
        Bitmap page = core.drawPage(0, 150, 200, 0, 0, 150, 200);
        // The drawPage arguments are page index, the full size to scale the page to, the patch
        // origin and the patch size. Here the patch is the whole page at half scale, so the bitmap
        // is 150x200 and the black quarter covers x 0–75 and y 0–100.
        assertEquals(150, page.getWidth());
        assertEquals(200, page.getHeight());
        // (30, 40) lies inside the 75x100 black quarter and (120, 160) lies outside it.
        assertEquals(Color.BLACK, page.getPixel(30, 40));
        assertNotEquals(Color.BLACK, page.getPixel(120, 160));
        // A patch of the page drawn at 300x400: the part from (100, 150), 100 wide and high.
        Bitmap patch = core.drawPage(0, 300, 400, 100, 150, 100, 100);
        // The bitmap takes the patch size, not the 300x400 page size. At this scale the black
        // quarter covers x 0–150 and y 0–200. Patch pixel (10, 10) is page pixel (110, 160), which
        // is black, and (90, 90) is (190, 240), which is outside the quarter.
        assertEquals(100, patch.getWidth());
        assertEquals(Color.BLACK, patch.getPixel(10, 10));
        assertNotEquals(Color.BLACK, patch.getPixel(90, 90));
        // Index 2 is past the last of the two pages, so drawPage returns null instead of a bitmap.
        assertNull(core.drawPage(2, 10, 10, 0, 0, 10, 10));
    }

    @Test
    public void aClosedDocumentStopsDrawingAndTheNextOneStillDraws() throws Exception {
        PDFRenderManager first = new PDFRenderManager(samplePath());
        // After onDestroy the same manager gives null for a page that drew before.
        first.onDestroy();
        assertNull(first.drawPage(0, 30, 40, 0, 0, 30, 40));
        // Runs whatever the destroy posted to the main looper before a second manager opens the
        // same file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        PDFRenderManager second = new PDFRenderManager(samplePath());
        // Page 2 is 400x200 drawn at 40x20, a tenth of its size, so (30, 15) is page point (300,
        // 150) and (10, 5) is (100, 50).
        Bitmap page = second.drawPage(1, 40, 20, 0, 0, 40, 20);
        assertEquals(Color.RED, page.getPixel(30, 15));
        assertNotEquals(Color.RED, page.getPixel(10, 5));
    }

    @Test
    public void theReaderShowsTheChosenPageAndSwipesToTheOther() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so the anonymous subclass below can record a value that the test
        // reads afterwards.
        int[] shown = {-1};
        DocumentReaderView reader = new DocumentReaderView(activity) {
            @Override
            public void onMoveToChild(View view, int index) {
                shown[0] = index;
            }
        };
        reader.setAdapter(new PDFPageAdapter(activity, new PDFRenderManager(samplePath())));
        // Set before the view is attached, so the first layout opens on page index 1 instead of 0.
        reader.setDisplayedViewIndex(1);
        activity.setContentView(reader);
        // Runs the layout pass the attach posted, so the displayed view and its neighbours exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((PageView) reader.getDisplayedView()).getPage());
        // Both pages have child views: the displayed one and the page before it.
        assertEquals(2, reader.getChildCount());

        // A swipe to the right brings the page before.
        long t = SystemClock.uptimeMillis();
        // The swipe starts at x = 20, then ten moves of 30 px each, one every 50 ms, end at x =
        // 320, and the finger lifts there at 550 ms. That is a 300 px drag to the right at
        // constant height.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 300, 0));
        for (int i = 1; i <= 10; i++)
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 20 + i * 30, 300, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, 320, 300, 0));
        // Lets the page-change animation and its callbacks finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, reader.getDisplayedViewIndex());
        assertEquals(0, shown[0]);
        assertEquals(0, ((PageView) reader.getDisplayedView()).getPage());
        // Ends the EditToolBarManager instance obtained for this activity.
        EditToolBarManager.getInstance(activity).destroy();
    }
}
