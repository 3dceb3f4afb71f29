/*
 * Long-press handler for an attack row. It opens a two-entry ActionMenu, Advantage with id 0 and
 * Disadvantage with id 1, and hands the choice to an AttackMenuCallback, which starts the attack
 * roll in the picked mode.
 */
package com.belvatix.gamemaster5.ui;

import android.view.View;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.model.Attack;

import java.util.ArrayList;

class AttackLongClickListener implements View.OnLongClickListener {
    final CompendiumRollAdapter adapter;
    final Attack attack;

    AttackLongClickListener(CompendiumRollAdapter adapter, Attack attack) {
        this.adapter = adapter;
        this.attack = attack;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
        items.add(new ActionMenu.ActionMenuItem("Advantage",
                R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        items.add(new ActionMenu.ActionMenuItem("Disadvantage",
                R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        // The pressed view serves as the menu anchor and also goes into the callback, so the roll
        // dialog later opens at the same row. Returning true consumes the long press, so no
        // ordinary click follows it.
        new ActionMenu(adapter.context, items, new AttackMenuCallback(this, view)).show(view);
        return true;
    }
}
