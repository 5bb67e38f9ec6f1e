/*
 * Listens to the touches a RecyclerView passes through, feeds each one to a GestureDetector, and
 * when the detector reports a single tap over a row, calls the listener with that row's view and
 * adapter position. It never takes the touch stream, so scrolling and the rows' own clicks keep
 * working.
 */
package scd.lcex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on a row of the RecyclerView it is added to, with the row's adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private final OnItemClickListener mListener;
	private GestureDetector mGestureDetector;

	/**
	 * The context may be null, as in a fragment's field initializer: the tap detector is then made
	 * from the RecyclerView's own context on its first touch.
	 */
	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		mListener = listener;
		// With a null context the detector stays null until onInterceptTouchEvent builds it.
		if (context != null)
			mGestureDetector = newGestureDetector(context);
	}

	private static GestureDetector newGestureDetector(Context context) {
		return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Returning true makes the detector's onTouchEvent report true on the up event
				// that completes a single tap.
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		if (mGestureDetector == null)
			mGestureDetector = newGestureDetector(view.getContext());
		View child = view.findChildViewUnder(e.getX(), e.getY());
		// Every event goes to the detector, even those outside any row, so it sees each down
		// before its up.
		boolean tap = mGestureDetector.onTouchEvent(e);
		// A tap that ends over empty space, where no child is found, is ignored.
		if (child != null && tap)
			mListener.onItemClick(child, view.getChildAdapterPosition(child));
		// False means the RecyclerView keeps handling the touch itself, so onTouchEvent here is
		// never called.
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
