/*
 * Runs the app's main screen: a toolbar with a search box, a floating action menu and a bottom bar
 * that both send commands to the logcat fragment, and a navigation drawer that switches the
 * content fragment. Drawer picks and setFragment calls go through the setFragment* methods, which
 * update curFragment and the drawer check at once and queue the real fragment transaction through
 * switchContent, 250 ms later on mHandler. Lifecycle hooks, the back key and exit share one rule:
 * if the logcat recorder is connected when the activity leaves, LcexService is started; otherwise
 * the logcat fragment's work is stopped. Theme changes store a preference, raise a fast-restart
 * flag that suspends that rule, and relaunch the activity.
 */
package scd.lcex;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import scd.lcex.floating.StandOutWindow;
import scd.lcex.floating.WinMan;

public class ActivityMain extends AppCompatActivity
        implements FragmentNavigationDrawer.NavigationDrawerCallbacks {
    /**
     * Main-looper handler that carries each delayed fragment switch queued by switchContent;
     * onDestroy clears everything still queued on it.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * These tags name fragments in the FragmentManager and are also the keys that setFragment and
     * getSectionNumber accept; floating_logcat names no fragment, only the overlay action.
     */
    private static final String TAG_FRAGMENT_LOGCAT = "logcat";
    private static final String TAG_FRAGMENT_PERAPP = "perapp";
    private static final String TAG_FLOATING_LOGCAT = "floating_logcat";
    private static final String TAG_FRAGMENT_SAVED_LIST = "saved_list";
    private static final String TAG_FRAGMENT_SAVED_LOG = "saved_log";
    private static final String TAG_FRAGMENT_DMESG = "dmesg";
    private static final String TAG_FRAGMENT_UI_SETTINGS = "ui_settings";
    private static final String TAG_FRAGMENT_INFO = "info";
    private static final String TAG_FRAGMENT_SETTINGS = "settings";

    /**
     * Preference keys. The theme key holds 0 for light and any other value for dark. In this class
     * the fast-restart key is set to true by applyTheme and showThemeDialog and cleared in
     * onDestroy.
     */
    private static final String LCEX_PREF_TBOXFILTER = "lcex_tboxfilter";
    private static final String LCEX_PREF_THEME = "lcex_theme";
    private static final String LCEX_PREF_FAST_RESTART = "lcex_fast_restart";
    private static final String LCEX_PREF_UIMODE = "lcex_uimode";
    private SharedPreferences prefs;

    private FloatingActionButton mFab1;
    private FloatingActionButton mFab2;
    private FloatingActionButton mFab3;
    private FloatingActionButton mFab4;
    private FloatingActionButton mFab5;
    private FloatingActionsMenu mFabMenu;
    private FrameLayout mFabFrameLayout;
    /**
     * Fades the FAB overlay between transparent and dimmed black as the action menu opens and
     * closes.
     */
    private TransitionDrawable mDimBackground;
    /**
     * logFragment holds the one FragmentLogcat instance that is reused on every return to logcat.
     * curFragment is the screen last chosen; it is assigned before its delayed transaction
     * commits.
     */
    public Fragment logFragment;
    public Fragment curFragment;

    public FragmentNavigationDrawer mNavigationDrawerFragment;
    /**
     * Kept so onCreateOptionsMenu can put the title back on the toolbar when the menu is rebuilt.
     */
    private CharSequence mTitle;
    private BottomBar mBottomBar;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With readAgain false, the defaults from fragment_settings are written only if they were
        // never applied before, so values the user changed stay as they are.
        PreferenceManager.setDefaultValues(this, R.xml.fragment_settings, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        int theme;
        if (prefs.getInt(LCEX_PREF_THEME, 0) == 0)
            theme = R.style.AppThemeLight;
        else
            theme = R.style.AppThemeDark;
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initializeToolbar();
        // Landscape passes 2 and any other orientation passes 0; the value chooses which set of
        // FAB view ids initializeFAB binds.
        initializeFAB(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 0);
        initializeBottomBar();
        // Drawer setup takes mToolbar, so initializeToolbar must run first.
        initializeNavigationDrawer();

        // While the activity is in front, the background service is stopped; onPause, onDestroy,
        // onBackPressed and exit start it again if recording is still connected.
        if (LcexService.isRunning) {
            Intent service = new Intent(getApplicationContext(), LcexService.class);
            stopService(service);
        }

        // ACTION_REC can store the EXTRA_FILTER string under the text-box filter key and then
        // connects the recorder; ACTION_STOP disconnects it. Each acts only if a fragment is
        // already registered under the logcat tag, because fragments queued by switchContent are
        // added 250 ms later.
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("scd.lcex.ACTION_REC")) {
                String filter = getIntent().getStringExtra("scd.lcex.EXTRA_FILTER");
                if (filter != null) {
                    // commit() writes at once, so the filter is stored before the recorder is
                    // connected below.
                    prefs.edit().putString(LCEX_PREF_TBOXFILTER, filter).commit();
                }
                FragmentLogcat frag = (FragmentLogcat)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
                if (frag != null)
                    frag.connectLogcatRecorder(true);
            }
            if (action.equals("scd.lcex.ACTION_STOP")) {
                FragmentLogcat frag = (FragmentLogcat)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
                if (frag != null)
                    frag.disconnectLogcatRecorder(true);
            }
        }

        Eula.show(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to the foreground ends the background service, as in onCreate.
        if (LcexService.isRunning) {
            Intent service = new Intent(getApplicationContext(), LcexService.class);
            stopService(service);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The service starts only if the recorder is connected, no fast restart is pending, and it
        // isn't already running. For example, recording true with restart false starts it; during
        // a theme relaunch restart is true and nothing starts.
        boolean recording = Mtd.isLogcatRecorderConnected();
        boolean restarting = prefs.getBoolean(LCEX_PREF_FAST_RESTART, false);

        if (recording && !restarting && !LcexService.isRunning) {
            Intent service = new Intent(getApplicationContext(), LcexService.class);
            startService(service);
        }

        FragmentLogcat logcat = (FragmentLogcat)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
        if (logcat != null) {
            // Logcat work is stopped only when the activity is really finishing and nothing is
            // recording, so a plain pause keeps it. The wakelock is released in every case.
            if (!recording && !restarting && this.isFinishing())
                logcat.stopAll();
            logcat.clearWakelock();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment switch still pending would be committed on the destroyed activity.
        mHandler.removeCallbacksAndMessages(null);

        // Same start rule as onPause. restarting is read here, before the flag is reset below.
        boolean recording = Mtd.isLogcatRecorderConnected();
        boolean restarting = prefs.getBoolean(LCEX_PREF_FAST_RESTART, false);

        if (recording && !restarting && !LcexService.isRunning) {
            Intent service = new Intent(getApplicationContext(), LcexService.class);
            startService(service);
        }

        // Clearing the flag here means the next normal exit applies the start-and-stop rule again.
        prefs.edit().putBoolean(LCEX_PREF_FAST_RESTART, false).commit();

        FragmentLogcat logcat = (FragmentLogcat)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
        if (logcat != null) {
            // Unlike onPause, there is no isFinishing check: being destroyed while not recording
            // and not restarting is enough to stop logcat work.
            if (!recording && !restarting)
                logcat.stopAll();
            logcat.clearWakelock();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes up one level. It closes an open drawer, returns from a saved log to the saved
        // list, and returns any other non-logcat screen to logcat. Only on the logcat screen does
        // it leave the app.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.setDrawerOpen(false);
        } else if (curFragment instanceof FragmentSavedLog) {
            setFragment(TAG_FRAGMENT_SAVED_LIST);
        } else if (!(curFragment instanceof FragmentLogcat)) {
            setLogcat();
        } else {
            // Same shutdown as exit(): hand recording to the service or stop logcat work, release
            // the wakelock, then finish. There is no fast-restart check here.
            boolean recording = Mtd.isLogcatRecorderConnected();
            if (recording && !LcexService.isRunning) {
                Intent service = new Intent(getApplicationContext(), LcexService.class);
                startService(service);
            }

            FragmentLogcat logcat = (FragmentLogcat)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
            if (logcat != null) {
                if (!recording)
                    logcat.stopAll();
                logcat.clearWakelock();
            }
            finish();
        }
    }

    /**
     * Returns an empty Properties when the resource is missing or unreadable, because every
     * exception is swallowed. The stream is closed either way.
     */
    public Properties loadPropertiesFromRaw(int fileId) {
        Properties properties = new Properties();
        try (InputStream inputStream = this.getResources().openRawResource(fileId)) {
            properties.load(inputStream);
        } catch (Exception e) {
        }
        return properties;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored as well as shown, so onCreateOptionsMenu can apply it again.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    public void setLogcat() {
        setFragment(TAG_FRAGMENT_LOGCAT);
    }

    public void setFragment(String fragTag) {
        // Tags not listed here do nothing, and that includes saved_log, which needs the arguments
        // that setFragmentSavedLog supplies. floating_logcat opens the overlay instead of a
        // fragment.
        if (fragTag.equals(TAG_FRAGMENT_LOGCAT))
            setFragmentLogcat();
        else if (fragTag.equals(TAG_FRAGMENT_PERAPP))
            setFragmentPerapp();
        else if (fragTag.equals(TAG_FLOATING_LOGCAT))
            startFloatingLogcat();
        else if (fragTag.equals(TAG_FRAGMENT_SAVED_LIST))
            setFragmentSavedList();
        else if (fragTag.equals(TAG_FRAGMENT_DMESG))
            setFragmentDmesg();
        else if (fragTag.equals(TAG_FRAGMENT_UI_SETTINGS))
            setFragmentUISettings();
        else if (fragTag.equals(TAG_FRAGMENT_INFO))
            setFragmentInfo();
        else if (fragTag.equals(TAG_FRAGMENT_SETTINGS))
            setFragmentSettings();
    }

    public void initializeToolbar() {
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        setSupportActionBar(mToolbar);
        setTitle(getString(R.string.app_name));

        // Elevation shadows arrived with Lollipop, so older devices show a separate shadow view
        // below the app bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the app bar with animation; expandToolbar is the reverse.
     */
    public void collapseToolbar() {
        ((AppBarLayout)findViewById(R.id.appBarLayout)).setExpanded(false,true);
    }

    public void expandToolbar() {
        AppBarLayout barLayout = (AppBarLayout)findViewById(R.id.appBarLayout);
        barLayout.setExpanded(true,true);
    }

    public void allowToolbarScroll(boolean scrollable) {
        // SCROLL lets the toolbar scroll away with the content, and ENTER_ALWAYS brings it back on
        // any downward scroll. Flags of 0 pin it in place.
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams)mToolbar.getLayoutParams();
        if (scrollable)
            layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        else
            layoutParams.setScrollFlags(0);
    }

    public boolean isSearchboxVisible() {
        return findViewById(R.id.lcex_searchbox).getVisibility() == View.VISIBLE;
    }

    public void showSearchbox() {
        // invalidateOptionsMenu makes the options menu prepare again after the search box is shown
        // or hidden.
        findViewById(R.id.lcex_searchbox).setVisibility(EditText.VISIBLE);
        invalidateOptionsMenu();
    }

    public void hideSearchbox() {
        findViewById(R.id.lcex_searchbox).setVisibility(EditText.GONE);
        invalidateOptionsMenu();
    }

    public EditText getSearchboxEditText() {
        return (EditText)findViewById(R.id.lcex_tbox);
    }

    public ImageView getSearchboxClearButton() {
        return (ImageView)findViewById(R.id.lcex_tclr);
    }

    public void initializeFAB(int orientation) {
        // Layer 0 is transparent and layer 1 is a translucent black. startTransition fades toward
        // layer 1 and reverseTransition fades back.
        mDimBackground = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(0x98000000)});
        mDimBackground.setCrossFadeEnabled(true);
        mFabFrameLayout = (FrameLayout)findViewById(R.id.fab_layout);
        mFabFrameLayout.setBackgroundDrawable(mDimBackground);

        // Values 0 and 1 bind the portrait view ids and 2 and 3 bind the _land ids. Any other
        // value leaves mFabMenu and all five buttons null.
        switch(orientation) {
            case 0:
            case 1:
                mFabMenu = (FloatingActionsMenu)findViewById(R.id.fam);
                mFabMenu.setOnFloatingActionsMenuUpdateListener(famUpdateListener);

                mFab1 = (FloatingActionButton)findViewById(R.id.fab_1);
                mFab1.setIcon(R.drawable.ic_media_pause);
                mFab1.setOnClickListener(fabOnClickListener);

                mFab2 = (FloatingActionButton)findViewById(R.id.fab_2);
                mFab2.setIcon(R.drawable.ic_media_record_mod);
                mFab2.setOnClickListener(fabOnClickListener);

                mFab3 = (FloatingActionButton)findViewById(R.id.fab_3);
                mFab3.setIcon(R.drawable.ic_menu_preferences);
                mFab3.setOnClickListener(fabOnClickListener);

                mFab4 = (FloatingActionButton)findViewById(R.id.fab_4);
                mFab4.setIcon(R.drawable.ic_menu_clear_playlist);
                // Only the clear button uses the multi-click listener, so a double tap can run a
                // different action than a single tap.
                mFab4.setOnClickListener(fabMultiClickListener);

                mFab5 = (FloatingActionButton)findViewById(R.id.fab_5);
                mFab5.setIcon(R.drawable.ic_menu_save);
                mFab5.setOnClickListener(fabOnClickListener);
                break;
            case 2:
            case 3:
                mFabMenu = (FloatingActionsMenu)findViewById(R.id.fam_land);
                mFabMenu.setOnFloatingActionsMenuUpdateListener(famUpdateListener);

                mFab1 = (FloatingActionButton)findViewById(R.id.fab_1_land);
                mFab1.setIcon(R.drawable.ic_media_pause);
                mFab1.setOnClickListener(fabOnClickListener);

                mFab2 = (FloatingActionButton)findViewById(R.id.fab_2_land);
                mFab2.setIcon(R.drawable.ic_media_record_mod);
                mFab2.setOnClickListener(fabOnClickListener);

                mFab3 = (FloatingActionButton)findViewById(R.id.fab_3_land);
                mFab3.setIcon(R.drawable.ic_menu_preferences);
                mFab3.setOnClickListener(fabOnClickListener);

                mFab4 = (FloatingActionButton)findViewById(R.id.fab_4_land);
                mFab4.setIcon(R.drawable.ic_menu_clear_playlist);
                mFab4.setOnClickListener(fabMultiClickListener);

                mFab5 = (FloatingActionButton)findViewById(R.id.fab_5_land);
                mFab5.setIcon(R.drawable.ic_menu_save);
                mFab5.setOnClickListener(fabOnClickListener);
                break;
        }
    }

    public void setFabDrawable(int fabIndex, int drawableId) {
        // fabIndex counts from 1 to 5; any other value changes nothing.
        switch(fabIndex) {
            case 1:
                mFab1.setIcon(drawableId);
                break;
            case 2:
                mFab2.setIcon(drawableId);
                break;
            case 3:
                mFab3.setIcon(drawableId);
                break;
            case 4:
                mFab4.setIcon(drawableId);
                break;
            case 5:
                mFab5.setIcon(drawableId);
                break;
        }
    }

    public FloatingActionsMenu getFabMenu() {
        return mFabMenu;
    }

    public void showFabMenu() {
        mFabMenu.setVisibility(FloatingActionsMenu.VISIBLE);
    }

    public void hideFabMenu() {
        mFabMenu.setVisibility(FloatingActionsMenu.GONE);
    }

    public void expandFabMenu() {
        mFabMenu.expand();
    }

    public void collapseFabMenu() {
        mFabMenu.collapse();
    }

    public FloatingActionsMenu.OnFloatingActionsMenuUpdateListener famUpdateListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
        @Override
        public void onMenuExpanded() {
            // Fades the dim layer in over 250 ms while the menu is open.
            mDimBackground.startTransition(250);
            mFabFrameLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mFabMenu.collapse();
                    return false;
                }
            });
        }
        @Override
        public void onMenuCollapsed() {
            // Fades back over the same 250 ms and removes the touch listener, so touches on the
            // frame stop collapsing the menu.
            mDimBackground.reverseTransition(250);
            mFabFrameLayout.setOnTouchListener(null);
        }
    };

    public View.OnClickListener fabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored unless logcat is shown. The button's view id tells applyAction
            // which action to run, and false marks a single click.
            if (curFragment instanceof FragmentLogcat) {
                collapseFabMenu();
                FragmentLogcat logcat = (FragmentLogcat)curFragment;
                logcat.applyAction(v.getId(), false);
            }
        }
    };

    /**
     * Single or double click on the clear button, R.id.fab_4 or R.id.fab_4_land. The first click
     * posts r with a 300 ms delay, and later clicks inside that window only raise n_click. For
     * example, clicks at 0 and 200 ms leave n_click at 2 when r runs at 300 ms, so applyAction
     * gets true. Three or more clicks in the window match neither branch and only reset the
     * counter.
     */
    private View.OnClickListener fabMultiClickListener = new View.OnClickListener() {
        int n_click = 0;
        @Override
        public void onClick(View v) {
            if (curFragment instanceof FragmentLogcat) {
                // Only the clear button ids are counted here; any other view id does nothing.
                final int id = v.getId();
                if (id == R.id.fab_4 || id == R.id.fab_4_land) {
                    n_click += 1;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            collapseFabMenu();
                            if (n_click == 1) {
                                FragmentLogcat logcat = (FragmentLogcat)curFragment;
                                logcat.applyAction(id, false);
                            }
                            if (n_click == 2) {
                                FragmentLogcat logcat = (FragmentLogcat)curFragment;
                                logcat.applyAction(id, true);
                            }
                            n_click = 0;
                        }
                    };
                    // Only the first click in a window posts r; the runnables built on later
                    // clicks are dropped. new Handler() uses the current thread's looper, which is
                    // the main one for click callbacks. r reads n_click when it runs, not when it
                    // was posted.
                    if (n_click == 1)
                        new Handler().postDelayed(r, 300);
                }
            }
        }
    };

    public void initializeBottomBar() {
        mBottomBar = (BottomBar)findViewById(R.id.bottom_bar);
        mBottomBar.resetBottomBar();
        // Buttons are added as pause, record, settings, clear and save, so positions 0 to 4 are
        // what applyBarAction receives.
        mBottomBar.addButton(rDrawable(R.drawable.ic_media_pause), rString(R.string.action_playpause));
        mBottomBar.addButton(rDrawable(R.drawable.ic_media_record_mod), rString(R.string.action_record));
        mBottomBar.addButton(rDrawable(R.drawable.ic_menu_preferences), rString(R.string.action_settings));
        mBottomBar.addButton(rDrawable(R.drawable.ic_menu_clear_playlist), rString(R.string.action_clear));
        mBottomBar.addButton(rDrawable(R.drawable.ic_menu_save), rString(R.string.action_save));
        mBottomBar.setOnItemClickListener(new BottomBar.OnItemClickListener() {
            int n_click = 0;
            @Override
            public void onItemClick(View view, int position) {
                final int index = position;
                // Position 3, the clear button, counts clicks over 300 ms like the FAB clear
                // button: one click sends false, two send true, and three or more send nothing and
                // only reset the count. Both branches cast curFragment to FragmentLogcat without a
                // check, so they require the logcat screen to be current.
                if (index == 3) {
                    n_click += 1;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (n_click == 1) {
                                FragmentLogcat logcat = (FragmentLogcat)curFragment;
                                logcat.applyBarAction(index, false);
                            }
                            if (n_click == 2) {
                                FragmentLogcat logcat = (FragmentLogcat)curFragment;
                                logcat.applyBarAction(index, true);
                            }
                            n_click = 0;
                        }
                    };
                    if (n_click == 1)
                        new Handler().postDelayed(r, 300);
                } else {
                    FragmentLogcat logcat = (FragmentLogcat) curFragment;
                    logcat.applyBarAction(index, false);
                }
            }
        });
    }

    public BottomBar getBottomBar() {
        return mBottomBar;
    }

    public void showBottomBar() {
        mBottomBar.setVisibility(BottomBar.VISIBLE);
    }

    public void hideBottomBar() {
        mBottomBar.setVisibility(BottomBar.GONE);
    }


    private void getOverflowOptionsMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to
            // false, so the framework behaves as if there is no hardware menu key and shows the
            // overflow button. Any reflection failure is only printed.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean isDrawerOpen = mNavigationDrawerFragment.isDrawerOpen();
        // While the drawer is open, menu_main is not inflated and the title is not reset; the
        // superclass result is returned instead.
        if (!isDrawerOpen) {
            getMenuInflater().inflate(R.menu.menu_main, menu);

            mToolbar.setTitle(mTitle);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isDrawerOpen = mNavigationDrawerFragment.isDrawerOpen();
        // Hides every item while the drawer is open and shows them otherwise. This runs again
        // after each invalidateOptionsMenu call.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!isDrawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void exit() {
        // Recording keeps going through LcexService. Without a connected recorder, logcat work is
        // stopped instead. The wakelock is released either way.
        boolean recording = Mtd.isLogcatRecorderConnected();
        if (recording && !LcexService.isRunning) {
            Intent service = new Intent(getApplicationContext(), LcexService.class);
            startService(service);
        }

        FragmentLogcat logcat = (FragmentLogcat)getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
        if (logcat != null) {
            if (!recording)
                logcat.stopAll();
            logcat.clearWakelock();
        }
        finish();
    }

    public void initializeNavigationDrawer() {
        // The drawer fragment is found by its container id rather than created here, so it must
        // exist in the layout inflated by setContentView.
        mNavigationDrawerFragment = (FragmentNavigationDrawer)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout)findViewById(R.id.drawer_layout),
                mToolbar,
                1);
    }

    @Override
    public void onNavigationDrawerItemSelected(int sectionNumber) {
        // Sections 1 to 8 map to screens, with 2 opening the overlay and 8 exiting; other numbers
        // do nothing. getSectionNumber is the reverse mapping that is used to restore the check.
        switch(sectionNumber) {
            case 1:
                setFragmentLogcat();
                break;
            case 2:
                startFloatingLogcat();
                break;
            case 3:
                setFragmentPerapp();
                break;
            case 4:
                setFragmentSavedList();
                break;
            case 5:
                setFragmentDmesg();
                break;
            case 6:
                setFragmentUISettings();
                break;
            case 7:
                setFragmentInfo();
                break;
            case 8:
                exit();
                break;
        }
    }

    private int getSectionNumber(final String TAG) {
        // Returns -1 for tags with no entry, such as ui_settings and floating_logcat. Settings
        // shares logcat's section 1, and a saved log shares the saved list's section 4. TAG must
        // not be null, because equals is called on it.
        int sectionNumber = -1;
        if (TAG.equals(TAG_FRAGMENT_LOGCAT))
            sectionNumber = 1;
        else if (TAG.equals(TAG_FRAGMENT_PERAPP))
            sectionNumber = 3;
        else if (TAG.equals(TAG_FRAGMENT_SAVED_LIST))
            sectionNumber = 4;
        else if (TAG.equals(TAG_FRAGMENT_DMESG))
            sectionNumber = 5;
        else if (TAG.equals(TAG_FRAGMENT_INFO))
            sectionNumber = 7;
        else if (TAG.equals(TAG_FRAGMENT_SETTINGS))
            sectionNumber = 1;
        else if (TAG.equals(TAG_FRAGMENT_SAVED_LOG))
            sectionNumber = 4;
        return sectionNumber;
    }

    private void switchContent(Fragment newFragment, final String newTag) {
        final Fragment fragment = newFragment;
        // Runs 250 ms later on mHandler. By then curFragment and the drawer check have already
        // been changed by the caller.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Every content tag is swept, so whichever screen is showing leaves the container
                // in the same transaction that brings in the new one.
                final String[] tags = {
                        TAG_FRAGMENT_LOGCAT,
                        TAG_FRAGMENT_PERAPP,
                        TAG_FRAGMENT_SAVED_LIST,
                        TAG_FRAGMENT_DMESG,
                        TAG_FRAGMENT_UI_SETTINGS,
                        TAG_FRAGMENT_INFO,
                        TAG_FRAGMENT_SETTINGS,
                        TAG_FRAGMENT_SAVED_LOG
                };
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                // The logcat fragment is only hidden so its state survives switching
                for (final String t : tags) {
                    Fragment frag = fm.findFragmentByTag(t);
                    if (frag != null) {
                        if (frag instanceof FragmentLogcat)
                            ft.hide(frag);
                        else
                            ft.remove(frag);
                    }
                }

                // Logcat is added the first time and only shown after that; any other screen is a
                // new instance added each time. For example, going from logcat to info hides
                // logcat and adds info, and going back removes info and shows logcat again.
                if (fm.findFragmentByTag(newTag) == null || !(fragment instanceof FragmentLogcat))
                    ft.add(R.id.container, fragment, newTag);
                else
                    ft.show(fragment);
                ft.commit();
            }
        };
        mHandler.postDelayed(r, 250);
    }

    private void setFragmentLogcat() {
        // The guard makes picking the current screen again do nothing. logFragment is created once
        // and reused after that.
        if (!(curFragment instanceof FragmentLogcat)) {
            if (logFragment == null) {
                logFragment = new FragmentLogcat();
            }
            curFragment = logFragment;
            switchContent(curFragment, TAG_FRAGMENT_LOGCAT);
            invalidateOptionsMenu();
            mNavigationDrawerFragment.setChecked(getSectionNumber(TAG_FRAGMENT_LOGCAT));
        }
    }

    private void setFragmentPerapp() {
        if (!(curFragment instanceof FragmentPerapp)) {
            curFragment = new FragmentPerapp();
            switchContent(curFragment, TAG_FRAGMENT_PERAPP);
            invalidateOptionsMenu();
            mNavigationDrawerFragment.setChecked(getSectionNumber(TAG_FRAGMENT_PERAPP));
        }
    }

    private void setFragmentSavedList() {
        if (!(curFragment instanceof FragmentSavedList)) {
            curFragment = new FragmentSavedList();
            switchContent(curFragment, TAG_FRAGMENT_SAVED_LIST);
            invalidateOptionsMenu();
            mNavigationDrawerFragment.setChecked(getSectionNumber(TAG_FRAGMENT_SAVED_LIST));
        }
    }

    private void setFragmentDmesg() {
        if (!(curFragment instanceof FragmentDmesg)) {
            curFragment = new FragmentDmesg();
            switchContent(curFragment, TAG_FRAGMENT_DMESG);
            invalidateOptionsMenu();
            mNavigationDrawerFragment.setChecked(getSectionNumber(TAG_FRAGMENT_DMESG));
        }
    }

    private void setFragmentUISettings() {
        if (!(curFragment instanceof FragmentUISettings)) {
            curFragment = new FragmentUISettings();
            switchContent(curFragment, TAG_FRAGMENT_UI_SETTINGS);
            invalidateOptionsMenu();
            mNavigationDrawerFragment.setChecked(getSectionNumber(TAG_FRAGMENT_UI_SETTINGS));
        }
    }

    private void setFragmentInfo() {
        if (!(curFragment instanceof FragmentInfo)) {
            curFragment = new FragmentInfo();
            switchContent(curFragment, TAG_FRAGMENT_INFO);
            invalidateOptionsMenu();
            mNavigationDrawerFragment.setChecked(getSectionNumber(TAG_FRAGMENT_INFO));
        }
    }

    public void setFragmentSettings() {
        if (!(curFragment instanceof FragmentSettings)) {
            curFragment = new FragmentSettings();
            switchContent(curFragment, TAG_FRAGMENT_SETTINGS);
            invalidateOptionsMenu();
            // Checks logcat's section, the same number getSectionNumber returns for settings.
            mNavigationDrawerFragment.setChecked(getSectionNumber(TAG_FRAGMENT_LOGCAT));
        }
    }

    public void setFragmentSavedLog(int listPos, String logDir, String logName) {
        // The section is read from the outgoing fragment's tag before curFragment is replaced, so
        // the drawer keeps the section the user came from, such as 4 from the saved list. There is
        // no type guard, so opening another log replaces the one shown.
        int sectionNumber = getSectionNumber(curFragment.getTag());
        Bundle args = new Bundle();
        args.putInt("ARG_POSITION", listPos);
        args.putString("ARG_LOG_DIR", logDir);
        args.putString("ARG_LOG_NAME", logName);
        curFragment = new FragmentSavedLog();
        curFragment.setArguments(args);
        switchContent(curFragment, TAG_FRAGMENT_SAVED_LOG);
        invalidateOptionsMenu();
        mNavigationDrawerFragment.setChecked(sectionNumber);
    }

    public void startFloatingLogcat() {
        // Without overlay permission the user is only offered the system setting, and no window
        // opens.
        if (!checkDrawOverlaysPermission()) {
            requestDrawOverlaysPermission();
        } else {
            // Every outcome of the dialog, whether confirm, cancel or dismiss, sets the drawer
            // check back to the current screen's section.
            final int sectionNumber = getSectionNumber(curFragment.getTag());
            final CustomDialog dialog = new CustomDialog(this, 0);
            dialog.setTitle(getResources().getString(R.string.floating_title));
            dialog.setMessage(getResources().getString(R.string.floating_warning));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            mNavigationDrawerFragment.setChecked(sectionNumber);

                            // Existing WinMan windows are closed before window 0 is shown. The
                            // overlay then replaces this activity: logcat work here is stopped and
                            // the activity finishes.
                            StandOutWindow.closeAll(ActivityMain.this, WinMan.class);
                            StandOutWindow.show(ActivityMain.this, WinMan.class, 0, 0);

                            FragmentLogcat logcat = (FragmentLogcat) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_LOGCAT);
                            if (logcat != null) {
                                logcat.stopAll();
                                logcat.clearWakelock();
                            }
                            finish();
                        }
                    }
            );
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            mNavigationDrawerFragment.setChecked(sectionNumber);
                            d.dismiss();
                        }
                    }
            );
            dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface d) {
                            mNavigationDrawerFragment.setChecked(sectionNumber);
                            d.dismiss();
                        }
                    }
            );
            dialog.show();
        }
    }

    private void showThemeDialog() {
        final int sectionNumber = getSectionNumber(curFragment.getTag());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.theme_title);
        // The stored theme preselects its item. Picking an item stores it and raises fast-restart
        // before the relaunch, so the old instance's onPause and onDestroy neither start
        // LcexService nor stop logcat work. The new instance's onCreate applies the theme.
        dialog.setSingleChoiceItems(R.array.theme_array, prefs.getInt(LCEX_PREF_THEME, 0),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    mNavigationDrawerFragment.setChecked(sectionNumber);
                    d.dismiss();
                    prefs.edit().putInt(LCEX_PREF_THEME, which).commit();
                    prefs.edit().putBoolean(LCEX_PREF_FAST_RESTART, true).commit();
                    Intent startIntent = new Intent(ActivityMain.this, ActivityMain.this.getClass());
                    startActivity(startIntent);
                    finish();
                }
            }
        );
        dialog.setNegativeButton(getResources().getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    mNavigationDrawerFragment.setChecked(sectionNumber);
                    d.dismiss();
                }
            }
        );
        dialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    mNavigationDrawerFragment.setChecked(sectionNumber);
                    d.dismiss();
                }
            }
        );
        dialog.show();
    }

    public void applyTheme(int which) {
        // Same relaunch as picking an item in the theme dialog, with the choice passed in: 0 gives
        // the light theme and any other value dark.
        final int sectionNumber = getSectionNumber(curFragment.getTag());
        mNavigationDrawerFragment.setChecked(sectionNumber);
        prefs.edit().putInt(LCEX_PREF_THEME, which).commit();
        prefs.edit().putBoolean(LCEX_PREF_FAST_RESTART, true).commit();
        Intent startIntent = new Intent(this, getClass());
        startActivity(startIntent);
        finish();
    }

    public void applyUIMode(int which) {
        // Only stores the mode and resets the drawer check; no relaunch happens here.
        final int sectionNumber = getSectionNumber(curFragment.getTag());
        mNavigationDrawerFragment.setChecked(sectionNumber);
        prefs.edit().putInt(LCEX_PREF_UIMODE, which).commit();
    }

    private String rString(int id) {return getResources().getString(id);}
    private Drawable rDrawable(int id) {return ContextCompat.getDrawable(this, id);}

    public boolean checkDrawOverlaysPermission() {
        // Overlay permission became a runtime setting in Android M, so earlier versions get true
        // without a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return Settings.canDrawOverlays(this);
    }

    public void requestDrawOverlaysPermission() {
        final int sectionNumber = getSectionNumber(curFragment.getTag());
        final CustomDialog dialog = new CustomDialog(this, 0);
        dialog.setTitle(getResources().getString(R.string.floating_title));
        dialog.setMessage(getResources().getString(R.string.floating_permission));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.floating_takemethere),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        mNavigationDrawerFragment.setChecked(sectionNumber);
                        Intent drawOverlaysSettingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        // The package: URI points the overlay settings screen at this app.
                        drawOverlaysSettingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(drawOverlaysSettingsIntent);
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        mNavigationDrawerFragment.setChecked(sectionNumber);
                        d.dismiss();
                    }
                }
        );
        dialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        mNavigationDrawerFragment.setChecked(sectionNumber);
                        d.dismiss();
                    }
                }
        );
        // The check is also reset before the dialog shows, so the drawer matches the current
        // screen while the dialog is open.
        mNavigationDrawerFragment.setChecked(sectionNumber);
        dialog.show();
    }
}
