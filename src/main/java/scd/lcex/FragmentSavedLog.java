/*
 * Shows one saved logcat file line by line and filters it as the user types in the activity's
 * shared search box. initialize reads the folder and file name from the fragment arguments.
 * loadLogFile then reads the file on a worker thread and posts each line to a UI-thread Handler,
 * which appends it to itemList; when reading ends, the full list is copied into bakList. From then
 * on, every text change rebuilds itemList from bakList through listFilter, following the case
 * setting, and hands the result to the adapter. The clear button hides the search box and the
 * menu's search action shows it.
 */
package scd.lcex;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Show a saved logcat file
 */

public class FragmentSavedLog extends Fragment {
	
	private SharedPreferences prefs;
	private ActivityMain parentActivity;
	private View rootView;
	public static final String ARG_POSITION = "ARG_POSITION";
	public static final String ARG_LOG_DIR = "ARG_LOG_DIR";
	public static final String ARG_LOG_NAME = "ARG_LOG_NAME";
	/**
	 * Preference key read by filterSavedLog; only the value "case sensitive" turns on case
	 * matching, and any other or missing value matches without regard to case.
	 */
	private static final String LCEX_PREF_TBOXOPTION = "Search box";
	private String logDir;
	private String logName;
	
	private FragmentLogcat_RecyclerAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Each filter run replaces this list, so it is whatever list the adapter currently shows
	 * rather than a fixed instance.
	 */
	private List<FragmentLogcat_RecyclerItem> itemList; //showed on screen
	/**
	 * Stays null until the whole file has been read, and filterSavedLog relies on that to ignore
	 * typing that happens during loading.
	 */
	private List<FragmentLogcat_RecyclerItem> bakList;  //backup list is original list (copy) without filter
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start,
		int before, int count) {
			// Runs on every change to the box, including the reset done by the clear button.
			filterSavedLog(s);
		}
	};
	private EditText etTbox;
	private ImageView vTboxClear;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		rootView = inflater.inflate(R.layout.fragment_list, container, false);
		setHasOptionsMenu(true);
		parentActivity = (ActivityMain)getActivity();
		initialize();
		return rootView;
	}
	
	public void initialize() {
		parentActivity.setTitle(getResources().getString(R.string.saved_title));
		parentActivity.expandToolbar();
		parentActivity.hideSearchbox();
		parentActivity.collapseFabMenu();
		parentActivity.hideFabMenu();
		parentActivity.hideBottomBar();
		parentActivity.allowToolbarScroll(false);
		
		itemList = new ArrayList<FragmentLogcat_RecyclerItem>();
		adapter = new FragmentLogcat_RecyclerAdapter(getActivity(), itemList);

		//recycler list view
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setFocusable(false);
		recyclerView.setNestedScrollingEnabled(false);
		
		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller)rootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);
		recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
		
		//setup search widget
		etTbox = parentActivity.getSearchboxEditText();
		// The box is cleared before the watcher is attached, so text left by another screen is
		// dropped without starting a filter run.
		etTbox.setText("");
		etTbox.setOnFocusChangeListener(searchboxOnFocusListener);
		etTbox.addTextChangedListener(textWatcher);
		
		//clear "x" button
		vTboxClear = parentActivity.getSearchboxClearButton();
		vTboxClear.setOnTouchListener(btn_OnTouchListener);
		
		if (etTbox.length() > 0) {
			etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			parentActivity.showSearchbox();
		}
		
		//loading log file
		logDir = getArguments().getString(ARG_LOG_DIR);
		logName = getArguments().getString(ARG_LOG_NAME);
		parentActivity.setTitle(logName);
		loadLogFile(logName);
	}
	
	public void filterSavedLog(CharSequence s) {
		// Until the file is read there is nothing to filter; the text is applied once it is.
		if (bakList == null) return;
		// Surrounding spaces are trimmed, so "  err " searches for "err".
		String textBoxFilter = s.toString().trim();
		boolean caseSensitive = prefs.getString(LCEX_PREF_TBOXOPTION, "").equals("case sensitive");

		//filter from original list
		itemList = listFilter(bakList, textBoxFilter, caseSensitive, 0);
		
		adapter.setList(itemList);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the input list itself when constraint is null; otherwise returns a new list of the
	 * items whose text contains the constraint, lowercasing both sides unless caseSensitive. For
	 * example, "Err" without case sensitivity becomes "err" and matches "E/Error: x", while an
	 * empty constraint matches every item. Items before startFrom are dropped rather than kept,
	 * and an item whose text throws, such as a null text, is skipped.
	 */
	public List<FragmentLogcat_RecyclerItem> listFilter(List<FragmentLogcat_RecyclerItem> list, String constraint, boolean caseSensitive, int startFrom) {
		if (constraint != null) {
			List<FragmentLogcat_RecyclerItem> filterItemsList = new ArrayList<FragmentLogcat_RecyclerItem>();
			if (!caseSensitive) {
				constraint = constraint.toLowerCase();
			}
			int position = 0;
			for (FragmentLogcat_RecyclerItem item: list) {
				// position counts every item, matched or not, so startFrom is an index into the
				// input list.
				if (position >= startFrom) {
					try {
						String text = item.getText();
						if (!caseSensitive) {
							text = text.toLowerCase();
						}
						if (text.contains(constraint)) {
							filterItemsList.add(item);
						}
					}
					catch (Exception ex) {
					}
				}
				position++;
			}
			list = filterItemsList;
		}
		return list;
	}	
	
	
	public void setupFixedToolbar(ActivityMain parentActivity, View rootView) {
	}
	
	// The search box is the activity's, so the watcher leaves it with this screen.
	@Override
	public void onDestroyView() {
		etTbox.removeTextChangedListener(textWatcher);
		super.onDestroyView();
	}
	
	//------------------------------------------ ItemListener and Search ------------------------------------------
	
	//Read line by line: send to a Handler, using a FragmentLogcat_RecyclerItem
	private void loadLogFile(final String logName) {
		//remove previous loaded list
		if (itemList != null) {
			itemList.clear();
		}
		// Binding a new adapter to the cleared list resets the screen before reading starts.
		adapter = new FragmentLogcat_RecyclerAdapter(getActivity(), itemList);
		recyclerView.setAdapter(adapter);
		
		// The Handler is built on the UI thread, so all list and adapter changes happen there.
		// Message 0 appends one line, 1 takes a snapshot of the list and reapplies the search
		// text, and 2 shows the exception text in an error dialog.
		final Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					String line = (String)msg.obj;
					itemList.add(new FragmentLogcat_RecyclerItem(line));
					adapter.notifyDataSetChanged();
				}
				if (msg.what == 1) {
					//save as original list
					bakList = new ArrayList<FragmentLogcat_RecyclerItem>(itemList); //hard copy
					filterSavedLog(etTbox.getText());
				}
				if (msg.what == 2) {
					Utils.showMessageDialog(getActivity(), getResources().getString(R.string.error_reading) + "\n" + msg.obj, getResources().getString(R.string.error_title), null);
				}
			}
		};
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// The path is folder plus name plus ".txt", the same form the list screen
					// uses.
					BufferedReader br = new BufferedReader(new FileReader(FragmentSavedLog.this.logDir + logName + ".txt"));
					String line;
					int lineCount = 0;
					while ((line = br.readLine()) != null) {
						// Lines of two characters or fewer, empty ones included, are skipped and
						// not counted.
						if (line.length() > 2) {
							Message.obtain(h, 0, line).sendToTarget();
							lineCount += 1;
						}
					}
					//before finished, check if complete list is completely loaded (small list aren't), counting
					//how many items are in adapter (they start to be at first itemadded to list
					while (lineCount > adapter.getItemCount()) {
						Thread.sleep(5);
					}
					//finished read all
					Message.obtain(h,1).sendToTarget();
					br.close();
				}
				catch (Exception ex) {
					// Any failure while opening, reading or waiting ends the load with message 2;
					// bakList then stays null and typing in the box has no effect.
					Message.obtain(h,2, ex.toString()).sendToTarget();
				}
				
			}
		};
		t.start();
	}

	
	//------------------------------------------ Menu ------------------------------------------
	
	//options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_saved, menu);
	}			
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean behaviour;
		switch(item.getItemId()) {
			case R.id.action_search:
				// Returning true consumes the action, so it is not passed on.
				parentActivity.showSearchbox();
				behaviour = true;
			break;
			
			default:
				behaviour = super.onOptionsItemSelected(item);
		}
		return behaviour;
	}
	

	//------------------------------------------ Searchbox behaviour ------------------------------------------
	
	//small placeholder for "search" by default, and completly visibile on focus
	private View.OnFocusChangeListener searchboxOnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				etTbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				etTbox.setHint("");
			}
			else {
				// If the box still holds text when it loses focus, the icon and hint stay hidden
				// so they do not cover the query.
				if (etTbox.length() == 0) {
					etTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
					etTbox.setHint(R.string.searchbox_hint);
				}
			}
		}
	};
	
	//textbox clear button (clear text and hide searchbox widget)
	private View.OnTouchListener btn_OnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Pressing down highlights the clear button, and the highlight is removed when the
			// finger leaves the button, on release, or on any other action such as cancel.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v.equals(vTboxClear)) {
					v.setBackgroundResource(R.drawable.menubutton_background_ontouch);
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// getDrawingRect gives bounds in the view's own coordinates, which matches getX
				// and getY because both are relative to the view.
				Rect bounds = new Rect();
				v.getDrawingRect(bounds);
				if (!bounds.contains((int)event.getX(), (int)event.getY())) {
					if (v.equals(vTboxClear)) {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				Rect bounds = new Rect();
				v.getDrawingRect(bounds);
				// Only a release inside the button clears the text, drops focus and hides the box;
				// a release outside leaves the box as it is.
				if (bounds.contains((int)event.getX(), (int)event.getY())) {
					if (v.equals(vTboxClear)) {
						v.setBackgroundColor(Color.TRANSPARENT);
						//clear elements
						etTbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_hint, 0, 0, 0);
						// Emptying the text triggers the watcher, which filters with "" and so
						// shows every line again.
						etTbox.setText("");
						etTbox.clearFocus();
						parentActivity.hideSearchbox();
					}
				}
			}
			else {
				if (v.equals(vTboxClear)) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			// Every touch event is consumed here, so the button gets no default click handling.
			return true; //return false to set original color, and true to keep custom color
		}
	};

}
