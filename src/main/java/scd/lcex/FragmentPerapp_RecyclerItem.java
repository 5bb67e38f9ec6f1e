/*
 * Carries one row's label, description and icon, fixed at construction, plus a tag that the owner
 * can set and read back later, for example to learn which entry was tapped.
 */
package scd.lcex;

import android.graphics.drawable.Drawable;

/**
 * A row of FragmentPerapp_RecyclerAdapter: a text, its description and icon, and a tag object
 * that the owner reads back on a tap.
 */
public class FragmentPerapp_RecyclerItem {

	private final String text;
	private final String desc;
	private final Drawable icon;
	/**
	 * The only mutable field: it stays null until setTag is called.
	 */
	private Object tag;

	public FragmentPerapp_RecyclerItem(String text, String desc, Drawable icon) {
		this.text = text;
		this.desc = desc;
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public String getDesc() {
		return desc;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
