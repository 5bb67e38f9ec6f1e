/*
 * Feeds RecyclerView rows from the list given to the constructor, inflating one row layout per
 * holder and filling it with an icon, a main text and a secondary text. The list is read directly,
 * so changes to it show only after the caller notifies the adapter.
 */
package scd.lcex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public class FragmentPerapp_RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<FragmentPerapp_RecyclerItem> itemList;
    private final Context context;

    public FragmentPerapp_RecyclerAdapter(Context context, List<FragmentPerapp_RecyclerItem> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params resolve.
        View listRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_perapp, parent, false);
        return RecyclerItemViewHolder.newInstance(listRowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every field is set, so a recycled holder keeps nothing of the previous row; a null field
        // hides its view.
        RecyclerItemViewHolder viewHolder = (RecyclerItemViewHolder) holder;
        FragmentPerapp_RecyclerItem listItem = itemList.get(position);

        // RecyclerView Item
        viewHolder.setItemImage(listItem.getIcon());
        viewHolder.setItemText(listItem.getText());
        viewHolder.setItemTextSecondary(listItem.getDesc());

    }


    @Override
    public int getItemCount() {
        // A null list yields an empty view instead of an exception.
        return (null == itemList ? 0 : itemList.size());
    }

    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

}
