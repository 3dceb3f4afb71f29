/*
 * Edits the spell held in AppManager.spell through the EditorActivity hooks. initViews builds the
 * form and its lists, updateViews copies the spell's fields into them, and validate copies the
 * form back and checks it. saveState and restoreState carry the spell across recreation under the
 * key "OBJECT". Spell classes, shown only in compendium mode, and dice rolls each sit in a list
 * with drag handling attached; the list listeners edit the spell's own lists, swapping entries on
 * a move and deleting after a confirmation. Adding a class or a roll, or changing a roll in the
 * calculator dialog, updates the spell and then calls refreshAfterSave(true).
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EditSpellActivity extends EditorActivity {

    private EditBoxText nameInput;
    private EditBoxText timeInput;
    private EditBoxText rangeInput;
    private EditBoxText materialsInput;
    private EditBoxText durationInput;
    private EditBoxText bodyInput;
    private EditBoxSpinner levelSpinner;
    private EditBoxSpinner schoolSpinner;
    private CheckBox ritualCheck;
    private CheckBox verbalCheck;
    private CheckBox somaticCheck;
    private CheckBox materialCheck;
    /**
     * Both adapters show strings taken from the spell's lists. classesAdapter is created only in
     * compendium mode and stays null otherwise.
     */
    private SelectEditAdapter classesAdapter;
    private SelectEditAdapter rollsAdapter;

    @Override
    protected String defaultTitle() {
        return "Spell";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_spell;
    }

    @Override
    protected void initViews() {
        // Safety check
        if (AppManager.spell == null) {
            // Without a spell there is nothing to edit, so the activity ends with RESULT_CANCELED
            // before any view is looked up or the spinners are built from the spell's level.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput = findViewById(R.id.input_name);
        timeInput = findViewById(R.id.input_time);
        rangeInput = findViewById(R.id.input_range);
        materialsInput = findViewById(R.id.input_materials);
        durationInput = findViewById(R.id.input_duration);
        bodyInput = findViewById(R.id.input_body);
        ritualCheck = findViewById(R.id.input_ritual);
        verbalCheck = findViewById(R.id.input_v);
        somaticCheck = findViewById(R.id.input_s);
        materialCheck = findViewById(R.id.input_m);
        // Shows the materials text box only while the material component is ticked; updateViews
        // applies the same rule when it loads the spell.
        materialCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialsInput.setVisibility(materialCheck.isChecked() ? View.VISIBLE : View.GONE);
            }
        });

        // Spinner position equals spell level: position 0 is "Cantrip" and positions 1 to 9 are
        // levels 1 to 9. This is why validate can store getSelectedItemPosition directly as the
        // level.
        ArrayList<String> levelNames = new ArrayList<String>();
        levelNames.add("Cantrip");
        for (int i = 1; i <= 9; i++) {
            levelNames.add(Integer.toString(i));
        }
        levelSpinner = findViewById(R.id.input_level);
        schoolSpinner = findViewById(R.id.input_school);
        UiUtils.setupSpinnerWithSelection(EditSpellActivity.this, levelSpinner.spinner,
                levelNames.toArray(new String[levelNames.size()]), AppManager.spell.level);
        // Starts on the first school. updateViews then selects the spell's school by its ordinal,
        // and validate maps the position back with fromOrdinal.
        UiUtils.setupSpinnerWithSelection(EditSpellActivity.this, schoolSpinner.spinner,
                Spell.SpellSchool.allNames(), 0);

        // The classes section, its add button and its list are set up only in compendium mode.
        if (isCompendium) {
            findViewById(R.id.classes_section).setVisibility(View.VISIBLE);
            ((EditBoxSelect) findViewById(R.id.add_class)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show list of spell classes
                    ArrayList<String> filteredClasses = new ArrayList<String>();
                    // Offers only the database's sorted tags that the spell does not already have.
                    // When none remain, the choice dialog is skipped and the free-text dialog
                    // opens directly.
                    for (String spellClass : AppManager.getDatabase().getSortedTags()) {
                        if (!AppManager.spell.classList.contains(spellClass))
                            filteredClasses.add(spellClass);
                    }
                    if (filteredClasses.size() > 0) {
                        CharSequence[] options =
                                filteredClasses.toArray(new CharSequence[filteredClasses.size()]);
                        new AlertDialog.Builder(EditSpellActivity.this)
                                .setTitle("Select Spell Class")
                                .setSingleChoiceItems(options, 0, null)
                                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog alert = (AlertDialog) dialog;
                                        ListView listView = alert.getListView();
                                        // Reads the checked row back from the dialog's own list,
                                        // because nothing else records which option was chosen.
                                        String toAdd = (String)listView.getAdapter()
                                                .getItem(listView.getCheckedItemPosition());
                                        AppManager.spell.classList.add(toAdd);
                                        refreshAfterSave(true);
                                    }
                                }).setNeutralButton("Create New", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Lets the user type a class that is not among the offered
                                        // tags.
                                        showAddClassDialog();
                                    }
                                }).create().show();
                    } else {
                        showAddClassDialog();
                    }
                }
            });

            // Set up spell classes select list
            classesAdapter = new SelectEditAdapter(baseContext,
                    new SelectEditAdapter.SelectEditListener() {
                        @Override
                        public void onBindItem(EditBoxSelect view, Object item) {
                            if (item instanceof String) {
                                view.setText((String) item);
                            }
                        }

                        @Override
                        public boolean isDragEnabled() {
                            return true;
                        }

                        @Override
                        public void onItemMove(int fromPosition, int toPosition) {
                            // Moves the entry one step at a time with adjacent swaps, so the other
                            // entries keep their order. For example, moving 0 to 2 in [A, B, C, D]
                            // gives [B, A, C, D] and then [B, C, A, D]; moving 2 to 0 swaps
                            // downward the same way.
                            if (fromPosition < toPosition) {
                                for (int i = fromPosition; i < toPosition; i++) {
                                    Collections.swap(AppManager.spell.classList, i, i + 1);
                                }
                            } else {
                                for (int i = fromPosition; i > toPosition; i--) {
                                    Collections.swap(AppManager.spell.classList, i, i - 1);
                                }
                            }
                        }

                        @Override
                        public boolean onItemSelect(EditBoxSelect view, Object item) {
                            if (item instanceof String) {
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onItemClick(EditBoxSelect view, Object item, int position) {
                            // Only positions inside the spell's class list open the dialog. The
                            // class string is captured so that Delete can find it again by value.
                            if (position >= 0 && position < AppManager.spell.classList.size()) {
                                final String clazz = AppManager.spell.classList.get(position);
                                new AlertDialog.Builder(EditSpellActivity.this)
                                        .setMessage("Are you sure you want to delete this spell class?")
                                        .setPositiveButton("Keep", null)
                                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Looked up by value only when Delete is pressed, so
                                                // a list that changed while the dialog was open
                                                // still loses the entry with that text. With equal
                                                // strings, the first one is removed.
                                                final int index = AppManager.spell.classList.indexOf(clazz);
                                                if (index >= 0 && index < AppManager.spell.classList.size()) {
                                                    AppManager.spell.classList.remove(index);
                                                    // Only the removed row is notified here, instead of
                                                    // calling refreshAfterSave.
                                                    classesAdapter.notifyItemRemoved(index);
                                                }
                                            }
                                        }).create().show();
                            }
                        }
                    });
            RecyclerView classesList = findViewById(R.id.classes_list);
            classesList.setLayoutManager(new LinearLayoutManager(baseContext));
            classesList.setAdapter(classesAdapter);
            classesList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                              RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Puts the editor's vertical gap under every class row.
                    outRect.bottom = Math.round(getResources()
                            .getDimension(R.dimen.editor_vertical_gap));
                }
            });
            // Attaches drag handling to the classes list through an ItemTouchCallback built around
            // the same adapter.
            ItemTouchCallback classesTouchCallback = new ItemTouchCallback(classesAdapter);
            ItemTouchHelper classesTouchHelper =
                    new ItemTouchHelper(classesTouchCallback);
            classesTouchHelper.attachToRecyclerView(classesList);
        }

        ((EditBoxSelect) findViewById(R.id.add_roll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show calculator
                hideKeyboard();
                // Opens the calculator in formula-entry mode with an empty formula. The accepted
                // formula's text is appended to the spell's rolls and the form is refreshed.
                CalculatorDialog.showWithCallback(view, "", CalculatorDialog.Mode.INPUT_FORMULA,
                        "", null, new CalculatorDialog.ResultListener() {
                            @Override
                            public void onResult(DiceFormula.Result result, DiceFormula formula) {
                                AppManager.spell.rolls.add(formula.getText());
                                refreshAfterSave(true);
                            }
                        });
            }
        });

        // Setup rolls select list
        rollsAdapter = new SelectEditAdapter(baseContext,
                new SelectEditAdapter.SelectEditListener() {
                    @Override
                    public void onBindItem(EditBoxSelect view, Object item) {
                        if (item instanceof String) {
                            // Rolls are stored as formula text and shown through
                            // DiceFormula.toDisplayString.
                            view.setText(DiceFormula.toDisplayString((String)item));
                        }
                    }

                    @Override
                    public boolean isDragEnabled() {
                        return true;
                    }

                    @Override
                    public void onItemMove(int fromPosition, int toPosition) {
                        if (fromPosition < toPosition) {
                            for (int i = fromPosition; i < toPosition; i++) {
                                Collections.swap(AppManager.spell.rolls, i, i + 1);
                            }
                        } else {
                            for (int i = fromPosition; i > toPosition; i--) {
                                Collections.swap(AppManager.spell.rolls, i, i - 1);
                            }
                        }
                    }

                    @Override
                    public boolean onItemSelect(EditBoxSelect view, Object item) {
                        if (item instanceof String) {
                            final String roll = (String)item;

                            // Show calculator
                            final Integer index = AppManager.spell.rolls.indexOf(roll);
                            hideKeyboard();
                            CalculatorDialog.showWithCallback(view, "", CalculatorDialog.Mode.INPUT_FORMULA,
                                    roll, null, new CalculatorDialog.ResultListener() {
                                    @Override
                                    public void onResult(DiceFormula.Result result,
                                                         DiceFormula formula) {
                                        AppManager.spell.rolls.set(index, formula.getText());
                                        refreshAfterSave(true);
                                    }
                            });

                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onItemClick(EditBoxSelect view, Object item, int position) {
                        // Only positions inside the rolls list open the dialog. The roll text is
                        // captured so that Delete can find it again.
                        if (position >= 0 && position < AppManager.spell.rolls.size()) {
                            final String roll = AppManager.spell.rolls.get(position);
                            new AlertDialog.Builder(EditSpellActivity.this)
                                    .setMessage("Are you sure you want to delete this roll?")
                                    .setPositiveButton("Keep", null)
                                    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Looked up again by value when Delete is pressed;
                                            // with duplicate rolls, the first equal one is
                                            // removed.
                                            final int index = AppManager.spell.rolls.indexOf(roll);
                                            if (index >= 0 && index < AppManager.spell.rolls.size()) {
                                                AppManager.spell.rolls.remove(index);
                                                rollsAdapter.notifyItemRemoved(index);
                                            }
                                        }
                                    }).create().show();
                        }
                    }
                });
        RecyclerView rollsList = findViewById(R.id.rolls_list);
        rollsList.setLayoutManager(new LinearLayoutManager(baseContext));
        rollsList.setAdapter(rollsAdapter);
        rollsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                          RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Puts the editor's vertical gap under every roll row.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Attaches drag handling to the rolls list through an ItemTouchCallback built around the
        // rolls adapter.
        ItemTouchCallback rollsTouchCallback = new ItemTouchCallback(rollsAdapter);
        ItemTouchHelper rollsTouchHelper =
                new ItemTouchHelper(rollsTouchCallback);
        rollsTouchHelper.attachToRecyclerView(rollsList);
    }

    @Override
    protected void updateViews() {
        // Safety check
        if (AppManager.spell == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ritualCheck.setChecked(AppManager.spell.ritual);
        verbalCheck.setChecked(AppManager.spell.hasVerbal);
        somaticCheck.setChecked(AppManager.spell.hasSomatic);
        materialCheck.setChecked(AppManager.spell.hasMaterial);
        nameInput.editText.setText(AppManager.spell.name);
        timeInput.editText.setText(AppManager.spell.castingTime);
        rangeInput.editText.setText(AppManager.spell.range);
        materialsInput.editText.setText(AppManager.spell.materials);
        // Visibility follows the checkbox state that was just loaded from the spell, matching the
        // rule in the checkbox's click listener.
        materialsInput.setVisibility(materialCheck.isChecked() ? View.VISIBLE : View.GONE);
        durationInput.editText.setText(AppManager.spell.duration);
        bodyInput.editText.setText(AppManager.spell.text);
        // The level is used directly as the spinner position, using the same mapping that
        // initViews built.
        levelSpinner.spinner.setSelection(AppManager.spell.level);
        schoolSpinner.spinner.setSelection(AppManager.spell.school.ordinal());

        // classesAdapter is null outside compendium mode, so the classes list is filled only
        // there.
        if (classesAdapter != null) classesAdapter.setItems(AppManager.spell.getClassList());
        if (rollsAdapter != null) rollsAdapter.setItems(AppManager.spell.rolls);
    }

    @Override
    protected void restoreState(Bundle bundle) {
        if (AppManager.spell == null) {
            // Fills the shared spell only when it is null, so a spell already in memory wins over
            // the copy saved in the bundle.
            AppManager.spell = (Spell) bundle.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean validate(boolean fullValidation) {
        if (AppManager.spell != null) {
            // Every field, including the two spinners, is copied into the shared spell before the
            // checks, so the edits stay on it even when a required field is missing.
            AppManager.spell.name = nameInput.editText.getText().toString();
            AppManager.spell.castingTime = timeInput.editText.getText().toString();
            AppManager.spell.range = rangeInput.editText.getText().toString();
            AppManager.spell.materials = materialsInput.editText.getText().toString();
            AppManager.spell.duration = durationInput.editText.getText().toString();
            AppManager.spell.text = bodyInput.editText.getText().toString();
            AppManager.spell.ritual = ritualCheck.isChecked();
            AppManager.spell.hasVerbal = verbalCheck.isChecked();
            AppManager.spell.hasSomatic = somaticCheck.isChecked();
            AppManager.spell.hasMaterial = materialCheck.isChecked();
            AppManager.spell.level = levelSpinner.spinner.getSelectedItemPosition();
            AppManager.spell.school = Spell.SpellSchool.fromOrdinal(schoolSpinner.spinner
                    .getSelectedItemPosition());

            // The name is checked before the description, so only the first missing field is
            // reported.
            if (AppManager.spell.name.isEmpty()) {
                missingFieldMessage = "Please fill in the spell's name";
                return false;
            }
            if (AppManager.spell.text.isEmpty()) {
                missingFieldMessage = "Please fill in the spell's description";
                return false;
            }

            // Only a full validation of a newly created spell in select mode adds it to the
            // database. The stored Spell is constructed from the edited one, and the list is
            // re-sorted after the add.
            if (fullValidation && isCreate && isSelect) {
                // Save spell to database
                AppManager.getDatabase().spells.add(new Spell(AppManager.spell));
                AppManager.getDatabase().sortSpells();
            }
        }
        return true;
    }

    @Override
    protected void saveState(Bundle bundle) {
        // Stored under "OBJECT", the key that restoreState reads back.
        bundle.putSerializable("OBJECT", AppManager.spell);
        AppManager.setSpell(AppManager.spell);
    }

    /**
     * Asks for a class name in a text dialog. Empty input is ignored; any other text is added to
     * the spell's classes as typed, and the form is refreshed.
     */
    private void showAddClassDialog() {
        LayoutInflater inflater = LayoutInflater.from(EditSpellActivity.this);
        View dialogView = inflater.inflate(R.layout.alert_input_text, null);
        final EditText input = dialogView.findViewById(R.id.input_text);
        new AlertDialog.Builder(EditSpellActivity.this)
                .setTitle("Spell Class")
                .setView(dialogView)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String spellClass = input.getText().toString();
                        if (!spellClass.isEmpty()) {
                            AppManager.spell.classList.add(spellClass);
                            refreshAfterSave(true);
                        }
                    }
                }).setNegativeButton("Cancel", null).create().show();
    }
}
