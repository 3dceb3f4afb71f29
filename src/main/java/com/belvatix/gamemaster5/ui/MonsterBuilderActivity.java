/*
 * Lets the user fill in a MonsterTemplate held in the static currentMonster field through
 * spinners, text boxes and checkbox grids, then passes a Monster built from it to
 * EditMonsterActivity. initViews binds the widgets and fills the spinner choices, updateViews
 * copies the template into the widgets, and validate copies the widgets back into the template.
 * Each checkbox group becomes a bit-flag word, and the enum ordinal picks the box for each bit.
 * The template survives activity recreation through saveState and restoreState under the "OBJECT"
 * key. When currentMonster is null, initViews and updateViews cancel and finish instead of showing
 * anything.
 */
package com.belvatix.gamemaster5.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.MonsterTemplate;
import com.belvatix.gamemaster5.util.UiUtils;

public class MonsterBuilderActivity extends EditorActivity {
    /**
     * Static, so the template outlives this instance and is shared with whatever code set it
     * before launch. restoreState refills it from the bundle only when it is null.
     */
    public static MonsterTemplate currentMonster;

    protected EditBoxSpinner crSpinner;
    protected EditBoxSpinner sizeSpinner;
    protected EditBoxSpinner typeSpinner;
    protected EditBoxSpinner alignmentSpinner;
    protected EditBoxText armorClassBox;
    protected EditBoxText hitDiceCountBox;
    protected EditBoxSpinner hitDiceSpinner;
    protected EditBoxSpinner damageSpinner;
    protected EditBoxText walkBox;
    protected EditBoxText burrowBox;
    protected EditBoxText climbBox;
    protected EditBoxText flyBox;
    protected EditBoxText swimBox;
    protected EditBoxText blindsightBox;
    protected EditBoxText darkvisionBox;
    protected EditBoxText tremorBox;
    protected EditBoxText truesightBox;
    /**
     * Sized by Ability.count() and indexed by ability ordinal; initViews fills one slot per
     * ability view, and updateViews and validate read them back by the same ordinal.
     */
    protected EditBoxText[] abilityBoxes = new EditBoxText[Monster.Ability.count()];
    /**
     * Read from the "CHARACTER" intent extra. It decides whether the built monster is marked ally
     * or enemy, and it is passed on to the next editor.
     */
    private Boolean isCharacter = false;

    /**
     * Six ids in Ability ordinal order. updateViews and validate pick entry a.ordinal() for each
     * ability, so this order must match the enum.
     */
    final int[] saveCheckIds = {R.id.input_save_str, R.id.input_save_dex, R.id.input_save_con,
            R.id.input_save_int, R.id.input_save_wis, R.id.input_save_cha};
    /**
     * Eighteen ids, looked up by Skill ordinal for every Skill value. A Skill value without an
     * entry here would throw ArrayIndexOutOfBoundsException in updateViews and validate.
     */
    final int[] skillCheckIds = {R.id.input_skill_acrobatics, R.id.input_skill_animal,
            R.id.input_skill_arcana, R.id.input_skill_athletics,
            R.id.input_skill_deception, R.id.input_skill_history,
            R.id.input_skill_insight, R.id.input_skill_intimidation,
            R.id.input_skill_investigation, R.id.input_skill_medicine,
            R.id.input_skill_nature, R.id.input_skill_perception,
            R.id.input_skill_performance, R.id.input_skill_persuasion,
            R.id.input_skill_religion, R.id.input_skill_sleight,
            R.id.input_skill_stealth, R.id.input_skill_survival};
    /**
     * The vulnerability, resistance and immunity arrays run in parallel with thirteen ids each, so
     * one DamageType ordinal selects one row of three boxes.
     */
    final int[] vulnerabilityCheckIds = {R.id.input_v_acid, R.id.input_v_bludgeoning,
            R.id.input_v_cold, R.id.input_v_fire,
            R.id.input_v_force, R.id.input_v_lightning,
            R.id.input_v_necrotic, R.id.input_v_piercing,
            R.id.input_v_poison, R.id.input_v_psychic,
            R.id.input_v_radiant, R.id.input_v_slashing,
            R.id.input_v_thunder
    };
    final int[] resistanceCheckIds = {R.id.input_r_acid, R.id.input_r_bludgeoning,
            R.id.input_r_cold, R.id.input_r_fire,
            R.id.input_r_force, R.id.input_r_lightning,
            R.id.input_r_necrotic, R.id.input_r_piercing,
            R.id.input_r_poison, R.id.input_r_psychic,
            R.id.input_r_radiant, R.id.input_r_slashing,
            R.id.input_r_thunder
    };
    final int[] immunityCheckIds = {R.id.input_i_acid, R.id.input_i_bludgeoning,
            R.id.input_i_cold, R.id.input_i_fire,
            R.id.input_i_force, R.id.input_i_lightning,
            R.id.input_i_necrotic, R.id.input_i_piercing,
            R.id.input_i_poison, R.id.input_i_psychic,
            R.id.input_i_radiant, R.id.input_i_slashing,
            R.id.input_i_thunder
    };
    /**
     * Sixteen ids indexed by Condition ordinal, feeding the conditionImmunities flag word.
     */
    final int[] conditionCheckIds = {R.id.input_i_blinded, R.id.input_i_charmed,
            R.id.input_i_deafened, R.id.input_i_exhaustion,
            R.id.input_i_frightened, R.id.input_i_grappled,
            R.id.input_i_incapacitated, R.id.input_i_invisible,
            R.id.input_i_paralyzed, R.id.input_i_petrified,
            R.id.input_i_poisoned, R.id.input_i_prone,
            R.id.input_i_restrained, R.id.input_i_stunned,
            R.id.input_i_surprised, R.id.input_i_unconscious
    };
    /**
     * Sixteen ids indexed by Language ordinal, feeding the languageFlags word.
     */
    final int[] languageCheckIds = {R.id.input_language_abyssal, R.id.input_language_celestial,
            R.id.input_language_common, R.id.input_language_deep_speech,
            R.id.input_language_draconic, R.id.input_language_dwarvish,
            R.id.input_language_elvish, R.id.input_language_giant,
            R.id.input_language_gnomish, R.id.input_language_goblin,
            R.id.input_language_halfling, R.id.input_language_infernal,
            R.id.input_language_orc, R.id.input_language_primordial,
            R.id.input_language_sylvan, R.id.input_language_undercommon
    };

