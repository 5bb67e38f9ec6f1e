/*
 * Stand-in for the StandOut floating-window library, which is not served with the API that WinMan,
 * LcMan and ActivityMain call. See StandOutWindow.
 */
package scd.lcex.floating;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import scd.lcex.R;

/**
 * One floating window: the title bar when FLAG_DECORATION_SYSTEM is set, and the content
 * (R.id.content) whose body holds the view that createAndAttachView attached.
 */
public class StandOutUIWindow extends FrameLayout {

    public static final int VISIBILITY_GONE = 0;
    public static final int VISIBILITY_VISIBLE = 1;

    public final int id;
    public final int type;
    public int flags;
    public int visibility = VISIBILITY_GONE;
    public View attachedView;
    public int frameResId;
    public int focusResId;

    private final StandOutWindow mService;
    private float mLastX, mLastY;
    private double mPinchDistance;

    StandOutUIWindow(final StandOutWindow service, final int id, int type) {
        super(service);
        mService = service;
        this.id = id;
        this.type = type;
        flags = service.getFlags(id, type);
        LayoutInflater.from(service).inflate(R.layout.standout_window, this, true);

        View titlebar = findViewById(R.id.standout_titlebar);
        if (StandOutUtils.isSet(flags, StandOutFlags.FLAG_DECORATION_SYSTEM)) {
            ((ImageView) findViewById(R.id.standout_icon)).setImageResource(service.getWindowIcon(id, type));
            ((TextView) findViewById(R.id.standout_title)).setText(service.getWindowName(id, type));
            titlebar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return move(v, event);
                }
            });
            View hide = findViewById(R.id.standout_hide);
            if (StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_HIDE_ENABLE)) {
                hide.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mService.hide(id);
                    }
                });
            } else {
                hide.setVisibility(View.GONE);
            }
            findViewById(R.id.standout_close).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mService.close(id);
                }
            });
        } else {
            titlebar.setVisibility(View.GONE);
        }
        attachedView = service.createAndAttachView(id, type, (FrameLayout) findViewById(R.id.standout_body));
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        return (StandOutLayoutParams) super.getLayoutParams();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP))
            mService.bringToFront(id);
        if (event.getPointerCount() == 2 && StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE))
            return resize(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return StandOutUtils.isSet(flags, StandOutFlags.FLAG_BODY_MOVE_ENABLE) && move(this, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!StandOutUtils.isSet(flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE) && focusResId != 0)
            findViewById(R.id.content).setBackgroundResource(hasWindowFocus ? focusResId : frameResId);
    }

    private boolean move(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            StandOutLayoutParams params = getLayoutParams();
            params.x += (int) (event.getRawX() - mLastX);
            params.y += (int) (event.getRawY() - mLastY);
            mService.updateViewLayout(id, params);
        }
        mLastX = event.getRawX();
        mLastY = event.getRawY();
        mService.onMove(id, this, view, event);
        return true;
    }

    /**
     * Pinching scales width and height with no bounds in this stub, unlike StandOut, which keeps
     * the window between the minimum and maximum sizes in its layout params.
     */
    private boolean resize(MotionEvent event) {
        double distance = Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mPinchDistance > 0) {
            StandOutLayoutParams params = getLayoutParams();
            params.width = (int) (params.width * distance / mPinchDistance);
            params.height = (int) (params.height * distance / mPinchDistance);
            mService.updateViewLayout(id, params);
        }
        mPinchDistance = distance;
        mService.onResize(id, this, this, event);
        return true;
    }
}
