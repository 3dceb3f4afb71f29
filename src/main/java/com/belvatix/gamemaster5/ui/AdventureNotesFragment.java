/*
 * Shows two reorderable lists for the current adventure, its non-archived notes and its treasure
 * items, and sends taps to the note and item screens. onCreateView builds a NoteAdapter that opens
 * a tapped note for editing, and an ImageTextAdapter whose callback keeps
 * AppManager.adventure.items in step with drags and gives each item's icon a menu for quantity,
 * edit, copy and delete. refresh runs from onResume and after a quantity change; it reloads both
 * adapters and rearms both header add buttons. Screens are started from AdventureActivity.instance
 * with startActivityForResult, so results arrive there under 8000/8001 for notes and 6000/6001 for
 * items.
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
import com.belvatix.gamemaster5.common.ActionMenu.ActionMenuItem;
import com.belvatix.gamemaster5.common.ActionMenu.ActionMenuListener;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.ui.ImageTextAdapter.ImageTextCallback;
import com.belvatix.gamemaster5.ui.ImageTextAdapter.ImageTextViewHolder;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("unchecked")
public class AdventureNotesFragment extends AdventureActivity.AdventureTabFragment {
	private HeaderView treasureHeader;
	private ImageTextAdapter treasureAdapter;
	/**
	 * Receives the filtered list built in refresh, not adventure.notes itself.
	 */
	private NoteAdapter notesAdapter;
	private HeaderView notesHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adventure_notes, container, false);

		notesHeader = view.findViewById(R.id.header_notes);
		notesAdapter = new NoteAdapter(getContext(), new NoteAdapter.NoteClickListener() {
			@Override
			public void onNoteClick(View view, Note item) {
				// The editor gets the note through AppManager rather than the intent, under
				// request code 8001, which is distinct from the 8000 used for new notes.
				AppManager.setNote(item);
				Intent intent = new Intent(AdventureActivity.instance, EditNoteActivity.class);
				AdventureActivity.instance.startActivityForResult(intent, 8001);
			}
		});

		RecyclerView notesList = view.findViewById(R.id.notes_list);
		notesList.setLayoutManager(new LinearLayoutManager(getContext()));
		notesList.setAdapter(notesAdapter);
		notesList.setFocusable(false);
		notesList.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				int position = parent.getChildAdapterPosition(view);
				if (position >= 0) {
					// Half the gap, rounded to whole pixels first, below each bound row; views
					// reporting -1 get no offset.
					outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap))/2;
				}
			}
		});

		// Drags on the notes list go through the note adapter, which holds the filtered list from
		// refresh.
		ItemTouchCallback notesItemTouchCallback = new ItemTouchCallback(notesAdapter);
		ItemTouchHelper notesItemTouchHelper = new ItemTouchHelper(notesItemTouchCallback);
		notesItemTouchHelper.attachToRecyclerView(notesList);

		treasureHeader = view.findViewById(R.id.header_treasure);
		treasureAdapter = new ImageTextAdapter(getContext(), new ImageTextCallback() {
			@Override
			public void onItemMove(int fromPosition, int toPosition) {
				// Moves the item one step at a time: moving from 3 to 0 swaps (3,2), (2,1), (1,0),
				// so it lands at 0 and the items before it each shift down by one position.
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
			public boolean onItemClick(ImageTextViewHolder viewHolder, Object item) {
				// Opens the item in the book view anchored on the tapped row; the result is false
				// in every case, even when the book was opened.
				if (item instanceof Item) {
					AdventureActivity.instance.openBook(viewHolder.itemView, item);
				}
				return false;
			}

			@Override
			public void onItemBound(ImageTextViewHolder viewHolder, Object object) {
				if (object instanceof Item) {
					final Item item = (Item)object;
					viewHolder.nameText.setText(item.getDisplayName());
					viewHolder.detailText.setText(item.describe());
					viewHolder.iconView.setVisibility(View.VISIBLE);
					// A stored thumbnail is shown rounded and untinted; without one, the item
					// type's icon is shown with the secondary tint.
					if (item.image.getThumbnail() != null) {
						viewHolder.iconView.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), item.image.getThumbnail()));
					} else {
						viewHolder.iconView.setImageResource(item.type.getIcon());
						viewHolder.iconView.setImageTintList(getResources().getColorStateList(R.color.secondary));
					}
					viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View anchor) {
							ArrayList<ActionMenuItem> menuItems = new ArrayList<>();
							// Quantity uses id 0 while the shared edit, copy and delete actions
							// use the 5000x ids, and the switch below depends on these ids.
							menuItems.add(new ActionMenuItem("Quantity", R.drawable.ic_calculator_white_24dp, 0));
							menuItems.add(new ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
							menuItems.add(new ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
							menuItems.add(new ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
							new ActionMenu(getContext(), menuItems, new ActionMenuListener() {
								@Override
								public void onItemSelected(ActionMenuItem menuItem) {
									// action ids match the menu items built above
									switch (menuItem.id) {
										case 0: {
											// Opens the calculator in numeric input mode,
											// prefilled with the current quantity; calling
											// toString means quantity must not be null.
											CalculatorDialog.showWithCallback(anchor, "Quantity", CalculatorDialog.Mode.INPUT_NUM, item.quantity.toString(), null, new CalculatorDialog.ResultListener() {
												@Override
												public void onResult(DiceFormula.Result result, DiceFormula formula) {
													// The typed text is parsed as an int, with the
													// current quantity passed as the fallback; refresh
													// then rebinds the list so the new value shows. The
													// dice Result argument is not used.
													item.quantity = UiUtils.parseIntOr(formula.getText(), item.quantity);
													refresh();
												}
											});
											break;
										}
										case 50001: {
											// The item itself goes to the editor through
											// AppManager, under request code 6001.
											AppManager.setItem(item);
											Intent intent = new Intent(AdventureActivity.instance, EditItemActivity.class);
											AdventureActivity.instance.startActivityForResult(intent, 6001);
											break;
										}
										case 50002: {
											// Copy asks first; only the "Copy" button builds a new
											// Item from this one and opens the editor in create
											// mode under 6000, the same code the header's add flow
											// uses. The copy is not added to adventure.items here.
											new AlertDialog.Builder(AdventureActivity.instance)
												.setMessage("Would you like to create a copy of this item?")
												.setPositiveButton("Copy", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														AppManager.setItem(new Item(item));
														Intent intent = new Intent(AdventureActivity.instance, EditItemActivity.class);
														intent.putExtra("CREATE", true);
														AdventureActivity.instance.startActivityForResult(intent, 6000);
													}
												})
												.setNegativeButton("Cancel", null)
												.create().show();
											break;
										}
										case 50003: {
											// "Keep" is the positive button and does nothing; only
											// "Delete" removes the item.
											new AlertDialog.Builder(AdventureActivity.instance)
												.setMessage("Are you sure you want to delete this item?")
												.setPositiveButton("Keep", null)
												.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Removes the row from the adapter first, then the
														// same object from the adventure's item list;
														// remove(Object) drops only the first equal element.
														treasureAdapter.removeItem(item);
														AppManager.adventure.items.remove(item);
													}
												})
												.create().show();
											break;
										}
									}
								}
							}).show(anchor);
						}
					});
				}
			}
		});

		RecyclerView treasureList = view.findViewById(R.id.treasure_list);
		treasureList.setLayoutManager(new LinearLayoutManager(getContext()));
		treasureList.setAdapter(treasureAdapter);
		treasureList.setFocusable(false);
		treasureList.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				int position = parent.getChildAdapterPosition(view);
				if (position >= 0) {
					outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap))/2;
				}
			}
		});

		ItemTouchCallback itemTouchCallback = new ItemTouchCallback(treasureAdapter);
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(treasureList);

		return view;
	}

	@Override
	public int getTabIconResId() {
		return R.drawable.ic_notes;
	}

	@Override
	public void refresh() {
		// Only non-archived notes are listed: for [a, b (archived), c] the adapter gets [a, c] in
		// a new list separate from adventure.notes.
		ArrayList<Note> notes = new ArrayList<>();
		for (Note note: AppManager.adventure.notes) {
			if (!note.archived) notes.add(note);
		}
		notesAdapter.setNotes(notes);
		notesHeader.rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Detached so a second tap can't launch the editor twice; the next refresh on
				// resume installs a new listener.
				v.setOnClickListener(null);
				// The editor opens on a new blank Note in create mode, set through AppManager
				// before launch.
				AppManager.setNote(new Note());
				Intent intent = new Intent(AdventureActivity.instance, EditNoteActivity.class);
				intent.putExtra("CREATE", true);
				AdventureActivity.instance.startActivityForResult(intent, 8000);
				// Cleared after startActivityForResult, but the new activity only starts after
				// this handler returns, so it already sees no current encounter.
				AppManager.setEncounter(null);
			}
		});

		// Unlike the notes, the full item list is passed with no filtering.
		treasureAdapter.setItems(AppManager.adventure.items);
		treasureHeader.rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setOnClickListener(null);
				// Adding treasure begins with category selection rather than the item editor, and
				// its result also uses request code 6000.
				Intent intent = new Intent(AdventureActivity.instance, SelectItemCategoryActivity.class);
				AdventureActivity.instance.startActivityForResult(intent, 6000);
				AppManager.setEncounter(null);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
}
