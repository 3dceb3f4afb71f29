/*
 * Edits the encounter held in AppManager.encounter: its name, a read-only difficulty summary, and
 * three reorderable lists of combatants, notes and treasure. initViews builds one
 * SelectEditAdapter per list, and each listener opens an editor for a tapped entry, asks before
 * deleting a clicked entry, and swaps entries in the encounter's list when a row is dragged.
 * updateViews fills the fields from the encounter, hands each adapter its list and arms the three
 * add boxes. Each add box launches a child activity with its own request code. onActivityResult
 * uses that code to append what the child left in AppManager, then clears that shared slot
 * whatever the result was. validate copies the name back into the model and gives a new encounter
 * a uid.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.util.ItemTouchCallback;

import java.util.Collections;

/**
 * Supplies the hooks EditorActivity declares (title, layout, view setup, refresh, state save and
 * restore, validation) for an encounter, always reading and writing AppManager.encounter rather
 * than a field of its own.
 */
public class EditEncounterActivity extends EditorActivity {

    private EditBoxText nameInput;
    /**
     * Shows the computed summary and difficulty; only updateSummary writes to it.
     */
    private EditBoxText analysisInput;
    /**
     * Tapping this box starts the add-combatant flow; the listener is reinstalled on every
     * updateViews.
     */
    private EditBoxSelect addCombatantBox;
    private SelectEditAdapter combatantsAdapter;
    private EditBoxSelect addNoteBox;
    private SelectEditAdapter notesAdapter;
    private EditBoxSelect addTreasureBox;
    private SelectEditAdapter treasureAdapter;

    @Override
    protected String defaultTitle() {
        return "Encounter";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_encounter;
    }

    @Override
    protected void initViews() {
        // With no encounter to edit there is nothing to show, so the activity cancels and returns
        // before any view lookup or adapter is built.
        if (AppManager.encounter == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput = findViewById(R.id.input_name);
        analysisInput = findViewById(R.id.input_analysis);
        // TYPE_NULL keeps the soft keyboard from editing the analysis field, so its text stays the
        // output of updateSummary.
        analysisInput.editText.setInputType(EditorInfo.TYPE_NULL);

        addCombatantBox = findViewById(R.id.add_combatant);
        combatantsAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public boolean onItemSelect(EditBoxSelect box, Object item) {
                if (item instanceof Combatant) {
                    Combatant cur = (Combatant) item;
                    // The editor works on the monster placed in AppManager. nameOnly decides the
                    // target: a name-only creature opens the character editor, and any other opens
                    // the full monster editor.
                    AppManager.setMonster(cur.creature);
                    Intent intent;
                    if (AppManager.monster.nameOnly) {
                        intent = new Intent(EditEncounterActivity.this, EditCharacterActivity.class);
                    } else {
                        intent = new Intent(EditEncounterActivity.this, EditMonsterActivity.class);
                    }
                    intent.putExtra("SLIDE", true);
                    // Request code 4001 appends nothing on return; onActivityResult only clears
                    // the AppManager monster slot for it.
                    startActivityForResult(intent, 4001);
                    // Returns true only for a Combatant; any other object type is reported as not
                    // handled.
                    return true;
                }
                return false;
            }

            @Override
            public void onBindItem(EditBoxSelect box, Object item) {
                if (item instanceof Combatant) {
                    Combatant cur = (Combatant) item;
                    box.setText(cur.creature.label);
                    // The detail line is whatever displayLine() builds for the creature, shown
                    // under its label.
                    box.setDetail(cur.creature.displayLine());
                }
            }

            @Override
            public void onItemClick(EditBoxSelect box, Object item, int index) {
                // Range check before get(), so a stale or negative index from the adapter never
                // throws.
                if (index >= 0 && index < AppManager.encounter.combatants.size()) {
                    // The object is captured instead of the index because the list can be
                    // reordered by dragging while the dialog is open. The Delete handler looks the
                    // index up again with indexOf.
                    final Combatant target = AppManager.encounter.combatants.get(index);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditEncounterActivity.this)
                            .setMessage("Are you sure you want to delete this combatant?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int index = AppManager.encounter.combatants.indexOf(target);
                                    // indexOf returns -1 if the combatant has already been
                                    // removed, and this check then skips the removal.
                                    if (index >= 0 && index < AppManager.encounter.combatants.size()) {
                                        AppManager.encounter.combatants.remove(index);
                                        // Removing a combatant changes the encounter's difficulty,
                                        // so the summary is rebuilt before the row is removed.
                                        // Note and treasure deletions skip this.
                                        updateSummary();
                                        combatantsAdapter.notifyItemRemoved(index);
                                    }
                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // Moves one element from fromPosition to toPosition by adjacent swaps, shifting
                // the ones between by one. Example: [A,B,C,D] from 1 to 3 swaps (1,2) then (2,3),
                // giving [A,C,D,B]; from 3 to 1 swaps (3,2) then (2,1), giving [A,D,B,C]. Equal
                // positions do nothing.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; ++i) {
                        Collections.swap(AppManager.encounter.combatants, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; --i) {
                        Collections.swap(AppManager.encounter.combatants, i, i - 1);
                    }
                }
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }
        });
        RecyclerView combatantsList = findViewById(R.id.combatants_list);
        combatantsList.setLayoutManager(new LinearLayoutManager(this));
        combatantsList.setAdapter(combatantsAdapter);
        combatantsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds the editor_vertical_gap dimension, rounded to whole pixels, below every
                // row; the other side offsets come from the super call.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback combatantsTouchCallback = new ItemTouchCallback(combatantsAdapter);
        ItemTouchHelper combatantsTouchHelper = new ItemTouchHelper(combatantsTouchCallback);
        // ItemTouchCallback is built around the adapter, and the helper attaches its drag handling
        // to this list; the notes and treasure lists repeat the same wiring.
        combatantsTouchHelper.attachToRecyclerView(combatantsList);

