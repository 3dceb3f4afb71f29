/*
 * Shows an Advantage/Disadvantage menu when a roll view is long-pressed, anchored at the given
 * view. The choice goes to a RollChoiceListener built from this object. That listener reads the
 * anchor, label and modifier fields to start the roll, which is why they stay package-visible and
 * final.
 */
package com.belvatix.gamemaster5.ui;

import android.view.View;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;

import java.util.ArrayList;

class AdvantageLongClickListener implements View.OnLongClickListener {
  final CompendiumFragment fragment;
  final View anchor;
  final String label;
  final Integer modifier;

  AdvantageLongClickListener(CompendiumFragment fragment,
                             View anchor, String label, Integer modifier) {
    this.fragment = fragment;
    this.anchor = anchor;
    this.label = label;
    this.modifier = modifier;
  }

  @Override
  public boolean onLongClick(View view) {
    ArrayList<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
    // The ids 0 and 1 given here are the values RollChoiceListener switches on, so the two must be
    // changed together.
    menuItems.add(new ActionMenu.ActionMenuItem("Advantage", R.drawable.ic_arrow_up_bold_hexagon_outline_white_24dp, 0));
    menuItems.add(new ActionMenu.ActionMenuItem("Disadvantage", R.drawable.ic_arrow_down_bold_hexagon_outline_white_24dp, 1));
    ActionMenu rollMenu = new ActionMenu(fragment.context, menuItems, new RollChoiceListener(this));
    rollMenu.show(anchor);
    // Returning true consumes the long press, so a click listener on the same view does not also
    // run.
    return true;
  }
}
