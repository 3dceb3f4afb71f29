/*
 * Fills a stat-block layout from a monster, an item or a spell. The monster path goes through
 * bindStatBlockFull, which bindStatBlock and the compendium wrappers reach. Each bind method
 * writes into views under rootView, which the constructor sets through attachView. Each also
 * stores the caller's Context in a field that the listeners and item decorations read later, so a
 * bind must run before those callbacks fire. The text setters hide a view whose text is empty, so
 * missing data collapses its row. Unless readOnly is set, the monster binding wires hit points,
 * ability scores, saves, skills and spell-slot headers to dialogs and menus; with readOnly set,
 * saves, skills and spells render as plain text.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Attack;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.ui.ActionListAdapter;
import com.belvatix.gamemaster5.ui.CompendiumListAdapter;
import com.belvatix.gamemaster5.ui.CompendiumRollAdapter;
import com.belvatix.gamemaster5.ui.RollDialog;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds only the root view and the last Context, so one instance can be rebound to different
 * monsters, items or spells.
 */
public class StatBlockBinder {
	private View rootView = null;
	/**
	 * Package-visible so AbilityLongClickListener can build its ActionMenu; it stays null until
	 * the first bind call.
	 */
	Context context = null;

	/**
	 * Only COMBAT is tested: it hides the portrait and uses the bare name, while COMPENDIUM and
	 * BOOK share the other branch.
	 */
	public enum DisplayMode { COMPENDIUM, BOOK, COMBAT }

	/**
	 * Fired after hit points are re-entered through the calculator, so the owner can react to the
	 * changed monster.
	 */
	public interface ContentChangeListener { void onContentChanged(); }

	/// Construct a StatBlockBinder for the given view.
	public StatBlockBinder(View rootView) { attachView(rootView); }

	public View getRootView() { return rootView; }

	/**
	 * Interactive binding, equivalent to bindStatBlockFull with readOnly false.
	 */
	public void bindStatBlock(Context context, Combatant combatant, Monster monster, DisplayMode displayMode,
							  ContentChangeListener changeListener, CompendiumListAdapter.OnItemClickListener onRollClickListener) {
		bindStatBlockFull(context, combatant, monster, displayMode, changeListener, onRollClickListener, false);
	}

