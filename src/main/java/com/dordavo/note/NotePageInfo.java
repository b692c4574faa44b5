/*
 * Holds a note's file path and a drawable id, which the one-argument constructor sets to -1, and
 * prints both as "path, id" for toString; for example path a.png with id 3 gives "a.png, 3".
 */
package com.dordavo.note;

public class NotePageInfo {
    public String notePath;
    public int drwId;

    public NotePageInfo(String notePath) {
        super();
        this.notePath = notePath;
        this.drwId = -1;
    }

    public NotePageInfo(String notePath, int drwId) {
        super();
        this.notePath = notePath;
        this.drwId = drwId;
    }

    public String toAbsoluteCoordinates() {
        StringBuilder builder = new StringBuilder();
        builder.append(notePath);
        builder.append(", ");
        builder.append(drwId);
        return builder.toString();
    }

    @Override
    public String toString() {
        return toAbsoluteCoordinates();
    }
}
