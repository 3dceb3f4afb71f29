package com.belvatix.gamemaster5.common;

import android.view.View;

import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.ui.CalculatorDialog;

/// Shows a calculator dialog for entering hit points, then refreshes the HP display
/// and notifies the parent content change listener.
class HitPointsClickListener implements View.OnClickListener {
    /**
     * Holds what HitPointsInputListener needs to refresh the HP line once the dialog reports a
     * result.
     */
    final StatBlockBinder binder;
    final Monster monster;
    final StatBlockBinder.ContentChangeListener listener;

    HitPointsClickListener(StatBlockBinder binder, Monster monster,
                           StatBlockBinder.ContentChangeListener listener) {
        this.binder = binder;
        this.monster = monster;
        this.listener = listener;
    }

    /**
     * Opens the calculator with an empty initial entry. The monster is passed along with the
     * callback that redraws the display.
     */
    @Override
    public void onClick(View v) {
        CalculatorDialog.showWithCallback(
                v, "HIT POINTS", CalculatorDialog.Mode.INPUT_HP, "",
                monster, new HitPointsInputListener(this)
        );
    }
}
