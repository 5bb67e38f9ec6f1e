/*
 * Lists app records and, on a tap, opens the logcat screen filtered by that app's package name.
 * onCreateView caches the host activity and calls initialize, which sets up the toolbar and
 * RecyclerView and then calls loadAppList. A background thread takes name;package;path strings
 * from Mtd.getInstalledApkInfo and turns each into a row through buildListItem. It posts each row
 * to a main-thread Handler, which appends it to itemsList. A tap saves the row's package tag under
 * the filter preference, raises a static pending flag on FragmentLogcat and calls setLogcat on the
 * activity.
 */
package scd.lcex;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentPerapp extends Fragment {
	
	// References
	private View                          rootView;
	private RecyclerView                  recyclerView;
	private FragmentPerapp_RecyclerAdapter      adapter;
	/**
	 * The adapter is built on this same list; only the Handler adds to it, on the main thread.
	 */
	private List<FragmentPerapp_RecyclerItem>      itemsList;
	private ActivityMain                  parentActivity;
	private SharedPreferences             prefs;
	
	// Preference key
	private static final String LCEX_PREF_TBOXFILTER = "lcex_tboxfilter";

	// Item click: store the package name as logcat filter and switch to logcat
	private RecyclerItemClickListener     recyclerItemClickListener = new RecyclerItemClickListener( getActivity(), 
										  new RecyclerItemClickListener.OnItemClickListener() {
			  // position indexes the adapter's current list, and the tag holds the package name
			  // set in buildListItem. commit writes synchronously, so the value is stored before
			  // the flag is raised and the screen switches.
			  public void onItemClick( View view, int position ) {
				  FragmentPerapp_RecyclerItem listItem = (FragmentPerapp_RecyclerItem)adapter.getItem( position );
				  String pkgName = (String)listItem.getTag();
				  prefs.edit().putString( LCEX_PREF_TBOXFILTER, pkgName ).commit();
				  FragmentLogcat.PENDING_TBOXFILTER_REQUEST = true;
			  	  parentActivity.setLogcat();
			  }
		} );

	
	/** On Fragment create */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		PreferenceManager.setDefaultValues( getActivity(), R.xml.fragment_settings, false );
		prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		this.rootView = inflater.inflate( R.layout.fragment_list, container, false );
		this.setHasOptionsMenu( true );
		// Cached before initialize, which uses it for every toolbar call, and the loader thread
		// and buildListItem use it later.
		this.parentActivity = ( (ActivityMain)getActivity() );
		this.initialize();
		return rootView;
	}
	
	
	/** Fragment initialization */
	public void initialize() {
		this.parentActivity.setTitle ( this.getResources().getString( R.string.perapp_title ) );
		this.parentActivity.expandToolbar();
		this.parentActivity.hideSearchbox();
		this.parentActivity.collapseFabMenu();
		this.parentActivity.hideFabMenu();
		this.parentActivity.hideBottomBar();
		this.parentActivity.allowToolbarScroll( false );
		
		this.itemsList                  = new ArrayList<FragmentPerapp_RecyclerItem>();
		this.adapter                    = new FragmentPerapp_RecyclerAdapter( getActivity(), this.itemsList );
		this.recyclerView               = (RecyclerView)this.rootView.findViewById( R.id.recyclerView );
		this.recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
		this.recyclerView.setFocusable( false );
		// Taps are handled by this touch listener rather than by the adapter.
		this.recyclerView.addOnItemTouchListener( this.recyclerItemClickListener );
		this.recyclerView.setAdapter( this.adapter );

		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller)this.rootView.findViewById( R.id.fast_scroller );
		fastScroller.setRecyclerView( this.recyclerView );
		this.recyclerView.setOnScrollListener( fastScroller.getOnScrollListener() );
		
		this.loadAppList();
	}
	

	/** Load application list */
	public void loadAppList() {
		
		// Handler
		final Handler h = new Handler() {
			// Message 0 carries a finished row in obj; message 1 marks the end of loading and does
			// nothing here.
			public void handleMessage( Message msg ) {
				if( msg.what == 0 ) {
					FragmentPerapp_RecyclerItem listItem = (FragmentPerapp_RecyclerItem)msg.obj;
					itemsList.add( listItem );
					adapter.notifyDataSetChanged();
				}
				if( msg.what == 1 ) {
				}
			}
		};
		
		Thread t = new Thread() {
		  public void run() {
				// Runs off the main thread. Each item is posted to the handler, which adds it on
				// the main thread. The activity is the one cached at creation, so leaving the
				// screen while this runs does not pull it away.
				String[]       appinfoList = Mtd.getInstalledApkInfo( "", parentActivity, null );
				PackageManager pm          = parentActivity.getPackageManager();
				for( String appinfo : appinfoList ) {
					FragmentPerapp_RecyclerItem listItem = buildListItem( pm, appinfo );
					// Each row is its own message, so rows appear one by one while the rest still
					// load.
					Message.obtain( h, 0, listItem ).sendToTarget();
				}
				Message.obtain( h, 1 ).sendToTarget();
		  }
		};
		t.start();
	}
	
	
	/* Process data to build list item */
	private FragmentPerapp_RecyclerItem buildListItem( PackageManager pm, String appinfo ) {
		try {
			// Expects at least three fields separated by semicolons: name, package and path. Fewer
			// fields throw on indexing, and the outer catch then returns null. For example,
			// "Notes;a.b.notes;/data/app/notes.apk" gives mode USER.
			String[] info    = appinfo.split( ";" );
			String   appName = info[0];
			String   pkgName = info[1];
			String   appPath = info[2];
			// The trailing space makes SYS as wide as USER, four characters.
			String   appMode = "SYS ";
			if( !appPath.startsWith( "/system" ) ) {
				appMode = "USER"; }
			// Placeholder icon, kept when the package manager cannot supply one for this package.
			Drawable icon = parentActivity.getResources().getDrawable( R.drawable.icon_void );
			try {
				icon	= pm.getApplicationIcon( pkgName ); }
			catch( Exception ex ) { }
			FragmentPerapp_RecyclerItem listItem = new FragmentPerapp_RecyclerItem( appName, appMode, icon );
			listItem.setTag( pkgName );
			return listItem;
		
		} catch ( Exception ex ) { }
		return null;
	}

	
	/** Options menu */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		inflater.inflate( R.menu.menu_fragment_perapp, menu );
	}

	
	/** Options menu item select */
	@Override 
	public boolean onOptionsItemSelected( MenuItem item ) {
		return super.onOptionsItemSelected( item );
	}			
}
