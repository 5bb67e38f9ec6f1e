package scd.lcex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Holds the caller's list by reference. Rows change only after the owner modifies that list and
 * notifies.
 */
public class FragmentPerapp_RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<FragmentPerapp_RecyclerItem> itemList;
    private final Context context;

    public FragmentPerapp_RecyclerAdapter(Context context, List<FragmentPerapp_RecyclerItem> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listRowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_perapp, parent, false);
        return RecyclerItemViewHolder.newInstance(listRowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Null fields are skipped, so a recycled holder keeps whatever the previous row set for
        // that field.
        RecyclerItemViewHolder viewHolder = (RecyclerItemViewHolder) holder;
        FragmentPerapp_RecyclerItem listItem = itemList.get(position);

        // RecyclerView Item
        if (listItem.getIcon() != null) viewHolder.setItemImage(listItem.getIcon());
        if (listItem.getText() != null) viewHolder.setItemText(listItem.getText());
        if (listItem.getDesc() != null) viewHolder.setItemTextSecondary(listItem.getDesc());

    }


    @Override
    public int getItemCount() {
        return (null == itemList ? 0 : itemList.size());
    }

    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an item's id changes when rows before it are inserted.
        return i;
    }

}
