/*
 * Builds a randomly rolled encounter from a shared RandomEncounter that the caller puts in the
 * static encounter field before launch, and finishes as cancelled if it is missing. The roll
 * filters (challenge range, creature-type bits, terrain bits and difficulty mode) are static
 * fields on RandomEncounter: validate copies the on-screen controls into them, and updateViews
 * copies them back into the controls. The player list shows campaign characters whose checkboxes
 * add them to or remove them from encounter.monsters. The enemy list shows
 * encounter.addedMonsters, with lock and quantity actions. The Add button opens
 * SelectCombatantActivity under request 7000, whose result is merged in onActivityResult. Continue
 * expands the encounter into EditEncounterActivity under request 5000, and any other successful
 * result is passed back to this screen's caller.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.RandomEncounter;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.MonsterTemplate;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;

public class EncounterBuilderActivity extends EditorActivity
{
	/**
	 * Static, so it outlives this activity instance; restoreState only deserializes a saved copy
	 * when this field is null.
	 */
	public static RandomEncounter encounter;
	/**
	 * Player-side rows for the PC list; only the members also in encounter.monsters are checked,
	 * and onActivityResult appends new picks here.
	 */
	ArrayList<Monster> combatants = new ArrayList<>();

	protected View errorView;
	protected View analysisSection;
	protected TextView analysisText;
	protected ImageView difficultyIcon;
    protected EditBoxSpinner minCrSpinner;
    protected EditBoxSpinner maxCrSpinner;

	protected CombatantAdapter pcAdapter;
	protected CombatantAdapter enemyAdapter;

	/**
	 * Indexed by CreatureType ordinal in updateViews and validate, so the order must match that
	 * enum's declaration order.
	 */
	final int[] typeCheckIds = {
			R.id.input_type_aberration,
			R.id.input_type_beast,
			R.id.input_type_celestial,
			R.id.input_type_construct,
			R.id.input_type_dragon,
			R.id.input_type_elemental,
			R.id.input_type_fey,
			R.id.input_type_fiend,
			R.id.input_type_giant,
			R.id.input_type_humanoid,
			R.id.input_type_monstrosity,
			R.id.input_type_ooze,
			R.id.input_type_plant,
			R.id.input_type_undead
	};
	/**
	 * Indexed by Terrain ordinal, so the order must match that enum.
	 */
	final int[] environmentCheckIds = {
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
	/**
	 * Looked up both by Difficulty ordinal (RANDOM is always skipped) and by
	 * Difficulty.fromIndex(i), so both mappings must agree with this order.
	 */
	final int[] difficultyCheckIds = {
			R.id.input_diff_easy,
			R.id.input_diff_medium,
			R.id.input_diff_hard,
			R.id.input_diff_deadly
	};

	@Override
	protected String defaultTitle()
	{
		return "Encounter";
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_encounter_builder;
	}

	@Override
	protected void initViews()
    {
        if(encounter == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

		//Set up the combatants
		combatants = new ArrayList<>();
		// Without a campaign the PC list starts empty. With one, NPCs are matched by uniqueId so
		// the list holds the campaign's own instance, and the search stops at the first match.
		if(encounter.campaign != null)
		{
			combatants.addAll(encounter.campaign.playerCharacters);

			//Add the campaign NPCs matching the characters already in the encounter
            for(Monster em : encounter.monsters)
                for(Monster pm : encounter.campaign.allNpcs())
                    if(em.uniqueId.compareTo(pm.uniqueId) == 0)
                    {
                        combatants.add(pm);
                        break;
                    }

            //Set needed flags on monsters based on what's already in the list (To handle continue navigation)
            for(Monster em : encounter.addedMonsters)
                if(em.ally) em.flagged = true;
		}


		getSupportActionBar().setTitle("Encounter Builder");

		errorView = findViewById(R.id.error);
		errorView.setVisibility(View.GONE);
		analysisSection = findViewById(R.id.analysis_section);
		analysisText = findViewById(R.id.analysis);
		difficultyIcon = findViewById(R.id.difficulty_icon);
        minCrSpinner = findViewById(R.id.input_cr_min);
        maxCrSpinner = findViewById(R.id.input_cr_max);

        // Slot 0 is blank and slot i shows challenge i - 4, so 35 slots cover -3 through 30;
        // updateViews selects challenge + 4, for example challenge 1 lands on slot 5.
        String[] range = new String[35];
        range[0] = " ";
        for(int i=1; i < range.length; ++i)
        	range[i] = Monster.formatCrWithXp(i - 4);
		UiUtils.setupSpinner(baseContext, minCrSpinner.spinner, range);
		UiUtils.setupSpinner(baseContext, maxCrSpinner.spinner, range);

        //Set up our monster list
		pcAdapter = new CombatantAdapter(this, new CombatantAdapter.ClickListener()
		{
			@Override
			public void onItemClick(CombatantAdapter.CombatantViewHolder holder, Object object)
			{
				Monster monster = (Monster)object;
				new BookPopup(EncounterBuilderActivity.this).showMonster(holder.itemView, monster);
			}

			@Override
			public void bindViewHolder(CombatantAdapter.CombatantViewHolder holder, Object object)
			{
				if(object instanceof Monster)
				{
					final Monster monster = (Monster)object;
					holder.title.setText(monster.label);
					holder.subtitle.setText(monster.describeShort());

					holder.checkBox.setVisibility(View.VISIBLE);
					// Checked state comes from membership in encounter.monsters, not from anything
					// stored on the monster.
					holder.checkBox.setChecked(encounter.monsters.contains(monster));
					holder.checkBox.setOnClickListener(new View.OnClickListener()
					{
                        @Override
                        public void onClick(View view)
                        {
                            CheckBox checkBox = (CheckBox)view;
                            // Toggles from list membership rather than the box's own state, then
                            // forces the box to match, so the list and the UI cannot drift apart.
                            final boolean isChecked = !encounter.monsters.contains(monster);
                            if(isChecked)
                                encounter.monsters.add(monster);
                            else
                                encounter.monsters.remove(monster);
                            checkBox.setChecked(isChecked);
                        }
                    });
				}
			}
		});

		RecyclerView pcList = findViewById(R.id.pcs_list);
		pcList.setLayoutManager(new LinearLayoutManager(baseContext));
		pcList.setAdapter(pcAdapter);


		enemyAdapter = new CombatantAdapter(this, new CombatantAdapter.ClickListener()
		{
			@Override
			public void onItemClick(CombatantAdapter.CombatantViewHolder holder, Object object)
			{
				final Monster monster = (Monster)object;
				final View anchor = holder.itemView;

				//Menu is going to open for this item, fill in the menu items...
				final ArrayList<ActionMenu.ActionMenuItem> actionMenuItems = new ArrayList<>();
				actionMenuItems.add(new ActionMenu.ActionMenuItem("View", R.drawable.ic_eye_white_24dp, 0));
				// flagged is a boxed Boolean; the menu offers Lock when it is false and Unlock
				// when it is true, using ids 1 and 2 so one switch handles both.
				actionMenuItems.add((!monster.flagged.booleanValue()) ? new ActionMenu.ActionMenuItem("Lock", R.drawable.ic_lock_white_24dp, 1)
					: new ActionMenu.ActionMenuItem("Unlock", R.drawable.ic_lock_open_white_24dp, 2));
				actionMenuItems.add(new ActionMenu.ActionMenuItem("Quantity", R.drawable.ic_calculator_white_24dp, 3));

				ActionMenu menu = new ActionMenu(baseContext, actionMenuItems, new ActionMenu.ActionMenuListener()
				{
					@Override
					public void onItemSelected(ActionMenu.ActionMenuItem item)
					{
						switch(item.id)
						{
						case 0:		new BookPopup(EncounterBuilderActivity.this).showMonster(anchor, monster); break;
						case 1:		monster.flagged = true; enemyAdapter.notifyDataSetChanged(); break;
						case 2:		monster.flagged = false; enemyAdapter.notifyDataSetChanged(); break;
						// Opens a numeric calculator preloaded with the current count. A positive
						// result becomes the new count; zero or less asks for confirmation, where
						// Keep does nothing and Remove drops the monster from addedMonsters.
						case 3:		CalculatorDialog.showWithCallback(anchor, "QUANTITY",
										CalculatorDialog.Mode.INPUT_NUM, Integer.toString(monster.defaultCount),
										monster, new CalculatorDialog.ResultListener()
									{
										@Override
										public void onResult(DiceFormula.Result result, DiceFormula formula)
										{
											if(result.rollValue > 0)
											{
												monster.defaultCount = result.rollValue;
												updateViews();
											}
											else
											{
												AlertDialog alert = new AlertDialog.Builder(EncounterBuilderActivity.this)
														.setMessage("Are you sure you want to remove this enemy?")
														.setPositiveButton("Keep", null)
														.setNegativeButton("Remove", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialogInterface, int i)
													{
														encounter.addedMonsters.remove(monster);
														updateViews();
													}
												}).create();
												alert.show();
											}
										}
									});
									break;
						}
					}
				});
				menu.show(anchor);
			}

			@Override
			public void bindViewHolder(CombatantAdapter.CombatantViewHolder holder, Object object)
			{
				if(object instanceof Monster)
				{
					final Monster monster = (Monster)object;
					// A non-ally whose label is empty or equal to its name shows the name,
					// otherwise the label; a count above 1 is appended, so "Goblin" with count 3
					// reads "Goblin × 3".
					holder.title.setText((!monster.ally && (monster.label.isEmpty() || monster.label.equals(monster.name)))?
                            (monster.name + ((monster.defaultCount > 1) ? (" × " + monster.defaultCount) : "")) :
                            (monster.label + ((monster.defaultCount > 1) ? (" × " + monster.defaultCount) : "")));
					holder.subtitle.setText(monster.statLine());

					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(monster.flagged);
					holder.checkBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							CheckBox checkBox = (CheckBox)view;
							// Unlike the PC list, the box's own new state is written straight into
							// flagged.
							monster.flagged = checkBox.isChecked();
						}
					});
				}
			}
		});

		RecyclerView enemyList = findViewById(R.id.enemy_list);
		enemyList.setLayoutManager(new LinearLayoutManager(baseContext));
		enemyList.setAdapter(enemyAdapter);

		//Set up the difficulty, pick the first set
		for(Encounter.Difficulty d : Encounter.Difficulty.values())
		{
			if(d == Encounter.Difficulty.RANDOM) continue;
			CheckBox dcb = findViewById(difficultyCheckIds[d.ordinal()]);
			if(dcb != null && dcb.isChecked()) { RandomEncounter.selectionMode = d; break; }
		}

		//Set up the difficulty checkboxes
		for(int i=0; i < difficultyCheckIds.length; ++i)
		{
			CheckBox dcb = findViewById(difficultyCheckIds[i]);
			if(dcb == null) continue;
			// The tag carries the Difficulty so the shared listener knows which box was tapped.
			dcb.setTag(Encounter.Difficulty.fromIndex(i));
			dcb.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					//Simple toggle groups (just turn off the ones that aren't set)
					Encounter.Difficulty d = (Encounter.Difficulty)view.getTag();
					boolean checked = ((CheckBox)view).isChecked();
					// Checking a box selects that difficulty and unchecking it falls back to
					// RANDOM; refreshDifficultyChecks then unchecks the rest, so at most one box
					// stays checked but the user can still clear it.
					if(checked)
						RandomEncounter.selectionMode = d;
					else
						RandomEncounter.selectionMode = Encounter.Difficulty.RANDOM;
					refreshDifficultyChecks();
				}
			});
		}

		findViewById(R.id.button_roll).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Copies the current controls into the static filters before addMonsters runs with
				// the selected mode.
				validate(false);
				AppManager.playRollSound();

				int count = encounter.addMonsters(RandomEncounter.selectionMode);
				// A returned count of zero shows the error view; any added monsters hide it again.
				errorView.setVisibility((count > 0) ? View.GONE : View.VISIBLE);

				updateViews();
			}
		});
	}

	@Override
	protected void updateViews()
    {
        if(encounter == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The XP and difficulty summary is shown only once there is at least one enemy.
        analysisSection.setVisibility((encounter.addedMonsters.size() > 0) ? View.VISIBLE : View.GONE);
		analysisText.setText(encounter.getXpText() + ", Difficulty: " + encounter.getDifficultyText());
		difficultyIcon.setImageResource(encounter.getDifficulty().getIconResId());

		//Set up the combat lists
		pcAdapter.setItems(combatants);
		enemyAdapter.setItems(encounter.addedMonsters);

		//Set up challenge
        minCrSpinner.spinner.setSelection(RandomEncounter.minChallenge + 4);
		maxCrSpinner.spinner.setSelection(RandomEncounter.maxChallenge + 4);

		//Set up the checkbox groups
		for(MonsterTemplate.CreatureType t : MonsterTemplate.CreatureType.values()) //This assumes they are in the proper order
		{
			CheckBox cb = findViewById(typeCheckIds[t.ordinal()]);
			if(cb == null) continue;
			// Each box mirrors one bit of the shared mask; a box missing from the layout is
			// skipped.
			cb.setChecked(((t.bit() & RandomEncounter.typeFilter) != 0));
		}
		for(Monster.Terrain t : Monster.Terrain.values())
		{
			CheckBox cb = findViewById(environmentCheckIds[t.ordinal()]);
			if(cb == null) continue;
			cb.setChecked(((t.bit() & RandomEncounter.flagFilter) != 0));
		}

		//Set up the difficulty
		for(Encounter.Difficulty d : Encounter.Difficulty.values())
		{
			if(d == Encounter.Difficulty.RANDOM) continue;
			CheckBox dcb = findViewById(difficultyCheckIds[d.ordinal()]);
			if(dcb == null) continue;
			dcb.setChecked(RandomEncounter.selectionMode == d);
		}

		//Set up the add button
		findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppManager.setEncounter(encounter);
				// Clears its own listener so a second tap cannot start the picker twice;
				// updateViews reattaches it, which onActivityResult does after request 7000.
				view.setOnClickListener(null);
				Intent intent = new Intent(EncounterBuilderActivity.this, SelectCombatantActivity.class);
				intent.putExtra("ENCOUNTER", true);
				startActivityForResult(intent, 7000);
			}
		});

		refreshDifficultyChecks();
	}

	@Override
	protected void restoreState(Bundle savedInstanceState)
	{
		// A surviving static encounter takes priority over the saved copy.
		if(encounter != null) return;
        encounter = (RandomEncounter)savedInstanceState.getSerializable("OBJECT");
        // The campaign is reattached from AppManager after deserializing.
        if(encounter != null) encounter.campaign = AppManager.campaign;

        //Scan monster list and fix any "special" references
        if(encounter != null && encounter.campaign != null)
        {
            for(int i=0; i < encounter.monsters.size(); ++i)
            {
                Monster m = encounter.monsters.get(i);
                // Only "special" monsters are swapped for the campaign's instance with the same
                // uniqueId, so later contains and remove calls match the live campaign objects;
                // entries with no match stay as deserialized.
                if(m == null || !m.isSpecial()) continue;
                for(Monster ln : encounter.campaign.allCreatures())
                {
                    if(!(ln != null & ln.uniqueId.compareTo(m.uniqueId) == 0)) continue;
                    encounter.monsters.set(i, ln);
                    break;
                }
            }

            //Now do monsters to add
            for(int i=0; i < encounter.addedMonsters.size(); ++i)
            {
                Monster m = encounter.addedMonsters.get(i);
                if(m == null || !m.isSpecial()) continue;
                for(Monster ln : encounter.campaign.allCreatures())
                {
                    if(!(ln != null & ln.uniqueId.compareTo(m.uniqueId) == 0)) continue;
                    encounter.addedMonsters.set(i, ln);
                    break;
                }
            }
        }
	}

	@Override
	protected boolean validate(boolean goForward)
	{
		if(encounter == null) return false;

        // The spinner offset is undone here, so the blank slot 0 reads back as -4.
        RandomEncounter.minChallenge = minCrSpinner.spinner.getSelectedItemPosition() - 4;
        RandomEncounter.maxChallenge = maxCrSpinner.spinner.getSelectedItemPosition() - 4;

		//Save the checkbox filters
		for(MonsterTemplate.CreatureType t : MonsterTemplate.CreatureType.values()) //This assumes they are in the proper order
		{
			CheckBox cb = findViewById(typeCheckIds[t.ordinal()]);
			// Each type sets or clears only its own bit, leaving other bits of the mask untouched;
			// a box missing from the layout clears its bit.
			RandomEncounter.typeFilter =
					((cb != null && cb.isChecked()) ?
							(RandomEncounter.typeFilter | t.bit()) :
							(RandomEncounter.typeFilter & ~t.bit()));
		}
		for(Monster.Terrain t : Monster.Terrain.values())
		{
			CheckBox cb = findViewById(environmentCheckIds[t.ordinal()]);
			RandomEncounter.flagFilter =
					((cb != null && cb.isChecked()) ?
							(RandomEncounter.flagFilter | t.bit()) :
							(RandomEncounter.flagFilter & ~t.bit()));
		}

		//Set up the difficulty
		for(Encounter.Difficulty d : Encounter.Difficulty.values())
		{
			if(d == Encounter.Difficulty.RANDOM) continue;
			CheckBox dcb = findViewById(difficultyCheckIds[d.ordinal()]);
			if(dcb == null) continue;
			// The first checked box in enum order wins; if none is checked, selectionMode keeps
			// its current value, which may be RANDOM.
			if(dcb.isChecked())
			{
				RandomEncounter.selectionMode = d;
				break;
			}
		}

		return true;
	}

	@Override
	protected void saveState(Bundle bundle)
	{
		// Saved under the same key that restoreState reads back.
		bundle.putSerializable("OBJECT", encounter);
	}

	protected void refreshDifficultyChecks()
	{
		if(encounter == null) return;
		for(Encounter.Difficulty d : Encounter.Difficulty.values())
		{
			if(d == Encounter.Difficulty.RANDOM) continue;
			CheckBox dcb = findViewById(difficultyCheckIds[d.ordinal()]);
			// Only the box matching selectionMode ends up checked; when the mode is RANDOM, all
			// boxes are cleared.
			dcb.setChecked((RandomEncounter.selectionMode == d));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case 7000:		//Add character results
                    // Picks arrive through the static SelectCharacterActivity.selectedCharacters
                    // list, which is cleared afterwards so a later result cannot apply them again.
                    if(SelectCharacterActivity.selectedCharacters.size() > 0)
                    {
                        for(Monster p : SelectCharacterActivity.selectedCharacters)
						{
							//If we're requesting an enemy, add to the enemy list
							if(p.enemy)
							{
								// Enemies already in addedMonsters are skipped; new ones start
								// locked with a count of 1.
								if (encounter.addedMonsters.contains(p)) continue;
								p.flagged = true;   //All combatants default to being added
                                p.defaultCount = 1;
								encounter.addedMonsters.add(p);
								continue;
							}

							//If the character is already in the list, ignore them
							if (combatants.contains(p)) { if(encounter.monsters.contains(p)) continue; p.defaultCount = 1; p.flagged = true; }
							else { p.defaultCount = 1; p.flagged = true; combatants.add(p); }
							encounter.monsters.add(p);
						}
                        SelectCharacterActivity.selectedCharacters.clear();
                    }
                    else
                    {
                        //Right now all characters are added to the encounter
                        if(AppManager.monster != null) AppManager.monster.defaultCount = EditMonsterActivity.quantity;
                        // With no list picks, the single AppManager.monster is added instead, with
                        // EditMonsterActivity.quantity as its count, going to addedMonsters if it
                        // is an enemy and to both player lists otherwise.
                        if(AppManager.monster != null) AppManager.monster.flagged = true;
                        if(AppManager.monster != null && AppManager.monster.enemy) encounter.addedMonsters.add(AppManager.monster);
                        else if(AppManager.monster != null) { combatants.add(AppManager.monster); encounter.monsters.add(AppManager.monster); }
                    }

					// Clears the encounter that the Add button shared through AppManager, then
					// redraws, which also reattaches the Add listener.
					AppManager.setEncounter(null);
					updateViews();
					break;
				default:
					// Any other successful request, such as 5000 from Continue, is passed to this
					// screen's caller, and this screen closes.
					setResult(resultCode);
					finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_skip_continue, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if(id == R.id.action_continue)
		{
			validate(true);

			// Stores the result of encounter.expandToGroup(), not the builder itself, for
			// EditEncounterActivity; its successful result comes back through the default branch
			// of onActivityResult.
			AppManager.setEncounter(encounter.expandToGroup());
			AppManager.setCampaign(encounter.campaign);
			Intent intent = new Intent(this, EditEncounterActivity.class);
			intent.putExtra("SELECT", true);
			startActivityForResult(intent, 5000);
		}

		return(super.onOptionsItemSelected(item));
	}
}
