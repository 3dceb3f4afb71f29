/*
 * Turns a choice from the attack long-press menu into a roll by calling the adapter's startRoll
 * with the stored attack, kind ATTACK, the picked mode and the row view as anchor.
 */
package com.belvatix.gamemaster5.ui;

import android.view.View;

import com.belvatix.gamemaster5.common.ActionMenu;

class AttackMenuCallback implements ActionMenu.ActionMenuListener {
    final AttackLongClickListener listener;
    final View view;

    AttackMenuCallback(AttackLongClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onItemSelected(ActionMenu.ActionMenuItem item) {
        // The ids match the ones given to the menu items in AttackLongClickListener; any other id
        // falls through the switch and starts nothing.
        switch (item.id) {
            case 0: // Advantage
                listener.adapter.startRoll(view, listener.attack, RollDialog.RollKind.ATTACK,
                        RollDialog.RollMode.ADVANTAGE);
                break;
            case 1: // Disadvantage
                listener.adapter.startRoll(view, listener.attack, RollDialog.RollKind.ATTACK,
                        RollDialog.RollMode.DISADVANTAGE);
                break;
        }
    }
}