        addNoteBox = findViewById(R.id.add_note);
        notesAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public boolean onItemSelect(EditBoxSelect box, Object item) {
                if (item instanceof Note) {
                    // The note editor edits AppManager.note in place. For request 8001 nothing is
                    // appended on return; onActivityResult only clears the slot.
                    AppManager.setNote((Note) item);
                    Intent intent = new Intent(EditEncounterActivity.this, EditNoteActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 8001);
                    return true;
                }
                return false;
            }

            @Override
            public void onBindItem(EditBoxSelect box, Object item) {
                if (item instanceof Note) {
                    // Notes show only their name, with no detail line.
                    box.setText(((Note) item).name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect box, Object item, int index) {
                if (index >= 0 && index < AppManager.encounter.notes.size()) {
                    final Note target = AppManager.encounter.notes.get(index);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditEncounterActivity.this)
                            .setMessage("Are you sure you want to delete this note?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int index = AppManager.encounter.notes.indexOf(target);
                                    // As with combatants, the captured note is found again by
                                    // indexOf, so reordering while the dialog is open removes the
                                    // right entry.
                                    if (index >= 0 && index < AppManager.encounter.notes.size()) {
                                        AppManager.encounter.notes.remove(index);
                                        notesAdapter.notifyItemRemoved(index);
                                    }
                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; ++i) {
                        Collections.swap(AppManager.encounter.notes, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; --i) {
                        Collections.swap(AppManager.encounter.notes, i, i - 1);
                    }
                }
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }
        });
        RecyclerView notesList = findViewById(R.id.notes_list);
        notesList.setLayoutManager(new LinearLayoutManager(this));
        notesList.setAdapter(notesAdapter);
        notesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback notesTouchCallback = new ItemTouchCallback(notesAdapter);
        ItemTouchHelper notesTouchHelper = new ItemTouchHelper(notesTouchCallback);
        notesTouchHelper.attachToRecyclerView(notesList);

        addTreasureBox = findViewById(R.id.add_treasure);
        treasureAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public boolean onItemSelect(EditBoxSelect box, Object item) {
                if (item instanceof Item) {
                    // The item editor edits AppManager.item in place. Request 6001 only clears the
                    // slot on return.
                    AppManager.setItem((Item) item);
                    Intent intent = new Intent(EditEncounterActivity.this, EditItemActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 6001);
                    return true;
                }
                return false;
            }

            @Override
            public void onBindItem(EditBoxSelect box, Object item) {
                if (item instanceof Item) {
                    Item treasure = (Item) item;
                    box.setText(treasure.getDisplayName());
                    // The detail line is the item's describe() text, under its display name.
                    box.setDetail(treasure.describe());
                }
            }

