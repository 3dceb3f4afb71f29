/*
 * Shows a list of arbitrary items as rows, each built around an EditBoxSelect, and leaves all
 * item-specific work to a SelectEditListener. Binding hands each row's edit box and item to the
 * listener to fill in. A row click asks the listener to select the item, and the icon button
 * reports the item with its current index. Long-press drags are passed on through the
 * ItemTouchAdapter calls, and swipes stay off.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;

import java.util.ArrayList;

public class SelectEditAdapter extends RecyclerView.Adapter<SelectEditAdapter.SelectEditViewHolder>
implements ItemTouchAdapter{
    private LayoutInflater inflater;
    private ArrayList<?> items;
    private SelectEditListener listener;

    /**
     * Starts with an empty list, so the adapter shows no rows until setItems supplies one.
     */
    SelectEditAdapter(Context context, SelectEditListener listener) {
        this(context, new ArrayList<Object>(), listener);
    }

    SelectEditAdapter(Context context, ArrayList<?> items, SelectEditListener listener) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public SelectEditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_select_edit, parent, false);
        return new SelectEditViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectEditViewHolder holder, int position) {
        // A position outside the list leaves the recycled row as it was.
        if(position >= 0 && position < items.size()) {
            final Object item = items.get(position);
            // This is set again on every bind, because a successful selection removes the row's
            // click listener.
            holder.view.setOnClickListener(holder);
            holder.item = item;
            final EditBoxSelect editBox = holder.editBox;
            editBox.text.setVisibility(View.VISIBLE);
            holder.editBox.iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up when the button is clicked, not taken from the bind
                    // position, so it stays right after drags reorder the list. indexOf matches by
                    // equals, so equal items all report the first match.
                    int pos = items.indexOf(item);
                    if(pos >= 0 && pos < items.size() && listener != null) {
                        listener.onItemClick(editBox, item, pos);
                    }
                }
            });

            if(listener != null)
                listener.onBindItem(holder.editBox, item);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        try {
            // A null list counts as zero rows.
            count = (items != null) ? items.size() : 0;
        }catch(Exception e) {}
        return count;
    }

    public void setItems(ArrayList<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int from, int to) {
        // The adapter leaves its list unchanged, so any reordering is up to the listener before
        // the move is animated.
        if(listener != null)
            listener.onItemMove(from, to);
        notifyItemMoved(from, to);
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With no listener, drag stays enabled.
        return (listener != null) ? listener.isDragEnabled() : true;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public void onItemDismiss(int position) {}

    public class SelectEditViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener{
        public Object item = null;
        public View view;
        public EditBoxSelect editBox;

        SelectEditViewHolder(View view) {
            super(view);
            this.view = view;
            editBox = view.findViewById(R.id.select);
        }

        @Override
        public void onClick(View view) {
            // Callback for selecting an item.
            if(listener != null && listener.onItemSelect(editBox, item)) {
                // Once the listener accepts a selection, the row ignores further clicks until it
                // is bound again.
                view.setOnClickListener(null);
            }
        }

    }

    public interface SelectEditListener {
        boolean onItemSelect(EditBoxSelect editBox, Object item);
        void onItemClick(EditBoxSelect editBox, Object item, int index);
        void onItemMove(int from, int to);
        boolean isDragEnabled();
        void onBindItem(EditBoxSelect editBox, Object item);
    }
}
