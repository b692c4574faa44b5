/*
 * Runs the example as a Robolectric test. An activity hosts a 400x300 WeNoteView, and the test
 * starts it on the panel rect. It feeds three raw strokes through WeNoteJNI.pen, saves the strokes
 * as a PNG, and prints how many points reached the app handler and how many pixels carry ink.
 * Points travel as messages through the main looper to the view, whose dispatch thread draws them.
 * Each stroke is therefore followed by an idle and a short sleep before the next one starts.
 */
package com.dordavo.note.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.wetao.WeNoteJNI;

import com.dordavo.note.WeNoteView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's example, as an app on the tablet uses WeNoteView: a 400x300 note, a few strokes
 * from the pen, saved as a PNG. Robolectric plays Android and stubs/ the tablet. Run it with
 * mvn -B -q test -Pexample -Dnote.out=page.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteExample {

    /** The app's screen: one WeNoteView laid out at the panel's size. */
    public static class NoteActivity extends Activity {
        /**
         * Set in onCreate; the test reads it directly once setup() has run onCreate.
         */
        WeNoteView noteView;
        /**
         * Counts the TOUCH_EVENT messages the app handler has run; it is only touched on the main
         * looper.
         */
        int points = 0;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            noteView = new WeNoteView(this);
            // The fixed 400x300 size is what the note takes, and the x mapping in STROKES (400 -
            // y) relies on it.
            root.addView(noteView, new FrameLayout.LayoutParams(400, 300));
            setContentView(root);
        }
    }

    // Raw pen strokes, x y pairs: the panel is turned, so raw (x, y) lands on the note at (400 - y, x).
    private static final float[][] STROKES = {
        {40, 340, 40, 300, 40, 260, 40, 220, 40, 180, 40, 140, 40, 100, 40, 60},
        {40, 340, 80, 290, 120, 240, 160, 200, 200, 160, 240, 110, 260, 60},
        {260, 340, 260, 260, 260, 180, 260, 100, 260, 60},
    };

    @Test
    public void writeAndSave() throws Exception {
        // setup() runs create, start and resume, so onCreate has built noteView. Idling the main
        // looper then lets pending layout give the view its 400x300 size before initNative, which
        // the tests show makes a note of the view's size.
        NoteActivity activity = Robolectric.buildActivity(NoteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WeNoteView view = activity.noteView;
        // The same panel rect WeNoteViewTest starts the view with.
        view.initNative(new Rect(400, 0, 0, 300));
        // Registered before any pen input so the first DOWN is counted; messages of other kinds
        // are ignored.
        view.setTouchEventHander(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WeNoteView.TOUCH_EVENT) {
                    activity.points++;
                }
            }
        });
        // Set before the first stroke, so all three strokes take this width.
        view.setPenWidth(5);

        // Traced with the mapping above: the first stroke (40, 340..60) becomes a line at note y
        // 40 from x 60 to 340. The second runs from (60, 40) to (340, 260). The third (260,
        // 340..60) is a line at y 260 from x 60 to 340.
        for (float[] stroke : STROKES) {
            // Down at the first point, then a move for every point including the first, then up at
            // the last: the same sequence WeNoteViewTest.stroke plays.
            WeNoteJNI.pen(stroke[0], stroke[1], 1f, MotionEvent.ACTION_DOWN);
            for (int i = 0; i < stroke.length; i += 2) {
                WeNoteJNI.pen(stroke[i], stroke[i + 1], 1f, MotionEvent.ACTION_MOVE);
            }
            WeNoteJNI.pen(stroke[stroke.length - 2], stroke[stroke.length - 1], 1f,
                    MotionEvent.ACTION_UP);
            // pen() only queues messages. Idling the main looper hands them on, and the sleep then
            // gives the dispatch thread time to draw.
            shadowOf(Looper.getMainLooper()).idle();
            // the view's dispatch thread draws the queued points within a few milliseconds
            Thread.sleep(100);
        }

        // The note.out property picks the file; without it, note.png lands in the working
        // directory.
        File out = new File(System.getProperty("note.out", "note.png")).getAbsoluteFile();
        // false leaves the view's background out, so pixels outside the strokes stay fully
        // transparent and the count below sees only ink.
        view.savePicture(out.getPath(), false);
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        int ink = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                ink += Color.alpha(saved.getPixel(x, y)) != 0 ? 1 : 0;
            }
        }
        // If every message has run, the strokes give 10 + 9 + 7 = 26, one per pen() call. Only
        // messages the main looper has already run are counted.
        System.out.println("points handed to the app: " + activity.points);
        System.out.println("saved " + out + ": " + out.length() + " bytes, " + saved.getWidth()
                + "x" + saved.getHeight() + ", " + ink + " pixels of ink");
        // Done after saving, since the tests show exitNative recycles the note bitmap.
        view.exitNative();
    }
}
