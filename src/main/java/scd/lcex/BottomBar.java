/*
 * A row of tappable buttons built in code, each a vertical LinearLayout holding an icon, a label,
 * or both. Every added button is tagged with its position in mButtons. That index is how callers
 * later disable a button or swap its icon or label, and how taps are reported to the
 * OnItemClickListener. One shared touch listener paints the pressed color while a finger is down
 * and reports a click only when the finger lifts inside the button. resetBottomBar clears the
 * views and the list together, so indexes restart at zero.
 */
package scd.lcex;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BottomBar extends LinearLayout {
	
	/**
	 * Used to build child views and read resources in the context the bar was created with.
	 */
	private Context mContext;
	
	/**
	 * Bar height in pixels; buttons are this tall and icons are sized from it.
	 */
	private int mSize;
	private int mTextColor;
	private int mPressedColor;
	/**
	 * Buttons in the order added; a button's index here equals the Integer tag it gets in
	 * addButton.
	 */
	private ArrayList<LinearLayout> mButtons = new ArrayList<>();

	/**
	 * The touch listener calls this on each completed tap without testing it, so it has to be set
	 * before buttons can be tapped.
	 */
	public OnItemClickListener mItemClickListener;
	public interface OnItemClickListener { void onItemClick(View v, int index); }
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) { mItemClickListener = onItemClickListener; }

	// ------------------------------------------------------------------------
	// ASPECT SETUP
	// ------------------------------------------------------------------------

	public BottomBar(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public BottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BottomBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mContext = context;
		init();
	}

	/**
	 * Every constructor ends here, so size and colors are ready before any addButton call.
	 */
	private void init() {
		// getDimension returns pixels for the current density; the cast drops any fraction.
		mSize = (int)getResources().getDimension(R.dimen.bottom_bar_height);
		mTextColor = rColor(R.color.color_text_primary_light);
		mPressedColor = rColor(R.color.color_accent_red);
	}

	// ------------------------------------------------------------------------
	// BUILD NAVIGATION BAR
	// ------------------------------------------------------------------------

	// RESET -------------------------------------------------------------------

	public void resetBottomBar() {
		// The list is cleared with the views, so the next button added gets tag 0 again.
		removeAllViews();
		mButtons.clear();
	}

	// ADD BUTTONS -------------------------------------------------------------

	public void addButton(Drawable aIcon, String aLabel) {
		// 4 dp of padding on every side; at density 2.0 that is 8 pixels.
		int mPadding = dipToPix(4);
		// Main layout
		LinearLayout mLayout = new LinearLayout(mContext);
		LayoutParams mParams;
		mParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mSize);
		// Every button gets the same weight, so spare space is split evenly among them.
		mParams.weight = 0.5f;
		mLayout.setLayoutParams(mParams);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
		// Image layout
		ImageView mImage = new ImageView(mContext);
		// With a label below it, the icon takes half the bar height so both fit.
		mParams = new LayoutParams(mSize/2, mSize/2);
		mImage.setLayoutParams(mParams);
		mImage.setImageDrawable(aIcon);
		// Text layout
		TextView mText = new TextView(mContext);
		mParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mText.setLayoutParams(mParams);
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		mText.setTextColor(mTextColor);
		mText.setText(aLabel);
		// Finish
		mLayout.addView(mImage);
		mLayout.addView(mText);
		mLayout.setOnTouchListener(buttonTouchListener);
		// The tag is the index the button is about to take in mButtons, read back as the click
		// index; e.g. the third button added gets tag 2.
		mLayout.setTag(Integer.valueOf(mButtons.size()));
		mButtons.add(mLayout);
		addView(mLayout);
		invalidate();
	}

	public void addButton(Drawable aIcon) {
		int mPadding = dipToPix(4);
		// Main layout
		LinearLayout mLayout = new LinearLayout(mContext);
		LayoutParams mParams;
		mParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mSize);
		mParams.weight = 0.5f;
		mLayout.setLayoutParams(mParams);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
		// Image layout
		ImageView mImage = new ImageView(mContext);
		// Without a label, the icon takes the full bar height.
		mParams = new LayoutParams(mSize, mSize);
		mImage.setLayoutParams(mParams);
		mImage.setImageDrawable(aIcon);
		// Finish
		mLayout.addView(mImage);
		mLayout.setOnTouchListener(buttonTouchListener);
		mLayout.setTag(Integer.valueOf(mButtons.size()));
		mButtons.add(mLayout);
		addView(mLayout);
		invalidate();
	}

	public void addButton(String aLabel) {
		int mPadding = dipToPix(4);
		// Main layout
		LinearLayout mLayout = new LinearLayout(mContext);
		LayoutParams mParams;
		mParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mSize);
		mParams.weight = 0.5f;
		mLayout.setLayoutParams(mParams);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setPadding(mPadding, mPadding, mPadding, mPadding);
		// Text layout
		TextView mText = new TextView(mContext);
		mParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mText.setLayoutParams(mParams);
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		// Text-only buttons use larger text, 18 dp against 12, and show the label upper-cased.
		mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		mText.setTextColor(mTextColor);
		mText.setText(aLabel.toUpperCase());
		// Finish
		mLayout.addView(mText);
		mLayout.setOnTouchListener(buttonTouchListener);
		mLayout.setTag(Integer.valueOf(mButtons.size()));
		mButtons.add(mLayout);
		addView(mLayout);
		invalidate();
	}
	
	// ------------------------------------------------------------------------
	// BUTTON ASPECT
	// ------------------------------------------------------------------------
	
	private LinearLayout getButton(int aButtonIndex) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
		return mButtons.get(aButtonIndex);
	}
	
	public void setButtonDisabled(int aButtonIndex) {
		LinearLayout mLayout = getButton(aButtonIndex);
		// A disabled view does not pass touches to its OnTouchListener, so the button stops
		// highlighting and reporting clicks.
		mLayout.setEnabled(false);
		int mChildCount = mLayout.getChildCount();
		for (int i = 0; i < mChildCount; i++) {
			View mChild = mLayout.getChildAt(i);
			if (mChild instanceof ImageView) {
				// setImageAlpha takes 0 to 255 and exists from Jelly Bean on; older versions fade
				// the whole view with a 0 to 1 alpha, 96/255 being about 0.38.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					((ImageView)mChild).setImageAlpha(0x60);
				} else {
					mChild.setAlpha(0x60 / 255f);
				}
				mLayout.invalidate();
			}
			// The label keeps the RGB of mTextColor and gets alpha 0x60, e.g. 0xFF212121 becomes
			// 0x60212121, matching the icon's fade.
			if (mChild instanceof TextView) {
				((TextView)mChild).setTextColor((mTextColor & 0x00ffffff) | 0x60000000);
				mLayout.invalidate();
			}
		}
	}
	
	public void changeButtonIcon(int aButtonIndex, Drawable aIcon) {
		LinearLayout mLayout = getButton(aButtonIndex);
		int mChildCount = mLayout.getChildCount();
		for (int i = 0; i < mChildCount; i++) {
			View mChild = mLayout.getChildAt(i);
			// Only the first ImageView is changed; a text-only button has none and is left as it
			// is.
			if (mChild instanceof ImageView) {
				((ImageView)mChild).setImageDrawable(aIcon);
				mLayout.invalidate();
				break;
			}
		}
	}
	
	public void changeButtonLabel(int aButtonIndex, String aLabel) {
		LinearLayout mLayout = getButton(aButtonIndex);
		int mChildCount = mLayout.getChildCount();
		for (int i = 0; i < mChildCount; i++) {
			View mChild = mLayout.getChildAt(i);
			// The label is set as given, not upper-cased as in addButton(String); an icon-only
			// button has no TextView and is left unchanged.
			if (mChild instanceof TextView) {
				((TextView)mChild).setText(aLabel);
				mLayout.invalidate();
				break;
			}
		}
	}
	
	// ------------------------------------------------------------------------
	// TOUCH LISTENER
	// ------------------------------------------------------------------------
	
	private OnTouchListener buttonTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true below claims the gesture, so this listener keeps getting the move and
			// up events that follow.
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // Finger down
				v.setBackgroundColor(mPressedColor);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) { // Finger drag
				// For an unscrolled view, getDrawingRect spans 0 to width by 0 to height, the same
				// frame as event.getX and getY, so this tests whether the finger is still over the
				// button.
				Rect hitRect = new Rect();
				v.getDrawingRect(hitRect);
				if (!hitRect.contains((int)event.getX(), (int)event.getY())) {
					// Moving back inside does not restore the highlight, but lifting inside still
					// counts as a click.
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) { // Finger up
				v.setBackgroundColor(Color.TRANSPARENT);
				Rect hitRect = new Rect();
				v.getDrawingRect(hitRect);
				if (hitRect.contains((int)event.getX(), (int)event.getY())) {
					// The tag holds an Integer, unboxed here to the button's index.
					int mButtonIndex = (int)v.getTag();
					mItemClickListener.onItemClick(v, mButtonIndex);
				}
			} else {
				// Any other action, such as a cancel, only clears the highlight.
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			return true;
		}
	};

	// ------------------------------------------------------------------------
	// UTILITIES
	// ------------------------------------------------------------------------

	// GET COLOR ---------------------------------------------------------------

	private int rColor(int aColorId) {
		// Goes through ContextCompat so the same call works on every supported API level.
		return ContextCompat.getColor(mContext, aColorId);
	}

	// DIP TO PIX --------------------------------------------------------------

	private int dipToPix(int aDip) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		// Truncates toward zero; at density 1.5, 4 dp gives 6 pixels and 3 dp gives 4.
		return (int) (aDip * scale);
	}

}
