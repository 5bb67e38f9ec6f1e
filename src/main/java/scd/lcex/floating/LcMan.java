/*
 * Shows a live, filterable logcat view in a floating window and can save it to a file.
 * launchLogcat starts a background thread that runs logcat, through su when root answers on newer
 * Android versions and as a plain process otherwise. The thread posts each line to the handler h,
 * which runs on the thread that built this view. That handler keeps every line in logBuffer, shows
 * the passing ones in itemsList through the adapter, and appends shown lines to the open record
 * file. A slide-up panel changes the filter, priority level, text size and cleared range; it is
 * opened by the bar buttons and driven by action codes stored in view tags, and the filter, level
 * and text size persist in shared preferences.
 */
package scd.lcex.floating;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scd.lcex.ActivityPerm;
import scd.lcex.R;

/**
 * Inflates its own layout into itself, attaches itself to the given root and starts reading logcat
 * at once; stopAll ends the reading and any recording.
 */
public class LcMan extends LinearLayout {

    // UI
    private ListView listview;
    /**
     * Rebuilt by launchLogcat; filtering swaps its list through setList rather than replacing the
     * adapter.
     */
    private LcMan_ListAdapter adapter;
    private ImageView ivBtn0;
    private ImageView ivBtn1;
    private ImageView ivBtn2;
    private ImageView ivBtn3;
    public StandOutUIWindow window;
    /**
     * Background choice read from preferences, default 9; value 9 recolors the top and bottom
     * lines in launchLogcat, and every list item is built with it.
     */
    private int skin = 0;
    /**
     * Index of the bar button last acted on, or -1 after panel_clear; lets a second tap on the
     * filter or settings button close its panel instead of reopening it.
     */
    private int btnIndex = -1;

    // Logcat
    private Process pLogcat = null;
    /**
     * Read by the logcat thread on every pass. A thread also ends once a newer one has taken
     * logcatThread, so a restart never leaves the old one running.
     */
    private volatile boolean stopLogcat;
    /**
     * While true the reading thread still drains logcat but sends lines as code 2, so they enter
     * logBuffer only and stay hidden until a restore or filter change.
     */
    private volatile boolean pauseLogcat;
    private volatile Thread logcatThread;
    /**
     * True whenever no file is being recorded; the handler writes only when this is false and
     * fwLogcat is open.
     */
    private boolean stopRecLogcat = true;
    /**
     * Index into "VDIWEF" and into the level panel entries, from 0 for Verbose up to 5 for Fatal.
     */
    private int logcatPriorityLevel = 0;
    /**
     * Read by the reading thread to decide which new lines are shown; an empty string passes every
     * line.
     */
    private String logSubFilter = "";
    private boolean logSubFilterCS = true; // case sensitive
    private FileWriter fwLogcat = null;
    /**
     * Every line received since the last launch or stopAll, in arrival order, shown or not; the
     * source for every re-filter.
     */
    private List<LcMan_ListItem> logBuffer;
    /**
     * The lines currently shown; the adapter's list, replaced by filterLogcat and
     * action_logcat_restore.
     */
    private List<LcMan_ListItem> itemsList;
    private int logCount = 0;
    private int clearPoint = 0; // index of logcat list from where to show
    /**
     * When true, new lines are still appended to the lists but the adapter is not told to redraw.
     */
    public boolean stopListRefresh = false;

    // Preferences
    private SharedPreferences prefs;
    /**
     * Name of the shared preferences file holding the keys below.
     */
    private static final String LC_PREFS = "LC_preferences";
    private static final String LC_BACKGROUND = "LC_background";
    private static final String LC_LOGLEVEL = "LC_level";
    private static final String LC_LOGFILTER = "LC_filter";
    private static final String LC_LOGFLTR_CS = "LC_fltr_cs";
    private static final String LC_TEXTSIZE = "LC_textsize";
    private static final String LC_THEME = "LC_theme";


    // Panel
    private View panel;
    private TextView tvLabel;
    private EditText etTextbox;
    private View divBtnP;
    private TextView tvBtnP1;
    private TextView sepBtnP;
    private TextView tvBtnP2;
    private TextView[] panel_tv;
    private RadioButton[] panel_rb;
    private OnTouchListener panel_OnTouchListener;
    private CompoundButton.OnCheckedChangeListener panel_rb_listener;
    private TextWatcher textWatcher;
    private OnTouchListener btn_OnTouchListener;

    // Handlers
    private Context mContext;
    public int id;
    public ProgressLine progressLine;
    private Handler h;
    /**
     * Registered in the constructor; each "lc_start_rec" local broadcast calls startRecLogcat.
     */
    BroadcastReceiver startRecBroadcastReceiver;

    // Actions
    private static final int ACTION_CLEAR_PANEL = 0;
    private static final int ACTION_LOGCAT_TOGGLE = 1;
    private static final int ACTION_LOGCAT_TOGGLEREC = 2;
    private static final int ACTION_LOGCAT_FILTER = 3;
    private static final int ACTION_LIST_SETTINGS = 4;
    private static final int ACTION_LOGCAT_CLEAR = 5;
    private static final int ACTION_LOGCAT_RESTORE = 6;
    private static final int ACTION_LOGCAT_LEVEL = 7;
    private static final int ACTION_LOGCAT_TEXTSIZE = 8;
    /**
     * Tag of a panel button with no action and the param for actions that need no entry index;
     * action_switch ignores it as an action.
     */
    private static final int ACTION_NONE = -1;


