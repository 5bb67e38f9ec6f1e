/*
 * A borderless dialog on the Panel theme that shows an inflated progress layout over a half-dimmed
 * screen, with setMessage filling its message text. The view is inflated in the constructor, so
 * setMessage and getRootView work before show; onCreate then sets it as the content.
 */
package scd.lcex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class CustomProgress extends Dialog {
	
	private Context mContext;
	private View mView;
	
	private CharSequence mMessage;
	private TextView mMessageView;
	
	// ----------------------------------------------------------- ASPECT SETUP //

	public CustomProgress(Context context) {
		super(context, android.R.style.Theme_Panel);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.custom_progress_view, null);
		// Must come before content is added, which happens later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 0.5 dims what lies behind to half brightness, and FLAG_DIM_BEHIND turns the dimming on.
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(mView);
		super.onCreate(savedInstanceState);
	}

	// ----------------------------------------------------------------- VIEWS //

	public View getRootView() {
		return mView;
	}

	public void setMessage(CharSequence message) {
		mMessage = message;
		mMessageView = (TextView)mView.findViewById(R.id.message);
		// If the layout has no message view, the text is stored but not shown.
		if (mMessageView != null)
			mMessageView.setText(mMessage);
	}

}
