/*
 * Provides the editor for the Attack stored in the static EditAttackActivity.attack, which the
 * caller must set before launch; otherwise initViews and updateViews finish with RESULT_CANCELED.
 * Name and bonus are copied back only in validate, while damage is written to the attack as soon
 * as the calculator dialog returns.
 */
package com.belvatix.gamemaster5.ui;

import android.view.View;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Attack;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxText;

public class EditAttackActivity extends EditorActivity {
    // Input fields
    private EditBoxText nameInput;
    private EditBoxText attackBonusInput;
    private EditBoxSelect damageInput;

    /**
     * This shared static is the object being edited, and changes are made to it in place.
     */
    public static Attack attack;

    @Override
    protected String defaultTitle() {
        return "Attack";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_attack;
    }

    @Override
    protected void initViews() {
        if (attack == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput = findViewById(R.id.input_name);
        attackBonusInput = findViewById(R.id.input_attack);

        damageInput = findViewById(R.id.input_damage);
        damageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // The keyboard is hidden before the calculator opens in INPUT_FORMULA mode, seeded
                // with the current damage. The result is written into attack.damage at once
                // instead of waiting for validate.
                CalculatorDialog.showWithCallback(view, "Damage", CalculatorDialog.Mode.INPUT_FORMULA, attack.damage, null, new CalculatorDialog.ResultListener() {
                    @Override
                    public void onResult(DiceFormula.Result result, DiceFormula asFormula) {
                        attack.damage = asFormula.getText();
                        damageInput.setText(DiceFormula.toDisplayString(attack.damage));
                    }
                });
            }
        });
    }

    @Override
    protected void updateViews() {
        if (attack == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput.editText.setText(attack.name);
        // The bonus is shown through toString and parsed back with UiUtils.parseInt in validate.
        attackBonusInput.editText.setText(attack.bonus.toString());
        damageInput.setText(DiceFormula.toDisplayString(attack.damage));
    }

    @Override
    protected boolean validate(boolean showErrors) {
        if (attack != null) {
            attack.name = nameInput.editText.getText().toString();
            attack.bonus = UiUtils.parseInt(attackBonusInput.editText.getText().toString());
            // Only damage is checked, and the name and bonus are copied in before the check, so
            // they are written even when validation fails. An empty name passes.
            if (attack.damage.isEmpty()) {
                missingFieldMessage = "Please fill in the attack bonus and/or damage roll";
                return false;
            }
        }
        return true;
    }
}
