/*
 * Edits the campaign held in AppManager.campaign: its name, its portrait and six ordered lists of
 * adventures, encounters, PCs, NPCs, notes and treasure items. initViews builds one
 * SelectEditAdapter per list. Each adapter's listener reorders the backing campaign list on drag,
 * confirms and deletes on click, and opens a sub-editor on select. updateViews wires the add
 * buttons and portrait picking, then hands each adapter its campaign list. Sub-editors exchange
 * objects through AppManager's static slots (adventure, encounter, monster, note, item): a slot is
 * filled before the child starts, read back in onActivityResult on RESULT_OK to append new
 * entries, and cleared per request code whatever the result.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.RandomEncounter;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.util.ItemTouchCallback;

import java.io.InputStream;
import java.util.Collections;

public class EditCampaignActivity extends EditorActivity {

    /**
     * Filled from the campaign in updateViews and read back into campaign.name by validate.
     */
    private EditBoxText nameInput;

    /**
     * Tapping this area opens an image picker; a long press offers to delete the current picture.
     */
    private View portraitContainer;
    /**
     * Shown only while the portrait has a bitmap; otherwise set to GONE so it takes no space.
     */
    private ImageView portraitImage;

    /**
     * Add buttons for each list. Their click handlers remove themselves before launching a child
     * screen, so a second tap cannot start another launch. A handler is installed again only when
     * updateViews runs again.
     */
    private EditBoxSelect addAdventure;
    private EditBoxSelect addEncounter;
    private EditBoxSelect addPc;
    private EditBoxSelect addNpc;
    private EditBoxSelect addNote;
    private EditBoxSelect addTreasure;

    /**
     * One adapter per campaign list. The listeners treat the positions these adapters report as
     * indexes into the matching AppManager.campaign list, so both must hold the same order.
     */
    private SelectEditAdapter adventuresAdapter;
    private SelectEditAdapter encountersAdapter;
    private SelectEditAdapter pcsAdapter;
    private SelectEditAdapter npcsAdapter;
    private SelectEditAdapter notesAdapter;
    private SelectEditAdapter treasureAdapter;

    @Override protected int getLayoutId() {
        return R.layout.activity_edit_campaign;
    }

    @Override protected String defaultTitle() {
        return "Campaign";
    }

    @Override protected void initViews() {
        // With no current campaign there is nothing to edit, so the screen cancels and closes
        // before any view is looked up; the fields stay null, and updateViews repeats this guard.
        if (AppManager.campaign==null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        nameInput = findViewById(R.id.input_name);

        portraitContainer = findViewById(R.id.input_portrait);
        portraitImage = findViewById(R.id.portrait);

        addAdventure = findViewById(R.id.add_adventure);
        adventuresAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // A drag is applied as a chain of adjacent swaps, which moves one element and
                // shifts the ones between it and the target by one place. For example, moving
                // index 0 to 3 in [A,B,C,D] swaps (0,1), (1,2) and (2,3), giving [B,A,C,D],
                // [B,C,A,D] and then [B,C,D,A].
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.campaign.adventures, i, i + 1);
                    }
                } else {
                    // Moving upward walks down instead: from 3 to 1 in [A,B,C,D], swap(3,2) gives
                    // [A,B,D,C], then swap(2,1) gives [A,D,B,C].
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.campaign.adventures, i, i - 1);
                    }
                }
            }

            @Override
            public void onBindItem(EditBoxSelect itemView, Object data) {
                // Rows whose data is not an Adventure are left with whatever text they already
                // had.
                if (data instanceof Adventure) {
                    itemView.setText(((Adventure)data).name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect itemView, Object data, int position) {
                // A click on a row asks to delete it. Out-of-range positions are ignored, and the
                // adventure object is captured now so the dialog acts on that object, not on a
                // position.
                if (position>=0 && position < AppManager.campaign.adventures.size()) {
                    final Adventure adventure = AppManager.campaign.adventures.get(position);
                    // "Keep" is the positive button with no listener, so it only dismisses;
                    // deletion is bound to the negative button.
                    new AlertDialog.Builder(EditCampaignActivity.this)
                            .setMessage("Are you sure you want to delete this adventure?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The captured object is looked up again at confirmation time,
                                    // so the removal targets the first element equal to it even if
                                    // the list changed after the click. If it is gone, indexOf
                                    // returns -1, the range check fails and nothing happens.
                                    int pos = AppManager.campaign.adventures.indexOf(adventure);
                                    if (pos >= 0 && pos < AppManager.campaign.adventures.size()) {
                                        AppManager.campaign.adventures.remove(pos);
                                        // Only the removed row is reported to the adapter, at the
                                        // index it had before removal.
                                        adventuresAdapter.notifyItemRemoved(pos);
                                    }
                                }
                            }).create().show();
                }
            }

            @Override public boolean isDragEnabled() {
                return true;
            }

            @Override
            public boolean onItemSelect(EditBoxSelect itemView, Object data) {
                // Selecting a row makes it the current adventure and opens its editor with request
                // 1002. No entry is appended for 1002; onActivityResult only clears the adventure
                // slot. Other data types return false without launching anything.
                if (data instanceof Adventure) {
                    AppManager.setAdventure((Adventure)data);
                    Intent intent = new Intent(EditCampaignActivity.this, EditAdventureActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 1002);
                    return true;
                }
                return false;
            }
        });
        RecyclerView adventuresList = findViewById(R.id.adventures_list);
        adventuresList.setLayoutManager(new LinearLayoutManager(this));
        adventuresList.setAdapter(adventuresAdapter);
        // Adds a bottom gap under each row. getDimension returns pixels as a float, so the value
        // is rounded to whole pixels.
        adventuresList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The base call resets the rectangle to zero offsets before the bottom gap is
                // applied.
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Each list gets its own ItemTouchCallback and ItemTouchHelper built around its adapter;
        // the local variables are reused for the later lists.
        ItemTouchCallback touchCallback = new ItemTouchCallback(adventuresAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(adventuresList);

        addEncounter = findViewById(R.id.add_encounter);
        // Encounters follow the same pattern as adventures; selecting one opens
        // EncounterBuilder-free editing in EditEncounterActivity under request 5001.
        encountersAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.campaign.encounters, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.campaign.encounters, i, i - 1);
                    }
                }
            }

            @Override
            public void onBindItem(EditBoxSelect itemView, Object data) {
                if (data instanceof Encounter) {
                    itemView.setText(((Encounter)data).name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect itemView, Object data, int position) {
                if (position>=0 && position < AppManager.campaign.encounters.size()) {
                    final Encounter encounter = AppManager.campaign.encounters.get(position);
                    new AlertDialog.Builder(EditCampaignActivity.this)
                            .setMessage("Are you sure you want to delete this encounter?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int pos = AppManager.campaign.encounters.indexOf(encounter);
                                    if (pos >= 0 && pos < AppManager.campaign.encounters.size()) {
                                        AppManager.campaign.encounters.remove(pos);
                                        encountersAdapter.notifyItemRemoved(pos);
                                    }
                                }
                            }).create().show();
                }
            }

            @Override public boolean isDragEnabled() {
                return true;
            }

            @Override
            public boolean onItemSelect(EditBoxSelect itemView, Object data) {
                if (data instanceof Encounter) {
                    AppManager.setEncounter((Encounter)data);
                    Intent intent = new Intent(EditCampaignActivity.this, EditEncounterActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 5001);
                    return true;
                }
                return false;
            }
        });
        RecyclerView encountersList = findViewById(R.id.encounters_list);
        encountersList.setLayoutManager(new LinearLayoutManager(this));
        encountersList.setAdapter(encountersAdapter);
        encountersList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // New helper instances are created here; the earlier helper stays attached to the
        // adventures list.
        touchCallback = new ItemTouchCallback(encountersAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(encountersList);

        addPc = findViewById(R.id.add_pc);
        pcsAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.campaign.playerCharacters, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.campaign.playerCharacters, i, i - 1);
                    }
                }
            }

            @Override
            public void onBindItem(EditBoxSelect itemView, Object data) {
                // PCs show their label as the main text and their name as the detail line.
                if (data instanceof Monster) {
                    Monster pc = (Monster)data;
                    itemView.setText(pc.label);
                    itemView.setDetail(pc.name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect itemView, Object data, int position) {
                if (position>=0 && position < AppManager.campaign.playerCharacters.size()) {
                    final Monster pc = AppManager.campaign.playerCharacters.get(position);
                    new AlertDialog.Builder(EditCampaignActivity.this)
                            .setMessage("Are you sure you want to delete this PC?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The PC is found again by indexOf for the same reason as
                                    // adventures: the dialog must act on the clicked object, not
                                    // on a stale position.
                                    int pos = AppManager.campaign.playerCharacters.indexOf(pc);
                                    if (pos >= 0 && pos < AppManager.campaign.playerCharacters.size()) {
                                        // PCs are removed through campaign.removeCreature rather
                                        // than list.remove. The adapter is told the index found
                                        // before that call.
                                        AppManager.campaign.removeCreature(AppManager.campaign.playerCharacters.get(pos));
                                        pcsAdapter.notifyItemRemoved(pos);
                                    }
                                }
                            }).create().show();
                }
            }

            @Override public boolean isDragEnabled() {
                return true;
            }

            @Override
            public boolean onItemSelect(EditBoxSelect itemView, Object data) {
                // PCs open EditCharacterActivity under request 11001, while NPCs, also Monster
                // objects, open EditMonsterActivity under 11003. Both set the shared monster slot
                // that onActivityResult clears.
                if (data instanceof Monster) {
                    AppManager.setMonster((Monster)data);
                    Intent intent = new Intent(EditCampaignActivity.this, EditCharacterActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 11001);
                    return true;
                }
                return false;
            }
        });
        RecyclerView pcsList = findViewById(R.id.pcs_list);
        pcsList.setLayoutManager(new LinearLayoutManager(this));
        pcsList.setAdapter(pcsAdapter);
        pcsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        touchCallback = new ItemTouchCallback(pcsAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(pcsList);

        addNpc = findViewById(R.id.add_npc);
        npcsAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.campaign.npcs, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.campaign.npcs, i, i - 1);
                    }
                }
            }

            @Override
            public void onBindItem(EditBoxSelect itemView, Object data) {
                // NPC rows use the same label and name layout as PC rows.
                if (data instanceof Monster) {
                    Monster npc = (Monster)data;
                    itemView.setText(npc.label);
                    itemView.setDetail(npc.name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect itemView, Object data, int position) {
                if (position>=0 && position < AppManager.campaign.npcs.size()) {
                    final Monster npc = AppManager.campaign.npcs.get(position);
                    new AlertDialog.Builder(EditCampaignActivity.this)
                            .setMessage("Are you sure you want to delete this NPC?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int pos = AppManager.campaign.npcs.indexOf(npc);
                                    if (pos >= 0 && pos < AppManager.campaign.npcs.size()) {
                                        // NPCs are also removed through removeCreature, and the
                                        // adapter is notified with the index taken before removal.
                                        AppManager.campaign.removeCreature(AppManager.campaign.npcs.get(pos));
                                        npcsAdapter.notifyItemRemoved(pos);
                                    }
                                }
                            }).create().show();
                }
            }

            @Override public boolean isDragEnabled() {
                return true;
            }

            @Override
            public boolean onItemSelect(EditBoxSelect itemView, Object data) {
                if (data instanceof Monster) {
                    AppManager.setMonster((Monster)data);
                    Intent intent = new Intent(EditCampaignActivity.this, EditMonsterActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 11003);
                    return true;
                }
                return false;
            }
        });
        RecyclerView npcsList = findViewById(R.id.npcs_list);
        npcsList.setLayoutManager(new LinearLayoutManager(this));
        npcsList.setAdapter(npcsAdapter);
        npcsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        touchCallback = new ItemTouchCallback(npcsAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(npcsList);

        addNote = findViewById(R.id.add_note);
        notesAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.campaign.notes, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.campaign.notes, i, i - 1);
                    }
                }
            }

            @Override
            public void onBindItem(EditBoxSelect itemView, Object data) {
                // Note rows show only the note's name, with no detail line.
                if (data instanceof Note) {
                    itemView.setText(((Note)data).name);
                }
            }

            @Override
            public void onItemClick(EditBoxSelect itemView, Object data, int position) {
                if (position>=0 && position < AppManager.campaign.notes.size()) {
                    final Note note = AppManager.campaign.notes.get(position);
                    new AlertDialog.Builder(EditCampaignActivity.this)
                            .setMessage("Are you sure you want to delete this note?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int pos = AppManager.campaign.notes.indexOf(note);
                                    if (pos >= 0 && pos < AppManager.campaign.notes.size()) {
                                        AppManager.campaign.notes.remove(pos);
                                        notesAdapter.notifyItemRemoved(pos);
                                    }
                                }
                            }).create().show();
                }
            }

            @Override public boolean isDragEnabled() {
                return true;
            }

            @Override
            public boolean onItemSelect(EditBoxSelect itemView, Object data) {
                // Selecting a note opens EditNoteActivity under request 8001, which only clears
                // the note slot on return.
                if (data instanceof Note) {
                    AppManager.setNote((Note)data);
                    Intent intent = new Intent(EditCampaignActivity.this, EditNoteActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 8001);
                    return true;
                }
                return false;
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
        touchCallback = new ItemTouchCallback(notesAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(notesList);

        addTreasure = findViewById(R.id.add_treasure);
        treasureAdapter = new SelectEditAdapter(this, new SelectEditAdapter.SelectEditListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(AppManager.campaign.items, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(AppManager.campaign.items, i, i - 1);
                    }
                }
            }

            @Override
            public void onBindItem(EditBoxSelect itemView, Object data) {
                if (data instanceof Item) {
                    // Item rows take their main text from getDisplayName and their detail from
                    // describe.
                    Item i = (Item)data;
                    itemView.setText(i.getDisplayName());
                    itemView.setDetail(i.describe());
                }
            }

            @Override
            public void onItemClick(EditBoxSelect itemView, Object data, int position) {
                if (position>=0 && position < AppManager.campaign.items.size()) {
                    final Item item = AppManager.campaign.items.get(position);
                    new AlertDialog.Builder(EditCampaignActivity.this)
                            .setMessage("Are you sure you want to delete this item?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int pos = AppManager.campaign.items.indexOf(item);
                                    if (pos >= 0 && pos < AppManager.campaign.items.size()) {
                                        AppManager.campaign.items.remove(pos);
                                        treasureAdapter.notifyItemRemoved(pos);
                                    }
                                }
                            }).create().show();
                }
            }

            @Override public boolean isDragEnabled() {
                return true;
            }

            @Override
            public boolean onItemSelect(EditBoxSelect itemView, Object data) {
                if (data instanceof Item) {
                    // Selecting an item opens EditItemActivity under request 6001; on return the
                    // item slot is cleared and nothing is appended.
                    AppManager.setItem((Item)data);
                    Intent intent = new Intent(EditCampaignActivity.this, EditItemActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 6001);
                    return true;
                }
                return false;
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
        touchCallback = new ItemTouchCallback(treasureAdapter);
        touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(treasureList);
    }

    @Override protected void updateViews() {
        // Same guard as initViews: without a campaign the screen cancels and closes before
        // touching any view.
        if (AppManager.campaign==null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The click handler removes itself before launching the picker, so repeated taps start
        // only one pick. It comes back when updateViews runs again. The picker asks for images
        // from external MediaStore content under request 500.
        portraitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                Intent selectPicture = new Intent(Intent.ACTION_PICK);
                selectPicture.setType("image/*");
                selectPicture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(selectPicture, 500);
            }
        });
        portraitContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // The long press is consumed only when there is a picture to delete; otherwise it
                // returns false and the event is not consumed.
                if (AppManager.campaign.portrait.hasData()) {
                    new AlertDialog.Builder(EditCampaignActivity.this)
                            .setMessage("Are you sure you want to delete this picture?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deleting recycles the bitmap and resets imageId to 0, then
                                    // refreshes with refreshAfterSave(true).
                                    AppManager.campaign.portrait.recycle();
                                    AppManager.campaign.portrait.imageId=0;
                                    refreshAfterSave(true);
                                }
                            }).create().show();
                    return true;
                }
                return false;
            }
        });

        // The image view is shown only when the portrait yields a bitmap, and hidden otherwise.
        if (AppManager.campaign.portrait.getBitmap()!=null) {
            portraitImage.setImageBitmap(AppManager.campaign.portrait.getBitmap());
            portraitImage.setVisibility(View.VISIBLE);
        } else {
            portraitImage.setVisibility(View.GONE);
        }

        // Loads the stored name into the field each time updateViews runs, replacing any text that
        // has not gone through validate.
        nameInput.editText.setText(AppManager.campaign.name);

        addAdventure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without premium, the add is refused once the adventure count reaches
                // AppManager.minLevel, and the upgrade dialog is shown instead. The button keeps
                // its handler in that case.
                if (!AppManager.hasPremium() && AppManager.campaign.adventures.size()>=AppManager.minLevel) {
                    AppManager.getInstance().showUpgradeDialog(EditCampaignActivity.this);
                } else {
                    v.setOnClickListener(null);
                    // The new adventure is linked to the campaign through base before editing. It
                    // joins the campaign list only when the editor returns RESULT_OK to request
                    // 1001.
                    Adventure adventure = new Adventure();
                    adventure.base = AppManager.campaign;
                    AppManager.setAdventure(adventure);
                    Intent intent = new Intent(EditCampaignActivity.this, EditAdventureActivity.class);
                    intent.putExtra("CREATE",true);
                    startActivityForResult(intent, 1001);
                }
            }
        });

        addEncounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Encounters use the same premium gate, comparing the count against
                // DataStore.playerCount.
                if (!AppManager.hasPremium() && AppManager.campaign.encounters.size()>=DataStore.playerCount) {
                    AppManager.getInstance().showUpgradeDialog(EditCampaignActivity.this);
                } else {
                    v.setOnClickListener(null);
                    // The builder receives a RandomEncounter for this campaign through its static
                    // field. The result for 5000 reads AppManager.encounter, not this field.
                    EncounterBuilderActivity.encounter = new RandomEncounter(AppManager.campaign);
                    Intent intent = new Intent(EditCampaignActivity.this, EncounterBuilderActivity.class);
                    intent.putExtra("CREATE",true);
                    startActivityForResult(intent, 5000);
                }
            }
        });

        addPc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                // A fresh ally from Monster.createAlly(true) goes into the monster slot. Request
                // 11000 appends it to playerCharacters on success.
                AppManager.setMonster(Monster.createAlly(true));
                Intent intent = new Intent(EditCampaignActivity.this, EditCharacterActivity.class);
                intent.putExtra("CREATE",true);
                startActivityForResult(intent, 11000);
            }
        });

        addNpc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                // NPCs are chosen in SelectCombatantActivity with the CHARACTER extra set. On
                // request 11002 the chosen creature is read from AppManager.monster.
                Intent intent = new Intent(EditCampaignActivity.this, SelectCombatantActivity.class);
                intent.putExtra("CHARACTER", true);
                startActivityForResult(intent, 11002);
            }
        });

        addNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                // A new empty Note is placed in the note slot; it joins campaign.notes only after
                // RESULT_OK for request 8000.
                AppManager.setNote(new Note());
                Intent intent = new Intent(EditCampaignActivity.this, EditNoteActivity.class);
                intent.putExtra("CREATE",true);
                startActivityForResult(intent, 8000);
            }
        });

        addTreasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                // The item slot is cleared before the category picker opens, so request 6000
                // appends only an item that was set after this point.
                AppManager.setItem(null);
                Intent intent = new Intent(EditCampaignActivity.this, SelectItemCategoryActivity.class);
                startActivityForResult(intent, 6000);
            }
        });

        // Adapters receive the campaign lists each time updateViews runs, so entries appended in
        // onActivityResult appear once the views are updated again.
        adventuresAdapter.setItems(AppManager.campaign.adventures);
        encountersAdapter.setItems(AppManager.campaign.encounters);
        pcsAdapter.setItems(AppManager.campaign.playerCharacters);
        npcsAdapter.setItems(AppManager.campaign.npcs);
        notesAdapter.setItems(AppManager.campaign.notes);
        treasureAdapter.setItems(AppManager.campaign.items);

        // A one-time setup tip: shown while the "tip_start" trial use is still available, then
        // that use is consumed.
        if (AppManager.hasTrialUses("tip_start")) {
            new AlertDialog.Builder(this).setTitle("Setup Complete")
                    .setMessage("Your campaign is ready for you to add encounters and other content to. Add more detailed stats to your PCs by selecting them below. You can also organize your campaign into adventures, which have their own sets of encounters, NPC, etc.")
                    .setPositiveButton("Got It", null)
                    .create().show();
            AppManager.consumeTrialUse("tip_start", true);
        }
    }

    /**
     * Nothing is restored from the Bundle; the edited campaign lives in AppManager's static
     * fields.
     */
    @Override protected void restoreState(Bundle state) {
    }

    /**
     * Nothing is saved to the Bundle, for the same reason as restoreState.
     */
    @Override protected void saveState(Bundle state) {
    }

    /**
     * The field text is copied into the campaign before the check, so even a failed validation
     * updates campaign.name. An empty title sets missingFieldMessage and returns false. A uid of 0
     * is treated as unassigned and replaced by DataStore.nextUid once. A null campaign passes
     * validation.
     */
    @Override protected boolean validate(boolean fullValidation) {
        if (AppManager.campaign != null) {
            AppManager.campaign.name = nameInput.editText.getText().toString();
            if (AppManager.campaign.name.isEmpty()) {
                missingFieldMessage = "Please fill in the campaign's title";
                return false;
            }
            if (AppManager.campaign.uid == 0) {
                AppManager.campaign.uid = DataStore.nextUid();
            }
        }
        return true;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results append or change anything; cancelled child screens leave the
        // campaign lists as they were.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                // The picked image is decoded from the content stream into the portrait. If
                // opening or decoding throws, the exception is printed and the portrait is left
                // unchanged, because the bitmap field is assigned only after decodeStream returns.
                case 500:
                    if (data != null) {
                        try {
                            Uri imgUri = data.getData();
                            ContentResolver resolver = AppManager.getAppContext().getContentResolver();
                            InputStream imgStream = resolver.openInputStream(imgUri);
                            AppManager.campaign.portrait.bitmap = BitmapFactory.decodeStream(imgStream);
                            imgStream.close();
                            // Drops any thumbnail of the previous picture. The new image gets a
                            // fresh id from DataStore.nextUid and is marked loaded and cacheable.
                            AppManager.campaign.portrait.thumbnail = null;
                            AppManager.campaign.portrait.imageId = DataStore.nextUid();
                            AppManager.campaign.portrait.loaded = true;
                            AppManager.campaign.portrait.cacheable = true;
                            portraitImage.setImageBitmap(AppManager.campaign.portrait.getBitmap());
                            portraitImage.setVisibility(View.VISIBLE);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // A new adventure is appended only here, after its editor succeeds; base is set
                // again before adding it.
                case 1001:
                    if (AppManager.adventure != null) {
                        AppManager.adventure.base = AppManager.campaign;
                        AppManager.campaign.adventures.add(AppManager.adventure);
                    }
                    break;
                // The encounter read from AppManager.encounter gets the campaign as parent before
                // it is appended.
                case 5000:
                    if (AppManager.encounter != null) {
                        AppManager.encounter.parent = AppManager.campaign;
                        AppManager.campaign.encounters.add(AppManager.encounter);
                    }
                    break;
                case 11000:
                    // A uniqueId of 0 means none was assigned yet, so the new PC gets
                    // DataStore.nextUid before joining playerCharacters. An existing id is kept.
                    if (AppManager.monster != null) {
                        if (AppManager.monster.uniqueId==0)
                            AppManager.monster.uniqueId = DataStore.nextUid();
                        AppManager.campaign.playerCharacters.add(AppManager.monster);
                    }
                    break;
                case 11002:
                    if (AppManager.monster != null) {
                        // NPCs picked from SelectCombatantActivity get the same id rule before
                        // being appended to npcs.
                        if (AppManager.monster.uniqueId==0)
                            AppManager.monster.uniqueId = DataStore.nextUid();
                        AppManager.campaign.npcs.add(AppManager.monster);
                    }
                    break;
                // The note that was placed in the slot before EditNoteActivity opened is appended
                // when that editor succeeds.
                case 8000:
                    if (AppManager.note != null) {
                        AppManager.campaign.notes.add(AppManager.note);
                    }
                    break;
                // Appends whatever item the category picker flow left in the slot; it was cleared
                // to null before launch.
                case 6000:
                    if (AppManager.item != null) {
                        AppManager.campaign.items.add(AppManager.item);
                    }
                    break;
                // An imported campaign replaces the current one and the views are rebuilt at once.
                // A null import leaves the current campaign in place.
                case 3003:
                    Campaign campaign = AppManager.getDatabase().importCampaign(data.getData());
                    if (campaign != null) {
                        AppManager.setCampaign(campaign);
                        updateViews();
                    }
                    break;
                default:
                    break;
            }
        }
        // Release the object that was being created or edited
        switch(requestCode) {
            // This switch runs for every request, including cancelled ones, so the slot is cleared
            // after both add and edit flows. It must follow the first switch, because those cases
            // read the slots it clears.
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
            case 1001:
            case 1002:
            case 1003:
                AppManager.setAdventure(null);
                break;
        }
        // Runs after every result, successful or not, once both switches have updated the campaign
        // and cleared the slots.
        refreshAfterSave(false);
    }
}
