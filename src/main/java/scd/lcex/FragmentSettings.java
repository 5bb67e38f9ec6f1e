/*
 * Shows the app's preference screen, loaded from an XML resource, and reacts when the user changes
 * a setting. It does not reload or rescroll anything itself. Instead it raises static
 * pending-request flags on FragmentLogcat, which that fragment can act on later. Clicking two
 * particular entries opens a dialog whose text contains a clickable link to a store listing. The
 * change listener is registered only between onResume and onPause, so changes made while the
 * fragment is paused do not reach onSharedPreferenceChanged.
 */
package scd.lcex;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class FragmentSettings
extends PreferenceFragmentCompat
implements SharedPreferences.OnSharedPreferenceChangeListener{

	private View rootView;
	
	private static final String LCEX_PREF_FORMAT = "Logcat format";
	private static final String LCEX_PREF_PRIORITY = "Priority level";

	private static final String LCEX_PREF_TIMEFILTER = "Occurrence time";
	private static final String LCEX_PREF_TAGFILTER = "Filter by tag";
	private static final String LCEX_PREF_FILESPLIT = "Split output";
	private static final String LCEX_PREF_WAKELOCK = "Wakelock";
	
	private static final String LCEX_PREF_SCROLLING = "Scrolling";
	
	private static final String LCEX_PREF_BUFFER = "Logcat buffer";
	
	private static final String LCEX_PREF_TBOXOPTION = "Search box";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is filled here rather than in onCreatePreferences, which is left empty.
		addPreferencesFromResource(R.xml.fragment_settings);
		setHasOptionsMenu(true);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after the fragment's view has been created, so getView returns
        // the inflated preference list at this point.
        this.rootView = getView();
        initialize();
    }
	

	/**
	 * Puts the host activity into a fixed settings layout: the toolbar is expanded and cannot
	 * scroll, and the search box, floating menu and bottom bar are hidden. The cast means this
	 * fragment must be hosted by ActivityMain.
	 */
	public void initialize() {
		ActivityMain parentActivity = (ActivityMain) getActivity();
		parentActivity.setTitle(getResources().getString(R.string.preferences_title));
		parentActivity.expandToolbar();
		parentActivity.hideSearchbox();
		parentActivity.collapseFabMenu();
		parentActivity.hideFabMenu();
		parentActivity.hideBottomBar();
		parentActivity.allowToolbarScroll(false);
	}
	
	
	
    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for preference changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
	
	
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
    	// getKey() is dereferenced directly, so every preference that can be clicked on this
    	// screen needs a key. The super call below still runs after the dialog is shown, so the
    	// preference's normal click handling is kept.
    	if (preference.getKey().equals(LCEX_PREF_TBOXOPTION)) {
    		showProFeatureMessage();
    	}
    	if (preference.getKey().equals(LCEX_PREF_FILESPLIT)) {
    		showProFeatureMessage();
    	}
        return super.onPreferenceTreeClick(preference);
    }



	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		String warn;
		
		// Priority, time filter, buffer, format and tag filter all set the same reload flag. The
		// flag is only ever set to true here; clearing it is left to its reader.
		if (key.equals(LCEX_PREF_PRIORITY)) {
			warn = getResources().getString(Mtd.isLogcatRecorderConnected() ? R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_TIMEFILTER)) {
			warn = getResources().getString(Mtd.isLogcatRecorderConnected() ? R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_BUFFER)) {
			warn = getResources().getString(Mtd.isLogcatRecorderConnected() ? R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_FORMAT)) {
			warn = getResources().getString(Mtd.isLogcatRecorderConnected() ? R.string.settings_recwarning : R.string.settings_warning);
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_TBOXOPTION)) {
		}
		if (key.equals(LCEX_PREF_TAGFILTER)) {
			warn = getResources().getString(Mtd.isLogcatRecorderConnected() ? R.string.settings_recwarning : R.string.settings_warning);
			// An empty tag filter is stored as "none"
			String newValue = prefs.getString(LCEX_PREF_TAGFILTER, "");
			// Blank input is normalised; for example "   " trims to length 0 and is stored as
			// "none". That write changes this key again, so this method runs a second time. On
			// that pass "none" is not blank, so no further write happens.
			if (newValue.trim().length() == 0) {
				prefs.edit().putString(LCEX_PREF_TAGFILTER, "none").commit();
			}
			FragmentLogcat.PENDING_RELOAD_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_SCROLLING)) {
			FragmentLogcat.PENDING_SCROLLING_REQUEST = true;
		}
		if (key.equals(LCEX_PREF_FILESPLIT)) {
		}
		if (key.equals(LCEX_PREF_WAKELOCK)) {
			FragmentLogcat.PENDING_WAKELOCK_REQUEST = true;
		}
		
	}
	
	
	/**
	 * Returns a Spannable copy of original with clickListener attached at matches of linkText. The
	 * search starts at index 0, because start is -1 + 1, and resumes one character after each
	 * match. If linkText does not occur, the text is returned with no span.
	 */
	public Spannable setLink(String original, String linkText, ClickableSpan clickListener) {
		Spannable linkedString = SpannableStringBuilder.valueOf(original);
		int clickableLength = linkText.length();
		int clickableStart = -1;
		while ((clickableStart = original.indexOf(linkText, clickableStart + 1)) >= 0) {
			linkedString.setSpan(clickListener, clickableStart, clickableStart + clickableLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return linkedString;
	}

	
    public void showProFeatureMessage() {
		
		// This must appear literally in one of the two message strings for the dialog to contain a
		// link; otherwise the message is shown as plain text.
		String linkText = "Pro version";
		Spannable linkedString = setLink(
				getString(R.string.message_pro_nofeat) + "\n\n" + getString(R.string.message_pro_feature), 
				linkText, 
				new ClickableSpan() {
					@Override
					public void onClick(View link) {
						Intent intent = new Intent (Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=scd.lcexpro"));
						// If no installed app handles the market: URI, startActivity throws and a
						// message dialog is shown instead of a crash.
						try {
							startActivity(intent);
						} catch (Exception e) {
							Utils.showMessageDialog(getActivity(), R.string.message_pro_nostore, 0, 0);
						}
					}
				}
				);
		
		
		CustomDialog dialog = new CustomDialog(getActivity(), 0);
        dialog.setMessage(linkedString);
        
        // Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
        dialog.getMessageTextView().setMovementMethod(LinkMovementMethod.getInstance());
        
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
		
        dialog.setCancelable(true);
        dialog.show();
    }
	
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	return super.onOptionsItemSelected(menuItem);
    }
	
}
