/*
 * Stand-in for the StandOut floating-window library, which is not served with the API that WinMan,
 * LcMan and ActivityMain call: a small working replacement with only the members that they use.
 */
package scd.lcex.floating;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

/**
 * A service that keeps floating windows over other apps. The static calls send it intents; it
 * creates each window (a StandOutUIWindow holding the view from createAndAttachView), adds it to
 * the WindowManager as laid out by getParams, and calls onShow, onHide and onClose, where returning
 * true cancels. While it has windows, it runs in the foreground with the persistent notification.
 */
public abstract class StandOutWindow extends Service {

    public static final String ACTION_SHOW = "scd.lcex.floating.SHOW";
    public static final String ACTION_HIDE = "scd.lcex.floating.HIDE";
    public static final String ACTION_CLOSE_ALL = "scd.lcex.floating.CLOSE_ALL";
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_TYPE = "type";
    private static final int NOTIFICATION_PERSISTENT = 1;
    private static final int NOTIFICATION_HIDDEN = 2;

    private final SparseArray<StandOutUIWindow> mWindows = new SparseArray<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WindowManager mWindowManager;
    private NotificationManager mNotificationManager;

    // ------------------------------------------------------------------ INTENTS //

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id, int type) {
        context.startService(getShowIntent(context, cls, id, type));
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(ACTION_CLOSE_ALL));
    }

    public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id, int type) {
        return getIntent(context, cls, ACTION_SHOW, id).putExtra(EXTRA_TYPE, type);
    }

    public static Intent getHideIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return getIntent(context, cls, ACTION_HIDE, id);
    }

    private static Intent getIntent(Context context, Class<? extends StandOutWindow> cls, String action, int id) {
        // The data tells the windows' pending intents apart.
        return new Intent(context, cls).setAction(action).setData(Uri.parse("standout://" + id))
                .putExtra(EXTRA_ID, id);
    }

    // ------------------------------------------------------------------ SERVICE //

    @Override
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int id = intent.getIntExtra(EXTRA_ID, 0);
            if (ACTION_SHOW.equals(intent.getAction()))
                show(id, intent.getIntExtra(EXTRA_TYPE, 0));
            else if (ACTION_HIDE.equals(intent.getAction()))
                hide(id);
            else if (ACTION_CLOSE_ALL.equals(intent.getAction()))
                closeAll();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Here the windows are only taken off the screen, with no close or onClose call, unlike
        // StandOut, whose onDestroy closes all windows.
        for (int i = 0; i < mWindows.size(); i++)
            removeView(mWindows.valueAt(i));
        mWindows.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ------------------------------------------------------------- TO OVERRIDE //

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract View createAndAttachView(int id, int type, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, StandOutUIWindow window);

    public int getFlags(int id, int type) {
        return 0;
    }

    protected String getWindowName(int id, int type) {
        return getAppName();
    }

    protected int getWindowIcon(int id, int type) {
        return getAppIcon();
    }

    public boolean onShow(int id, int type, StandOutUIWindow window) {
        return false;
    }

    public boolean onHide(int id, StandOutUIWindow window) {
        return false;
    }

    public boolean onClose(int id, StandOutUIWindow window) {
        return false;
    }

    public boolean onBringToFront(int id, StandOutUIWindow window) {
        return false;
    }

    public void onMove(int id, StandOutUIWindow window, View view, MotionEvent event) {
    }

    public void onResize(int id, StandOutUIWindow window, View view, MotionEvent event) {
    }

    public String getPersistentNotificationTitle(int id) {
        return getAppName();
    }

    public String getPersistentNotificationMessage(int id) {
        return "";
    }

    public Intent getPersistentNotificationIntent(int id) {
        return null;
    }

    public int getHiddenIcon(int id) {
        return getAppIcon();
    }

    public String getHiddenNotificationTitle(int id) {
        return getAppName();
    }

    public String getHiddenNotificationMessage(int id) {
        return "";
    }

    public Intent getHiddenNotificationIntent(int id) {
        return null;
    }

    public Animation getShowAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    }

    public Animation getHideAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    // ----------------------------------------------------------------- WINDOWS //

    public StandOutUIWindow getWindow(int id) {
        return mWindows.get(id);
    }

    public int getType(int id) {
        StandOutUIWindow window = mWindows.get(id);
        return window == null ? 0 : window.type;
    }

    public boolean isExistingId(int id) {
        return mWindows.get(id) != null;
    }

    /**
     * Creates the window, or shows it again where it was hidden.
     */
    public void show(int id, int type) {
        StandOutUIWindow window = mWindows.get(id);
        if (window != null && window.visibility == StandOutUIWindow.VISIBILITY_VISIBLE)
            return;
        // Read before the window is kept, so that a new window is not an existing id yet.
        Animation animation = getShowAnimation(id);
        boolean created = window == null;
        if (created)
            window = new StandOutUIWindow(this, id, type);
        if (onShow(id, type, window))
            return;
        mWindows.put(id, window);
        window.visibility = StandOutUIWindow.VISIBILITY_VISIBLE;
        if (window.getParent() == null)
            mWindowManager.addView(window, created ? getParams(id, window) : window.getLayoutParams());
        if (animation != null)
            window.getChildAt(0).startAnimation(animation);
        updateNotifications(id);
    }

    public void hide(final int id) {
        final StandOutUIWindow window = mWindows.get(id);
        // In this stub a window without FLAG_WINDOW_HIDE_ENABLE stays shown, unlike StandOut,
        // which closes such a window instead of hiding it.
        if (window == null || window.visibility != StandOutUIWindow.VISIBILITY_VISIBLE
                || !StandOutUtils.isSet(window.flags, StandOutFlags.FLAG_WINDOW_HIDE_ENABLE)
                || onHide(id, window))
            return;
        window.visibility = StandOutUIWindow.VISIBILITY_GONE;
        Animation animation = getHideAnimation(id);
        long duration = 0;
        if (animation != null) {
            window.getChildAt(0).startAnimation(animation);
            duration = animation.getDuration();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (window.visibility == StandOutUIWindow.VISIBILITY_GONE)
                    removeView(window);
            }
        }, duration);
        updateNotifications(id);
    }

    public void close(int id) {
        StandOutUIWindow window = mWindows.get(id);
        if (window == null || onClose(id, window))
            return;
        mWindows.remove(id);
        window.visibility = StandOutUIWindow.VISIBILITY_GONE;
        // The window goes at once, with no animation, unlike StandOut, which plays its close
        // animation before removing the view.
        removeView(window);
        if (mWindows.size() == 0) {
            stopForeground(true);
            mNotificationManager.cancel(NOTIFICATION_HIDDEN);
        }
    }

    public void closeAll() {
        for (int i = mWindows.size() - 1; i >= 0; i--)
            close(mWindows.keyAt(i));
    }

    void bringToFront(int id) {
        StandOutUIWindow window = mWindows.get(id);
        if (window == null || window.getParent() == null || onBringToFront(id, window))
            return;
        mWindowManager.removeView(window);
        mWindowManager.addView(window, window.getLayoutParams());
    }

    void updateViewLayout(int id, StandOutLayoutParams params) {
        StandOutUIWindow window = mWindows.get(id);
        if (StandOutUtils.isSet(window.flags, StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
            DisplayMetrics metrics = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - params.width));
            params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - params.height));
        }
        if (window.getParent() != null)
            mWindowManager.updateViewLayout(window, params);
    }

    private void removeView(StandOutUIWindow window) {
        if (window.getParent() != null)
            mWindowManager.removeView(window);
    }

    // ----------------------------------------------------------- NOTIFICATIONS //

    /**
     * The persistent notification stays while the service has windows, its intent read anew; a
     * hidden window gets the hidden notification too, unless FLAG_NOTIFICATION_HIDDEN_NONE is set.
     */
    private void updateNotifications(int id) {
        StandOutUIWindow window = mWindows.get(id);
        startForeground(NOTIFICATION_PERSISTENT, notification(getAppIcon(), getPersistentNotificationTitle(id),
                getPersistentNotificationMessage(id), getPersistentNotificationIntent(id)));
        // One hidden notification id serves every window here, so showing or hiding any window
        // cancels or replaces it, unlike StandOut, which gives each hidden window its own
        // notification.
        if (window.visibility == StandOutUIWindow.VISIBILITY_VISIBLE
                || StandOutUtils.isSet(window.flags, StandOutFlags.FLAG_NOTIFICATION_HIDDEN_NONE))
            mNotificationManager.cancel(NOTIFICATION_HIDDEN);
        else
            mNotificationManager.notify(NOTIFICATION_HIDDEN, notification(getHiddenIcon(id),
                    getHiddenNotificationTitle(id), getHiddenNotificationMessage(id), getHiddenNotificationIntent(id)));
    }

    private Notification notification(int icon, String title, String message, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true);
        if (intent != null)
            builder.setContentIntent(PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }
}
