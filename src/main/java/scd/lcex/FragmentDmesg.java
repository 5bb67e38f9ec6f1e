/*
 * Shows the kernel message log as a scrolling list. onCreateView inflates the layout and calls
 * initialize, which sets up the host toolbar and wires the RecyclerView to an adapter built on
 * itemList. initialize then calls printDmesg, which runs a shell on a background thread and writes
 * dmesg to it. It tries su first on API 16 and above and falls back to sh. Each output line is
 * posted to a main-thread Handler that appends it to itemList, and a last message scrolls to the
 * bottom row.
 */
package scd.lcex;

import android.content.SharedPreferences;
import android.os.Build;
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

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FragmentDmesg extends Fragment {
	
	private View                       rootView;
	private RecyclerView               recyclerView;
	/**
	 * The adapter is given this same list object, so lines the Handler appends here show up once
	 * it calls notifyDataSetChanged.
	 */
	private List<FragmentLogcat_RecyclerItem>      itemList;
	private FragmentLogcat_RecyclerAdapter adapter;
	private SharedPreferences          prefs;
	
	/** On Fragment create */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// With readAgain false, the defaults from the settings XML are applied only if they have
		// not been applied before.
		PreferenceManager.setDefaultValues( getActivity(), R.xml.fragment_settings, false );
		prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		this.rootView = inflater.inflate( R.layout.fragment_list, container, false );
		this.setHasOptionsMenu( true );
		this.initialize();
		return rootView;
	}	

	
	/** Fragment initialization */
	public void initialize() {
		ActivityMain parentActivity = ( (ActivityMain)getActivity() );
		parentActivity.setTitle ( this.getResources().getString( R.string.dmesg_title ) );
		parentActivity.expandToolbar();
		parentActivity.hideSearchbox();
		parentActivity.collapseFabMenu();
		parentActivity.hideFabMenu();
		parentActivity.hideBottomBar();
		parentActivity.allowToolbarScroll( false );
		
		this.itemList          = new ArrayList<FragmentLogcat_RecyclerItem>();
		this.adapter           = new FragmentLogcat_RecyclerAdapter( getActivity(), this.itemList );
		this.recyclerView      = (RecyclerView)this.rootView.findViewById( R.id.recyclerView );
		this.recyclerView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
		this.recyclerView.setFocusable( false );
		this.recyclerView.setNestedScrollingEnabled( false );
		this.recyclerView.setAdapter( adapter );
		
		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller)this.rootView.findViewById( R.id.fast_scroller );	
		fastScroller.setRecyclerView( this.recyclerView );
		// The fast scroller tracks the list through this listener; setOnScrollListener replaces
		// any listener set before it.
		this.recyclerView.setOnScrollListener( fastScroller.getOnScrollListener() );	
		
		// Called last, once itemList and the adapter exist, since the Handler writes to both.
		this.printDmesg();
	}	
	
	
	/** DMESG print */
	public void printDmesg() {
		
		// Print handler
		final Handler h = new Handler() {
			// The Handler was created on the main thread, so these list and adapter changes run
			// there. Message 0 carries one output line in obj; message 1 has no payload and
			// scrolls to the last row, e.g. position 119 after 120 lines.
			public void handleMessage( Message msg ) {
				if( msg.what == 0 ) {
					String line = (String)msg.obj;
					itemList.add( new FragmentLogcat_RecyclerItem( line ) );
					adapter.notifyDataSetChanged();
				}
				if( msg.what == 1 ) {
					recyclerView.getLayoutManager().scrollToPosition( adapter.getItemCount()-1 );
				}
			}
		};
		
		// DMESG loader & view dispatcher
		Thread t = new Thread() {
			public void run() {
				Process     pDmesg    = null;
				DataOutputStream os   = null;
				BufferedReader   is   = null;
				boolean needRoot      = false;
				boolean rootAccess    = false;
				// Root is tried only on API 16 and above; below that, dmesg runs under a plain sh.
				needRoot = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
				
				// Obtain root access
				if( needRoot ) {
					try {
						String[] cmdToExec = { "su" };
						pDmesg = Runtime.getRuntime().exec( cmdToExec );
						os     = new DataOutputStream( pDmesg.getOutputStream() );
						is     = new BufferedReader( new InputStreamReader( pDmesg.getInputStream() ) );
						
						// Check root access
						int timeout = 20000;
						// Polls every 100 ms for the reply to id. The loop runs while elapsed is
						// at most 20000, so it sleeps at most 201 times, about 20.1 s, before
						// giving up.
						int tmsleep = 100;
						int elapsed = 0;
						String line = "";
						os.writeBytes( "id" + "\n" );
						os.flush(); 
						while(  !is.ready() &&
								(   elapsed   <= timeout ) ) { Thread.sleep( tmsleep ); elapsed = elapsed + tmsleep; }
						if( is.ready() ) { 
							line = is.readLine();
							// Root counts only if the first reply line contains uid=0. No reply in
							// time, or any exception such as su failing to start, leaves
							// rootAccess false.
							if( line != null ) { if( line.contains( "uid=0" ) ) { rootAccess = true; } }
						}						
						
					} catch ( Exception ex ) { }
				}
				if( needRoot && !rootAccess ) {
					// Drops the su session before the fallback. If su never started, os is null,
					// and the empty catch absorbs the resulting exception.
					try { os.close(); is.close(); pDmesg.destroy(); pDmesg = null; } catch ( Exception ex ) { }
				}
				
				// Regular user access
				if( !rootAccess ) {
					try {
						String[] cmdToExec = { "sh" };
						pDmesg = Runtime.getRuntime().exec( cmdToExec );
						os     = new DataOutputStream( pDmesg.getOutputStream() );
						is     = new BufferedReader( new InputStreamReader( pDmesg.getInputStream() ) );
						
					} catch ( Exception ex ) { return; }
				}

				try {					
					// Capture DMESG output
					int    mesgCount = 0;
					// The shell exits after dmesg, so reading ends when its output ends, whether
					// it arrives in chunks or not at all.
					os.writeBytes( "dmesg\n" + "exit\n" );
					os.flush();
					String line;
					while( ( line = is.readLine() ) != null ) { Message.obtain( h, 0, line ).sendToTarget(); mesgCount++; }
					// Sleeps in 5 ms steps until the adapter reports at least mesgCount rows,
					// meaning the main thread has added every posted line. For example, with 300
					// lines posted and 280 added, it keeps waiting.
					while( mesgCount >  adapter.getItemCount() ) { Thread.sleep( 5 ); }
					Message.obtain( h, 1 ).sendToTarget();
							
					// Close files
					os.close();
					is.close();
					pDmesg.destroy();
	
				} catch ( Exception ex ) { }
			}
		};
		t.start();
	}	


	/** Options menu */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		inflater.inflate( R.menu.menu_fragment_dmesg, menu );
	}

	
	/** Options menu item select */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		return super.onOptionsItemSelected(item);
	}			
}
