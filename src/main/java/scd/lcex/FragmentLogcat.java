/*
 * Shows the device log as a live, searchable list and drives the log reader, the recorder, saving
 * and mailing through the static Mtd calls. The handler h is handed to Mtd.startLogcat. Each line
 * it gets is added to logBuffer, which holds every line since the last start, and some lines also
 * go to itemList, the filtered list the adapter shows. filterLogcat and restoreLogcatList rebuild
 * itemList from logBuffer with listFilter, starting at clearPoint. onAttach must run before
 * onCreateView, because initialize needs prefs and parentActivity. Settings changed elsewhere are
 * applied later, when onCreateOptionsMenu reads the static PENDING flags. Save and mail work runs
 * on worker threads that read a copy of itemList, report back through their own handlers, and can
 * be stopped through the shared stopSave flag.
 */
package scd.lcex;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FragmentLogcat extends Fragment {

    /**
     * onCreateOptionsMenu reads and clears these flags. Each true flag re-applies one setting the
     * next time the menu is built, and only once, because the flag is reset before its action
     * runs.
     */
    public static boolean PENDING_RELOAD_REQUEST = false;
    public static boolean PENDING_WAKELOCK_REQUEST = false;
    public static boolean PENDING_SCROLLING_REQUEST = false;
    public static boolean PENDING_FILESPLIT_REQUEST = false;
    public static boolean PENDING_TBOXFILTER_REQUEST = false;

    /**
     * Preference keys. Some reads test only a prefix of the stored value, such as "keep" for the
     * wakelock or "fresh" for the time filter. The two lower-case keys hold the search text and
     * the UI mode.
     */
    private static final String LCEX_PREF_WAKELOCK = "Wakelock";
    private static final String LCEX_PREF_FILESPLIT = "Split output";
    private static final String LCEX_PREF_SCROLLING = "Scrolling";
    private static final String LCEX_PREF_TBOXOPTION = "Search box";
    private static final String LCEX_PREF_BUFFER = "Logcat buffer";
    private static final String LCEX_PREF_PRIORITY = "Priority level";
    private static final String LCEX_PREF_TAGFILTER = "Filter by tag";
    private static final String LCEX_PREF_FORMAT = "Logcat format";
    private static final String LCEX_PREF_TIMEFILTER = "Occurrence time";
    private static final String LCEX_PREF_TBOXFILTER = "lcex_tboxfilter";
    private static final String LCEX_PREF_UIMODE = "lcex_uimode";

    /**
     * onRequestPermissionsResult uses these codes to tell which action to resume: 20 resumes
     * recording and 21 reopens the save menu.
     */
    private static final int PERMISSION_REQUEST_CODE_STORAGE_WRITE_REC = 20;
    private static final int PERMISSION_REQUEST_CODE_STORAGE_WRITE_SAVE = 21;

    private FragmentLogcat_RecyclerAdapter adapter = null;
    private SharedPreferences prefs = null;
    private ActivityMain parentActivity = null;
    private View rootView = null;
    private RecyclerView recyclerView = null;
    private ImageView vTboxClear = null;
    private EditText etTbox = null;
    /**
     * logBuffer only grows while the reader runs and is never filtered. itemList is the list the
     * adapter shows. The adapter must always hold the same object as itemList, so every new
     * assignment to itemList is followed by adapter.setList.
     */
    private List<FragmentLogcat_RecyclerItem> logBuffer = null;
    private List<FragmentLogcat_RecyclerItem> itemList = new ArrayList<FragmentLogcat_RecyclerItem>();
    /**
     * Created lazily by handleWakelockOptions and reused while it is held.
     */
    private WakeLock wakelock = null;
    private Menu menu = null;
    private boolean autoscrl = false;
    /**
     * Written by the Stop buttons on the UI thread and read once per line by the save and mail
     * worker threads. Each worker resets it to false when it starts.
     */
    private boolean stopSave = false;
    /**
     * The last status text. setStat writes the title only while this screen is visible, so
     * resumeUI shows this value again when the screen returns.
     */
    private String stat = "0 lines";
    /**
     * 0 means no lines are hidden. A clear sets it to the buffer size and restoreLogcatList puts
     * it back to 0.
     */
    private int clearPoint = 0;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change to the text re-filters the whole buffer and also saves the text to
            // preferences.
            filterLogcat(s);
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };

    private View.OnFocusChangeListener searchboxOnFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus removes the search icon and the hint. Losing focus brings them back only when
            // the box is empty, so typed text never sits under the hint.
            if (hasFocus) {
                etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                etTbox.setHint("");
            } else {
                if (etTbox.length() == 0) {
                    etTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
                    etTbox.setHint(R.string.searchbox_hint);
                }
            }
        }
    };

    /**
     * A press highlights the clear button, dragging off it removes the highlight, and only a
     * release inside it clears the search. Returning true consumes the whole gesture on the
     * button.
     */
    private OnTouchListener btn_OnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (v.equals(vTboxClear)) v.setBackgroundResource(R.drawable.menubutton_background_ontouch);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // getDrawingRect gives the view's own coordinates, the same frame as event.getX
                // and getY, so the contains test checks whether the finger is still over the
                // button.
                Rect bounds = new Rect();
                v.getDrawingRect(bounds);
                if (!bounds.contains((int) event.getX(), (int) event.getY())) {
                    if (v.equals(vTboxClear)) v.setBackgroundColor(Color.TRANSPARENT);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Rect bounds = new Rect();
                v.getDrawingRect(bounds);
                if (bounds.contains((int) event.getX(), (int) event.getY())) {
                    if (v.equals(vTboxClear)) {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        etTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
                        // setText("") fires textWatcher, which filters with the empty string and
                        // stores it. Every line from clearPoint on shows again.
                        etTbox.setText("");
                        etTbox.clearFocus();
                        parentActivity.hideSearchbox();
                    }
                }
            } else {
                // ACTION_CANCEL and any other action also clear the highlight.
                if (v.equals(vTboxClear)) v.setBackgroundColor(Color.TRANSPARENT);
            }

            return true;
        }
    };

    /**
     * A Handler made with no looper argument runs on the thread that builds the fragment. Here,
     * what 2 only buffers a line, what 0 buffers it and shows it at once, and what 1 refreshes the
     * scroll position and the status.
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 2) {
                String line = ((String) msg.obj);
                FragmentLogcat_RecyclerItem item = new FragmentLogcat_RecyclerItem(line);
                // A line kept only in logBuffer appears after the next filterLogcat or
                // restoreLogcatList.
                logBuffer.add(item);
            }

            if (msg.what == 0) {
                String line = ((String) msg.obj);
                FragmentLogcat_RecyclerItem item = new FragmentLogcat_RecyclerItem(line);
                logBuffer.add(item);
                // The same item object goes into both lists. The adapter holds itemList, so
                // notifying it is enough to show the line.
                itemList.add(item);
                adapter.notifyDataSetChanged();
            }

            if (msg.what == 1) {
                if (Mtd.isLogcatReaderConnected()) {
                    // Status example: with 120 shown lines and 40 recorded it reads "120 lines -
                    // 40 recorded", and without recording "Logcat - 120 lines". This runs only
                    // while the reader is connected, so a "Paused" title is not overwritten.
                    if (autoscrl) recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
                    String stat = itemList.size() + " lines";
                    if (Mtd.isLogcatRecorderConnected())
                        stat += " - " + Mtd.getRecLogcatCount() + " recorded";
                    else
                        stat = "Logcat - " + stat;
                    setStat(stat);
                }
            }
        }
    };

    /**
     * A screen restored with the activity can be told to record before its view exists, so the
     * preferences and the activity are taken when it is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With readAgain false, the defaults from fragment_settings are written only the first
        // time, and user choices are kept.
        PreferenceManager.setDefaultValues(context, R.xml.fragment_settings, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cast requires the host to be ActivityMain. Any other host throws ClassCastException
        // here.
        parentActivity = ((ActivityMain) context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        // Required for onCreateOptionsMenu to run, and that is where the pending flags are
        // processed.
        setHasOptionsMenu(true);
        // initialize looks views up in rootView, so rootView must be inflated first.
        initialize();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the screen again restores its title and bars and reattaches the search listener.
        if (!hidden) {
            resumeUI();
        } else {
            // The search box is the activity's: the screen shown instead has it meanwhile.
            etTbox.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Starts from fresh, empty lists each time it is called, so lines from an earlier run are
     * dropped. The adapter is given this same itemList object.
     */
    public void initialize() {

        logBuffer = new ArrayList<FragmentLogcat_RecyclerItem>();
        itemList = new ArrayList<FragmentLogcat_RecyclerItem>();
        adapter = new FragmentLogcat_RecyclerAdapter(getActivity(), itemList);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setFocusable(false);
        recyclerView.setAdapter(adapter);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());

        etTbox = parentActivity.getSearchboxEditText();
        // The stored text is set before the watcher is attached, so nothing is filtered or written
        // back here. The lists are still empty anyway.
        etTbox.setText(prefs.getString(LCEX_PREF_TBOXFILTER, ""));
        etTbox.setOnFocusChangeListener(searchboxOnFocusListener);
        etTbox.addTextChangedListener(textWatcher);

        vTboxClear = parentActivity.getSearchboxClearButton();
        vTboxClear.setOnTouchListener(btn_OnTouchListener);

        // The search box opens only when a filter was stored. The search icon is removed so it
        // does not sit beside the text.
        if (etTbox.length() > 0) {
            etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            parentActivity.showSearchbox();
        }

        // The filter and the case mode go to Mtd before startLogcat runs below.
        Mtd.setLogcatSubstringFilter(prefs.getString(LCEX_PREF_TBOXFILTER, ""));
        Mtd.setLogcatCaseSensitive(prefs.getString(LCEX_PREF_TBOXOPTION, "case sensitive").equals("case sensitive"));

        handleScrollingOptions();
        handleFilesplitOptions();
        handleWakelockOptions();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // 0 uses the floating action menu and 1 the bottom bar. Any other value leaves both as
        // they are.
        int uiMode = prefs.getInt(LCEX_PREF_UIMODE, 0);
        if (uiMode == 0) {
            parentActivity.showFabMenu();
            parentActivity.hideBottomBar();
        }
        if (uiMode == 1) {
            parentActivity.hideFabMenu();
            parentActivity.showBottomBar();
        }

        // When a recording is still running, logcat is restarted, but the reader reconnects only
        // if it was connected. wasPaused is read before startLogcat runs. startLogcat sets the
        // pause icon, and onCreateOptionsMenu later switches it to play while the reader is
        // disconnected.
        if (Mtd.isLogcatRecorderConnected()) {
            boolean wasPaused = !Mtd.isLogcatReaderConnected();
            startLogcat();
            if (wasPaused) {
                setStat("Paused - " + Mtd.getRecLogcatCount() + " recorded");
            } else {
                setStat("0 lines - " + Mtd.getRecLogcatCount() + " recorded");
                connectLogcatReader();
            }
        } else {
            // With no recording, the reader always starts connected.
            startLogcat();
            connectLogcatReader();
        }
    }

    /**
     * Brings back the title, toolbar, bars and search box, and reattaches the listeners to the
     * search box, which belongs to the activity.
     */
    public void resumeUI() {
        setStat(stat);

        parentActivity.expandToolbar();
        parentActivity.collapseFabMenu();
        parentActivity.allowToolbarScroll(true);

        int uiMode = prefs.getInt(LCEX_PREF_UIMODE, 0);
        if (uiMode == 0) {
            parentActivity.showFabMenu();
            parentActivity.hideBottomBar();
        }
        if (uiMode == 1) {
            parentActivity.hideFabMenu();
            parentActivity.showBottomBar();
        }

        // The search box is fetched again from the activity rather than taken from the field.
        etTbox = parentActivity.getSearchboxEditText();
        // Attached first, so the stored filter, which another screen may have set, is applied.
        etTbox.addTextChangedListener(textWatcher);
        etTbox.setText(prefs.getString(LCEX_PREF_TBOXFILTER, ""));
        etTbox.setOnFocusChangeListener(searchboxOnFocusListener);

        vTboxClear = parentActivity.getSearchboxClearButton();
        vTboxClear.setOnTouchListener(btn_OnTouchListener);

        if (etTbox.length() > 0) {
            etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            parentActivity.showSearchbox();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape rebuilds the action menu with expand direction 2 and portrait with 0. Both
        // rebuild the bottom bar.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resetFAB(2);
            resetBottomBar();
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            resetFAB(0);
            resetBottomBar();
        }
    }

    /**
     * Only acts in UI mode 0. It collapses and hides any existing menu, builds a new one,
     * re-applies the play and record icons from the current reader and recorder state, then shows
     * it.
     */
    public void resetFAB(int expandDirection) {

        int uiMode = prefs.getInt(LCEX_PREF_UIMODE, 0);
        if (uiMode == 0) {
            if (parentActivity.getFabMenu() != null) {
                parentActivity.collapseFabMenu();
                parentActivity.hideFabMenu();
            }
            parentActivity.initializeFAB(expandDirection);
            boolean wasPaused = !Mtd.isLogcatReaderConnected();
            boolean wasRecording = Mtd.isLogcatRecorderConnected();
            // FAB button 1 is the reader toggle and button 2 the recorder toggle.
            if (wasPaused) parentActivity.setFabDrawable(1, R.drawable.ic_media_play);
            if (wasRecording) parentActivity.setFabDrawable(2, R.drawable.ic_media_record_red);
            parentActivity.showFabMenu();
        }
    }

    /**
     * Only acts in UI mode 1. Bar button 0 is the reader toggle and button 1 the recorder toggle,
     * one below the FAB numbers.
     */
    public void resetBottomBar() {

        int uiMode = prefs.getInt(LCEX_PREF_UIMODE, 0);
        if (uiMode == 1) {
            if (parentActivity.getBottomBar() != null) parentActivity.hideBottomBar();
            parentActivity.initializeBottomBar();
            boolean wasPaused = !Mtd.isLogcatReaderConnected();
            boolean wasRecording = Mtd.isLogcatRecorderConnected();
            if (wasPaused)
                parentActivity.getBottomBar().changeButtonIcon(0, ContextCompat.getDrawable(getActivity(), R.drawable.ic_media_play));
            if (wasRecording)
                parentActivity.getBottomBar().changeButtonIcon(1, ContextCompat.getDrawable(getActivity(), R.drawable.ic_media_record_red));
            parentActivity.showBottomBar();
        }
    }

    /**
     * buttonIndex uses the FAB numbering, which starts at 1. The bar starts at 0, so
     * setButtonIcon(2, ...) changes bar button 1. Any other UI mode changes nothing.
     */
    private void setButtonIcon(int buttonIndex, int drawableResId) {
        int uiMode = prefs.getInt(LCEX_PREF_UIMODE, 0);
        if (uiMode == 0)
            parentActivity.setFabDrawable(buttonIndex, drawableResId);
        if (uiMode == 1)
            parentActivity.getBottomBar().changeButtonIcon((buttonIndex - 1), ContextCompat.getDrawable(getActivity(), drawableResId));
    }

    public void setStat(String stat) {
        this.stat = stat;
        // A hidden screen keeps its status in stat, and resumeUI shows it later.
        if (this.isVisible()) parentActivity.setTitle(stat);
    }

    public void handleWakelockOptions() {
        // A value starting with "keep" holds a SCREEN_DIM_WAKE_LOCK with no timeout until
        // clearWakelock. Wakelocks count references by default, so the isHeld check keeps a second
        // acquire from needing a second release.
        if (prefs.getString(LCEX_PREF_WAKELOCK, "device can sleep").startsWith("keep")) {
            if (wakelock == null) {
                final PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "scd.lcex.LogcatExtreme");
            }
            if (!wakelock.isHeld()) wakelock.acquire();
        } else {
            clearWakelock();
        }
    }

    /**
     * Releases the lock and drops it, so the next "keep" builds a new one. A lock that is not held
     * is left in place.
     */
    public void clearWakelock() {
        if (wakelock != null) {
            if (wakelock.isHeld()) {
                wakelock.release();
                wakelock = null;
            }
        }
    }

    public void handleScrollingOptions() {
        autoscrl = prefs.getString(LCEX_PREF_SCROLLING, "autoscroll").equals("autoscroll");
    }

    public void handleFilesplitOptions() {
        String splitpref = prefs.getString(LCEX_PREF_FILESPLIT, "Never");
        // "Never" means 100000 lines per file. Otherwise the number is read from the first four
        // characters, so "500 lines" becomes "500 " and then 500, and "1000 lines" becomes 1000. A
        // value shorter than four characters throws StringIndexOutOfBoundsException, and a
        // non-numeric start throws NumberFormatException.
        Mtd.setRecLogcatSplit((splitpref.equals("Never")) ? 100000 : Integer.parseInt(splitpref.substring(0, 4).trim()));
    }

    /**
     * Re-filters the whole buffer from clearPoint, then stores the text. Surrounding spaces are
     * trimmed, so " err " filters by "err". commit writes synchronously on the UI thread. The
     * status changes only while the reader is connected.
     */
    public void filterLogcat(CharSequence s) {
        final String textBoxFilter = s.toString().trim();
        final boolean caseSensitive = prefs.getString(LCEX_PREF_TBOXOPTION, "").equals("case sensitive");
        Mtd.setLogcatSubstringFilter(textBoxFilter);
        Mtd.setLogcatCaseSensitive(caseSensitive);
        prefs.edit().putString(LCEX_PREF_TBOXFILTER, textBoxFilter).commit();
        // This gives a new list object, so the adapter has to be handed it on the next line.
        itemList = listFilter(logBuffer, textBoxFilter, caseSensitive, clearPoint);
        adapter.setList(itemList);
        adapter.notifyDataSetChanged();
        if (Mtd.isLogcatReaderConnected()) {
            if (autoscrl) recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
            String stat = itemList.size() + " lines";
            if (Mtd.isLogcatRecorderConnected()) stat += " - " + Mtd.getRecLogcatCount() + " recorded";
            else stat = "Logcat - " + stat;
            setStat(stat);
        }
    }

    /**
     * A null constraint returns the input list itself, not a copy. Otherwise the result is a new
     * list of the items at index startFrom or later whose text contains the constraint. An empty
     * constraint keeps every such item, since every string contains "". Example: 5 items,
     * startFrom 2, constraint "ERR" without case sensitivity: it becomes "err" and only items 2 to
     * 4 are tested.
     */
    public List<FragmentLogcat_RecyclerItem> listFilter(List<FragmentLogcat_RecyclerItem> list,
                                                        String constraint,
                                                        boolean caseSensitive,
                                                        int startFrom) {

        if (constraint != null) {
            List<FragmentLogcat_RecyclerItem> filterItemsList = new ArrayList<FragmentLogcat_RecyclerItem>();
            // Case-insensitive matching lower-cases both sides with the default locale.
            if (!caseSensitive) constraint = constraint.toLowerCase();
            int position = 0;
            for (FragmentLogcat_RecyclerItem item : list) {
                // position counts the items walked, so startFrom is an index into the given list.
                if (position >= startFrom) {
                    try {
                        String text = item.getText();
                        if (!caseSensitive) text = text.toLowerCase();
                        if (text.contains(constraint)) filterItemsList.add(item);
                    } catch (Exception e) {
                        continue;
                    }
                }
                position++;
            }
            list = filterItemsList;
        }

        return list;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_fragment_logcat, menu);

        // A newly built menu or bar carries no state, so the play and record icons are set again
        // from Mtd.
        boolean wasPaused = !Mtd.isLogcatReaderConnected();
        boolean wasRecording = Mtd.isLogcatRecorderConnected();
        if (wasPaused) setButtonIcon(1, R.drawable.ic_media_play);
        if (wasRecording) setButtonIcon(2, R.drawable.ic_media_record_red);

        if (PENDING_RELOAD_REQUEST) {
            PENDING_RELOAD_REQUEST = false;
            // Restarts logcat with the current buffer, format, priority, tag and time settings. It
            // runs before the other flags are handled.
            reloadLogcat();
        }

        if (PENDING_WAKELOCK_REQUEST) {
            PENDING_WAKELOCK_REQUEST = false;
            handleWakelockOptions();
        }

        if (PENDING_SCROLLING_REQUEST) {
            PENDING_SCROLLING_REQUEST = false;
            handleScrollingOptions();
        }

        if (PENDING_FILESPLIT_REQUEST) {
            PENDING_FILESPLIT_REQUEST = false;
            handleFilesplitOptions();
        }

        if (PENDING_TBOXFILTER_REQUEST) {
            PENDING_TBOXFILTER_REQUEST = false;
            // Filtering again also re-reads the case option.
            filterLogcat(etTbox.getText());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_search);
        // The search action is hidden while the search box is already showing.
        item.setVisible(!parentActivity.isSearchboxVisible());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {

            case R.id.action_search:
                parentActivity.showSearchbox();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Portrait and landscape FAB ids lead to the same actions. 1 toggles the reader, 2 toggles the
     * recorder, 3 opens settings, 4 clears the list (or restores it on a double click), and 5
     * opens the save menu. isDoubleClick matters only for button 4.
     */
    public void applyAction(int fabResId, boolean isDoubleClick) {

        switch (fabResId) {

            case R.id.fab_1:
            case R.id.fab_1_land:
                if (Mtd.isLogcatReaderConnected()) disconnectLogcatReader();
                else connectLogcatReader();
                break;

            case R.id.fab_2:
            case R.id.fab_2_land:
                if (Mtd.isLogcatRecorderConnected()) disconnectLogcatRecorder(false);
                else connectLogcatRecorder(false);
                break;

            case R.id.fab_3:
            case R.id.fab_3_land:
                parentActivity.setFragmentSettings();
                break;

            case R.id.fab_4:
            case R.id.fab_4_land:
                if (isDoubleClick) restoreLogcatList();
                else clearLogcatList();
                break;

            case R.id.fab_5:
            case R.id.fab_5_land:
                saveCurrentLogcat();
                break;

            default:
                break;
        }
    }

    /**
     * Bar indices 0 to 4 lead to the same actions as FAB buttons 1 to 5, matching the offset in
     * setButtonIcon.
     */
    public void applyBarAction(int which, boolean isDoubleClick) {

        switch (which) {

            case 0:
                if (Mtd.isLogcatReaderConnected()) disconnectLogcatReader();
                else connectLogcatReader();
                break;

            case 1:
                if (Mtd.isLogcatRecorderConnected()) disconnectLogcatRecorder(false);
                else connectLogcatRecorder(false);
                break;

            case 2:
                parentActivity.setFragmentSettings();
                break;

            case 3:
                if (isDoubleClick) restoreLogcatList();
                else clearLogcatList();
                break;

            case 4:
                saveCurrentLogcat();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the logcat arguments from preferences and starts Mtd with handler h, which then
     * receives the lines.
     */
    public void startLogcat() {

        setButtonIcon(1, R.drawable.ic_media_pause);

        // A time filter starting with "fresh" clears the log buffer first, so only new lines
        // appear.
        if (prefs.getString(LCEX_PREF_TIMEFILTER, "all buffered data").startsWith("fresh"))
            Mtd.clearLogcatBuffer();

        String fmt = "-v " + prefs.getString(LCEX_PREF_FORMAT, "threadtime");
        String buf = prefs.getString(LCEX_PREF_BUFFER, "main");
        // Only the first character of the priority value is used, such as V or W.
        String lvl = prefs.getString(LCEX_PREF_PRIORITY, "V").substring(0, 1);
        String tag = prefs.getString(LCEX_PREF_TAGFILTER, "none");

        // Example: buffer "radio", format "threadtime", a priority starting with W and tag "MyTag"
        // give "-b radio -v threadtime MyTag:W *:S", so only that tag shows and *:S silences the
        // rest. With "main", "none" and V the result is "-v threadtime *:V".
        buf = (buf.equals("main")) ? "" : "-b " + buf + " ";
        tag = (tag.equals("none")) ? " *:" + lvl : " " + tag + ":" + lvl + " *:S";

        Mtd.startLogcat(buf + fmt + tag, h);
    }

    /**
     * Ends any recording, then stops logcat and empties both lists. If the recorder fails to stop,
     * an error is shown and the method returns with logcat and the lists untouched.
     */
    public void stopAll() {

        boolean wasRecording = Mtd.isLogcatRecorderConnected();
        if (wasRecording) {
            boolean recSucceeded = Mtd.disconnectLogcatRecorder();
            if (!recSucceeded) {
                Utils.showMessageDialog(
                        getActivity(),
                        R.string.savelog_error,
                        R.string.error_title,
                        0);
                return;
            } else {
                String recfile = Mtd.nameOnly(Mtd.getRecLogcatFile());
                // Strips the part suffix or extension for display: "Log_A_Part3.txt" and
                // "Log_A.txt" both become "Log_A". A name with neither gives lastIndexOf -1, and
                // substring then throws.
                recfile = recfile.substring(0, (recfile.contains("_Part")) ? recfile.lastIndexOf("_Part") : recfile.lastIndexOf(".txt"));
                Utils.showMessageDialog(
                        getActivity(),
                        recfile + "\n" + getResources().getString(R.string.savelog_done),
                        getResources().getString(R.string.savelog_title),
                        null);
            }
        }

        Mtd.stopLogcat();
        // Lines the stopped reader posted but the UI thread has not yet handled would otherwise
        // land in the cleared lists.
        h.removeCallbacksAndMessages(null);
        logBuffer.clear();
        itemList.clear();
        setStat("Stopped");

        // Icons are reset only while this screen is visible.
        if (this.isVisible()) {
            setButtonIcon(1, R.drawable.ic_media_play);
            setButtonIcon(2, R.drawable.ic_media_record_mod);
        }
    }

    /**
     * Restarts logcat with the current settings. A paused reader stays paused with the play icon.
     * Otherwise the reader is reconnected through Mtd directly, so the status is left to the next
     * what-1 message. stopAll ends any recording, and reloadLogcat does not start it again.
     */
    public void reloadLogcat() {

        boolean wasPaused = !Mtd.isLogcatReaderConnected();
        stopAll();
        startLogcat();
        if (wasPaused) {
            setButtonIcon(1, R.drawable.ic_media_play);
            setStat("Paused - 0 lines");
        } else {
            Mtd.connectLogcatReader();
        }
    }

    /**
     * Connects the reader, shows the pause icon and sets the status as the handler does.
     */
    public void connectLogcatReader() {
        Mtd.connectLogcatReader();
        setButtonIcon(1, R.drawable.ic_media_pause);
        String stat = itemList.size() + " lines";
        if (Mtd.isLogcatRecorderConnected()) stat += " - " + Mtd.getRecLogcatCount() + " recorded";
        else stat = "Logcat - " + stat;
        setStat(stat);
    }

    public void disconnectLogcatReader() {
        Mtd.disconnectLogcatReader();
        setButtonIcon(1, R.drawable.ic_media_play);
        String stat = "Paused - " + itemList.size() + " lines";
        // While recording, the recorded count replaces the line count, for example "Paused - 40
        // recorded".
        if (Mtd.isLogcatRecorderConnected()) stat = "Paused - " + Mtd.getRecLogcatCount() + " recorded";
        setStat(stat);
    }

    public void connectLogcatRecorder(boolean finish) {

        // Without write access it asks for read and write with code 20, and
        // onRequestPermissionsResult calls back with finish false after a grant.
        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_STORAGE_WRITE_REC);

        } else {
            // A false result from Mtd shows the no-access error, and icons and status stay
            // unchanged.
            if (!Mtd.connectLogcatRecorder(true)) {
                Utils.showMessageDialog(
                        getActivity(),
                        R.string.error_noaccess,
                        R.string.error_title,
                        0);
            } else {
                setButtonIcon(2, R.drawable.ic_media_record_red);
                setStat(itemList.size() + " lines" + " - 0 recorded");
                // With finish set, the background LcexService is started if it is not running and
                // a recording is active, and then the activity is closed.
                if (finish) {
                    boolean isRecording = Mtd.isLogcatRecorderConnected();
                    if (isRecording && (!LcexService.isRunning)) {
                        Intent service = new Intent(getActivity().getApplicationContext(), LcexService.class);
                        getActivity().startService(service);
                    }
                    getActivity().finish();
                }
            }
        }
    }

    public void disconnectLogcatRecorder(boolean finish) {

        // The icon and status change before success is known. The result only decides which dialog
        // appears and whether finish happens.
        boolean succeeded = Mtd.disconnectLogcatRecorder();
        setButtonIcon(2, R.drawable.ic_media_record_mod);
        String stat = itemList.size() + " lines";
        stat = (Mtd.isLogcatReaderConnected()) ? "Logcat - " + stat : "Paused - " + stat;
        setStat(stat);

        if (!succeeded) {
            Utils.showMessageDialog(
                    getActivity(),
                    R.string.savelog_error,
                    R.string.error_title,
                    0);
        } else {
            String recfile = Mtd.nameOnly(Mtd.getRecLogcatFile());
            recfile = recfile.substring(0, (recfile.contains("_Part")) ? recfile.lastIndexOf("_Part") : recfile.lastIndexOf(".txt"));
            Utils.showMessageDialog(
                    getActivity(),
                    recfile + "\n" + getResources().getString(R.string.savelog_done),
                    getResources().getString(R.string.savelog_title),
                    null);
            // finish is honoured only after a successful stop. It stops LcexService if it is
            // running and closes the activity.
            if (finish) {
                if (LcexService.isRunning) {
                    Intent service = new Intent(getActivity().getApplicationContext(), LcexService.class);
                    getActivity().stopService(service);
                }
                getActivity().finish();
            }
        }
    }

    /**
     * Returns the "LogcatX/" folder under the primary external storage, with a trailing slash, and
     * creates it if needed. It returns null when the folder neither exists nor can be created, and
     * callers treat null as no access.
     */
    public String getLogDir() {
        String sdcard = Mtd.addSlash(Mtd.getExternalPrimaryStorageDir());
        String logDir = sdcard + "LogcatX/";
        boolean rwOk = new File(logDir).exists() || new File(logDir).mkdirs();
        logDir = (rwOk) ? logDir : null;
        return logDir;
    }

    /**
     * Builds "Log_" plus the local date and time as year-month-day_hour-minute-second, with each
     * field padded to two digits. Calendar.MONTH starts at 0, so index 2 becomes "03". The local h
     * hides the handler field only inside this method. mailSavedLogcatAsAttachment lists saved
     * files by the "Log_" prefix.
     */
    private String generateLogName() {
        Calendar c = new GregorianCalendar();
        String y, m, d, h, t, s;
        y = c.get(Calendar.YEAR) + "";
        m = (((c.get(Calendar.MONTH) + 1) <= 9) ? "0" : "") + (c.get(Calendar.MONTH) + 1);
        d = ((c.get(Calendar.DAY_OF_MONTH) <= 9) ? "0" : "") + c.get(Calendar.DAY_OF_MONTH);
        h = ((c.get(Calendar.HOUR_OF_DAY) <= 9) ? "0" : "") + c.get(Calendar.HOUR_OF_DAY);
        t = ((c.get(Calendar.MINUTE) <= 9) ? "0" : "") + c.get(Calendar.MINUTE);
        s = ((c.get(Calendar.SECOND) <= 9) ? "0" : "") + c.get(Calendar.SECOND);
        return "Log_" + y + "-" + m + "-" + d + "_" + h + "-" + t + "-" + s;
    }

    /**
     * Asks for confirmation, and only the positive button hides the shown lines. Cancelling or
     * dismissing leaves everything unchanged.
     */
    private void clearLogcatList() {

        CustomDialog dialog = new CustomDialog(getActivity(), 0);
        dialog.setTitle(getResources().getString(R.string.clearlist_title));
        dialog.setMessage(getResources().getString(R.string.clearlist_message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // listFilter skips logBuffer entries before this index. The buffer itself is kept
                // so that a double click can bring the lines back. With 50 buffered lines,
                // clearPoint becomes 50.
                clearPoint = logBuffer.size();
                // Cleared in place, so the adapter, which holds this same list, becomes empty.
                itemList.clear();
                adapter.notifyDataSetChanged();
                if (Mtd.isLogcatReaderConnected()) {
                    if (autoscrl) recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
                    String stat = itemList.size() + " lines";
                    if (Mtd.isLogcatRecorderConnected())
                        stat += " - " + Mtd.getRecLogcatCount() + " recorded";
                    else
                        stat = "Logcat - " + stat;
                    setStat(stat);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows every buffered line again by resetting clearPoint and filtering with the stored search
     * text. filterLogcat stores each change to the box, so this matches the box.
     */
    private void restoreLogcatList() {

        clearPoint = 0;
        final String textBoxFilter = prefs.getString(LCEX_PREF_TBOXFILTER, "");
        final boolean caseSensitive = prefs.getString(LCEX_PREF_TBOXOPTION, "").equals("case sensitive");
        itemList = listFilter(logBuffer, textBoxFilter, caseSensitive, clearPoint);
        adapter.setList(itemList);
        adapter.notifyDataSetChanged();
        if (Mtd.isLogcatReaderConnected()) {
            if (autoscrl) recyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
            String stat = itemList.size() + " lines";
            if (Mtd.isLogcatRecorderConnected()) stat += " - " + Mtd.getRecLogcatCount() + " recorded";
            else stat = "Logcat - " + stat;
            setStat(stat);
        }
    }

    /**
     * Without write access it asks for read and write with code 21. Otherwise it offers five
     * choices, and the index order of the savelog_entries array must match the branches below.
     */
    private void saveCurrentLogcat() {

        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE_STORAGE_WRITE_SAVE);

        } else {

            final String[] items = getResources().getStringArray(R.array.savelog_entries);
            String[] extras = getResources().getStringArray(R.array.savelog_entries_extras);
            CustomDialog dialog = new CustomDialog(getActivity(), 0);
            dialog.setTitle(getResources().getString(R.string.savelog_title));
            dialog.setItems(items, extras, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) saveCurrentLogcat(false);
                    else if (which == 1) saveCurrentLogcat(true);
                    else if (which == 2) mailCurrentLogcatAsContent();
                    else if (which == 3) mailCurrentLogcatAsAttachment();
                    else if (which == 4) mailSavedLogcatAsAttachment();
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and has a Stop button, then saves the shown lines on
     * a worker thread. The handler reacts to the worker's codes: 0 shows a new part name, 1 shows
     * progress, 2 means done, 3 means no folder and 4 a write error. With startRec, once the file
     * is written, recording restarts, and any running recording is ended first.
     */
    public void saveCurrentLogcat(final boolean startRec) {

        final String logName = generateLogName();
        final String savelogMessage = "\n\n" + getResources().getString(R.string.savelog_message);
        final CustomDialog dialog = new CustomDialog(getActivity(), 1);
        dialog.setTitle(getResources().getString(R.string.savelog_title));
        dialog.setMessage(Mtd.nameOnly(logName) + savelogMessage);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSave = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();

        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) dialog.setMessage(msg.obj + savelogMessage);
                if (msg.what == 1) dialog.setSecondary((String) msg.obj);
                // A save stopped with Stop also ends with code 2, so the lines written so far are
                // kept and reported like a full save.
                if (msg.what == 2) {
                    dialog.dismiss();
                    if (startRec) {
                        if (Mtd.isLogcatRecorderConnected()) disconnectLogcatRecorder(false);
                        connectLogcatRecorder(false);
                    } else {
                        Utils.showMessageDialog(
                                getActivity(),
                                R.string.savelog_done,
                                R.string.savelog_title,
                                0);
                    }
                }
                if (msg.what == 3) {
                    dialog.dismiss();
                    Utils.showMessageDialog(
                            getActivity(),
                            R.string.error_noaccess,
                            R.string.error_title,
                            0);
                }
                if (msg.what == 4) {
                    dialog.dismiss();
                    Utils.showMessageDialog(
                            getActivity(),
                            R.string.savelog_error,
                            R.string.error_title,
                            0);
                }
            }
        };

        saveCurrentLogcatToFile(logName, handler);
    }

    /**
     * Writes the lines to logName.txt in the log folder on a new thread. The file gets a date and
     * time header and footer, and each line is followed by an empty line. After every split lines
     * the file is closed and the next free "_Part" file, counting from 2, is opened.
     */
    public void saveCurrentLogcatToFile(final String logName, final Handler handler) {

        final String logDir = getLogDir();
        // The worker reads a copy taken here, so lines that arrive or a clear or search on the UI
        // thread during the save do not change the list under it.
        final List<FragmentLogcat_RecyclerItem> items = new ArrayList<FragmentLogcat_RecyclerItem>(itemList);

        if (logDir == null) {
            // No folder is reported as code 3, and no thread starts.
            Message.obtain(handler, 3).sendToTarget();
        } else {
            Thread thread = new Thread() {

                public void run() {

                    try {
                        stopSave = false;
                        FileWriter fw = new FileWriter(logDir + logName + ".txt");
                        fw.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n\n");

                        int lines = 0;
                        String splitpref = prefs.getString(LCEX_PREF_FILESPLIT, "Never");
                        // The split is parsed the same way as in handleFilesplitOptions, read
                        // again from preferences.
                        int split = (splitpref.equals("Never")) ? 100000 : Integer.parseInt(splitpref.substring(0, 4).trim());
                        // Lines that arrive during the save are not written.
                        int count = items.size();

                        for (int i = 0; i < count; i++) {
                            if (stopSave) break;
                            FragmentLogcat_RecyclerItem item = items.get(i);
                            fw.write(item.getText() + "\n" + "\n");
                            lines++;
                            // Progress uses the index before it is counted, so 1200 lines report
                            // "0/1200" to "1199/1200".
                            Message.obtain(handler, 1, i + "/" + count).sendToTarget();
                            // Example with split 500 and 1200 lines: the main file gets 500,
                            // _Part2 gets 500 and _Part3 gets 200. With exactly 1000 lines, _Part3
                            // holds only the footer.
                            if (lines < split) continue;
                            lines = 0;
                            fw.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n");
                            fw.close();
                            String partSuffix = "_Part";
                            int number = 2;
                            while (true) {
                                // The first number whose file does not exist is used, so an
                                // existing _Part2 with the same name makes this one _Part3.
                                if (!(new File(logDir + logName + partSuffix + number + ".txt").exists())) {
                                    break;
                                }
                                number++;
                            }
                            fw = new FileWriter(logDir + logName + partSuffix + number + ".txt");
                            Message.obtain(handler, 0, Mtd.nameOnly(logName + partSuffix + number)).sendToTarget();
                        }

                        fw.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----\n");
                        fw.close();

                        Message.obtain(handler, 2).sendToTarget();

                    } catch (Exception e) {
                        // Any exception while opening, writing or parsing the split value reaches
                        // the handler as code 4.
                        Message.obtain(handler, 4).sendToTarget();
                    }
                }
            };

            thread.start();
        }
    }

    /**
     * Mails the shown lines as the message text. More than 1000 lines sends only the last 1000,
     * and the dialog adds a warning. Example: 1500 lines send items 500 to 1499 with progress
     * "0/1000" upward. The copy is taken on the UI thread right after isLarge is computed, so both
     * see the same size.
     */
    public void mailCurrentLogcatAsContent() {

        final boolean isLarge = itemList.size() > 1000;
        final CustomDialog dialog = new CustomDialog(getActivity(), 1);
        dialog.setTitle(getResources().getString(R.string.maillog_title));
        dialog.setMessage(getResources().getString(R.string.maillog_content_message) + (isLarge ? getResources().getString(R.string.maillog_content_warning) : ""));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSave = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    dialog.setSecondary((String) msg.obj);
                }
                if (msg.what == 2) {
                    dialog.dismiss();
                }
            }
        };

        final List<FragmentLogcat_RecyclerItem> items = new ArrayList<FragmentLogcat_RecyclerItem>(itemList);
        Thread thread = new Thread() {

            public void run() {

                try {
                    stopSave = false;
                    String content = "";
                    int index = 0;
                    int count = items.size();
                    if (isLarge) index = count - 1000;
                    final String subject = generateLogName();
                    int total = (isLarge) ? 1000 : count;
                    int progr = 0;
                    while (index < count) {
                        if (stopSave) break;
                        FragmentLogcat_RecyclerItem item = items.get(index);
                        // Each line is followed by an empty line, as in the saved file.
                        content = content.concat(item.getText() + "\n" + "\n");
                        Message.obtain(handler, 1, progr + "/" + total).sendToTarget();
                        index++;
                        progr++;
                    }
                    // A stopped run sends nothing but still closes the dialog through code 2.
                    if (!stopSave) {
                        Intent mailIntent = new Intent(Intent.ACTION_SEND);
                        mailIntent.setType("message/rfc822");
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        mailIntent.putExtra(Intent.EXTRA_TEXT, content);
                        Intent chooserIntent = Intent.createChooser(mailIntent, getResources().getString(R.string.maillog_title));
                        // The chooser is started from the worker thread with a new-task flag.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chooserIntent);
                    }
                    Message.obtain(handler, 2).sendToTarget();
                } catch (Exception e) {
                }
            }
        };

        thread.start();
    }

    /**
     * Saves the shown lines to a new file first, then mails that file and its parts as
     * attachments. This handler has no case for code 0, so part names are not shown in the dialog.
     */
    private void mailCurrentLogcatAsAttachment() {

        final CustomDialog dialog = new CustomDialog(getActivity(), 1);
        dialog.setTitle(getResources().getString(R.string.maillog_title));
        dialog.setMessage(getResources().getString(R.string.maillog_attachment_message));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopSave = true;
            }
        });
        dialog.setCancelable(false);
        dialog.show();

        final String logDir = getLogDir();
        final String logName = generateLogName();

        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    dialog.setSecondary((String) msg.obj);
                }
                if (msg.what == 2) {
                    // A stopped save leaves its files on disk but sends no mail.
                    if (!stopSave) {
                        final String subject = logName;
                        final String content = "Logcat in attachment";
                        Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        mailIntent.setType("message/rfc822");
                        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        mailIntent.putExtra(Intent.EXTRA_TEXT, content);
                        ArrayList<Uri> attachments = new ArrayList<Uri>();
                        // The main file comes first. Then "_Part2", "_Part3" and so on are added
                        // until the first missing number.
                        attachments.add(Uri.parse("file://" + logDir + logName + ".txt"));
                        int number = 2;
                        String partSuffix = "_Part";
                        while (true) {
                            if ((new File(logDir + logName + partSuffix + number + ".txt").exists())) {
                                attachments.add(Uri.parse("file://" + logDir + logName + partSuffix + number + ".txt"));
                                number++;
                            } else {
                                break;
                            }
                        }
                        mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
                        Intent chooserIntent = Intent.createChooser(mailIntent, getResources().getString(R.string.maillog_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(chooserIntent);
                    }
                    dialog.dismiss();
                }
                if (msg.what == 3) {
                    dialog.dismiss();
                    Utils.showMessageDialog(getActivity(), R.string.error_noaccess, R.string.error_title, 0);
                }
                if (msg.what == 4) {
                    dialog.dismiss();
                    Utils.showMessageDialog(getActivity(), R.string.savelog_error, R.string.error_title, 0);
                }
            }

        };

        saveCurrentLogcatToFile(logName, handler);
    }

    /**
     * Lists the saved files in the log folder whose names start with "Log_" and end in ".txt",
     * with their sizes, and mails the chosen one as a single attachment. Part files match this
     * pattern too, so they appear as separate entries.
     */
    private void mailSavedLogcatAsAttachment() {

        // A save or mail stopped before must not cancel this one.
        stopSave = false;
        final String logDir = getLogDir();

        if (logDir == null) {
            Utils.showMessageDialog(getActivity(), R.string.error_noaccess, R.string.error_title, 0);
        } else {

            final ArrayList<String> files = new ArrayList<String>();
            final ArrayList<String> names = new ArrayList<String>();
            final ArrayList<String> infos = new ArrayList<String>();

            String[] list = new File(logDir).list();
            for (String item : list) {
                if (item.startsWith("Log_") && (item.endsWith(".txt"))) {
                    files.add(logDir + item);
                    // Drops the ".txt", its last four characters, for the list entry.
                    names.add(item.substring(0, item.length() - 4));
                    infos.add(readableFileSize(new File(logDir + item).length(), false));
                }
            }

            if (names.size() == 0) {
                Utils.showMessageDialog(getActivity(), R.string.saved_notfound, R.string.saved_title, 0);
            } else {

                String[] items = names.toArray(new String[0]);
                String[] extras = infos.toArray(new String[0]);

                CustomDialog dialog = new CustomDialog(getActivity(), 0);
                dialog.setTitle(getResources().getString(R.string.saved_title));
                dialog.setItems(items, extras, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (!stopSave) {
                            String logfile = files.get(which);
                            // The three lists are filled together, so the clicked index picks the
                            // matching path in files.
                            Uri attachment = Uri.fromFile(new File(logfile));
                            String content = "Logcat in attachment";
                            String subject = Mtd.nameOnly(logfile.substring(0, logfile.length() - 4));
                            Intent mailIntent = new Intent(Intent.ACTION_SEND);
                            mailIntent.setType("message/rfc822");
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            mailIntent.putExtra(Intent.EXTRA_TEXT, content);
                            mailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
                            Intent chooserIntent = Intent.createChooser(mailIntent, getResources().getString(R.string.maillog_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(chooserIntent);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Picks the largest unit below the size and prints one decimal. Example: 1536 bytes with si
     * false gives unit 1024, exp = (int)(log 1536 / log 1024) = 1, prefix "Ki", and 1536 / 1024 =
     * 1.5, so "1.5 KiB". With si true it gives "1.5 kB". Values below the unit stay in bytes, such
     * as "512 B". String.format uses the default locale, so the decimal mark can be a comma.
     */
    public String readableFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public boolean checkPermission(String permission) {
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        // Before Android M, permissions are granted at install time, so the check is skipped and
        // the result counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionCheck = (ContextCompat.checkSelfPermission(getActivity(), permission));
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks for a single permission. When the system wants a rationale shown first, an indefinite
     * Snackbar appears and its OK action makes the request. Otherwise it requests at once.
     */
    public void requestPermission(final String permission, final int permissionRequestCode) {
        if (shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(rootView, "bla bla", Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.dialog_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{permission}, permissionRequestCode);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{permission}, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int permissionRequestCode,
                                           final String permissions[],
                                           final int[] grantResults) {

        // Only the first result decides. Both requests made here list READ_EXTERNAL_STORAGE first,
        // so that entry is the one checked. An empty result array goes to the denied branch.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_CODE_STORAGE_WRITE_REC:
                    // Calls the recorder again, and it checks write access again before
                    // connecting.
                    connectLogcatRecorder(false);
                    break;
                case PERMISSION_REQUEST_CODE_STORAGE_WRITE_SAVE:
                    // Reopens the save menu so the user can pick the action again.
                    saveCurrentLogcat();
            }
        } else {
            // A denial for either code shows the same no-access message.
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_CODE_STORAGE_WRITE_REC:
                    Utils.showMessageDialog(getActivity(), R.string.error_noaccess, R.string.error_title, 0);
                    break;
                case PERMISSION_REQUEST_CODE_STORAGE_WRITE_SAVE:
                    Utils.showMessageDialog(getActivity(), R.string.error_noaccess, R.string.error_title, 0);
            }
        }
    }
}
