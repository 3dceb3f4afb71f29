/*
 * Long-press handler for an ability score: it builds a two-item menu, with Advantage as id 0 and
 * Disadvantage as id 1, and shows it at the anchor view. RollModeListener receives the chosen item
 * and reads this listener's fields back to make the roll.
 */
package com.belvatix.gamemaster5.common;

import android.view.View;

import com.belvatix.gamemaster5.R;

import java.util.ArrayList;

/// Shows an ActionMenu with Advantage/Disadvantage options for the given ability check.
class AbilityLongClickListener implements View.OnLongClickListener {
    /**
     * Supplies the Context that the ActionMenu is built with.
     */
    final StatBlockBinder binder;
    /**
     * Used both to position the menu and as the view the roll dialog opens from.
     */
    final View anchorView;
    final String label;
    final Integer modifier;

    AbilityLongClickListener(StatBlockBinder binder, View anchorView,
                             String label, Integer modifier) {
        this.binder = binder;
        this.anchorView = anchorView;
        this.label = label;
        this.modifier = modifier;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
        // Ids 0 and 1 must match the ids that RollModeListener.onItemSelected tests.
        menuItems.add(new ActionMenu.ActionMenuItem("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        menuItems.add(new ActionMenu.ActionMenuItem("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        ActionMenu actionMenu = new ActionMenu(binder.context, menuItems, new RollModeListener(this));
        actionMenu.show(anchorView);
        // Returning true consumes the long press, so the view's normal tap roll does not also
        // fire.
        return true;
    }
}
