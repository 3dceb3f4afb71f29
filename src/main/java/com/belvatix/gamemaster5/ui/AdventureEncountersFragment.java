/*
 * Shows the current adventure's encounters as a reorderable list and sends taps to the encounter
 * screens. onCreateView builds an ImageTextAdapter whose callback keeps
 * AppManager.adventure.encounters in step with drags, opens a tapped encounter, and gives each
 * row's icon an action menu for complete, notes, edit, copy and delete. refresh runs from
 * onResume, so onCreateView must already have run; it hands the encounter list to the adapter and
 * rearms the header's add button. Every screen opened here is started from
 * AdventureActivity.instance with startActivityForResult, so the results arrive in that activity
 * under the request codes shown.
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
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Encounter.EncounterState;
import com.belvatix.gamemaster5.model.RandomEncounter;
import com.belvatix.gamemaster5.ui.ImageTextAdapter.ImageTextCallback;
import com.belvatix.gamemaster5.ui.ImageTextAdapter.ImageTextViewHolder;
import com.belvatix.gamemaster5.util.ItemTouchCallback;

import java.util.ArrayList;
import java.util.Collections;

public class AdventureEncountersFragment extends AdventureActivity.AdventureTabFragment {
	private HeaderView header;
	/**
	 * Package-private; it is created in onCreateView, filled in refresh, and also used by the menu
	 * actions to redraw after a change.
	 */
	ImageTextAdapter encountersAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_adventure_encounters, container, false);
		header = view.findViewById(R.id.header_encounters);

		encountersAdapter = new ImageTextAdapter(getContext(), new ImageTextCallback() {
			@Override
			public void onItemMove(int fromPosition, int toPosition) {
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
			public boolean onItemClick(ImageTextViewHolder viewHolder, Object item) {
				// True only when the item is an Encounter and its screen was launched.
				boolean result = false;
				if (item instanceof Encounter) {
					// The intent carries only the slide flag, so the encounter is passed through
					// the shared AppManager state, which is set before launch.
					AppManager.setEncounter((Encounter) item);
					AppManager.setInCompendium(false);
					Intent intent = new Intent(AdventureActivity.instance, EncounterActivity.class);
					intent.putExtra("SLIDE", true);
					AdventureActivity.instance.startActivityForResult(intent, 5001);
					result = true;
				}
				return result;
			}

			@Override
			public void onItemBound(ImageTextViewHolder viewHolder, Object item) {
				if (item instanceof Encounter) {
					final Encounter encounter = (Encounter)item;
					viewHolder.nameText.setText(encounter.name);
					viewHolder.detailText.setText(encounter.getSummary());
					viewHolder.iconView.setVisibility(View.VISIBLE);
					// A completed encounter shows the completion icon; any other state shows the
					// icon of its difficulty.
					viewHolder.iconView.setImageResource(encounter.state == EncounterState.COMPLETED? R.drawable.ic_encounter_complete : encounter.getDifficulty().getIconResId());
					viewHolder.iconView.setImageTintList(getResources().getColorStateList(R.color.secondary));
					viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							ArrayList<ActionMenuItem> menuItems = new ArrayList<>();
							// A completed encounter gets no "Set Complete" entry, so its menu has
							// four items instead of five.
							if (encounter.state != EncounterState.COMPLETED) {
								menuItems.add(new ActionMenuItem("Set Complete", R.drawable.ic_encounter_complete, 3));
							}
							menuItems.add(new ActionMenuItem("View Notes", R.drawable.ic_file_document_box_white_24dp, 4));
							menuItems.add(new ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
							menuItems.add(new ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
							menuItems.add(new ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
							new ActionMenu(getContext(), menuItems, new ActionMenuListener() {
								@Override
								public void onItemSelected(ActionMenuItem menuItem) {
									// action ids match the menu items built above
									switch (menuItem.id) {
										case 50001: {
											AppManager.setEncounter(encounter);
											Intent intent = new Intent(AdventureActivity.instance, EditEncounterActivity.class);
											AdventureActivity.instance.startActivityForResult(intent, 5001);
											break;
										}
										case 3: {
											// Only the in-memory state changes; the full data set
											// refresh redraws this row's icon.
											encounter.state = EncounterState.COMPLETED;
											encountersAdapter.notifyDataSetChanged();
											break;
										}
										case 4: {
											AdventureActivity.instance.openBook(view, encounter);
											break;
										}
										case 50002: {
											// The copy is re-parented to the current adventure and
											// reset, then the editor opens it in create mode under
											// its own request code 5002; it is not put in the
											// encounters list here.
											Encounter copy = new Encounter(encounter);
											copy.parent = AppManager.adventure;
											copy.reset();
											AppManager.setEncounter(copy);
											Intent intent = new Intent(AdventureActivity.instance, EditEncounterActivity.class);
											intent.putExtra("CREATE", true);
											AdventureActivity.instance.startActivityForResult(intent, 5002);
											break;
										}
										case 50003: {
											new AlertDialog.Builder(AdventureActivity.instance)
												.setMessage("Are you sure you want to delete this encounter?")
												.setPositiveButton("Keep", null)
												.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// Looks the encounter up again when the button is
														// pressed, since drags may have moved it; if it is
														// no longer in the list, indexOf gives -1 and
														// nothing is removed.
														int position = AppManager.adventure.encounters.indexOf(encounter);
														if ((position >= 0) && (position < AppManager.adventure.encounters.size())) {
															AppManager.adventure.encounters.remove(position);
															encountersAdapter.notifyItemRemoved(position);
														}
													}
												})
												.create().show();
											break;
										}
									}
								}
							}).show(view);
						}
					});
				}
			}
		});

		RecyclerView list = view.findViewById(R.id.encounters_list);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		list.setAdapter(encountersAdapter);
		list.setFocusable(false);
		list.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Views without a bound adapter position report -1 and get no offset.
				int position = parent.getChildAdapterPosition(view);
				if (position >= 0) {
					// Half the gap, rounded to whole pixels first: a 17.0 px gap gives 17 / 2 = 8
					// px below each row.
					outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap))/2;
				}
			}
		});

		// ItemTouchHelper gets drag gestures through this callback, which is built around the same
		// adapter whose callback reorders the encounter list.
		ItemTouchCallback itemTouchHelperCallback = new ItemTouchCallback(encountersAdapter);
		ItemTouchHelper touchHelper = new ItemTouchHelper(itemTouchHelperCallback);
		touchHelper.attachToRecyclerView(list);
		return view;
	}

	@Override
	public int getTabIconResId() {
		return R.drawable.ic_sword_cross_white_24dp;
	}

	@Override
	public void refresh() {
		// Runs on every resume, so changes made in the screens opened from here show up when the
		// user returns.
		encountersAdapter.setItems(AppManager.adventure.encounters);
		header.rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Without premium, adding is allowed only while the encounter count is below
				// DataStore.playerCount; otherwise the upgrade dialog is shown.
				if (AppManager.hasPremium() || (AppManager.adventure.encounters.size() < DataStore.playerCount)) {
					// Detaches the listener so repeated taps can't start the builder twice;
					// refresh on the next resume installs a new one.
					v.setOnClickListener(null);
					// The new RandomEncounter is stored in the builder's static field before the
					// activity is started.
					EncounterBuilderActivity.encounter= new RandomEncounter(AppManager.adventure);
					Intent intent = new Intent(AdventureActivity.instance, EncounterBuilderActivity.class);
					intent.putExtra("CREATE", true);
					AdventureActivity.instance.startActivityForResult(intent, 5000);
				} else {
					AppManager.getInstance().showUpgradeDialog(AdventureActivity.instance);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
}
