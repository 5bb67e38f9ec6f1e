/*
 * Lets the user choose a light or dark theme and a floating or bottom-bar UI mode through two
 * pairs of radio buttons. The initial states are read from integer preferences, where 0 and 1
 * select the first and second option of each pair. One shared listener keeps each pair exclusive
 * and passes the chosen value to ActivityMain to apply. This fragment never writes those
 * preferences itself.
 */
package scd.lcex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class FragmentUISettings
extends Fragment{

	private View rootView;
	private SharedPreferences prefs;
	private RadioButton rbThemeLight;
	private RadioButton rbThemeDark;
	private RadioButton rbUIModeFlt;
	private RadioButton rbUIModeBar;
	private static final String LCEX_PREF_THEME = "lcex_theme";
    private static final String LCEX_PREF_UIMODE = "lcex_uimode";
	
    //0 - light, 1 - dark
    //0 - float, 1 - bottombar
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With readAgain set to false, the defaults from the settings XML are written only if they
		// have not been applied before. Values the user has already stored are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.rootView = inflater.inflate(R.layout.fragment_ui_settings, container, false);
		setHasOptionsMenu(true);
        
        initialize();
        return this.rootView;
    }
	
	public void initialize() {
		
		ActivityMain parentActivity = (ActivityMain) this.getActivity();
		parentActivity.setTitle(getResources().getString(R.string.preferences_ui_title));
		parentActivity.expandToolbar();
		parentActivity.hideSearchbox();
		parentActivity.collapseFabMenu();
		parentActivity.hideFabMenu();
		parentActivity.hideBottomBar();
		parentActivity.allowToolbarScroll(false);
		
		// A stored value other than 0 or 1 leaves both buttons of that pair unchecked.
		int theme = prefs.getInt(LCEX_PREF_THEME, 0);
		int uimode = prefs.getInt(LCEX_PREF_UIMODE, 0);
		
		//Theme radiobuttons
		this.rbThemeLight = (RadioButton)rootView.findViewById(R.id.rb_theme_light);
		// The saved state is set before the listener is attached, so restoring it does not call
		// applyTheme or applyUIMode.
		this.rbThemeLight.setChecked(theme == 0);
		this.rbThemeLight.setOnCheckedChangeListener(rbCheckedChangedListener);
		
		this.rbThemeDark = (RadioButton)rootView.findViewById(R.id.rb_theme_dark);
		this.rbThemeDark.setChecked(theme == 1);
		this.rbThemeDark.setOnCheckedChangeListener(rbCheckedChangedListener);
		
		//UI Mode RadioButtons
		this.rbUIModeFlt = (RadioButton)rootView.findViewById(R.id.rb_mode_flt);
		this.rbUIModeFlt.setChecked(uimode == 0);
		this.rbUIModeFlt.setOnCheckedChangeListener(rbCheckedChangedListener);
		
		this.rbUIModeBar = (RadioButton)rootView.findViewById(R.id.rb_mode_bar);
		this.rbUIModeBar.setChecked(uimode == 1);
		this.rbUIModeBar.setOnCheckedChangeListener(rbCheckedChangedListener);
		
	} 
	
	//theme 0 - light, 1 - dark
	//uimode 0 - float, 1 - bottombar
	//Change theme and uimode if checked radiobutton changed
	private CompoundButton.OnCheckedChangeListener rbCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			ActivityMain activityMain = (ActivityMain)getActivity();
			//если выбрана светлая тема и это событие из радиобатона для светлой темы
			if (button.equals(rbThemeLight) && checked) {
				rbThemeDark.setChecked(false);
				activityMain.applyTheme(0);
			} else if (button.equals(rbThemeDark) && checked) {
				rbThemeLight.setChecked(false);
				activityMain.applyTheme(1);
			} 
			//если выбран floatphone и это событие из радиобатона для floatphone
			else if (button.equals(rbUIModeFlt) && checked) {
				rbUIModeBar.setChecked(false);
				activityMain.applyUIMode(0);
			} else if (button.equals(rbUIModeBar) && checked) {
				rbUIModeFlt.setChecked(false);
				activityMain.applyUIMode(1);
			}
		}
	};
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_ui_settings, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	return super.onOptionsItemSelected(menuItem);
    }
	
}
