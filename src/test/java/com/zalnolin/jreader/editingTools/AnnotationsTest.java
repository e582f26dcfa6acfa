/*
 * Robolectric tests that drive DrawingSurface with simulated touch events and check the figures
 * CommandManagersHistory keeps for each page, the files saveAnnotationsDrawings writes, and undo
 * and redo. setUp points the EditToolBarManager singleton at a temporary documents folder,
 * inflates and creates the toolbar, enters editing mode and creates the CommandManagersHistory
 * singleton. Reopening a document is simulated by destroying and recreating that history, then
 * calling openPage again. Each helper feeds gestures straight into onTouch, and figures are read
 * back from the page's command stack. tearDown destroys both singletons so that no figures carry
 * over into the next test.
 */
package com.zalnolin.jreader.editingTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSTestApplication;
import com.zalnolin.jreader.R;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.editingTools.controls.ToolsImageView;
import com.zalnolin.jreader.editingTools.figures.DrawingArrow;
import com.zalnolin.jreader.editingTools.figures.DrawingObject;
import com.zalnolin.jreader.editingTools.figures.DrawingPath;
import com.zalnolin.jreader.editingTools.figures.DrawingRect;
import com.zalnolin.jreader.editingTools.figures.DrawingText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Figures drawn by touch on a page's DrawingSurface: saved and loaded per page, undone and redone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FMSTestApplication.class)
public class AnnotationsTest {
    private static final int W = 600;
    private static final int H = 800;
    /**
     * Tool numbers passed to setCurrentdrawingObject; the tests check that RECTANGLE makes a
     * DrawingRect, ARROW a DrawingArrow, PEN a DrawingPath and TEXT a DrawingText.
     */
    private static final int ARROW = 0, PEN = 1, RECTANGLE = 2, TEXT = 3;

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so saved figure files
     * never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private File documentDir;
    private RelativeLayout overlay;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test checks that saves land under this folder as
        // annotations/<page>annotationsObjects.ser.
        documentDir = folder.newFolder("document");
        EditToolBarManager manager = EditToolBarManager.getInstance(activity);
        manager.setDocumentsFolderPath(documentDir.getAbsolutePath());
        FrameLayout root = new FrameLayout(activity);
        LayoutInflater.from(activity).inflate(R.layout.jreader_edit_toolbar, root);
        // Every callback is empty because these tests read results from the history and the files,
        // not from toolbar events.
        manager.createToolbar(new EditToolBarController.OnCloseEditMode() {
            public void onDrawingChange(int type, boolean forcedeselect) {}
            public void onSizeChanged(int size) {}
            public void onUndoBtnClick() {}
            public void onRedoBtnClick() {}
            public void onSaveAnnotation() {}
            public void onRefreshBtnState() {}
            public void onChangeColor(int color) {}
        }, root);
        manager.changeEditingMode();
        CommandManagersHistory.createInstance(activity, 2);
    }

    @After
    public void tearDown() {
        // Both are singletons fetched through getInstance, so without these calls a later test
        // would see this test's figures and folder.
        CommandManagersHistory.destroy();
        EditToolBarManager.getInstance(activity).destroy();
    }

    /** A page as PageView.setPage prepares it: the page size first, then its saved figures. */
    private DrawingSurface openPage(int page, int width, int height) {
        // The size must be set before loadHistory. Loading at twice the saved size gives doubled
        // coordinates, as the first test checks.
        CommandManagersHistory.getInstance(activity).setWidthHeight(width, height);
        // The overlay field is replaced on every call, so it always holds the views of the most
        // recently opened page. The loops that search it rely on that page being the one under
        // test.
        overlay = new RelativeLayout(activity);
        DrawingSurface surface = new DrawingSurface(activity, page, new Point(width, height),
                new PointF(300, 400), overlay);
        surface.loadHistory(page, width, height);
        return surface;
    }

    private List<DrawingObject> figures(int page) {
        // The list is in drawing order: index 0 is the first figure drawn on the page.
        return CommandManagersHistory.getInstance(activity).getCommandManager(page).getCurrentStack();
    }

    private static void touch(DrawingSurface surface, float... xy) {
        // Figure ids are creation times, so each gesture starts a little later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The clock is read after idling so that this gesture's times are later than the previous
        // gesture's.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last is UP and any between are MOVE. Four numbers
            // therefore make a tap: DOWN then UP at one point.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Each event's time is t + i, and onTouch is called directly, with no view dispatch in
            // between.
            surface.onTouch(surface, MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
    }

    private static void draw(DrawingSurface surface, int tool, float x0, float y0, float x1, float y1) {
        surface.setCurrentdrawingObject(tool, false);
        // For RECTANGLE from 20,20 to 120,100 this sends DOWN(20,20), MOVE(70,60), MOVE(120,100),
        // UP(120,100).
        touch(surface, x0, y0, (x0 + x1) / 2, (y0 + y1) / 2, x1, y1, x1, y1);
    }

    /** The colour a highlight is filled with when drawn. */
    private static int fill(DrawingObject figure) {
        // A one-element array lets the anonymous Canvas write the result back.
        int[] colour = new int[1];
        figure.draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                // Only the first drawRect colour is kept. A figure that draws no rectangle
                // therefore gives 0.
                if (colour[0] == 0)
                    colour[0] = paint.getColor();
            }
        }, 1f);
        return colour[0];
    }

    @Test
    public void eachPageSavesAndLoadsItsOwnFigures() throws Exception {
        DrawingSurface page0 = openPage(0, W, H);
        draw(page0, RECTANGLE, 20, 20, 120, 100);
        // The colour is recorded before any save, so the check after reloading compares against
        // the colour the figure had when it was drawn.
        int highlight = fill(figures(0).get(0));
        draw(page0, ARROW, 30, 200, 150, 300);
        DrawingSurface page1 = openPage(1, W, H);
        draw(page1, PEN, 50, 50, 200, 120);
        page0.saveAnnotationsDrawings();
        page1.saveAnnotationsDrawings();
        File page1Figures = new File(documentDir, "annotations/1annotationsObjects.ser");
        assertTrue(new File(documentDir, "annotations/0annotationsObjects.ser").exists());
        assertTrue(page1Figures.exists());

        // Opened again at twice the size, each page gets its own figures back, scaled.
        CommandManagersHistory.destroy();
        CommandManagersHistory.createInstance(activity, 2);
        // The reopened page 0 surface is not kept, because its figures are read through
        // figures(0).
        openPage(0, 2 * W, 2 * H);
        DrawingSurface reopened1 = openPage(1, 2 * W, 2 * H);
        assertEquals(2, figures(0).size());
        assertTrue(figures(0).get(0) instanceof DrawingRect);
        // A highlight looks the same after it is saved as while it was made.
        assertEquals(highlight, fill(figures(0).get(0)));
        assertTrue(figures(0).get(1) instanceof DrawingArrow);
        // These are the drawn boxes' centres, doubled. The rectangle 20,20 to 120,100 has centre
        // (70,60), which becomes (140,120). The arrow 30,200 to 150,300 has centre (90,250), which
        // becomes (180,500).
        assertEquals(new Point(140, 120), figures(0).get(0).getDeletePopupCoordinates());
        assertEquals(new Point(180, 500), figures(0).get(1).getDeletePopupCoordinates());
        assertEquals(1, figures(1).size());
        assertTrue(figures(1).get(0) instanceof DrawingPath);

        // Deleting the last figure of a page and saving removes the page's files.
        touch(reopened1, 250, 170, 250, 170);
        // The tap at (250,170) is the pen line's middle point (125,85), doubled. Clicking the
        // ToolsImageView children it adds to the overlay removes that figure, as the next assert
        // shows.
        for (int i = 0; i < overlay.getChildCount(); i++)
            if (overlay.getChildAt(i) instanceof ToolsImageView)
                overlay.getChildAt(i).performClick();
        assertEquals(0, figures(1).size());
        reopened1.saveAnnotationsDrawings();
        // Page 1 now has no figures, so the save deletes its file instead of writing an empty one.
        assertFalse(page1Figures.exists());
    }

    @Test
    public void undoAndRedoWorkBeforeAndAfterASave() {
        DrawingSurface page = openPage(0, W, H);
        draw(page, RECTANGLE, 300, 300, 400, 400);
        draw(page, PEN, 50, 50, 150, 100);
        page.undo();
        // Undo takes off only the last figure drawn, the pen line.
        assertEquals(1, figures(0).size());
        page.redo();
        assertEquals(2, figures(0).size());
        Point drawn = figures(0).get(1).getDeletePopupCoordinates();

        page.saveAnnotationsDrawings();
        // Saving leaves nothing to undo.
        assertFalse(page.hasMoreUndo());
        // Moving the pen's line after the save, then undoing, puts it back where it was saved.
        touch(page, 100, 75, 130, 105, 160, 135, 160, 135);
        Point moved = figures(0).get(1).getDeletePopupCoordinates();
        assertEquals(new Point(drawn.x + 60, drawn.y + 60), moved);
        page.undo();
        // Undoing a move keeps both figures and changes only the line's position.
        assertEquals(2, figures(0).size());
        assertEquals(drawn, figures(0).get(1).getDeletePopupCoordinates());
        page.redo();
        assertEquals(moved, figures(0).get(1).getDeletePopupCoordinates());
        // The line is back at its drawn position, with the move left on the redo side.
        page.undo();

        // What is saved now is the line where it was drawn.
        page.saveAnnotationsDrawings();
        CommandManagersHistory.destroy();
        CommandManagersHistory.createInstance(activity, 2);
        DrawingSurface again = openPage(0, W, H);
        // The reload shows the second save wrote the undone state, not the moved one.
        assertEquals(drawn, figures(0).get(1).getDeletePopupCoordinates());

        // A move after an undo ends the redo branch, as a new figure does.
        touch(again, 100, 75, 130, 105, 160, 135, 160, 135);
        again.undo();
        // The move has just been undone, so a redo exists.
        assertTrue(again.hasMoreRedo());
        touch(again, 100, 75, 130, 105, 160, 135, 160, 135);
        // The second identical drag is a new move, and it clears the redo that was pending.
        assertFalse(again.hasMoreRedo());
    }

    @Test
    public void aTypedNoteIsStillFilledTextAfterASave() {
        DrawingSurface page = openPage(0, W, H);
        page.setCurrentdrawingObject(TEXT, false);
        // With the TEXT tool selected, a tap makes an EditText appear on the overlay.
        touch(page, 100, 100, 100, 100);
        for (int i = 0; i < overlay.getChildCount(); i++)
            if (overlay.getChildAt(i) instanceof EditText)
                ((EditText) overlay.getChildAt(i)).setText("Note");
        // The keyboard is shown and then hidden before saving. After this sequence the reload
        // below expects a DrawingText holding the typed value.
        page.setKeyboardHidden(false);
        page.setKeyboardHidden(true);
        page.saveAnnotationsDrawings();

        CommandManagersHistory.destroy();
        CommandManagersHistory.createInstance(activity, 2);
        openPage(0, W, H);
        DrawingText note = (DrawingText) figures(0).get(0);
        assertEquals("Note", note.getValue());
        // Checked after reloading, so the saved note must come back with its paint still drawing
        // filled text.
        assertEquals(Paint.Style.FILL, note.getPaint().getStyle());
    }
}
