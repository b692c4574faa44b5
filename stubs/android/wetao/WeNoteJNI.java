/*
 * Stand-in for the tablet's pen driver, which can't be had here. It keeps the settings the view
 * gives it and stamps them on every pen point. The panel's own drawing (native_clear,
 * native_show_image, native_draw_bitmap) only logs. pen() plays the stylus.
 */
package android.wetao;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class WeNoteJNI {
    private static final String TAG = "WeNoteJNI";
    private static final int POINT_EVENT = 10000;

    // The driver last initialised: the one the stylus talks to.
    private static WeNoteJNI current;
    // The panel has one display mode, whichever driver sets it.
    private static int displayMode = 0;

    private Handler handler;
    private boolean enabled = false;
    private int penWidth = 3;
    private int eraserWidth = 15;
    private int eraserEnable = 0;
    private int strokesEnable = 0;

    public void init(Rect rect) {
        Log.d(TAG, "init " + rect);
        current = this;
        enabled = true;
    }

    public void setPointEventHandler(Handler handler) {
        this.handler = handler;
    }

    public void native_enable(int enable) {
        enabled = enable == 1;
    }

    public void native_set_pen_width(int width) {
        penWidth = width;
    }

    public void native_set_eraser_width(int width) {
        eraserWidth = width;
    }

    public void native_set_eraser_enable(int enable) {
        eraserEnable = enable;
    }

    public void native_set_strokes_enable(int enable) {
        strokesEnable = enable;
    }

    public void native_set_display_mode(int mode) {
        displayMode = mode;
    }

    public int native_get_display_mode() {
        return displayMode;
    }

    /**
     * Hands a replayed point back to the handler, marked with arg1 1, whether input is on or off.
     */
    public void native_draw_point(float x, float y, int penWidth, float press, int eraserEnable,
            int strokesEnable, int action) {
        post(new FlashPoint(x, y, penWidth, press, eraserEnable, strokesEnable, action), 1);
    }

    public void native_clear() {
        Log.d(TAG, "clear");
    }

    public void native_show_image(String path) {
        Log.d(TAG, "show image " + path);
    }

    public void native_draw_bitmap(Bitmap bitmap) {
        Log.d(TAG, "draw bitmap " + bitmap);
    }

    public void native_exit() {
        enabled = false;
        handler = null;
    }

    /**
     * The stylus: one raw point, given to the driver last initialised while its input is on.
     */
    public static void pen(float x, float y, float press, int action) {
        WeNoteJNI driver = current;
        if (driver == null || !driver.enabled) {
            return;
        }
        driver.post(new FlashPoint(x, y, driver.penWidth, press, driver.eraserEnable,
                driver.strokesEnable, action), 0);
    }

    private void post(FlashPoint point, int fromHandler) {
        Handler target = handler;
        if (target == null) {
            return;
        }
        Message msg = target.obtainMessage(POINT_EVENT, fromHandler, 0, point);
        msg.sendToTarget();
    }
}
