/*
 * Checks how ActivityMain hands recording to LcexService when the screen is left and takes it back
 * on return, and how the ACTION_REC and ACTION_STOP intents start and stop recording against a
 * saved screen state. Started and stopped services are read from the application shadow. The
 * service is then built by Robolectric from the started intent, and its notification is read from
 * the NotificationManager shadow. setUp grants storage because recording needs it.
 */
package scd.lcex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/** Recording in the background with LcexService, and the ACTION_REC and ACTION_STOP intents. */
public class ServiceTest extends AppTestBase {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        grantStorage();
    }

    @Test
    public void leavingWhileRecordingHandsTheRecordingToTheService() throws Exception {
        launch();
        // Recording is on when the activity stops, which is what makes it start the service.
        activity.findViewById(R.id.fab_2).performClick();
        controller.pause().stop();
        ServiceController<LcexService> service = startedService();
        // Notification 1110 is ongoing and opens ActivityMain when clicked.
        Notification notification = shadowOf(notificationManager()).getNotification(1110);
        assertEquals("Task in progress... click to open", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        log("main", 'I', "A", "recorded in the background");
        // The line is still recorded while the activity is stopped, now under the service.
        waitFor("the recorded line", () -> Mtd.getRecLogcatCount() == 1);

        controller.start().resume();
        // Returning to the screen stops the service, and destroying it removes notification 1110.
        assertEquals(LcexService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(notificationManager()).getNotification(1110));
        // Stopping here closes the file, which then holds the line recorded in the background.
        activity.findViewById(R.id.fab_2).performClick();
        String text = new String(Files.readAllBytes(new File(Mtd.getRecLogcatFile()).toPath()));
        assertTrue(text.contains("recorded in the background\n\n"));
    }

    @Test
    public void leavingWithoutRecordingStartsNoService() {
        launch();
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStartedService());
        // Without recording, stopping starts no service and the reader stays connected. Only
        // finishing with back disconnects it.
        assertTrue(Mtd.isLogcatReaderConnected());
        controller.start().resume();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(Mtd.isLogcatReaderConnected());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void themeChangeRestartsWithoutTheServiceAndKeepsLogcat() {
        launch();
        activity.findViewById(R.id.fab_2).performClick();
        // Changing the theme restarts the activity. Its destroy starts no service and keeps both
        // reader and recorder. The new activity takes AppThemeDark.
        activity.applyTheme(1);
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Mtd.isLogcatReaderConnected());
        assertTrue(Mtd.isLogcatRecorderConnected());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
        start(restart);
        assertEquals(R.style.AppThemeDark, (int) shadowOf(activity).callGetThemeResId());
    }

    @Test
    public void recIntentStartsRecordingOnTheHeldScreenAndStopIntentStopsIt() {
        Bundle state = heldLogcatScreen();
        // ACTION_REC on the held state stores EXTRA_FILTER under lcex_tboxfilter, starts
        // recording, finishes at once and starts the service.
        ActivityController<ActivityMain> rec = Robolectric.buildActivity(ActivityMain.class,
                new Intent("scd.lcex.ACTION_REC").putExtra("scd.lcex.EXTRA_FILTER", "MyTag")).setup(state);
        assertEquals("MyTag", PreferenceManager.getDefaultSharedPreferences(app).getString("lcex_tboxfilter", null));
        assertTrue(Mtd.isLogcatRecorderConnected());
        assertTrue(rec.get().isFinishing());
        ServiceController<LcexService> service = startedService();
        log("main", 'I', "MyTag", "recorded");
        waitFor("the recorded line", () -> Mtd.getRecLogcatCount() == 1);
        // The recording activity is torn down. The recorder is still on for the ACTION_STOP step
        // below.
        rec.pause().stop().destroy();
        idle(300);

        ActivityController<ActivityMain> stop = Robolectric.buildActivity(ActivityMain.class,
                new Intent("scd.lcex.ACTION_STOP")).setup(state);
        assertFalse(Mtd.isLogcatRecorderConnected());
        assertTrue(stop.get().isFinishing());
        assertEquals(LcexService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    /** The state of an activity that holds its logcat screen, as Android keeps it. */
    private Bundle heldLogcatScreen() {
        launch();
        Bundle state = new Bundle();
        // The state is saved after pause and before stop.
        controller.pause().saveInstanceState(state).stop();
        return state;
    }

    private ServiceController<LcexService> startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LcexService.class.getName(), intent.getComponent().getClassName());
        // startCommand is given flags 0 and start id 1.
        return Robolectric.buildService(LcexService.class, intent).create().startCommand(0, 1);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
