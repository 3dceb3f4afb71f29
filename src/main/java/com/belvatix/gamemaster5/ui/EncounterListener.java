/*
 * Binds and handles the rows of the campaign's encounter list for ImageTextAdapter: it reorders
 * AppManager.campaign.encounters on drag, opens an encounter on tap, and fills each row's name,
 * summary and status icon. The icon also acts as a button that opens an action menu to complete,
 * view notes, edit, copy or delete the encounter. Each action either sets the chosen encounter in
 * AppManager and starts an activity through CampaignActivity.instance, or edits the campaign list
 * in place and notifies the fragment's encountersAdapter.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.model.Encounter;

import java.util.ArrayList;
import java.util.Collections;

class EncounterListener implements ImageTextAdapter.ImageTextCallback {
    /**
     * Used to reach the fragment's encountersAdapter, resources and context.
     */
    final CampaignAdventuresFragment fragment;

    EncounterListener(CampaignAdventuresFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Same adjacent-swap move as the adventure list, so moving 3 to 1 swaps (3,2) and then
        // (2,1); this method does not notify the adapter itself.
        if (fromPosition < toPosition)
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(AppManager.campaign.encounters, i, i + 1);
            }
        else
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(AppManager.campaign.encounters, i, i - 1);
            }
    }

    @Override
    public boolean onItemClick(ImageTextAdapter.ImageTextViewHolder holder, Object model) {
        boolean result = false;
        // Only Encounter models are handled; for any other model nothing starts and false is
        // returned.
        if (model instanceof Encounter) {
            result = true;
            AppManager.setEncounter((Encounter)model);
            AppManager.setInCompendium(false);
            Intent intent = new Intent(CampaignActivity.instance, EncounterActivity.class);
            intent.putExtra("SLIDE", true);
            CampaignActivity.instance.startActivityForResult(intent, 5001);
        }
        return result;
    }

    @Override
    public void onItemBound(ImageTextAdapter.ImageTextViewHolder holder, Object model) {
        if (model instanceof Encounter) {
            final Encounter encounter = (Encounter)model;
            holder.nameText.setText(encounter.name);
            holder.detailText.setText(encounter.getSummary());
            holder.iconView.setVisibility(View.VISIBLE);
            // Completed encounters show the completion icon and all others show their difficulty's
            // icon, both tinted with the secondary color.
            int icon = (encounter.state == Encounter.EncounterState.COMPLETED) ? R.drawable.ic_encounter_complete :
                    encounter.getDifficulty().getIconResId();
            holder.iconView.setImageResource(icon);
            ColorStateList tint = fragment.getResources().getColorStateList(R.color.secondary);
            holder.iconView.setImageTintList(tint);
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                    // Set Complete is offered only while the encounter is not completed, so the
                    // menu holds four or five entries.
                    if (encounter.state != Encounter.EncounterState.COMPLETED)
                        items.add(new ActionMenu.ActionMenuItem("Set Complete", R.drawable.ic_encounter_complete, 3));
                    items.add(new ActionMenu.ActionMenuItem("View Notes", R.drawable.ic_file_document_box_white_24dp, 4));
                    items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                    items.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                    items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                    ActionMenu menu = new ActionMenu(fragment.getContext(), items, new ActionMenu.ActionMenuListener() {
                        @Override
                        public void onItemSelected(ActionMenu.ActionMenuItem item) {
                            // Edit works on the encounter itself under code 5001, the same code
                            // used when opening it from a tap.
                            if (item.id == 50001) {
                                AppManager.setEncounter(encounter);
                                Intent intent = new Intent(CampaignActivity.instance, EditEncounterActivity.class);
                                CampaignActivity.instance.startActivityForResult(intent, 5001);
                            } else if (item.id == 50002) {
                                // The copy gets the current campaign as parent and is reset before
                                // editing with CREATE under code 5002; the campaign list is
                                // untouched here.
                                Encounter editEncounter = new Encounter(encounter);
                                editEncounter.parent = AppManager.campaign;
                                editEncounter.reset();
                                AppManager.setEncounter(editEncounter);
                                Intent intent = new Intent(CampaignActivity.instance, EditEncounterActivity.class);
                                intent.putExtra("CREATE", true);
                                CampaignActivity.instance.startActivityForResult(intent, 5002);
                            } else if (item.id == 50003) {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The index is found at confirm time since a drag may have
                                        // moved the encounter; unlike adventure deletion, only
                                        // notifyItemRemoved runs, with no full refresh.
                                        int index = AppManager.campaign.encounters.indexOf(encounter);
                                        if (index < 0 || index >= AppManager.campaign.encounters.size())
                                            return;
                                        AppManager.campaign.encounters.remove(index);
                                        fragment.encountersAdapter.notifyItemRemoved(index);
                                    }
                                };
                                // Keep is the positive button and only closes the dialog, while
                                // the negative Delete button runs the removal.
                                new AlertDialog.Builder(CampaignActivity.instance)
                                        .setMessage("Are you sure you want to delete this encounter?")
                                        .setPositiveButton("Keep", null)
                                        .setNegativeButton("Delete", listener)
                                        .create()
                                        .show();
                            } else if (item.id == 3) {
                                // Rebinding all rows swaps in the completion icon and drops Set
                                // Complete from the next menu for this encounter.
                                encounter.state = Encounter.EncounterState.COMPLETED;
                                fragment.encountersAdapter.notifyDataSetChanged();
                            } else if (item.id == 4) {
                                CampaignActivity.instance.openBook(v, encounter);
                            }
                        }
                    });
                    menu.show(v);
                }
            });
        }
    }
}
