/*
 * Maps the skill menu choice to RollDialog.rollWithMode, passing the row view as anchor along with
 * the listener's label and skill modifier.
 */
package com.belvatix.gamemaster5.ui;

import android.view.View;

import com.belvatix.gamemaster5.common.ActionMenu;

class SkillCheckMenuCallback implements ActionMenu.ActionMenuListener {
    final SkillCheckLongClickListener listener;
    final View view;

    SkillCheckMenuCallback(SkillCheckLongClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onItemSelected(ActionMenu.ActionMenuItem item) {
        // The ids come from the items built in SkillCheckLongClickListener; an unknown id does
        // nothing.
        switch (item.id) {
            case 0: // Advantage
                RollDialog.rollWithMode(view, listener.label, listener.skill.modifier, RollDialog.RollMode.ADVANTAGE);
                break;
            case 1: // Disadvantage
                RollDialog.rollWithMode(view, listener.label, listener.skill.modifier, RollDialog.RollMode.DISADVANTAGE);
                break;
        }
    }
}
