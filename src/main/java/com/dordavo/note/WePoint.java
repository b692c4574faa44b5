/*
 * Mutable holder for one pen point: position, pen width, pressure, the two on/off flags and a
 * MotionEvent action. The constructor takes them in field order and checks nothing.
 */
package com.dordavo.note;

/**
 * A pen point as the app sees it: WeNoteView hands one to the touch handler in msg.obj and takes
 * one in drawPoint. eraserEnable and strokesEnable are 1 for on, 0 for off.
 */
public class WePoint {
    public float x;
    public float y;
    public int penWidth;
    public float press;
    public int eraserEnable;
    public int strokesEnable;
    public int action;

    public WePoint(float x, float y, int penWidth, float press, int eraserEnable,
            int strokesEnable, int action) {
        this.x = x;
        this.y = y;
        this.penWidth = penWidth;
        this.press = press;
        this.eraserEnable = eraserEnable;
        this.strokesEnable = strokesEnable;
        this.action = action;
    }
}
