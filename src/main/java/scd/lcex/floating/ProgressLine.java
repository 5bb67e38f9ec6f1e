/*
 * Draws a horizontal bar in a fixed light blue, filled from the left edge to the given percentage
 * of the view's width. setPercentage stores the value and invalidates the view, so onDraw repaints
 * the bar at its new length.
 */
package scd.lcex.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressLine extends View {

	private Paint mBgPaint;
	private int mPercentage = 0;
	private int mBgColor = 0xFF6FDFFF;

	public ProgressLine(Context context) {
		super(context);
		initialize();
	}

	public ProgressLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	private void initialize() {
		mBgPaint = new Paint();
		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(mBgColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mPercentage > 0) {
			// Multiplies the width per percent by the percentage: a width of 400 and 25 give a
			// 100-pixel bar, and zero or a negative value draws nothing.
			float stopX = (getWidth() / 100f) * mPercentage;
			float stopY = getHeight();
			canvas.drawRect(0, 0, stopX, stopY, mBgPaint);
		}
	}

	public void setPercentage(int percentage) {
		this.mPercentage = percentage;
		invalidate();
	}

}
