/*
 * Shows one combatant of the shared encounter in AppManager.encounter, chosen by its position in
 * the combatants list: a coloured header with portrait, name and initiative, an options menu, a
 * reorderable list of conditions and a combat stat block. refresh() is the one binding path; it
 * runs on resume, when the index changes and when an edit activity returns RESULT_OK, and it does
 * nothing until the view exists. Every change made here is written straight into the shared
 * encounter, after which EncounterActivity.instance is asked to refresh and
 * AppManager.resetCampaign is called. The nested ConditionAdapter holds the combatant's own
 * conditions list, so its removals and drags change the model directly.
 */
package com.belvatix.gamemaster5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.common.StatBlockBinder;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.Condition;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CombatantFragment extends Fragment {
    /**
     * Position in AppManager.encounter.combatants; stays -1 until the INDEX argument is read, and
     * any value outside the list makes refresh hide the whole view.
     */
    private int index = -1;
    /**
     * Re-read from the encounter on each refresh; the click listeners created there read this
     * field when they fire, so they act on whatever combatant the last refresh found.
     */
    private Combatant combatant = null;
    private View layout;
    private ImageView iconView;
    private TextView initiativeText;
    private TextView nameText;
    private ImageButton optionsButton;
    private RecyclerView conditionsList;
    private View addConditionButton;

    private StatBlockBinder contentHelper;

    private ConditionAdapter conditionAdapter;

    /**
     * Null before onCreateView and again after onDestroyView; refresh checks it so calls made
     * while no view exists return without touching widgets.
     */
    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_encounter_combatant, container, false);
        Bundle args = getArguments();
        // A missing INDEX falls back to -1, which refresh treats as no combatant and hides the
        // view.
        index = args.getInt("INDEX", -1);

        if (rootView != null) {
            layout = rootView.findViewById(R.id.layout);
            iconView = rootView.findViewById(R.id.icon_right);
            initiativeText = rootView.findViewById(R.id.initiative);
            nameText = rootView.findViewById(R.id.name);
            optionsButton = rootView.findViewById(R.id.options_button);

            conditionsList = rootView.findViewById(R.id.conditions_list);
            addConditionButton = rootView.findViewById(R.id.add_condition);

            // Creature stat block
            View contentView = rootView.findViewById(R.id.content);
            contentHelper = new StatBlockBinder(contentView);

            conditionAdapter = new ConditionAdapter(getContext());
            conditionsList.setLayoutManager(new LinearLayoutManager(getContext()));
            conditionsList.setAdapter(conditionAdapter);
            // Wires the condition adapter's drag callbacks to touch handling on the conditions
            // list.
            ItemTouchCallback callback = new ItemTouchCallback(conditionAdapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(conditionsList);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }

    public void refresh() {
        // With no encounter loaded or no view yet (for example when setCombatantIndex is called
        // before onCreateView), nothing is bound.
        if (AppManager.encounter == null || rootView == null) return;

        if (index >= 0 && index < AppManager.encounter.combatants.size()) {
            combatant = AppManager.encounter.combatants.get(index);
        } else {
            combatant = null;
        }

        // An out-of-range index or a combatant without a creature hides the card; a later
        // successful refresh makes it visible again at its end.
        if (combatant == null || combatant.creature == null) {
            rootView.setVisibility(View.GONE);
            return;
        }

        // The header uses the secondary colour when this index is the encounter's current turn,
        // otherwise the theme's combatantHeaderColor attribute.
        int headerColor;

        // Active combatant gets special header ribbon color
        if (AppManager.encounter.currentIndex == index) {
            headerColor = getResources().getColor(R.color.secondary);
        }
        else {
            int[] attr = { R.attr.combatantHeaderColor };
            Context context = getContext();
            // Reads the attribute from the context theme; getColor falls back to 0, fully
            // transparent, if the theme does not define it, and the TypedArray must be recycled
            // after use.
            TypedArray ta = context.obtainStyledAttributes(attr);
            headerColor = ta.getColor(0, 0);
            ta.recycle();
        }
        layout.setBackgroundColor(headerColor);

        // Without a thumbnail the portrait view is hidden.
        if (combatant.creature.portrait.getThumbnail() != null) {
            iconView.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), combatant.creature.portrait.getThumbnail()));
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = getContext();
                    // The full image path is built in the app's files directory as "saveImage"
                    // plus the image id plus ".png", and its file URI is handed to WebActivity in
                    // the URI extra.
                    File file = new File(context.getFilesDir(), "saveImage" + combatant.creature.portrait.imageId.toString() + ".png");
                    Intent intent = new Intent(context, WebActivity.class);
                    intent.putExtra("URI", file.toURI().toString());
                    context.startActivity(intent);
                }
            });

            iconView.setVisibility(View.VISIBLE);
        }
        else {
            iconView.setVisibility(View.GONE);
        }

        nameText.setText(combatant.creature.name);
        // The initiative label is filled only while the encounter is IN_PROGRESS and the
        // initiative is not 989; otherwise it is blank.
        initiativeText.setText((AppManager.encounter.state == Encounter.EncounterState.IN_PROGRESS && combatant.initiative != 989) ? "Initiative " + combatant.initiative.toString() : "");

        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                // Menu ids tie each entry to a branch in onItemSelected: 1 for Set Turn, 50001 for
                // Edit, 50003 for Delete. Set Turn and Delete appear only while the encounter is
                // IN_PROGRESS; Edit is always offered.
                if (AppManager.encounter.state == Encounter.EncounterState.IN_PROGRESS)
                    items.add(new ActionMenu.ActionMenuItem("Set Turn", R.drawable.ic_sword_white_24dp, 1));
                items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                if (AppManager.encounter.state == Encounter.EncounterState.IN_PROGRESS)
                    items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_white_24dp, 50003));
                ActionMenu menu = new ActionMenu(getContext(), items, new ActionMenu.ActionMenuListener() {
                    @Override
                    public void onItemSelected(ActionMenu.ActionMenuItem item) {
                        if (item.id == 50001) {
                            AppManager.setMonster(combatant.creature);
                            // The editor is chosen from AppManager.monster after setMonster:
                            // EditCharacterActivity for a name-only creature, EditMonsterActivity
                            // otherwise. Request code 4001 is not checked on return; any RESULT_OK
                            // triggers refresh.
                            Intent intent = AppManager.monster.nameOnly ? new Intent(getContext(), EditCharacterActivity.class) :
                                    new Intent(getContext(), EditMonsterActivity.class);
                            startActivityForResult(intent, 4001);
                        }
                        else if (item.id == 1) {
                            // Makes this combatant the current turn; the whole encounter screen is
                            // refreshed so every card recomputes its header colour.
                            AppManager.encounter.currentIndex = index;
                            EncounterActivity.instance.refresh();
                            AppManager.resetCampaign();
                        }
                        else if (item.id == 50003) { // Delete
                            new AlertDialog.Builder(getContext())
                                    .setMessage("Are you sure you want to delete this combatant?")
                                    .setPositiveButton("Keep", null)
                                    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The index is checked again when the dialog is
                                            // confirmed, because the encounter list can change
                                            // while the dialog is open.
                                            if (index >= 0 && index < AppManager.encounter.combatants.size()) {
                                                AppManager.encounter.removeCombatant(index);
                                                EncounterActivity.instance.refresh();
                                                AppManager.resetCampaign();
                                            }
                                        }
                                    })
                                    .create().show();
                        }
                    }
                });
                menu.show(v);
            }
        });


        // Passes the combatant's own list, not a copy, so adapter removals and drag reorders
        // change combatant.conditions.
        conditionAdapter.setConditions(combatant.conditions);
        addConditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConditionPopup popup = new ConditionPopup(getContext());
                popup.show(v, new ConditionPopup.ConditionListener() {
                    @Override
                    public void onConditionAdded(Condition condition) {
                        // A newly added condition starts at age 0 and is appended to the end of
                        // the list.
                        condition.age = 0;
                        combatant.conditions.add(condition);
                        EncounterActivity.instance.refresh();
                        AppManager.resetCampaign();
                    }
                });
            }
        });


        contentHelper.bindStatBlock(getContext(), combatant, combatant.creature, StatBlockBinder.DisplayMode.COMBAT,
                new StatBlockBinder.ContentChangeListener() {
                    @Override
                    public void onContentChanged() {
                        // Stat block edits go to EncounterActivity.refreshItem with this card's
                        // index and this listener, not to the full refresh used by the other
                        // edits.
                        EncounterActivity.instance.refreshItem(index, this);
                        AppManager.resetCampaign();
                    }
                },

                new CompendiumListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, Spell spell) {
                        // Tapping a spell in the stat block shows it through
                        // EncounterActivity.showNotes.
                        EncounterActivity.instance.showNotes(spell);
                    }
                });

        // Pads the stat block's book layout by 16 dp on every side, converted with screen density:
        // at density 2.0 that is 32 px. The local layout here is that book layout, not the header
        // field of the same name.
        if (contentHelper != null && contentHelper.getRootView() != null) {
            final float scale = getResources().getDisplayMetrics().density;
            LinearLayout layout = contentHelper.getRootView().findViewById(R.id.book_layout);
            int pixels = (int) (16 * scale);
            layout.setPadding(pixels, pixels, pixels, pixels);
        }

        // Undoes a GONE set by an earlier refresh that found no combatant.
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Changing the index rebinds at once; before the view exists refresh returns early and the
     * binding happens in onResume.
     */
    public void setCombatantIndex(int index) {
        this.index = index;
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result rebinds, whatever the request code, so edits made in the editor
        // activity show up.
        if (resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    /**
     * Adapter for the combatant's conditions; rows can be reordered by long-press drag, and
     * tapping a row asks before removing it.
     */
    public class ConditionAdapter extends RecyclerView.Adapter<ConditionAdapter.ConditionViewHolder> implements ItemTouchAdapter {
        private ArrayList<Condition> conditions;
        private LayoutInflater inflater;
        private Context context;

        ConditionAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            conditions = new ArrayList<>();
        }

        @Override
        public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_condition, parent, false);
            return new ConditionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ConditionViewHolder holder, int position) {
            // Positions outside the list leave the holder unbound.
            if (position >= 0 && position < conditions.size()) {
                final Condition condition = conditions.get(position);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(context)
                                .setMessage("Are you sure you want to remove this condition?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The condition is looked up again at confirmation because
                                        // drags may have moved it since binding; indexOf finds the
                                        // first element equal to it.
                                        int index = conditions.indexOf(condition);
                                        if (index >= 0 && index < conditions.size()) {
                                            conditions.remove(index);
                                            // The encounter screen is refreshed as a whole rather
                                            // than notifying this adapter of the single removal.
                                            EncounterActivity.instance.refresh();
                                            AppManager.resetCampaign();
                                        }
                                    }
                                })
                                .create().show();
                    }
                });

                holder.iconView.setImageResource(condition.type.getIconResource());

                holder.nameText.setText(condition.describe());
            }
        }

        @Override
        public int getItemCount() {
            return conditions.size();
        }

        public class ConditionViewHolder extends RecyclerView.ViewHolder {

            /**
             * Same View object as the base class's itemView, kept in its own field.
             */
            public View itemView;
            public ImageView iconView;
            public TextView nameText;

            ConditionViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                iconView = this.itemView.findViewById(R.id.icon_right);
                nameText = this.itemView.findViewById(R.id.name);
            }
        }

        public void setConditions(ArrayList<Condition> conditions) {
            // Keeps the given list by reference and redraws every row.
            this.conditions = conditions;
            notifyDataSetChanged();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Moves one element by swapping neighbours a step at a time; moving from 0 to 2 swaps
            // 0 with 1, then 1 with 2, so the item lands at 2 and the items that were at 1 and 2
            // end up at 0 and 1.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(conditions, i, i+1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(conditions, i, i-1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return false;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Dragging starts with a long press; swiping is turned off below.
            return true;
        }

        @Override
        public boolean isSwipeEnabled() {
            return false;
        }
    }
}
