/*
 * Runs a floating window as a StandOutWindow service whose body is an LcMan view built in
 * createAndAttachView. onShow keeps the shown window in a field and lets the view refresh its
 * list, onHide stops that refresh, and onClose stops the view, drops its record receiver and stops
 * the service. The window's position and size are saved to the LC_preferences store in onDestroy
 * and read back in getParams the next time a window is laid out. The persistent notification
 * toggles window 0 between shown and hidden, and the hidden notification shows the given id again.
 */
package scd.lcex.floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import scd.lcex.R;

public class WinMan extends StandOutWindow {
	/**
	 * Screen on/off receiver, created and registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = null;
    /**
     * The last window passed to onShow, null until then; onDestroy saves its geometry, and
     * ScreenReceiver returns early while it is null.
     */
    private StandOutUIWindow window = null;
    
	@Override
    public void onCreate() {
        super.onCreate();
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        
        // The null check keeps this instance from registering a second receiver if onCreate runs
        // again.
        if (mReceiver == null) {
	    		mReceiver = new ScreenReceiver();
	    		registerReceiver(mReceiver, theFilter);
	    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only a receiver that onCreate created is unregistered.
        if (mReceiver != null)
        	unregisterReceiver(mReceiver);
        
        // The geometry saved here under WX, WY, WW and WH is read back by getParams, so the keys
        // in both places must match. It comes from the window stored by the latest onShow; with
        // no window shown yet there is none to save.
        if (window != null) {
            StandOutLayoutParams lp = window.getLayoutParams();
            final SharedPreferences preferences = getSharedPreferences("LC_preferences", Context.MODE_PRIVATE);
            // Each value is written in its own editor and committed synchronously before the next
            // one is written.
            preferences.edit().putInt("WX", lp.x).commit();
            preferences.edit().putInt("WY", lp.y).commit();
            preferences.edit().putInt("WW", lp.width).commit();
            preferences.edit().putInt("WH", lp.height).commit();
        }
    }
    
    @Override
    public View createAndAttachView(int id, int type, FrameLayout frame) {
    	
    	// Each window gets a new LcMan view built on its frame; the type argument is not passed
    	// on.
    	return new LcMan(this, frame, id);
        
    }
  
  
    @Override
    public String getAppName() {
        return rString(R.string.floating_title);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.icon;
    }

    @Override
    protected String getWindowName(int id, int type) {
        return rString(R.string.floating_title);
    }

    @Override
    protected int getWindowIcon(int id, int type) {
        return R.drawable.icon;
    }
    
    @Override
    public boolean onShow(int id, int type, StandOutUIWindow standOutUIWindow) {
        // The window is stored first so that onDestroy can later save its geometry. The casts
        // assume the attached view is the LcMan made in createAndAttachView.
        window = standOutUIWindow;
    	((LcMan)window.attachedView).assignUIWindow(window);
    	((LcMan)window.attachedView).stopListRefresh = false;
    	return false;
    }
    
    @Override
    public boolean onHide(int id, StandOutUIWindow standOutUIWindow) {
    	((LcMan)standOutUIWindow.attachedView).stopListRefresh = true;
        return false;
    }
    
    @Override
    public boolean onClose(int id, StandOutUIWindow standOutUIWindow) {
    	((LcMan)standOutUIWindow.attachedView).stopAll();
        // The closed view no longer answers the record broadcast.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(((LcMan)standOutUIWindow.attachedView).startRecBroadcastReceiver);
        // Closing the window ends the whole service, which leads to onDestroy and the saving of
        // the window geometry.
        stopSelf();
        return false;
    }

    @Override
    public boolean onBringToFront(int id, StandOutUIWindow standOutUIWindow) {
        return true;
    }
    
    @Override
    public void onMove(int id, StandOutUIWindow window, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
        }
    }
    
