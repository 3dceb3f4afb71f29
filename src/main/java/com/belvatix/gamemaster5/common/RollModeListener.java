/*
 * Receives the Advantage or Disadvantage choice from the ability menu. It rolls through RollDialog
 * with the anchor, label and modifier stored in the originating AbilityLongClickListener.
 */
package com.belvatix.gamemaster5.common;

import com.belvatix.gamemaster5.ui.RollDialog;

/// Initiates the advantage or disadvantage ability check roll.
class RollModeListener implements ActionMenu.ActionMenuListener {
    final AbilityLongClickListener abilityListener;

    RollModeListener(AbilityLongClickListener abilityListener) {
        this.abilityListener = abilityListener;
    }

    @Override
    public void onItemSelected(ActionMenu.ActionMenuItem item) {
        AbilityLongClickListener a = abilityListener;
        // Ids 0 and 1 match the items AbilityLongClickListener builds; any other id does nothing.
        if (item.id == 0) {
            RollDialog.rollWithMode(a.anchorView, a.label, a.modifier, RollDialog.RollMode.ADVANTAGE);
        } else if (item.id == 1) {
            RollDialog.rollWithMode(a.anchorView, a.label, a.modifier, RollDialog.RollMode.DISADVANTAGE);
        }
    }
}
