/*
 * Holds one row of the floating list: the main text and icon and a skin value from construction, a
 * second text and icon that are read by getters only, and a background colour and position that
 * the adapter records.
 */
package scd.lcex.floating;

import android.graphics.drawable.Drawable;

/**
 * A row of LcMan_ListAdapter. text2 and icon2 feed the two-line mode; the adapter stores the
 * background colour and the position it last drew the row with.
 */
public class LcMan_ListItem {

	/**
	 * Public and mutable, unlike the other fields, which go through methods.
	 */
	public int skin;
	private String text;
	private Drawable icon;
	private String text2;
	private Drawable icon2;
	private int bgcolor;
	/**
	 * Written only through setPosition; no getter returns it here.
	 */
	private int position;

	public LcMan_ListItem(String text, Drawable icon, int skin) {
		this.text = text;
		this.icon = icon;
		this.skin = skin;
	}

	public String getText() {
		return text;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getText2() {
		return text2;
	}

	public Drawable getIcon2() {
		return icon2;
	}

	public void setBgcolor(int bgcolor) {
		this.bgcolor = bgcolor;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