    @Override
    public void onResize(int id, StandOutUIWindow window, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
        }
    }
    
    @Override
    public StandOutLayoutParams getParams(int id, StandOutUIWindow window) {
    	
    	int x = 0;
    	int y = 0;
    	final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	final DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);
    	
    	// nWidth is the shorter screen side, so the default width is the same in portrait and
    	// landscape.
    	int nWidth = metrics.heightPixels < metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;
    	
    	// Integer division runs before the multiplication. On a 1080 by 1920 screen, nWidth is
    	// 1080, so w is 1080 / 10 * 7 = 756 and h is 1920 / 10 * 5 = 960, placed at the top left
    	// corner 0, 0.
    	int w = (nWidth) / 10 * 7;
    	int h = metrics.heightPixels / 10 * 5;
    	
    	
    	
    	// saved position and size override the defaults
    	final SharedPreferences preferences = getSharedPreferences("LC_preferences", Context.MODE_PRIVATE);
    	// Each key falls back to its own default, so a store holding only some keys mixes saved
    	// and computed values.
    	x = preferences.getInt("WX", x);
    	y = preferences.getInt("WY", y);
    	w = preferences.getInt("WW", w);
    	h = preferences.getInt("WH", h);
    	
    	return new StandOutLayoutParams(id, w, h, x, y);
    }
    
    @Override
    public int getFlags(int id, int type) {
    	// The flags are OR-ed into one bit mask, so each feature below is switched on
    	// independently of the others.
    	int flgs = 0;
    	flgs |= StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
        flgs |= StandOutFlags.FLAG_DECORATION_SYSTEM;
        flgs |= StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
        flgs |= StandOutFlags.FLAG_BODY_MOVE_ENABLE;
        flgs |= StandOutFlags.FLAG_WINDOW_BRING_TO_FRONT_ON_TAP;
        flgs |= StandOutFlags.FLAG_WINDOW_HIDE_ENABLE;
        flgs |= StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE;
        flgs |= StandOutFlags.FLAG_NOTIFICATION_HIDDEN_NONE;
    	return flgs;
    }
    
    @Override
    public String getPersistentNotificationTitle(int id) {
      return rString(R.string.app_name);
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
      return rString(R.string.click_persistent);
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
    	
    	StandOutUIWindow window = getWindow(id);
    	// Tapping the persistent notification toggles the window: a visible window gets a hide
    	// intent, and any other visibility state gets a show intent.
    	boolean bVisible = (window.visibility == StandOutUIWindow.VISIBILITY_VISIBLE);
    	if (bVisible)
    		return StandOutWindow.getHideIntent(this, WinMan.class, 0);
    	else
    		return StandOutWindow.getShowIntent(this, WinMan.class, 0, 0);
    }

    @Override
    public int getHiddenIcon(int id) {
      return R.drawable.icon;
    }

    @Override
    public String getHiddenNotificationTitle(int id) {
      return rString(R.string.app_name);
    }

    @Override
    public String getHiddenNotificationMessage(int id) {
      return rString(R.string.click_hidden);
    }

    @Override
    public Intent getHiddenNotificationIntent(int id) {
    	// Shows the same id again, with the type that getType reports for it.
    	return StandOutWindow.getShowIntent(this, WinMan.class, id, getType(id));
    }
    
    @Override
    public Animation getShowAnimation(int id) {
        // Only an id that already exists, such as a window coming back from hidden, slides in from
        // the left; a new window uses the parent's show animation.
        if (isExistingId(id)) {
            return AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        } else {
            return super.getShowAnimation(id);
        }
    }

    @Override
    public Animation getHideAnimation(int id) {
        return AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
    }
   
    /**
     * Resolves a string resource through this service's Resources; all titles and messages in this
     * class come through here.
     */
    public String rString( int nId) {
         Resources res = this.getResources();
         return res.getString(nId);
    }
    
    public Drawable rDrawable( int nId) {
        Resources res = this.getResources();
        return res.getDrawable(nId);
    }
    
    public class ScreenReceiver extends BroadcastReceiver {
	   	 @Override
	   	 public void onReceive(Context context, Intent intent) {
	   	   // The receiver returns at once while no window has been shown yet.
	   	   if (window == null)
	   		return;
	   	 }
   }
}
