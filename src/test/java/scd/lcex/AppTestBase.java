/*
 * Gives every test a launched ActivityMain and a log it can write. Before each test the buffer
 * directory is emptied; log appends lines there, and the app reads them back. After each test the
 * static logcat state, pending flags and service flag are reset, so one test never leaks into the
 * next. The helpers drive the main looper on Robolectric's paused clock (idle), poll for work from
 * real threads (waitFor, settle), and read lists, dialogs and the toolbar title.
 */
package scd.lcex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user starts it, with the logcat stand-in fed from LOGCAT_BUFFERS.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * LOGCAT_BUFFERS must be set in the environment; with no value, new File(null) throws and the
     * class cannot load.
     */
    protected static final File BUFFERS = new File(System.getenv("LOGCAT_BUFFERS"));
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;

    @Before
    public void clearLog() {
        // mkdirs makes the directory on the first run, so listFiles has a directory to list.
        BUFFERS.mkdirs();
        for (File f : BUFFERS.listFiles())
            f.delete();
    }

    @After
    public void stopLogcat() {
        // Static fields live on from one test to the next in the same JVM, so everything set
        // through them is put back here.
        Mtd.stopLogcat();
        Mtd.setLogcatSubstringFilter("");
        FragmentLogcat.PENDING_RELOAD_REQUEST = false;
        FragmentLogcat.PENDING_WAKELOCK_REQUEST = false;
        FragmentLogcat.PENDING_SCROLLING_REQUEST = false;
        FragmentLogcat.PENDING_FILESPLIT_REQUEST = false;
        FragmentLogcat.PENDING_TBOXFILTER_REQUEST = false;
        LcexService.isRunning = false;
    }

    /** Appends an entry to a buffer of the log, in the stand-in's threadtime form. */
    protected static void log(String buffer, char level, String tag, String message) {
        // Opens in append mode, so each call adds one line after those already written to that
        // buffer file.
        try (FileWriter w = new FileWriter(new File(BUFFERS, buffer), true)) {
            // Fixed timestamp and process ids, then level, tag and message; log("main", 'W', "A",
            // "a warning") ends in "W A: a warning".
            w.write("12-16 07:37:01.123  1234  1235 " + level + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Launches ActivityMain as the launcher does and accepts the licence. */
    protected ActivityMain launch() {
        start(launcherIntent());
        // The positive button accepts the licence, as in ActivityMainTest.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        return activity;
    }

    /** Starts ActivityMain with the intent, and lets a screen that it switches to come up. */
    protected ActivityMain start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        activity = controller.get();
        idle(300);
        return activity;
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task that falls due inside
        // the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time because the awaited work runs on real threads that the
        // looper clock does not move.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks that are due now, such as results those threads posted, before
            // checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets a second of real time pass, for the log to reach the app, and runs the main looper. */
    protected static void settle() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle(0);
    }

    protected static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Taps a section of the drawer. */
    protected void select(int section) {
        ((ListView) activity.mNavigationDrawerFragment.getView()).performItemClick(null, section - 1, section - 1);
        idle(300);
    }

    /** The message of the dialog shown last. */
    protected static String dialogMessage() {
        // Reads the R.id.message view of the dialog, which works for CustomDialog, not only
        // AlertDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    protected RecyclerView list() {
        // Finds the list inside whichever fragment currently fills R.id.container.
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getView().findViewById(R.id.recyclerView);
    }

    protected int rows() {
        return list().getAdapter().getItemCount();
    }

    protected String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** A finger down and up inside the view. */
    protected static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        // Both events land at (1, 1), just inside the view's top-left corner, 10 ms apart, so they
        // read as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