    /**
     * All listeners and the handler are built before launchLogcat, because launchLogcat attaches
     * btn_OnTouchListener to the bar buttons and the reading thread it starts posts to h at once.
     */
    public LcMan(Context context, FrameLayout root, int id) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lcman, this, true);
        root.addView(this);

        mContext = context;
        this.id = id;

        // Preferences
        prefs = mContext.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
        skin = prefs.getInt(LC_BACKGROUND, 9);

        // ProgressLine
        progressLine = (ProgressLine)findViewById(R.id.line_progress);

        // Advanced filter
        logSubFilter = prefs.getString(LC_LOGFILTER, ""); //default: none
        logSubFilterCS = prefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS); //default: case sensitive

        // Panel
        panel_OnTouchListener = new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gives pressed feedback: highlight on down, drop it once the finger leaves the
                // view, and fire only when lifted inside it. The tag holds the action code; param
                // is the view's index among panel_tv, or -1 for the two panel buttons. Example:
                // lifting on the third settings entry calls action_switch(ACTION_LIST_SETTINGS,
                // 2).
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.setBackgroundColor(0xff00a0d0); // Changes this item (highlight effect)
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Rect bounds = new Rect();
                    v.getDrawingRect(bounds);
                    if (!bounds.contains((int)event.getX(), (int)event.getY()))
                        v.setBackgroundColor(Color.TRANSPARENT);
                    v.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT); // Reset this item to the original look
                    Rect bounds = new Rect();
                    v.getDrawingRect(bounds);
                    if (bounds.contains((int)event.getX(), (int)event.getY())) {
                        int action = (int)v.getTag();
                        int param = panel_getWhichEntry(v);
                        action_switch(action, param);
                    }
                    v.invalidate();
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT); // Reset this item to the original look
                    v.invalidate();
                }
                return true;
            }
        };
        panel_rb_listener = new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The radio buttons share no group, so this listener keeps one checked by
                // unchecking the rest; those unchecks come back here with isChecked false and are
                // ignored.
                if (isChecked) { // so for (un)checks only
                    for (final RadioButton rb : panel_rb) {
                        if (!buttonView.equals(rb)) {
                            rb.setChecked(false);
                        } else {
                            final int action = (int)rb.getTag();
                            Runnable r = new Runnable(){
                                @Override
                                public void run() {
                                    action_switch(action, ACTION_NONE);
                                }
                            };
                            // The action runs 250 ms later with ACTION_NONE as param; the level
                            // and text size actions read the checked index through
                            // panel_getWhichRadioButton before action_switch clears the panel.
                            new Handler().postDelayed(r, 250);
                        }
                    }
                }
            }
        };
        // Each edit of the filter box re-filters the buffer and stores the trimmed text in
        // preferences right away, with no OK press needed.
        textWatcher = new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterLogcat(s);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };

        panel = findViewById(R.id.layout_panel);
        tvLabel = (TextView)findViewById(R.id.panel_label);
        etTextbox = (EditText)findViewById(R.id.panel_textbox);
        // The stored filter is put back before the watcher is added, so this restore neither
        // re-filters nor rewrites the preference.
        etTextbox.setText(logSubFilter); // restore filter
        etTextbox.addTextChangedListener(textWatcher);
        divBtnP = findViewById(R.id.divider_btnP);
        tvBtnP1 = (TextView)findViewById(R.id.panel_btnP1);
        sepBtnP = (TextView)findViewById(R.id.separator_btnP);
        tvBtnP2 = (TextView)findViewById(R.id.panel_btnP2);

        // Same press feedback as the panel listener, but maps the bar view to an index from 0 to 3
        // and calls that button's action.
        btn_OnTouchListener = new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.setBackgroundColor(0xff00a0d0); // Changes this item (highlight effect)
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Rect bounds = new Rect();
                    v.getDrawingRect(bounds);
                    if (!bounds.contains((int)event.getX(), (int)event.getY()))
                        v.setBackgroundColor(Color.TRANSPARENT);
                    v.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundColor(Color.TRANSPARENT); // Reset this item to the original look
                    Rect bounds = new Rect();
                    v.getDrawingRect(bounds);
                    if (bounds.contains((int)event.getX(), (int)event.getY())) {
                        int i = 0;
                        if (v == ivBtn0) i = 0;
                        else if (v == ivBtn1) i = 1;
                        else if (v == ivBtn2) i = 2;
                        else if (v == ivBtn3) i = 3;
                        else i = 4;

                        // Buttons 0 and 1 toggle pause and recording on every tap. Buttons 2 and 3
                        // open their panel unless they were the last acted on; in that case the
                        // panel closes and btnIndex returns to -1. Example: tap button 2 and the
                        // filter panel opens with btnIndex 2; tap it again and the panel closes; a
                        // third tap opens it again.
                        if (i < 2 || i != btnIndex) { // first 2 buttons are non-panel
                            btnIndex = i;
                            if (v.equals(ivBtn0)) action_logcat_toggle();
                            if (v.equals(ivBtn1)) action_logcat_togglerec();
                            if (v.equals(ivBtn2)) menu_logcat_filter();
                            if (v.equals(ivBtn3)) menu_list_settings();
                        } else { // if (i == btnIndex)
                            panel_clear();
                        }
                    }
                    v.invalidate();
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT); // Reset this item to the original look
                    v.invalidate();
                }
                return true;
            }
        };

        // Handler
        h = new Handler() {
            // Created in the constructor, so messages run on the thread that built this view, and
            // only there are the lists and adapter touched. The reading thread sends three codes:
            // 0 shows and buffers a line, 1 scrolls to the last row, 2 buffers a line without
            // showing it.
            @Override
            public void handleMessage(Message msg) {
                // Save all lines, needed to re-filter logcat dynamically.
                if (msg.what == 2) {
                    String line = (String)msg.obj;
                    logBuffer.add(new LcMan_ListItem(line, null, skin));
                }

                // A shown line goes into both lists as two separate item objects.
                if (msg.what == 0) {
                    try {
                        String line = (String)msg.obj;
                        logBuffer.add(new LcMan_ListItem(line, null, skin));
                        itemsList.add(new LcMan_ListItem(line, null, skin));
                        if (!stopListRefresh) adapter.notifyDataSetChanged();
                        if (!stopRecLogcat && fwLogcat != null) {
                            // Writes only while recording is on and the writer is open; each line
                            // is followed by a blank line. The line is added to the lists before
                            // the write, so a write failure caught below still leaves it shown,
                            // and stops the recording, which the record icon then shows.
                            fwLogcat.write(line + "\n\n");
                        }
                    } catch (Exception e) {
                        stopRecLogcat();
                    }
                }
                // Sent after a batch of shown lines so the list follows the newest entry.
                if (msg.what == 1) {
                    listview.setSelection(listview.getCount()-1);
                }
            }
        };

        // Makes startRecLogcat reachable by a local broadcast from outside this view.
        registerStartRecBroadcastReceiver();

        // Logcat launch
        launchLogcat();

    }
    /**
     * Resets the view to a fresh, empty list and starts a new reading thread. The level is read
     * from preferences here, before startLogcat, because the thread turns it into the logcat
     * priority letter when it starts.
     */
    public void launchLogcat() {
        // Set background colors
        if (skin == 9) {
            findViewById(R.id.line_top).setBackgroundColor(0xff6eb4f0);
            findViewById(R.id.line_bottom).setBackgroundColor(0xff6eb4f0);
            findViewById(R.id.layout_bar).setBackgroundColor(Color.TRANSPARENT);
        }

        // Preferences
        logcatPriorityLevel = prefs.getInt(LC_LOGLEVEL, logcatPriorityLevel);

        // Logcat list
        logBuffer = new ArrayList<LcMan_ListItem>();
        // New list objects on each launch, so a new adapter is bound to them.
        itemsList = new ArrayList<LcMan_ListItem>();
        adapter = new LcMan_ListAdapter(mContext, itemsList, 1);
        listview = (ListView)findViewById(R.id.lcman_list);
        listview.setItemsCanFocus(false);
        listview.setFastScrollEnabled(true);
        listview.setAdapter(adapter);

        // Buttons
        ivBtn0 = (ImageView)findViewById(R.id.lcman_btn0);
        ivBtn0.setImageResource(R.drawable.btn_pause);
        ivBtn0.setOnTouchListener(btn_OnTouchListener);

        ivBtn1 = (ImageView)findViewById(R.id.lcman_btn1);
        ivBtn1.setImageResource(R.drawable.btn_record);
        ivBtn1.setOnTouchListener(btn_OnTouchListener);

        ivBtn2 = (ImageView)findViewById(R.id.lcman_btn2);
        ivBtn2.setImageResource(R.drawable.btn_search);
        ivBtn2.setOnTouchListener(btn_OnTouchListener);

        ivBtn3 = (ImageView)findViewById(R.id.lcman_btn3);
        ivBtn3.setImageResource(R.drawable.btn_prefs);
        ivBtn3.setOnTouchListener(btn_OnTouchListener);

        startLogcat();
    }
    /**
     * Picks the border pair from the stored theme: 2 and 1 pick their own pairs, any other value
     * the default pair. Themes 3 and up set the flag that disables the focus indicator, and themes
     * 0 to 2 clear it. The background uses focus as it was read before that change. Example: theme
     * 3 with the flag clear sets the flag, keeps the default pair and applies its focused
     * drawable.
     */
    public void assignUIWindow(StandOutUIWindow window) {
        this.window = window;

        // Border colors
        boolean focus = false;
        int which = prefs.getInt(LC_THEME, 0);
        switch (which) {
            case 2:
                window.frameResId = R.drawable.standout_border_daop;
                window.focusResId = R.drawable.standout_border_daop_focused;
                break;
            case 1:
                window.frameResId = R.drawable.standout_border_dark;
                window.focusResId = R.drawable.standout_border_dark_focused;
                break;
            default:
                window.frameResId = R.drawable.standout_border;
                window.focusResId = R.drawable.standout_border_focused;
                break;
        }
        focus = !StandOutUtils.isSet(window.flags, StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE);
        if (which >= 3 && focus)
            window.flags |= StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
        if (which <= 2 && !focus)
            window.flags &= ~StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE;
        int i = focus ? window.focusResId : window.frameResId;
        RelativeLayout rl = (RelativeLayout) window.findViewById(R.id.content);
        rl.setBackgroundResource(i);

    }

    // Animation
    public Animation animInFromLeft() {
        // Each of these animations moves the view by a whole parent width or height over 250 ms,
        // speeding up; the In variants end at the normal spot and the Out variants start there.
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }
    public Animation animOutToLeft() {
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }
    public Animation animInFromRight() {
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }
    public Animation animOutToRight() {
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }
    public Animation animInFromTop() {
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }
    public Animation animOutToTop() {
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }
    public Animation animInFromBottom() {
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }
    public Animation animOutToBottom() {
        Animation a = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        a.setDuration(250);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }

    /**
     * Fills and slides in the bottom panel. With rb_initial below 0, entries become tappable rows
     * tagged with entry_action; with rb_initial 0 or more, they become radio buttons with that
     * index checked. Each non-null button text shows a button tagged with its action. Null or
     * false arguments skip their part.
     */
    public void panel_show(final CharSequence label, final boolean textbox,
        final String[] entries, final int entry_action, final int rb_initial, final String btn_1,
        final int btn_1_action, final String btn_2, final int btn_2_action) {

        // Prepare panel
        View line_panel = findViewById(R.id.line_panel);
        // An open panel is emptied first, so its rows and button tags do not mix with the new
        // ones.
        if (line_panel.getVisibility() == View.VISIBLE)
            panel_remove(); // close previous panel
        line_panel.setVisibility(View.VISIBLE);

        // Set UI values
        if (label != null) {
            // A Spannable label, such as one built by setLink, gets link movement so its clickable
            // spans respond to taps.
            if (label instanceof Spannable) {
                tvLabel.setMovementMethod(LinkMovementMethod.getInstance());
                tvLabel.setLinkTextColor(Color.YELLOW);
            }
            tvLabel.setText(label);
            tvLabel.setVisibility(View.VISIBLE);
        }
        if (textbox) {
            etTextbox.setVisibility(View.VISIBLE);
            etTextbox.requestFocus();
            showKeyboard(mContext, etTextbox);
        }
        if (entries != null && rb_initial < 0) {
            LinearLayout layout_container = (LinearLayout) findViewById(R.id.layout_container);
            int p = dip2Pix(5);
            layout_container.setPadding(p, p, p, p);
            panel_tv = new TextView[entries.length];
            for (int i = 0; i < entries.length; i++) {
                panel_tv[i] = new TextView(mContext); // in the context of the LcMan
                panel_tv[i].setPadding(0, dip2Pix(2), 0, dip2Pix(5));
                panel_tv[i].setBackgroundColor(Color.TRANSPARENT);
                panel_tv[i].setTextColor(0xfff0f0f0);
                panel_tv[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                panel_tv[i].setText(entries[i]);
                panel_tv[i].setTag(entry_action);
                panel_tv[i].setOnTouchListener(panel_OnTouchListener);
                layout_container.addView(panel_tv[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // A 1 px line goes between rows but not after the last, so n entries add n-1
                // separators.
                if (i < entries.length-1) {
                    // Row separator
                    View vdiv = new View(mContext);
                    vdiv.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT, 1));
                    vdiv.setBackgroundColor(0x20ffffff);
                    layout_container.addView(vdiv);
                }
            }
            layout_container.setVisibility(View.VISIBLE);
        }
        if (entries != null && rb_initial >= 0) {
            LinearLayout layout_container = (LinearLayout) findViewById(R.id.layout_container);
            int p = dip2Pix(5);
            layout_container.setPadding(p, p, p, p);
            panel_rb = new RadioButton[entries.length];
            for (int i = 0; i < entries.length; i++) {
                panel_rb[i] = new RadioButton(mContext);
                panel_rb[i].setButtonDrawable(R.drawable.radiobutton);
                panel_rb[i].setBackgroundColor(Color.TRANSPARENT);
                panel_rb[i].setTextColor(0xfff0f0f0);
                panel_rb[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                panel_rb[i].setText(" " + entries[i]);
                // Checked before the listener is attached, so the initial check does not trigger
                // the action.
                panel_rb[i].setChecked(i == rb_initial);
                panel_rb[i].setTag(entry_action);
                panel_rb[i].setOnCheckedChangeListener(panel_rb_listener);
                layout_container.addView(panel_rb[i], LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            layout_container.setVisibility(View.VISIBLE);
        }
        if (btn_1 != null) {
            divBtnP.setVisibility(View.VISIBLE);
            tvBtnP1.setText(btn_1);
            tvBtnP1.setTag(btn_1_action);
            tvBtnP1.setOnTouchListener(panel_OnTouchListener);
            tvBtnP1.setVisibility(View.VISIBLE);
        }
        if (btn_2 != null) {
            sepBtnP.setVisibility(View.VISIBLE);
            tvBtnP2.setText(btn_2);
            tvBtnP2.setTag(btn_2_action);
            tvBtnP2.setOnTouchListener(panel_OnTouchListener);
            tvBtnP2.setVisibility(View.VISIBLE);
        }

        // Shows panel
        new Runnable(){
            public void run(){
                panel.startAnimation(animInFromBottom());
            }
        }.run();
    }

    /**
     * Hides and empties every panel part and detaches both buttons' touch listeners and action
     * tags, so hidden buttons cannot fire. btnIndex is left as it is; panel_clear resets it too.
     */
    public void panel_remove() {
        hideKeyboard(mContext, etTextbox);
        tvLabel.setText("");
        tvLabel.setVisibility(View.GONE);
        etTextbox.setVisibility(View.GONE);
        LinearLayout layout_container = (LinearLayout) findViewById(R.id.layout_container);
        layout_container.removeAllViews();
        panel_tv = null;
        panel_rb = null;
        layout_container.setVisibility(View.GONE);
        divBtnP.setVisibility(View.GONE);
        tvBtnP1.setTag(ACTION_NONE);
        tvBtnP1.setOnTouchListener(null);
        tvBtnP1.setVisibility(View.GONE);
        sepBtnP.setVisibility(View.GONE);
        tvBtnP2.setTag(ACTION_NONE);
        tvBtnP2.setOnTouchListener(null);
        tvBtnP2.setVisibility(View.GONE);
        findViewById(R.id.line_panel).setVisibility(View.GONE);
    }

    public void panel_clear() {
        btnIndex = -1;
        panel_remove();
    }

    /**
     * Index of v among the tappable rows, or -1 for any other view, such as a panel button, or
     * when no rows are shown.
     */
    public int panel_getWhichEntry(View v) {
        if (panel_tv != null)
            for (int j=0; j<panel_tv.length; j++)
                if (panel_tv[j].equals(v))
                    return j;
        return -1;
    }

    /**
     * Index of the first checked radio button, or -1 when none is checked or no radios are shown,
     * which is the case once panel_remove has run.
     */
    public int panel_getWhichRadioButton() {
        if (panel_rb != null)
            for (int j=0; j<panel_rb.length; j++)
                if (panel_rb[j].isChecked())
                    return j;
        return -1;
    }

    /**
     * Actions that read the panel run before panel_clear, because it nulls panel_rb and
     * panel_getWhichRadioButton would then return -1. The settings case clears first instead,
     * since it opens a new panel that a later clear would close.
     */
    public void action_switch(final int action,final int param) {
        switch (action) {
            case ACTION_CLEAR_PANEL:
                panel_clear();
                break;

            case ACTION_LOGCAT_FILTER:
                action_logcat_filter(); // without panel
                panel_clear();
                break;

            // param is the tapped entry index. btnIndex is now -1, so tapping the settings button
            // again reopens the settings list rather than closing the sub-panel.
            case ACTION_LIST_SETTINGS:
                panel_clear();
                action_list_settings(param);
                break;

            case ACTION_LOGCAT_CLEAR:
                action_logcat_clear();
                panel_clear();
                break;

            case ACTION_LOGCAT_RESTORE:
                action_logcat_restore();
                panel_clear();
                break;

            case ACTION_LOGCAT_LEVEL:
                action_logcat_level();
                panel_clear();
                break;

            case ACTION_LOGCAT_TEXTSIZE:
                action_logcat_textsize();
                panel_clear();
                break;

            default:
                break;
        }
    }


    // Menus

    private void menu_logcat_filter() {
        // Shows a text box with OK in the first button slot; OK only closes the panel, since the
        // box filters while typing.
        final String label = rString(R.string.lc_filter);
        final String btn0 = null;
        final String btn1 = rString(R.string.dialog_ok);
        panel_show(label, true, null, ACTION_NONE, -1,
           btn1, ACTION_LOGCAT_FILTER, btn0, ACTION_CLEAR_PANEL);
    }

    private void menu_list_settings() {
        final String label = rString(R.string.lc_settings);
        // Entry order is the index action_list_settings tests: 0 level, 1 text size, 2 clear, 3
        // restore. The panel has no buttons; tapping the settings button again closes it.
        final String[] entries = {"priority level", "text size", "clear log list", "restore log list"};
        final String btn1 = null;
        final String btn2 = null;
        panel_show(label, false, entries, ACTION_LIST_SETTINGS, -1,
            btn2, ACTION_NONE, btn1, ACTION_NONE);
    }

    /**
     * The current level starts checked; Cancel takes the first button slot and the second stays
     * empty.
     */
    private void menu_logcat_level() {
        final String label = rString(R.string.lc_level);
        final String[] entries = {"Verbose (show all)", "Debug", "Info (default)",
            "Warnings", "Errors", "Fatals (highest priority)"};
        final String btn1 = null;
        final String btn2 = rString(R.string.cancel);
        panel_show(label, false, entries, ACTION_LOGCAT_LEVEL, logcatPriorityLevel,
            btn2, ACTION_CLEAR_PANEL, btn1, ACTION_NONE);
    }

    private void menu_logcat_textsize() {
        final String label = rString(R.string.lc_textsize);
        final String[] entries = {"Tiny", "Small", "Medium", "Large"};
        final int ts = prefs.getInt(LC_TEXTSIZE, 14);
        // Maps the stored size back to a radio index: up to 10 is Tiny, up to 12 Small, up to 14
        // Medium, above that Large. The default of 14 gives index 2.
        final int irb = (ts <= 10 ? 0 : (ts <= 12 ? 1 : (ts <= 14 ? 2 : 3)));
        final String btn1 = null;
        final String btn2 = rString(R.string.cancel);
        panel_show(label, false, entries, ACTION_LOGCAT_TEXTSIZE, irb,
            btn2, ACTION_CLEAR_PANEL, btn1, ACTION_NONE);
    }

    private void menu_logcat_clear() {
        final String label = rString(R.string.lc_clear_list);
        final String msg = rString(R.string.lc_clear_message);
        final String btn1 = rString(R.string.confirm);
        final String btn2 = rString(R.string.cancel);
        final String[] entries = {msg};
        // The message is one row with no action. Cancel goes in the first button slot and Confirm,
        // which clears, in the second, whatever the local names suggest.
        panel_show(label, false, entries, ACTION_NONE, -1,
            btn2, ACTION_CLEAR_PANEL, btn1, ACTION_LOGCAT_CLEAR);
    }

    private void menu_logcat_restore() {
        final String label = rString(R.string.lc_restore_list);
        final String msg = rString(R.string.lc_restore_message);
        final String btn1 = rString(R.string.confirm);
        final String btn2 = rString(R.string.cancel);
        final String[] entries = {msg};
        // Same layout as the clear prompt, with Confirm restoring the full list.
        panel_show(label, false, entries, ACTION_NONE, -1,
            btn2, ACTION_CLEAR_PANEL, btn1, ACTION_LOGCAT_RESTORE);
    }


    // Actions (buttons)
    private void action_logcat_toggle() {
        if (!pauseLogcat)
            pauseLogcat();
        else
            resumeLogcat();
    }
    /**
     * A non-null writer means a recording is open; startRecLogcat can still end without one when
     * permission, folder or file creation fails.
     */
    private void action_logcat_togglerec() {
        if (fwLogcat != null)
            stopRecLogcat();
        else
            startRecLogcat();
    }
    private void action_logcat_filter() {
        // Filtering is applied dynamically inside the filter EditText textChangeListener.
    }


    // Actions (panel)
    private void action_list_settings(int entry) {
        // Any other index, including -1 from a panel button, opens nothing.
        if (entry == 0) menu_logcat_level();
        if (entry == 1) menu_logcat_textsize();
        if (entry == 2) menu_logcat_clear();
        if (entry == 3) menu_logcat_restore();
    }
    private void action_logcat_level() {
        // Reads the checked radio index, from 0 to 5, which the reading thread maps through
        // "VDIWEF".
        logcatPriorityLevel = panel_getWhichRadioButton();
        prefs.edit().putInt(LC_LOGLEVEL, logcatPriorityLevel).commit();
        // A restart is needed because the level is fixed in the logcat command line; reloadLogcat
        // also stops recording and empties both lists.
        if (pLogcat != null) reloadLogcat(); // refresh level
    }
    private void action_logcat_textsize() {
        int rb = panel_getWhichRadioButton();
        // Stores 10, 12, 14 or 16, from Tiny to Large. Example: Medium is index 2, so 10 + 2*2 =
        // 14. Only the preference changes here before the list is redrawn.
        int ts = 10 + rb*2;
        prefs.edit().putInt(LC_TEXTSIZE, ts).commit();
        adapter.notifyDataSetChanged();
    }
    private void action_logcat_clear() {
        // Marks the buffer's current end as the start of what later filter edits show, so cleared
        // lines stay hidden. Example: with 500 lines buffered, clearPoint becomes 500 and the next
        // filter scans from index 500. The buffer itself is kept for restore.
        clearPoint = logBuffer.size();
        itemsList.clear();
        adapter.notifyDataSetChanged();
    }
    private void action_logcat_restore() {
        clearPoint = 0;
        // Filters the whole buffer again from index 0 with the stored filter and case setting, so
        // cleared and paused lines come back when they match.
        logSubFilter = prefs.getString(LC_LOGFILTER, "");
        logSubFilterCS = prefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);
        itemsList = listFilter(logBuffer, logSubFilter, logSubFilterCS, 0);
        adapter.setList(itemsList);
        adapter.notifyDataSetChanged();
    }


    // Filters

    public void filterLogcat(CharSequence s) {
        // Trimming means a filter of only spaces acts as no filter. The case setting is read from
        // preferences each time, and no code in this class writes it.
        logSubFilter = s.toString().trim();
        logSubFilterCS = prefs.getBoolean(LC_LOGFLTR_CS, logSubFilterCS);
        prefs.edit().putString(LC_LOGFILTER, logSubFilter).commit();
        // New lines are checked against the same logSubFilter by the reading thread, so the
        // rebuilt list and later lines follow one rule.
        itemsList = listFilter(logBuffer, logSubFilter, logSubFilterCS, clearPoint);
        adapter.setList(itemsList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns list itself for a null criterion. Otherwise it builds a new list of the items from
     * index clearPoint onward whose text contains the criterion, lowercasing both sides when not
     * case sensitive. An empty criterion matches every such item. Example: "err",
     * case-insensitive, keeps "E/Error" and drops "I/info".
     */
    public List<LcMan_ListItem> listFilter(List<LcMan_ListItem> list,
            String criterion, boolean caseSensitive, int clearPoint) {
        if (criterion != null) {
            List<LcMan_ListItem> filterItemsList = new ArrayList<LcMan_ListItem>();
            if (!caseSensitive) criterion = criterion.toLowerCase();
            int j = 0;
            for (LcMan_ListItem item : list) {
                if (j >= clearPoint) {
                    try {
                        String text = item.getText();
                        if (!caseSensitive) text = text.toLowerCase();
                        // An item whose text cannot be read is left out instead of ending the
                        // filter.
                        if (text.contains(criterion)) {
                            filterItemsList.add(item);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
                j++;
            }
            list = filterItemsList;
        }
        return list;
    }



    // Logcat methods

    public void startLogcat() {

        // Clears both flags and shows the pause icon before the thread starts, so a restart after
        // a stop or pause begins unpaused.
        stopLogcat = false;
        pauseLogcat = false;
        ivBtn0.setImageResource(R.drawable.btn_pause);

        // The thread leaves its loop when stopLogcat is set, when a newer thread replaces
        // logcatThread, or when reading throws; the exception is caught silently.
        Thread t = new Thread() {
            public void run() {

                BufferedReader is = null;
                boolean isStarted = false;
                boolean needRoot = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

                if (needRoot) try {
                    // Trying if root (only necessary since API level 16)
                    pLogcat = Runtime.getRuntime().exec(new String[] { "su" });
                    is = new BufferedReader(new InputStreamReader(pLogcat.getInputStream()));
                    // Waits up to 30000 ms in 100 ms sleeps for su to answer the id command, which
                    // is at most 301 sleeps.
                    int timeout = 30000;
                    int tmsleep = 100;
                    int timer = 0;
                    pLogcat.getOutputStream().write(("id" + "\n").getBytes());
                    pLogcat.getOutputStream().flush();
                    while (!is.ready() && timer <= timeout) { Thread.sleep(tmsleep); timer += tmsleep; }
                    if (is.ready()) {
                        String txt = is.readLine();
                        // A reply containing "uid=0" counts as root. The logcat command is then
                        // written to that same su shell, so the shell's output becomes the logcat
                        // stream read below.
                        if (txt != null && txt.contains("uid=0")) {
                            // Root is granted
                            final char prioLevel = "VDIWEF".charAt(logcatPriorityLevel);
                            // Example: level 2 writes "logcat *:I", which shows Info and higher
                            // priorities.
                            pLogcat.getOutputStream().write(("logcat *:" + prioLevel + "\n").getBytes());
                            pLogcat.getOutputStream().flush();
                            isStarted = true;
                        }
                    }
                } catch (Exception e) {}

                // Each cleanup step has its own try, so one failure does not skip the rest;
                // pLogcat ends up null before the plain start below.
                if (needRoot && !isStarted) try {
                    // Try exit root session
                    pLogcat.getOutputStream().write(("exit" + "\n").getBytes());
                    pLogcat.getOutputStream().flush();
                } catch (Exception e){}
                if (needRoot && !isStarted) try {
                    pLogcat.getOutputStream().close();
                    is.close();
                } catch (Exception e){}
                if (needRoot && !isStarted) try {
                    pLogcat.destroy();
                } catch (Exception e){}
                if (needRoot && !isStarted) {
                    pLogcat = null;
                }

                // Starting logcat as standard app
                if (!isStarted) try {
                    // Reached on older versions or when root was not confirmed; runs logcat
                    // directly with the same priority letter, so level 0 gives "logcat *:V".
                    final char prioLevel = "VDIWEF".charAt(logcatPriorityLevel);
                    pLogcat = Runtime.getRuntime().exec(new String[]{"logcat", "*:"+prioLevel});
                    is = new BufferedReader(new InputStreamReader(pLogcat.getInputStream()));
                } catch (Exception e) {}

                try {
                    // Polls every 100 ms; each pass drains every ready line and then sleeps. The
                    // criterion is computed once per pass, so a filter change applies from the
                    // next pass.
                    while (!stopLogcat && logcatThread == this) {
                        String txt;
                        String criterion = (logSubFilterCS ? logSubFilter : logSubFilter.toLowerCase());
                        int n = 0;
                        if (is.ready()) {
                            while (!stopLogcat && logcatThread == this && is.ready()) {
                                txt = is.readLine();
                                boolean print = false;
                                // Filtering here only decides whether a line is shown; lines that
                                // fail still reach logBuffer as code 2.
                                if (logSubFilter.length() == 0) { // no filter applied
                                    print = true;
                                } else {
                                    if (logSubFilterCS) print = txt.contains(criterion);
                                    else print = txt.toLowerCase().contains(criterion);
                                }
                                if (print && !pauseLogcat) {
                                    Message.obtain(h, 0 /* msg.what */, txt).sendToTarget();
                                    logCount++;
                                    // Scrolls during long bursts. n starts at 0 each pass and is
                                    // tested before it is raised, so the first scroll comes with
                                    // the 102nd shown line and later ones every 101 lines.
                                    if (n > 100) { // chunks of N lines
                                        Message.obtain(h, 1 /* msg.what */).sendToTarget();
                                        n = 0;
                                    }
                                    n++;
                                } else {
                                    Message.obtain(h, 2 /* msg.what */, txt).sendToTarget();
                                }
                            }
                        }
                        Thread.sleep(100); // wait until logcat gets more lines
                        // A final scroll after each pass that showed at least one line, so short
                        // bursts also end on the newest row.
                        if (n > 0) {
                            Message.obtain(h, 1 /* msg.what */).sendToTarget();
                        }
                    }
                } catch (Exception e) {}
            }
        };
        // Set before start so the new thread sees itself as current, while any older thread sees
        // the change and leaves its loop.
        logcatThread = t;
        t.start();
    }

    /**
     * Recording is closed first, then the process is stopped, then both lists are emptied; the
     * adapter is not notified here.
     */
    public void stopAll() {
        stopRecLogcat(); // file related
        stopLogcat(); // list related
        logBuffer.clear();
        itemsList.clear();
    }

    /**
     * Reuses the current lists and adapter, emptied by stopAll, rather than the new ones
     * launchLogcat makes.
     */
    private void reloadLogcat() {
        stopAll();
        startLogcat();
    }

    /**
     * Only the flag and icon change; the process keeps running and lines keep entering logBuffer.
     */
    public void pauseLogcat() {
        pauseLogcat = true;
        ivBtn0.setImageResource(R.drawable.btn_play);
    }

    public void resumeLogcat() {
        pauseLogcat = false;
        ivBtn0.setImageResource(R.drawable.btn_pause);
    }

    /**
     * Sets the flag the thread checks, then destroys the process. pLogcat is nulled, and
     * action_logcat_level reads a null pLogcat as no running logcat.
     */
    public void stopLogcat() {
        stopLogcat = true;
        ivBtn0.setImageResource(R.drawable.btn_play);
        if (pLogcat != null) {
            pLogcat.destroy();
            pLogcat = null;
        }
    }

    /**
     * Without storage permission this only opens ActivityPerm and returns with recording off; a
     * later "lc_start_rec" broadcast calls this method again.
     */
    private void startRecLogcat() {
        if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            requestStoragePermissions();
        else {
            // Files go in a LogcatX folder at the root of external storage, which is created when
            // missing; if it cannot be created, recording stays off.
            String folder = "LogcatX" + "/";
            String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            boolean rwOk = new File(sdcard + folder).exists();
            if (!rwOk) rwOk = (new File(sdcard + folder)).mkdirs();
            if (rwOk) {
                Calendar c = new GregorianCalendar();
                String y = "" + c.get(Calendar.YEAR);
                // Each field is padded to two digits, and MONTH is zero-based, hence the +1.
                // Example: month index 2 gives "03" and minute 5 gives "05", so a name reads
                // Log_YYYY-03-DD_HH-05-SS.txt.
                String m = (c.get(Calendar.MONTH) + 1 <= 9 ? "0" : "") + (c.get(Calendar.MONTH) + 1);
                String d = (c.get(Calendar.DATE) <= 9 ? "0" : "") + c.get(Calendar.DATE);
                String h = (c.get(Calendar.HOUR_OF_DAY) <= 9 ? "0" : "") + c.get(Calendar.HOUR_OF_DAY);
                String t = (c.get(Calendar.MINUTE) <= 9 ? "0" : "") + c.get(Calendar.MINUTE);
                String s = (c.get(Calendar.SECOND) <= 9 ? "0" : "") + c.get(Calendar.SECOND);
                String filename = sdcard + folder + "Log_" + y + "-" + m + "-" + d + "_" + h + "-" + t + "-" + s + ".txt";
                try {
                    fwLogcat = new FileWriter(filename);
                    fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----" + "\n\n");
                } catch (Exception e) {
                    rwOk = false;
                    // A writer that opened but failed its header is let go with the recording.
                    try {
                        fwLogcat.close();
                    } catch (Exception x) {}
                    fwLogcat = null;
                }
            }
            // The icon and stopRecLogcat follow rwOk, so a failed folder or file leaves the plain
            // record icon.
            if (!rwOk) {
                stopRecLogcat = true;
                ivBtn1.setImageResource(R.drawable.btn_record);
            } else {
                stopRecLogcat = false;
                ivBtn1.setImageResource(R.drawable.btn_record_red);
            }
        }
    }

    /**
     * Works when not recording too: it sets the flag and icon, and without a writer nothing is
     * written.
     */
    private void stopRecLogcat() {
        stopRecLogcat = true;
        ivBtn1.setImageResource(R.drawable.btn_record);
        if (fwLogcat != null)
        try {
            // Writes a closing timestamp line. fwLogcat is nulled even when that fails, so
            // action_logcat_togglerec sees recording as off.
            fwLogcat.write("---- " + DateFormat.getDateTimeInstance().format(new Date()) + " ----" + "\n");
            fwLogcat.close();
        } catch (Exception e){
            try {
                fwLogcat.close();
            } catch (Exception x) {}
        }
        fwLogcat = null;
    }


    // Misc. methods

    public String rString(int id) {
        return getResources().getString(id);
    }

    /**
     * Uses the getDrawable(int) form, which takes no theme.
     */
    public Drawable rDrawable(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Converts dip to pixels with the screen density and truncates. Example: 5 dip at density 1.5
     * gives 7 px, not 7.5.
     */
    public int dip2Pix(int x) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (x * scale);
    }

    /**
     * Loads a drawable on an AsyncTask but blocks the caller in get for up to 5000 ms; a timeout
     * or any error returns null.
     */
    public Drawable getImageFromUrl(URL url) {
        AsyncTask<URL, Void, Drawable> at = new AsyncTask<URL, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(URL... params) {
                Drawable d = null;
                try (InputStream in = (InputStream)params[0].getContent()) {
                    d = Drawable.createFromStream(in, "src name");
                } catch (Exception e) {}
                return d;
            }
            @Override
            protected void onProgressUpdate(Void... values) {}
            @Override
            protected void onPostExecute(Drawable d) {}
        };
        Drawable d = null;
        try {
            d = at.execute(url).get(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {}
        return d;
    }

    /**
     * Returns a rough age, rounding down at each unit. Anything under one minute, including zero
     * or negative input, gives "1 min ago", and 59 minutes is the last minute value.
     */
    public String millisecsToHumanReadable(long millisecs) {
        String s;
        int x;
        x = (int)(millisecs / 60000); // min
        if (x <= 59) {
            s = String.valueOf(x <= 0 ? 1 : x) + " min ago";
        } else {
            // Example: 7200000 ms is 120 minutes, so this branch gives "2 hrs ago", while 3600000
            // ms gives "1 hour ago".
            x = (int)(millisecs / (60*60000));
            if (x <= 23) {
                s = (x <= 1 ? "1 hour" : String.valueOf(x) + " hrs") + " ago";
            } else {
                // From 24 hours on it counts days: 86400000 ms gives "1 day ago" and 172800000 ms
                // gives "2 days ago".
                x = (int)(millisecs / (24*60*60000));
                s = (x == 1 ? "1 day" : String.valueOf(x) + " days") + " ago";
            }
        }
        return s;
    }

    public Spannable setLink(final String txtIn, final String link, ClickableSpan click_listener) {
        Spannable spannedText = SpannableStringBuilder.valueOf(txtIn);
        int linkLength = link.length();
        int start = -1;
        while (true) {
            // Each search starts one character past the previous match start, so overlapping
            // matches are found as well; each match is passed to setSpan with the same listener
            // object.
            start = txtIn.indexOf(link, start+1);
            if (start < 0)
                break;
            int end = start+linkLength;
            spannedText.setSpan(click_listener, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannedText;
    }

    /**
     * True whenever the system reports an active network; that network's connected state is not
     * checked.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public boolean showKeyboard(Context context, View v){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Returns the input manager's result for the request.
        return imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public boolean hideKeyboard(Context context, View v){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Uses v's window token, so v must be attached to a window for the keyboard to close.
        return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public boolean checkPermission(String perm) {
        int n = PackageManager.PERMISSION_GRANTED;
        // Before Android 6.0, permissions are granted at install, so this reports granted without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            n = ContextCompat.checkSelfPermission(mContext, perm);
        }
        return (n == PackageManager.PERMISSION_GRANTED);
    }

    public void requestStoragePermissions() {
        Intent activityPermIntent = new Intent(mContext, ActivityPerm.class);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        activityPermIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(activityPermIntent);
    }

    private void registerStartRecBroadcastReceiver() {
        startRecBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startRecLogcat();
            }
        };
        // Registered on LocalBroadcastManager, so only broadcasts with the action "lc_start_rec"
        // sent within this app reach it.
        LocalBroadcastManager
            .getInstance(mContext)
            .registerReceiver(startRecBroadcastReceiver, new IntentFilter("lc_start_rec"));
    }


} // LcMan