            @Override
            public void onItemClick(EditBoxSelect box, Object item, int index) {
                if (index >= 0 && index < AppManager.encounter.treasure.size()) {
                    final Item target = AppManager.encounter.treasure.get(index);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditEncounterActivity.this)
                            .setMessage("Are you sure you want to delete this item?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int index = AppManager.encounter.treasure.indexOf(target);
                                    if (index >= 0 && index < AppManager.encounter.treasure.size()) {
                                        // No summary update follows, because treasure is not part
                                        // of the difficulty shown here.
                                        AppManager.encounter.treasure.remove(index);
                                        treasureAdapter.notifyItemRemoved(index);
                                    }
                                }
                            });
                    builder.create().show();
                }
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; ++i) {
                        Collections.swap(AppManager.encounter.treasure, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; --i) {
                        Collections.swap(AppManager.encounter.treasure, i, i - 1);
                    }
                }
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }
        });
        RecyclerView treasureList = findViewById(R.id.treasure_list);
        treasureList.setLayoutManager(new LinearLayoutManager(this));
        treasureList.setAdapter(treasureAdapter);
        treasureList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback treasureTouchCallback = new ItemTouchCallback(treasureAdapter);
        ItemTouchHelper treasureTouchHelper = new ItemTouchHelper(treasureTouchCallback);
        treasureTouchHelper.attachToRecyclerView(treasureList);
    }

    @Override
    protected void updateViews() {
        // Same guard as initViews, because a refresh can run after the shared encounter has been
        // cleared.
        Encounter encounter = AppManager.encounter;
        if (encounter == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput.editText.setText(encounter.name);
        // Rebuilds the analysis field on every refresh, so combatants added by a child activity
        // are reflected.
        updateSummary();
        addCombatantBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself before launching, so a second tap cannot start a
                // second child. It comes back only when updateViews runs again.
                v.setOnClickListener(null);
                Intent intent = new Intent(EditEncounterActivity.this, SelectCombatantActivity.class);
                // The ENCOUNTER extra goes to the selector. Its result arrives under 4000 through
                // either SelectCharacterActivity.selectedCharacters or AppManager.monster.
                intent.putExtra("ENCOUNTER", true);
                startActivityForResult(intent, 4000);
            }
        });
        addNoteBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                // A fresh Note is put in AppManager before the editor opens with CREATE. On
                // RESULT_OK for 8000, whatever AppManager.note then holds is appended.
                AppManager.setNote(new Note());
                Intent intent = new Intent(EditEncounterActivity.this, EditNoteActivity.class);
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 8000);
            }
        });
        addTreasureBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                // Clearing the item slot first means a null item after return adds nothing. Only
                // an item left by the category flow is appended under 6000.
                AppManager.setItem(null);
                Intent intent = new Intent(EditEncounterActivity.this, SelectItemCategoryActivity.class);
                startActivityForResult(intent, 6000);
            }
        });
        // The adapters receive the encounter's lists on every refresh, so they track the current
        // AppManager.encounter.
        combatantsAdapter.setItems(AppManager.encounter.combatants);
        notesAdapter.setItems(AppManager.encounter.notes);
        treasureAdapter.setItems(AppManager.encounter.treasure);
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // An encounter already in memory wins over the saved copy. The Serializable is read back
        // only when the shared slot was lost, under the same "OBJECT" key saveState writes.
        if (AppManager.encounter == null) {
            AppManager.encounter = (Encounter) savedState.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean validate(boolean fullValidation) {
        if (AppManager.encounter != null) {
            // The name is written into the model before checking, so even a failed validation
            // leaves the typed name in the encounter.
            AppManager.encounter.name = nameInput.editText.getText().toString();
            if (AppManager.encounter.name.isEmpty()) {
                // missingFieldMessage is inherited and holds the text explaining the failure when
                // false is returned.
                missingFieldMessage = "Please fill in the encounter's title";
                return false;
            }
            // A uid of 0 marks an encounter never saved; it gets the next uid from DataStore once,
            // and later saves keep it.
            if (AppManager.encounter.uid == 0) {
                AppManager.encounter.uid = DataStore.nextUid();
            }
        }
        return true;
    }

    @Override
    protected void saveState(Bundle savedState) {
        // Stored under the key restoreState reads, so the encounter can be rebuilt if
        // AppManager.encounter is null on restore.
        savedState.putSerializable("OBJECT", AppManager.encounter);
        AppManager.setEncounter(AppManager.encounter);
    }

    protected void updateSummary () {
        // Reads AppManager.encounter without a null check, so callers must only run it while an
        // encounter is loaded. The Difficulty value sets the icon image and its background colour.
        Encounter.Difficulty diff = AppManager.encounter.getDifficulty();

        String summary;
        // Example shape of the text: the encounter's getSummary() result, then ", Difficulty: ",
        // then getDifficultyText().
        summary = AppManager.encounter.getSummary() + ", Difficulty: " + AppManager.encounter.getDifficultyText();
        analysisInput.editText.setText(summary);
        analysisInput.iconButton.setImageResource(diff.getIconResId());
        analysisInput.iconButton.setBackgroundColor(getResources().getColor(diff.getColorRes()));
        // CENTER_CROP fills the icon button's bounds with the difficulty image.
        analysisInput.iconButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful child result adds anything; the cleanup switch below runs for every
        // result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4000:
                    // Characters picked in the multi-select list take priority, and each becomes a
                    // combatant. Clearing the static list afterwards keeps them from being added
                    // again by a later result.
                    if (SelectCharacterActivity.selectedCharacters.size() > 0) {
                        for (Monster creature : SelectCharacterActivity.selectedCharacters) {
                            AppManager.encounter.combatants.add(new Combatant(creature));
                        }
                        SelectCharacterActivity.selectedCharacters.clear();
                    } else if (AppManager.monster != null) {
                        // Each copy gets a suffix chosen by the numbering style. NUMERIC uses i+1
                        // and ALPHABETICAL uses 'A'+i, so quantity 3 gives " 1", " 2", " 3" or "
                        // A", " B", " C". Any other style adds no suffix.
                        if (EditMonsterActivity.quantity > 1) {
                            for (int i = 0; i < EditMonsterActivity.quantity; ++i) {
                                String appendStr = "";
                                if (EditMonsterActivity.numbering == EditMonsterActivity.LabelStyle.NUMERIC) {
                                    appendStr = " " + Integer.toString(i+1);
                                } else if (EditMonsterActivity.numbering == EditMonsterActivity.LabelStyle.ALPHABETICAL) {
                                    char letter = (char)('A' + (char)i);
                                    appendStr = " " + Character.toString(letter);
                                }
                                // Each copy gets its own Monster built from AppManager.monster, so
                                // every combatant can carry a different label.
                                Monster newMon = new Monster(AppManager.monster);
                                Combatant combatant = new Combatant(newMon);
                                // An empty label falls back to the name before the suffix is
                                // added. Example: name "Goblin", empty label, NUMERIC, quantity 2
                                // gives "Goblin 1" and "Goblin 2".
                                if (newMon.label.isEmpty()) {
                                    newMon.label = newMon.name;
                                }
                                newMon.label += appendStr;
                                AppManager.encounter.combatants.add(combatant);
                            }
                        } else {
                            // A quantity of 1 or less adds one copy with no suffix, but it still
                            // falls back to the name when the label is empty.
                            Monster newMon = new Monster(AppManager.monster);
                            if (newMon.label.isEmpty()) {
                                newMon.label = newMon.name;
                            }
                            AppManager.encounter.combatants.add(new Combatant(newMon));
                        }
                        AppManager.setMonster(null);
                        // Quantity is static, so resetting it to 1 stops the next monster added
                        // from repeating this count.
                        EditMonsterActivity.quantity = 1;
                    }
                    break;
                case 8000:
                    if (AppManager.note != null) {
                        // The note is appended as the same object the editor worked on; no copy is
                        // made here.
                        AppManager.encounter.notes.add(AppManager.note);
                    }
                    break;
                case 6000:
                    if (AppManager.item != null) {
                        AppManager.encounter.treasure.add(AppManager.item);
                    }
                    break;
            }
        }
        // Clears the shared slot for each request family whatever the result code, so a cancelled
        // child never leaves a stale monster, item or note for the next editor.
        switch (requestCode) {
            case 4000:
            case 4001:
                AppManager.setMonster(null);
                break;
            case 6000:
            case 6001:
                AppManager.setItem(null);
                break;
            case 8000:
            case 8001:
                AppManager.setNote(null);
                break;
            case 11000:
            case 11001:
            case 11002:
            case 11003:
                AppManager.setMonster(null);
                break;
        }
        // Runs after every child result, including cancelled ones and codes not handled above.
        refreshAfterSave(false);
    }
}
