/*
 * Edits the creature record held in the shared AppManager.monster. initViews looks up every widget
 * and builds the six list adapters with their click, delete and drag callbacks. updateViews copies
 * the model into those widgets, and validate copies them back and checks the required name fields.
 * Traits, actions, reactions and spells are edited in child activities that exchange the item
 * through AppManager.action or AppManager.spell. onActivityResult appends new items by request
 * code before calling refreshAfterSave, while saving throws and skill bonuses are added and edited
 * in dialogs and kept sorted by enum order. The options menu can copy the creature into the
 * DataStore compendium list.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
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
 * EditorActivity subclass that fills the hooks initViews, updateViews and validate. It also reads
 * the base fields isCreate, isSelect, baseContext and missingFieldMessage to choose behaviour for
 * new versus existing records.
 */
public class EditCharacterActivity extends EditorActivity
{
    private EditBoxText nameInput;
    private EditBoxText raceClassInput;
    private EditBoxText alignmentInput;
    private EditBoxText acInput;
    private EditBoxText armorInput;
    private EditBoxText hpInput;
    private EditBoxText speedInput;
    private EditBoxText initiativeInput;
    private EditBoxText vulnerableInput;
    private EditBoxText resistInput;
    private EditBoxText immuneInput;
    private EditBoxText conditionImmuneInput;
    private EditBoxText sensesInput;
    private EditBoxText passiveInput;
    private EditBoxText languagesInput;
    private EditBoxText textInput;
    /**
     * One ability input per Monster.Ability, indexed by ordinal, so the array length is
     * Monster.Ability.count(). initViews fills the six named entries by ordinal, and updateViews
     * and validate reach them by looping over Monster.Ability.all().
     */
    private EditBoxText[] abilityInputs = new EditBoxText[Monster.Ability.count()];
    /**
     * Ten spell slot inputs, index 0 through 9. Each is paired with the view id at the same index
     * of inputSlotIds, and updateViews and validate use that same index into spellSlots and
     * spellSlotsCurrent.
     */
    private EditBoxText[] slotInputs = new EditBoxText[10];

    private EditBoxSpinner sizeSpinner;
    private EditBoxSpinner levelSpinner;

    private EditBoxSelect addSaveButton;
    private EditBoxSelect addSkillButton;
    private SelectEditAdapter skillsAdapter;
    private SelectEditAdapter savesAdapter;
    private EditBoxSelect addTraitButton;
    private SelectEditAdapter traitsAdapter;
    private EditBoxSelect addActionButton;
    private SelectEditAdapter actionsAdapter;
    private EditBoxSelect addReactionButton;
    private SelectEditAdapter reactionsAdapter;
    private EditBoxSelect addSpellButton;
    private SelectEditAdapter spellsAdapter;
    /**
     * Shows the hit dice formula. Its text is never read back in validate, because the calculator
     * callback in initViews writes AppManager.monster.hitDice directly.
     */
    private EditBoxSelect hitDiceSelect;

    private View portraitContainer;
    private ImageView portraitView;

    /**
     * Ordered so that inputSlotIds[i] is the view for slot i. The loop in initViews depends on
     * this order and on there being exactly ten ids to match slotInputs.
     */
    private int[] inputSlotIds = {R.id.input_slot_0, R.id.input_slot_1, R.id.input_slot_2, R.id.input_slot_3, R.id.input_slot_4,
            R.id.input_slot_5, R.id.input_slot_6, R.id.input_slot_7, R.id.input_slot_8, R.id.input_slot_9};

    @Override protected int getLayoutId() { return R.layout.activity_edit_character; }
    @Override protected String defaultTitle() { return "Character"; }

