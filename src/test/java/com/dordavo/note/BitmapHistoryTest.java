/*
 * Exercises BitmapHistory as an undo stack of bitmaps with a current index: adding, undo and redo
 * moves, capacity trimming, truncation of the redo path, re-adding a held bitmap, refusal of bad
 * input, and listener calls. Bitmaps that are dropped or cleared are expected to be recycled,
 * which the tests check with isRecycled on the originals.
 */
package com.dordavo.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHistoryTest {

    /**
     * Tiny bitmaps suffice, because the tests tell entries apart by identity with assertSame,
     * never by content.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void addUndoRedoAndClear() {
        // Capacity 3 is reached but not exceeded: the add after the second redo fills it exactly,
        // at index 2.
        BitmapHistory history = new BitmapHistory(3);
        Bitmap a = bitmap();
        Bitmap b = bitmap();
        assertTrue(history.add(a));
        assertTrue(history.add(b));
        assertEquals(2, history.size());
        assertTrue(history.isCurrentLast());
        assertSame(a, history.undo());
        assertEquals(0, history.getCurrentIndex());
        assertFalse(history.isCurrentLast());
        assertSame(b, history.redo());
        assertSame(b, history.getCurrentBitmap());
        // redo at the newest and undo before the first stay put, so a later add ends
        assertSame(b, history.redo());
        assertTrue(history.add(bitmap()));
        assertEquals(2, history.getCurrentIndex());
        // clear empties the list, resets the index to -1 and recycles what it held. Undo on the
        // empty history then returns null without moving the index below -1.
        history.clear();
        assertEquals(0, history.size());
        assertEquals(-1, history.getCurrentIndex());
        assertTrue(a.isRecycled());
        assertNull(history.undo());
        assertEquals(-1, history.getCurrentIndex());
        assertTrue(history.add(bitmap()));
        assertEquals(0, history.getCurrentIndex());
    }

    @Test
    public void overCapacityTheOldestIsDroppedAndRecycled() {
        // Capacity 0: the test expects six adds to leave five entries, indices 0 to 4, with the
        // first dropped and recycled.
        BitmapHistory history = new BitmapHistory(0);
        Bitmap first = bitmap();
        history.add(first);
        for (int i = 0; i < 5; i++) {
            history.add(bitmap());
        }
        assertEquals(5, history.size());
        assertEquals(4, history.getCurrentIndex());
        assertTrue(first.isRecycled());
    }

    @Test
    public void addAfterUndoRecyclesTheRedoPath() {
        BitmapHistory history = new BitmapHistory(5);
        Bitmap a = bitmap();
        Bitmap b = bitmap();
        Bitmap c = bitmap();
        history.add(a);
        history.add(b);
        history.add(c);
        // Two undos move the index from 2 to 0, so b and c form the redo path. Adding d truncates
        // it, giving [a, d] with d current.
        history.undo();
        history.undo();
        Bitmap d = bitmap();
        history.add(d);
        assertEquals(2, history.size());
        assertTrue(b.isRecycled());
        assertTrue(c.isRecycled());
        assertSame(d, history.getCurrentBitmap());
        assertSame(a, history.undo());
    }

    @Test
    public void heldBitmapMovesToTheEnd() {
        BitmapHistory history = new BitmapHistory(5);
        Bitmap a = bitmap();
        Bitmap b = bitmap();
        history.add(a);
        history.add(b);
        // Re-adding a held bitmap moves it to the end without duplicating or recycling it: [a, b]
        // becomes [b, a].
        history.add(a);
        assertEquals(2, history.size());
        assertSame(a, history.getCurrentBitmap());
        assertSame(b, history.undo());
        assertFalse(a.isRecycled());
    }

    @Test
    public void nullOrRecycledInputIsRefused() {
        BitmapHistory history = new BitmapHistory(5);
        Bitmap recycled = bitmap();
        recycled.recycle();
        // Both refusals return false and leave the empty state, index -1, untouched.
        assertFalse(history.add(null));
        assertFalse(history.add(recycled));
        assertEquals(0, history.size());
        assertEquals(-1, history.getCurrentIndex());
    }

    @Test
    public void listenersHearEveryChange() {
        BitmapHistory history = new BitmapHistory(5);
        List<Integer> heard = new ArrayList<>();
        // The listener receives the history itself after each change, so the heard indices trace
        // add 0, add 1, undo 0, redo 1, clear -1.
        history.addHistoryListener(changed -> {
            assertSame(history, changed);
            heard.add(changed.getCurrentIndex());
        });
        history.add(bitmap());
        history.add(bitmap());
        history.undo();
        history.redo();
        history.clear();
        assertEquals(List.of(0, 1, 0, 1, -1), heard);
    }
}
