/*
 * Walks the drawer's sections through the screens they open: the per-app list, saved logs, kernel
 * messages, UI settings, info and exit. Each test launches the app, taps a section with select,
 * and then reads the list through rows, row and itemView, taps rows with tapRow and manage, and
 * checks what the app started or showed. Files for the saved-log tests go in the LogcatX folder on
 * external storage, and fake apps are installed through the package manager shadow.
 */
package scd.lcex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BiFunction;

import scd.lcex.floating.LcMan;

/** The drawer and the screens that it opens. */
public class DrawerTest extends AppTestBase {

    private Application app;
    private File logDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved logs are looked for in this folder.
        logDir = new File(Environment.getExternalStorageDirectory(), "LogcatX");
    }

    @Test
    public void sectionsOpenTheirScreensAndBackStepsToLogcat() {
        launch();
        assertEquals(1, marked());
        // Indexed by section number; the null entries are sections this loop does not open.
        Class<?>[] screens = {null, FragmentLogcat.class, null, FragmentPerapp.class, FragmentSavedList.class,
                FragmentDmesg.class, FragmentUISettings.class, FragmentInfo.class};
        // The row each section leaves checked, where 0 means none, as for section 6, which clears
        // the mark.
        int[] marks = {0, 1, 0, 3, 4, 5, 0, 7};
        for (int section : new int[]{3, 4, 5, 6, 7}) {
            select(section);
            assertEquals(screens[section], activity.curFragment.getClass());
            assertEquals(marks[section], marked());
            // Back from any of these screens returns to logcat and puts the mark back on section
            // 1.
            activity.onBackPressed();
            idle(300);
            assertTrue(activity.curFragment instanceof FragmentLogcat);
            assertEquals(1, marked());
        }
        // Opened without animation, but the close that back starts is animated.
        drawer().openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // Twenty steps of 50 ms, each followed by computeScroll, give the closing drawer a second
        // to finish.
        for (int i = 0; i < 20; i++) {
            idle(50);
            drawer().computeScroll();
        }
        assertFalse(drawer().isDrawerOpen(Gravity.START));
        // The first back only closes the open drawer; the second one, below, finishes the
        // activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishes() {
        launch();
        select(8);
        assertTrue(activity.isFinishing());
        // Exiting also disconnects the logcat reader.
        assertFalse(Mtd.isLogcatReaderConnected());
    }

    @Test
    public void perAppListsTheAppsAndATapFiltersLogcatByThePackage() {
        install("com.example.zeta", "Zeta", "/data/app/zeta.apk");
        // Alpha's source is under /system/app and Zeta's under /data/app; the SYS and USER labels
        // below follow from that.
        install("com.example.alpha", "Alpha", "/system/app/alpha.apk");
        log("main", 'I', "Alpha", "from com.example.alpha");
        log("main", 'I', "Zeta", "from com.example.zeta");
        launch();
        select(3);
        waitFor("the apps", () -> rows() >= 2);
        int alpha = row("Alpha");
        // Alpha is listed before Zeta, so rows are ordered by label, not by install order.
        assertTrue(alpha < row("Zeta"));
        // "SYS " carries a trailing space, giving it the same four characters as "USER".
        assertEquals("SYS ", itemView(alpha, R.id.tv_item_secondary));
        assertEquals("USER", itemView(row("Zeta"), R.id.tv_item_secondary));
        tapRow(alpha);
        idle(300);
        assertTrue(activity.curFragment instanceof FragmentLogcat);
        assertEquals("com.example.alpha", PreferenceManager.getDefaultSharedPreferences(app).getString("lcex_tboxfilter", ""));
        // Only the first log line contains "com.example.alpha", so the filtered list drops to one
        // row.
        waitFor("the alpha line alone", () -> rows() == 1);
    }

    @Test
    public void savedLogsViewDeleteAndSend() throws Exception {
        grantStorage();
        logDir.mkdirs();
        // 11 + 2 + 10 + 2 + 11 + 2 characters, which is the 38 B asserted below.
        Files.write(new File(logDir, "Log_#a.txt").toPath(), "---- x ----\n\nfirst line\n\nsecond line\n\n".getBytes());
        // Only the Log_ file is expected to appear, which the single row below confirms.
        Files.write(new File(logDir, "notes.txt").toPath(), "not a log".getBytes());
        // A logcat filter set beforehand, which searching the saved log must leave unchanged.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lcex_tboxfilter", "first").commit();
        launch();
        select(4);
        waitFor("the saved log", () -> rows() == 1);
        // The row shows the file name without its .txt ending.
        assertEquals("Log_#a", itemView(0, R.id.tv_item));
        assertEquals("38 B", itemView(0, R.id.tv_item_secondary));

        manage(0, 0);
        idle(300);
        assertTrue(activity.curFragment instanceof FragmentSavedLog);
        // The file's three non-empty lines become three rows.
        waitFor("the lines", () -> rows() == 3);
        activity.getSearchboxEditText().setText("second");
        assertEquals(1, rows());
        assertEquals("first", PreferenceManager.getDefaultSharedPreferences(app).getString("lcex_tboxfilter", null));
        activity.onBackPressed();
        idle(300);
        assertTrue(activity.curFragment instanceof FragmentSavedList);
        // Back lands on the saved list with section 4 marked again.
        assertEquals(4, marked());

        // The list is loaded again after returning, so the test waits for it before the next tap.
        waitFor("the saved log", () -> rows() == 1);
        manage(0, 2);
        // Sending starts a chooser whose EXTRA_INTENT carries the file as a file URI in
        // EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(android.net.Uri.fromFile(new File(logDir, "Log_#a.txt")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        manage(0, 1);
        assertFalse(new File(logDir, "Log_#a.txt").exists());
        waitFor("the empty list", () -> rows() == 0);
    }

    @Test
    public void aSavedLogThatCannotBeReadShowsTheErrorAndSearchingItKeepsTheScreen() throws Exception {
        grantStorage();
        logDir.mkdirs();
        Files.write(new File(logDir, "Log_a.txt").toPath(), "a line\n".getBytes());
        launch();
        select(4);
        waitFor("the saved log", () -> rows() == 1);
        // The file goes away after the list was read, so opening it has to fail.
        new File(logDir, "Log_a.txt").delete();
        manage(0, 0);
        idle(300);
        waitFor("the error", () -> dialogMessage().startsWith(activity.getString(R.string.error_reading)));
        activity.getSearchboxEditText().setText("line");
        // Searching the failed log leaves the screen in place with no rows.
        assertEquals(0, rows());
    }

    @Test
    public void savedLogsWithoutPermissionAskAndReportDenial() {
        launch();
        select(4);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // -1 is PackageManager.PERMISSION_DENIED for both storage permissions.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1, -1});
        assertEquals(activity.getString(R.string.error_noaccess), dialogMessage());
    }

    @Test
    public void dmesgShowsTheKernelMessagesScrolledToTheLast() throws Exception {
        // The first dmesg line read directly by the test is the value the app's first row must
        // match.
        String first = new java.io.BufferedReader(new InputStreamReader(
                Runtime.getRuntime().exec("dmesg").getInputStream())).readLine();
        launch();
        select(5);
        waitFor("the kernel messages", () -> rows() > 1);
        // Gives the list a real size so its layout manager lays out rows and can report the last
        // visible one.
        list().measure(1000, 1000);
        list().layout(0, 0, 1000, 1000);
        waitFor("the last row", () -> ((LinearLayoutManager) list().getLayoutManager()).findLastVisibleItemPosition() == rows() - 1);
        assertEquals(first, itemView(0, R.id.tv_item));
    }

    @Test
    public void uiSettingsChangeTheThemeAndTheButtons() {
        launch();
        select(6);
        ((RadioButton) activity.findViewById(R.id.rb_mode_bar)).setChecked(true);
        activity.onBackPressed();
        idle(300);
        assertEquals(View.VISIBLE, activity.getBottomBar().getVisibility());
        assertEquals(View.GONE, activity.getFabMenu().getVisibility());
        select(6);
        ((RadioButton) activity.findViewById(R.id.rb_theme_dark)).setChecked(true);
        // Changing the theme finishes the activity so it can start again with the new theme.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The logcat reader stays connected while the activity is recreated.
        assertTrue(Mtd.isLogcatReaderConnected());
        // The relaunch intent the activity started is used to bring up the new instance.
        start(shadowOf(activity).getNextStartedActivity());
        assertEquals(R.style.AppThemeDark, (int) shadowOf(activity).callGetThemeResId());
    }

    @Test
    public void infoLinksOpenTheNoteAndTheStore() {
        launch();
        select(7);
        for (int id : new int[]{R.id.info_tvoverview_title, R.id.info_tvcontrols_title, R.id.info_tvnotes_title,
                R.id.info_tvabout_title, R.id.info_tvcontrols, R.id.info_tvnotes})
            assertTrue(((TextView) activity.findViewById(id)).getText().length() > 0);
        clickLink(activity.findViewById(R.id.info_tvoverview), "StandOut library");
        Intent note = shadowOf(activity).getNextStartedActivity();
        assertEquals("COPYING", note.getStringExtra("ASSETS_FILENAME"));
        ActivityNote noteActivity = org.robolectric.Robolectric.buildActivity(ActivityNote.class, note).setup().get();
        assertTrue(((TextView) noteActivity.findViewById(R.id.note_content)).getText().toString().startsWith("StandOut library"));
        clickLink(noteActivity.findViewById(R.id.note_header), "xda-developers.com");
        assertEquals(Intent.ACTION_VIEW, shadowOf(noteActivity).getNextStartedActivity().getAction());

        clickLink(activity.findViewById(R.id.info_tvabout), "Pro version");
        // The store link starts a view intent with this URI.
        assertEquals("market://details?id=scd.lcexpro", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here on, a started intent that no activity resolves fails, so the second click must
        // show message_pro_nostore.
        shadowOf(app).checkActivities(true);
        clickLink(activity.findViewById(R.id.info_tvabout), "Pro version");
        assertEquals(activity.getString(R.string.message_pro_nostore), dialogMessage());
    }

    @Test
    public void linksAreSetAtTheStartAndOnTheLastRepeat() {
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }
        };
        // A real LcMan is built only to test its setLink, and stopAll stops it afterwards.
        LcMan lcman = new LcMan(app, new FrameLayout(app), 0);
        List<BiFunction<String, String, Spannable>> setLinks = List.of(
                (text, link) -> new FragmentInfo().setLink(text, link, span),
                (text, link) -> new FragmentSettings().setLink(text, link, span),
                (text, link) -> new ActivityNote().setLink(text, link, span),
                (text, link) -> lcman.setLink(text, link, span));
        for (BiFunction<String, String, Spannable> setLink : setLinks) {
            assertEquals(0, setLink.apply("Pro version first", "Pro version").getSpanStart(span));
            // "a " plus "Pro version" plus " b " is 16 characters, so the span sits on the second,
            // last occurrence.
            assertEquals(16, setLink.apply("a Pro version b Pro version", "Pro version").getSpanStart(span));
        }
        lcman.stopAll();
    }

    private static void clickLink(TextView view, String link) {
        android.text.Spanned text = (android.text.Spanned) view.getText();
        int start = text.toString().indexOf(link);
        // Exactly one clickable span must cover the first occurrence of the link text.
        android.text.style.ClickableSpan[] spans = text.getSpans(start, start + link.length(), android.text.style.ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(view);
    }

    private void install(String packageName, String label, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = sourceDir;
        // nonLocalizedLabel is the name the app list shows and row() looks up.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    private ListView sections() {
        return (ListView) activity.mNavigationDrawerFragment.getView();
    }

    private int marked() {
        // getCheckedItemPosition gives -1 when nothing is checked, so this returns 0 in that case
        // and the section number otherwise.
        return sections().getCheckedItemPosition() + 1;
    }

    private int row(String text) {
        for (int i = 0; i < rows(); i++)
            if (itemView(i, R.id.tv_item).equals(text))
                return i;
        // -1 when no row shows that text.
        return -1;
    }

    private String itemView(int row, int id) {
        // Binding a fresh holder reads any row, even one that is not laid out on screen.
        RecyclerView.ViewHolder holder = list().getAdapter().createViewHolder(list(), 0);
        list().getAdapter().bindViewHolder(holder, row);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private void tapRow(int row) {
        // Layout first, so findViewByPosition has a child for the row.
        list().measure(1000, 2000);
        list().layout(0, 0, 1000, 2000);
        View child = list().getLayoutManager().findViewByPosition(row);
        // One pixel below the row's top lands the tap inside that row and not the one above.
        float y = child.getTop() + 1;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, y, 0));
    }

    /** Taps a saved log, then the choice: 0 view, 1 delete, 2 send. */
    private void manage(int row, int which) {
        tapRow(row);
        idle(0);
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.layoutcontainer);
        // The choices sit at even child indexes of the dialog's container, so choice n is child
        // 2n.
        tap(items.getChildAt(which * 2));
        idle(0);
    }
}
