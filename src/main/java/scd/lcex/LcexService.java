/*
 * Keeps an ongoing notification posted while the service is started; tapping it opens
 * ActivityMain. It records in its own preferences file whether that notification is showing. The
 * static isRunning flag is true from onStartCommand until onDestroy.
 */
package scd.lcex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class LcexService extends Service {
	 
  private NotificationManager nm;
  private static final int LCEX_NOTIFICATION_ID = 1110;
  private static final String LCEX_NOTIFICATION_STATUS = "lcex_notification_status";
  private static final String LCEX_NOTIFICATION_INDEX = "lcex_notification_index";
  private static final String LCEX_PREFS_FILE = "lcex_preferences";
  public static boolean isRunning = false;
  private SharedPreferences pref;
  
  public void onCreate() {
    // The lifecycle calls onCreate before onStartCommand, so pref is ready before
    // generateNotification uses it.
    this.pref = getSharedPreferences(LCEX_PREFS_FILE, MODE_PRIVATE);
    super.onCreate();
  }
  
  public int onStartCommand(Intent intent, int flags, int startId) {
	// Every start command reposts the notification under the same id, replacing the earlier one.
	// START_STICKY asks the system to recreate the service if it is killed.
	isRunning = true;
	generateNotification();
    return Service.START_STICKY;
  }
  
  public void onDestroy() {
	isRunning = false;
	cancelNotification();
  }
  
  public IBinder onBind(Intent intent) {
	return null;
  }
  
  
  private void generateNotification() {
	  
	  pref.edit().putBoolean(LCEX_NOTIFICATION_STATUS, true).commit();
	  
	  nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	  
	  long when = System.currentTimeMillis();
	  CharSequence contentTitle = "Logcat Extreme";
	  CharSequence contentText = "";
	  // Only index 0 yields visible text. Indexes 1 to 3, and any other value, leave the text
	  // empty.
	  int taskIndex = pref.getInt(LCEX_NOTIFICATION_INDEX, 0);
	  
	  if (taskIndex == 0) {
		  contentText = "Task in progress... click to open";
	  }
	  if (taskIndex == 1) {
		  contentText = "";
	  }
	  if (taskIndex == 2) {
		  contentText = "";
	  }
	  if (taskIndex == 3) {
		  contentText = "";
	  }
	  
	  // prepare intent which is triggered if the notification is selected
	  Intent notificationIntent = new Intent(this, ActivityMain.class);
	  notificationIntent.putExtra("scd.lcex.service_extra", true);
	  // CLEAR_TOP means that if ActivityMain is already in the task, the activities above it are
	  // closed instead of a new copy being stacked.
	  notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this request, so the newly built
	  // intent and its extra are the ones delivered.
	  PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	  Notification notification = new NotificationCompat.Builder(this)
	  	.setWhen(when)
	  	.setSmallIcon(R.mipmap.ic_launcher)
	  	.setContentTitle(contentTitle)
	  	.setContentText(contentText)
	  	.setContentIntent(intent)
	  	.build();
	  // An ongoing notification cannot be swiped away by the user; it is removed only through
	  // cancelNotification in onDestroy.
	  notification.flags |= Notification.FLAG_ONGOING_EVENT;
	  nm.notify(LCEX_NOTIFICATION_ID, notification);
  }


  private void cancelNotification() {
    
	pref.edit().putBoolean(LCEX_NOTIFICATION_STATUS, false).commit();

	// The manager is fetched again so that cancel works even if generateNotification never ran and
	// nm is still unset.
	nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    
	nm.cancel(LCEX_NOTIFICATION_ID);
  }
  
}
