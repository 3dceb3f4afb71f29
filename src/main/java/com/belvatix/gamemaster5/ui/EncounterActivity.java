/*
 * Runs one tabletop encounter, held in AppManager.encounter, through its SETUP, READY, IN_PROGRESS
 * and COMPLETED states. Before combat, a drag-sortable setup list sets order and initiative.
 * During and after combat, a second list marks the current turn, shows hit points and conditions,
 * and a pager holds one CombatantFragment per combatant. After refreshViews(false), both adapters
 * point at the encounter's own combatants list, so dragging a row reorders the encounter itself.
 * Each button handler calls the Encounter, refreshes the adapters and pager, and then slides the
 * button sections and lists to match the new state. onActivityResult adds the combatants, treasure
 * or notes picked in other activities and clears the shared AppManager selection fields.
 */
package com.belvatix.gamemaster5.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.Condition;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Encounter.EncounterState;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Only sets up its views when AppManager.encounter is non-null; otherwise onCreate, onResume and
 * refreshViews finish the activity with RESULT_CANCELED.
 */
public class EncounterActivity extends AppCompatActivity
{
	private DrawerLayout drawerLayout;
	private TextView nameText;
	private TextView subheaderText;
	private TextView headerText;
	private TextView detailText;
	private ImageButton optionsButton;
	private RecyclerView setupList;
	private RecyclerView combatantsList;
	private ViewGroup initiativeButtons;
	private ViewGroup startButtons;
	private ViewGroup combatButtons;
	/**
	 * Sidebar holding the lists. Its x position encodes whether it is shown: 0 when open, -width
	 * when slid away.
	 */
	private ViewGroup listLayout;
	private FloatingActionButton toggleButton;
	private ViewPager pager;
	private CombatantListAdapter combatantAdapter;
	private CombatantPagerAdapter pagerAdapter;
	private SetupListAdapter setupAdapter;
	/**
	 * Frame that hosts the notes panel; it is shown whenever notesFragment is set.
	 */
	private FrameLayout notesFrame;
	/**
	 * Notes panel fragment while it is open, null otherwise; hideNotes, onBackPressed and
	 * refreshViews all branch on it.
	 */
	private androidx.fragment.app.Fragment notesFragment;
	private AdView adView;

