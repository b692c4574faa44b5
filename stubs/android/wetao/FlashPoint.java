/*
 * Stand-in for the tablet's pen driver point, which can't be had here. It carries the same
 * fields as com.dordavo.note.WePoint.
 */
package android.wetao;

public class FlashPoint {
    public float x;
    public float y;
    public int penWidth;
    public float press;
    public int eraserEnable;
    public int strokesEnable;
    public int action;

    public FlashPoint(float x, float y, int penWidth, float press, int eraserEnable,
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
