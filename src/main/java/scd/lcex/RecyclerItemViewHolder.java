package scd.lcex;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the item view and three child views, looked up by id in newInstance.
 */
public class RecyclerItemViewHolder extends RecyclerView.ViewHolder
{
    private final View mView;
    private final ImageView mImageView;
    private final TextView mTextView;
    private final TextView mTextViewSecondary;

    public RecyclerItemViewHolder(View view, ImageView ivItem, TextView tvItem, TextView tvItemSecondary)
    {
        super(view);
        
        mView = view;
        mImageView = ivItem;
        mTextView = tvItem;
        mTextViewSecondary = tvItemSecondary;
    }

    public static RecyclerItemViewHolder newInstance(View view)
    {
        ImageView ivItem = (ImageView)view.findViewById(R.id.iv_item);
        TextView tvItem = (TextView)view.findViewById(R.id.tv_item);
        TextView tvItemSecondary = (TextView)view.findViewById(R.id.tv_item_secondary);

        return new RecyclerItemViewHolder(view, ivItem, tvItem, tvItemSecondary);
    }

    /**
     * A null image or text hides that view, but a non-null value does not make it visible again. A
     * recycled holder therefore stays hidden once it has been hidden.
     */
    public void setItemImage(Drawable image)
    {
        mImageView.setImageDrawable(image);
        
        if (image == null)
            mImageView.setVisibility(View.GONE);
    }
    
    public void setItemImage(int imageResId)
    {
        mImageView.setImageResource(imageResId);
    }

    public void setItemText(CharSequence text)
    {
        mTextView.setText(text);
        
        if (text == null)
            mTextView.setVisibility(View.GONE);
    }
    
    /**
     * The size is in dp, so the pixel size scales with display density.
     */
    public void setItemTextSize(int dip)
    {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
    }
    
    public void setItemTextSecondary(CharSequence text)
    {
        mTextViewSecondary.setText(text);
        
        if (text == null)
            mTextViewSecondary.setVisibility(View.GONE);
    }
    
    public void setItemTextSecondarySize(int dip)
    {
        mTextViewSecondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
    }
    
    public void setViewBackground(int drawableResId)
    {
        mView.setBackgroundResource(drawableResId);
    }

    public void setViewBackgroundColor(int color)
    {
        mView.setBackgroundColor(color);
    }
}
