/*
 * Edits one creature, the shared AppManager.monster, as a compendium entry, a combatant or an ally
 * character, using a long form of text fields, spinners, checkboxes and reorderable lists.
 * initViews binds the widgets once and builds a list adapter and dialogs for each collection,
 * updateViews copies the model into the widgets, and validate copies the widgets back and checks
 * the required names. Traits, actions, reactions, legendary actions, spells and the portrait are
 * edited in other activities; the object in play is passed through AppManager.action or
 * AppManager.spell, and onActivityResult merges the result by request code. saveState and
 * restoreState carry the monster through a Bundle under "OBJECT", while the static quantity and
 * numbering keep the last combatant count and label style between screens.
 */
package com.belvatix.gamemaster5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Uses the inherited flags isCompendium, isCreate and isSelect, plus title, baseContext and
 * missingFieldMessage from EditorActivity. No code in this class calls initViews, updateViews or
 * validate, so when they run is decided outside this class.
 */
public class EditMonsterActivity extends EditorActivity {

    /**
     * How copies of a combatant are labelled when several are added at once. The constant order
     * must match labels below, because the suffix spinner is filled from getLabels() and its
     * position is turned back into a constant by ordinal.
     */
    public enum LabelStyle {
        NONE,
        NUMERIC,
        ALPHABETICAL;
        /**
         * One display string per constant, in ordinal order, shown as the entries of the suffix
         * spinner.
         */
        static final String[] labels = { "None", "1, 2, 3, ...", "A, B, C, ..." };
        public static int count() {
            return values().length;
        }
        public static String[] getLabels() {
            return labels;
        }

        /**
         * Turns a spinner position back into a style. The index is passed through UiUtils.clamp
         * with bounds 0 and count() - 1 (0 and 2 for the three constants) before it is used on
         * values(), so it can't step past the array.
         */
        public static LabelStyle fromOrdinal(int value) {
            int clamped = UiUtils.clamp(value, 0, count() - 1);
            return values()[clamped];
        }
    };
    /**
     * Static, so the value outlives this activity and is shared by every instance. validate writes
     * it, never below 1, and updateViews shows it again the next time the editor opens.
     */
    public static Integer quantity = 1;
    /**
     * Static like quantity. Written by validate from the suffix spinner and read by updateViews to
     * reselect that spinner.
     */
    public static LabelStyle numbering = LabelStyle.NUMERIC;

    private ImageView portraitView;
    private EditBoxText combatantNameField;
    private EditBoxText quantityField;
    private CheckBox enemyCheck;
    private EditBoxText creatureNameField;
    private EditBoxText typeField;
    private EditBoxText alignmentField;
    private EditBoxText acField;
    private EditBoxText armorField;
    private EditBoxText hpField;
    private EditBoxText speedField;
    private EditBoxText initField;
    private EditBoxText vulnerableField;
    private EditBoxText resistField;
    private EditBoxText immuneField;
    private EditBoxText conditionImmuneField;
    private EditBoxText sensesField;
    private EditBoxText passivePerceptionField;
    private EditBoxText languagesField;
    private EditBoxText textField;
    private EditBoxSpinner suffixSpinner;
    private EditBoxSpinner sizeSpinner;
    private EditBoxSpinner crSpinner;
    private EditBoxSelect addSavingThrowButton;
    private EditBoxSelect addSkillButton;
    private EditBoxSelect hitDiceField;
    private EditBoxSelect addTraitButton;
    private EditBoxSelect addActionButton;
    private EditBoxSelect addReactionButton;
    private EditBoxSelect addLegendaryButton;
    private EditBoxSelect addSpellButton;
    /**
     * Seven adapters, one per list section. Each gets an anonymous listener that binds a row,
     * opens an editor on select, asks before deleting on click and, where drag is used, reorders
     * the matching list in the model.
     */
    private SelectEditAdapter savesAdapter;
    private SelectEditAdapter skillsAdapter;
    private SelectEditAdapter traitsAdapter;
    private SelectEditAdapter actionsAdapter;
    private SelectEditAdapter reactionsAdapter;
    private SelectEditAdapter legendaryAdapter;
    private SelectEditAdapter spellsAdapter;
    /**
     * Either the compendium portrait frame or the combatant portrait frame, depending on
     * isCompendium in initViews. updateViews attaches the pick and delete listeners to whichever
     * one was chosen.
     */
    private View portraitContainer;

    /**
     * Layout ids of the ten spell slot inputs. Position i in this array is stored in slotFields[i]
     * and matches spellSlots[i] in the model.
     */
    private int[] slotIds = {
            R.id.input_slot_0,
            R.id.input_slot_1,
            R.id.input_slot_2,
            R.id.input_slot_3,
            R.id.input_slot_4,
            R.id.input_slot_5,
            R.id.input_slot_6,
            R.id.input_slot_7,
            R.id.input_slot_8,
            R.id.input_slot_9
    };
    /**
     * Indexed by Monster.Ability ordinal. initViews fills the six named abilities, and updateViews
     * and validate walk Ability.all() with the same ordinals.
     */
    private EditBoxText[] abilityFields = new EditBoxText[Monster.Ability.count()];
    /**
     * Must hold as many entries as slotIds. updateViews and validate use indexes 0 to 9.
     */
    private EditBoxText[] slotFields = new EditBoxText[10];
    /**
     * Indexed by Terrain index. Each box stands for one bit of monster.environment, and the boxes
     * are matched to terrains by position.
     */
    private CheckBox[] environmentChecks = new CheckBox[Monster.Terrain.count()];

