/*
 * An AlertDialog whose body is one inflated layout, adapted in the constructor to one of three
 * modes: a plain message, a visible progress element, or a focused text box with the keyboard
 * shown. The subtitle, message and secondary setters each find their view, make it visible if it
 * was gone and set the text, so unused parts stay hidden. setItems fills a container with tappable
 * rows separated by dividers. A finished tap on a row calls mListenerItem with the row index and
 * then dismisses the dialog.
 */
package scd.lcex;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomDialog extends AlertDialog {
	
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_PROGRESS = 1;
	public static final int MODE_INPUT = 2;
	
	/**
	 * Used after construction to build views and read the screen density.
	 */
	private Context mContext;
	private View mView;
	
	/**
	 * One of the MODE_ constants; any other value leaves the layout and keyboard setting as
	 * inflated.
	 */
	private int mMode;
	private int textColorSecondary;
	
	private CharSequence mSubtitle, mMessage, mTextbox, mSecondary;
	private TextView mSubtitleView, mMessageView, mSecondaryView;
	private EditText mTextboxView;
	
	// ------------------------------------------------------------------- ASPECT SETUP //

	public CustomDialog(Context context, int mode) {
		super(context);
		mContext = context;
		mMode = mode;
		// Get the theme colors
		TypedValue tv = new TypedValue();
		// With resolveRefs true, resourceId is set when the attribute points to a resource, and
		// data holds a raw color otherwise.
		context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, tv, true);
		// The secondary text color is read from the theme so item descriptions match it. Themes
		// give it as a color state list, whose default color is taken.
		textColorSecondary = (tv.resourceId != 0) ? ContextCompat.getColor(context, tv.resourceId) : tv.data;
		// Get the dialog view
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because setView attaches it as the dialog's content.
		mView = inflater.inflate(R.layout.custom_dialog_view, null);
		// Adapt dialog on mode
		switch (mMode) {
		case MODE_DEFAULT:
			// Keeps the keyboard hidden, since this mode has no text entry.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			break;
		case MODE_PROGRESS: {
			mView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} break;
		case MODE_INPUT:
			mView.findViewById(R.id.textbox).setVisibility(View.VISIBLE);
			// Focus goes to the text box so typed text lands there when the keyboard opens.
			mView.findViewById(R.id.textbox).requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		}
		// Set the main view
		setView(mView);
	}

	// ----------------------------------------------------------------- UTILITIES //

	public int dip(int dip) {
		// Truncates toward zero; e.g. 24 dp at density 2.625 gives 63 pixels.
		float scale = mContext.getResources().getDisplayMetrics().density;
		return (int)(dip * scale);
	}

	// -------------------------------------------------------------------- TEXTS //

	public TextView getMessageTextView() {
		// Null until setMessage has run, since the field is only filled there.
		return mMessageView;
	}
	
	public void setSubtitle(CharSequence subtitle) {
		mSubtitle = subtitle;
		// Looked up on each call; if the layout lacks the view, the text is still stored but not
		// shown.
		mSubtitleView = (TextView)mView.findViewById(R.id.subtitle);
		if (mSubtitleView != null) {
			if (mSubtitleView.getVisibility() == View.GONE)
				mSubtitleView.setVisibility(View.VISIBLE);
			mSubtitleView.setText(mSubtitle);
		}
	}

	@Override
	public void setMessage(CharSequence message) {
		mMessage = message;
		mMessageView = (TextView)mView.findViewById(R.id.message);
		if (mMessageView != null) {
			if (mMessageView.getVisibility() == View.GONE)
				mMessageView.setVisibility(View.VISIBLE);
			mMessageView.setText(mMessage);
		}
	}
	
	public void setSecondary(CharSequence message) {
		mSecondary = message;
		mSecondaryView = (TextView)mView.findViewById(R.id.secondary);
		if (mSecondaryView != null) {
			if (mSecondaryView.getVisibility() == View.GONE)
				mSecondaryView.setVisibility(View.VISIBLE);
			mSecondaryView.setText(mSecondary);
		}
	}

	// ------------------------------------------------------------------ TEXTBOX //

	public String getTextbox() {
		mTextboxView = (EditText)mView.findViewById(R.id.textbox);
		// Returns an empty string when the layout has no text box.
		return (mTextboxView == null) ? "" : mTextboxView.getText().toString();
	}

	public void setTextbox(CharSequence textbox) {
		mTextbox = textbox;
		mTextboxView = (EditText)mView.findViewById(R.id.textbox);
		if (mTextboxView != null)
			mTextboxView.setText(mTextbox);
	}

	// ------------------------------------------------------------------ SELECTOR //

	private LinearLayout[] items;
	public DialogInterface.OnClickListener mListenerItem;

	public void setItems(String[] entries, String[] descriptions, DialogInterface.OnClickListener listener) {
		// The array is replaced on each call, but rows added earlier stay in the container, so a
		// second call appends to them.
		items = new LinearLayout[entries.length];
		mListenerItem = listener;

		int mHorizontalPadding = dip(24);
		int mVerticalPadding = dip(10);

		// Get the container view
		LinearLayout mContainerView = (LinearLayout) mView.findViewById(R.id.layoutcontainer);
		mContainerView.setVisibility(View.VISIBLE);
		// No bottom padding; each row's own vertical padding spaces the last row from the edge.
		mContainerView.setPadding(mHorizontalPadding, mVerticalPadding, mHorizontalPadding, 0);
		
		for (int i = 0; i < entries.length; i++) {
			// Create a layout for each item
			items[i] = new LinearLayout(mContext);
			items[i].setOrientation(LinearLayout.VERTICAL);
			items[i].setGravity(Gravity.CENTER);
			items[i].setPadding(0, mVerticalPadding, 0, mVerticalPadding);
			// The tag is the row index handed to the listener as its which argument.
			items[i].setTag(Integer.valueOf(i));
			
			// Check for text title
			TextView mItemText = new TextView(mContext);
			mItemText.setBackgroundColor(Color.TRANSPARENT);
			mItemText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mItemText.setText(entries[i]);
			
			items[i].addView(mItemText, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			
			// Check for text description
			if (descriptions != null) {
				// Descriptions may be null, shorter than entries, or hold nulls; such rows show
				// only the title.
				if (descriptions.length > i && descriptions[i] != null) {
					TextView mDescriptionText = new TextView(mContext);
					mDescriptionText.setBackgroundColor(Color.TRANSPARENT);
					mDescriptionText.setTextColor(textColorSecondary);
					mDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					mDescriptionText.setText(descriptions[i]);
					items[i].addView(mDescriptionText, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				}
			}
			
			items[i].setOnTouchListener(itemListener);
			
			mContainerView.addView(items[i], FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			
			// Dividers go only between rows, so three entries get two.
			if (i < entries.length - 1) {
				View divider = new View(mContext);
				divider.setBackgroundColor(0xb0b0b0b0);
				// A translucent grey line one dp tall.
				mContainerView.addView(divider, FrameLayout.LayoutParams.MATCH_PARENT, dip(1));
			}
		}
	}

	private View.OnTouchListener itemListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // Finger down
				// Translucent grey highlight while the finger is down.
				v.setBackgroundColor(0x50B0B0B0);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) { // Finger drag
				Rect hitRect = new Rect();
				v.getDrawingRect(hitRect);
				// For an unscrolled row, the drawing rect covers 0 to width by 0 to height, the
				// frame of getX and getY, so this detects the finger leaving the row.
				if (!hitRect.contains((int)event.getX(), (int)event.getY())) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) { // Finger up
				v.setBackgroundColor(Color.TRANSPARENT);
				Rect hitRect = new Rect();
				v.getDrawingRect(hitRect);
				// Only a lift inside the row selects it; the listener runs before the dialog is
				// dismissed.
				if (hitRect.contains((int)event.getX(), (int)event.getY())) {
					int itemIndex = (int)v.getTag();
					mListenerItem.onClick(CustomDialog.this, itemIndex);
					CustomDialog.this.dismiss();
				}
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			// Returning true claims the gesture, so move and up events keep arriving here.
			return true;
		}
	};

}