	/**
	 * Binds sections in a fixed order: header texts, HP hook, ability scores, defence lines,
	 * challenge, section visibility, saves and skills, action lists, then spells by level. monster
	 * and its string fields must be non-null, because the setters call isEmpty on them.
	 */
	public void bindStatBlockFull(Context context, Combatant combatant, Monster monster, DisplayMode displayMode,
							  ContentChangeListener changeListener, CompendiumListAdapter.OnItemClickListener onRollClickListener,
							  boolean readOnly) {
		this.context = context;

		String statBlockName;

		// Outside combat, the portrait is shown when a bitmap exists and the name comes from
		// displayNameWithLabel.
		if(displayMode != DisplayMode.COMBAT) {
			Bitmap image = monster.portrait.getBitmap();
			// Toggles both the section and icon_right, so a missing bitmap collapses the whole
			// image area.
			getRootView().findViewById(R.id.image_section).setVisibility(image != null ? View.VISIBLE : View.GONE);
			setImageViewBitmap(R.id.icon_right, image);

			statBlockName = monster.displayNameWithLabel();
		} else {
			getRootView().findViewById(R.id.image_section).setVisibility(View.GONE);

			statBlockName = monster.name;
		}

		setText(R.id.name, statBlockName);
		setText(R.id.detail, monster.describeKindLine());
		setText(R.id.text, monster.description);
		setLabeledText(R.id.ac, "Armor Class", monster.armorClassText());
		setLabeledText(R.id.select_hp, "Hit Points", monster.hpText());
		setLabeledText(R.id.speed, "Speed", monster.speed);
		// An initiative of exactly 989 becomes an empty string, which setLabeledText turns into a
		// hidden row; any other value is shown through formatSigned.
		setLabeledText(R.id.init_bonus, "Initiative", monster.initiative != 989 ? UiUtils.formatSigned(monster.initiative) : "");

		if(!readOnly) {
			// The click listener keeps this binder so the HP row can be rewritten after the
			// calculator returns.
			rootView.findViewById(R.id.select_hp).setOnClickListener(new HitPointsClickListener(this, monster, changeListener));
		}

		bindAbilityScore(R.id.ability_str, monster, Monster.Ability.STRENGTH, readOnly);
		bindAbilityScore(R.id.ability_dex, monster, Monster.Ability.DEXTERITY, readOnly);
		bindAbilityScore(R.id.ability_con, monster, Monster.Ability.CONSTITUTION, readOnly);
		bindAbilityScore(R.id.ability_int, monster, Monster.Ability.INTELLIGENCE, readOnly);
		bindAbilityScore(R.id.ability_wis, monster, Monster.Ability.WISDOM, readOnly);
		bindAbilityScore(R.id.ability_cha, monster, Monster.Ability.CHARISMA, readOnly);

		setLabeledText(R.id.vulnerable, "Damage Vulnerabilities", monster.vulnerable);
		setLabeledText(R.id.resist, "Damage Resistances", monster.resist);
		setLabeledText(R.id.immune, "Damage Immunities", monster.immune);
		setLabeledText(R.id.conditionImmune, "Condition Immunities", monster.conditionImmune);
		setLabeledText(R.id.senses, "Senses", monster.passivePerceptionText());
		// An empty languages string shows an em dash instead of hiding the row.
		setLabeledText(R.id.languages, "Languages", !monster.languages.isEmpty() ? monster.languages : "—");

		{
			String cr;
			String caption;
			// nameOnly changes the caption to Character Level and formats the rating without its
			// XP part.
			if (monster.nameOnly) {
				cr = Monster.formatCr(monster.challengeRating);
				caption = "Character Level";
			} else {
				cr = Monster.formatCrWithXp(monster.challengeRating);
				caption = "Challenge";
			}
			setLabeledText(R.id.cr, caption, cr);
		}

		// Each section is hidden when its list is empty, but the adapters below are still attached
		// either way.
		rootView.findViewById(R.id.traits).setVisibility(monster.traits.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.actions).setVisibility(monster.actions.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.reactions).setVisibility(monster.reactions.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.legendary).setVisibility(monster.legendaryActions.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.spells).setVisibility(monster.spells.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.description).setVisibility(!monster.description.isEmpty() ? View.VISIBLE : View.GONE);

		// Saves section -- text block in read-only mode, or interactive roll list otherwise.
		View savesSection = rootView.findViewById(R.id.saves);
		// Read-only mode hides the interactive list and shows savesText() as one labelled line
		// instead.
		if(readOnly) {
			savesSection.setVisibility(View.GONE);
			rootView.findViewById(R.id.saves_text).setVisibility(monster.savingThrows.size() > 0 ? View.VISIBLE : View.GONE);
			setLabeledText(R.id.saves_text, "Saving Throws", monster.savesText());
		} else {
			savesSection.setVisibility(monster.savingThrows.size() > 0 ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.saves_text).setVisibility(View.GONE);
			RecyclerView savesList = rootView.findViewById(R.id.saves_list);
			savesList.setLayoutManager(new LinearLayoutManager(context));
			// The adapter receives a fresh ArrayList<Object> copy of savingThrows.
			savesList.setAdapter(new CompendiumRollAdapter(context, new ArrayList<Object>(monster.savingThrows)));
			savesList.setFocusable(false);
			// Decorations accumulate on a RecyclerView, so adding one only when none exists keeps
			// the gap from stacking each time the view is rebound.
			if(savesList.getItemDecorationCount() == 0) {
				savesList.addItemDecoration(new RecyclerView.ItemDecoration() {
					@Override
					public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
						super.getItemOffsets(outRect, view, parent, state);
						// Every row but the last gets a bottom gap; with three saves, positions 0
						// and 1 get it and position 2 does not.
						if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1) {
							// Reads the binder's context at layout time, so it uses whichever
							// Context the latest bind stored.
							outRect.bottom = Math.round(StatBlockBinder.this.context.getResources().getDimension(R.dimen.compendium_roll_gap));
						}
					}
				});
			}
		}

		// Skills section -- text block in read-only mode, or interactive roll list otherwise.
		View skillsSection = rootView.findViewById(R.id.skills);
		// Mirrors the saves section, using skills and skillsText().
		if(readOnly) {
			skillsSection.setVisibility(View.GONE);
			rootView.findViewById(R.id.skills_text).setVisibility(monster.skills.size() > 0 ? View.VISIBLE : View.GONE);
			setLabeledText(R.id.skills_text, "Skills", monster.skillsText());
		} else {
			skillsSection.setVisibility(monster.skills.size() > 0 ? View.VISIBLE : View.GONE);
			rootView.findViewById(R.id.skills_text).setVisibility(View.GONE);
			RecyclerView skillsList = rootView.findViewById(R.id.skills_list);
			skillsList.setLayoutManager(new LinearLayoutManager(context));
			skillsList.setAdapter(new CompendiumRollAdapter(context, new ArrayList<Object>(monster.skills)));
			skillsList.setFocusable(false);
			if(skillsList.getItemDecorationCount() == 0) {
				skillsList.addItemDecoration(new RecyclerView.ItemDecoration() {
					@Override
					public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
						super.getItemOffsets(outRect, view, parent, state);
						if (parent.getChildAdapterPosition(view) < parent.getAdapter().getItemCount() - 1) {
							outRect.bottom = Math.round(StatBlockBinder.this.context.getResources().getDimension(R.dimen.compendium_roll_gap));
						}
					}
				});
			}
		}

		// The four action lists get new adapters on every bind, each passed the readOnly flag.
		RecyclerView traitList = rootView.findViewById(R.id.traits_list);
		traitList.setLayoutManager(new LinearLayoutManager(context));
		traitList.setAdapter(new ActionListAdapter(context, monster.traits, readOnly));

		RecyclerView actionList = rootView.findViewById(R.id.actions_list);
		actionList.setLayoutManager(new LinearLayoutManager(context));
		actionList.setAdapter(new ActionListAdapter(context, monster.actions, readOnly));

		RecyclerView reactionList = rootView.findViewById(R.id.reactions_list);
		reactionList.setLayoutManager(new LinearLayoutManager(context));
		reactionList.setAdapter(new ActionListAdapter(context, monster.reactions, readOnly));

		RecyclerView legendaryList = rootView.findViewById(R.id.legendary_list);
		legendaryList.setLayoutManager(new LinearLayoutManager(context));
		legendaryList.setAdapter(new ActionListAdapter(context, monster.legendaryActions, readOnly));

		// Headers and lists are paired by index, and the index is the spell level, with 0 for
		// cantrips.
		int headeringIDs[] = { R.id.header_0, R.id.header_1, R.id.header_2, R.id.header_3, R.id.header_4, R.id.header_5,
				R.id.header_6, R.id.header_7, R.id.header_8, R.id.header_9 };
		int listIDs[] = { R.id.spells_list_0, R.id.spells_list_1, R.id.spells_list_2, R.id.spells_list_3, R.id.spells_list_4,
				R.id.spells_list_5, R.id.spells_list_6, R.id.spells_list_7, R.id.spells_list_8, R.id.spells_list_9 };
		ArrayList<Spell> leveledSpells[] = new ArrayList[10];
		for(int i = 0; i < leveledSpells.length; i++) {
			leveledSpells[i] = new ArrayList<Spell>();
		}
		// Spells keep their order within a level because each is appended as monster.spells is
		// walked.
		for(Spell spell : monster.spells) {
			leveledSpells[UiUtils.clamp(spell.level, 0, 10)].add(spell);
		}
		for(int i = 0; i < 10; i++) {
			TextView header = rootView.findViewById(headeringIDs[i]);
			RecyclerView list = rootView.findViewById(listIDs[i]);
			// A level with no spells hides both its header and its list.
			if(leveledSpells[i].size() > 0) {
				header.setVisibility(View.VISIBLE);
				if(readOnly) {
					// display spells as text
					StringBuilder spellNames = new StringBuilder();
					for(Spell spell : leveledSpells[i]) {
						if(spellNames.length() > 0) spellNames.append(", ");
						spellNames.append(spell.name);
					}
					// Level 0 is captioned Cantrips and every other level uses UiUtils.ordinal,
					// followed by the comma-joined spell names.
					SpannableStringBuilder headerText = UiUtils.formatSpacedLabel( i==0 ? "Cantrips." : UiUtils.ordinal(i) + " Level.", spellNames.toString());
					// Recolours the whole header, label included, to bodyText and resets the
					// typeface to normal so it reads as body text.
					headerText.setSpan(
							new ForegroundColorSpan(context.getResources().getColor(R.color.bodyText)),
							0, headerText.length(),
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					header.setTypeface(null, Typeface.NORMAL);
					header.setText(headerText);
					// The list stays hidden because the names are already in the header.
					list.setVisibility(View.GONE);
				} else {
					// display spells interactively
					if (monster.spellSlots[i] > 0) {
						// The level is stored in the tag and read back in onClick, because the
						// loop variable i changes and cannot be captured by the anonymous class.
						header.setTag(Integer.valueOf(i));
						header.setText(UiUtils.ordinal(i) + " Level (slot " + monster.spellSlotsCurrent[i] + "/" + monster.spellSlots[i] + ")");
						header.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final TextView textView = (TextView) view;
								final int level = (Integer) view.getTag();
								ArrayList<ActionMenu.ActionMenuItem> menuItems = new ArrayList<>();
								// Items appear only when the result would stay within 0 and the
								// maximum. At 2 of 3 all three show; at 3 of 3 only Decrease
								// shows; at 0 of 3 Increase and Reset show.
								if (monster.spellSlotsCurrent[level] < monster.spellSlots[level])
									menuItems.add(new ActionMenu.ActionMenuItem("Increase", R.drawable.ic_arrow_up_bold_circle_outline_white_24dp, 0));
								if (monster.spellSlotsCurrent[level] > 0)
									menuItems.add(new ActionMenu.ActionMenuItem("Decrease", R.drawable.ic_arrow_down_bold_circle_outline_white_24dp, 1));
								if (monster.spellSlotsCurrent[level] < monster.spellSlots[level])
									menuItems.add(new ActionMenu.ActionMenuItem("Reset", R.drawable.ic_replay_white_24dp, 2));
								ActionMenu actionMenu = new ActionMenu(StatBlockBinder.this.context, menuItems, new ActionMenu.ActionMenuListener() {
									@Override
									public void onItemSelected(ActionMenu.ActionMenuItem item) {
										// Increase and Decrease move the count by one, and Reset
										// restores it to spellSlots[level].
										if (item.id == 0) monster.spellSlotsCurrent[level]++;
										else if (item.id == 1) monster.spellSlotsCurrent[level]--;
										else if (item.id == 2) monster.spellSlotsCurrent[level] = monster.spellSlots[level];
										// Rebuilds the header in the same format as the initial
										// bind so the counter stays in step.
										textView.setText(UiUtils.ordinal(level) + " Level (slot " + monster.spellSlotsCurrent[level] + "/" + monster.spellSlots[level] + ")");
										AppManager.resetCampaign();
									}
								});
								actionMenu.show(view);
							}
						});
					}

					list.setVisibility(View.VISIBLE);
					list.setLayoutManager(new LinearLayoutManager(context));
					// Spells stay tappable through CompendiumListAdapter, which receives the
					// caller's onRollClickListener.
					list.setAdapter(new CompendiumListAdapter(context, leveledSpells[i], onRollClickListener));
				}
			} else {
				header.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A missing view is ignored. A null bitmap hides the ImageView without clearing its old
	 * bitmap; a non-null one is set and shown.
	 */
	public void setImageViewBitmap(int imageId, Bitmap image) {
		ImageView imageView = rootView.findViewById(imageId);
		if(imageView != null) {
			int visibility = (image != null) ? View.VISIBLE : View.GONE;
			if(image != null) {
				imageView.setImageBitmap(image);
			}
			imageView.setVisibility(visibility);
		}
	}

	/**
	 * Weapon, armour and shield types each add their own attribute rows, while weight, quantity
	 * and description are set for every item.
	 */
	public void bindItem(Context context, Item item) {
		this.context = context;
		// Picture?
		setImageViewBitmap(R.id.icon_right, item.image.getBitmap());

		// Basics
		setText(R.id.name, item.name);
		setText(R.id.detail, item.getTypeLabel());

		// Special attributes?
		if(item.type.isWeapon()) {
			String damageLabel = "";
			// Type ANY adds no suffix; any other type appends its label in lower case after the
			// dice formula.
			if(item.damageType != Attack.DamageType.ANY) damageLabel = " " + item.damageType.getLabel().toLowerCase();
			setAttributeText(R.id.damage, "Damage", DiceFormula.toDisplayString(item.getDamage()) + damageLabel);
			setAttributeText(R.id.weapon_property, "Property", UiUtils.capitalize(item.getPropertyDetails()));
		} else if(item.type.isArmor()) {
			setAttributeText(R.id.ac, "Armor Class", item.armorClassText());
			// strength is an Integer, so it must be non-null here; the row appears only for a
			// positive requirement.
			if(item.strength > 0) setAttributeText(R.id.strength, "Strength", item.strength.toString());
			if(item.stealth) setAttributeText(R.id.stealth, "Stealth", "Disadvantage");
		} else if(item.type.isShield()) {
			setAttributeText(R.id.ac, "Armor Class", item.armorClassText());
		}

		// Common settings
		setAttributeText(R.id.weight, "Weight", item.getWeightText());
		// Uses US grouping whatever the device locale, so 1500 shows as 1,500.
		setAttributeText(R.id.quantity, "Quantity", NumberFormat.getNumberInstance(Locale.US).format(item.quantity));

		// Description
		setText(R.id.text, item.description);
	}

	/**
	 * layoutID must name a TextView, because setText writes the score into the same view that
	 * receives the listeners. A score of 14 with modifier 2 shows as "14 (" + formatSigned(2) +
	 * ")".
	 */
	public void bindAbilityScore(int layoutID, Monster monster, Monster.Ability ability, boolean readOnly) {
		View abilityView = rootView.findViewById(layoutID);
		// The same label and modifier go to both the tap roll and the long-press menu.
		final String label = ability.label() + " Modifier";
		final Integer score = monster.abilityScore(ability);
		final Integer modifier = monster.abilityModifier(ability);
		setText(layoutID, score.toString() + " (" + UiUtils.formatSigned(modifier) + ")");
		if(!readOnly) {
			abilityView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					RollDialog.rollNormal(view, label, modifier);
				}
			});
			// abilityView is both the long-press target and the anchor where the menu and roll
			// dialog open.
			abilityView.setOnLongClickListener(new AbilityLongClickListener(this, abilityView, label, modifier));
		}
	}

	/**
	 * Compendium binding with rolls and menus wired, since readOnly is false.
	 */
	public void bindCompendium(Context context, Monster monster, ContentChangeListener changeListener, CompendiumListAdapter.OnItemClickListener onRollClickListener) {
		bindCompendiumFlagged(context, monster, changeListener, onRollClickListener, false);
	}

	/**
	 * Compendium entries have no combatant, so null is passed and the COMPENDIUM display mode
	 * applies.
	 */
	public void bindCompendiumFlagged(Context context, Monster monster, ContentChangeListener changeListener, CompendiumListAdapter.OnItemClickListener onRollClickListener, boolean readOnly) {
		bindStatBlockFull(context, null, monster, DisplayMode.COMPENDIUM, changeListener, onRollClickListener, readOnly);
	}

	/**
	 * A missing view is ignored and empty text hides it; text must be non-null. Unlike
	 * setAttributeText, it formats with formatSpacedLabel.
	 */
	public void setLabeledText(int textViewID, String label, String text) {
		TextView view = rootView.findViewById(textViewID);
		if(view != null) {
			if (!text.isEmpty()) {
				view.setVisibility(View.VISIBLE);
				view.setText(UiUtils.formatSpacedLabel(label, text));
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	public void bindSpell(Context context, Spell spell) {
		bindSpellDetail(context, spell, false);
	}

	/**
	 * The roll list is bound only in interactive mode; read-only mode hides the rolls section.
	 */
	public void bindSpellDetail(Context context, Spell spell, boolean readOnly) {
		this.context = context;
		setText(R.id.name, spell.name);
		setText(R.id.detail, spell.levelAndSchool());
		setAttributeText(R.id.time, "Casting Time", spell.castingTime);
		setAttributeText(R.id.range, "Range", spell.range);
		setAttributeText(R.id.components, "Components", spell.componentsWithMaterial());
		setAttributeText(R.id.duration, "Duration", spell.duration);
		setText(R.id.text, spell.text);
		if(!readOnly) {
			rootView.findViewById(R.id.rolls).setVisibility(spell.rolls.size() > 0 ? View.VISIBLE : View.GONE);
			RecyclerView rollList = rootView.findViewById(R.id.rolls_list);
			rollList.setLayoutManager(new LinearLayoutManager(context));
			rollList.setAdapter(new CompendiumRollAdapter(context, new ArrayList<Object>(spell.rolls)));
			if (rollList.getItemDecorationCount() == 0) {
				rollList.addItemDecoration(new RecyclerView.ItemDecoration() {
					@Override
					public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
						super.getItemOffsets(outRect, view, parent, state);
						// Adds a gap under every roll but the last; with two rolls, only position
						// 0 gets one.
						if (parent.getChildAdapterPosition(view) < spell.rolls.size() - 1) {
							outRect.bottom = Math.round(StatBlockBinder.this.context.getResources().getDimension(R.dimen.compendium_roll_gap));
						}
					}
				});
			}
		} else {
			rootView.findViewById(R.id.rolls).setVisibility(View.GONE);
		}
	}

	/**
	 * Plain text with no label; follows the same rules as setLabeledText for a missing view and
	 * empty text.
	 */
	public void setText(int textViewID, String text) {
		TextView view = rootView.findViewById(textViewID);
		if(view != null) {
			if (!text.isEmpty()) {
				view.setVisibility(View.VISIBLE);
				view.setText(text);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same hiding rules as setLabeledText, but formatted with UiUtils.formatLabel.
	 */
	public void setAttributeText(int textViewID, String label, String text) {
		TextView view = rootView.findViewById(textViewID);
		if(view != null) {
			if (!text.isEmpty()) {
				view.setVisibility(View.VISIBLE);
				view.setText(UiUtils.formatLabel(label, text));
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every later lookup goes through this view, so it must be non-null and contain the ids the
	 * bind methods use.
	 */
	public void attachView(View view) {
		rootView = view;
		rootView.setVisibility(View.VISIBLE);
	}
}
