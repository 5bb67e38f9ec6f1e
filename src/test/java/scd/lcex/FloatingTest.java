/*
 * Runs the floating logcat window inside a WinMan service: it shows window 0, lets the LcMan view
 * read the log written by log(), and presses its buttons and settings panel. show() starts the
 * service from the intent StandOutWindow.show sends and keeps the LcMan attached as window 0, and
 * the other helpers read that view's list and the LC_preferences file. The tests cover overlay
 * permission, pause, recording through ActivityPerm, filtering, level and text size, hiding
 * through the notification, and keeping the window geometry.
 */
package scd.lcex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;

import scd.lcex.floating.LcMan;
import scd.lcex.floating.StandOutUIWindow;
import scd.lcex.floating.WinMan;

/** The floating logcat window: WinMan, LcMan and ActivityPerm on the StandOut stand-in. */
@Config(qualifiers = "w400dp-h800dp")
public class FloatingTest extends AppTestBase {

    private Application app;
    private ServiceController<WinMan> service;
    private LcMan lcman;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void withoutTheOverlayPermissionTheDialogLeadsToItsSettings() {
        launch();
        // Section 2 opens the floating window; without overlay permission a dialog offers the
        // settings page for it.
        select(2);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.floating_permission), dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent names this app's package.
        assertEquals("package:scd.lcex", settings.getDataString());
    }

    @Test
    public void confirmingTheWarningOpensWindowZeroAndCancelKeepsTheScreen() {
        // With overlay permission granted, the warning dialog comes up in place of the permission
        // dialog.
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        select(2);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.floating_warning), dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(activity.isFinishing());
        // After cancelling, the activity stays and the first row, logcat, is the checked one.
        assertEquals(0, ((ListView) activity.mNavigationDrawerFragment.getView()).getCheckedItemPosition());

        select(2);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming closes the activity and disconnects the logcat reader.
        assertTrue(activity.isFinishing());
        assertFalse(Mtd.isLogcatReaderConnected());
        // The first started service intent creates the service; the second one is delivered next,
        // and window 0 is checked only after both.
        service = Robolectric.buildService(WinMan.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        StandOutUIWindow window = service.get().getWindow(0);
        assertEquals(StandOutUIWindow.VISIBILITY_VISIBLE, window.visibility);
        assertTrue(window.attachedView instanceof LcMan);
        assertTrue(window.isAttachedToWindow());
        service.destroy();
    }

    @Test
    public void theWindowShowsLiveLinesColouredByLevelAtTheSavedLevelAndSize() {
        // The saved level and text size are set before the window opens, so it must pick them up
        // on creation.
        lcPrefs().edit().putInt("LC_level", 2).putInt("LC_textsize", 16).commit();
        log("main", 'D', "A", "a debug line");
        log("main", 'W', "A", "a warning");
        show();
        // With level 2 saved, the debug line is left out and only the warning shows.
        waitFor("the warning alone", () -> rows() == 1);
        View row = listView().getAdapter().getView(0, null, listView());
        assertTrue(((TextView) row.findViewById(R.id.lclistrow_text)).getText().toString().contains("a warning"));
        assertEquals(0xFF585626, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(16f, ((TextView) row.findViewById(R.id.lclistrow_text)).getTextSize(), 0.1f);
    }

    @Test
    public void pauseHoldsBackNewLinesUntilResumed() {
        log("main", 'I', "A", "before the pause");
        show();
        waitFor("the first line", () -> rows() == 1);
        // The first button switches pause on; the second tap below switches it off again.
        tap(button(R.id.lcman_btn0));
        log("main", 'I', "A", "while paused");
        // One second of real time would let the paused line arrive if pause let it through, and
        // the row count stays at 1.
        settle();
        assertEquals(1, rows());
        tap(button(R.id.lcman_btn0));
        log("main", 'I', "A", "after the pause");
        waitFor("the new line", () -> rows() == 2);
    }

    @Test
    public void recordAsksThroughActivityPermAndRecordsOnGrant() throws Exception {
        show();
        tap(button(R.id.lcman_btn1));
        Intent perm = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPerm.class.getName(), perm.getComponent().getClassName());
        ActivityPerm denied = Robolectric.buildActivity(ActivityPerm.class, perm).setup().get();
        // Request code 40 with a denial result shows the no-access message.
        denied.onRequestPermissionsResult(40, new String[0], new int[]{-1});
        assertEquals(app.getString(R.string.error_noaccess), dialogMessage());

        grantStorage();
        ActivityPerm granted = Robolectric.buildActivity(ActivityPerm.class, perm).setup().get();
        // Two grants finish ActivityPerm and start recording, so the next logged line is written
        // to the file.
        granted.onRequestPermissionsResult(40, new String[0], new int[]{0, 0});
        assertTrue(granted.isFinishing());
        log("main", 'I', "A", "recorded line");
        waitFor("the line", () -> rows() == 1);
        // A second tap on record stops recording and leaves the file in LogcatX.
        tap(button(R.id.lcman_btn1));
        File[] files = new File(Environment.getExternalStorageDirectory(), "LogcatX").listFiles();
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(files[0].getName().startsWith("Log_"));
        // The file holds a header line, a blank line, the recorded lines, another blank line and a
        // closing header.
        assertTrue(text, text.matches("(?s)---- .+ ----\n\n.*recorded line\n\n---- .+ ----\n"));
    }

    @Test
    public void filterPanelFiltersTheRowsAndKeepsTheFilter() {
        log("main", 'I', "A", "apple");
        log("main", 'I', "A", "banana");
        show();
        waitFor("two rows", () -> rows() == 2);
        tap(button(R.id.lcman_btn2));
        assertEquals(View.VISIBLE, lcman.findViewById(R.id.panel_textbox).getVisibility());
        ((TextView) lcman.findViewById(R.id.panel_textbox)).setText("nan");
        assertEquals(1, rows());
        assertEquals("nan", lcPrefs().getString("LC_filter", null));
        tap(button(R.id.lcman_btn2));
        assertEquals(View.GONE, lcman.findViewById(R.id.line_panel).getVisibility());
    }

    @Test
    public void settingsPanelSetsLevelTextSizeAndClearsAndRestores() {
        log("main", 'D', "A", "debug");
        log("main", 'W', "A", "warning");
        // Threads that already exist before the window opens are noted, so first ends up holding
        // only this window's readers.
        java.util.Set<Thread> others = readers();
        show();
        waitFor("two rows", () -> rows() == 2);
        java.util.Set<Thread> first = readers();
        first.removeAll(others);
        settingsEntry(0);
        // Entry 0 is the level: the fourth choice stores level 3, which hides the debug line.
        check(3);
        assertEquals(3, lcPrefs().getInt("LC_level", 0));
        waitFor("the warning alone", () -> rows() == 1);
        // Changing the level has to end the reader that was running before.
        waitFor("the first reader gone", () -> first.stream().noneMatch(Thread::isAlive));
        settingsEntry(1);
        check(3);
        // The same fourth choice in the text-size entry stores 16.
        assertEquals(16, lcPrefs().getInt("LC_textsize", 0));
        settingsEntry(2);
        tap(lcman.findViewById(R.id.panel_btnP2));
        // Entry 2 clears the rows, and entry 3 brings back the one row the level allows.
        assertEquals(0, rows());
        settingsEntry(3);
        tap(lcman.findViewById(R.id.panel_btnP2));
        assertEquals(1, rows());
    }

    @Test
    public void notificationHidesAndShowsAndCloseStopsAllAndKeepsTheGeometry() {
        show();
        StandOutUIWindow window = service.get().getWindow(0);
        notificationTap();
        assertEquals(StandOutUIWindow.VISIBILITY_GONE, window.visibility);
        // While hidden, the list stops refreshing.
        assertTrue(lcman.stopListRefresh);
        // Detaching is not immediate, so a second of looper time passes before the check.
        idle(1000);
        assertFalse(window.isAttachedToWindow());
        notificationTap();
        assertEquals(StandOutUIWindow.VISIBILITY_VISIBLE, window.visibility);
        assertTrue(window.isAttachedToWindow());

        // The geometry is changed before closing, so what is saved can be told apart from the
        // defaults.
        window.getLayoutParams().x = 12;
        window.getLayoutParams().width = 300;
        window.findViewById(R.id.standout_close).performClick();
        idle(0);
        assertFalse(window.isAttachedToWindow());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        grantStorage();
        // A start-record broadcast after the close leaves the record button showing btn_record.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("lc_start_rec"));
        idle(0);
        ImageView record = (ImageView) button(R.id.lcman_btn1);
        assertEquals(R.drawable.btn_record, shadowOf(record.getDrawable()).getCreatedFromResId());
        service.destroy();
        // The width is saved under WW when the service is destroyed, and the next show puts x and
        // width back.
        assertEquals(300, lcPrefs().getInt("WW", 0));
        show();
        assertEquals(12, service.get().getWindow(0).getLayoutParams().x);
        assertEquals(300, service.get().getWindow(0).getLayoutParams().width);
    }

    @Test
    public void aServiceEndedBeforeAnyWindowShowsEndsCleanly() {
        Robolectric.buildService(WinMan.class).create().destroy();
        // A service ended with no window shown saves no geometry.
        assertFalse(lcPrefs().contains("WW"));
    }

    /** The logcat threads of floating windows. */
    private static java.util.Set<Thread> readers() {
        java.util.Set<Thread> threads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose class is nested inside LcMan.
        threads.removeIf(t -> t.getClass().getEnclosingClass() != LcMan.class);
        return threads;
    }

    private void notificationTap() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Delivers the notification's saved intent to the service, as a tap on it would.
        service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 3);
    }

    /** Shows window 0 as ActivityMain asks, with the intent that StandOutWindow.show sends. */
    private void show() {
        Context context = RuntimeEnvironment.getApplication();
        scd.lcex.floating.StandOutWindow.show(context, WinMan.class, 0, 0);
        // Builds the service from the intent that show() started, so it runs the same start path
        // as the app.
        service = Robolectric.buildService(WinMan.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        lcman = (LcMan) service.get().getWindow(0).attachedView;
        idle(0);
    }

    private void settingsEntry(int entry) {
        tap(button(R.id.lcman_btn3));
        idle(0);
        // As with manage in DrawerTest, the entries sit at even child indexes of the panel
        // container.
        tap(((ViewGroup) lcman.findViewById(R.id.layout_container)).getChildAt(entry * 2));
        idle(0);
    }

    private void check(int entry) {
        ((RadioButton) ((ViewGroup) lcman.findViewById(R.id.layout_container)).getChildAt(entry)).setChecked(true);
        idle(300);
    }

    private View button(int id) {
        return lcman.findViewById(id);
    }

    private ListView listView() {
        return lcman.findViewById(R.id.lcman_list);
    }

    @Override
    protected int rows() {
        return listView().getAdapter().getCount();
    }

    private SharedPreferences lcPrefs() {
        return app.getSharedPreferences("LC_preferences", Context.MODE_PRIVATE);
    }
}
