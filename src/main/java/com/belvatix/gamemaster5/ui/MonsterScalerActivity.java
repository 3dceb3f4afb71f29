/*
 * Lets the user rescale an existing monster. The screen shows the scaling parameters held in the
 * static scalerState next to the static currentMonster, and writes edits back into scalerState. On
 * Continue it builds a new Monster from currentMonster with those values applied, then opens the
 * monster editor. The caller must set both statics before launch, and a null currentMonster
 * cancels the screen. initViews wires the inputs and spinner options, updateViews fills them from
 * scalerState and validate reads them back; when the editor returns RESULT_OK, this screen passes
 * that result on and closes.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.MonsterTemplate;
import com.belvatix.gamemaster5.util.UiUtils;

public class MonsterScalerActivity extends EditorActivity {
    /**
     * Only validate changes these parameters; the Continue handler reads them to build the scaled
     * monster.
     */
    public static MonsterTemplate scalerState; // parameters for scaling a monster
    public static Monster currentMonster;

    protected EditBoxText hdCountInput;
    protected EditBoxSpinner crInput;
    protected EditBoxSpinner hdInput;
    /**
     * One input per ability, indexed by the ability's ordinal, so the array length has to match
     * Monster.Ability.count().
     */
    protected EditBoxText[] abilityInputs = new EditBoxText[Monster.Ability.count()];

    @Override
    protected String defaultTitle() { return "Creature Scaler"; }
    @Override
    protected int getLayoutId() { return R.layout.activity_monster_scaler; }

    @Override
    protected void initViews()
    {
        // Returning before the views are looked up leaves every input null; updateViews and
        // validate repeat the null check so they never touch them.
        if (null == currentMonster) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        crInput = findViewById(R.id.input_cr);
        hdCountInput = findViewById(R.id.input_hd_count);
        hdInput = findViewById(R.id.input_hd);

        abilityInputs[Monster.Ability.STRENGTH.ordinal()] = findViewById(R.id.input_str);
        abilityInputs[Monster.Ability.DEXTERITY.ordinal()] = findViewById(R.id.input_dex);
        abilityInputs[Monster.Ability.CONSTITUTION.ordinal()] = findViewById(R.id.input_con);
        abilityInputs[Monster.Ability.INTELLIGENCE.ordinal()] = findViewById(R.id.input_int);
        abilityInputs[Monster.Ability.WISDOM.ordinal()] = findViewById(R.id.input_wis);
        abilityInputs[Monster.Ability.CHARISMA.ordinal()] = findViewById(R.id.input_cha);

        // setup the challenge rating spinner
        String[] crOptions = new String[35];
        // Slot 0 is a blank entry and slots 1 to 34 hold ratings -3 through 30, 35 slots in all. A
        // rating r therefore sits at position r+4 and the blank stands for -4; for example, rating
        // 5 lands at position 9.
        int c = 0;
        crOptions[c++] = " ";
        for (int i=-3; i<=30; ++i)
            crOptions[c++] = Monster.formatCrWithXp(i);
        UiUtils.setupSpinner(baseContext, crInput.spinner, crOptions);

        UiUtils.setupSpinner(baseContext, hdInput.spinner, Monster.DieType.labels());
    }

    @Override
    protected void updateViews()
    {
        if (null != currentMonster) {
            // Position is rating plus 4, the inverse of the list built in initViews, so a stored
            // rating of 0 selects position 4.
            crInput.spinner.setSelection(scalerState.challengeRating+4);
            // Stored counts below 1 are displayed as 1.
            hdCountInput.editText.setText(Integer.toString(Math.max(scalerState.hitDiceCount,1)));
            hdInput.spinner.setSelection(scalerState.hitDie.ordinal());

            // Scores below 1 are displayed as 1; scores are indexed by ordinal, the same as
            // abilityInputs.
            for (Monster.Ability a : Monster.Ability.all()) {
                int index = a.ordinal();
                abilityInputs[index].editText.setText(Integer.toString(Math.max(scalerState.abilityScores[index],1)));
            }
        } else {
            // error condition, cancel out
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected boolean validate(boolean finalize)
    {
        if (null != currentMonster) {
            // Position minus 4 recovers the rating, so choosing the blank row stores -4.
            scalerState.challengeRating = crInput.spinner.getSelectedItemPosition() - 4;
            // Text that does not parse falls back to 1 hit die.
            scalerState.hitDiceCount = UiUtils.parseIntOr(hdCountInput.editText.getText().toString(), 1);
            scalerState.hitDie = Monster.DieType.fromIndex(hdInput.spinner.getSelectedItemPosition());

            // Text that does not parse falls back to a score of 10.
            for (Monster.Ability a : Monster.Ability.all())
                scalerState.abilityScores[a.ordinal()] = UiUtils.parseIntOr(abilityInputs[a.ordinal()].editText.getText().toString(), 10);
        }
        // Always reports success, so no input is rejected here.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK from a child, such as the editor launched with request 7003, is forwarded
        // and this screen closes. Other results leave the user here to adjust values.
        if (resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_skip_continue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_continue) {
            // Pulls the current inputs into scalerState before they are applied.
            validate(true);
            // get modified monster stats and move forward to editing the monster
            Monster m = new Monster(currentMonster);
            // changed becomes true if any of the three apply calls reports a change. It is passed
            // to the editor as PROMPT_ADD.
            boolean changed = false;
            if (m.setCr(scalerState.challengeRating))
                changed = true;
            if (m.applyAbilityScores(scalerState.abilityScores))
                changed = true;
            if (m.applyHitDice(scalerState.hitDiceCount, scalerState.hitDie))
                changed = true;
            // The scaled monster is handed over through AppManager; the intent carries only flags.
            AppManager.setMonster(m);

            Intent intent = new Intent(this, EditMonsterActivity.class);
            intent.putExtra("SELECT", true);
            intent.putExtra("COMPENDIUM", isCompendium);
            intent.putExtra("PROMPT_ADD", changed);
            startActivityForResult(intent, 7003);
        }

        // Every item, Continue included, still goes on to the base class handling.
        return super.onOptionsItemSelected(item);
    }

}