    @Override
    protected String defaultTitle() {
        return "Creature Builder";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_monster_builder;
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();

        // Defaults to false, so an intent without the extra produces an enemy when the user
        // continues.
        isCharacter = intent.getBooleanExtra("CHARACTER", false);

        // Without a template there is nothing to edit. The activity cancels before any
        // findViewById call, so every widget field stays null.
        if (currentMonster == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            /* Connect control objects to resource views */
            crSpinner = findViewById(R.id.input_cr);
            sizeSpinner = findViewById(R.id.input_size);
            typeSpinner = findViewById(R.id.input_type);
            alignmentSpinner = findViewById(R.id.input_alignment);
            armorClassBox = findViewById(R.id.input_ac);
            hitDiceCountBox = findViewById(R.id.input_hd_count);
            hitDiceSpinner = findViewById(R.id.input_hd);
            walkBox = findViewById(R.id.input_walk);
            burrowBox = findViewById(R.id.input_burrow);
            climbBox = findViewById(R.id.input_climb);
            flyBox = findViewById(R.id.input_fly);
            swimBox = findViewById(R.id.input_swim);
            blindsightBox = findViewById(R.id.input_senses_blindsight);
            darkvisionBox = findViewById(R.id.input_senses_darkvision);
            tremorBox = findViewById(R.id.input_senses_tremor);
            truesightBox = findViewById(R.id.input_senses_truesight);
            damageSpinner = findViewById(R.id.input_damage);

            abilityBoxes[Monster.Ability.STRENGTH.ordinal()] = findViewById(R.id.input_str);
            abilityBoxes[Monster.Ability.DEXTERITY.ordinal()] = findViewById(R.id.input_dex);
            abilityBoxes[Monster.Ability.CONSTITUTION.ordinal()] = findViewById(R.id.input_con);
            abilityBoxes[Monster.Ability.INTELLIGENCE.ordinal()] = findViewById(R.id.input_int);
            abilityBoxes[Monster.Ability.WISDOM.ordinal()] = findViewById(R.id.input_wis);
            abilityBoxes[Monster.Ability.CHARISMA.ordinal()] = findViewById(R.id.input_cha);

            /* Set the dropdown menu options */
            String crLabels[] = new String[35];
            // Slot 0 is a blank label. validate maps it to challenge rating -4.
            crLabels[0] = " ";
            // Index i shows formatCrWithXp(i - 4), so index 1 shows -3, index 4 shows 0 and index
            // 34 shows 30. The +4 in updateViews and the -4 in validate must match this offset.
            for (int i = 1; i < crLabels.length; i++) {
                crLabels[i] = Monster.formatCrWithXp(i - 4);
            }

            UiUtils.setupSpinner(baseContext, crSpinner.spinner, crLabels);
            UiUtils.setupSpinner(baseContext, sizeSpinner.spinner, Monster.Size.labels());
            UiUtils.setupSpinner(baseContext, typeSpinner.spinner, MonsterTemplate.CreatureType.allLabels());
            UiUtils.setupSpinner(baseContext, alignmentSpinner.spinner, MonsterTemplate.Alignment.allLabels());
            UiUtils.setupSpinner(baseContext, alignmentSpinner.spinner, MonsterTemplate.Alignment.allLabels());
            UiUtils.setupSpinner(baseContext, hitDiceSpinner.spinner, Monster.DieType.labels());
            UiUtils.setupSpinner(baseContext, damageSpinner.spinner, Monster.DieType.labels());

        }
    }

