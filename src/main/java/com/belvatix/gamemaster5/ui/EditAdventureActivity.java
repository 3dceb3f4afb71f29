/*
 * Provides the editor screen for the adventure held in AppManager.adventure: its title, a header
 * picture and four reorderable lists of encounters, NPCs, notes and treasure items. initViews
 * builds one SelectEditAdapter and RecyclerView per list, and the listener callbacks apply
 * binding, tap-to-edit, drag reordering and confirmed deletion directly to the adventure's own
 * lists. updateViews fills the controls from the model and wires the picture and add buttons, each
 * of which launches a child activity with startActivityForResult. Objects pass to and from child
 * screens through static AppManager fields. onActivityResult appends the returned object only on
 * RESULT_OK, but it clears the matching AppManager slot for every result and then calls
 * refreshAfterSave. validate copies the title back, and saveState/restoreState carry the adventure
 * through the Bundle under "OBJECT".
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.RandomEncounter;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxText;

import java.io.InputStream;
import java.util.Collections;

/**
 * Every list callback here works on AppManager.adventure itself, so moves and deletions take
 * effect in the model immediately; only the title waits for validate.
 */
public class EditAdventureActivity extends EditorActivity {

    // Controls
    private EditBoxText nameInput;

    /**
     * Tapping this area starts the image picker, and a long press offers to delete the current
     * header picture.
     */
    private View portraitLayout;
    /**
     * This view is only visible while the header has a bitmap; otherwise it is GONE and takes no
     * space.
     */
    private ImageView portraitImage;

    private EditBoxSelect addEncounterButton;
    /**
     * The listener given to this adapter maps every row action onto
     * AppManager.adventure.encounters.
     */
    private SelectEditAdapter encounterAdapter;

    private EditBoxSelect addNpcButton;
    private SelectEditAdapter npcAdapter;

    private EditBoxSelect addNoteButton;
    private SelectEditAdapter noteAdapter;

    private EditBoxSelect addTreasureButton;
    private SelectEditAdapter treasureAdapter;

    @Override
    protected String defaultTitle() {
        return "Adventure";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_adventure;
    }

