package com.dordavo.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.wetao.WeNoteJNI;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeNoteViewTest {
    private WeNoteView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        view = new WeNoteView(activity);
        parent.addView(view, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        view.initNative(new Rect(400, 0, 0, 300));
    }

    @After
    public void tearDown() throws InterruptedException {
        // The dispatch thread ends after its current pass; exit() then clears the queue it reads.
        view.exitNativeOnly();
        Thread.sleep(20);
        view.exitNative();
    }

    private BitmapHistory history() throws Exception {
        Field field = WeNoteView.class.getDeclaredField("bitmapHistory");
        field.setAccessible(true);
        return (BitmapHistory) field.get(view);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Pen down at the first raw point, moves through all, up at the last; waits for the stroke's
     * history entry.
     */
    private void stroke(float... xy) throws Exception {
        BitmapHistory history = history();
        int entries = history.size();
        WeNoteJNI.pen(xy[0], xy[1], 1f, MotionEvent.ACTION_DOWN);
        for (int i = 0; i < xy.length; i += 2) {
            WeNoteJNI.pen(xy[i], xy[i + 1], 1f, MotionEvent.ACTION_MOVE);
        }
        WeNoteJNI.pen(xy[xy.length - 2], xy[xy.length - 1], 1f, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> history.size() > entries);
    }

    @Test
    public void penStrokeIsDrawnTurnedOnTheNote() throws Exception {
        stroke(100, 50, 150, 50, 200, 50);
        Bitmap note = view.getCurrentNoteBitmap();
        // raw (x, 50) lands at (350, x)
        assertTrue(note.getPixel(350, 150) != 0);
        assertTrue(note.getPixel(350, 190) != 0);
        assertEquals(0, note.getPixel(150, 150));
        assertEquals(0, note.getPixel(350, 50));
    }
}