    @Override
    protected void updateViews() {
        if (currentMonster != null) {
            /* Fill the controls from the current monster */
            crSpinner.spinner.setSelection(currentMonster.challengeRating + 4);
            // Selection positions here are enum ordinals, and validate turns positions back with
            // fromIndex or fromOrdinal. These spinners therefore rely on each labels list
            // following enum order.
            sizeSpinner.spinner.setSelection(currentMonster.size.ordinal());
            typeSpinner.spinner.setSelection(currentMonster.creatureType.ordinal());
            alignmentSpinner.spinner.setSelection(currentMonster.alignmentType.ordinal());
            // Math.max makes the box show at least 1 when the stored armor class or hit dice count
            // is 0 or negative. The stored value only changes when validate parses the box.
            armorClassBox.editText.setText(Integer.toString(Math.max(currentMonster.armorClass, 1)));
            hitDiceCountBox.editText.setText(Integer.toString(Math.max(currentMonster.hitDiceCount, 1)));
            hitDiceSpinner.spinner.setSelection(currentMonster.hitDie.ordinal());
            damageSpinner.spinner.setSelection(currentMonster.damageDie.ordinal());
            // speeds slots are 0 walk, 1 burrow, 2 climb, 3 fly and 4 swim. A zero or negative
            // speed is shown as an empty box rather than "0".
            walkBox.editText.setText(currentMonster.speeds[0] > 0 ? Integer.toString(currentMonster.speeds[0]) : "");
            burrowBox.editText.setText(currentMonster.speeds[1] > 0 ? Integer.toString(currentMonster.speeds[1]) : "");
            climbBox.editText.setText(currentMonster.speeds[2] > 0 ? Integer.toString(currentMonster.speeds[2]) : "");
            flyBox.editText.setText(currentMonster.speeds[3] > 0 ? Integer.toString(currentMonster.speeds[3]) : "");
            swimBox.editText.setText(currentMonster.speeds[4] > 0 ? Integer.toString(currentMonster.speeds[4]) : "");
            // senseRanges slots are 0 blindsight, 1 darkvision, 2 tremor and 3 truesight, with the
            // same empty-box rule as the speeds.
            blindsightBox.editText.setText(currentMonster.senseRanges[0] > 0 ? Integer.toString(currentMonster.senseRanges[0]) : "");
            darkvisionBox.editText.setText(currentMonster.senseRanges[1] > 0 ? Integer.toString(currentMonster.senseRanges[1]) : "");
            tremorBox.editText.setText(currentMonster.senseRanges[2] > 0 ? Integer.toString(currentMonster.senseRanges[2]) : "");
            truesightBox.editText.setText(currentMonster.senseRanges[3] > 0 ? Integer.toString(currentMonster.senseRanges[3]) : "");

            for (Monster.Ability a : Monster.Ability.all()) {
                int i = a.ordinal();
                // A stored score below 1 is shown as 1.
                abilityBoxes[i].editText.setText(Integer.toString(Math.max(currentMonster.abilityScores[i],1)));
            }
            for (Monster.Ability a : Monster.Ability.all()) {
                CheckBox box = findViewById(saveCheckIds[a.ordinal()]);
                // includes tests this ability's bit in the flag word. The skill, damage, condition
                // and language loops follow the same pattern.
                box.setChecked(a.includes(currentMonster.abilityFlags));
            }
            for (Monster.Skill s : Monster.Skill.values()) {
                CheckBox box = findViewById(skillCheckIds[s.ordinal()]);
                box.setChecked(s.includes(currentMonster.skillFlags));
            }

            /* Each damage type has a row of vulnerability, resistance and immunity boxes. */
            for (MonsterTemplate.DamageType type : MonsterTemplate.DamageType.values()) {
                CheckBox vCheck = findViewById(vulnerabilityCheckIds[type.ordinal()]);
                CheckBox rCheck = findViewById(resistanceCheckIds[type.ordinal()]);
                CheckBox iCheck = findViewById(immunityCheckIds[type.ordinal()]);
                vCheck.setChecked(type.includes(currentMonster.damageVulnerabilities));
                rCheck.setChecked(type.includes(currentMonster.damageResistances));
                iCheck.setChecked(type.includes(currentMonster.damageImmunities));
            }
            for (MonsterTemplate.Condition type : MonsterTemplate.Condition.values()) {
                CheckBox check = findViewById(conditionCheckIds[type.ordinal()]);
                check.setChecked(type.includes(currentMonster.conditionImmunities));
            }
            for (MonsterTemplate.Language type : MonsterTemplate.Language.values()) {
                CheckBox check = findViewById(languageCheckIds[type.ordinal()]);
                check.setChecked(type.includes(currentMonster.languageFlags));
            }
        } else {
            // Same cancel path as initViews.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void restoreState(Bundle restoreBundle) {
        // Filling only when null keeps a template still held in the static field rather than
        // replacing it with the bundle copy. The key matches the one written by saveState.
        if (currentMonster == null) {
            currentMonster = (MonsterTemplate) restoreBundle.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean validate(boolean presave) {
        if (currentMonster != null) {
        /* Extract data from fields */
            currentMonster.challengeRating = crSpinner.spinner.getSelectedItemPosition() - 4;
            currentMonster.size = Monster.Size.fromIndex(sizeSpinner.spinner.getSelectedItemPosition());
            currentMonster.creatureType = MonsterTemplate.CreatureType.fromOrdinal(typeSpinner.spinner.getSelectedItemPosition());
            currentMonster.alignmentType = MonsterTemplate.Alignment.fromOrdinal(alignmentSpinner.spinner.getSelectedItemPosition());
            // Writing the enum results back makes the spinners show exactly the value that was
            // stored.
            sizeSpinner.spinner.setSelection(currentMonster.size.ordinal());
            typeSpinner.spinner.setSelection(currentMonster.creatureType.ordinal());
            alignmentSpinner.spinner.setSelection(currentMonster.alignmentType.ordinal());
            // Each box falls back to the second argument of parseIntOr. Armor class and hit dice
            // count use 1, walk uses 25, the other speeds and senses use 0, and ability scores use
            // 10. Clearing the walk box therefore stores 25, which updateViews then shows as "25",
            // while a cleared burrow box stores 0 and shows empty again.
            currentMonster.armorClass = UiUtils.parseIntOr(armorClassBox.editText.getText().toString(), 1);
            currentMonster.hitDiceCount = UiUtils.parseIntOr(hitDiceCountBox.editText.getText().toString(), 1);
            currentMonster.hitDie = Monster.DieType.fromIndex(hitDiceSpinner.spinner.getSelectedItemPosition());
            currentMonster.damageDie = Monster.DieType.fromIndex(damageSpinner.spinner.getSelectedItemPosition());
            currentMonster.speeds[0] = UiUtils.parseIntOr(walkBox.editText.getText().toString(), 25);
            currentMonster.speeds[1] = UiUtils.parseIntOr(burrowBox.editText.getText().toString(), 0);
            currentMonster.speeds[2] = UiUtils.parseIntOr(climbBox.editText.getText().toString(), 0);
            currentMonster.speeds[3] = UiUtils.parseIntOr(flyBox.editText.getText().toString(), 0);
            currentMonster.speeds[4] = UiUtils.parseIntOr(swimBox.editText.getText().toString(), 0);
            currentMonster.senseRanges[0] = UiUtils.parseIntOr(blindsightBox.editText.getText().toString(), 0);
            currentMonster.senseRanges[1] = UiUtils.parseIntOr(darkvisionBox.editText.getText().toString(), 0);
            currentMonster.senseRanges[2] = UiUtils.parseIntOr(tremorBox.editText.getText().toString(), 0);
            currentMonster.senseRanges[3] = UiUtils.parseIntOr(truesightBox.editText.getText().toString(), 0);
            // An empty ability box stores 10.
            for (Monster.Ability a : Monster.Ability.all()) {
                currentMonster.abilityScores[a.ordinal()] = UiUtils.parseIntOr(abilityBoxes[a.ordinal()].editText.getText().toString(), 10);
            }
            // Each bit is set when its box is checked and cleared otherwise, so the flag word
            // matches the boxes exactly instead of only gaining bits. A box that findViewById
            // cannot find counts as unchecked.
            for (Monster.Ability a : Monster.Ability.all()) {
                CheckBox box = findViewById(saveCheckIds[a.ordinal()]);
                if (box != null && box.isChecked()) {
                    currentMonster.abilityFlags |= a.bit();
                } else {
                    currentMonster.abilityFlags &= ~a.bit();
                }
            }
            // Same set-or-clear pass over every Skill, writing skillFlags.
            for (Monster.Skill s : Monster.Skill.values()) {
                CheckBox box = findViewById(skillCheckIds[s.ordinal()]);
                if (box != null && box.isChecked()) {
                    currentMonster.skillFlags |= s.bit();
                } else {
                    currentMonster.skillFlags &= ~s.bit();
                }
            }
            /* Each damage type has a row of vulnerability, resistance and immunity boxes. */
            for (MonsterTemplate.DamageType type : MonsterTemplate.DamageType.values()) {
                // One DamageType ordinal fetches its three boxes, and each box sets or clears the
                // bit in its own word.
                CheckBox vCheck = findViewById(vulnerabilityCheckIds[type.ordinal()]);
                CheckBox rCheck = findViewById(resistanceCheckIds[type.ordinal()]);
                CheckBox iCheck = findViewById(immunityCheckIds[type.ordinal()]);
                if (vCheck != null && vCheck.isChecked()) {
                    currentMonster.damageVulnerabilities |= type.bit();
                } else {
                    currentMonster.damageVulnerabilities &= ~type.bit();
                }
                if (rCheck != null && rCheck.isChecked()) {
                    currentMonster.damageResistances |= type.bit();
                } else {
                    currentMonster.damageResistances &= ~type.bit();
                }
                if (iCheck != null && iCheck.isChecked()) {
                    currentMonster.damageImmunities |= type.bit();
                } else {
                    currentMonster.damageImmunities &= ~type.bit();
                }
            }
            // Same set-or-clear pass for condition immunities.
            for (MonsterTemplate.Condition type : MonsterTemplate.Condition.values()) {
                CheckBox check = findViewById(conditionCheckIds[type.ordinal()]);
                if (check != null && check.isChecked()) {
                    currentMonster.conditionImmunities |= type.bit();
                } else {
                    currentMonster.conditionImmunities &= ~type.bit();
                }
            }
            // Same set-or-clear pass for languages.
            for (MonsterTemplate.Language type : MonsterTemplate.Language.values()) {
                CheckBox check = findViewById(languageCheckIds[type.ordinal()]);
                if (check.isChecked()) {
                    currentMonster.languageFlags |= type.bit();
                } else {
                    currentMonster.languageFlags &= ~type.bit();
                }
            }
        }
        // Returns true in every case, including when currentMonster is null and no field was read.
        return true;
    }

    @Override
    protected void saveState(Bundle saveBundle) {
        // The template must be Serializable to go into the bundle. restoreState reads it back from
        // the same "OBJECT" key.
        saveBundle.putSerializable("OBJECT", currentMonster);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // On RESULT_OK from a child activity, this activity passes OK to its own caller and
        // finishes, so it closes together with the editor. Any other result leaves the builder
        // open with its template for more changes.
        super.onActivityResult(reqCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_skip_continue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // validate runs first, so the template holds the current widget values before
            // toMonster copies it.
            case R.id.action_continue:
                validate(true);
                AppManager.setMonster(currentMonster.toMonster());
                // ally and enemy are always set opposite to each other from isCharacter.
                AppManager.monster.ally = isCharacter;
                AppManager.monster.enemy = !isCharacter;
                Intent intent;
                // The editor gets SELECT, CHARACTER and COMPENDIUM, plus PROMPT_ADD, which is the
                // inverse of the inherited isCompendium. onActivityResult does not check request
                // code 7000.
                intent = new Intent(MonsterBuilderActivity.this, EditMonsterActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("CHARACTER", isCharacter);
                intent.putExtra("COMPENDIUM", isCompendium);
                intent.putExtra("PROMPT_ADD", !isCompendium);
                startActivityForResult(intent, 7000);
                break;
        }
        // Every item, including continue, is also passed to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