    /**
     * Shows a number prompt prefilled with the save's current modifier and writes the parsed value
     * into that same SaveBonus object when Done is pressed. Cancel, or Done with an empty field,
     * leaves the modifier as it was. A save created by the add button is already in the list
     * before this runs, so cancelling keeps the default bonus it was given.
     */
    private void editSavingThrow(Monster.SaveBonus save) {

        View content = LayoutInflater.from(this).inflate(R.layout.alert_input_number, null);
        final EditText input = content.findViewById(R.id.input_number);
        input.setText(save.modifier.toString());
        input.requestFocus();

        new AlertDialog.Builder(this)
                .setTitle(save.ability.label() + " Saving Throw Bonus")
                .setView(content)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString();
                        if (!text.isEmpty()) {
                            // The object is changed in place. The list holds this same object, so
                            // re-sorting and rebinding after the change is enough to show the new
                            // number.
                            save.modifier = UiUtils.parseInt(text);
                            refreshSavingThrows();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Same flow as editSavingThrow, but for a skill bonus. Empty input keeps the old modifier, and
     * a parsed value is stored on the passed object before the list is refreshed.
     */
    private void editSkillBonus(Monster.SkillBonus bonus) {

        View content = LayoutInflater.from(this).inflate(R.layout.alert_input_number, null);
        final EditText input = content.findViewById(R.id.input_number);
        input.setText(bonus.modifier.toString());
        input.requestFocus();

        new AlertDialog.Builder(this)
                .setTitle(bonus.skill.label() + " Bonus")
                .setView(content)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString();
                        if (!text.isEmpty()) {
                            bonus.modifier = UiUtils.parseInt(text);
                            refreshSkillBonuses();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Re-sorts the monster's saving throws in place into ability order, hands the list to the
     * adapter, and hides the add button once every ability has a save. The sort changes the model
     * list itself, so list positions shift after each add.
     */
    private void refreshSavingThrows() {
        if ((AppManager.monster != null) && (AppManager.monster.savingThrows != null)) {
            Collections.sort(AppManager.monster.savingThrows, new Comparator<Monster.SaveBonus>() {
                @Override
                public int compare(Monster.SaveBonus o1, Monster.SaveBonus o2) {
                    // Orders by Ability ordinal. For example, saves added as Wisdom and then
                    // Strength end up as Strength, Wisdom.
                    return Integer.valueOf(o1.ability.ordinal()).compareTo(o2.ability.ordinal());
                }
            });
            savesAdapter.setItems(AppManager.monster.savingThrows);
            // The button stays visible only while the save count is below Ability.count(). With
            // all of them present, the add-save row is removed from the layout with GONE.
            findViewById(R.id.add_save).setVisibility((AppManager.monster.savingThrows.size() < Monster.Ability.count()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Skill version of refreshSavingThrows: sorts skills by Skill ordinal, rebinds the adapter,
     * and hides the add button when the count reaches Skill.count().
     */
    private void refreshSkillBonuses() {
        if ((AppManager.monster != null) && (AppManager.monster.skills != null)) {
            Collections.sort(AppManager.monster.skills, new Comparator<Monster.SkillBonus>() {
                @Override
                public int compare(Monster.SkillBonus o1, Monster.SkillBonus o2) {
                    return Integer.valueOf(o1.skill.ordinal()).compareTo(o2.skill.ordinal());
                }
            });
            skillsAdapter.setItems(AppManager.monster.skills);
            findViewById(R.id.add_skill).setVisibility((AppManager.monster.skills.size() < Monster.Skill.count()) ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Fallback title. initViews replaces title with "Character" or "Creature" depending on the
     * ally flag.
     */
    @Override
    protected String defaultTitle() {
        return "Creature";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_monster;
    }

    @Override
    protected void initViews() {

        // Without a monster to edit there is nothing to bind, so the else branch ends the activity
        // with RESULT_CANCELED.
        if (AppManager.monster != null) {
            title = AppManager.monster.ally ? "Character" : "Creature";
            getSupportActionBar().setTitle(title);

            combatantNameField = findViewById(R.id.input_combatant_name);
            quantityField = findViewById(R.id.input_quantity);
            enemyCheck = findViewById(R.id.input_enemy);
            creatureNameField = findViewById(R.id.input_name);
            typeField = findViewById(R.id.input_type);
            alignmentField = findViewById(R.id.input_alignment);
            acField = findViewById(R.id.input_ac);
            armorField = findViewById(R.id.input_armor);
            hpField = findViewById(R.id.input_hp);
            speedField = findViewById(R.id.input_speed);
            initField = findViewById(R.id.input_init);
            vulnerableField = findViewById(R.id.input_vulnerable);
            resistField = findViewById(R.id.input_resist);
            immuneField = findViewById(R.id.input_immune);
            conditionImmuneField = findViewById(R.id.input_conditionImmune);
            sensesField = findViewById(R.id.input_senses);
            passivePerceptionField = findViewById(R.id.input_passive);
            languagesField = findViewById(R.id.input_languages);
            textField = findViewById(R.id.input_text);
            // Fills abilityFields by ordinal, so index and ability always agree no matter the
            // order of these lines.
            abilityFields[Monster.Ability.STRENGTH.ordinal()] = findViewById(R.id.input_str);
            abilityFields[Monster.Ability.DEXTERITY.ordinal()] = findViewById(R.id.input_dex);
            abilityFields[Monster.Ability.CONSTITUTION.ordinal()] = findViewById(R.id.input_con);
            abilityFields[Monster.Ability.INTELLIGENCE.ordinal()] = findViewById(R.id.input_int);
            abilityFields[Monster.Ability.WISDOM.ordinal()] = findViewById(R.id.input_wis);
            abilityFields[Monster.Ability.CHARISMA.ordinal()] = findViewById(R.id.input_cha);

            // The compendium editor hides the combatant label section and uses the compendium
            // portrait frame. Combat editing hides that frame and uses the combatant portrait
            // instead.
            if (isCompendium) {
                findViewById(R.id.section_label).setVisibility(View.GONE);
                portraitContainer = findViewById(R.id.input_portrait);
                portraitView = findViewById(R.id.portrait);
            } else {
                findViewById(R.id.input_portrait).setVisibility(View.GONE);
                portraitContainer = findViewById(R.id.input_combatant_portrait);
                portraitView = findViewById(R.id.combatant_portrait);
                // The quantity row makes sense only when new non-ally combatants are being added.
                // It is hidden for allies and when an existing combatant is edited, that is, when
                // neither isCreate nor isSelect is set.
                if (AppManager.monster.ally || (!isCreate && !isSelect)) {
                    findViewById(R.id.section_quantity).setVisibility(View.GONE);
                }
            }

            // Looks up each slot input from slotIds in order, so slotFields[i] lines up with
            // spellSlots[i].
            for (int i = 0; i < slotFields.length; i++) {
                slotFields[i] = findViewById(slotIds[i]);
            }
            // Input for slot index 0 is shown but can't be typed into. updateViews and validate
            // still read and write it like the others.
            slotFields[0].editText.setEnabled(false);

            // Eleven ids in Terrain index order. The loop below reads Terrain.count() of them, so
            // a new terrain needs a matching id at the same position here.
            int[] environmentIds = {
                    R.id.input_env_arctic,
                    R.id.input_env_coastal,
                    R.id.input_env_desert,
                    R.id.input_env_forest,
                    R.id.input_env_grass,
                    R.id.input_env_hill,
                    R.id.input_env_mountain,
                    R.id.input_env_swamp,
                    R.id.input_env_underdark,
                    R.id.input_env_underwater,
                    R.id.input_env_urban
            };
            for (int i = 0; i < Monster.Terrain.count(); i++) {
                environmentChecks[i] = findViewById(environmentIds[i]);
            }

            // The roll button beside hit points appears only outside the compendium.
            hpField.iconButton.setVisibility(isCompendium ? View.GONE : View.VISIBLE);
            hpField.iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a hit-dice formula, hpMax is replaced by a fresh roll of it. With an
                    // empty formula, the field is just reset to the stored hpMax. Either way the
                    // model is changed before validate runs.
                    if (AppManager.monster.hitDice.length() > 0) {
                        AppManager.monster.hpMax = DiceFormula.evaluateRoll(new DiceFormula.Request(AppManager.monster.hitDice)).rollValue;
                        AppManager.playRollSound();
                    }
                    hpField.editText.setText(AppManager.monster.hpMax.toString());
                }
            });

            hitDiceField = findViewById(R.id.input_hd);
            hitDiceField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    hideKeyboard();
                    // Opens the calculator in formula-input mode, seeded with the current hit
                    // dice. The listener keeps only the formula text, not the rolled result, and
                    // shows it through DiceFormula.toDisplayString.
                    CalculatorDialog.showWithCallback(
                            v,
                            "Hit Dice",
                            CalculatorDialog.Mode.INPUT_FORMULA,
                            AppManager.monster.hitDice,
                            null,
                            new CalculatorDialog.ResultListener() {
                                @Override
                                public void onResult(DiceFormula.Result result, DiceFormula formula) {
                                    AppManager.monster.hitDice = formula.getText();
                                    hitDiceField.setText(DiceFormula.toDisplayString(AppManager.monster.hitDice));
                                }
                            }
                    );
                }
            });

            suffixSpinner = findViewById(R.id.input_suffix);
            sizeSpinner = findViewById(R.id.input_size);
            crSpinner = findViewById(R.id.input_cr);

            // First entry is blank; the others are offset by 4 from the stored challenge rating
            String[] crs = new String[35];
            crs[0] = " ";
            // Entry i shows rating i - 4, so entry 4 is rating 0 and the last entry, 34, is rating
            // 30. validate subtracts the same 4, so choosing the blank entry 0 stores -4.
            for (int i = 1; i < crs.length; i++) {
                crs[i] = Monster.formatCrWithXp(i - 4);
            }
            // All three spinners start at position 0 here. updateViews later selects the values
            // stored in the model and in the static numbering.
            UiUtils.setupSpinnerWithSelection(this, suffixSpinner.spinner, LabelStyle.getLabels(), 0);
            UiUtils.setupSpinnerWithSelection(this, sizeSpinner.spinner, Monster.Size.labels(), 0);
            UiUtils.setupSpinnerWithSelection(this, crSpinner.spinner, crs, 0);

            addSavingThrowButton = findViewById(R.id.add_save);
            addSavingThrowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offers only the abilities that have no save yet, found through findSave
                    // returning null. With all of them present, the list is empty and the click
                    // does nothing.
                    final ArrayList<String> filteredList = new ArrayList<String>();
                    for (Monster.Ability a : Monster.Ability.all()) {
                        if (AppManager.monster.findSave(a) == null) {
                            filteredList.add(a.label());
                        }
                    }
                    if (filteredList.size() > 0) {
                        CharSequence[] abilities = filteredList.toArray(new CharSequence[filteredList.size()]);
                        // Entry 0 is checked in advance, so pressing Select without touching the
                        // list picks the first remaining ability, and getCheckedItemPosition
                        // always has a checked row.
                        AlertDialog dialog = new AlertDialog.Builder(EditMonsterActivity.this)
                                .setTitle("Select Ability")
                                .setSingleChoiceItems(abilities, 0, null)
                                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog alert = (AlertDialog)dialog;
                                        ListView list = alert.getListView();
                                        // Reads the chosen label back from the dialog's own list
                                        // and maps it to an Ability through fromLabel. A label
                                        // that maps to INVALID adds nothing.
                                        String ability = (String)list.getAdapter().getItem(list.getCheckedItemPosition());
                                        Monster.Ability newAbility = Monster.Ability.fromLabel(ability);
                                        if (newAbility != Monster.Ability.INVALID) {
                                            // New saves start at ability modifier plus proficiency
                                            // bonus. For example, a +3 modifier with a +2
                                            // proficiency bonus gives +5, which the user can then
                                            // change in the dialog that opens next.
                                            Monster.SaveBonus save = new Monster.SaveBonus(newAbility,
                                                    AppManager.monster.abilityModifier(newAbility) + AppManager.monster.proficiencyBonus());
                                            AppManager.monster.savingThrows.add(save);
                                            editSavingThrow(save);
                                            // Dialogs don't block, so this refresh runs at once
                                            // and shows the new save with its default bonus.
                                            // Pressing Done in the edit dialog refreshes a second
                                            // time.
                                            refreshSavingThrows();
                                        }
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
            });
            savesAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
                @Override
                public boolean isDragEnabled() {
                    return true;
                }

                @Override
                public void onBindItem(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.SaveBonus) {
                        Monster.SaveBonus save = (Monster.SaveBonus)item;
                        // Row text is the ability label plus the signed modifier, for example a
                        // label followed by "+5".
                        selector.setText(save.ability.label() + " " + UiUtils.formatSigned(save.modifier));
                    }
                }

                @Override
                public boolean onItemSelect(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.SaveBonus) {
                        editSavingThrow((Monster.SaveBonus) item);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemClick(EditBoxSelect selector, Object item, int index) {
                    // Clicking a row asks before deleting. The object is captured now, and its
                    // index is looked up again on confirm, because the list may have been
                    // re-sorted or changed while the dialog was open.
                    if ((index >= 0) && (index < AppManager.monster.savingThrows.size())) {
                        final Monster.SaveBonus save = AppManager.monster.savingThrows.get(index);
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this saving throw?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int index = AppManager.monster.savingThrows.indexOf(save);
                                        // If the save has gone from the list in the meantime,
                                        // indexOf returns -1 and the delete does nothing.
                                        if ((index >= 0) && (index < AppManager.monster.savingThrows.size())) {
                                            AppManager.monster.savingThrows.remove(index);
                                            refreshSavingThrows();
                                            // The adapter is told which row left. This uses the
                                            // index taken before refreshSavingThrows re-sorted the
                                            // list, and removing an item does not change the order
                                            // of the rest.
                                            savesAdapter.notifyItemRemoved(index);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onItemMove(int from, int to) {
                }
            });
            RecyclerView savesList = findViewById(R.id.saves_list);
            savesList.setLayoutManager(new LinearLayoutManager(baseContext));
            savesList.setAdapter(savesAdapter);
            // Every row gets a bottom gap of the editor_vertical_gap dimension, rounded to whole
            // pixels. The same decoration is repeated on each list below.
            savesList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });

            addSkillButton = findViewById(R.id.add_skill);
            addSkillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same filtering as for saves, but over Skill.values(): only skills the
                    // monster doesn't have yet are listed.
                    final ArrayList<String> filteredList = new ArrayList<String>();
                    for (Monster.Skill s : Monster.Skill.values()) {
                        if (AppManager.monster.findSkill(s) == null) {
                            filteredList.add(s.label());
                        }
                    }
                    if (filteredList.size() > 0) {
                        CharSequence[] skills = filteredList.toArray(new CharSequence[filteredList.size()]);
                        AlertDialog dialog = new AlertDialog.Builder(EditMonsterActivity.this)
                                .setTitle("Select Skill")
                                .setSingleChoiceItems(skills, 0, null)
                                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog alert = (AlertDialog) dialog;
                                        ListView list = alert.getListView();
                                        String skillName = (String) list.getAdapter().getItem(list.getCheckedItemPosition());
                                        // Unlike the save flow, the result of fromLabel is not
                                        // compared with any invalid value here.
                                        Monster.Skill newSkill = Monster.Skill.fromLabel(skillName);
                                        // Default bonus is the modifier of the skill's governing
                                        // ability plus the proficiency bonus. For example, a skill
                                        // based on an ability with modifier +1 at proficiency +2
                                        // starts at +3.
                                        Monster.SkillBonus bonus = new Monster.SkillBonus(newSkill,
                                                AppManager.monster.abilityModifier(newSkill.ability()) + AppManager.monster.proficiencyBonus());
                                        AppManager.monster.skills.add(bonus);
                                        editSkillBonus(bonus);
                                        refreshSkillBonuses();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
            });
            skillsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
                @Override
                public boolean isDragEnabled() {
                    return true;
                }

                @Override
                public void onBindItem(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.SkillBonus) {
                        Monster.SkillBonus bonus = (Monster.SkillBonus)item;
                        selector.setText(bonus.skill.label() + " " + UiUtils.formatSigned(bonus.modifier));
                    }
                }

                @Override
                public boolean onItemSelect(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.SkillBonus) {
                        editSkillBonus((Monster.SkillBonus) item);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemClick(EditBoxSelect selector, Object item, int index) {
                    // Same confirm-then-relookup delete as for saves, applied to the skills list
                    // and followed by a re-sort through refreshSkillBonuses.
                    if ((index >= 0) && (index < AppManager.monster.skills.size())) {
                        final Monster.SkillBonus skill = AppManager.monster.skills.get(index);
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this skill?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int index = AppManager.monster.skills.indexOf(skill);
                                        if ((index >= 0) && (index < AppManager.monster.skills.size())) {
                                            AppManager.monster.skills.remove(index);
                                            refreshSkillBonuses();
                                            skillsAdapter.notifyItemRemoved(index);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onItemMove(int from, int to) {

                }
            });
            RecyclerView skillsList = findViewById(R.id.skills_list);
            skillsList.setLayoutManager(new LinearLayoutManager(baseContext));
            skillsList.setAdapter(skillsAdapter);
            skillsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });

            addTraitButton = findViewById(R.id.add_trait);
            traitsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
                @Override
                public boolean isDragEnabled() {
                    return true;
                }

                @Override
                public void onBindItem(EditBoxSelect selector, Object item) {
                    // Rows show only the action's name. The same binding is used for actions,
                    // reactions and legendary actions.
                    if (item instanceof Monster.Action) {
                        selector.setText(((Monster.Action) item).name);
                    }
                }

                @Override
                public boolean onItemSelect(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.Action) {
                        // Hands the existing list element to the action editor through
                        // AppManager.setAction. Request code 1000 adds nothing on return;
                        // onActivityResult only clears AppManager.action for it.
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Trait");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemClick(EditBoxSelect selector, Object item, int index) {
                    if ((index >= 0) && (index < AppManager.monster.traits.size())) {
                        final Monster.Action trait = AppManager.monster.traits.get(index);
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this trait?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Traits are not re-sorted, so the index found at confirm
                                        // time is removed directly and the adapter is told about
                                        // that row.
                                        int index = AppManager.monster.traits.indexOf(trait);
                                        if ((index >= 0) && (index < AppManager.monster.traits.size())) {
                                            AppManager.monster.traits.remove(index);
                                            traitsAdapter.notifyItemRemoved(index);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onItemMove(int from, int to) {
                    // Moves one item from position from to position to through neighbour swaps.
                    // For example, from 1 to 3 swaps (1,2) and then (2,3): the item ends at 3 and
                    // the old items at 2 and 3 each move up one, the same as removing it and
                    // inserting it again.
                    if (from < to) {
                        for (int i = from; i < to; i++) {
                            Collections.swap(AppManager.monster.traits, i, i + 1);
                        }
                    }
                    else {
                        for (int i = from; i > to; i--) {
                            Collections.swap(AppManager.monster.traits, i, i - 1);
                        }
                    }
                }
            });
            RecyclerView traitsList = findViewById(R.id.traits_list);
            traitsList.setLayoutManager(new LinearLayoutManager(baseContext));
            traitsList.setAdapter(traitsAdapter);
            traitsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            // Attaches drag support to the traits list through ItemTouchCallback wrapping the
            // adapter. Moves reach the model through onItemMove above.
            ItemTouchCallback traitsCallback = new ItemTouchCallback(traitsAdapter);
            ItemTouchHelper traitsTouchHelper = new ItemTouchHelper(traitsCallback);
            traitsTouchHelper.attachToRecyclerView(traitsList);

            addActionButton = findViewById(R.id.add_action);
            // Same pattern as traits, applied to monster.actions, with title "Action" for the
            // sub-editor.
            actionsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
                @Override
                public boolean isDragEnabled() {
                    return true;
                }

                @Override
                public void onBindItem(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.Action) {
                        selector.setText(((Monster.Action) item).name);
                    }
                }

                @Override
                public boolean onItemSelect(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.Action) {
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Action");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemClick(EditBoxSelect selector, Object item, int index) {
                    if ((index >= 0) && (index < AppManager.monster.actions.size())) {
                        final Monster.Action action = AppManager.monster.actions.get(index);
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this action?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int index = AppManager.monster.actions.indexOf(action);
                                        if ((index >= 0) && (index < AppManager.monster.actions.size())) {
                                            AppManager.monster.actions.remove(index);
                                            actionsAdapter.notifyItemRemoved(index);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onItemMove(int from, int to) {
                    if (from < to) {
                        for (int i = from; i < to; i++) {
                            Collections.swap(AppManager.monster.actions, i, i + 1);
                        }
                    }
                    else {
                        for (int i = from; i > to; i--) {
                            Collections.swap(AppManager.monster.actions, i, i - 1);
                        }
                    }
                }
            });
            RecyclerView actionsList = findViewById(R.id.actions_list);
            actionsList.setLayoutManager(new LinearLayoutManager(baseContext));
            actionsList.setAdapter(actionsAdapter);
            actionsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            ItemTouchCallback actionsCallback = new ItemTouchCallback(actionsAdapter);
            ItemTouchHelper actionsTouchHelper = new ItemTouchHelper(actionsCallback);
            actionsTouchHelper.attachToRecyclerView(actionsList);

            addReactionButton = findViewById(R.id.add_reaction);
            // Same pattern as traits, applied to monster.reactions.
            reactionsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
                @Override
                public boolean isDragEnabled() {
                    return true;
                }

                @Override
                public void onBindItem(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.Action) {
                        selector.setText(((Monster.Action) item).name);
                    }
                }

                @Override
                public boolean onItemSelect(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.Action) {
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Reaction");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemClick(EditBoxSelect selector, Object item, int index) {
                    if ((index >= 0) && (index < AppManager.monster.reactions.size())) {
                        final Monster.Action reaction = AppManager.monster.reactions.get(index);
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this reaction?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int index = AppManager.monster.reactions.indexOf(reaction);
                                        if ((index >= 0) && (index < AppManager.monster.reactions.size())) {
                                            AppManager.monster.reactions.remove(index);
                                            reactionsAdapter.notifyItemRemoved(index);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onItemMove(int from, int to) {
                    if (from < to) {
                        for (int i = from; i < to; i++) {
                            Collections.swap(AppManager.monster.reactions, i, i + 1);
                        }
                    }
                    else {
                        for (int i = from; i > to; i--) {
                            Collections.swap(AppManager.monster.reactions, i, i - 1);
                        }
                    }
                }
            });
            RecyclerView reactionsList = findViewById(R.id.reactions_list);
            reactionsList.setLayoutManager(new LinearLayoutManager(baseContext));
            reactionsList.setAdapter(reactionsAdapter);
            reactionsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            ItemTouchCallback reactionsCallback = new ItemTouchCallback(reactionsAdapter);
            ItemTouchHelper reactionsTouchHelper = new ItemTouchHelper(reactionsCallback);
            reactionsTouchHelper.attachToRecyclerView(reactionsList);

            addLegendaryButton = findViewById(R.id.add_legendary);
            // Same pattern as traits, applied to monster.legendaryActions.
            legendaryAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
                @Override
                public boolean isDragEnabled() {
                    return true;
                }

                @Override
                public void onBindItem(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.Action) {
                        selector.setText(((Monster.Action) item).name);
                    }
                }

                @Override
                public boolean onItemSelect(EditBoxSelect selector, Object item) {
                    if (item instanceof Monster.Action) {
                        AppManager.setAction((Monster.Action) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                        intent.putExtra("TITLE", "Legendary Action");
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 1000);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemClick(EditBoxSelect selector, Object item, int index) {
                    if ((index >= 0) && (index < AppManager.monster.legendaryActions.size())) {
                        final Monster.Action action = AppManager.monster.legendaryActions.get(index);
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this legendary action?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int index = AppManager.monster.legendaryActions.indexOf(action);
                                        if ((index >= 0) && (index < AppManager.monster.legendaryActions.size())) {
                                            AppManager.monster.legendaryActions.remove(index);
                                            legendaryAdapter.notifyItemRemoved(index);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onItemMove(int from, int to) {
                    if (from < to) {
                        for (int i = from; i < to; i++) {
                            Collections.swap(AppManager.monster.legendaryActions, i, i + 1);
                        }
                    }
                    else {
                        for (int i = from; i > to; i--) {
                            Collections.swap(AppManager.monster.legendaryActions, i, i - 1);
                        }
                    }
                }
            });
            RecyclerView legendaryList = findViewById(R.id.legendary_list);
            legendaryList.setLayoutManager(new LinearLayoutManager(baseContext));
            legendaryList.setAdapter(legendaryAdapter);
            legendaryList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            ItemTouchCallback legendaryCallback = new ItemTouchCallback(legendaryAdapter);
            ItemTouchHelper legendaryTouchHelper = new ItemTouchHelper(legendaryCallback);
            legendaryTouchHelper.attachToRecyclerView(legendaryList);

            addSpellButton = findViewById(R.id.add_spell);
            spellsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
                @Override
                public boolean isDragEnabled() {
                    // Spells report drag as disabled, yet a touch helper is attached below and
                    // onItemMove would swap them. Adding spells re-sorts the whole list by name.
                    return false;
                }

                @Override
                public void onBindItem(EditBoxSelect selector, Object item) {
                    if (item instanceof Spell) {
                        Spell spell = (Spell) item;
                        selector.setText(spell.name);
                        // Spell rows also show a second line from levelAndSchool().
                        selector.setDetail(spell.levelAndSchool());
                    }
                }

                @Override
                public boolean onItemSelect(EditBoxSelect selector, Object item) {
                    if (item instanceof Spell) {
                        // Opens the spell editor on the chosen spell. Request code 10001 has no
                        // case in onActivityResult, but an OK result still leads to
                        // refreshAfterSave(false) there.
                        AppManager.setSpell((Spell) item);
                        Intent intent = new Intent(EditMonsterActivity.this, EditSpellActivity.class);
                        intent.putExtra("SLIDE", true);
                        startActivityForResult(intent, 10001);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onItemClick(EditBoxSelect selector, Object item, int index) {
                    if ((index >= 0) && (index < AppManager.monster.spells.size())) {
                        final Spell spell = AppManager.monster.spells.get(index);
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this spell?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        int index = AppManager.monster.spells.indexOf(spell);
                                        if ((index >= 0) && (index < AppManager.monster.spells.size())) {
                                            AppManager.monster.spells.remove(index);
                                            spellsAdapter.notifyItemRemoved(index);
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onItemMove(int from, int to) {
                    if (from < to) {
                        for (int i = from; i < to; i++) {
                            Collections.swap(AppManager.monster.spells, i, i + 1);
                        }
                    }
                    else {
                        for (int i = from; i > to; i--) {
                            Collections.swap(AppManager.monster.spells, i, i - 1);
                        }
                    }
                }
            });
            RecyclerView spellsList = findViewById(R.id.spells_list);
            spellsList.setLayoutManager(new LinearLayoutManager(baseContext));
            spellsList.setAdapter(spellsAdapter);
            spellsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
                }
            });
            ItemTouchCallback spellsCallback = new ItemTouchCallback(spellsAdapter);
            ItemTouchHelper spellsTouchHelper = new ItemTouchHelper(spellsCallback);
            spellsTouchHelper.attachToRecyclerView(spellsList);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void updateViews() {
        // Copies the model into every widget. It ends the activity with RESULT_CANCELED if there
        // is no monster, like initViews.
        if (AppManager.monster != null) {

            portraitContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener removes itself before starting the picker, so a second tap
                    // can't launch a second picker. It is set again the next time updateViews
                    // runs.
                    v.setOnClickListener(null);
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // Request code 500 is handled in onActivityResult, which decodes the chosen
                    // image into the portrait.
                    startActivityForResult(intent, 500);
                }
            });
            portraitContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The delete prompt appears only when the portrait has data. Returning false
                    // otherwise leaves the long press unconsumed, so Android can still deliver the
                    // ordinary click that opens the picker.
                    if (AppManager.monster.portrait.hasData()) {
                        new AlertDialog.Builder(EditMonsterActivity.this)
                                .setMessage("Are you sure you want to delete this picture?")
                                .setPositiveButton("Keep", null)
                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the picture releases the bitmap and sets
                                        // imageId to 0. refreshAfterSave(true) then takes over
                                        // updating the screen.
                                        AppManager.monster.portrait.recycle();
                                        AppManager.monster.portrait.imageId = 0;
                                        refreshAfterSave(true);
                                    }
                                })
                                .create()
                                .show();
                        return true;
                    }
                    return false;
                }
            });
            // The image view is shown only when a bitmap exists and is hidden with GONE otherwise,
            // so no empty frame is left.
            if (AppManager.monster.portrait.getBitmap() != null) {
                portraitView.setImageBitmap(AppManager.monster.portrait.getBitmap());
                portraitView.setVisibility(View.VISIBLE);
            } else {
                portraitView.setVisibility(View.GONE);
            }

            combatantNameField.editText.setText(AppManager.monster.label);
            quantityField.editText.setText(quantity.toString());
            // The spinner position equals the LabelStyle ordinal, because the spinner was filled
            // from LabelStyle.getLabels() in ordinal order.
            suffixSpinner.spinner.setSelection(numbering.ordinal());
            enemyCheck.setChecked(AppManager.monster.enemy);
            creatureNameField.editText.setText(AppManager.monster.name);
            typeField.editText.setText(AppManager.monster.type);
            alignmentField.editText.setText(AppManager.monster.alignment);
            acField.editText.setText(AppManager.monster.armorClass.toString());
            armorField.editText.setText(AppManager.monster.armor);
            hpField.editText.setText(AppManager.monster.hpMax.toString());
            hitDiceField.setText(DiceFormula.toDisplayString(AppManager.monster.hitDice));
            speedField.editText.setText(AppManager.monster.speed);
            // 989 marks an initiative that has not been set
            initField.editText.setText(AppManager.monster.initiative.intValue() != 989 ? AppManager.monster.initiative.toString() : "");
            vulnerableField.editText.setText(AppManager.monster.vulnerable);
            resistField.editText.setText(AppManager.monster.resist);
            immuneField.editText.setText(AppManager.monster.immune);
            conditionImmuneField.editText.setText(AppManager.monster.conditionImmune);
            sensesField.editText.setText(AppManager.monster.senses);
            passivePerceptionField.editText.setText(AppManager.monster.passivePerception.toString());
            languagesField.editText.setText(AppManager.monster.languages);
            textField.editText.setText(AppManager.monster.description);

            for (Monster.Ability a : Monster.Ability.all()) {
                // Scores below 1 are shown as 1, so a stored 0 appears as "1". validate reads the
                // field back, so saving turns such a score into 1.
                abilityFields[a.ordinal()].editText.setText(Integer.toString(Math.max(AppManager.monster.abilityScores[a.ordinal()], 1)));
            }
            for (int i = 0; i <= 9; i++) {
                // A slot count of 0 or less is shown as an empty field. validate turns an empty
                // field back into 0.
                slotFields[i].editText.setText((AppManager.monster.spellSlots[i] > 0) ? AppManager.monster.spellSlots[i].toString() : "");
            }

            sizeSpinner.spinner.setSelection(AppManager.monster.size.ordinal());
            // Reverses the offset used to build the challenge spinner: rating 0 selects entry 4
            // and rating 30 selects the last entry, 34.
            crSpinner.spinner.setSelection(AppManager.monster.challengeRating + 4);

            addSavingThrowButton.setText(getResources().getString(R.string.add_save));
            addSkillButton.setText(getResources().getString(R.string.add_skill));
            addTraitButton.setText(getResources().getString(R.string.add_trait));
            addTraitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like the portrait picker, each add button removes its own listener to block
                    // a second launch until updateViews installs it again.
                    v.setOnClickListener(null);
                    // A fresh action with its owner set to the current monster is parked in
                    // AppManager.action. The sub-editor is opened with CREATE, and on RESULT_OK
                    // for code 2000 onActivityResult adds it to traits.
                    AppManager.setAction(new Monster.Action());
                    AppManager.action.owner = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Trait");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2000);
                }
            });
            addActionButton.setText(getResources().getString(R.string.add_action));
            // Same add flow as traits, using request code 2001, which adds the result to
            // monster.actions.
            addActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    AppManager.setAction(new Monster.Action());
                    AppManager.action.owner = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Action");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2001);
                }
            });
            addReactionButton.setText(getResources().getString(R.string.add_reaction));
            // Same add flow, using request code 2002, which adds the result to monster.reactions.
            addReactionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    AppManager.setAction(new Monster.Action());
                    AppManager.action.owner = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Reaction");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2002);
                }
            });
            addLegendaryButton.setText(getResources().getString(R.string.add_legendary));
            // Same add flow, using request code 2003, which adds the result to
            // monster.legendaryActions.
            addLegendaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    AppManager.setAction(new Monster.Action());
                    AppManager.action.owner = AppManager.monster;
                    Intent intent = new Intent(EditMonsterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Legendary Action");
                    intent.putExtra("CREATE", true);
                    startActivityForResult(intent, 2003);
                }
            });
            addSpellButton.setText(getResources().getString(R.string.add_spell));
            addSpellButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    // AppManager.spell is cleared first so that, on return with code 10000, a
                    // non-null spell means one spell was chosen and null means the
                    // SelectSpellActivity.selected list is read instead.
                    AppManager.setSpell(null);
                    Intent intent = new Intent(EditMonsterActivity.this, SelectSpellClassActivity.class);
                    startActivityForResult(intent, 10000);
                }
            });

            // Adapters get the model's own list objects, so the swaps and removals made in the
            // listeners change the monster directly.
            traitsAdapter.setItems(AppManager.monster.traits);
            actionsAdapter.setItems(AppManager.monster.actions);
            reactionsAdapter.setItems(AppManager.monster.reactions);
            legendaryAdapter.setItems(AppManager.monster.legendaryActions);
            spellsAdapter.setItems(AppManager.monster.spells);

            for (int i = 0; i < Monster.Terrain.count(); i++) {
                // Each checkbox is ticked when its terrain's bit is set in the environment value,
                // tested through Terrain.includes.
                environmentChecks[i].setChecked(Monster.Terrain.fromIndex(i).includes(AppManager.monster.environment));
            }

            // Saves and skills are bound through their refresh methods, which also sort them and
            // set whether the add buttons are visible.
            refreshSavingThrows();
            refreshSkillBonuses();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void restoreState(Bundle state) {
        // Reads the serialized monster back only when none is loaded, so a monster still held in
        // AppManager wins over the saved Bundle copy.
        if (AppManager.monster == null) {
            AppManager.monster = (Monster) state.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean validate(boolean fullValidation) {
        if (AppManager.monster != null) {

            AppManager.monster.size = Monster.Size.fromIndex(sizeSpinner.spinner.getSelectedItemPosition());
            // Undoes the spinner offset of 4: entry 4 stores rating 0 and the blank entry 0 stores
            // -4.
            AppManager.monster.challengeRating = crSpinner.spinner.getSelectedItemPosition() - 4;

            AppManager.monster.label = combatantNameField.editText.getText().toString();
            AppManager.monster.name = creatureNameField.editText.getText().toString();
            AppManager.monster.type = typeField.editText.getText().toString();
            AppManager.monster.alignment = alignmentField.editText.getText().toString();
            AppManager.monster.armor = armorField.editText.getText().toString();
            AppManager.monster.speed = speedField.editText.getText().toString();
            // An empty or unreadable initiative field stores the 989 marker, which updateViews
            // shows again as an empty field.
            AppManager.monster.initiative = UiUtils.parseIntOr(initField.editText.getText().toString(), 989);
            AppManager.monster.vulnerable = vulnerableField.editText.getText().toString();
            AppManager.monster.resist = resistField.editText.getText().toString();
            AppManager.monster.immune = immuneField.editText.getText().toString();
            AppManager.monster.conditionImmune = conditionImmuneField.editText.getText().toString();
            AppManager.monster.senses = sensesField.editText.getText().toString();
            AppManager.monster.languages = languagesField.editText.getText().toString();
            AppManager.monster.description = textField.editText.getText().toString();
            // Fallbacks for unreadable numbers: armor class 10, max hit points 1, passive
            // perception 10, and 10 for each ability score in the loop below.
            AppManager.monster.armorClass = UiUtils.parseIntOr(acField.editText.getText().toString(), 10);
            AppManager.monster.hpMax = UiUtils.parseIntOr(hpField.editText.getText().toString(), 1);
            AppManager.monster.passivePerception = UiUtils.parseIntOr(passivePerceptionField.editText.getText().toString(), 10);

            for (Monster.Ability a : Monster.Ability.all()) {
                AppManager.monster.abilityScores[a.ordinal()] = UiUtils.parseIntOr(abilityFields[a.ordinal()].editText.getText().toString(), 10);
            }

            for (int i = 0; i <= 9; i++) {
                AppManager.monster.spellSlots[i] = UiUtils.parseIntOr(slotFields[i].editText.getText().toString(), 0);
                // Current slots never stay above the new maximum, and on create they are reset to
                // it. For example, max 3 with current 4 gives current 3, while max 3 with current
                // 1 keeps 1 unless isCreate is set.
                if ((AppManager.monster.spellSlotsCurrent[i] > AppManager.monster.spellSlots[i]) || isCreate) {
                    AppManager.monster.spellSlotsCurrent[i] = AppManager.monster.spellSlots[i];
                }
            }

            // The bitmask is rebuilt from zero, so a box that was unticked clears its bit. Each
            // ticked terrain ORs in its own bit.
            AppManager.monster.environment = 0;
            for (int i = 0; i < Monster.Terrain.count(); i++) {
                if (environmentChecks[i].isChecked()) {
                    AppManager.monster.environment |= Monster.Terrain.fromIndex(i).bit();
                }
            }

            AppManager.monster.enemy = enemyCheck.isChecked();
            quantity = UiUtils.parseIntOr(quantityField.editText.getText().toString(), 1);
            // A count of 0 or below becomes 1, so "0" and "-2" both store quantity 1.
            quantity = Math.max(quantity, 1);
            // Turns the spinner position into a LabelStyle through the clamped fromOrdinal.
            numbering = LabelStyle.fromOrdinal(suffixSpinner.spinner.getSelectedItemPosition());

            // An id is given out the first time validation runs, before the name checks, so a
            // monster that fails them still keeps its new id.
            if (AppManager.monster.uniqueId == 0) {
                AppManager.monster.uniqueId = DataStore.nextUid();
            }
            // Allies need both a label and a creature name; the label is checked first, so its
            // message wins when both are empty.
            if (AppManager.monster.ally && AppManager.monster.label.isEmpty()) {
                missingFieldMessage = "Please fill in the character's name";
                return false;
            }

            if (AppManager.monster.name.isEmpty()) {
                missingFieldMessage = "Please fill in the creature's name";
                return false;
            }

            // On a full validation of a new or selected combatant, current hit points start at the
            // maximum. For example, hpMax 27 sets hpCurrent to 27.
            if (fullValidation && (isCreate || isSelect)) {
                AppManager.monster.hpCurrent = AppManager.monster.hpMax;
            }
            return true;
        }

        return true;
    }

    @Override
    protected void saveState(Bundle outState) {

        // Puts the monster into the Bundle for restoreState and passes it back through
        // AppManager.setMonster.
        outState.putSerializable("OBJECT", AppManager.monster);
        AppManager.setMonster(AppManager.monster);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes handled: 500 for the portrait picker, 2000 to 2003 for new traits,
        // actions, reactions and legendary actions, and 10000 for adding spells. Any other code
        // with RESULT_OK only reaches refreshAfterSave(false).
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 500:
                    // An image read fails if the returned intent carries no data, so the whole
                    // block is skipped in that case.
                    if (data != null) {
                        Uri uri;
                        ContentResolver cr;
                        try {
                            uri = data.getData();
                            cr = AppManager.getAppContext().getContentResolver();
                            InputStream in = cr.openInputStream(uri);
                            // Decodes the full image straight from the content resolver stream
                            // into the portrait bitmap.
                            AppManager.monster.portrait.bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            // Thumbnail is set to null before getThumbnail is read below. The
                            // picture gets a new imageId from DataStore.nextUid and is marked
                            // loaded and cacheable.
                            AppManager.monster.portrait.thumbnail = null;
                            AppManager.monster.portrait.imageId = DataStore.nextUid();
                            AppManager.monster.portrait.loaded = true;
                            AppManager.monster.portrait.cacheable = true;
                            portraitView.setImageBitmap(AppManager.monster.portrait.getThumbnail());
                            portraitView.setVisibility(View.VISIBLE);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                case 2000:  // Trait
                    // New items arrive through AppManager.action. The owner is set again before
                    // the action is appended to the list that matches the request code.
                    if (AppManager.action != null) {
                        AppManager.action.owner = AppManager.monster;
                        AppManager.monster.traits.add(AppManager.action);
                    }
                    break;
                case 2001:  // Action
                    if (AppManager.action != null) {
                        AppManager.action.owner = AppManager.monster;
                        AppManager.monster.actions.add(AppManager.action);
                    }
                    break;
                case 2002:  // Reaction
                    if (AppManager.action != null) {
                        AppManager.action.owner = AppManager.monster;
                        AppManager.monster.reactions.add(AppManager.action);
                    }
                    break;
                case 2003:  // Legendary action
                    if (AppManager.action != null) {
                        AppManager.action.owner = AppManager.monster;
                        AppManager.monster.legendaryActions.add(AppManager.action);
                    }
                    break;
                case 10000: // Add spell mode result
                {
                    // One chosen spell arrives in AppManager.spell. Otherwise each spell in
                    // SelectSpellActivity.selected is appended.
                    if (AppManager.spell != null) {
                        AppManager.monster.spells.add(AppManager.spell);
                    } else {
                        for (Spell s : SelectSpellActivity.selected) {
                            AppManager.monster.spells.add(s);
                        }
                    }
                    // Spells are then kept in name order with String.compareTo, which is
                    // case-sensitive: capital letters sort before lowercase, so "Zap" comes before
                    // "acid".
                    Collections.sort(AppManager.monster.spells, new Comparator<Spell>() {
                        @Override
                        public int compare(Spell o1, Spell o2) {
                            return o1.name.compareTo(o2.name);
                        }
                    });
                    break;
                }
            }
            // Runs for every successful result, after the model has been updated.
            refreshAfterSave(false);
        }

        // Whatever the result, the shared AppManager.action is cleared after the action editor
        // returns, so a cancelled or edited action does not linger for the next screen.
        switch (requestCode) {
            case 1000:
            case 2000:
            case 2001:
            case 2002:
            case 2003:
                AppManager.setAction(null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // New or selected combatants get the add menu. Existing monsters get the editor menu,
        // whose transfer entry is shown only when the monster is one of the current adventure's
        // NPCs and that adventure has a base.
        if (isCreate || isSelect) {
            getMenuInflater().inflate(R.menu.menu_edit_add, menu);
        } else if (AppManager.monster != null) {
            getMenuInflater().inflate(R.menu.menu_edit_monster, menu);
            Adventure adventure = AppManager.adventure;
            MenuItem transferItem = menu.findItem(R.id.action_transfer);
            transferItem.setVisible((adventure != null) && (adventure.npcs.indexOf(AppManager.monster) >= 0) && (adventure.base != null));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        AlertDialog dialog;

        switch (item.getItemId()) {
            // Copies the monster into the compendium database after asking. An entry with the same
            // name (ignoring case) and the same challenge rating counts as a duplicate, and only
            // the first such match is offered for overwrite.
            case R.id.action_copy: {
                final DataStore db = AppManager.getDatabase();
                // Allies are copied under displayNameWithLabel(); other monsters use their
                // creature name.
                String name = AppManager.monster.ally ? AppManager.monster.displayNameWithLabel() : AppManager.monster.name;
                String nameLower = name.toLowerCase();
                Monster duplicate = null;
                for (Monster monster : db.monsters) {
                    if ((monster.name.toLowerCase().equals(nameLower)) && (monster.challengeRating == AppManager.monster.challengeRating)) {
                        duplicate = monster;
                        break;
                    }
                }

                // Builds the copy before the dialog opens, with the label cleared, the chosen name
                // set and both ally and nameOnly turned off, so the compendium entry is a plain
                // creature.
                final Monster newMonster = new Monster(AppManager.monster);
                newMonster.label = "";
                newMonster.name = name;
                newMonster.ally = newMonster.nameOnly = false;
                AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
                confirmation.setTitle("Copy to Compendium");
                if (duplicate == null) {
                    confirmation.setMessage("Would you like to copy this creature to the compendium?");
                    confirmation.setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Appending, then sorting the monster list, then setting dirty marks
                            // the database as changed.
                            db.monsters.add(newMonster);
                            db.sortMonsters();
                            db.dirty = true;
                        }
                    });
                    confirmation.setNegativeButton("Cancel", null);
                } else {
                    final Monster oldMonster = duplicate;
                    confirmation.setMessage("A duplicate creature exists in the compendium. Would you like to overwrite the existing creature?");
                    // With a duplicate, the positive button keeps both entries by appending the
                    // copy. The negative button overwrites instead.
                    confirmation.setPositiveButton("Keep Both", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            db.monsters.add(newMonster);
                            db.sortMonsters();
                            db.dirty = true;
                        }
                    });
                    confirmation.setNegativeButton("Overwrite", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Overwrite replaces the old entry at its current position and does
                            // not re-sort. If the old entry has left the list in the meantime,
                            // indexOf gives -1 and nothing is changed.
                            int index = db.monsters.indexOf(oldMonster);
                            if ((index >= 0) && (index < db.monsters.size())) {
                                db.monsters.set(index, newMonster);
                                db.dirty = true;
                            }
                        }
                    });
                }
                dialog = confirmation.create();
                dialog.show();
                return true;
            }
            case R.id.action_transfer: {
                AlertDialog.Builder confirmation = new AlertDialog.Builder(this);
                confirmation.setTitle("Move to Campaign");
                confirmation.setMessage("You can move a character to your campaign to use him/her in other adventures. Would you like to move this character?");
                confirmation.setPositiveButton("Move", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Adventure adventure = AppManager.adventure;
                        // Checks the menu's visibility rule again on confirm, then moves the
                        // monster from the adventure's NPC list to its base's NPC list.
                        if ((adventure != null) && (adventure.npcs.indexOf(AppManager.monster) >= 0) && (adventure.base != null)) {
                            adventure.npcs.remove(AppManager.monster);
                            adventure.base.npcs.add(AppManager.monster);
                        }
                    }
                });
                confirmation.setNegativeButton("Cancel", null);
                dialog = confirmation.create();
                dialog.show();
                return true;
            }
            default: {
                // Items this screen does not handle go to the base activity.
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
