/*
 * Runs once the hit-point calculator closes. It rewrites the HP row through the binder that
 * HitPointsClickListener holds, then tells that click listener's change listener, if there is one.
 */
package com.belvatix.gamemaster5.common;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.ui.CalculatorDialog;
import com.belvatix.gamemaster5.util.DiceFormula;

/// After the user enters hit points, refreshes the HP display and notifies the parent.
class HitPointsInputListener implements CalculatorDialog.ResultListener {
    final HitPointsClickListener clickListener;

    HitPointsInputListener(HitPointsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(DiceFormula.Result result, DiceFormula formula) {
        HitPointsClickListener h = clickListener;
        // Builds the row from monster.hpText() with the same label bindStatBlockFull uses, so the
        // refreshed row matches the first one.
        h.binder.setLabeledText(R.id.select_hp, "Hit Points", h.monster.hpText());
        StatBlockBinder.ContentChangeListener cl = h.listener;
        // The listener may be null; the row still refreshes without any notification.
        if (cl != null) cl.onContentChanged();
    }
}
