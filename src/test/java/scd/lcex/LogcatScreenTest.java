/*
 * Drives the logcat screen of ActivityMain under Robolectric: lines are put into the log buffers
 * with log, the activity is launched, and each test then presses the floating or bottom-bar
 * buttons and checks the rows, the title, the dialogs and the files that Mtd writes. Rows arrive
 * asynchronously, so checks on them go through waitFor rather than a plain assert. Row text is
 * read from the list's FragmentLogcat_RecyclerAdapter. Row icons are read from laid-out child
 * views. Settings go through the default SharedPreferences. Some are set before launch, and some
 * are set while the settings fragment is open, so that the test sees them reach logcat when the
 * screen comes back. Recording is checked through Mtd's static recorder state and the file it
 * names.
 */
package scd.lcex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class LogcatScreenTest extends AppTestBase {

    @Test
    public void liveLinesShowWithLevelIconsAndCount() {
        // Logged before launch, these become rows 0 and 1, and their W and E levels pick the
        // warning and error icons asserted below.
        log("main", 'W', "MyTag", "first warning");
        log("main", 'E', "Other", "an error");
        launch();
        waitFor("two rows", () -> rows() == 2);
        // The title counts the lines shown, two here.
        waitFor("the title", () -> title().equals("Logcat - 2 lines"));
        assertEquals(R.drawable.ic_log_warning, icon(0));
        assertEquals(R.drawable.ic_log_error, icon(1));
        // Logged after launch, this line shows the screen keeps reading live lines and not only
        // those present at start.
        log("main", 'I', "MyTag", "later info");
        waitFor("the third row", () -> rows() == 3);
    }

    @Test
    public void pauseHoldsNewRowsUntilResume() {
        log("main", 'I', "A", "one");
        launch();
        waitFor("a row", () -> rows() == 1);
        // fab_1 toggles pause, and the title changes within the click, so the assert needs no
        // wait.
        activity.findViewById(R.id.fab_1).performClick();
        assertEquals("Paused - 1 lines", title());
        log("main", 'I', "A", "two");
        settle();
        // After settle the count is still 1, which shows the line is held while paused and not
        // merely late.
        assertEquals(1, rows());
        // The second click resumes, and the held line then becomes the second row.
        activity.findViewById(R.id.fab_1).performClick();
        waitFor("the held row", () -> rows() == 2);
    }

    @Test
    public void recordWritesTheLogFileUntilStopped() throws Exception {
        // Recording writes to external storage; without this grant, fab_2 asks for permission
        // instead, as the next test shows.
        grantStorage();
        launch();
        activity.findViewById(R.id.fab_2).performClick();
        // Checked right after the click, so the recorder connects within the click itself.
        assertTrue(Mtd.isLogcatRecorderConnected());
        log("main", 'I', "A", "recorded line");
        // While recording, the title gives both counts: lines shown and lines recorded.
        waitFor("the recorded count", () -> title().equals("1 lines - 1 recorded"));
        // Stopping closes the file before it is read below.
        activity.findViewById(R.id.fab_2).performClick();
        assertFalse(Mtd.isLogcatRecorderConnected());
        File file = new File(Mtd.getRecLogcatFile());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "LogcatX"), file.getParentFile());
        // The name is Log_ followed by a four-digit year and five two-digit groups for month, day,
        // hour, minute and second.
        assertTrue(file.getName().matches("Log_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String text = new String(Files.readAllBytes(file.toPath()));
        // Layout: a header line between dashes, then a blank line, then each recorded line
        // followed by a blank line, then a closing line between dashes.
        assertTrue(text, text.matches("(?s)---- .+ ----\n\n.*I A +: recorded line\n\n---- .+ ----\n"));
        // The dialog shown on stop starts with the file name, without .txt, on its own line.
        assertTrue(dialogMessage().startsWith(file.getName().replace(".txt", "") + "\n"));
    }

    @Test
    public void recordWithoutPermissionAsksAndReportsDenial() {
        // Storage is not granted here, so the click can only ask for permission.
        launch();
        activity.findViewById(R.id.fab_2).performClick();
        assertFalse(Mtd.isLogcatRecorderConnected());
        // The request code comes from the activity's own request, so the result reaches the same
        // branch it would on a device.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        // With both permissions denied, the error_noaccess text is shown and the recorder stays
        // off.
        assertEquals(activity.getString(R.string.error_noaccess), dialogMessage());
    }

    @Test
    public void recordingGoesOnInParts() throws Exception {
        grantStorage();
        // "500 lines" makes the recorder open a new part every 500 lines.
        prefs().edit().putString("Split output", "500 lines").commit();
        launch();
        activity.findViewById(R.id.fab_2).performClick();
        String first = Mtd.getRecLogcatFile();
        for (int i = 0; i < 1100; i++)
            log("main", 'I', "A", "line " + i);
        waitFor("all lines recorded", () -> Mtd.getRecLogcatCount() == 1100);
        activity.findViewById(R.id.fab_2).performClick();
        String base = first.replace(".txt", "");
        assertTrue(Mtd.getRecLogcatFile().endsWith("_Part3.txt"));
        // Part 2 is full: one header line, one blank line, 500 lines each followed by a blank line
        // (1000), and the closing line, 1003 in all.
        assertEquals(1 + 500 * 2 + 1 + 1, Files.readAllLines(new File(base + "_Part2.txt").toPath()).size());
        // The stop dialog names the base file, without any Part suffix.
        assertTrue(dialogMessage().startsWith(new File(base).getName() + "\n"));
    }

    @Test
    public void settingsReachLogcatWhenTheScreenComesBack() {
        // The radio buffer gets a warning and a debug line, and main gets one warning. At launch
        // only main's single row shows.
        log("radio", 'W', "Radio", "radio warning");
        log("radio", 'D', "Radio", "radio debug");
        log("main", 'W', "Main", "main warning");
        launch();
        waitFor("main rows", () -> rows() == 1);
        activity.findViewById(R.id.fab_3).performClick();
        idle(300);
        assertTrue(activity.curFragment instanceof FragmentSettings);
        // These are written while settings are open, so they only take effect on the way back. The
        // radio buffer at Warning and above leaves just the radio warning; the debug line and
        // main's line drop out.
        prefs().edit().putString("Logcat buffer", "radio").putString("Priority level", "Warning")
                .putString("Wakelock", "keep screen on").commit();
        activity.onBackPressed();
        idle(300);
        waitFor("the radio warning alone", () -> rows() == 1 && text(0).contains("W Radio   : radio warning"));
        // "keep screen on" leaves a wake lock held once logcat runs again.
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tagFilterAndFreshStartReachLogcat() throws Exception {
        log("main", 'W', "MyTag", "old tagged");
        launch();
        activity.findViewById(R.id.fab_3).performClick();
        idle(300);
        // A blank tag filter is stored back as "none", as the next line asserts.
        prefs().edit().putString("Filter by tag", " ").commit();
        assertEquals("none", prefs().getString("Filter by tag", null));
        // "fresh data only" clears the main buffer on return, so the old tagged line cannot come
        // back; only later lines tagged MyTag pass.
        prefs().edit().putString("Filter by tag", "MyTag").putString("Occurrence time", "fresh data only").commit();
        activity.onBackPressed();
        idle(300);
        // Waiting for the clear before logging keeps the two new lines from being wiped with the
        // old one.
        waitFor("the buffer cleared", () -> new File(BUFFERS, "main").length() == 0);
        log("main", 'I', "Other", "untagged");
        log("main", 'I', "MyTag", "new tagged");
        // "untagged" has tag Other, so the tag filter keeps it out and only one row remains.
        waitFor("the new tagged row alone", () -> rows() == 1 && text(0).contains("new tagged"));
    }

    @Test
    public void searchBoxAndSplitOutputShowTheProMessage() {
        launch();
        activity.findViewById(R.id.fab_3).performClick();
        idle(300);
        FragmentSettings settings = (FragmentSettings) activity.curFragment;
        // Both settings answer a tap with a dialog naming the Pro version. Each dialog is
        // dismissed before the next key is tried.
        for (String key : new String[]{"Search box", "Split output"}) {
            settings.onPreferenceTreeClick(settings.findPreference(key));
            assertTrue(dialogMessage().contains("Pro version"));
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void clearEmptiesTheListAndTwoTapsRestoreIt() {
        log("main", 'I', "A", "one");
        log("main", 'I', "A", "two");
        launch();
        waitFor("two rows", () -> rows() == 2);
        // fab_4 first asks for confirmation; only the positive button clears the list.
        activity.findViewById(R.id.fab_4).performClick();
        idle(300);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0, rows());
        // A search after clearing still finds nothing, so the cleared lines are gone from what the
        // search works on, not just hidden.
        activity.getSearchboxEditText().setText("o");
        assertEquals(0, rows());
        // Two taps in a row, with only idle(100) between them, bring the rows back, where one tap
        // opened the clear dialog. "o" is in both "one" and "two", so 2 rows show even with the
        // search still set.
        activity.findViewById(R.id.fab_4).performClick();
        idle(100);
        activity.findViewById(R.id.fab_4).performClick();
        idle(300);
        assertEquals(2, rows());
    }

    @Test
    public void fastScrollerAtTheBottomShowsTheLastLine() {
        // Manual scrolling keeps the list from following new lines, so only the fast scroller can
        // bring the end into view.
        prefs().edit().putString("Scrolling", "manual").commit();
        for (int i = 0; i < 100; i++)
            log("main", 'I', "A", "line " + i);
        launch();
        waitFor("all rows", () -> rows() == 100);
        // The list is measured and laid out at 1000 by 500 so the scroller has a height to map to.
        // The second layout after the touch applies the new scroll before the last visible item is
        // read.
        list().measure(1000, 500);
        list().layout(0, 0, 1000, 500);
        View scroller = ((View) list().getParent()).findViewById(R.id.fast_scroller);
        long t = android.os.SystemClock.uptimeMillis();
        // The touch is at y 600, below the 500-high list, so it maps to the end, and the last
        // visible item must be 99, the last of 100 rows.
        scroller.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 600, 0));
        list().measure(1000, 500);
        list().layout(0, 0, 1000, 500);
        assertEquals(99, ((android.support.v7.widget.LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition());
    }

    @Test
    public void searchFiltersTheRowsAndIsKeptForTheNextStart() {
        log("main", 'I', "A", "apple");
        log("main", 'I', "A", "banana");
        launch();
        waitFor("two rows", () -> rows() == 2);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertTrue(activity.isSearchboxVisible());
        // The search matches case: "APP" gives 0 rows, and "app" gives the apple row only.
        activity.getSearchboxEditText().setText("APP");
        assertEquals(0, rows());
        activity.getSearchboxEditText().setText("app");
        assertEquals(1, rows());
        // Back is pressed with the search open, then the activity is destroyed and started afresh
        // from the launcher. The box, its visibility and its text come back on the new activity.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        start(launcherIntent());
        assertTrue(activity.isSearchboxVisible());
        assertEquals("app", activity.getSearchboxEditText().getText().toString());
        waitFor("the apple row alone", () -> rows() == 1 && text(0).contains("apple"));
        // The clear button both hides the box and drops the filter, so both rows return.
        tap(activity.getSearchboxClearButton());
        assertFalse(activity.isSearchboxVisible());
        assertEquals(2, rows());
    }

    @Test
    public void bottomBarButtonsDoWhatTheFloatingButtonsDo() {
        // lcex_uimode 1 shows the bottom bar in place of the floating menu.
        prefs().edit().putInt("lcex_uimode", 1).commit();
        launch();
        assertEquals(View.VISIBLE, activity.getBottomBar().getVisibility());
        assertEquals(View.GONE, activity.getFabMenu().getVisibility());
        // Bottom-bar child 0 pauses as fab_1 does, and child 2 opens settings as fab_3 does.
        tap(activity.getBottomBar().getChildAt(0));
        assertTrue(title().startsWith("Paused"));
        tap(activity.getBottomBar().getChildAt(2));
        idle(300);
        assertTrue(activity.curFragment instanceof FragmentSettings);
    }

    @Test
    public void rotationRebuildsTheButtonSetForTheOrientation() {
        launch();
        // Paused before rotating, so the rebuilt landscape button must show the play icon that
        // matches the paused state.
        activity.findViewById(R.id.fab_1).performClick();
        rotate("+land");
        assertEquals(R.id.fam_land, activity.getFabMenu().getId());
        assertEquals(View.VISIBLE, activity.getFabMenu().getVisibility());
        assertEquals(R.drawable.ic_media_play, (int) ReflectionHelpers.getField(activity.findViewById(R.id.fab_1_land), "mIcon"));
        // The landscape clear button opens the same clear dialog as fab_4.
        activity.findViewById(R.id.fab_4_land).performClick();
        idle(300);
        assertEquals(activity.getString(R.string.clearlist_message), dialogMessage());
        rotate("+port");
        // Back in portrait, the portrait menu is used again and the landscape one is hidden.
        assertEquals(R.id.fam, activity.getFabMenu().getId());
        assertEquals(View.GONE, activity.findViewById(R.id.fam_land).getVisibility());
    }

    @Test
    public void rotationRebuildsTheBottomBar() {
        prefs().edit().putInt("lcex_uimode", 1).commit();
        launch();
        tap(activity.getBottomBar().getChildAt(0));
        rotate("+land");
        // The rebuilt bar has five buttons, and the first still shows play because the screen is
        // paused.
        assertEquals(5, activity.getBottomBar().getChildCount());
        ImageView icon = (ImageView) ((ViewGroup) activity.getBottomBar().getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.ic_media_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Sets the resource qualifiers and hands the resulting configuration to the activity
     * controller. idle(0) then runs the work the change posted.
     */
    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(0);
    }

    private String text(int row) {
        // Reads from the adapter's list, not from views, so rows that are not laid out still
        // count.
        return ((FragmentLogcat_RecyclerAdapter) list().getAdapter()).getList().get(row).getText();
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private int icon(int row) {
        // Layout at 1000 by 1000 creates the child views. The row index is used as the child
        // index, which holds only while every row fits, as with the few rows used here.
        list().measure(1000, 1000);
        list().layout(0, 0, 1000, 1000);
        ImageView view = list().getChildAt(row).findViewById(R.id.iv_item);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
