/*
 * Turns the choice from AdvantageLongClickListener's menu into a roll. It uses that listener's
 * anchor, label and modifier: id 0 rolls with advantage and id 1 with disadvantage. Any other id
 * does nothing, since the switch has no default.
 */
package com.belvatix.gamemaster5.ui;

import com.belvatix.gamemaster5.common.ActionMenu;

class RollChoiceListener implements ActionMenu.ActionMenuListener {
  final AdvantageLongClickListener listener;

  RollChoiceListener(AdvantageLongClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onItemSelected(ActionMenu.ActionMenuItem actionMenuItem) {
    switch (actionMenuItem.id) {
      case 0:
        RollDialog.rollWithMode(listener.anchor, listener.label, listener.modifier,
            RollDialog.RollMode.ADVANTAGE);
        break;
      case 1:
        RollDialog.rollWithMode(listener.anchor, listener.label, listener.modifier,
            RollDialog.RollMode.DISADVANTAGE);
        break;
    }
  }
}
