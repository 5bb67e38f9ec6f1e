/*
 * Shows a static information screen built from string resources, with overview, controls, notes
 * and about sections. onCreateView inflates the layout and calls initialize, which sets up the
 * host toolbar and fills each title and text view. Two of the texts get a tappable span through
 * setLink. One phrase in the overview opens ActivityNote with an assets file name. One phrase in
 * the about text fires an external view intent.
 */
package scd.lcex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentInfo extends Fragment {
	
	private View         rootView;
	private SharedPreferences prefs;
	
	/** On Fragment create */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		PreferenceManager.setDefaultValues( getActivity(), R.xml.fragment_settings, false );
		prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		this.rootView = inflater.inflate( R.layout.fragment_info, container, false );
		this.setHasOptionsMenu( true );
		this.initialize();
		return rootView;
	}
	
	
	/** Fragment initialization */
	public void initialize() {
		 // The host must be ActivityMain, or this cast throws.
		 ActivityMain parentActivity = ( (ActivityMain)getActivity() );
		 parentActivity.setTitle ( this.getResources().getString( R.string.info_title ) );
		 parentActivity.expandToolbar();
		 parentActivity.hideSearchbox(); 
		 parentActivity.collapseFabMenu();
		 parentActivity.hideFabMenu();
		 parentActivity.hideBottomBar();
		 parentActivity.allowToolbarScroll( false );
		
		 TextView tvOverviewTitle = (TextView)this.rootView.findViewById( R.id.info_tvoverview_title );
		 tvOverviewTitle.setText( this.getResources().getString( R.string.info_overview_title ) );
		 TextView tvOverviewContent = (TextView)this.rootView.findViewById( R.id.info_tvoverview );
		 // LinkMovementMethod is what lets taps on a ClickableSpan reach its onClick; without it
		 // the span is only drawn.
		 tvOverviewContent.setMovementMethod( LinkMovementMethod.getInstance() );
		 tvOverviewContent.setText( this.setLink( 
		 this.getResources().getString( R.string.info_overview ), 
		 "StandOut library", new ClickableSpan() {
			 public void onClick( View view ) {
					// Opens ActivityNote, passing the assets file name under the ASSETS_FILENAME
					// extra key.
					Intent i = new Intent( getActivity(), ActivityNote.class );
					i.putExtra( "ASSETS_FILENAME", "COPYING" );
					startActivity( i );
				}
		 } ) );
		 TextView tvControlsTitle = (TextView)this.rootView.findViewById( R.id.info_tvcontrols_title );
		 tvControlsTitle.setText( this.getResources().getString( R.string.info_controls_title ) );
		 TextView tvControlsContent = (TextView)this.rootView.findViewById( R.id.info_tvcontrols );
		 tvControlsContent.setText( this.getResources().getString( R.string.info_controls ) );
		 TextView tvNotesTitle = (TextView)this.rootView.findViewById( R.id.info_tvnotes_title );
		 tvNotesTitle.setText( this.getResources().getString( R.string.info_notes_title ) );
		 TextView tvNotesContent = (TextView)this.rootView.findViewById( R.id.info_tvnotes );
		 tvNotesContent.setText( this.getResources().getString( R.string.info_notes ) );
		 TextView tvAboutTitle = (TextView)this.rootView.findViewById( R.id.info_tvabout_title );
		 tvAboutTitle.setText( this.getResources().getString( R.string.info_about_title ) );
		 TextView tvAboutContent = (TextView)this.rootView.findViewById( R.id.info_tvabout );
		 // The span set below needs this movement method to receive taps, just as the overview
		 // text does.
		 tvAboutContent.setMovementMethod( LinkMovementMethod.getInstance() );
		 // The link phrase is searched in the joined text: the pro-feature message, a blank line,
		 // then the about string.
		 tvAboutContent.setText( this.setLink( 
		 this.getResources().getString( R.string.message_pro_feature ) + "\n\n" +
		 this.getResources().getString( R.string.info_about ), 
		 "Pro version", new ClickableSpan() {
			 public void onClick( View view ) {
				Intent intent = new Intent( Intent.ACTION_VIEW );
				intent.setData( Uri.parse( "market://details?id=scd.lcexpro" ) );
				// startActivity throws when no installed activity can handle the URI; the catch
				// shows a dialog instead.
				try { startActivity( intent ); } catch ( Exception ex ) {
				Utils.showMessageDialog( getActivity(), R.string.message_pro_nostore , 0, 0 ); }
			}
		 } ) );
	}
			
	
	/** Find matches in the string and highlight them */
	public Spannable setLink( String text, String link, ClickableSpan clickListener ) {
		// idx starts at -1, so the first search begins at 0, and each later search starts one past
		// the previous match start. For example, link "ab" in "ab ab" is found at 0, then at 3
		// from index 1, then nothing from 4. If the link never occurs, the text comes back with no
		// span.
		Spannable spans    = SpannableStringBuilder.valueOf( text );
		int       linkLen  = link.length();
		int       idx      = -1;
		while( ( idx = text.indexOf( link, idx + 1 ) ) >= 0 ) {
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either
			// edge.
			spans.setSpan( clickListener, idx, ( idx + linkLen ) , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		}
		return spans;
	}
	
	
	/** Options menu */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
		inflater.inflate( R.menu.menu_fragment_info, menu );
	}

	
	/** Options menu item select */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		return super.onOptionsItemSelected(item);
	}			
}
