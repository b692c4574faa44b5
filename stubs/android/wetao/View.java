/*
 * Stand-in for the e-ink members of the tablet's android.view.View, which Robolectric's View
 * can't be given. A refresh request is logged, then the view is invalidated.
 */
package android.wetao;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

public class View extends android.view.View {

    public enum EINK_MODE {
        EPD_NULL(0), EPD_FULL(1), EPD_BG(2);

        private final int value;

        EINK_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public View(Context context) {
        super(context);
    }

    public View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void requestEpdMode(EINK_MODE mode, boolean all) {
        Log.d("View", "requestEpdMode " + mode + " all=" + all);
        invalidate();
    }
}
