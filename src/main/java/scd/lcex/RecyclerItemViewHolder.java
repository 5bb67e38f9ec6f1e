/*
 * Caches an item view with its image, primary and secondary text views, so a RecyclerView adapter
 * can bind items without repeated lookups. newInstance finds the child views by id, and the
 * setters change their content, text size, visibility and background.
 */
package scd.lcex;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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

    /**
     * The layout must contain views with ids iv_item, tv_item and tv_item_secondary of these
     * types; findViewById returns null for a missing id, and the matching setter would then throw.
     */
    public static RecyclerItemViewHolder newInstance(View view)
    {
        ImageView ivItem = (ImageView)view.findViewById(R.id.iv_item);
        TextView tvItem = (TextView)view.findViewById(R.id.tv_item);
        TextView tvItemSecondary = (TextView)view.findViewById(R.id.tv_item_secondary);

        return new RecyclerItemViewHolder(view, ivItem, tvItem, tvItemSecondary);
    }

    /**
     * A null image or text hides that view, and a non-null value shows it again, so a recycled
     * holder shows what its new item has.
     */
    public void setItemImage(Drawable image)
    {
        mImageView.setImageDrawable(image);
        mImageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Unlike the Drawable overload this leaves visibility alone, so an image hidden by a null
     * Drawable stays hidden.
     */
    public void setItemImage(int imageResId)
    {
        mImageView.setImageResource(imageResId);
    }

    public void setItemText(CharSequence text)
    {
        mTextView.setText(text);
        mTextView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Size is in density-independent pixels, so a value of 16 looks the same on any screen
     * density.
     */
    public void setItemTextSize(int dip)
    {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
    }
    
    public void setItemTextSecondary(CharSequence text)
    {
        mTextViewSecondary.setText(text);
        mTextViewSecondary.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
    
    public void setItemTextSecondarySize(int dip)
    {
        mTextViewSecondary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
    }
    
    /**
     * Takes a drawable resource id; setViewBackgroundColor takes a color value instead.
     */
    public void setViewBackground(int drawableResId)
    {
        mView.setBackgroundResource(drawableResId);
    }

    public void setViewBackgroundColor(int color)
    {
        mView.setBackgroundColor(color);
    }
}
