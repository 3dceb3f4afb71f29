/*
 * Shows a monster's actions as rows, each with a formatted title and a nested list of attack
 * rolls. When the adapter is not read-only, tapping a title opens an ActionMenu whose choices
 * (recharge, use, roll for recharge) change the action's chargesCurrent in place and then refresh
 * only that row. The adapter keeps the caller's list itself rather than a copy, so charge changes
 * made through the menu are seen by whoever owns that list. Read-only mode shows no charge suffix
 * and attaches no click handler.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;

public class ActionListAdapter extends RecyclerView.Adapter<ActionListAdapter.ActionViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Monster.Action> actions;
    /**
     * When true, rows show only name, text and attacks, and the nested roll adapter gets the same
     * flag.
     */
    private boolean readOnly = false;

    public ActionListAdapter(Context context, ArrayList<Monster.Action> actions, boolean readOnly) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.actions = actions;
        this.readOnly = readOnly;
    }

    @Override
    public void onBindViewHolder(final ActionViewHolder holder, int position) {
        // Guards against a position outside the list, for example one bound after the list has
        // shrunk.
        if (position < 0 || position >= actions.size())
            return;
        final Monster.Action action = actions.get(position);
        // Stays empty for read-only rows and for UNLIMITED actions. A DAILY action with charges 3
        // and chargesCurrent 2 gets " (2/3 available)".
        String suffix = "";
        if (!readOnly) {
            if (action.recharge == Monster.RechargeType.DAILY) {
                suffix = " (" + action.chargesCurrent.toString() + "/" + action.charges.toString() + " available)";
            } else if (action.recharge != Monster.RechargeType.UNLIMITED) {
                // Any recharge type other than DAILY or UNLIMITED is shown as available or not,
                // going only by whether a charge remains.
                boolean available = action.chargesCurrent > 0;
                suffix = available ? " (Available)" : " (Unavailable)";
            }
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Unlimited actions have nothing to track, so no menu opens.
                    if (action.recharge == Monster.RechargeType.UNLIMITED)
                        return;

                    ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                    // Recharge options appear only below the maximum, and Roll for Recharge only
                    // for die-roll recharge types. Use appears only while a charge remains. For
                    // example, a non-daily action with charges 1 and chargesCurrent 0 offers only
                    // the recharge options.
                    if (action.chargesCurrent < action.charges) {
                        if (action.recharge.isDieRoll())
                            items.add(new ActionMenu.ActionMenuItem("Roll for Recharge", R.drawable.ic_roll, 2));
                        items.add(new ActionMenu.ActionMenuItem("Recharge", R.drawable.ic_replay_white_24dp, 0));
                    }
                    if (action.chargesCurrent > 0) {
                        items.add(new ActionMenu.ActionMenuItem("Use", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
                    }
                    ActionMenu actionMenu = new ActionMenu(context, items, new ActionMenu.ActionMenuListener() {
                        @Override
                        public void onItemSelected(ActionMenu.ActionMenuItem item) {
                            // The ids match those given to the menu items above: 0 Recharge, 1
                            // Use, 2 Roll for Recharge.
                            switch (item.id) {
                                case 0: // Recharge
                                    // DAILY refills to the full charge count. Every other type
                                    // goes back to a single charge.
                                    action.chargesCurrent = action.recharge == Monster.RechargeType.DAILY ? action.charges : 1;
                                    break;
                                case 1: // Use
                                    // DAILY spends one charge and never goes below 0. Other types
                                    // are used up at once.
                                    action.chargesCurrent = action.recharge == Monster.RechargeType.DAILY ? Math.max(action.chargesCurrent - 1, 0) : 0;
                                    break;
                                case 2: // Roll for Recharge
                                    AppManager.playRollSound();
                                    action.tryRecharge();
                                    break;
                                default:
                                    break;
                            }
                            // Finds the row from the action object, not the bound position,
                            // because rows may have moved between binding and the menu choice. If
                            // the action has been removed, nothing is refreshed.
                            int idx = actions.indexOf(action);
                            if (idx < 0 || idx >= actions.size())
                                return;
                            notifyItemChanged(idx);
                        }
                    });
                    actionMenu.show(v);
                }
            });
        }
        // The title is the name, the charge suffix and a closing period, followed by the action's
        // text.
        holder.titleView.setText(UiUtils.formatSpacedLabelWithMargin(action.name + suffix + ".", action.text, false));
        // The roll adapter gets its own copy of the attack list, so it does not share the action's
        // list.
        holder.rollAdapter.setItems(new ArrayList<>(action.attacks), readOnly);
        // Hides the nested list when the action has no attacks, so it adds no empty space.
        holder.rollList.setVisibility(action.attacks.size() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_compendium_action, parent, false);
        return new ActionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    /**
     * Each holder owns its own nested roll list and adapter, which are reused from one bind to the
     * next.
     */
    public class ActionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public RecyclerView rollList;
        public CompendiumRollAdapter rollAdapter;

        ActionViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text);
            rollAdapter = new CompendiumRollAdapter(context);
            rollList = view.findViewById(R.id.list);
            rollList.setLayoutManager(new LinearLayoutManager(context));
            rollList.setAdapter(rollAdapter);
            // Adds the compendium_roll_gap dimension below every attack row.
            rollList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(context.getResources().getDimension(R.dimen.compendium_roll_gap));
                }
            });
        }
    }
}