    @Override
    protected void initViews() {
        // Without an adventure there is nothing to edit, so the screen finishes with
        // RESULT_CANCELED; the return matters because every later line dereferences
        // AppManager.adventure.
        if (AppManager.adventure == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        nameInput = findViewById(R.id.input_name);
        portraitLayout = findViewById(R.id.input_portrait);
        portraitImage = findViewById(R.id.portrait);

        addEncounterButton = findViewById(R.id.add_encounter);
        encounterAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onBindItem(EditBoxSelect element, Object item) {
                // The adapter hands items over as Object, so rows of any other type are left
                // unbound rather than failing on a cast.
                if (item instanceof Encounter) {
                    Encounter enc = (Encounter)item;
                    element.setText(enc.name);
                }
            }

            @Override
            public boolean onItemSelect(EditBoxSelect element, Object item) {
                if (item instanceof Encounter) {
                    // The encounter goes into AppManager before the child starts. Request code
                    // 5001 has no case in the RESULT_OK switch, so on return it only causes
                    // setEncounter(null) in the cleanup switch and nothing is added to the list.
                    AppManager.setEncounter((Encounter)item);
                    Intent intent = new Intent(EditAdventureActivity.this, EditEncounterActivity.class);
                    startActivityForResult(intent, 5001);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // The move is done as a chain of adjacent swaps so the rows in between keep their
                // order. For example, moving from 1 to 3 in [A,B,C,D] swaps (1,2) to give
                // [A,C,B,D] and then (2,3) to give [A,C,D,B]. When from equals to, neither loop
                // runs.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.adventure.encounters, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.adventure.encounters, i, i - 1);
                    }
                }
            }

            @Override
            public void onItemClick(EditBoxSelect element, Object item, int position) {
                // A stale or out-of-range position is ignored, so get() below cannot throw.
                if (position < 0 || position >= AppManager.adventure.encounters.size()) {
                    return;
                }
                // The encounter is captured by reference so the dialog deletes this object even if
                // the list is reordered while the dialog is open.
                final Encounter enc = AppManager.adventure.encounters.get(position);

                // "Keep" has a null listener and only dismisses the dialog. Deletion is on the
                // negative button.
                new AlertDialog.Builder(EditAdventureActivity.this)
                        .setMessage("Are you sure you want to delete this encounter?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The index is looked up again when the user confirms, because the
                                // list may have changed since the tap; indexOf returns -1 for an
                                // object that is already gone, and that skips the removal.
                                int position = AppManager.adventure.encounters.indexOf(enc);
                                if (position >= 0 && position < AppManager.adventure.encounters.size()) {
                                    // remove(Object) drops the first element equal to enc, which
                                    // is the one indexOf just found, so the index passed to
                                    // notifyItemRemoved matches the removed row.
                                    AppManager.adventure.encounters.remove(enc);
                                    encounterAdapter.notifyItemRemoved(position);
                                }
                            }
                        })
                        .create().show();
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }
        });
        // All four lists are set up the same way: a vertical LinearLayoutManager, a spacing
        // decoration and an ItemTouchHelper.
        RecyclerView encounterList = findViewById(R.id.encounters_list);
        encounterList.setLayoutManager(new LinearLayoutManager(this));
        encounterList.setAdapter(encounterAdapter);
        encounterList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // getDimension returns pixels as a float, so the gap is rounded; a value of 8.5 px
                // becomes 9 px below every row.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // ItemTouchHelper handles touch gestures on this list through an ItemTouchCallback built
        // around the same adapter.
        ItemTouchCallback callback = new ItemTouchCallback(encounterAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(encounterList);


        // The NPC list follows the encounter pattern against adventure.npcs. It differs in its row
        // text, its child editor and the way it deletes.
        addNpcButton = findViewById(R.id.add_npc);
        npcAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onBindItem(EditBoxSelect element, Object item) {
                if (item instanceof Monster) {
                    Monster npc = (Monster)item;
                    // The row shows the NPC's label as its main text and the creature name as
                    // detail.
                    element.setText(npc.label);
                    element.setDetail(npc.name);
                }
            }

            @Override
            public boolean onItemSelect(EditBoxSelect element, Object item) {
                if (item instanceof Monster) {
                    AppManager.setMonster((Monster)item);
                    Intent intent = new Intent(EditAdventureActivity.this, EditMonsterActivity.class);
                    // The "SLIDE" extra is passed to the child editor. Request code 11003 only
                    // leads to setMonster(null) when the child returns.
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 11003);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.adventure.npcs, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.adventure.npcs, i, i - 1);
                    }
                }
            }

            @Override
            public void onItemClick(EditBoxSelect element, Object item, int position) {
                if (position < 0 || position >= AppManager.adventure.npcs.size()) {
                    return;
                }
                final Monster mon = AppManager.adventure.npcs.get(position);

                new AlertDialog.Builder(EditAdventureActivity.this)
                        .setMessage("Are you sure you want to delete this NPC?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                int position = AppManager.adventure.npcs.indexOf(mon);
                                if (position >= 0 && position < AppManager.adventure.npcs.size()) {
                                    // Deletion hands the NPC at the index found above to
                                    // adventure.base.removeCreature instead of removing it from
                                    // npcs here. The adapter is notified with the index found
                                    // before that call.
                                    AppManager.adventure.base.removeCreature(AppManager.adventure.npcs.get(position));
                                    npcAdapter.notifyItemRemoved(position);
                                }
                            }
                        })
                        .create().show();
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }
        });
        RecyclerView npcList = findViewById(R.id.npcs_list);
        npcList.setLayoutManager(new LinearLayoutManager(this));
        npcList.setAdapter(npcAdapter);
        npcList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback npcCallback = new ItemTouchCallback(npcAdapter);
        ItemTouchHelper npcTouchHelper = new ItemTouchHelper(npcCallback);
        npcTouchHelper.attachToRecyclerView(npcList);

        // Notes follow the same pattern against adventure.notes, with EditNoteActivity as the
        // child editor.
        addNoteButton = findViewById(R.id.add_note);
        noteAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onBindItem(EditBoxSelect element, Object item) {
                if (item instanceof Note) {
                    Note note = (Note)item;
                    element.setText(note.name);
                }
            }

            @Override
            public boolean onItemSelect(EditBoxSelect element, Object item) {
                if (item instanceof Note) {
                    // The note is written straight into AppManager.note for the child screen;
                    // request code 8001 later causes setNote(null) in the cleanup switch.
                    AppManager.note = (Note)item;
                    Intent intent = new Intent(EditAdventureActivity.this, EditNoteActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 8001);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.adventure.notes, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.adventure.notes, i, i - 1);
                    }
                }
            }

            @Override
            public void onItemClick(EditBoxSelect element, Object item, int position) {
                if (position < 0 || position >= AppManager.adventure.notes.size()) {
                    return;
                }
                final Note note = AppManager.adventure.notes.get(position);

                new AlertDialog.Builder(EditAdventureActivity.this)
                        .setMessage("Are you sure you want to delete this note?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                int position = AppManager.adventure.notes.indexOf(note);
                                if (position >= 0 && position < AppManager.adventure.notes.size()) {
                                    // This removes by index, using the position found again at
                                    // confirm time.
                                    AppManager.adventure.notes.remove(position);
                                    noteAdapter.notifyItemRemoved(position);
                                }
                            }
                        })
                        .create().show();
            }

            @Override
            public boolean isDragEnabled() {
                return true;
            }
        });
        RecyclerView noteList = findViewById(R.id.notes_list);
        noteList.setLayoutManager(new LinearLayoutManager(this));
        noteList.setAdapter(noteAdapter);
        noteList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        ItemTouchCallback noteCallback = new ItemTouchCallback(noteAdapter);
        ItemTouchHelper noteTouchHelper = new ItemTouchHelper(noteCallback);
        noteTouchHelper.attachToRecyclerView(noteList);

        // The treasure list follows the same pattern against adventure.items. Rows show
        // getDisplayName() with describe() as detail.
        addTreasureButton = findViewById(R.id.add_treasure);
        treasureAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onBindItem(EditBoxSelect element, Object item) {
                if (item instanceof Item) {
                    Item treasure = (Item)item;
                    element.setText(treasure.getDisplayName());
                    element.setDetail(treasure.describe());
                }
            }

            @Override
            public boolean onItemSelect(EditBoxSelect element, Object item) {
                if (item instanceof Item) {
                    // Request code 6001 adds nothing on return; it only causes setItem(null) in
                    // the cleanup switch.
                    AppManager.setItem((Item)item);
                    Intent intent = new Intent(EditAdventureActivity.this, EditItemActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 6001);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.adventure.items, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.adventure.items, i, i - 1);
                    }
                }
            }

            @Override
            public void onItemClick(EditBoxSelect element, Object item, int position) {
                if (position < 0 || position >= AppManager.adventure.items.size()) {
                    return;
                }
                final Item treasure = AppManager.adventure.items.get(position);

                new AlertDialog.Builder(EditAdventureActivity.this)
                        .setMessage("Are you sure you want to delete this item?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                int position = AppManager.adventure.items.indexOf(treasure);
                                if (position >= 0 && position < AppManager.adventure.items.size()) {
                                    AppManager.adventure.items.remove(position);
                                    treasureAdapter.notifyItemRemoved(position);
                                }
                            }
                        })
                        .create().show();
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
        ItemTouchCallback treasureCallback = new ItemTouchCallback(treasureAdapter);
        ItemTouchHelper treasureTouchHelper = new ItemTouchHelper(treasureCallback);
        treasureTouchHelper.attachToRecyclerView(treasureList);
    }

    @Override
    protected void updateViews() {
        // This is the same guard as in initViews, so a missing adventure cancels the screen
        // instead of crashing.
        if (AppManager.adventure == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Each click listener here removes itself first, so a second tap cannot start a second
        // picker. Only updateViews installs it again. The picker's result arrives as request code
        // 500.
        portraitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setOnClickListener(null);
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, 500);
            }
        });
        portraitLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false when the header has no data leaves the long press unconsumed and
                // shows no dialog.
                if (!AppManager.adventure.header.hasData()) return false;

                new AlertDialog.Builder(EditAdventureActivity.this)
                        .setMessage("Are you sure you want to delete this picture?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming releases the header image with recycle(), resets
                                // imageId to 0, and then calls refreshAfterSave(true).
                                AppManager.adventure.header.recycle();
                                AppManager.adventure.header.imageId = 0;
                                refreshAfterSave(true);
                            }
                        })
                        .create().show();
                return true;
            }
        });

        // The image is shown only when the header yields a bitmap; GONE collapses the space it
        // would use.
        if (AppManager.adventure.header.getBitmap() != null) {
            portraitImage.setImageBitmap(AppManager.adventure.header.getBitmap());
            portraitImage.setVisibility(View.VISIBLE);
        } else {
            portraitImage.setVisibility(View.GONE);
        }

        // The title field is reloaded from the model each time updateViews runs.
        nameInput.editText.setText(AppManager.adventure.name);

        addEncounterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without premium, adding an encounter stops once the count reaches
                // DataStore.playerCount. With playerCount 4, a fourth encounter may be added but a
                // fifth is refused with the upgrade dialog. The check comes before the listener
                // clears itself, so the button still works after the dialog is dismissed.
                if (!AppManager.hasPremium() && AppManager.adventure.encounters.size() >= DataStore.playerCount) {
                    AppManager.getInstance().showUpgradeDialog(EditAdventureActivity.this);
                    return;
                }

                view.setOnClickListener(null);
                // The builder receives a new RandomEncounter tied to this adventure through its
                // static field. On RESULT_OK for 5000, onActivityResult appends
                // AppManager.encounter, not this static field.
                EncounterBuilderActivity.encounter = new RandomEncounter(AppManager.adventure);
                Intent intent = new Intent(EditAdventureActivity.this, EncounterBuilderActivity.class);
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 5000);
            }
        });

        addNpcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The combatant picker is asked for a character. Its choice comes back through
                // AppManager.monster and is handled under 11002.
                view.setOnClickListener(null);
                Intent intent = new Intent(EditAdventureActivity.this, SelectCombatantActivity.class);
                intent.putExtra("CHARACTER", true);
                startActivityForResult(intent, 11002);
            }
        });

        addNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setOnClickListener(null);
                // A fresh Note is placed in AppManager before launch, and the 8000 handler appends
                // AppManager.note if it is non-null.
                AppManager.setNote(new Note());
                Intent intent = new Intent(EditAdventureActivity.this, EditNoteActivity.class);
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 8000);
            }
        });

        addTreasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setOnClickListener(null);
                // Clearing the item first means the 6000 handler appends something only if the
                // category flow stored a new item in AppManager.item.
                AppManager.setItem(null);
                Intent intent = new Intent(EditAdventureActivity.this, SelectItemCategoryActivity.class);
                startActivityForResult(intent, 6000);
            }
        });

        // Each adapter receives the adventure's own list objects, which are the same lists that
        // the move and delete callbacks change.
        encounterAdapter.setItems(AppManager.adventure.encounters);
        npcAdapter.setItems(AppManager.adventure.npcs);
        noteAdapter.setItems(AppManager.adventure.notes);
        treasureAdapter.setItems(AppManager.adventure.items);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (AppManager.adventure == null) {
            // The saved copy is used only when AppManager has lost its adventure; an adventure
            // already in memory is kept.
            AppManager.adventure = (Adventure)savedInstanceState.getSerializable("OBJECT");
        }
    }

    @Override
    protected boolean validate(boolean showErrors) {
        if (AppManager.adventure != null) {
            // The title is copied into the model before the check, so it is written even when
            // validation fails. An empty title sets missingFieldMessage and returns false.
            AppManager.adventure.name = nameInput.editText.getText().toString();
            if (AppManager.adventure.name.isEmpty()) {
                missingFieldMessage = "Please fill in the adventure's title";
                return false;
            }
            // A uid of 0 counts as unassigned. The first successful validation assigns
            // DataStore.nextUid(), and later runs keep that value.
            if (AppManager.adventure.uid == 0) {
                AppManager.adventure.uid = DataStore.nextUid();
            }
        }
        return true;
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        // The key "OBJECT" must match the one read in restoreState.
        savedInstanceState.putSerializable("OBJECT", AppManager.adventure);
        AppManager.setAdventure(AppManager.adventure);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the first switch depends on RESULT_OK. The cleanup switch below runs for every
        // result, including cancellation.
        if (resultCode == RESULT_OK) {
            Uri imageUri;
            InputStream imageStream;
            Bitmap bitmap;
            Bitmap displayMap;
            DisplayMetrics displayMetrics;
            float scale;
            float width;
            float height;

            switch (requestCode) {
                // Picker result: the chosen image is decoded and scaled so that its width equals
                // the shorter screen side, keeping its aspect ratio.
                case 500:
                    // Received the result from an image picker intent
                    if (intent != null) {
                        try {
                            imageUri = intent.getData();
                            imageStream = AppManager.getAppContext().getContentResolver().openInputStream(imageUri);
                            bitmap = BitmapFactory.decodeStream(imageStream);
                            // The stream is closed right after decoding because the bitmap no
                            // longer needs it.
                            imageStream.close();

                            // Scale the image to match native display size
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                            displayMetrics = AppManager.getAppContext().getResources().getDisplayMetrics();
                            int screenSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                            // Example: a 2000x1500 image on a 1080x2340 screen gives screenSize
                            // 1080 and scale 0.54, so the result is 1080x810. A 540-wide image
                            // gets scale 2 and is enlarged.
                            scale = (float) screenSize / width;

                            // Scale to the smaller dimension of the screen
                            displayMap = Bitmap.createScaledBitmap(bitmap, (int) (scale * width), (int) (scale * height), false);
                            // The header takes the scaled bitmap and a fresh imageId from
                            // DataStore.nextUid(). Its thumbnail is cleared and it is marked
                            // loaded and cacheable.
                            AppManager.adventure.header.bitmap = displayMap;
                            AppManager.adventure.header.thumbnail = null;
                            AppManager.adventure.header.imageId = DataStore.nextUid();
                            AppManager.adventure.header.loaded = true;
                            AppManager.adventure.header.cacheable = true;

                            portraitImage.setImageBitmap(AppManager.adventure.header.getBitmap());
                            portraitImage.setVisibility(View.VISIBLE);
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;

                case 5000:
                    if (AppManager.encounter != null) {
                        // The parent link to this adventure is set before the encounter is added
                        // to its list.
                        AppManager.encounter.parent = AppManager.adventure;
                    }
                    AppManager.adventure.encounters.add(AppManager.encounter);
                    break;

                case 6000:
                    if (AppManager.item != null) {
                        AppManager.adventure.items.add(AppManager.item);
                    }
                    break;

                case 8000:
                    if (AppManager.note != null) {
                        AppManager.adventure.notes.add(AppManager.note);
                    }
                    break;

                case 11002:
                    if (AppManager.monster != null) {
                        // An NPC with uniqueId 0 gets a fresh id before it is appended, so each
                        // NPC added here has a nonzero uniqueId. Ids that are already set are
                        // kept.
                        if (AppManager.monster.uniqueId == 0) {
                            AppManager.monster.uniqueId = DataStore.nextUid();
                        }
                        AppManager.adventure.npcs.add(AppManager.monster);
                    }
                    break;
            }
        }

        // Whatever the outcome, the AppManager slot used by that request family is reset to null,
        // so the object handed to or returned by the child is released.
        switch (requestCode) {
            case 5000:
            case 5001:
            case 5002:
                AppManager.setEncounter(null);
                break;
            case 11000:
            case 11001:
            case 11002:
            case 11003:
                AppManager.setMonster(null);
                break;
            case 8000:
            case 8001:
                AppManager.setNote(null);
                break;
            case 6000:
            case 6001:
                AppManager.setItem(null);
                break;
        }

        // refreshAfterSave(false) runs after every result, whether or not anything was added.
        refreshAfterSave(false);
    }
}
