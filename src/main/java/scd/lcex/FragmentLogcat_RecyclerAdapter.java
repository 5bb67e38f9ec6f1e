/*
 * Binds log text lines to list rows and filters them by substring. Each bind reads the text size
 * from preferences and picks an icon from the log level letters found in the line. The adapter
 * keeps two references: itemList, which the rows show, and fullList, which filtering searches.
 * Both start as the same list, and setList resets both. CustomFilter builds the match list on a
 * worker thread, and publishResults swaps itemList on the main thread before notifying the view.
 */
package scd.lcex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/* RecyclerAdapter */
public class FragmentLogcat_RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * Adapter for log lines. Its list can be swapped for filtered results by CustomFilter, which
	 * always filters the full list that was last set.
	 */
	private Context                     context;
	/**
	 * Until a filter publishes, this is the caller's own list, so items the caller appends appear
	 * after notifyDataSetChanged.
	 */
	private List<FragmentLogcat_RecyclerItem>      itemList;
	private List<FragmentLogcat_RecyclerItem>      fullList;
	private CustomFilter                mFilter;
	private SharedPreferences           prefs;
	private static final String LCEX_PREF_TEXTSIZE  = "Text size";
	private static final String LCEX_PREF_TBOXOPTION = "Search box";
	
	
	/* Constructor */
	public FragmentLogcat_RecyclerAdapter( Context context, List<FragmentLogcat_RecyclerItem> itemList ) {
		this.context  = context;
		this.itemList = itemList;
		this.fullList = itemList;
		PreferenceManager.setDefaultValues( context, R.xml.fragment_settings, false );
		prefs         = PreferenceManager.getDefaultSharedPreferences( context );
		// Creates the single filter instance up front; getFilter returns it from then on.
		this.getFilter();
	}
	
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) { 
		Context context = parent.getContext();
		View   view     = LayoutInflater.from( context ).inflate( R.layout.recycler_item_logcat, parent, false );
		return RecyclerItemViewHolder.newInstance( view );
	}
	
	
	@Override
	public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position ) {
		RecyclerItemViewHolder holder = (RecyclerItemViewHolder)viewHolder;
		FragmentLogcat_RecyclerItem   listItem = this.itemList.get( position );
		// Only the first letter of the size preference matters: L gives 18, M gives 16, S gives
		// 14, and anything else gives 12. For example, the default "Medium" yields 16.
		char s = prefs.getString( LCEX_PREF_TEXTSIZE, "Medium" ).charAt( 0 );
		holder.setItemTextSize( ( s == 'L' ? 18 : ( s == 'M' ? 16 : ( s == 'S' ? 14 : 12 ) ) ) );
		holder.setItemText( listItem.getText() );
		holder.setItemTextSecondary( null );
		holder.setItemImage( this.findIconId( listItem.getText() ) );
	}

	
	@Override
	public int getItemCount() {
		// A null list, as setList(null) would leave, counts as zero rows.
		if( this.itemList == null ) { return 0; } else { return this.itemList.size(); }
	}
	
	
	/* Item adapter related methods */
	public List<FragmentLogcat_RecyclerItem> getList() {
		return this.itemList;
	}
	
	public void setList( List<FragmentLogcat_RecyclerItem> itemList ) {
		this.itemList = itemList;
		this.fullList = itemList;
	}
	
	public Object getItem( int position ) {
		return this.itemList.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}
	
	
	/* Identify icon for the current log line */
	public int findIconId( String text ) {
		// Levels are checked in the fixed order V, D, I, W, E, F, and the first hit wins. A line
		// holding both " D " and " E " gets the debug icon. Each level matches a slash form, an
		// opening-parenthesis form at the start, or the letter between spaces. Lines with none of
		// these get the help icon.
		if( text.contains( "V/" ) || text.startsWith( "V(" ) || text.contains( " V " ) ) { return R.drawable.ic_log_verbose; } else
		if( text.contains( "D/" ) || text.startsWith( "D(" ) || text.contains( " D " ) ) { return R.drawable.ic_log_debug;   } else
		if( text.contains( "I/" ) || text.startsWith( "I(" ) || text.contains( " I " ) ) { return R.drawable.ic_log_info;    } else
		if( text.contains( "W/" ) || text.startsWith( "W(" ) || text.contains( " W " ) ) { return R.drawable.ic_log_warning; } else 
		if( text.contains( "E/" ) || text.startsWith( "E(" ) || text.contains( " E " ) ) { return R.drawable.ic_log_error;   } else
		if( text.contains( "F/" ) || text.startsWith( "F(" ) || text.contains( " F " ) ) { return R.drawable.ic_log_fatal;   } else 
		return R.drawable.ic_menu_help;
	}
	
	
	/* LogcatItem filter - callbacks */
	public Filter getFilter() {
		if( mFilter == null ) { mFilter = new CustomFilter(); }
		return mFilter;
	}
	private class CustomFilter extends Filter {
		@Override
		protected FilterResults performFiltering( CharSequence constraint ) {
			FilterResults results = new FilterResults();
			
			if( constraint != null && constraint.length() > 0 ) {
				List<FragmentLogcat_RecyclerItem>  filterItemsList = new ArrayList<>();
				int        size = fullList.size();
				FragmentLogcat_RecyclerItem lcItem  = null;
				String     text = null;
				boolean    ignoreCase = false;
				// Unless the pref equals "case sensitive", both the constraint and each item text
				// are lowercased before matching.
				if( !prefs.getString( LCEX_PREF_TBOXOPTION, "" ).equals( "case sensitive" ) ) { ignoreCase = true;
																							   constraint = constraint.toString().toLowerCase(); }
				// Example: with default settings, the constraint "Err" becomes "err" and matches
				// an item "E/ERROR x" once that text is lowercased to "e/error x".
				for( int i=0; i<size; i++ ) {
					try {
						lcItem  = fullList.get( i );
						text = lcItem.getText();					
						if( ignoreCase ) { text = text.toLowerCase(); }
						// Plain substring match. An item whose check throws, such as one with null
						// text, is left out by the catch.
						if( text.contains( constraint ) ) { filterItemsList.add( lcItem ); } }
					catch( Exception ex ) { }
				}
				results.count  = filterItemsList.size();
				results.values = filterItemsList;
			
			} else {
				// A null or empty constraint returns the full list.
				results.count  = fullList.size();
				results.values = fullList;
			}
			return results;
		}
		@Override
		protected void publishResults( CharSequence constraint, FilterResults results ) {
			// Runs on the main thread. The cast holds because performFiltering always stores a
			// List in values. After an empty constraint, itemList is fullList itself again.
			itemList = ( List<FragmentLogcat_RecyclerItem> )results.values;
			notifyDataSetChanged();
		}
	}
}
