/*
 * Stand-in for the StandOut floating-window library, which is not served with the API that WinMan,
 * LcMan and ActivityMain call. See StandOutWindow.
 */
package scd.lcex.floating;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * An overlay window's place and size, x and y from the screen's top left corner.
 */
public class StandOutLayoutParams extends WindowManager.LayoutParams {

    public StandOutLayoutParams(int id, int w, int h, int x, int y) {
        super(w, h,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
                FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        this.x = x;
        this.y = y;
        gravity = Gravity.TOP | Gravity.LEFT;
    }
}
