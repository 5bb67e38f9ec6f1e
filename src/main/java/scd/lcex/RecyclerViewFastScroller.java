/*
 * A touch strip that scrolls a RecyclerView to the item matching the finger's vertical position,
 * with an optional bar and sliding indicator and a Handler-driven fade. A touch becomes a progress
 * between 0 and 1 through calculateScrollProgress(MotionEvent), then an adapter position for
 * scrollToPosition. The scroll listener and onLayout go the other way, turning the list's position
 * into progress and then into the indicator's Y. setRecyclerView must be called before the first
 * touch, and the list needs a LinearLayoutManager.
 */
package scd.lcex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class RecyclerViewFastScroller extends FrameLayout
{
    private RecyclerView mRecyclerView;
    private int barColor = 0x20000000;
    private int indicatorColor = 0x80808080;
    /**
     * In dp; the constructor multiplies it by the screen density.
     */
    private int indicatorHeight = 32;
    private View mBar = null;
    private View mIndicator = null;
    /**
     * The bar and indicator exist only when this is true; otherwise the scroll range comes from
     * the RecyclerView's own bounds.
     */
    private boolean showIndicator = false;
    protected RecyclerView.OnScrollListener mOnScrollListener;
    /**
     * Current opacity, stepped by mHandler toward 1 for what 1 and toward 0 for what 0.
     */
    private float mAlphaRate;
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Applies the current rate, then moves it a fifth of the way to the target; fading in
            // from 0.5 it goes 0.6, 0.68, 0.744 and so on.
            setAlpha(mAlphaRate);

            if (msg.what == 1)
            {
                mAlphaRate = (float)(mAlphaRate + (1 - mAlphaRate) * 0.2);

                // Within 0.1 of the target the rate snaps to it and the chain stops; otherwise
                // pending messages of the same kind are dropped and one more is queued 10 ms
                // later, so one step chain runs per direction.
                if (mAlphaRate > 0.9)
                {
                    mAlphaRate = 1;
                    return;
                }
            }
            else if (msg.what == 0)
            {
                mAlphaRate = (float)(mAlphaRate - mAlphaRate * 0.2);

                if (mAlphaRate < 0.1)
                {
                    mAlphaRate = 0;
                    return;
                }
            }

            mHandler.removeMessages(msg.what);
            fade(msg.what, 10);
        }
    };

    public RecyclerViewFastScroller(Context context)
    {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        if (showIndicator)
        {
            mBar = new View(context);
            mBar.setBackgroundColor(barColor);
            mIndicator = new View(context);
            mIndicator.setBackgroundColor(indicatorColor);
            float density = context.getResources().getDisplayMetrics().density;
            addView(mBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(mIndicator, LayoutParams.MATCH_PARENT, (int)(indicatorHeight * density));
        }

        // Every touch on this view is handed to FastScrollerTouchListener.
        setOnTouchListener(new FastScrollerTouchListener(this));
    }

    public void setRecyclerView(RecyclerView recyclerView)
    {
        mRecyclerView = recyclerView;
    }

    public void scrollTo(float scrollProgress, boolean fromTouch)
    {
        int position = getPositionFromScrollProgress(scrollProgress);
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * Progress times item count: 0.5 of 200 items gives position 100. Progress 1 gives the last
     * item.
     */
    private int getPositionFromScrollProgress(float scrollProgress)
    {
        int itemCount = mRecyclerView.getAdapter().getItemCount();

        return Math.min((int)(itemCount * scrollProgress), itemCount - 1);
    }

    public RecyclerView.OnScrollListener getOnScrollListener()
    {
        if (mOnScrollListener == null)
        {
            mOnScrollListener = new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    if (showIndicator)
                    {
                        float scrollProgress = calculateScrollProgress(recyclerView);
                        moveIndicatorToPosition(scrollProgress);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            };
        }

        return mOnScrollListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (mRecyclerView != null && showIndicator)
        {
            float scrollProgress = calculateScrollProgress(mRecyclerView);
            moveIndicatorToPosition(scrollProgress);
        }
    }
    
    /**
     * Assumes every item has the height of the first attached child. With 100 items of 100 px in a
     * 1000 px list there are 10 per window and 90 scrollable sections; the first section's last
     * fully visible index is 9, so a last fully visible position of 54 gives section 45 and
     * progress 0.5.
     */
    public float calculateScrollProgress(RecyclerView recyclerView)
    {
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        int lastFullyVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
        View visibleChild = recyclerView.getChildAt(0);
        float scrollProgress;

        // With no attached child, such as an empty list, progress is 0.
        if (visibleChild == null)
            scrollProgress = 0;
        else
        {
            RecyclerView.ViewHolder visibleViewHolder = recyclerView.getChildViewHolder(visibleChild);
            int itemHeight = visibleViewHolder.itemView.getHeight();
            int recyclerHeight = recyclerView.getHeight();
            int itemsInWindow = (recyclerHeight / itemHeight);
            int numItemsInList = recyclerView.getAdapter().getItemCount();
            int numScrollableSectionsInList = numItemsInList - itemsInWindow;  // another whole number.

            int indexOfLastFullyVisibleItemInFirstSection = numItemsInList - numScrollableSectionsInList - 1;
            int currentSection = lastFullyVisiblePosition - indexOfLastFullyVisibleItemInFirstSection;
            scrollProgress = (float)currentSection / numScrollableSectionsInList;
        }

        return scrollProgress;
    }
    
    /**
     * Range ends are Y positions; with the indicator, the maximum leaves room for the indicator's
     * own height so it stays inside the bar.
     */
    public float getMinScrollY()
    {
        return showIndicator ? mBar.getY() : mRecyclerView.getY();
    }

    public float getMaxScrollY()
    {
        return showIndicator ? (mBar.getY() + mBar.getHeight() - mIndicator.getHeight())
                             : (mRecyclerView.getY() + mRecyclerView.getHeight());
    }

    // Touch Related Methods
    public float calculateScrollProgress(MotionEvent event)
    {
        float minScrollY = getMinScrollY();
        float maxScrollY = getMaxScrollY();
        float scrollProgress;
        float y = event.getY();

        // Touches above or below the range clamp to 0 or 1; in between progress is linear, so with
        // a range of 0 to 1000 a touch at y 250 gives 0.25, which is item 50 of 200.
        if (y <= minScrollY)
            scrollProgress = 0;
        else if (y >= maxScrollY)
            scrollProgress = 1;
        else
            scrollProgress = (y - minScrollY) / (maxScrollY - minScrollY);

        return scrollProgress;
    }
    
    public float getYPositionFromScrollProgress(float scrollProgress)
    {
        float minScrollY = getMinScrollY();
        float maxScrollY = getMaxScrollY();

        // Clamped to the range, so a progress outside 0 to 1 still keeps the indicator inside it.
        return Math.max(minScrollY, Math.min(minScrollY + scrollProgress * (maxScrollY - minScrollY), maxScrollY));
    }

    public void moveIndicatorToPosition(float scrollProgress)
    {
        mIndicator.setY(getYPositionFromScrollProgress(scrollProgress));
    }
    
    /**
     * Sets the rate to 1 before queuing, so the first message applies full opacity and ends the
     * chain at once.
     */
    public void show()
    {
    	mAlphaRate = 1;
    	
        fade(1, 0);
    }
    
    /**
     * Likewise sets 0 first, so after 1000 ms the view becomes fully transparent in one step.
     */
    public void hide()
    {
    	mAlphaRate = 0;
    	
        fade(0, 1000);
    }
    
    /**
     * Uses uptime, the clock Handler schedules by, so the delay counts in milliseconds from now.
     */
    public void fade(int mode, long delay)
    {
        mHandler.sendEmptyMessageAtTime(mode, SystemClock.uptimeMillis() + delay);
    }

    class FastScrollerTouchListener implements View.OnTouchListener
    {
        private final RecyclerViewFastScroller mFastScroller;

        public FastScrollerTouchListener(RecyclerViewFastScroller fastScroller)
        {
            mFastScroller = fastScroller;
        }

        /**
         * Handles down, move and up alike and always consumes the event, so the list follows the
         * finger for the whole gesture.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            float scrollProgress = mFastScroller.calculateScrollProgress(event);
            mFastScroller.scrollTo(scrollProgress, true);

            if (showIndicator)
                mFastScroller.moveIndicatorToPosition(scrollProgress);

            return true;
        }
    }
}
