/*
 * Holds one line of log text, fixed at construction and read back through its single getter.
 */
package scd.lcex;

/**
 * One line of log text, as FragmentLogcat_RecyclerAdapter shows it.
 */
public class FragmentLogcat_RecyclerItem {

	private final String text;

	public FragmentLogcat_RecyclerItem(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
