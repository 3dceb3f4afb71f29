/*
 * Shows a campaign tab with two reorderable lists: the campaign's non-archived notes and its
 * treasure items, both read from the shared AppManager.campaign. onCreateView sets up the
 * adapters, the spacing and the drag helpers once. refreshData, run from onResume, loads the
 * current data into the adapters and re-attaches the header add buttons. Creating, editing and
 * copying happen in other activities started through CampaignActivity.instance with
 * startActivityForResult, after the note or item to work on has been stored in AppManager.
 * Quantity changes and deletions are applied directly to the campaign's item objects and list.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tab page of CampaignActivity. Every action goes through the static CampaignActivity.instance
 * rather than this fragment's own host, so that instance must be set while the tab is in use.
 */
public class CampaignNotesFragment extends CampaignActivity.CampaignTabFragment {
    private HeaderView headerNotes;
    /**
     * Both adapters and headers are assigned only in onCreateView, and only when a campaign is
     * loaded.
     */
    private NoteAdapter noteAdapter;
    private HeaderView headerTreasure;
    private ImageTextAdapter treasureAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campaign_notes, container, false);

        // With no campaign, the inflated layout is returned without wiring, and the adapter and
        // header fields stay null.
        if(AppManager.campaign == null)
            return view;

        this.headerNotes = view.findViewById(R.id.header_notes);
        noteAdapter = new NoteAdapter(getContext(), new NoteAdapter.NoteClickListener() {
            @Override
            public void onNoteClick(View view, Note note) {
                // The chosen note is stored in AppManager before the editor starts, because the
                // intent carries no note data.
                AppManager.setNote(note);
                final Intent intent = new Intent(CampaignActivity.instance, EditNoteActivity.class);
                // The result is delivered to CampaignActivity, not to this fragment, because the
                // request is made on the activity.
                CampaignActivity.instance.startActivityForResult(intent, 8001);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.notes_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(noteAdapter);
        recyclerView.setFocusable(false);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Views that no longer have an adapter position return a negative value and get no
                // offset.
                int position = parent.getChildAdapterPosition(view);
                if(position >= 0)
                {
                    // Each row gets half the box gap below it, as an integer. For example, a
                    // 13.4px dimension rounds to 13, and integer division gives 6px.
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            }
        });

        // Drag gestures on the notes list are handled by ItemTouchCallback through noteAdapter.
        ItemTouchCallback notesTouchCallback = new ItemTouchCallback(noteAdapter);
        ItemTouchHelper notesTouchHelper = new ItemTouchHelper(notesTouchCallback);
        notesTouchHelper.attachToRecyclerView(recyclerView);

        this.headerTreasure = view.findViewById(R.id.header_treasure);
        treasureAdapter = new ImageTextAdapter(getContext(), new ImageTextAdapter.ImageTextCallback() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // The dragged element is moved one step at a time with adjacent swaps, so the
                // elements between the two positions shift by one. Moving from 1 to 3 swaps (1,2)
                // and then (2,3). The element that was at 1 ends up at 3, and the elements from 2
                // and 3 move to 1 and 2. This copies the drag into AppManager.campaign.items.
                if(fromPosition < toPosition)
                {
                    for(int i = fromPosition; i < toPosition; i++)
                        Collections.swap(AppManager.campaign.items, i, i + 1);
                }
                else
                {
                    // Upward drag: the same idea in reverse. Moving from 3 to 1 swaps (3,2) and
                    // then (2,1).
                    for(int i = fromPosition; i > toPosition; i--)
                        Collections.swap(AppManager.campaign.items, i, i - 1);
                }
            }

            @Override
            public boolean onItemClick(ImageTextAdapter.ImageTextViewHolder holder, Object data) {

                // items are opened in the campaign activity
                if (data instanceof Item) {
                    // Only Item data opens anything. Clicks on rows holding other data types do
                    // nothing here.
                    CampaignActivity.instance.openBook(holder.itemView, data);
                }
                return false;
            }

            @Override
            public void onItemBound(ImageTextAdapter.ImageTextViewHolder holder, Object data) {
                // Rows whose data is not an Item are left as the adapter bound them.
                if(data instanceof Item)
                {
                    // The final local is captured by every menu and dialog callback below, so they
                    // all act on the item this row was bound with.
                    final Item item = (Item)data;

                    holder.nameText.setText(item.getDisplayName());
                    holder.detailText.setText(item.describe());
                    holder.iconView.setVisibility(View.VISIBLE);
                    // A stored thumbnail is shown as a rounded drawable. Without one, the item
                    // type's icon is shown, tinted with the secondary color.
                    if(item.image.getThumbnail() != null)
                        holder.iconView.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), item.image.getThumbnail()));
                    else
                    {
                        holder.iconView.setImageResource(item.type.getIcon());
                        holder.iconView.setImageTintList(getResources().getColorStateList(R.color.secondary));
                    }
                    // A tap on the icon, not on the row, opens the per-item action menu.
                    holder.iconView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            final List<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                            // The numbers passed here are the ids that onItemSelected compares
                            // against below.
                            items.add(new ActionMenu.ActionMenuItem("Quantity", R.drawable.ic_calculator_white_24dp, 0));
                            items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                            items.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                            items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                            ActionMenu actionMenu = new ActionMenu(getContext(), items, new ActionMenu.ActionMenuListener() {
                                @Override
                                public void onItemSelected(ActionMenu.ActionMenuItem menuItem) {
                                    if(menuItem.id == 0)
                                    {
                                        // The calculator opens on the current quantity as a
                                        // string, in numeric input mode.
                                        CalculatorDialog.showWithCallback(v, "Quantity", CalculatorDialog.Mode.INPUT_NUM, item.quantity.toString(), null, new CalculatorDialog.ResultListener() {
                                            @Override
                                            public void onResult(DiceFormula.Result result, DiceFormula formula) {
                                                // The formula text is parsed as an integer, with the
                                                // current quantity as the fallback value. The whole
                                                // tab is then refreshed so the row shows the new
                                                // quantity.
                                                item.quantity = UiUtils.parseIntOr(formula.getText(), item.quantity);
                                                refreshData();
                                            }
                                        });
                                    }
                                    else if(menuItem.id == 50001)
                                    {
                                        // The item is set in AppManager before EditItemActivity
                                        // starts, just as notes are.
                                        AppManager.setItem(item);
                                        final Intent intent = new Intent(CampaignActivity.instance, EditItemActivity.class);
                                        CampaignActivity.instance.startActivityForResult(intent, 6001);
                                    }
                                    else if(menuItem.id == 50002)
                                    {
                                        new AlertDialog.Builder(CampaignActivity.instance)
                                                .setMessage("Would you like to create a copy of this item?")
                                                .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // A new Item built from this one is handed to the
                                                        // editor with CREATE set. It uses request code 6000,
                                                        // the same code the add-treasure button uses.
                                                        AppManager.setItem(new Item(item));
                                                        final Intent intent = new Intent(CampaignActivity.instance, EditItemActivity.class);
                                                        intent.putExtra("CREATE", true);
                                                        CampaignActivity.instance.startActivityForResult(intent, 6000);
                                                    }
                                                })
                                                .setNegativeButton("Cancel", null)
                                                .create()
                                                .show();
                                    }
                                    else if(menuItem.id == 50003)
                                    {
                                        new AlertDialog.Builder(CampaignActivity.instance)
                                                .setMessage("Are you sure you want to delete this item?")
                                                .setPositiveButton("Keep", null)
                                                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The item is removed from the adapter and from the
                                                        // campaign list as separate steps, because the
                                                        // adapter only received the list through setItems.
                                                        treasureAdapter.removeItem(item);
                                                        AppManager.campaign.items.remove(item);
                                                    }
                                                })
                                                .create()
                                                .show();
                                    }
                                }
                            });
                            actionMenu.show(v);
                        }
                    });
                }
            }
        });
        // The recyclerView variable is reused for the treasure list, which gets the same layout,
        // spacing and drag setup as the notes list.
        recyclerView = view.findViewById(R.id.treasure_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(treasureAdapter);
        recyclerView.setFocusable(false);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                if(position >= 0)
                {
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            }
        });

        // Dragging a treasure row ends up in onItemMove above, which reorders campaign.items.
        ItemTouchCallback treasureTouchCallback = new ItemTouchCallback(treasureAdapter);
        ItemTouchHelper treasureTouchHelper = new ItemTouchHelper(treasureTouchCallback);
        treasureTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_notes;
    }

    @Override
    public void refreshData() {
        // Returns early when no campaign is loaded, so the adapters and headers set only in
        // onCreateView are not used then.
        if(AppManager.campaign == null)
            return;

        // A new list holding only non-archived notes is built on every refresh. Archived notes
        // stay in campaign.notes but are not listed.
        ArrayList<Note> notes = new ArrayList<>();
        for(Note note : AppManager.campaign.notes)
        {
            if(!note.archived)
                notes.add(note);
        }
        noteAdapter.setNotes(notes);
        headerNotes.rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The listener removes itself on the first tap, so a second tap does nothing until
                // refreshData runs again, for example on onResume after the editor closes.
                v.setOnClickListener(null);

                // A blank Note is stored in AppManager and the editor is opened with CREATE set.
                final Note note = new Note();
                AppManager.setNote(note);
                final Intent intent = new Intent(CampaignActivity.instance, EditNoteActivity.class);
                intent.putExtra("CREATE", true);
                CampaignActivity.instance.startActivityForResult(intent, 8000);
                AppManager.setEncounter(null);
            }
        });

        // The campaign's item list itself is handed to the adapter.
        treasureAdapter.setItems(AppManager.campaign.items);
        headerTreasure.rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // As with the notes button, this listener removes itself and is re-attached on the
                // next refresh.
                v.setOnClickListener(null);

                // Adding treasure starts by choosing an item category, under request code 6000.
                final Intent intent = new Intent(CampaignActivity.instance, SelectItemCategoryActivity.class);
                CampaignActivity.instance.startActivityForResult(intent, 6000);
                AppManager.setEncounter(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lists and the header buttons are rebuilt each time the tab becomes visible, which
        // also re-attaches any add-button listener that removed itself.
        refreshData();
    }
}
