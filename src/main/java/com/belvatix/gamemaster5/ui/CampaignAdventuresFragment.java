/*
 * Shows the current campaign's adventures and encounters in two vertical lists, each reading
 * straight from AppManager.campaign and reordered by long-press drag. onCreateView builds both
 * lists only when a campaign is selected, and refreshData, called on every resume, rebinds the
 * lists and re-arms the header add buttons. Tapping an item, header button or menu entry stores
 * the chosen adventure or encounter in AppManager, then starts an activity for a result through
 * CampaignActivity.instance, so the opened screen works on that shared state. Deletes and moves
 * edit the campaign's lists in place and then notify the matching adapter.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.RandomEncounter;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;
import com.belvatix.gamemaster5.util.ItemTouchCallback;

import java.util.ArrayList;
import java.util.Collections;

public class CampaignAdventuresFragment extends CampaignActivity.CampaignTabFragment {
    private HeaderView adventuresHeader;
    private AdventureAdapter adventuresAdapter;
    private HeaderView encountersHeader;
    /**
     * Package-private so EncounterListener can notify it after deleting or completing an
     * encounter.
     */
    ImageTextAdapter encountersAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campaign_adventures, container, false);
        // Without a selected campaign the layout is returned unwired, leaving the adapters and
        // headers null; refreshData and getItemCount guard against the same null campaign.
        if (AppManager.campaign != null) {
            adventuresHeader = v.findViewById(R.id.header_adventures);
            adventuresAdapter = new AdventureAdapter(getContext());
            RecyclerView list = v.findViewById(R.id.adventures_list);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(adventuresAdapter);
            list.setFocusable(false);
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Position 0 gets a dim_2dp top gap, and every later row gets 1.5 times
                    // box_vertical_small_gap, rounded, so a gap of 8px gives 12px.
                    if (parent.getChildAdapterPosition(view) == 0)
                        outRect.top = Math.round(getResources().getDimension(R.dimen.dim_2dp));
                    else
                        outRect.top = (int)Math.round(getResources().getDimension(R.dimen.box_vertical_small_gap) * 1.5);
                }
            });
            // The callback wraps the adapter, whose isLongPressDragEnabled answers true and
            // isSwipeEnabled answers false, so rows can be dragged but not swiped.
            ItemTouchCallback callback = new ItemTouchCallback(adventuresAdapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(list);

            encountersHeader = v.findViewById(R.id.header_encounters);
            // Encounter rows are bound and handled by EncounterListener, which gets this fragment
            // so it can reach encountersAdapter, resources and context.
            encountersAdapter = new ImageTextAdapter(getContext(), new EncounterListener(this));
            list = v.findViewById(R.id.encounters_list);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(encountersAdapter);
            list.setFocusable(false);
            list.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // getChildAdapterPosition is negative for a view without an adapter position,
                    // and such views get no offset; the rest get half of box_vertical_gap, rounded
                    // and then integer-divided, so 9px gives 4px.
                    int p = parent.getChildAdapterPosition(view);
                    if (p >= 0)
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            });
            callback = new ItemTouchCallback(encountersAdapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(list);
        }
        return v;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_adventures;
    }

    @Override
    public void refreshData() {
        if (AppManager.campaign != null) {
            // Rebinding every adventure row also attaches fresh click listeners, replacing any
            // that a tap cleared.
            adventuresAdapter.notifyDataSetChanged();
            // The listener is set again on each refresh because a tap clears it to stop a second
            // tap from starting the editor twice; onResume calls refreshData when the user comes
            // back.
            adventuresHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Without premium, adding is refused once the adventure count reaches
                    // AppManager.minLevel; with 3 adventures and a value of 3 the upgrade dialog
                    // shows instead.
                    if (!AppManager.hasPremium() && AppManager.campaign.adventures.size() >= AppManager.minLevel)
                        AppManager.getInstance().showUpgradeDialog(CampaignActivity.instance);
                    else {
                        v.setOnClickListener(null);
                        // The new adventure is linked to the current campaign and made current
                        // before EditAdventureActivity starts with CREATE; request code 1001 keeps
                        // this result apart from the 1002 and 1003 requests below.
                        Adventure scene = new Adventure();
                        scene.base = AppManager.campaign;
                        AppManager.setAdventure(scene);
                        Intent intent = new Intent(CampaignActivity.instance, EditAdventureActivity.class);
                        intent.putExtra("CREATE", true);
                        CampaignActivity.instance.startActivityForResult(intent, 1001);
                    }
                }
            });
            // Runs on each refresh, so the adapter gets the campaign's encounter list as it stands
            // at that moment.
            encountersAdapter.setItems(AppManager.campaign.encounters);
            encountersHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same premium limit as for adventures, but the encounter count is compared
                    // with DataStore.playerCount.
                    if (!AppManager.hasPremium() && AppManager.campaign.encounters.size() >= DataStore.playerCount)
                        AppManager.getInstance().showUpgradeDialog(CampaignActivity.instance);
                    else {
                        v.setOnClickListener(null);
                        // The builder takes its starting encounter from this static field rather
                        // than from the intent, so the field must be set before the activity
                        // starts.
                        EncounterBuilderActivity.encounter = new RandomEncounter(AppManager.campaign);
                        Intent intent = new Intent(CampaignActivity.instance, EncounterBuilderActivity.class);
                        intent.putExtra("CREATE", true);
                        CampaignActivity.instance.startActivityForResult(intent, 5000);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Holds no list of its own and binds rows straight from AppManager.campaign.adventures, so
     * every change to that list must be followed by a notify call on this adapter.
     */
    public class AdventureAdapter extends RecyclerView.Adapter<AdventureAdapter.AdventureHolder> implements ItemTouchAdapter {
        private Context context;

        public class AdventureHolder extends RecyclerView.ViewHolder {
            public View itemView;
            public ImageView iconView;
            public TextView nameView;
            public ImageButton buttonView;

            AdventureHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = itemView.findViewById(R.id.icon_right);
                nameView = this.itemView.findViewById(R.id.name);
                buttonView = this.itemView.findViewById(R.id.button);
            }
        }

        private LayoutInflater inflater;
        AdventureAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public AdventureHolder onCreateViewHolder(ViewGroup parent, int i) {
            View itemView = inflater.inflate(R.layout.item_adventure, parent, false);
            return new AdventureHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AdventureHolder holder, int i) {
            // An out-of-range position leaves the holder as it was instead of throwing.
            if (i < 0 || i >= AppManager.campaign.adventures.size())
                return;
            final Adventure adventure = AppManager.campaign.adventures.get(i);
            // Opening an adventure clears this row's listener to block a double launch, and
            // onResume's refreshData rebinds the row with a new one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    itemView.setOnClickListener(null);
                    AppManager.setAdventure(adventure);
                    AppManager.setInCompendium(false);
                    Intent intent = new Intent(CampaignActivity.instance, AdventureActivity.class);
                    intent.putExtra("SLIDE", true);
                    CampaignActivity.instance.startActivityForResult(intent, 1002);
                }
            });
            holder.nameView.setText(adventure.name);
            holder.buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View anchor) {
                    // Entries are told apart by ids 50001 to 50003, the same ids EncounterListener
                    // uses for its Edit, Copy and Delete entries.
                    ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                    items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                    items.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                    items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                    ActionMenu menu = new ActionMenu(context, items, new ActionMenu.ActionMenuListener() {
                        @Override
                        public void onItemSelected(ActionMenu.ActionMenuItem item) {
                            if (item.id == 50001) {
                                anchor.setOnClickListener(null);
                                // Select the adventure together with its campaign before editing
                                AppManager.campaign = (AppManager.adventure = adventure).base;
                                AppManager.setAdventure(AppManager.adventure);
                                Intent intent = new Intent(CampaignActivity.instance, EditAdventureActivity.class);
                                CampaignActivity.instance.startActivityForResult(intent, 1002);
                            } else if (item.id == 50002) {
                                // Without premium, copying brings up the upgrade dialog whenever
                                // the campaign already holds any adventure.
                                if (!AppManager.hasPremium() && AppManager.campaign.adventures.size() != 0)
                                    AppManager.getInstance().showUpgradeDialog(MenuActivity.getInstance());
                                else {
                                    new AlertDialog.Builder(context)
                                            .setMessage("Would you like to create a copy of this adventure?")
                                            .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The copy is built from the chosen adventure,
                                                    // attached to the current campaign and opened with
                                                    // CREATE under code 1003; the campaign list is not
                                                    // changed here.
                                                    Adventure editAdventure = new Adventure(adventure);
                                                    editAdventure.base = AppManager.campaign;
                                                    AppManager.setAdventure(editAdventure);
                                                    Intent intent = new Intent(CampaignActivity.instance, EditAdventureActivity.class);
                                                    intent.putExtra("CREATE", true);
                                                    CampaignActivity.instance.startActivityForResult(intent, 1003);
                                                }
                                            })
                                            .setNegativeButton("Cancel", null)
                                            .create()
                                            .show();
                                }
                            }
                            else if (item.id == 50003) {
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The index is looked up when Delete is confirmed rather
                                        // than taken from the bound position, since a drag may
                                        // have moved the adventure meanwhile; an index of -1
                                        // returns without change.
                                        int index = AppManager.campaign.adventures.indexOf(adventure);
                                        if (index < 0 || index >= AppManager.campaign.adventures.size())
                                            return;
                                        AppManager.campaign.adventures.remove(index);
                                        notifyItemRemoved(index);
                                        // refreshData rebinds all rows, which also updates the
                                        // position-based default images after the removal.
                                        refreshData();
                                    }
                                };
                                // Keep is the positive button and just closes the dialog; only the
                                // negative Delete button runs the removal.
                                new AlertDialog.Builder(context)
                                        .setMessage("Are you sure you want to delete this adventure?")
                                        .setPositiveButton("Keep", null)
                                        .setNegativeButton("Delete", listener)
                                        .create()
                                        .show();
                            }
                        }
                    });
                    menu.show(anchor);
                }
            });
            // A header without a bitmap falls back to Campaign.defaultImageId for the row's
            // position, so the default picture can change when rows move.
            Bitmap b = adventure.header.getBitmap();
            if (b != null) {
                holder.iconView.setImageBitmap(adventure.header.getBitmap());
            } else
                holder.iconView.setImageResource(Campaign.defaultImageId(i));
        }

        @Override
        public int getItemCount() {
            try {
                // Any exception here, such as from a null campaign, is reported as an empty list.
                return AppManager.campaign.adventures.size();
            }
            catch (Exception ex) {
                return 0;
            }
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves the dragged item by adjacent swaps so the others keep their order; moving 0 to
            // 2 on [A,B,C,D] gives [B,A,C,D] and then [B,C,A,D].
            if (fromPosition < toPosition)
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(AppManager.campaign.adventures, i, i + 1);
                }
            else
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(AppManager.campaign.adventures, i, i - 1);
                }
            notifyItemMoved(fromPosition, toPosition);
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        /**
         * Left empty because isSwipeEnabled answers false.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public boolean isSwipeEnabled() {
            return false;
        }
    }
}
