/*
 * Shows a list of any objects as rows inflated from item_list_row. The adapter only resets each
 * row and wires its click; the owner's ClickListener fills the row in bindViewHolder and reacts in
 * onItemClick. update() stores the empty hint and swaps the list, while setItems() only swaps the
 * list. Both refresh the whole list, so the hint row appears or disappears on the next bind. The
 * hint is shown only while the list is empty, so a list with elements never shows it.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;

import java.util.ArrayList;

/**
 * Plain list of rows (title, subtitle, icon, check box) for the Select* screens and the encounter builder.
 * The owner binds each object and handles its clicks through the ClickListener. When the list is empty,
 * the hint given to update() is shown as a single row.
 */
public class CombatantAdapter extends RecyclerView.Adapter<CombatantAdapter.CombatantViewHolder> {

    /**
     * Both callbacks receive the row's holder and its object: bindViewHolder runs on every bind,
     * and onItemClick runs on each tap with the object captured when the row was last bound.
     */
    public interface ClickListener {
        void onItemClick(CombatantViewHolder holder, Object object);
        void bindViewHolder(CombatantViewHolder holder, Object object);
    }

    public static class CombatantViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView icon;
        public CheckBox checkBox;
        public View anchor;

        public CombatantViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            icon = view.findViewById(R.id.icon);
            checkBox = view.findViewById(R.id.checkBox);
            anchor = view.findViewById(R.id.anchor);
        }
    }

    private Context context;
    private ClickListener listener;
    /**
     * The wildcard type lets any element list be shown. The list starts empty and the hint starts
     * null, so getItemCount is 0 before the first update.
     */
    private ArrayList<?> items = new ArrayList<>();
    private SpannableStringBuilder emptyHint;

    public CombatantAdapter(Context context, ClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes show
     * only after another refresh.
     */
    public void setItems(ArrayList<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void update(ArrayList<?> items, SpannableStringBuilder emptyHint) {
        this.emptyHint = emptyHint;
        setItems(items);
    }

    /**
     * A null hint means an empty list shows no row at all.
     */
    public void reset() {
        update(new ArrayList<>(), null);
    }

    private boolean showsHint() {
        return items.isEmpty() && emptyHint != null;
    }

    @Override
    public int getItemCount() {
        // Example: an empty list with a hint gives 1 row, an empty list without a hint gives 0,
        // and three items give 3 whether or not there is a hint.
        return showsHint() ? 1 : items.size();
    }

    @Override
    public CombatantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_row, parent, false);
        return new CombatantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CombatantViewHolder holder, int position) {
        // rows are recycled: restore the plain state before the owner binds
        holder.icon.setVisibility(View.GONE);
        holder.checkBox.setVisibility(View.GONE);
        holder.checkBox.setOnClickListener(null);
        holder.title.setVisibility(View.VISIBLE);

        if (showsHint()) {
            // The hint row puts its text in the subtitle and clears the row click, so a recycled
            // row cannot call the listener with the object it held before.
            holder.title.setVisibility(View.GONE);
            holder.subtitle.setText(emptyHint);
            holder.itemView.setOnClickListener(null);
            return;
        }

        final Object object = items.get(position);
        // The owner binds after the reset above, so it only has to show the icon or check box on
        // rows that need them.
        listener.bindViewHolder(holder, object);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The object is the one captured at bind time, not looked up by position when the
                // tap happens.
                listener.onItemClick(holder, object);
            }
        });
    }
}
