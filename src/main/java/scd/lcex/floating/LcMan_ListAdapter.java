/*
 * Binds a list of LcMan_ListItem entries to list rows, inflating a one-line or two-line row layout
 * depending on the mode given at construction. getView reuses row views when it can and fills in
 * the text, icons and a striped background color. In mode 1 it replaces the stripe with a color
 * based on the log level found in the text. Text size is read from the shared preferences file on
 * every bind, so a changed size shows at the next redraw. setList only swaps the backing list, and
 * the list view refreshes only after the adapter is notified.
 */
package scd.lcex.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import scd.lcex.R;

public class LcMan_ListAdapter extends BaseAdapter {

	private Context context;

	private List<LcMan_ListItem> itemsList;

	/**
	 * Values up to 1 use the single-line row layout, and 2 uses the extended layout, which has a
	 * second text and icon.
	 */
	private int mode = 0; 					// 0,1: one line (1: log level colors), 2: two lines

	private static final String LC_PREFS = "LC_preferences";

	private SharedPreferences pref;
	/**
	 * Text size in dip, stored under this key in LC_PREFS and read with a default of 14.
	 */
	private static final String LC_TEXTSIZE = "LC_textsize";


	public LcMan_ListAdapter(Context c, List<LcMan_ListItem> list) {
		context = c;
		itemsList = list;

		pref = c.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
	}

	public LcMan_ListAdapter(Context c, List<LcMan_ListItem> list, int m) {
		context = c;
		itemsList = list;

		mode = m;

		pref = c.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
	}

	public List<LcMan_ListItem> getList() {
		return this.itemsList;
	}

	public void setList(List<LcMan_ListItem> list) {
		itemsList = list;
	}

	@Override
	public int getCount() {
		return itemsList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LcMan_ListItem entry = itemsList.get(position);

		// A reused row keeps the text, icon and text color it showed before, and only the values
		// that are non-null below overwrite them.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (mode <= 1) {
				convertView = inflater.inflate(
						R.layout.lcman_listrow, null);
			}
			if (mode == 2) {
				convertView = inflater.inflate(
						R.layout.lcman_listrowextended, null);
			}
		}
		// The row view carries the entry it currently shows.
		convertView.setTag(entry);

		int skin = entry.skin;

		// Alternating stripe: skin 9 gets black and a dark gray, and other skins get two lighter
		// grays. For example, position 3 with skin 0 is odd and gets 0xFF383636.
		int color = 0;
		if (skin == 9) {
			if (position % 2 == 0) {
				color = 0xFF000000;
			} else {
				color = 0xFF302E2E;
			}
		} else {
			if (position % 2 == 0) {
				color = 0xFF282626;
			} else {
				color = 0xFF383636;
			}
		}

		int tsize = pref.getInt(LC_TEXTSIZE, 14);

		TextView tv1, tv2;
		ImageView iv;

		// icon and text
		String s = entry.getText();
		if (s != null) {
			tv1 = (TextView) convertView.findViewById(R.id.lclistrow_text);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tsize);
			tv1.setText(s);
			if (skin == 9) {
				// Gray text is set only for skin 9 and only outside the log-color mode.
				if (mode != 1 && mode != 3) {
					tv1.setTextColor(0xFF909090);
				}
			}
		}

		Drawable d = entry.getIcon();
		if (d != null) {
			iv = (ImageView) convertView
					.findViewById(R.id.lclistrow_icon);
			iv.setImageDrawable(d);
		}

		// for LogCat
		if (mode == 1 && s != null) {
			// In mode 1 the log level overrides the stripe color; an entry without text keeps the
			// stripe. Checks run V, D, I, W, E, F, and the first match wins. The chosen color is
			// also stored on the entry.
			if (s.contains("V/") || s.startsWith("V(") || s.contains(" V ")) {
				color = 0xFF004656;
			} else if (s.contains("D/") || s.startsWith("D(") || s.contains(" D ")) {
				color = 0xFF284656;
			} else if (s.contains("I/") || s.startsWith("I(") || s.contains(" I ")) {
				color = 0xFF285626;
			} else if (s.contains("W/") || s.startsWith("W(") || s.contains(" W ")) {
				color = 0xFF585626;
			} else if (s.contains("E/") || s.startsWith("E(") || s.contains(" E ")) {
				color = 0xFF583616;
			} else if (s.contains("F/") || s.startsWith("F(") || s.contains(" F ")) {
				color = 0xFF582626;
			} else {
				color = 0xFF383636;
			}
			entry.setBgcolor(color);
		}

		// text2 and icon2
		if (mode >= 2) {
			s = entry.getText2();
			if (s != null) {
				tv2 = (TextView) convertView.findViewById(R.id.lclistrow_text2);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tsize);
				tv2.setText(s);
				if (skin == 9) {
					if (mode != 3) {
						tv2.setTextColor(0xFF909090);
					}
				}
			}

			d = entry.getIcon2();
			if (d != null) {
				iv = (ImageView) convertView
						.findViewById(R.id.lclistrow_icon2);
				iv.setImageDrawable(d);
			}
		}

		// The background is set after the mode 1 check, so a log-level color replaces the stripe.
		convertView.setBackgroundColor(color);
		// Stores this row index on the entry at each bind.
		entry.setPosition(position);

		return convertView;
	}

}
