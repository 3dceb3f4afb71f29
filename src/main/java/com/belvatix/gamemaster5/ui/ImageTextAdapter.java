/*
 * Generic list adapter that inflates one image-and-text row per item of any type and leaves
 * filling the row to an ImageTextCallback. Taps and drag moves are forwarded to the callback as
 * well, while the adapter itself only notifies RecyclerView; removeItem is the one place it
 * changes its own list.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;

import java.util.ArrayList;

public class ImageTextAdapter extends RecyclerView.Adapter<ImageTextAdapter.ImageTextViewHolder> implements ItemTouchAdapter {
    /**
     * Untyped, so rows hold plain Objects and the callback decides how to show each one.
     */
    private ArrayList<?> items;
    private LayoutInflater inflater;
    private ImageTextCallback callback;

    /**
     * The short constructor starts with an empty list.
     */
    ImageTextAdapter(Context context, ImageTextCallback callback) { this(context, new ArrayList<>(), callback); }
    ImageTextAdapter(Context context, ArrayList<?> items, ImageTextCallback callback) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.callback = callback;
    }

    @Override
    public ImageTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_image_text, parent, false);
        return new ImageTextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ImageTextViewHolder holder, int position) {
        if (position >= 0 && position < items.size()) {
            final Object item = items.get(position);
            holder.item = item;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the callback returns true the listener is cleared on that view, so
                    // further taps do nothing until the row is bound again and a new listener is
                    // set.
                    if (callback != null && callback.onItemClick(holder, item))
                        v.setOnClickListener(null);
                }
            });

            // The holder's views are not filled here; onItemBound is what sets the icon and text.
            if (callback != null) callback.onItemBound(holder, item);
        }
    }

    public void removeItem(Object item) {
        // Looks up the first item equal to the argument; an item not in the list is ignored.
        int index = items.indexOf(item);
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ImageTextViewHolder extends RecyclerView.ViewHolder {

        public Object item;
        public View itemView;
        public ImageView iconView;
        public TextView nameText;
        public TextView detailText;

        ImageTextViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = this.itemView.findViewById(R.id.icon_right);
            nameText = this.itemView.findViewById(R.id.name);
            detailText = this.itemView.findViewById(R.id.detail);
        }
    }

    public void setItems(ArrayList<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The adapter does not reorder its list itself: only the callback is told about the move,
        // then the row is moved on screen.
        if (callback != null) callback.onItemMove(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return false;
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    public interface ImageTextCallback {
        void onItemMove(int fromPosition, int toPosition);
        boolean onItemClick(ImageTextViewHolder imageTextViewHolder, Object item);
        void onItemBound(ImageTextViewHolder imageTextViewHolder, Object item);
    }
}
