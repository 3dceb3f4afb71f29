/*
 * Binds a list of spells to a RecyclerView, one item_compendium_spell row per spell showing its
 * name, and reports taps through OnItemClickListener. The list is kept by reference, not copied,
 * so changes to it must be followed by the usual notify calls. A null listener means taps are
 * ignored.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Spell;

import java.util.ArrayList;

public class CompendiumListAdapter extends RecyclerView.Adapter<CompendiumListAdapter.ItemHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, Spell spell);
    }

    private ArrayList<Spell> spells;
    private LayoutInflater inflater;
    private OnItemClickListener listener = null;

    public CompendiumListAdapter(Context context, ArrayList<Spell> spells, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.spells = spells;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ItemHolder itemHolder, int i) {
        // Positions outside the list leave the recycled row with whatever it showed before; null
        // elements fail the instanceof check and are skipped the same way.
        if (i >= 0 && i < spells.size()) {
            Object object = spells.get(i);
            if (object instanceof  Spell) {
                Spell spell = (Spell)object;
                itemHolder.textView.setText(spell.getName());
                // A fresh click listener is attached on every bind and captures this row's spell,
                // so a recycled row always reports the spell it currently shows.
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onItemClick(view, spell);
                        }
                    }
                });
            }
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflatedView = inflater.inflate( R.layout.item_compendium_spell, viewGroup, false);
        return new ItemHolder(inflatedView);
    }

    @Override
    public int getItemCount() {
        return spells.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView textView;

        /**
         * The text view is looked up once here, so binding a recycled row does not repeat
         * findViewById.
         */
        ItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            textView = itemView.findViewById(R.id.text);
        }
    }
}
