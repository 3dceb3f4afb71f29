/*
 * Lists compendium entries and plain strings as rows in a submenu. Items, monsters and spells show
 * their name, and monsters and spells can also show a detail line; string entries show the string
 * itself. Tapping a Source entry makes it the current entry in CompendiumActivity, and tapping a
 * string opens the spell list page for that string. The constructor copies the list it is given,
 * while setItems keeps the list passed to it.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Source;
import com.belvatix.gamemaster5.model.Spell;

import java.util.ArrayList;

public class CompendiumMenuAdapter extends RecyclerView.Adapter<CompendiumMenuAdapter.ItemViewHolder> {
    private LayoutInflater inflater;
    /**
     * When false, monster and spell rows show only their name.
     */
    private Boolean showDetails = true;
    private ArrayList<Object> items;

    CompendiumMenuAdapter(Context context) {
        this(context, true, new ArrayList<Object>());
    }

    CompendiumMenuAdapter(Context context, boolean showDetails, ArrayList<Object> items) {
        inflater = LayoutInflater.from(context);
        this.showDetails = showDetails;
        // Copies the list, so later changes to the caller's list do not affect this adapter.
        this.items = new ArrayList<>(items);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        if (position < 0 || position >= items.size())
            return;
        Object entry = items.get(position);
        holder.item = entry;
        // Hides the detail line first, so a recycled row does not keep the detail from an earlier
        // entry.
        holder.detailView.setVisibility(View.GONE);
        boolean isSource = entry instanceof Source;
        if (isSource) {
            // Item rows show only the name, even when showDetails is set.
            if (entry instanceof Item) {
                Item itm = (Item) entry;
                holder.titleView.setText(itm.name);
            } else if (entry instanceof Monster) {
                Monster monster = (Monster) entry;
                holder.titleView.setText(monster.name);
                if (showDetails) {
                    holder.detailView.setText(monster.crSummary());
                    holder.detailView.setVisibility(View.VISIBLE);
                }
            } else if (entry instanceof Spell) {
                Spell spell = (Spell) entry;
                holder.titleView.setText(spell.name);
                if (showDetails) {
                    holder.detailView.setText(spell.shortDescription());
                    holder.detailView.setVisibility(View.VISIBLE);
                }
            }
        } else if (entry instanceof String) {
            holder.titleView.setText((String) entry);
        } else {
            // Entries that are neither Source nor String are left unbound and get no click
            // listener.
            return;
        }
        // The listener is chosen by entry type. String entries are sent to the LIST_SPELLS page as
        // the value to open.
        holder.container.setOnClickListener(isSource ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompendiumActivity.getInstance().setCurrentEntry((Source) entry);
            }
        } : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompendiumActivity.getInstance().openSpellPage(CompendiumActivity.Page.LIST_SPELLS, (String) entry);
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_compendium_submenu, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Unlike the constructor, this keeps the caller's list rather than copying it, then redraws
     * every row.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public TextView titleView;
        public TextView detailView;
        /**
         * Holds the entry bound to this row.
         */
        public Object item;

        ItemViewHolder(View view) {
            super(view);
            container = view;
            titleView = view.findViewById(R.id.text);
            detailView = view.findViewById(R.id.detail);
        }
    }
}
