package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.PopupPresenter;
import com.belvatix.gamemaster5.common.RateDialogHelper;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;

/**
 * Popup that rolls a check, save or attack formula (normally "1d20+modifier") with the DiceFormula dice:
 * normal, advantage (the higher of two rolls) or disadvantage (the lower), and for attacks also the damage
 * dice (doubled dice on a critical hit). It shows the dice and the totals and plays the roll sound.
 */
public class RollDialog extends PopupPresenter {
    /// What the popup rolls: the formula (plus the damage, if any) or the damage alone.
    public enum RollAction { ACTION_ATTACK, ACTION_DAMAGE }
    public enum RollMode { NORMAL, ADVANTAGE, DISADVANTAGE }
    /// ATTACK: a formula roll at its maximum (natural 20) is a critical hit and rolls criticalDamageExpression.
    /// DAMAGE: a plain roll (checks, saves, damage) without critical hits.
    public enum RollKind { ATTACK, DAMAGE }

    public RollAction action = RollAction.ACTION_ATTACK;
    public RollMode mode = RollMode.NORMAL;
    public RollKind kind = RollKind.DAMAGE;
    public String title = "";
    public String formula = "";            // the d20 formula, e.g. "1d20+5"
    public String damageExpression = "";   // damage dice on a hit
    public String criticalDamageExpression = ""; // damage dice on a critical hit (dice doubled)
    public CalculatorDialog.ResultListener callback = null;

    // The popup that is open now; a new roll replaces it.
    private static RollDialog current = null;

    public RollDialog(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_roll, null);
    }

    public static void rollWithMode(View anchor, String label, Integer modifier, RollMode mode) {
        RollDialog dialog = new RollDialog(anchor.getContext());
        dialog.title = label;
        // kind stays DAMAGE and damageExpression stays empty, so these rolls never show a critical
        // hit or a damage section.
        dialog.formula = "1d20" + UiUtils.formatSigned(modifier);
        dialog.mode = mode;
        dialog.show(anchor);
    }

    public static void rollNormal(View anchor, String label, Integer modifier) {
        rollWithMode(anchor, label, modifier, RollMode.NORMAL);
    }

    /// Dismiss the open roll popup and forget it.
    public static void reset() {
        if (current != null && current.popupWindow != null) {
            current.popupWindow.dismiss();
        }
        current = null;
    }

    public void show(View anchor) {
        // The previous popup is dismissed before this one is recorded, so at most one roll popup
        // is open.
        reset();
        current = this;
        // Rolling before showCentered fills the content before the popup is sized.
        roll();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int margin = (int) (16 * metrics.density);
        // The width is 320dp, but never more than the screen minus a 16dp margin on each side. For
        // example, at density 2 on a 600px-wide screen: min(640, 600 - 64) = 536px.
        int width = (int) Math.min(320 * metrics.density, metrics.widthPixels - 2 * margin);
        showCentered(anchor, width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void roll() {
        TextView titleView = contentView.findViewById(R.id.title);
        TextView modeView = contentView.findViewById(R.id.mode);
        TextView resultView = contentView.findViewById(R.id.result);
        TextView detailsView = contentView.findViewById(R.id.result_details);
        View damageSection = contentView.findViewById(R.id.damage_section);
        TextView damageTitleView = contentView.findViewById(R.id.damage_title);
        TextView damageView = contentView.findViewById(R.id.damage_result);
        TextView damageDetailsView = contentView.findViewById(R.id.damage_details);

        titleView.setText(title);
        boolean rolled = false;
        boolean critical = false;
        String modeText = (mode == RollMode.ADVANTAGE) ? "Advantage" : (mode == RollMode.DISADVANTAGE) ? "Disadvantage" : "";

        // With no d20 roll, critical stays false, so only damageExpression can be rolled below.
        if (action == RollAction.ACTION_DAMAGE || formula == null || formula.isEmpty()) {
            resultView.setVisibility(View.GONE);
            detailsView.setVisibility(View.GONE);
        } else {
            DiceFormula.Result first = DiceFormula.evaluateRoll(new DiceFormula.Request(formula));
            DiceFormula.Result kept = first;
            String details = first.display + " = " + first.rollValue;
            if (mode != RollMode.NORMAL) {
                DiceFormula.Result second = DiceFormula.evaluateRoll(new DiceFormula.Request(formula));
                // On a tie the first roll is kept.
                boolean useSecond = (mode == RollMode.ADVANTAGE) ? second.rollValue > first.rollValue : second.rollValue < first.rollValue;
                if (useSecond) kept = second;
                details += "\n" + second.display + " = " + second.rollValue;
                RateDialogHelper.incrementCounter("rate_roll_advantage");
            }
            rolled = kept.rolled;
            // rollValue and altValue are objects, so they are compared with equals. Only ATTACK
            // rolls that actually rolled dice can be critical.
            critical = kind == RollKind.ATTACK && kept.rolled && kept.rollValue.equals(kept.altValue);
            resultView.setText(kept.rollValue.toString());
            detailsView.setText(details);
            resultView.setVisibility(View.VISIBLE);
            detailsView.setVisibility(View.VISIBLE);
            // The callback gets only the kept roll, and only when the formula was rolled.
            if (callback != null) callback.onResult(kept, new DiceFormula(formula));
        }
        // For example, "Advantage – Critical Hit", or just "Critical Hit" on a normal roll.
        if (critical) modeText = modeText.isEmpty() ? "Critical Hit" : modeText + " \u2013 Critical Hit";
        modeView.setText(modeText);
        modeView.setVisibility(modeText.isEmpty() ? View.GONE : View.VISIBLE);

        // The critical expression is used only on a critical hit and when it is non-empty.
        // Otherwise the normal damage dice are rolled.
        String damage = (critical && criticalDamageExpression != null && !criticalDamageExpression.isEmpty()) ? criticalDamageExpression : damageExpression;
        // "0" is treated like an empty expression, so the damage section is hidden.
        if (damage != null && !damage.isEmpty() && !damage.equals("0")) {
            DiceFormula.Result damageRoll = DiceFormula.evaluateRoll(new DiceFormula.Request(damage));
            // The sound plays if either the attack or the damage actually rolled dice.
            rolled |= damageRoll.rolled;
            damageTitleView.setText(critical ? "Critical Damage" : "Damage");
            damageView.setText(damageRoll.rollValue.toString());
            damageDetailsView.setText(damageRoll.display + " = " + damageRoll.rollValue);
            damageSection.setVisibility(View.VISIBLE);
        } else {
            damageSection.setVisibility(View.GONE);
        }

        // The sound and the counter fire once per popup, and not for formulas that rolled no dice.
        if (rolled) {
            AppManager.playRollSound();
            RateDialogHelper.incrementCounter("rate_rolls");
        }
    }
}
