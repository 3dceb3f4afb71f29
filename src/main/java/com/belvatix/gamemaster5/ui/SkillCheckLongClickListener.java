/*
 * Long-press handler for a skill row. It keeps the row's label and skill bonus and opens a menu
 * with Advantage (id 0) and Disadvantage (id 1). A SkillCheckMenuCallback then rolls the check in
 * the picked mode.
 */
package com.belvatix.gamemaster5.ui;

import android.view.View;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.model.Monster;

import java.util.ArrayList;

class SkillCheckLongClickListener implements View.OnLongClickListener {
    final CompendiumRollAdapter adapter;
    final String label;
    /**
     * The same label and SkillBonus that the row's tap handler uses, so the long-press roll
     * carries the same title and modifier.
     */
    final Monster.SkillBonus skill;

    SkillCheckLongClickListener(CompendiumRollAdapter adapter, String label,
                                Monster.SkillBonus skill) {
        this.adapter = adapter;
        this.label = label;
        this.skill = skill;
    }

    @Override
    public boolean onLongClick(View view) {
        ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
        items.add(new ActionMenu.ActionMenuItem("Advantage",
                R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
        items.add(new ActionMenu.ActionMenuItem("Disadvantage",
                R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
        // The pressed row is both the menu anchor and the anchor for the later roll dialog;
        // returning true consumes the long press so no tap roll follows.
        new ActionMenu(adapter.context, items, new SkillCheckMenuCallback(this, view)).show(view);
        return true;
    }
}
