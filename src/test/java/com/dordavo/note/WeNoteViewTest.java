/*
 * Drives WeNoteView end to end under Robolectric. Each test lays out a 400x300 view and starts it
 * on the panel rect, then plays the stylus with WeNoteJNI.pen. Results are read back from the note
 * bitmap, from the private bitmapHistory and pointCount fields, and from the shared display mode.
 * Pen points travel as messages through the main looper to the view and on to a dispatch thread
 * that draws them and records history entries. Helpers therefore idle the looper and then wait on
 * a history listener. A raw point (x, y) lands on the note at (400 - y, x), clamped to the canvas.
 */
package com.dordavo.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.wetao.WeNoteJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeNoteViewTest {
    /**
     * Passed to every initNative call, including restarts within a test.
     */
    private static final Rect PANEL = new Rect(400, 0, 0, 300);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WeNoteView view;
    /**
     * Copies of the app handler's messages, in arrival order.
     */
    private final List<Message> touches = new ArrayList<>();

    @Before
    public void setUp() {
        // The activity is built and resumed, then the view is added at 400x300 and the looper
        // idled, so layout runs before initNative reads the view's size.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        view = new WeNoteView(activity);
        parent.addView(view, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(parent);
        idle();
        // the panel's mode outlives a test: start each in mode 0
        new WeNoteJNI().native_set_display_mode(0);
        view.initNative(PANEL);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The dispatch thread ends after its current pass; exit() then clears the queue it reads.
        view.exitNativeOnly();
        Thread.sleep(20);
        view.exitNative();
        // Clears the app handler so no later message reaches this test's list.
        view.setTouchEventHander(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object field(String name) throws Exception {
        // Reads a private field by name. Renaming bitmapHistory or pointCount in WeNoteView makes
        // getDeclaredField throw, which fails the tests that use it.
        Field field = WeNoteView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(view);
    }

    private BitmapHistory history() throws Exception {
        return (BitmapHistory) field("bitmapHistory");
    }

    /** Counts down when the dispatch thread records the next stroke in the history. */
    private CountDownLatch nextEntry() throws Exception {
        // Call it before the pen calls so an entry recorded quickly is not missed. Listeners are
        // never removed, but a latch already at zero ignores further countDown calls.
        CountDownLatch added = new CountDownLatch(1);
        history().addHistoryListener(history -> added.countDown());
        return added;
    }

    /**
     * Pen down at the first raw point, moves through all, up at the last; waits for the stroke's
     * history entry.
     */
    private void stroke(float press, float... xy) throws Exception {
        CountDownLatch added = nextEntry();
        // Down at the first point, a move for each point including the first, up at the last: a
        // one-point tap therefore gives down, one move and up.
        WeNoteJNI.pen(xy[0], xy[1], press, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < xy.length; i += 2) {
            WeNoteJNI.pen(xy[i], xy[i + 1], press, MotionEvent.ACTION_MOVE);
        }
        WeNoteJNI.pen(xy[xy.length - 2], xy[xy.length - 1], press, MotionEvent.ACTION_UP);
        // pen() only queues messages on the main looper. Idling hands them to the view, then the
        // wait allows the dispatch thread up to five seconds.
        idle();
        assertTrue(added.await(5, TimeUnit.SECONDS));
    }

    private int pixel(int x, int y) {
        return view.getCurrentNoteBitmap().getPixel(x, y);
    }

    /** The width of ink across row y, each pixel counted by its opacity. */
    private float inkAcross(int y) {
        float width = 0;
        for (int x = 0; x < 400; x++) {
            // Alpha over 255 counts a fully opaque pixel as 1 and an edge pixel as a fraction, so
            // a vertical line of width 9 crossing row y sums to about 9.
            width += Color.alpha(pixel(x, y)) / 255f;
        }
        return width;
    }

    private void collectTouches() {
        view.setTouchEventHander(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, since Android recycles the original once
                // handleMessage returns.
                touches.add(Message.obtain(msg));
            }
        });
    }

    private static int displayMode() {
        // The display mode is a static in WeNoteJNI, so a fresh instance reads the value any
        // driver set.
        return new WeNoteJNI().native_get_display_mode();
    }

    @Test
    public void startGivesNoteOfViewSizeFirstHistoryEntryAndMode1() throws Exception {
        Bitmap note = view.getCurrentNoteBitmap();
        assertEquals(400, note.getWidth());
        assertEquals(300, note.getHeight());
        assertEquals(1, history().size());
        assertEquals(0, history().getCurrentIndex());
        // setUp set mode 0 before initNative, so the 1 seen here comes from starting the view.
        assertEquals(1, displayMode());
    }

    @Test
    public void penStrokeIsDrawnTurnedOnTheNote() throws Exception {
        view.setUIMode(0);
        // a tap: its one move draws a dot
        stroke(1f, 100, 50);
        assertTrue(view.isHandwritingExist());
        // Raw (100, 50) lands at (400 - 50, 100) = (350, 100).
        assertTrue(pixel(350, 100) != 0);
        stroke(1f, 100, 50, 150, 50, 200, 50);
        // raw (x, 50) lands at (350, x)
        assertTrue(pixel(350, 150) != 0);
        assertTrue(pixel(350, 190) != 0);
        // Both points lie off the line at x 350, y 100..200, so they stay blank.
        assertEquals(0, pixel(150, 150));
        assertEquals(0, pixel(350, 50));
        assertTrue(view.isHandwritingExist());
        // Three entries: the first from initNative plus one per stroke.
        assertEquals(3, history().size());
        // the dispatch thread starts the mode timer right after the stroke's history entry
        Thread.sleep(20);
        // In main-looper time, mode 0 from setUIMode(0) still holds at 1400 ms and has become 1 by
        // 1500 ms.
        idleFor(1400);
        assertEquals(0, displayMode());
        idleFor(100);
        assertEquals(1, displayMode());
    }

    @Test
    public void penPointsOutsideThePanelAreClampedToTheCanvas() throws Exception {
        // raw y 450 gives x 400 - 450 < 0: clamped to 0; raw x 350 and 450 give y > 300: clamped to 300
        stroke(1f, 150, 450, 250, 450);
        // The first stroke runs along y 150..250 at x 0, so (0, 250) holds ink.
        assertTrue(pixel(0, 250) != 0);
        stroke(1f, 350, 50, 450, 50);
        // The second stroke sits on y 300, one past the last row, so its ink reaches row 299, the
        // last row of a 300-high note.
        assertTrue(pixel(350, 299) != 0);
    }

    @Test
    public void appHandlerGetsEachRawPoint() throws Exception {
        collectTouches();
        stroke(1f, 100, 50, 200, 50);
        // A second idle runs any TOUCH_EVENT messages queued while stroke() waited.
        idle();
        // Two raw points give four messages: down, a move for each point, and up.
        assertEquals(4, touches.size());
        for (Message msg : touches) {
            assertEquals(WeNoteView.TOUCH_EVENT, msg.what);
        }
        WePoint first = (WePoint) touches.get(0).obj;
        WePoint last = (WePoint) touches.get(3).obj;
        assertEquals(100f, first.x, 0f);
        assertEquals(50f, first.y, 0f);
        assertEquals(MotionEvent.ACTION_DOWN, first.action);
        assertEquals(200f, last.x, 0f);
        assertEquals(MotionEvent.ACTION_UP, last.action);
    }

    @Test
    public void replayedPointsAreDrawnButNotHandedToTheApp() throws Exception {
        collectTouches();
        // While redraw is on, points go in through drawPoint; the test expects them drawn but
        // never passed to the app handler.
        view.setReDrawEnable(true);
        assertTrue(view.isReDrawDoing());
        CountDownLatch added = nextEntry();
        view.drawPoint(new WePoint(100, 50, 3, 1f, 0, 0, MotionEvent.ACTION_DOWN));
        view.drawPoint(new WePoint(100, 50, 3, 1f, 0, 0, MotionEvent.ACTION_MOVE));
        view.drawPoint(new WePoint(200, 50, 3, 1f, 0, 0, MotionEvent.ACTION_MOVE));
        view.drawPoint(new WePoint(200, 50, 3, 1f, 0, 0, MotionEvent.ACTION_UP));
        idle();
        assertTrue(added.await(5, TimeUnit.SECONDS));
        assertTrue(pixel(350, 150) != 0);
        int queued = (Integer) field("pointCount");
        // Actions 3 to 5 are none of ACTION_DOWN (0), ACTION_UP (1) or ACTION_MOVE (2); the test
        // expects them to leave pointCount unchanged.
        for (int action = 3; action <= 5; action++) {
            view.drawPoint(new WePoint(100, 50, 3, 1f, 0, 0, action));
        }
        idle();
        assertEquals(queued, field("pointCount"));
        view.setReDrawEnable(false);
        assertFalse(view.isReDrawDoing());
        assertTrue(touches.isEmpty());
    }

    @Test
    public void penWidthAndPressureSetTheStrokeWidth() throws Exception {
        view.setPenWidth(9);
        // Widths 0 and -2 are expected to be ignored, leaving 9.
        view.setPenWidth(0);
        view.setPenWidth(-2);
        stroke(1f, 100, 50, 200, 50);
        assertEquals(9, inkAcross(150), 0.5);
        view.setPenWidth(10);
        // With strokes enabled, pressure scales the width: 10 at press 0.5 gives 5. That stroke
        // lands on x 150, y 100..200, so row 150 crosses both lines: 9 + 5 = 14.
        view.setStrokesEnable(true);
        stroke(0.5f, 100, 250, 200, 250);
        assertEquals(5 + 9, inkAcross(150), 0.5);
    }

    @Test
    public void eraserClearsInkToTransparent() throws Exception {
        stroke(1f, 100, 50, 200, 50);
        view.setEraserEnable(true);
        view.setEraserWidth(20);
        // Width 0 is expected to be ignored, keeping 20.
        view.setEraserWidth(0);
        // Raw x 150..200 at y 50 erases (350, 150..200). Row 175 is cleared, while (350, 120) lies
        // 30 rows before the erased stretch, beyond half the eraser width, so it keeps its ink.
        stroke(1f, 150, 50, 200, 50);
        assertEquals(0, inkAcross(175), 0);
        assertTrue(pixel(350, 120) != 0);
    }

    @Test
    public void undoAndRedoStepThroughStrokes() throws Exception {
        stroke(1f, 100, 50, 200, 50);
        // The second stroke lies at x 250; unDo removes only it, leaving the line at x 350.
        stroke(1f, 100, 150, 200, 150);
        view.unDo();
        assertEquals(0, pixel(250, 150));
        assertTrue(pixel(350, 150) != 0);
        view.reDo();
        assertTrue(pixel(250, 150) != 0);
    }

    @Test
    public void undoStopsAtFirstEntryAndNewStrokeEndsRedo() throws Exception {
        stroke(1f, 100, 50, 200, 50);
        view.unDo();
        view.unDo();
        // Two undos from index 1 stop at 0, the blank first entry, not at -1.
        assertEquals(0, history().getCurrentIndex());
        assertEquals(0, pixel(350, 150));
        stroke(1f, 100, 150, 200, 150);
        // The new stroke dropped the redo path, so reDo does not bring back the first stroke. That
        // leaves two entries: the blank one and the new line.
        view.reDo();
        assertEquals(0, pixel(350, 150));
        assertTrue(pixel(250, 150) != 0);
        assertEquals(2, history().size());
    }

    @Test
    public void clearLeavesBlankNoteAndOneHistoryEntry() throws Exception {
        stroke(1f, 100, 50, 200, 50);
        // clear leaves one blank entry at index 0.
        view.clear();
        assertEquals(0, inkAcross(150), 0);
        assertFalse(view.isHandwritingExist());
        assertEquals(1, history().size());
        assertEquals(0, history().getCurrentIndex());

        // a clear while the dispatch thread is still drawing: the pen works afterwards
        CountDownLatch drawing = new CountDownLatch(1);
        // Runs on the dispatch thread. Its first call parks that thread for 100 ms mid-pass, so
        // the clear() below runs while the thread is still drawing. The 200 ms sleep lets that
        // pass end before the pen is tried again.
        history().addHistoryListener(history -> {
            if (drawing.getCount() > 0) {
                drawing.countDown();
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
            }
        });
        WeNoteJNI.pen(100, 50, 1f, MotionEvent.ACTION_DOWN);
        WeNoteJNI.pen(200, 50, 1f, MotionEvent.ACTION_MOVE);
        WeNoteJNI.pen(200, 50, 1f, MotionEvent.ACTION_UP);
        idle();
        assertTrue(drawing.await(5, TimeUnit.SECONDS));
        view.clear();
        Thread.sleep(200);
        // stroke() fails if no history entry follows within five seconds, so this checks that the
        // pen still works.
        stroke(1f, 100, 150, 200, 150);
    }

    @Test
    public void savedPageIsScaledOntoCanvasAsFirstEntry() throws Exception {
        // Half the view's size in each direction and filled red, so pixel (399, 299) is red only
        // if the page is scaled up to the full 400x300.
        Bitmap image = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawColor(Color.RED);
        File file = folder.newFile("page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        stroke(1f, 100, 50, 200, 50);
        // The drawable id is kept as given; the test expects a ColorDrawable background.
        view.showExistPage(file.getPath(), android.R.color.white);
        assertEquals(android.R.color.white, view.getCurrentDrawableId());
        assertTrue(view.getBackground() instanceof ColorDrawable);
        // The page is expected on the note within 300 ms of main-looper time, replacing the
        // earlier stroke and leaving a single history entry.
        idleFor(300);
        assertEquals(Color.RED, pixel(399, 299));
        assertEquals(1, history().size());
        assertEquals(0, history().getCurrentIndex());
        stroke(1f, 100, 50, 200, 50);
        // New strokes draw opaque black over the loaded red.
        assertEquals(Color.BLACK, pixel(350, 150));
    }

    @Test
    public void missingPageGivesBlankPage() throws Exception {
        stroke(1f, 100, 50, 200, 50);
        // A missing file with id -1 still resets to a blank page and a single history entry.
        view.showExistPage(new File(folder.getRoot(), "missing.png").getPath(), -1);
        idleFor(300);
        assertEquals(0, inkAcross(150), 0);
        assertEquals(1, history().size());
    }

    @Test
    public void newBackgroundKeepsStrokes() throws Exception {
        // A view never given initNative still accepts updateBackground and records the id.
        WeNoteView unstarted = new WeNoteView(view.getContext());
        unstarted.updateBackground(android.R.color.white);
        idleFor(200);
        assertEquals(android.R.color.white, unstarted.getCurrentDrawableId());

        stroke(1f, 100, 50, 200, 50);
        view.updateBackground(android.R.color.white);
        assertEquals(android.R.color.white, view.getCurrentDrawableId());
        assertTrue(view.getBackground() instanceof ColorDrawable);
        idleFor(200);
        // The stroke survives the background change.
        assertTrue(pixel(350, 150) != 0);
    }

    @Test
    public void savePictureWritesStrokesWithOrWithoutBackground() throws Exception {
        stroke(1f, 100, 50, 200, 50);
        File strokes = new File(folder.getRoot(), "strokes.png");
        // false saves only the strokes: black ink, and full transparency elsewhere.
        assertTrue(view.savePicture(strokes.getPath(), false));
        Bitmap saved = BitmapFactory.decodeFile(strokes.getPath());
        assertEquals(Color.BLACK, saved.getPixel(350, 150));
        assertEquals(0, saved.getPixel(10, 10));

        view.setBackground(new ColorDrawable(Color.WHITE));
        File page = new File(folder.getRoot(), "page.png");
        // true draws the view's background under the strokes, so the empty corner is white.
        assertTrue(view.savePicture(page.getPath(), true));
        saved = BitmapFactory.decodeFile(page.getPath());
        assertEquals(Color.BLACK, saved.getPixel(350, 150));
        assertEquals(Color.WHITE, saved.getPixel(10, 10));

        String noFolder = new File(folder.getRoot(), "none/page.png").getPath();
        // A missing parent folder makes both modes return false.
        assertFalse(view.savePicture(noFolder, true));
        assertFalse(view.savePicture(noFolder, false));

        view.setReDrawEnable(true);
        File refused = new File(folder.getRoot(), "refused.png");
        // While redraw is on, saving is refused and no file is written.
        assertFalse(view.savePicture(refused.getPath(), false));
        assertFalse(refused.exists());
    }

    @Test
    public void displayModesAndFullRefreshReachThePanel() {
        view.setUIMode(3);
        assertEquals(3, displayMode());
        // Sleep on is expected to set mode 1, and sleep off mode 0.
        view.setSleepMode(true);
        assertEquals(1, displayMode());
        view.setSleepMode(false);
        assertEquals(0, displayMode());
        view.refreshScreen();
        // refreshScreen is checked through the log line that View.requestEpdMode writes, which
        // names the mode EPD_FULL.
        assertTrue(ShadowLog.getLogsForTag("View").stream()
                .anyMatch(log -> log.msg.contains("EPD_FULL")));
    }

    @Test
    public void penIsIgnoredWhileInputIsOff() throws Exception {
        view.setEnable(false);
        WeNoteJNI.pen(100, 50, 1f, MotionEvent.ACTION_DOWN);
        WeNoteJNI.pen(150, 50, 1f, MotionEvent.ACTION_MOVE);
        WeNoteJNI.pen(200, 50, 1f, MotionEvent.ACTION_MOVE);
        WeNoteJNI.pen(200, 50, 1f, MotionEvent.ACTION_UP);
        idle();
        // With input off, no point is expected to reach the view's queue.
        assertEquals(0, field("pointCount"));
        view.setEnable(true);
        stroke(1f, 100, 50, 200, 50);
        assertTrue(pixel(350, 150) != 0);
    }

    @Test
    public void penWorksAgainAfterStopAndStart() throws Exception {
        stroke(1f, 100, 50, 200, 50);
        // exitNativeOnly stops input without releasing the note, so the first line is still there
        // after the restart.
        view.exitNativeOnly();
        view.initNative(PANEL);
        stroke(1f, 100, 150, 200, 150);
        assertTrue(pixel(250, 150) != 0);
        assertTrue(pixel(350, 150) != 0);
    }

    @Test
    public void exitReleasesTheNote() throws Exception {
        Bitmap note = view.getCurrentNoteBitmap();
        view.exitNative();
        // exitNative nulls the note and recycles the old bitmap; initNative then makes a new one.
        assertNull(view.getCurrentNoteBitmap());
        assertTrue(note.isRecycled());
        // started again, the pen draws on a new note
        view.initNative(PANEL);
        stroke(1f, 100, 50, 200, 50);
        assertTrue(pixel(350, 150) != 0);
    }

    @Test
    public void nullBackgroundBecomesEmptyColorDrawable() {
        view.setBackground(null);
        assertTrue(view.getBackground() instanceof ColorDrawable);
    }
}
