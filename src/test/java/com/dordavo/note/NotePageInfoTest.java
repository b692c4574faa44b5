/*
 * Checks that NotePageInfo prints as "path, id" text, with id -1 when only a path is given.
 */
package com.dordavo.note;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotePageInfoTest {

    @Test
    public void pathAndIdAsText() {
        assertEquals("a.png, -1", new NotePageInfo("a.png").toString());
        assertEquals("b.png, 7", new NotePageInfo("b.png", 7).toAbsoluteCoordinates());
    }
}
