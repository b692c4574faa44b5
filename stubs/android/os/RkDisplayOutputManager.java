/*
 * Stand-in for the tablet's e-ink display manager, which can't be had here. It keeps the mode
 * it is given and logs it.
 */
package android.os;

import android.util.Log;

public class RkDisplayOutputManager {
    private static final RkDisplayOutputManager INSTANCE = new RkDisplayOutputManager();

    private int epdMode;

    public static RkDisplayOutputManager getInstance() {
        return INSTANCE;
    }

    public void setEpdModeNoneArea(int mode) {
        epdMode = mode;
        Log.d("RkDisplayOutputManager", "setEpdModeNoneArea " + mode);
    }
}