    /**
     * Opens a numeric prompt prefilled with the current modifier. It writes the parsed number back
     * into the same SaveBonus object that already sits in savingThrows, so only re-sorting and
     * rebinding are needed afterwards. Cancel leaves the modifier as it was; because the add flow
     * inserts the bonus before calling this, cancelling there keeps the default computed by that
     * flow.
     */
    private void showSaveBonusDialog(final Monster.SaveBonus saveBonus)
    {
        View inputLayout = LayoutInflater.from(this).inflate(R.layout.alert_input_number, null);
        final EditText input = inputLayout.findViewById(R.id.input_number);
        input.setText(saveBonus.modifier.toString());
        input.requestFocus();

        new AlertDialog.Builder(this)
                .setTitle(saveBonus.ability.label() + " Saving Throw Bonus")
                .setView(inputLayout)
                .setPositiveButton("Done", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        String inputValue = input.getText().toString();
                        // Empty text means no change rather than zero. Any other text goes through
                        // UiUtils.parseInt, and refreshSaves then re-sorts and rebinds the list so
                        // the row shows the new signed value.
                        if (!inputValue.isEmpty())
                        {
                            saveBonus.modifier = UiUtils.parseInt(inputValue);
                            refreshSaves();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Same prompt as the saving-throw dialog, but for a SkillBonus. The edit lands on the object
     * already held in AppManager.monster.skills, and refreshSkills redraws it on Done.
     */
    private void showSkillBonusDialog(final Monster.SkillBonus skillBonus)
    {
        View inputLayout = LayoutInflater.from(this).inflate(R.layout.alert_input_number, null);
        final EditText input = inputLayout.findViewById(R.id.input_number);
        input.setText(skillBonus.modifier.toString());
        input.requestFocus();

        new AlertDialog.Builder(this)
                .setTitle(skillBonus.skill.label() + " Bonus")
                .setView(inputLayout)
                .setPositiveButton("Done", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        String inputValue = input.getText().toString();
                        if (!inputValue.isEmpty())
                        {
                            skillBonus.modifier = UiUtils.parseInt(inputValue);
                            refreshSkills();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Re-sorts savingThrows in place by ability ordinal, hands the list to savesAdapter and shows
     * the add button only while fewer than Monster.Ability.count() saves exist. It is called after
     * each add, edit and delete in this file and from updateViews, so the shown order follows the
     * enum rather than the order of insertion.
     */
    private void refreshSaves()
    {
        // sort the saves by ability
        Collections.sort(AppManager.monster.savingThrows, new Comparator<Monster.SaveBonus>()
        {
            @Override
            public int compare(Monster.SaveBonus lhs, Monster.SaveBonus rhs)
            {
                // The left ordinal is boxed only so that compareTo can be used. The result sorts
                // ascending by enum declaration order.
                return Integer.valueOf(lhs.ability.ordinal()).compareTo(rhs.ability.ordinal());
            }
        });
        savesAdapter.setItems(AppManager.monster.savingThrows);

        EditBoxSelect addSave = findViewById(R.id.add_save);
        // Looks the add button up again by id rather than using addSaveButton. Once the count
        // reaches Monster.Ability.count(), the button goes GONE; deleting one save brings it back
        // on the next refresh.
        addSave.setVisibility(AppManager.monster.savingThrows.size() < Monster.Ability.count() ? View.VISIBLE : View.GONE);
    }

    /**
     * Mirrors refreshSaves for skill bonuses. It sorts by Monster.Skill ordinal and hides the add
     * button once Monster.Skill.count() skills exist.
     */
    private void refreshSkills()
    {
        // sort the skills by skill
        Collections.sort(AppManager.monster.skills, new Comparator<Monster.SkillBonus>()
        {
            @Override
            public int compare(Monster.SkillBonus lhs, Monster.SkillBonus rhs)
            {
                return Integer.valueOf(lhs.skill.ordinal()).compareTo(rhs.skill.ordinal());
            }
        });
        skillsAdapter.setItems(AppManager.monster.skills);

        EditBoxSelect addSkill = findViewById(R.id.add_skill);
        addSkill.setVisibility(AppManager.monster.skills.size() < Monster.Skill.count() ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the widgets, fills the two spinners with their labels, and creates the adapters,
     * decorations and touch helpers for the six lists. Model values are not written into the text
     * fields here; updateViews does that.
     */
    @Override
    protected void initViews()
    {
        // With no monster to edit, the views below cannot be bound. The screen reports
        // cancellation to its caller and closes before touching any widget.
        if (AppManager.monster == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput = findViewById(R.id.input_name);
        raceClassInput = findViewById(R.id.input_race_class);
        alignmentInput = findViewById(R.id.input_alignment);
        acInput = findViewById(R.id.input_ac);
        armorInput = findViewById(R.id.input_armor);
        hpInput = findViewById(R.id.input_hp);
        speedInput = findViewById(R.id.input_speed);
        initiativeInput = findViewById(R.id.input_init);
        vulnerableInput = findViewById(R.id.input_vulnerable);
        resistInput = findViewById(R.id.input_resist);
        immuneInput = findViewById(R.id.input_immune);
        conditionImmuneInput = findViewById(R.id.input_conditionImmune);
        sensesInput = findViewById(R.id.input_senses);
        passiveInput = findViewById(R.id.input_passive);
        languagesInput = findViewById(R.id.input_languages);
        textInput = findViewById(R.id.input_text);
        abilityInputs[Monster.Ability.STRENGTH.ordinal()] = findViewById(R.id.input_str);
        abilityInputs[Monster.Ability.DEXTERITY.ordinal()] = findViewById(R.id.input_dex);
        abilityInputs[Monster.Ability.CONSTITUTION.ordinal()] = findViewById(R.id.input_con);
        abilityInputs[Monster.Ability.INTELLIGENCE.ordinal()] = findViewById(R.id.input_int);
        abilityInputs[Monster.Ability.WISDOM.ordinal()] = findViewById(R.id.input_wis);
        abilityInputs[Monster.Ability.CHARISMA.ordinal()] = findViewById(R.id.input_cha);
        for (int i = 0; i <= 9; ++i)
        {
            slotInputs[i] = findViewById(inputSlotIds[i]);
        }
        // Slot 0 is shown but cannot be edited by the user. Its text still comes from
        // spellSlots[0] in updateViews and is parsed back in validate like the other nine.
        slotInputs[0].editText.setEnabled(false);

        portraitContainer = findViewById(R.id.input_portrait);
        portraitView = findViewById(R.id.portrait);

        hitDiceSelect = findViewById(R.id.input_hd);
        hitDiceSelect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                hideKeyboard();
                // Opens the calculator in INPUT_FORMULA mode, seeded with the current hitDice
                // text. On a result, only the formula text is kept and the rolled result is
                // ignored. The button label is rebuilt with DiceFormula.toDisplayString so the
                // display and the model agree.
                CalculatorDialog.showWithCallback(view, "Hit Dice", CalculatorDialog.Mode.INPUT_FORMULA,
                        AppManager.monster.hitDice,
                        null,
                        new CalculatorDialog.ResultListener()
                        {
                            @Override
                            public void onResult(DiceFormula.Result result,
                                                 DiceFormula formula)
                            {
                                AppManager.monster.hitDice = formula.getText();
                                hitDiceSelect.setText(DiceFormula.toDisplayString(AppManager.monster.hitDice));
                            }
                        });
            }
        });

        sizeSpinner = findViewById(R.id.input_size);
        levelSpinner = findViewById(R.id.input_level);

        // fill out size and level spinners
        String[] levels = new String[20];
        // Level labels are the strings "1" to "20". Spinner position p stands for challengeRating
        // p + 1, the mapping that both updateViews and validate use. For example, challengeRating
        // 5 selects position 4, and position 4 is saved back as 5.
        for (int i = 0; i < levels.length; ++i) levels[i] = Integer.toString(i + 1);
        // Both spinners start at position 0 here. updateViews later moves them to the model's size
        // ordinal and level.
        UiUtils.setupSpinnerWithSelection(this, sizeSpinner.spinner, Monster.Size.labels(), 0);
        UiUtils.setupSpinnerWithSelection(this, levelSpinner.spinner, levels, 0);

        addSaveButton = findViewById(R.id.add_save);
        addSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Offers only abilities that have no save yet, in Ability.all() order. If every
                // ability already has one, the list is empty and no dialog is shown.
                ArrayList<String> labels = new ArrayList<>();
                for (Monster.Ability ability : Monster.Ability.all())
                {
                    if (AppManager.monster.findSave(ability) != null) continue;
                    labels.add(ability.label());
                }
                if (labels.size() > 0)
                {
                    CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
                    // The single-choice list preselects item 0 and has no per-click listener. The
                    // Select button therefore reads whichever row is checked when it is pressed;
                    // with no change, that is the first offered ability.
                    new AlertDialog.Builder(EditCharacterActivity.this)
                            .setTitle("Select Ability")
                            .setSingleChoiceItems(labelArray, 0, null)
                            .setPositiveButton("Select", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    ListView list = ((AlertDialog)dialogInterface).getListView();
                                    ListAdapter adapter = list.getAdapter();
                                    // The checked label is mapped back through
                                    // Monster.Ability.fromLabel. A label that resolves to INVALID
                                    // ends the click without adding anything.
                                    String selected = (String)adapter.getItem(list.getCheckedItemPosition());
                                    Monster.Ability ability = Monster.Ability.fromLabel(selected);
                                    if (ability == Monster.Ability.INVALID) return;
                                    // The default bonus is the ability modifier plus the
                                    // proficiency bonus; for example, a modifier of +2 and a
                                    // proficiency bonus of +3 prefill +5. The bonus joins the list
                                    // before its dialog opens. refreshSaves runs at once while the
                                    // dialog is still up, so the row first appears with the
                                    // default and is updated again on Done.
                                    Monster.SaveBonus saveBonus = new Monster.SaveBonus(ability,
                                            AppManager.monster.abilityModifier(ability) + AppManager.monster.proficiencyBonus());
                                    AppManager.monster.savingThrows.add(saveBonus);
                                    showSaveBonusDialog(saveBonus);
                                    refreshSaves();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });
        // Rows read "label +n" through UiUtils.formatSigned. onItemSelect opens the bonus dialog
        // and returns true to report the item handled, while onItemClick asks before deleting.
        // isDragEnabled is true but onItemMove is empty, and no ItemTouchHelper is attached to
        // this list, so its order comes only from refreshSaves.
        savesAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener()
        {
            @Override
            public boolean isDragEnabled()
            {
                return true;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition)
            {
            }

            @Override
            public void onBindItem(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.SaveBonus)
                {
                    Monster.SaveBonus saveBonus = (Monster.SaveBonus)item;
                    view.setText(saveBonus.ability.label() + " " + UiUtils.formatSigned(saveBonus.modifier));
                }
            }

            @Override
            public void onItemClick(EditBoxSelect view, Object item, final int position)
            {
                // Guards the get below against a position outside savingThrows, and returns with
                // no dialog in that case.
                if (position < 0 || position >= AppManager.monster.savingThrows.size()) return;
                final Monster.SaveBonus saveBonus = AppManager.monster.savingThrows.get(position);
                new AlertDialog.Builder(EditCharacterActivity.this)
                        .setMessage("Are you sure you want to delete this saving throw?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // The captured object, not the original position, is looked up
                                // again when Delete is pressed. The entry removed is therefore the
                                // one the dialog was opened for, even if the list changed
                                // meanwhile; if that object is gone, indexOf gives -1 and nothing
                                // happens.
                                int index = AppManager.monster.savingThrows.indexOf(saveBonus);
                                if (index < 0 || index >= AppManager.monster.savingThrows.size()) return;
                                AppManager.monster.savingThrows.remove(index);
                                // refreshSaves rebinds the whole sorted list first.
                                // notifyItemRemoved then reports the removed index to the
                                // RecyclerView.
                                refreshSaves();
                                savesAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public boolean onItemSelect(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.SaveBonus)
                {
                    showSaveBonusDialog((Monster.SaveBonus)item);
                    return true;
                }

                return false;
            }
        });
        RecyclerView savesList = findViewById(R.id.saves_list);
        savesList.setLayoutManager(new LinearLayoutManager(baseContext));
        savesList.setAdapter(savesAdapter);
        // Gives each row a bottom gap of editor_vertical_gap, rounded from the dimension's float
        // pixel value to whole pixels. The same decoration is repeated for each of the lists
        // below.
        savesList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        addSkillButton = findViewById(R.id.add_skill);
        addSkillButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same filtering as the save picker, but over Monster.Skill.values() using
                // findSkill, so skills already present are not offered again.
                ArrayList<String> labels = new ArrayList<>();
                for (Monster.Skill skill : Monster.Skill.values())
                {
                    if (AppManager.monster.findSkill(skill) != null) continue;
                    labels.add(skill.label());
                }
                if (labels.size() > 0)
                {
                    CharSequence[] labelArray = labels.toArray(new CharSequence[labels.size()]);
                    new AlertDialog.Builder(EditCharacterActivity.this)
                            .setTitle("Select Skill")
                            .setSingleChoiceItems(labelArray, 0, null)
                            .setPositiveButton("Select", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    ListView list = ((AlertDialog)dialogInterface).getListView();
                                    ListAdapter adapter = list.getAdapter();
                                    String selected = (String)adapter.getItem(list.getCheckedItemPosition());
                                    Monster.Skill skill = Monster.Skill.fromLabel(selected);
                                    // The default adds the proficiency bonus to the modifier of
                                    // the ability returned by skill.ability(). For example, an
                                    // ability modifier of +1 and a proficiency bonus of +2 start
                                    // the skill at +3. As with saves, the bonus is added and the
                                    // list refreshed before the edit dialog is answered.
                                    Monster.SkillBonus skillBonus = new Monster.SkillBonus(skill,
                                            AppManager.monster.abilityModifier(skill.ability()) + AppManager.monster.proficiencyBonus());
                                    AppManager.monster.skills.add(skillBonus);
                                    showSkillBonusDialog(skillBonus);
                                    refreshSkills();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        // Same wiring as savesAdapter, for SkillBonus rows: it binds the rows, confirms deletes
        // and opens the bonus dialog on select. Its order is kept by refreshSkills.
        skillsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener()
        {
            @Override
            public boolean isDragEnabled()
            {
                return true;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition)
            {
            }

            @Override
            public void onBindItem(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.SkillBonus)
                {
                    Monster.SkillBonus skillBonus = (Monster.SkillBonus)item;
                    view.setText(skillBonus.skill.label() + " " + UiUtils.formatSigned(skillBonus.modifier));
                }
            }

            @Override
            public void onItemClick(EditBoxSelect view, Object item, final int position)
            {
                if (position < 0 || position >= AppManager.monster.skills.size()) return;
                final Monster.SkillBonus skillBonus = AppManager.monster.skills.get(position);
                new AlertDialog.Builder(EditCharacterActivity.this)
                        .setMessage("Are you sure you want to delete this skill?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                int index = AppManager.monster.skills.indexOf(skillBonus);
                                if (index < 0 || index >= AppManager.monster.skills.size()) return;
                                AppManager.monster.skills.remove(index);
                                refreshSkills();
                                skillsAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public boolean onItemSelect(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.SkillBonus)
                {
                    showSkillBonusDialog((Monster.SkillBonus)item);
                    return true;
                }

                return false;
            }
        });
        RecyclerView skillsList = findViewById(R.id.skills_list);
        skillsList.setLayoutManager(new LinearLayoutManager(baseContext));
        skillsList.setAdapter(skillsAdapter);
        skillsList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });

        addTraitButton = findViewById(R.id.add_trait);
        // Rows show each Action's name. Unlike saves and skills, this list's order is
        // user-defined: dragging reorders AppManager.monster.traits through onItemMove, and
        // nothing re-sorts it.
        traitsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener()
        {
            @Override
            public boolean isDragEnabled()
            {
                return true;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition)
            {
                // swap items
                if (fromPosition < toPosition)
                {
                    // shift down
                    for (int i = fromPosition; i < toPosition; ++i) Collections.swap(AppManager.monster.traits, i, i + 1);
                } else
                {
                    // shift up
                    for (int i = fromPosition; i > toPosition; --i) Collections.swap(AppManager.monster.traits, i, i - 1);
                }
            }

            @Override
            public void onBindItem(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.Action)
                {
                    view.setText(((Monster.Action)item).name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect view, Object item, final int position)
            {
                if (position < 0 || position >= AppManager.monster.traits.size()) return;
                final Monster.Action trait = AppManager.monster.traits.get(position);
                new AlertDialog.Builder(EditCharacterActivity.this)
                        .setMessage("Are you sure you want to delete this trait?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // The index is looked up again at confirm time for the same reason
                                // as in the saves list. Only notifyItemRemoved follows, because
                                // there is no sort order to restore.
                                int index = AppManager.monster.traits.indexOf(trait);
                                if (index < 0 || index >= AppManager.monster.traits.size()) return;
                                AppManager.monster.traits.remove(index);
                                traitsAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public boolean onItemSelect(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.Action)
                {
                    // Hands the trait to EditMonsterActionActivity through AppManager.setAction,
                    // with TITLE "Trait" and SLIDE set. onActivityResult has no case for request
                    // code 1000, so an OK result only leads to refreshAfterSave(false).
                    AppManager.setAction((Monster.Action)item);
                    Intent intent = new Intent(EditCharacterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Trait");
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 1000);
                    return true;
                }

                return false;
            }
        });
        RecyclerView traitsList = findViewById(R.id.traits_list);
        traitsList.setLayoutManager(new LinearLayoutManager(baseContext));
        traitsList.setAdapter(traitsAdapter);
        traitsList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Drag gestures come from an ItemTouchHelper built on an ItemTouchCallback over
        // traitsAdapter and attached to traitsList. The saves and skills lists are given none.
        ItemTouchCallback traitsTouchCallback = new ItemTouchCallback(traitsAdapter);
        new ItemTouchHelper(traitsTouchCallback).attachToRecyclerView(traitsList);

        addActionButton = findViewById(R.id.add_action);
        // Same behaviour as traitsAdapter, applied to AppManager.monster.actions, with TITLE
        // "Action" passed to the editor.
        actionsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener()
        {
            @Override
            public boolean isDragEnabled()
            {
                return true;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition)
            {
                // swap items
                if (fromPosition < toPosition)
                {
                    // shift down
                    for (int i = fromPosition; i < toPosition; ++i) Collections.swap(AppManager.monster.actions, i, i + 1);
                } else
                {
                    // shift up
                    for (int i = fromPosition; i > toPosition; --i) Collections.swap(AppManager.monster.actions, i, i - 1);
                }
            }

            @Override
            public void onBindItem(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.Action)
                {
                    view.setText(((Monster.Action)item).name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect view, Object item, final int position)
            {
                if (position < 0 || position >= AppManager.monster.actions.size()) return;
                final Monster.Action action = AppManager.monster.actions.get(position);
                new AlertDialog.Builder(EditCharacterActivity.this)
                        .setMessage("Are you sure you want to delete this action?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                int index = AppManager.monster.actions.indexOf(action);
                                if (index < 0 || index >= AppManager.monster.actions.size()) return;
                                AppManager.monster.actions.remove(index);
                                actionsAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public boolean onItemSelect(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.Action)
                {
                    AppManager.setAction((Monster.Action)item);
                    Intent intent = new Intent(EditCharacterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Action");
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 1000);
                    return true;
                }

                return false;
            }
        });
        RecyclerView actionsList = findViewById(R.id.actions_list);
        actionsList.setLayoutManager(new LinearLayoutManager(baseContext));
        actionsList.setAdapter(actionsAdapter);
        actionsList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback actionsTouchCallback = new ItemTouchCallback(actionsAdapter);
        new ItemTouchHelper(actionsTouchCallback).attachToRecyclerView(actionsList);

        addReactionButton = findViewById(R.id.add_reaction);
        // Same behaviour as traitsAdapter, applied to AppManager.monster.reactions, with TITLE
        // "Reaction" passed to the editor.
        reactionsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener()
        {
            @Override
            public boolean isDragEnabled()
            {
                return true;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition)
            {
                // swap items
                if (fromPosition < toPosition)
                {
                    // shift down
                    for (int i = fromPosition; i < toPosition; ++i) Collections.swap(AppManager.monster.reactions, i, i + 1);
                } else
                {
                    // shift up
                    for (int i = fromPosition; i > toPosition; --i) Collections.swap(AppManager.monster.reactions, i, i - 1);
                }
            }

            @Override
            public void onBindItem(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.Action)
                {
                    view.setText(((Monster.Action)item).name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect view, Object item, final int position)
            {
                if (position < 0 || position >= AppManager.monster.reactions.size()) return;
                final Monster.Action reaction = AppManager.monster.reactions.get(position);
                new AlertDialog.Builder(EditCharacterActivity.this)
                        .setMessage("Are you sure you want to delete this reaction?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                int index = AppManager.monster.reactions.indexOf(reaction);
                                if (index < 0 || index >= AppManager.monster.reactions.size()) return;
                                AppManager.monster.reactions.remove(index);
                                reactionsAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public boolean onItemSelect(EditBoxSelect view, Object item)
            {
                if (item instanceof Monster.Action)
                {
                    AppManager.setAction((Monster.Action)item);
                    Intent intent = new Intent(EditCharacterActivity.this, EditMonsterActionActivity.class);
                    intent.putExtra("TITLE", "Reaction");
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 1000);
                    return true;
                }

                return false;
            }
        });
        RecyclerView reactionsList = findViewById(R.id.reactions_list);
        reactionsList.setLayoutManager(new LinearLayoutManager(baseContext));
        reactionsList.setAdapter(reactionsAdapter);
        reactionsList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback reactionsTouchCallback = new ItemTouchCallback(reactionsAdapter);
        new ItemTouchHelper(reactionsTouchCallback).attachToRecyclerView(reactionsList);

        addSpellButton = findViewById(R.id.add_spell);
        // Rows show the spell name with spell.levelAndSchool() as the detail line. isDragEnabled
        // returns false here, while onItemMove would reorder AppManager.monster.spells the same
        // way as the other lists. New spells are re-sorted by name in onActivityResult.
        spellsAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener()
        {
            @Override
            public boolean isDragEnabled()
            {
                return false;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition)
            {
                // swap items
                if (fromPosition < toPosition)
                {
                    // shift down
                    for (int i = fromPosition; i < toPosition; ++i) Collections.swap(AppManager.monster.spells, i, i + 1);
                } else
                {
                    // shift up
                    for (int i = fromPosition; i > toPosition; --i) Collections.swap(AppManager.monster.spells, i, i - 1);
                }
            }

            @Override
            public void onBindItem(EditBoxSelect view, Object item)
            {
                if (item instanceof Spell)
                {
                    Spell spell = (Spell)item;
                    view.setText(spell.name);
                    view.setDetail(spell.levelAndSchool());
                }
            }

            @Override
            public void onItemClick(EditBoxSelect view, Object item, int position)
            {
                if (position < 0 || position >= AppManager.monster.spells.size()) return;
                final Spell spell = AppManager.monster.spells.get(position);
                new AlertDialog.Builder(EditCharacterActivity.this)
                        .setMessage("Are you sure you want to delete this spell?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                int index = AppManager.monster.spells.indexOf(spell);
                                if (index < 0 || index >= AppManager.monster.spells.size()) return;
                                AppManager.monster.spells.remove(index);
                                spellsAdapter.notifyItemRemoved(index);
                            }
                        })
                        .create()
                        .show();
            }

            @Override
            public boolean onItemSelect(EditBoxSelect view, Object item)
            {
                if (item instanceof Spell)
                {
                    // Opens EditSpellActivity on the chosen spell through AppManager.setSpell.
                    // Request code 10001 has no case in onActivityResult, so an OK result only
                    // triggers refreshAfterSave(false).
                    AppManager.setSpell((Spell)item);
                    Intent intent = new Intent(EditCharacterActivity.this, EditSpellActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 10001);
                    return true;
                }

                return false;
            }
        });
        RecyclerView spellsList = findViewById(R.id.spells_list);
        spellsList.setLayoutManager(new LinearLayoutManager(baseContext));
        spellsList.setAdapter(spellsAdapter);
        spellsList.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback spellsTouchCallback = new ItemTouchCallback(spellsAdapter);
        new ItemTouchHelper(spellsTouchCallback).attachToRecyclerView(spellsList);
    }

    /**
     * Copies each model field into its widget, installs the portrait and add-button listeners, and
     * binds the four action and spell lists before re-sorting saves and skills. It finishes the
     * screen in the same way as initViews when there is no monster.
     */
    @Override
    protected void updateViews()
    {
        if (AppManager.monster == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        portraitContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener removes itself before launching the picker, so a second tap cannot
                // start another one. A listener is set again only when updateViews next runs.
                view.setOnClickListener(null);

                // select a picture from the gallery
                Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
                pickPhotoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 500 is the portrait case in onActivityResult, which decodes the
                // picked image.
                startActivityForResult(pickPhotoIntent, 500);
            }
        });
        portraitContainer.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Returning false leaves the long press unconsumed when there is no stored image,
                // and no dialog is shown.
                if (!AppManager.monster.portrait.hasData()) return false;

                new AlertDialog.Builder(EditCharacterActivity.this)
                        .setMessage("Are you sure you want to delete this picture?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Releases the bitmap and resets imageId to 0 before
                                // refreshAfterSave(true) is asked to redraw.
                                AppManager.monster.portrait.recycle();
                                AppManager.monster.portrait.imageId = 0;
                                refreshAfterSave(true);
                            }
                        })
                        .create()
                        .show();
                return true;
            }
        });

        // The image view is hidden entirely when getBitmap returns null, so no empty frame is
        // shown.
        if (AppManager.monster.portrait.getBitmap() != null)
        {
            portraitView.setImageBitmap(AppManager.monster.portrait.getBitmap());
            portraitView.setVisibility(View.VISIBLE);
        } else
        {
            portraitView.setVisibility(View.GONE);
        }

        // The name field maps to monster.label and the race/class field maps to monster.name.
        // validate reverses exactly this pairing.
        nameInput.editText.setText(AppManager.monster.label);
        raceClassInput.editText.setText(AppManager.monster.name);
        alignmentInput.editText.setText(AppManager.monster.alignment);
        // Integer fields are shown through toString. validate parses them back with fallbacks: 10
        // for AC and passive perception, and 1 for HP.
        acInput.editText.setText(AppManager.monster.armorClass.toString());
        armorInput.editText.setText(AppManager.monster.armor);
        hpInput.editText.setText(AppManager.monster.hpMax.toString());
        hitDiceSelect.setText(DiceFormula.toDisplayString(AppManager.monster.hitDice));
        speedInput.editText.setText(AppManager.monster.speed);
        // 989 marks an unset initiative
        initiativeInput.editText.setText(AppManager.monster.initiative != 989 ?
                AppManager.monster.initiative.toString() : "");
        vulnerableInput.editText.setText(AppManager.monster.vulnerable);
        resistInput.editText.setText(AppManager.monster.resist);
        immuneInput.editText.setText(AppManager.monster.immune);
        conditionImmuneInput.editText.setText(AppManager.monster.conditionImmune);
        sensesInput.editText.setText(AppManager.monster.senses);
        passiveInput.editText.setText(AppManager.monster.passivePerception.toString());
        languagesInput.editText.setText(AppManager.monster.languages);
        textInput.editText.setText(AppManager.monster.description);
        // Scores are displayed as at least 1; a stored 0 shows "1" and, if saved unchanged, is
        // stored as 1.
        for (Monster.Ability ability : Monster.Ability.all())
            abilityInputs[ability.ordinal()].editText.setText(
                    Integer.toString(Math.max(AppManager.monster.abilityScores[ability.ordinal()], 1)));
        // Slots of zero or less show as blank. A blank slot is parsed back to 0 in validate, so an
        // empty slot makes the round trip unchanged.
        for (int i = 0; i <= 9; ++i)
            slotInputs[i].editText.setText(AppManager.monster.spellSlots[i] > 0 ? AppManager.monster.spellSlots[i].toString() : "");

        sizeSpinner.spinner.setSelection(AppManager.monster.size.ordinal());
        // Selects the spinner position challengeRating - 1, the inverse of the + 1 in validate.
        levelSpinner.spinner.setSelection(AppManager.monster.challengeRating - 1);
        addSaveButton.setText(getResources().getString(R.string.add_save));
        addSkillButton.setText(getResources().getString(R.string.add_skill));
        addTraitButton.setText(getResources().getString(R.string.add_trait));
        // Starts a new Action owned by the monster and opens the editor with CREATE set under
        // request code 2000. onActivityResult appends the result to traits. The listener clears
        // itself so repeated taps cannot launch several editors before updateViews sets it again.
        addTraitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.setOnClickListener(null);
                AppManager.setAction(new Monster.Action());
                AppManager.action.owner = AppManager.monster;
                Intent intent = new Intent(EditCharacterActivity.this, EditMonsterActionActivity.class);
                intent.putExtra("TITLE", "Trait");
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 2000);
            }
        });
        addActionButton.setText(getResources().getString(R.string.add_action));
        // Same as the trait button, but the new Action is appended to actions under request code
        // 2001.
        addActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.setOnClickListener(null);
                AppManager.setAction(new Monster.Action());
                AppManager.action.owner = AppManager.monster;
                Intent intent = new Intent(EditCharacterActivity.this, EditMonsterActionActivity.class);
                intent.putExtra("TITLE", "Action");
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 2001);
            }
        });
        addReactionButton.setText(getResources().getString(R.string.add_reaction));
        // Same as the trait button, but the new Action is appended to reactions under request code
        // 2002.
        addReactionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.setOnClickListener(null);
                AppManager.setAction(new Monster.Action());
                AppManager.action.owner = AppManager.monster;
                Intent intent = new Intent(EditCharacterActivity.this, EditMonsterActionActivity.class);
                intent.putExtra("TITLE", "Reaction");
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 2002);
            }
        });
        addSpellButton.setText(getResources().getString(R.string.add_spell));
        addSpellButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.setOnClickListener(null);
                // AppManager.spell is cleared before the picker opens. A non-null spell under
                // request code 10000 therefore comes from the child screens, and otherwise the
                // batch in SelectSpellActivity.selected is used.
                AppManager.setSpell(null);
                Intent intent = new Intent(EditCharacterActivity.this, SelectSpellClassActivity.class);
                startActivityForResult(intent, 10000);
            }
        });

        // The adapters receive the model lists again, so items added since the last bind, such as
        // those appended in onActivityResult, are shown.
        traitsAdapter.setItems(AppManager.monster.traits);
        actionsAdapter.setItems(AppManager.monster.actions);
        reactionsAdapter.setItems(AppManager.monster.reactions);
        spellsAdapter.setItems(AppManager.monster.spells);

        refreshSaves();
        refreshSkills();
    }

    /**
     * Copies the widgets into AppManager.monster first and checks afterwards, so even a failed
     * check leaves the model holding the typed values and a uniqueId. It returns false with
     * missingFieldMessage set when a required name is empty. A null monster passes without any
     * work.
     */
    @Override
    protected boolean validate(boolean finalise)
    {
        if (AppManager.monster == null)
        {
            return true;
        }

        // capture inputs
        AppManager.monster.size = Monster.Size.fromIndex(sizeSpinner.spinner.getSelectedItemPosition());
        AppManager.monster.challengeRating = levelSpinner.spinner.getSelectedItemPosition() + 1;
        AppManager.monster.label = nameInput.editText.getText().toString();
        AppManager.monster.name = raceClassInput.editText.getText().toString();
        AppManager.monster.alignment = alignmentInput.editText.getText().toString();
        AppManager.monster.armor = armorInput.editText.getText().toString();
        AppManager.monster.speed = speedInput.editText.getText().toString();
        // 989 is the fallback passed to UiUtils.parseIntOr, so a blank initiative stores the same
        // marker that updateViews turns back into an empty field.
        AppManager.monster.initiative = UiUtils.parseIntOr(initiativeInput.editText.getText().toString(), 989);
        AppManager.monster.vulnerable = vulnerableInput.editText.getText().toString();
        AppManager.monster.resist = resistInput.editText.getText().toString();
        AppManager.monster.immune = immuneInput.editText.getText().toString();
        AppManager.monster.conditionImmune = conditionImmuneInput.editText.getText().toString();
        AppManager.monster.senses = sensesInput.editText.getText().toString();
        AppManager.monster.languages = languagesInput.editText.getText().toString();
        AppManager.monster.description = textInput.editText.getText().toString();
        for (Monster.Ability ability : Monster.Ability.all())
            AppManager.monster.abilityScores[ability.ordinal()] =
                    UiUtils.parseIntOr(abilityInputs[ability.ordinal()].editText.getText().toString(), 10);
        AppManager.monster.armorClass = UiUtils.parseIntOr(acInput.editText.getText().toString(), 10);
        AppManager.monster.hpMax = UiUtils.parseIntOr(hpInput.editText.getText().toString(), 1);
        AppManager.monster.passivePerception = UiUtils.parseIntOr(passiveInput.editText.getText().toString(), 10);
        for (int i = 0; i <= 9; ++i)
        {
            AppManager.monster.spellSlots[i] = UiUtils.parseIntOr(slotInputs[i].editText.getText().toString(), 0);
            // Current slots are lowered to the new maximum, or set to it outright when creating.
            // For example, maximum 3 with current 4 becomes 3, while current 2 stays 2 for an
            // existing character and becomes 3 for a new one.
            if (AppManager.monster.spellSlotsCurrent[i] > AppManager.monster.spellSlots[i] || isCreate)
            {
                AppManager.monster.spellSlotsCurrent[i] = AppManager.monster.spellSlots[i];
            }
        }
        // A uniqueId is assigned once, the first time it is 0. Because this runs before the checks
        // below, even a failed validate assigns it.
        if (AppManager.monster.uniqueId == 0) AppManager.monster.uniqueId = DataStore.nextUid();

        // validate
        if (AppManager.monster.label.isEmpty())
        {
            missingFieldMessage = "Please fill in the character's name";
            return false;
        }
        if (AppManager.monster.name.isEmpty())
        {
            missingFieldMessage = "Please fill in the character's race and class";
            return false;
        }

        // Current HP is set to the maximum only on the final pass for a new character. Editing an
        // existing one keeps hpCurrent, even if hpMax was lowered below it.
        if (finalise && isCreate)
        {
            AppManager.monster.hpCurrent = AppManager.monster.hpMax;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed child results return before refreshAfterSave, so nothing is added or
        // redrawn for them.
        if (resultCode != RESULT_OK) return;

        switch (requestCode)
        {
            case 500:
                if (data != null)
                {
                    try
                    {
                        // Reads the chosen image through the app context's content resolver and
                        // decodes it at full size. The thumbnail is reset, a new imageId is taken
                        // from DataStore.nextUid, and the image is marked loaded and cacheable.
                        // The view is then updated directly.
                        Uri selectedPicture = data.getData();
                        InputStream inputStream = AppManager.getAppContext().getContentResolver().openInputStream(selectedPicture);
                        AppManager.monster.portrait.bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        AppManager.monster.portrait.thumbnail = null;
                        AppManager.monster.portrait.imageId = DataStore.nextUid();
                        AppManager.monster.portrait.loaded = true;
                        AppManager.monster.portrait.cacheable = true;

                        portraitView.setImageBitmap(AppManager.monster.portrait.getBitmap());
                        portraitView.setVisibility(View.VISIBLE);
                    } catch (OutOfMemoryError oom)
                    {
                        oom.printStackTrace();
                    } catch (NullPointerException npe)
                    {
                        npe.printStackTrace();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;

            // The owner is set again before the new trait is appended. The same pattern follows
            // for actions (2001) and reactions (2002).
            case 2000:
                if (AppManager.action != null)
                {
                    AppManager.action.owner = AppManager.monster;
                    AppManager.monster.traits.add(AppManager.action);
                }
                break;

            case 2001:
                if (AppManager.action != null)
                {
                    AppManager.action.owner = AppManager.monster;
                    AppManager.monster.actions.add(AppManager.action);
                }
                break;

            case 2002:
                if (AppManager.action != null)
                {
                    AppManager.action.owner = AppManager.monster;
                    AppManager.monster.reactions.add(AppManager.action);
                }
                break;

            // Either the single spell left in AppManager.spell is added, or every spell in
            // SelectSpellActivity.selected is added.
            case 10000:
                if (AppManager.spell != null)
                {
                    AppManager.monster.spells.add(AppManager.spell);
                } else
                {
                    // add spells selected from the list
                    for (Spell spell : SelectSpellActivity.selected)
                    {
                        AppManager.monster.spells.add(spell);
                    }
                }
                // Sorts by name with case-sensitive String.compareTo. For example, "Shield" sorts
                // before "acid splash" because uppercase letters order before lowercase ones.
                Collections.sort(AppManager.monster.spells, new Comparator<Spell>()
                {
                    @Override
                    public int compare(Spell lhs, Spell rhs)
                    {
                        return lhs.name.compareTo(rhs.name);
                    }
                });
                break;
        }

        // Runs for every OK result, including the edit request codes 1000 and 10001, which have no
        // case above.
        refreshAfterSave(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (isCreate || isSelect)
        {
            getMenuInflater().inflate(R.menu.menu_edit_add, menu);
        } else if (AppManager.monster != null)
        {
            getMenuInflater().inflate(R.menu.menu_edit_monster, menu);
            MenuItem transfer = menu.findItem(R.id.action_transfer);
            transfer.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_copy)
        {
            final DataStore store = AppManager.getDatabase();
            // Allies are copied under displayNameWithLabel(); other creatures are copied under
            // their plain name.
            final String name = AppManager.monster.ally ? AppManager.monster.displayNameWithLabel() : AppManager.monster.name;
            String nameToCompare = name.toLowerCase();
            Monster duplicate = null;
            // Takes the first compendium monster whose name matches case-insensitively and whose
            // challengeRating is equal. For example, "Goblin" at rating 1 matches "goblin" at
            // rating 1 but not "goblin" at rating 2.
            for (Monster monster : store.monsters)
            {
                if (monster.name.toLowerCase().equals(nameToCompare) &&
                    monster.challengeRating == AppManager.monster.challengeRating)
                {
                    duplicate = monster;
                    break;
                }
            }
            final Monster existing = duplicate;
            // The copy is built when the menu item is tapped, from the model as it stands. This
            // method does not read the input fields, so typed text reaches the copy only if
            // validate has already copied it in. The copy's label is cleared and its ally and
            // nameOnly flags are turned off.
            final Monster copy = new Monster(AppManager.monster);
            copy.label = "";
            copy.name = name;
            copy.nameOnly = copy.ally = false;

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Copy to Compendium");
            if (existing == null)
            {
                dialog.setMessage("Would you like to copy this creature to the compendium?");
                dialog.setPositiveButton("Copy", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        store.monsters.add(copy);
                        store.sortMonsters();
                        store.dirty = true;
                    }
                });
                dialog.setNegativeButton("Cancel", null);
            } else
            {
                // "Keep Both" adds the copy and re-sorts, the same as the no-duplicate case.
                // "Overwrite" replaces the matched entry instead.
                dialog.setMessage("A duplicate creature exists in the compendium. Would you like to overwrite the existing creature?");
                dialog.setPositiveButton("Keep Both", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        store.monsters.add(copy);
                        store.sortMonsters();
                        store.dirty = true;
                    }
                });
                dialog.setNegativeButton("Overwrite", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The existing monster is looked up again when Overwrite is pressed, and
                        // the copy replaces it at that index without calling sortMonsters. If it
                        // is no longer in the list, nothing changes.
                        int index = store.monsters.indexOf(existing);
                        if (index < 0 || index >= store.monsters.size()) return;
                        store.monsters.set(index, copy);
                        store.dirty = true;
                    }
                });
            }

            dialog.create().show();
            return true;
        }

        // The transfer item is reported as handled but does nothing; onCreateOptionsMenu also
        // hides it.
        if (id == R.id.action_transfer)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