	/**
	 * Assigned in onCreate, so it refers to the most recently created instance of this activity.
	 */
	public static EncounterActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set the proper style based on the option setting
		int resId = AppManager.getOption(AppManager.Option.DARK_MODE) ? R.style.MainTheme_Dark : R.style.MainTheme;
		// The theme has to be applied before super.onCreate and setContentView so that inflated
		// views pick up its attributes.
		setTheme(resId);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_encounter);

		instance = this;

		// Play the slide transition if requested
		Intent intent = getIntent();
		// Callers ask for the slide-in transition by setting the boolean SLIDE extra; without it
		// the default transition plays.
		if(intent.getBooleanExtra("SLIDE", false))
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

		// Set up the toolbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppManager.applyStatusBarPadding(this, toolbar);

		// Get the active encounter
		Encounter encounter = AppManager.encounter;
		// When this branch is skipped, all view fields stay null and the activity finishes at
		// once.
		if(encounter != null)
		{
			drawerLayout = findViewById(R.id.drawer_layout);
			nameText = findViewById(R.id.name);
			detailText = findViewById(R.id.detail_text);
			optionsButton = findViewById(R.id.options_button);
			notesFrame = findViewById(R.id.notes_fragment);
			initiativeButtons = findViewById(R.id.section_initiative_buttons);
			startButtons = findViewById(R.id.section_start_buttons);
			combatButtons = findViewById(R.id.section_combat_buttons);
			listLayout = findViewById(R.id.list_layout);
			AppManager.applyStatusBarPadding(this, nameText);

			// Set up the detail text (round count)
			detailText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The round menu only opens during combat. Decrease is offered only while
					// round is above 0, so the menu cannot ask for a round below zero. Ids 0 and 1
					// select the branch below.
					if(AppManager.encounter.state == Encounter.EncounterState.IN_PROGRESS)
					{
						ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
						items.add(new ActionMenu.ActionMenuItem("Increase", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
						if(AppManager.encounter.round > 0)
							items.add(new ActionMenu.ActionMenuItem("Decrease", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));

						ActionMenu menu = new ActionMenu(EncounterActivity.this, items, new ActionMenu.ActionMenuListener()
						{
							@Override
							public void onItemSelected(ActionMenu.ActionMenuItem item) {
								switch (item.id) {
									case 0:
										AppManager.encounter.incrementRound();
										break;
									case 1:
										AppManager.encounter.decrementRound();
										break;
								}

								// Redraws the round text after either change, because describe()
								// reflects the new round.
								detailText.setText(AppManager.encounter.describe());
							}
						});
						menu.show(view);
					}
				}
			});

			// Consume clicks on the bottom bar
			View view = findViewById(R.id.bottom_bar);
			// Giving the bar an empty listener makes it clickable, so taps on it stop there
			// instead of reaching the views beneath.
			if(view != null)
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Do nothing
					}
				});
			}

			// Set up the toggle button
			toggleButton = findViewById(R.id.button_toggle);
			toggleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					toggleSidebar();
				}
			});

			// Set up the initiative buttons
			view = findViewById(R.id.button_initiative);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Moves from SETUP to READY. refreshViews(true) only rebinds the existing
					// rows, so the lists keep their scroll position while they animate.
					AppManager.encounter.setInitiativeRolled(false);
					combatantAdapter.notifyDataSetChanged();
					pagerAdapter.refreshFragments();
					refreshViews(true);
					animateLists(Encounter.EncounterState.SETUP, Encounter.EncounterState.READY);
					animateSections(Encounter.EncounterState.SETUP, Encounter.EncounterState.READY);
					AppManager.resetCampaign();
				}
			});

			view = findViewById(R.id.button_start);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Moves from READY to IN_PROGRESS. refresh() passes preserveList false, so
					// both adapters are handed the encounter's combatants list again before the
					// lists swap.
					AppManager.encounter.startCombat();
					combatantAdapter.notifyDataSetChanged();
					pagerAdapter.refreshFragments();
					refresh();
					animateLists(Encounter.EncounterState.READY, Encounter.EncounterState.IN_PROGRESS);
					animateSections(Encounter.EncounterState.READY, Encounter.EncounterState.IN_PROGRESS);
					AppManager.resetCampaign();
				}
			});

			view = findViewById(R.id.button_prev);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The pager and list only follow the turn when currentIndex is a real
					// position. For example, -1 or a value equal to the combatant count leaves
					// them where they are, while the round text is still updated.
					AppManager.encounter.previousTurn();
					if(AppManager.encounter.currentIndex >= 0 && AppManager.encounter.currentIndex < AppManager.encounter.combatants.size())
					{
						pager.setCurrentItem(AppManager.encounter.currentIndex, true);
						combatantAdapter.notifyDataSetChanged();
						combatantsList.scrollToPosition(AppManager.encounter.currentIndex);
					}
					detailText.setText(AppManager.encounter.describe());
					pagerAdapter.refreshFragments();
					AppManager.resetCampaign();
				}
			});

			view = findViewById(R.id.button_next);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Same as the previous button, but advancing the turn.
					AppManager.encounter.nextTurn();
					if(AppManager.encounter.currentIndex >= 0 && AppManager.encounter.currentIndex < AppManager.encounter.combatants.size())
					{
						pager.setCurrentItem(AppManager.encounter.currentIndex, true);
						combatantAdapter.notifyDataSetChanged();
						combatantsList.scrollToPosition(AppManager.encounter.currentIndex);
					}
					detailText.setText(AppManager.encounter.describe());
					pagerAdapter.refreshFragments();
					AppManager.resetCampaign();
				}
			});

			// Set up the ad view
			adView = findViewById(R.id.adView);
			// The ad view starts hidden. refreshViews loads an ad into it only when
			// AppManager.isTrialLocked().
			adView.setVisibility(View.GONE);

			// Set up the setup list
			setupAdapter = new SetupListAdapter(this);
			setupList = findViewById(R.id.combatants_setup_list);
			setupList.setLayoutManager(new LinearLayoutManager(this));
			setupList.setAdapter(setupAdapter);
			// Adds a vertical gap under each row that has a valid adapter position. Rows reporting
			// -1, such as one being removed, get no gap.
			setupList.addItemDecoration(new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					super.getItemOffsets(outRect, view, parent, state);

					if(parent.getChildAdapterPosition(view) >= 0)
						outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap));
				}
			});
			// The ItemTouchHelper asks the adapter for its drag and swipe settings: long-press
			// drag is on, swipe is off, and onItemMove reorders the data.
			ItemTouchCallback touchCallback = new ItemTouchCallback(setupAdapter);
			ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
			itemTouchHelper.attachToRecyclerView(setupList);

			// Set up the combatants list
			combatantAdapter = new CombatantListAdapter(this);
			combatantsList = findViewById(R.id.combatants_list);
			combatantsList.setLayoutManager(new LinearLayoutManager(this));
			combatantsList.setAdapter(combatantAdapter);
			combatantsList.addItemDecoration(new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					super.getItemOffsets(outRect, view, parent, state);

					if(parent.getChildAdapterPosition(view) >= 0)
						outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap));
				}
			});
			ItemTouchCallback combatantTouchCallback = new ItemTouchCallback(combatantAdapter);
			ItemTouchHelper combatantItemTouchHelper = new ItemTouchHelper(combatantTouchCallback);
			combatantItemTouchHelper.attachToRecyclerView(combatantsList);

			// Set up the fragment pager
			pagerAdapter = new CombatantPagerAdapter(getSupportFragmentManager());
			pager = findViewById(R.id.combatants_pager);
			// Posted so it runs after layout, when listLayout has a width. The pager is placed
			// just right of the sidebar: a 400 px wide list at x 0 puts the pager at x 400, and a
			// hidden list at x -400 puts it at 0.
			if (AppManager.isTablet())
			{
				pager.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Place the pager to the right of the list layout
						int offset = listLayout.getWidth();
						offset += listLayout.getX();
						pager.setX(offset);
					}
				});
			}
			// Sets the starting visibility straight from the state, without animation.
			setListVisibility(AppManager.encounter.state);
			setSectionVisibility(AppManager.encounter.state);

			// Set up the navigation drawer
			NavigationView navigationView = findViewById(R.id.nav_view);
			if (navigationView != null)
			{
				navigationView.setNavigationItemSelectedListener(
						new NavigationView.OnNavigationItemSelectedListener()
						{
							@Override
							public boolean onNavigationItemSelected(MenuItem item)
							{
								Intent intent;
								switch (item.getItemId())
								{
									case R.id.nav_compendium:
										CompendiumActivity.currentEntry = null;
										AppManager.setInCompendium(true);
										intent = new Intent(EncounterActivity.this, CompendiumActivity.class);
										intent.putExtra("PAGE", CompendiumActivity.Page.MAIN);
										// Request code 100 makes onActivityResult clear the
										// in-compendium flag, whatever the result.
										startActivityForResult(intent, 100);
										return true;

									case R.id.nav_edit:
										intent = new Intent(EncounterActivity.this, EditEncounterActivity.class);
										// 5001 has no case of its own in onActivityResult. A
										// RESULT_OK return still resets the campaign and
										// refreshes.
										startActivityForResult(intent, 5001);
										return true;

									case R.id.nav_restart:
										new AlertDialog.Builder(EncounterActivity.this)
												.setTitle("Restart Encounter")
												.setMessage("Enemy hit points will be reset to max and conditions will be removed. Do you want to restart?")
												.setPositiveButton("Restart", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialogInterface, int i)
													{
														// The state is read before and after the reset, so
														// the lists and sections only animate when reset
														// actually changed the state.
														EncounterState prevState = AppManager.encounter.state;
														AppManager.encounter.reset();
														refresh();
														EncounterState state = AppManager.encounter.state;
														if (prevState != state)
														{
															animateLists(prevState, state);
															animateSections(prevState, AppManager.encounter.state);
														}
														drawerLayout.closeDrawer(Gravity.END);
													}
												})
												.create().show();
										return true;

									case R.id.nav_roll:
										// Opens the calculator in ROLL_PC mode, anchored on the
										// navigation view.
										CalculatorDialog.show(navigationView, "CALCULATOR", CalculatorDialog.Mode.ROLL_PC, null);
										return true;

									case R.id.nav_rules:
										intent = new Intent(EncounterActivity.this, RulesActivity.class);
										startActivity(intent);
										return true;

									case R.id.nav_settings:
										intent = new Intent(EncounterActivity.this, SettingsActivity.class);
										startActivity(intent);
										return true;

									case R.id.nav_help:
										AppManager.showHelpDialog(EncounterActivity.this);
										return true;

									case R.id.nav_about:
										(new AboutPopup(EncounterActivity.this)).show(drawerLayout);
										return true;
								}

								// Unknown items are also reported as handled.
								return true;
							}
						});

				// Set up the navigation header
				View headerView = navigationView.getHeaderView(0);
				subheaderText = headerView.findViewById(R.id.subheader);
				headerText = headerView.findViewById(R.id.header);
				// When there is a status bar inset, the header grows by it on top of a 95 dp base.
				// For example, density 2.0 with a 48 px inset gives 48 + 190 = 238 px.
				int inset = AppManager.applyStatusBarPadding(this, headerView.findViewById(R.id.section_header));
				if(inset > 0)
					headerView.getLayoutParams().height = inset + (int)(getResources().getDisplayMetrics().density * 95.0f);

				// Restore the notes fragment if we are being recreated
				if (savedInstanceState != null)
				{
					notesFragment = getSupportFragmentManager().findFragmentById(R.id.notes_fragment);
					if (notesFragment != null)
					{
						notesFrame.setVisibility(View.VISIBLE);
						notesFrame.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								hideNotes();
							}
						});
					}
				}
			}
		}
		else
		{
			// No active encounter, close the activity
			setResult(RESULT_CANCELED);
			finish();

			return;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registered again on every resume so AppManager works against this activity.
		AppManager.setContext(this);

		// Get the active encounter
		Encounter encounter = AppManager.encounter;
		if(encounter != null)
		{

			// Each resume rebuilds the lists and pager, which picks up changes made in other
			// activities. It also restores the options button listener that is cleared before
			// SelectCombatantActivity launches.
			refresh();
		}
		else
		{
			// No active encounter, close the activity
			setResult(RESULT_CANCELED);
			finish();

			return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// Close the notes panel when the configuration changes
		super.onConfigurationChanged(config);
		// The notes panel is removed instead of being carried across the configuration change.
		hideNotes();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		Log.i("EncounterActivity", "onSaveInstanceState");
	}

	@Override public void onDestroy()
	{
		super.onDestroy();

		Log.i("EncounterActivity", "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_encounter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();

		// The drawer opens from the end edge, matching closeDrawer(Gravity.END) in the restart
		// handler.
		if (id == R.id.action_menu) {
			drawerLayout.openDrawer(Gravity.END);
			return true;
		} else if (id == R.id.action_notes) {
			// The encounter itself becomes the pending entry that the notes BookFragment opens.
			showNotes(AppManager.encounter);
			return true;
		} else if (id == R.id.action_compendium) {
			CompendiumActivity.currentEntry = null;
			AppManager.setInCompendium(true);
			Intent intent = new Intent(this, CompendiumActivity.class);
			intent.putExtra("PAGE", CompendiumActivity.Page.MAIN);
			startActivityForResult(intent, 100);
			return true;
		} else if (id == R.id.action_rules) {
			Intent intent = new Intent(this, RulesActivity.class);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results are only applied on RESULT_OK; the cleanup switch below runs for every result,
		// cancelled ones included.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				// 4000 is the code used when launching SelectCombatantActivity. Characters in
				// SelectCharacterActivity.selectedCharacters take priority over
				// AppManager.monster, and the character list is emptied once consumed.
				case 4000:
				{
					// If there are any selected characters, process those
					if (SelectCharacterActivity.selectedCharacters.size() > 0)
					{
						for (Monster character : SelectCharacterActivity.selectedCharacters)
							AppManager.encounter.combatants.add(new Combatant(character));

						SelectCharacterActivity.selectedCharacters.clear();
					}
					else if (AppManager.monster != null)
					{
						if (EditMonsterActivity.quantity > 1)
						{
							// Adds one copy per requested quantity and suffixes its label. For a
							// monster named Goblin with an empty label and quantity 3, NUMERIC
							// gives Goblin 1, Goblin 2, Goblin 3. ALPHABETICAL maps i + 65 to A,
							// B, C. Any other style leaves all copies with the same label.
							for (int i = 0; i < EditMonsterActivity.quantity; i++)
							{
								String appendage = "";
								if (EditMonsterActivity.numbering == EditMonsterActivity.LabelStyle.NUMERIC)
									appendage = " " + Integer.toString(i + 1);
								else if (EditMonsterActivity.numbering == EditMonsterActivity.LabelStyle.ALPHABETICAL)
									appendage = " " + Character.toString((char) (i + 65));

								Monster monster = new Monster(AppManager.monster);
								Combatant combatant = new Combatant(monster);
								// An empty label falls back to the name first, so the suffix
								// follows the name. A non-empty label keeps its text and gets the
								// suffix appended.
								if (monster.label.isEmpty())
									monster.label = monster.name;
								monster.label += appendage;
								AppManager.encounter.combatants.add(combatant);
							}
						}
						else
						{
							Monster monster = new Monster(AppManager.monster);
							if (monster.label.isEmpty())
								monster.label = monster.name;
							AppManager.encounter.combatants.add(new Combatant(monster));
						}

						// Clears the selection and resets the quantity to 1, so the next monster
						// added starts from a single copy.
						AppManager.setMonster(null);
						EditMonsterActivity.quantity = 1;
					}
					break;
				}

				case 6000:
				{
					// 6000 adds the chosen item to the encounter's treasure; a null item adds
					// nothing.
					if (AppManager.item != null)
					{
						// Add the selected item to the encounter
						AppManager.encounter.treasure.add(AppManager.item);
					}
					break;
				}

				case 8000:
				{
					// 8000 appends the chosen note to the encounter's notes.
					if (AppManager.note != null)
					{
						// Add the selected note to the encounter
						AppManager.encounter.notes.add(AppManager.note);
					}
					break;
				}
			}
		}

		// Clears the shared AppManager selection for each known request family, even after a
		// cancel, so a stale monster, item or note is not picked up by a later result.
		switch (requestCode)
		{
			case 100:
				AppManager.setInCompendium(false);
				break;

			case 6000:
			case 6001:
				AppManager.setItem(null);
				break;

			case 4000:
			case 4001:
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
		}

		// A successful result rebuilds everything with preserveList false, so any combatants added
		// above get rows and pager pages.
		if (resultCode == RESULT_OK)
		{
			// Reset campaign data in case anything changed
			AppManager.resetCampaign();
			refresh();
		}
	}

	/**
	 * Removes the notes fragment in a fresh transaction and forgets it. It does nothing when no
	 * notes panel is open.
	 */
	public void hideNotes()
	{
		if (notesFragment != null)
		{
			androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.remove(notesFragment);
			trans.commit();
			notesFrame.setVisibility(View.GONE);
			notesFragment = null;
		}
	}

	public void refresh()
	{
		refreshViews(false);
	}

	/**
	 * preserveList true only rebinds the existing rows. preserveList false hands both adapters the
	 * encounter's list and reloads them fully. The pager is rebuilt in both cases.
	 */
	public void refreshViews(boolean preserveList)
	{
		Encounter encounter = AppManager.encounter;
		if(encounter != null)
		{
			if(nameText != null)
				nameText.setText(encounter.name);
			if(subheaderText != null)
			{
				// The subheader shows the name of the encounter's parent Adventure or Campaign.
				// Any other parent, or null, hides it.
				if(AppManager.encounter.parent instanceof Adventure)
					subheaderText.setText(((Adventure)AppManager.encounter.parent).name);
				else if(AppManager.encounter.parent instanceof Campaign)
					subheaderText.setText(((Campaign)AppManager.encounter.parent).name);
				else
					subheaderText.setVisibility(View.GONE);
			}
			if(headerText != null)
				headerText.setText(AppManager.encounter.name);
			if (notesFragment != null)
			{
				if (notesFragment instanceof BookFragment)
					((BookFragment)notesFragment).bindContent();
				else if (notesFragment instanceof CombatantFragment)
					((CombatantFragment)notesFragment).refresh();
			}

			detailText.setText(AppManager.encounter.describe());
			// The options button is hidden once the encounter is COMPLETED. Before combat starts
			// it shows a tinted add icon; once started, it shows a dots icon tinted like the round
			// text.
			optionsButton.setVisibility((AppManager.encounter.state != EncounterState.COMPLETED) ? View.VISIBLE : View.GONE);
			optionsButton.setImageResource(AppManager.encounter.isStarted() ? R.drawable.ic_dots_vertical_white_24dp : R.drawable.ic_add_circle_white_24dp);
			ColorStateList colors = AppManager.encounter.isStarted() ? detailText.getTextColors() :
					getResources().getColorStateList(AppManager.getOption(AppManager.Option.DARK_MODE) ? R.color.editorAddButtonDark : R.color.editorAddButton);
			optionsButton.setImageTintList(colors);
			// Rebuilt on every refresh. During combat it opens a menu; in any other visible state
			// it goes straight to adding a combatant.
			optionsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View optionsButton)
				{
					if(AppManager.encounter.state == EncounterState.IN_PROGRESS)
					{
						ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
						// Menu ids are 2, 0 and 1 in display order; the switch below selects by
						// id, not by position.
						items.add(new ActionMenu.ActionMenuItem("Set Complete", R.drawable.ic_encounter_complete, 2));
						items.add(new ActionMenu.ActionMenuItem("Re-roll Initiatives", R.drawable.ic_replay_white_24dp, 0));
						items.add(new ActionMenu.ActionMenuItem("Add Combatant", R.drawable.ic_add_circle_white_24dp, 1));

						ActionMenu menu = new ActionMenu(EncounterActivity.this, items, new ActionMenu.ActionMenuListener()
						{
							@Override
							public void onItemSelected(ActionMenu.ActionMenuItem item) {
								boolean preserveList = true;
								switch (item.id) {
									case 0:
										// Re-rolling initiative keeps the encounter IN_PROGRESS.
										AppManager.encounter.setInitiativeRolled(true);
										AppManager.encounter.state = EncounterState.IN_PROGRESS;
										break;

									case 1:
										// The listener is cleared before launching so a second tap
										// cannot start the picker twice. The refresh in onResume
										// installs it again when this activity returns.
										optionsButton.setOnClickListener(null);
										Intent intent = new Intent(EncounterActivity.this, SelectCombatantActivity.class);
										intent.putExtra("ENCOUNTER", true);
										startActivityForResult(intent, 4000);
										return;

									case 2:
										// Completing only changes the button sections. COMPLETED
										// uses the same combat list as IN_PROGRESS, so no list
										// animation is needed; preserveList false then reloads the
										// rows.
										AppManager.encounter.state = EncounterState.COMPLETED;
										setSectionVisibility(AppManager.encounter.state);
										preserveList = false;
										break;

									default:
										return;
								}

								refreshViews(preserveList);
							}
						});
						menu.show(optionsButton);
					}
					else
					{
						optionsButton.setOnClickListener(null);
						Intent intent = new Intent(EncounterActivity.this, SelectCombatantActivity.class);
						intent.putExtra("ENCOUNTER", true);
						startActivityForResult(intent, 4000);
					}
				}
			});

			if (preserveList)
			{
				// Rebinds positions 0 to size-1 of the current data without replacing the lists,
				// so scroll position and drag state survive.
				setupAdapter.notifyItemRangeChanged(0, AppManager.encounter.combatants.size());
				combatantAdapter.notifyItemRangeChanged(0, AppManager.encounter.combatants.size());
			}
			else
			{
				setupAdapter.setCombatants(AppManager.encounter.combatants);
				combatantAdapter.setCombatants(AppManager.encounter.combatants);
			}

			// The current page is saved before the fragments are cleared and restored afterwards.
			// ViewPager clamps an index that is now too large, for example after combatants were
			// removed, to the last page.
			int index = pager.getCurrentItem();
			pagerAdapter.clearFragments(getSupportFragmentManager());
			// Each page receives its combatant position as the INDEX argument.
			for (int i = 0; i < AppManager.encounter.combatants.size(); i++)
			{
				Bundle args = new Bundle();
				args.putInt("INDEX", i);
				CombatantFragment fragment = new CombatantFragment();
				fragment.setArguments(args);
				pagerAdapter.addFragment(fragment);
			}
			// On tablets, add an extra fragment without an index at the end
			if (AppManager.isTablet())
			{
				// This page is given an empty Bundle with no INDEX, so on tablets getCount is one
				// more than the number of combatants.
				CombatantFragment fragment = new CombatantFragment();
				fragment.setArguments(new Bundle());
				pagerAdapter.addFragment(fragment);
			}
			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(index);
			// Keeps up to five pages on each side of the current one alive.
			pager.setOffscreenPageLimit(5);

			if (AppManager.isTrialLocked())
			{
				AdView adView = findViewById(R.id.adView);
				if (adView != null)
					adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
			}
		}
		else
		{
			// No active encounter, close the activity
			setResult(RESULT_CANCELED);
			finish();

			return;
		}
	}

	/**
	 * Updates the row and page for one combatant. The sender is skipped so a view does not refresh
	 * itself. The HP callback passes its listener object, which matches none of the checks, so all
	 * three views update.
	 */
	public void refreshItem(int index, Object sender)
	{
		if (!(sender instanceof CombatantFragment) && index >= 0 && index < pagerAdapter.getCount())
		{
			// The pager has its own bounds check, because on tablets its count includes the extra
			// page and so differs from the list size.
			CombatantFragment fragment = (CombatantFragment)pagerAdapter.getItem(index);
			if (fragment != null)
			{
				Bundle args = new Bundle();
				args.putInt("INDEX", index);
				fragment.setArguments(args);
				fragment.setCombatantIndex(index);
			}
		}

		if (!(sender instanceof SetupListAdapter))
			setupAdapter.notifyItemChanged(index);

		if (!(sender instanceof CombatantListAdapter))
			combatantAdapter.notifyItemChanged(index);
	}

	/**
	 * Exactly one section is visible for SETUP, READY or IN_PROGRESS; COMPLETED hides all three.
	 * INVISIBLE keeps their layout space so the slide animations keep their positions.
	 */
	public void setSectionVisibility(EncounterState state)
	{
		initiativeButtons.setVisibility((state == EncounterState.SETUP) ? View.VISIBLE : View.INVISIBLE);
		startButtons.setVisibility((state == EncounterState.READY) ? View.VISIBLE : View.INVISIBLE);
		combatButtons.setVisibility((state == EncounterState.IN_PROGRESS) ? View.VISIBLE : View.INVISIBLE);
	}

	public void setListVisibility(EncounterState state)
	{
		// IN_PROGRESS and COMPLETED show the combat list; SETUP and READY show the setup list.
		boolean combatMode = (state == EncounterState.IN_PROGRESS || state == EncounterState.COMPLETED);
		setupList.setVisibility(combatMode ? View.GONE : View.VISIBLE);
		combatantsList.setVisibility(combatMode ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// The Up button returns RESULT_OK and plays the reverse slide.
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Does back close the notes first?
		if (notesFragment != null)
		{
			hideNotes();
		}
		else
		{
			// Back reopens the sidebar first if it is hidden
			boolean sidebarVisible = (listLayout.getX() > -listLayout.getWidth());

			// On large screens in landscape, back always exits the activity
			boolean quickExit = AppManager.isTablet() && AppManager.isLandscape();

			// Back closes the notes first, then leaves when the sidebar is showing or on a tablet
			// in landscape; otherwise it only slides the sidebar back in.
			if (sidebarVisible || quickExit)
			{
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
			}
			else
				toggleSidebar();
		}
	}

	public void showNotes(Object pendingEntry)
	{
		// The notes fragment is added on the back stack with popup animations. Committing after
		// the activity's state is saved throws IllegalStateException, which is caught and only
		// printed here.
		try
		{
			BookFragment.pendingEntry = pendingEntry;
			notesFragment = new BookFragment();
			androidx.fragment.app.FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.setCustomAnimations(R.anim.popup_show, R.anim.popup_hide);
			trans.add(R.id.notes_fragment, notesFragment);
			trans.addToBackStack(null);
			trans.commit();
			notesFrame.setVisibility(View.VISIBLE);

			notesFrame.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideNotes();
				}
			});
		}
		catch (IllegalStateException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Maps each state to its button section; IN_PROGRESS and COMPLETED share combatButtons.
	 * setSectionVisibility(fromState) shows only the source while it slides out, and the end
	 * listener switches to toState before the target slides in.
	 */
	public void animateSections(final EncounterState fromState, final EncounterState toState)
	{
		ViewGroup source = null, target = null;
		switch(fromState)
		{
			case SETUP:
				source = initiativeButtons;
				break;
			case READY:
				source = startButtons;
				break;
			case IN_PROGRESS:
				source = combatButtons;
				break;
			case COMPLETED:
				source = combatButtons;
				break;
		}
		switch(toState)
		{
			case SETUP:
				target = initiativeButtons;
				break;
			case READY:
				target = startButtons;
				break;
			case IN_PROGRESS:
				target = combatButtons;
				break;
			case COMPLETED:
				target = combatButtons;
				break;
		}

		if (source == null || target == null)
			return;

		final ViewGroup sourceSection = source;
		final ViewGroup targetSection = target;
		final float screenWidth = getResources().getDisplayMetrics().widthPixels;
		setSectionVisibility(fromState);
		sourceSection.setVisibility(View.VISIBLE);
		// The source starts right-aligned and slides out over 200 ms. The target then slides in
		// over 200 ms to the same place. For example, with a 1080 px screen and a 600 px section,
		// x goes from 480 to 1080, then from 1080 back to 480.
		sourceSection.setX(screenWidth - sourceSection.getMeasuredWidth());

		// Slide the source section off the right edge, then slide the target section in
		sourceSection.animate()
				.x(screenWidth)
				.setDuration(200L)
				.setInterpolator(new AccelerateInterpolator())
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						setSectionVisibility(toState);
						targetSection.setX(screenWidth);
						targetSection.animate()
								.x(screenWidth - targetSection.getMeasuredWidth())
								.setDuration(200L)
								.setInterpolator(new DecelerateInterpolator())
								.setListener(null)
								.start();
					}
				})
				.start();
	}

	/**
	 * Only runs when a change crosses between the setup list and the combat list; SETUP to READY
	 * or IN_PROGRESS to COMPLETED return at once.
	 */
	public void animateLists(final EncounterState fromState, final EncounterState toState)
	{
		boolean fromCombat = (fromState == EncounterState.IN_PROGRESS || fromState == EncounterState.COMPLETED);
		boolean toCombat = (toState == EncounterState.IN_PROGRESS || toState == EncounterState.COMPLETED);
		if (fromCombat == toCombat)
			return;

		final View sourceList = fromCombat ? combatantsList : setupList;
		final View targetList = toCombat ? combatantsList : setupList;
		// The target starts its own width plus 16 dp to the left of x 0, so it begins fully
		// off-screen. At density 2 with a 500 px list, it starts at -532.
		final int offset = (int)(16.0f * getResources().getDisplayMetrics().density);
		setListVisibility(fromState);
		sourceList.setVisibility(View.VISIBLE);
		sourceList.setAlpha(1.0f);

		sourceList.animate()
				.alpha(0.0f)
				.setDuration(360L)
				.setInterpolator(new LinearInterpolator())
				.setListener(null)
				.start();
		targetList.setVisibility(View.VISIBLE);
		// Alpha is reset because this list may have been left at 0 when it faded out during an
		// earlier transition.
		targetList.setAlpha(1.0f);
		targetList.setX(-offset - targetList.getMeasuredWidth());
		targetList.animate()
				.x(0)
				.setDuration(400L)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						// Only at the end does the faded source become GONE and the target keep
						// its state visibility.
						setListVisibility(toState);
					}
				})
				.start();
	}

	public void toggleSidebar()
	{
		// An index of -1 toggles the sidebar without changing the pager page.
		toggleSidebarAt(-1);
	}

	public void toggleSidebarAt(final int index)
	{
		// The state is read before animating. A shown sidebar slides to -width, and a hidden one
		// slides back to 0. For example, with a 400 px list, a shown sidebar moves from 0 to -400
		// over 320 ms.
		final boolean visible = (listLayout.getX() > -listLayout.getWidth());
		float offset = visible ? -listLayout.getWidth() : 0;

		listLayout.animate()
				.x(offset)
				.setDuration(320L)
				.setInterpolator(new DecelerateInterpolator())
				.setUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						// On tablets the pager tracks the sidebar's right edge on every animation
						// frame, as in the layout set up in onCreate.
						if(AppManager.isTablet())
						{
							int offset = listLayout.getWidth();
							offset += listLayout.getX();
							pager.setX(offset);
						}
					}
				})
				.start();
		// The toggle button spins one full turn, in the direction of the slide.
		toggleButton.animate()
				.rotation(visible ? -360.0f : 360.0f)
				.setDuration(320L)
				.start();
		// Swap the toggle icon halfway through the rotation
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Swaps the icon at 160 ms, half of the 320 ms rotation.
				toggleButton.setImageResource(visible ? R.drawable.ic_view_sequential_white_24dp : R.drawable.ic_view_week_white_24dp);
			}
		}, 160L);

		// When given an index, the pager jumps straight to that page, without smooth scrolling.
		if(index >= 0)
			pager.setCurrentItem(index, false);
	}

	/**
	 * Rows for SETUP and READY. After setCombatants, this adapter holds the encounter's own list,
	 * so drag moves and deletions here change the encounter directly.
	 */
	public class SetupListAdapter extends RecyclerView.Adapter<SetupListAdapter.SetupViewHolder> implements ItemTouchAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<Combatant> combatants = new ArrayList<>();

		SetupListAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
			this.combatants = new ArrayList<>();
		}

		@Override
		public SetupListAdapter.SetupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = inflater.inflate(R.layout.item_combatant_setup, parent, false);
			return new SetupViewHolder(itemView);
		}

		public class SetupViewHolder extends RecyclerView.ViewHolder
		{
			public View root;
			public View frame;
			public View content;
			public View initiativeSection;
			public TextView nameText;
			public TextView detailText;
			public TextView initiativeText;
			public ImageView icon;
			public ImageView actionButton;

			SetupViewHolder(View itemView)
			{
				super(itemView);
				this.root = itemView;
				this.frame = itemView.findViewById(R.id.frame);
				this.content = root.findViewById(R.id.content);
				this.initiativeSection = root.findViewById(R.id.initiative_section);
				this.nameText = root.findViewById(R.id.name);
				this.detailText = root.findViewById(R.id.detail);
				this.initiativeText = root.findViewById(R.id.initiative);
				this.icon = root.findViewById(R.id.icon_right);
				this.actionButton = root.findViewById(R.id.button);
			}
		}

		@Override
		public void onBindViewHolder(SetupListAdapter.SetupViewHolder holder, int position)
		{
			// Bind the combatant at this position
			if (position >= 0 && position < combatants.size())
			{
				// The click listeners capture the Combatant and look up its index when clicked,
				// because rows can be dragged or re-sorted after binding.
				final Combatant combatant = combatants.get(position);
				Monster monster = combatant.creature;

				// Handle selecting the item
				if (AppManager.isTablet() && AppManager.isLandscape())
				{
					holder.frame.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							int index = combatants.indexOf(combatant);
							if (index >= 0 && index < combatants.size())
								pager.setCurrentItem(index, true);
						}
					});

					holder.content.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							int index = combatants.indexOf(combatant);
							if (index >= 0 && index < combatants.size())
								pager.setCurrentItem(index, true);
						}
					});
				}
				else
				{
					holder.frame.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							int index = combatants.indexOf(combatant);
							if (index >= 0 && index < combatants.size())
								toggleSidebarAt(index);
						}
					});
					holder.content.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							int index = combatants.indexOf(combatant);
							if (index >= 0 && index < combatants.size())
								toggleSidebarAt(index);
						}
					});
				}

				holder.nameText.setText(monster.label);
				holder.detailText.setText(monster.name);
				if (monster.portrait.getBitmap() != null)
				{
					holder.icon.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), monster.portrait.getBitmap()));
					holder.icon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.icon.setVisibility(View.GONE);
				}

				// Set up the initiative
				boolean showInitiative = (AppManager.encounter.state == EncounterState.SETUP);
				// An initiative of 989 is the case named uninitialized here; the prompt also shows
				// it as an empty field. The action button shows in SETUP and for such combatants.
				boolean uninitialized = (combatant.initiative == 989);
				holder.initiativeText.setText(combatant.formatInitiative(showInitiative));

				holder.initiativeSection.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility((uninitialized || showInitiative) ? View.VISIBLE : View.GONE);
				// In SETUP the button deletes after confirmation. In the other states, both the
				// section and the button open the initiative prompt.
				if (showInitiative)
				{
					holder.initiativeSection.setOnClickListener(null);
					holder.actionButton.setImageResource(R.drawable.ic_remove_circle_white_24dp);
					holder.actionButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							new AlertDialog.Builder(EncounterActivity.this)
									.setMessage("Are you sure you want to delete this combatant?")
									.setPositiveButton("Keep", null)
									.setNegativeButton("Delete", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialogInterface, int i)
										{
											// The index is looked up again because the list may
											// have changed while the dialog was open.
											int index = combatants.indexOf(combatant);
											if (index >= 0 && index < combatants.size())
											{
												combatants.remove(index);
												notifyItemRemoved(index);
											}
										}
									})
									.create().show();
						}
					});
				}
				else
				{
					holder.initiativeSection.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							promptInitiative(combatant);
						}
					});
					holder.actionButton.setImageResource(R.drawable.ic_roll);
					holder.actionButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							promptInitiative(combatant);
						}
					});
				}
			}
		}

		/**
		 * Asks for an initiative in a number dialog, prefilled unless it is 989. Set with empty
		 * text changes nothing. Either choice re-sorts the encounter and refreshes with
		 * preserveList false, so both lists and the pager follow the new order.
		 */
		protected void promptInitiative(final Combatant combatant)
		{
			View layout = LayoutInflater.from(EncounterActivity.this).inflate(R.layout.alert_input_number,null);
			final TextInputLayout label = layout.findViewById(R.id.input_layout);
			label.setHint("Initiative");
			final EditText input = layout.findViewById(R.id.input_number);
			input.setText(combatant.initiative != 989 ? combatant.initiative.toString() : "");
			input.requestFocus();

			new AlertDialog.Builder(EncounterActivity.this)
					.setTitle("Set Initiative")
					.setView(layout)
					.setPositiveButton("Set", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							String result = input.getText().toString();
							if (!result.isEmpty())
							{
								combatant.initiative = UiUtils.parseInt(result);
								AppManager.encounter.sortCombatants();
								refresh();
							}
						}
					})
					.setNeutralButton("Auto Roll", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// Auto Roll ignores any typed value. It rolls a d20 plus the
							// creature's initiative value, with the value written by formatSigned
							// after "1d20", and plays the roll sound.
							int initiative = combatant.creature.initiativeValue();
							String formula = "1d20" + UiUtils.formatSigned(initiative);
							DiceFormula.Request request = new DiceFormula.Request(formula);
							DiceFormula.Result result = DiceFormula.evaluateRoll(request);
							combatant.initiative = result.rollValue;
							AppManager.playRollSound();
							AppManager.encounter.sortCombatants();
							refresh();
						}
					})
					.create()
					.show();
		}

		@Override
		public int getItemCount()
		{
			return combatants.size();
		}

		/**
		 * Stores the given list itself, not a copy, so later changes to it show up on the next
		 * rebind.
		 */
		public void setCombatants(ArrayList<Combatant> list)
		{
			combatants = list;
			notifyDataSetChanged();
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition)
		{
			// Move the item in the list
			if (fromPosition < toPosition)
			{
				// Moves the item by adjacent swaps. For example, a move from 0 to 2 on [A, B, C]
				// gives [B, A, C] and then [B, C, A].
				for (int i = fromPosition; i < toPosition; i++)
					Collections.swap(combatants, i, i + 1);
			}
			else
			{
				for (int i = fromPosition; i > toPosition; i--)
					Collections.swap(combatants, i, i - 1);
			}
			notifyItemMoved(fromPosition, toPosition);

			// Refresh the moved items
			refreshItem(fromPosition, this);
			refreshItem(toPosition, this);

			return false;
		}

		/**
		 * Empty, because swiping is disabled below.
		 */
		@Override
		public void onItemDismiss(int position)
		{
		}

		@Override
		public boolean isLongPressDragEnabled()
		{
			return true;
		}

		@Override
		public boolean isSwipeEnabled()
		{
			return false;
		}
	}

	/**
	 * Rows for IN_PROGRESS and COMPLETED, showing hit points, AC and condition icons, with the
	 * current turn highlighted.
	 */
	public class CombatantListAdapter extends RecyclerView.Adapter<CombatantListAdapter.CombatantViewHolder> implements ItemTouchAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<Combatant> combatants = new ArrayList<>();
		private Context context;

		CombatantListAdapter(Context context)
		{
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.combatants = new ArrayList<>();
		}

		@Override
		public CombatantViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View itemView = inflater.inflate(R.layout.item_combatant, parent, false);
			return new CombatantViewHolder(itemView);
		}

		public class CombatantViewHolder extends RecyclerView.ViewHolder
		{
			public View root;
			public View frame;
			public View content;
			public ImageView icon;
			public TextView nameText;
			public TextView hpText;
			public TextView acText;
			public View hpBox;
			public View hpBar;
			public View currentHpBar;
			public ConditionListAdapter conditionsAdapter;
			public RecyclerView conditionsList;

			CombatantViewHolder(View itemView)
			{
				super(itemView);
				this.root = itemView;
				this.frame = itemView.findViewById(R.id.frame);
				this.content = root.findViewById(R.id.content);
				this.icon = root.findViewById(R.id.icon_right);
				this.nameText = root.findViewById(R.id.name);
				this.hpText = root.findViewById(R.id.hp);
				this.acText = root.findViewById(R.id.ac);
				this.hpBox = root.findViewById(R.id.hp_box);
				this.hpBar = root.findViewById(R.id.hp_bar);
				this.currentHpBar = root.findViewById(R.id.currentHP_bar);

				// Each row owns a horizontal condition strip with a fixed gap to the left of every
				// icon.
				this.conditionsAdapter = new ConditionListAdapter(context);
				this.conditionsList = itemView.findViewById(R.id.conditions_list);
				this.conditionsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
				this.conditionsList.setAdapter(conditionsAdapter);
				this.conditionsList.addItemDecoration(new RecyclerView.ItemDecoration()
				{
					@Override
					public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
					{
						super.getItemOffsets(outRect, view, parent, state);
						outRect.left = Math.round(context.getResources().getDimension(R.dimen.condition_horiz_gap));
					}
				});
			}
		}

		@Override
		public void onBindViewHolder(CombatantListAdapter.CombatantViewHolder holder, int position)
		{
			// Bind the combatant at this position
			if (position >= 0 && position < combatants.size())
			{
				final Combatant combatant = combatants.get(position);
				final Monster monster = combatant.creature;

				// Highlight the combatant whose turn it is
				int color;
				// The current turn uses the secondary color. Other rows resolve the theme's
				// combatantHeaderColor on each bind, falling back to 0 if the attribute is
				// missing.
				if(AppManager.encounter.currentIndex == position)
					color = getResources().getColor(R.color.secondary);
				else
				{
					int[] attrs = new int[] {R.attr.combatantHeaderColor};
					TypedArray ta = obtainStyledAttributes(attrs);
					color = ta.getColor(0, 0);
					ta.recycle();
				}

				holder.frame.setBackgroundColor(color);

				// Handle selecting the item
				if (AppManager.isTablet() && AppManager.isLandscape())
				{
					holder.frame.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							int index = combatants.indexOf(combatant);
							if (index >= 0 && index < combatants.size())
								pager.setCurrentItem(index, true);
						}
					});

					holder.content.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							int index = combatants.indexOf(combatant);
							if (index >= 0 && index < combatants.size())
								pager.setCurrentItem(index, true);
						}
					});
				}
				else
				{
					// Outside tablet landscape only the frame is clickable here, unlike the setup
					// list, which also listens on content.
					holder.frame.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							int index = combatants.indexOf(combatant);
							if (index >= 0 && index < combatants.size())
								toggleSidebarAt(index);
						}
					});
				}

				if (monster.portrait.getBitmap() != null)
				{
					holder.icon.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), monster.portrait.getBitmap()));
					holder.icon.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.icon.setVisibility(View.GONE);
				}

				holder.nameText.setText(monster.label);

				holder.hpText.setText("HP " + monster.hpText());

				// The bar shows currentHp / maxHp, clamped to 0..1 and scaled from the left edge.
				// For example, 15 of 40 gives 0.375 and negative HP gives 0. A maxHp of 0 or less
				// shows a full bar.
				float percent = 1.0f;
				if (monster.maxHp() > 0)
					percent = (float) monster.currentHp() / monster.maxHp();
				holder.currentHpBar.setScaleX(Math.min(Math.max(percent, 0.0f), 1.0f));
				holder.currentHpBar.setPivotX(0);

				holder.acText.setText("AC " + combatant.creature.armorClass.toString());

				// The strip is given the combatant's own conditions list.
				holder.conditionsAdapter.setConditions(combatant.conditions);

				holder.hpBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Opens the calculator in INPUT_HP mode for this monster. On a result, the
						// combatant is found again by identity and refreshed in the pager and both
						// lists before campaign data is reset.
						CalculatorDialog.showWithCallback(view, "HIT POINTS", CalculatorDialog.Mode.INPUT_HP, "", monster, new CalculatorDialog.ResultListener()
						{
							@Override
							public void onResult(DiceFormula.Result result, DiceFormula formula)
							{
								int index = combatants.indexOf(combatant);
								if (index >= 0 && index < combatants.size())
								{
									refreshItem(index, this);
									AppManager.resetCampaign();
								}
							}
						});
					}
				});
			}
		}

		@Override
		public int getItemCount()
		{
			return combatants.size();
		}

		public void setCombatants(ArrayList<Combatant> list)
		{
			combatants = list;
			notifyDataSetChanged();
		}

		@Override
		public boolean onItemMove(int fromPosition, int toPosition)
		{
			// Move the item in the list
			if (fromPosition < toPosition)
			{
				for (int i = fromPosition; i < toPosition; i++)
					Collections.swap(combatants, i, i + 1);
			}
			else
			{
				for (int i = fromPosition; i > toPosition; i--)
					Collections.swap(combatants, i, i - 1);
			}
			notifyItemMoved(fromPosition, toPosition);

			// Keep the current turn on the same combatant
			if (AppManager.encounter.currentIndex == fromPosition)
				AppManager.encounter.currentIndex = toPosition;
			else if (AppManager.encounter.currentIndex == toPosition)
				AppManager.encounter.currentIndex = fromPosition;

			// Refresh the moved items
			refreshItem(fromPosition, this);
			refreshItem(toPosition, this);

			return false;
		}

		@Override
		public void onItemDismiss(int position)
		{
		}

		@Override
		public boolean isLongPressDragEnabled()
		{
			return true;
		}

		@Override
		public boolean isSwipeEnabled()
		{
			return false;
		}

		/**
		 * Shows one icon per condition in a combatant row, backed by the list passed to
		 * setConditions.
		 */
		public class ConditionListAdapter extends RecyclerView.Adapter<ConditionListAdapter.ConditionViewHolder>
		{
			private LayoutInflater inflater;
			private ArrayList<Condition> conditions = new ArrayList<>();

			ConditionListAdapter(Context context)
			{
				this.inflater = LayoutInflater.from(context);
				this.conditions = new ArrayList<>();
			}

			@Override
			public ConditionListAdapter.ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View itemView = inflater.inflate(R.layout.item_condition_icon, parent, false);
				return new ConditionViewHolder(itemView);
			}

			public class ConditionViewHolder extends RecyclerView.ViewHolder
			{
				public ImageView icon;

				ConditionViewHolder(View itemView)
				{
					super(itemView);
					this.icon = itemView.findViewById(R.id.icon_right);
				}
			}

			@Override
			public void onBindViewHolder(ConditionListAdapter.ConditionViewHolder holder, int position)
			{
				// Show the icon of the condition at this position
				if (position >= 0 && position < conditions.size())
				{
					final Condition condition = conditions.get(position);

					// The icon comes from the condition's type.
					holder.icon.setImageResource(condition.type.getIconResource());
				}
			}

			@Override
			public int getItemCount()
			{
				return conditions.size();
			}

			public void setConditions(ArrayList<Condition> list)
			{
				conditions = list;
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Serves pages from its own fragment list instead of creating them in getItem, so refreshViews
	 * controls which fragments exist.
	 */
	public class CombatantPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
	{
		private final ArrayList<CombatantFragment> fragments = new ArrayList<>();

		public CombatantPagerAdapter(androidx.fragment.app.FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return fragments.size();
		}

		@Override
		public float getPageWidth(int position)
		{
			if (AppManager.isTablet())
			{
				// Use a fixed page width on tablets
				DisplayMetrics metrics = AppManager.getAppContext().getResources().getDisplayMetrics();
				float pageWidth = 336.0f;
				// Tablets use a fixed 336 dp page width as a fraction of the screen width. For
				// example, density 2 on a 2560 px wide screen gives 672 / 2560 = 0.2625.
				return pageWidth * metrics.density / metrics.widthPixels;
			}
			else
			{
				return 1.0f;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// The base class may return a fragment it already finds in the fragment manager rather
			// than the one from getItem. Storing it back makes refreshFragments and refreshItem
			// reach the fragment actually shown.
			CombatantFragment fragment = (CombatantFragment)super.instantiateItem(container, position);
			fragments.set(position, fragment);
			return fragment;
		}

		@Override
		public androidx.fragment.app.Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		public void addFragment(CombatantFragment fragment)
		{
			fragments.add(fragment);
		}

		public void refreshFragments()
		{
			// Calls refresh on every fragment in the list.
			for (CombatantFragment fragment : fragments)
				fragment.refresh();
		}

		public void clearFragments(androidx.fragment.app.FragmentManager fm)
		{
			// Remove the existing fragments from the fragment manager
			int size = fragments.size();
			if (size > 0)
			{
				androidx.fragment.app.FragmentTransaction trans = fm.beginTransaction();
				for (androidx.fragment.app.Fragment fragment : fragments)
					trans.remove(fragment);
				// commitNow removes the old fragments before new ones are instantiated. The base
				// class looks fragments up by a tag built from the position, so a fragment still
				// attached would be reused in place of the new one.
				trans.commitNow();
				fragments.clear();
			}
		}
	}
}
