/*
 * Builds the detail page for the entry held in CompendiumActivity.currentEntry, choosing an Item,
 * Monster or Spell layout by the entry's runtime type and falling back to a plain text layout
 * otherwise. onCreateView captures the context, inflates the layout into rootView and then calls
 * bindContent, which fills views through small helpers that hide any view whose text is empty.
 * Monster pages also get ability scores that roll on tap and offer advantage or disadvantage on
 * long press. They also get RecyclerView lists for saves, skills, traits, actions, reactions and
 * legendary actions, and one text header per spell level. bindContent does nothing until
 * onCreateView has set rootView.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Source;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;

public class CompendiumFragment extends androidx.fragment.app.Fragment {

    /**
     * Set in onCreateView before bindContent runs; the adapters, layout managers and
     * AdvantageLongClickListener (through fragment.context) all read it, so it stays null until
     * the view is created.
     */
    Context context = null;

    /**
     * Layout inflated by onCreateView; every lookup in bindContent goes through it, and
     * bindContent skips all work while it is null.
     */
    private View rootView = null;

    /**
     * Delegates to setTextOrHide, so an empty name hides the title view entirely.
     */
    private void setTitleText(View rootView, int id, String text) {
        setTextOrHide(rootView, id, text, R.font.mrs_eaves_sc);
    }


    /**
     * A null bitmap hides the image with GONE so it takes no space; a layout that lacks the id is
     * skipped without error.
     */
    private void setIconImage(View rootView, int id, Bitmap bitmap) {
        ImageView imageView = rootView.findViewById(id);
        if (imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }


    private void setItalicText(View rootView, int id, String text) {
        setTextOrHide(rootView, id, text, R.font.nexus_serif_tf_italic);
    }


    /**
     * Shows the score followed by the modifier in parentheses as formatted by
     * UiUtils.formatSigned, and wires the same view for rolling. The label is the ability's label
     * plus " Modifier", and it becomes the title of the roll.
     */
    private void setAbilityScore(View rootView, int id, final Monster monster, final Monster.Ability ability) {
        // Unlike the text helpers, there is no null check on this view, so the monster layout must
        // contain each ability id passed in.
        final View rollRoot = rootView.findViewById(id);
        final String label = ability.label() + " Modifier";
        final Integer score = monster.abilityScore(ability);
        final Integer modifier = monster.abilityModifier(ability);
        String text = score.toString() + " (" + UiUtils.formatSigned(modifier) + ")";
        setRegularText(rootView, id, text);
        rollRoot.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // label and modifier are captured when the page is bound, so a tap rolls with
                    // the values shown at that time.
                    RollDialog.rollNormal(v, label, modifier);
                }
            }
        );
        // Tap and long press share one view; the long-press listener returns true, so choosing
        // advantage does not also trigger the normal roll.
        rollRoot.setOnLongClickListener(new AdvantageLongClickListener(this, rollRoot, label, modifier));
    }

    /**
     * Same show-or-hide rule as setLabeledText, but the label is formatted with
     * UiUtils.formatSpacedLabel. text must not be null, since isEmpty is called on it.
     */
    private void setOptionalText(View rootView, int id, String label, String text) {
        TextView textView = rootView.findViewById(id);
        if (textView != null) {
            if (!text.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(UiUtils.formatSpacedLabel(label, text));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }


    private void setRegularText(View rootView, int id, String text) {
        setTextOrHide(rootView, id, text, R.font.nexus_serif_tf_regular);
    }


    /**
     * Central show-or-hide rule: non-empty text makes the view VISIBLE, and empty text makes it
     * GONE so the row collapses instead of leaving a gap. A null text throws, and a missing view
     * id is ignored.
     */
    private void setTextOrHide(View rootView, int id, String text, int fontId) {
        TextView textView = rootView.findViewById(id);
        if (textView != null) {
            if (!text.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(text);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Like setTextOrHide, but prefixes the value with its label through UiUtils.formatLabel.
     */
    private void setLabeledText(View rootView, int id, String label, String text) {
        TextView textView = rootView.findViewById(id);
        if (textView != null) {
            if (!text.isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(UiUtils.formatLabel(label, text));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        int layoutId = 0;
        // Captured before bindContent because the list adapters created there need it.
        context = getContext();
        // The entry comes from a static field on the activity rather than from the fragment's
        // arguments.
        final Source source = CompendiumActivity.currentEntry;
        if (source != null) {
            if (source instanceof Item) {
                layoutId = R.layout.fragment_compendium_item;
                rootView = inflater.inflate(layoutId, container, false);
            } else if (source instanceof Monster) {
                layoutId = R.layout.fragment_compendium_monster;
                rootView = inflater.inflate(layoutId, container, false);
            } else if (source instanceof Spell) {
                layoutId = R.layout.fragment_compendium_spell;
                rootView = inflater.inflate(layoutId, container, false);
            }
            // If the entry is none of the three types, rootView is still null here on a first
            // call, so bindContent returns at once and the fallback below supplies the layout.
            bindContent();
        }
        // Reached when there is no current entry or its type has no dedicated layout.
        if (rootView == null) {
            // Fall back to the plain text layout.
            layoutId = R.layout.fragment_compendium_text;
            rootView = inflater.inflate(layoutId, container, false);
        }
        return rootView;
    }

    /**
     * Re-reads CompendiumActivity.currentEntry on every call, so it can refresh the page after
     * onCreateView. The entry's type must match the layout already in rootView, because every id
     * is looked up there.
     */
    public void bindContent() {
        final Source source = CompendiumActivity.currentEntry;
        if (source != null && rootView != null) {
            if (source instanceof Item) {
                Item item = (Item)source;
                // A null thumbnail hides the icon through setIconImage.
                setIconImage(rootView, R.id.icon_right, item.image.getThumbnail());
                setTitleText(rootView, R.id.name, item.name);
                setItalicText(rootView, R.id.detail, item.getTypeLabel());
                // Only one of the weapon, armor or shield branches runs. Rows that belong to the
                // other categories are never touched, so they keep whatever visibility the item
                // layout gives them.
                if (item.type.isWeapon()) {
                    setLabeledText(rootView, R.id.damage, "Damage", DiceFormula.toDisplayString(item.getDamage()));
                    setLabeledText(rootView, R.id.weapon_property, "Property", UiUtils.capitalize(item.getPropertyDetails()));
                } else if (item.type.isArmor()) {
                    setLabeledText(rootView, R.id.ac, "Armor Class", item.armorClassText());
                    // The strength and stealth rows are only set when they apply; otherwise they
                    // are left as the layout defines them, not explicitly hidden.
                    if (item.strength > 0) {
                        setLabeledText(rootView, R.id.strength, "Strength", item.strength.toString());
                    }
                    if (item.stealth) {
                        setLabeledText(rootView, R.id.stealth, "Stealth", "Disadvantage" );
                    }
                } else if (item.type.isShield()) {
                    setLabeledText(rootView, R.id.ac, "Armor Class", item.armorClassText());
                }
                setLabeledText(rootView, R.id.value, "Cost", item.formatValue());
                setLabeledText(rootView, R.id.weight, "Weight", item.getWeightText());
                setRegularText(rootView, R.id.text, item.description);
            } else if (source instanceof Monster) {
                final Monster monster = (Monster)source;
                setIconImage(rootView, R.id.icon_right, monster.portrait.getThumbnail());
                setTitleText(rootView, R.id.name, monster.name);
                setItalicText(rootView, R.id.detail, monster.describeKindLine());
                setOptionalText(rootView, R.id.ac, "Armor Class", monster.armorClassText());
                setOptionalText(rootView, R.id.select_hp, "Hit Points", monster.hitDiceText());
                setOptionalText(rootView, R.id.speed, "Speed", monster.speed);
                String initiativeText = "";
                // An initiative equal to 989 leaves the text empty, which makes setOptionalText
                // hide the Initiative row.
                if (monster.initiative != 989) {
                    initiativeText = UiUtils.formatSigned(monster.initiative);
                }
                setOptionalText(rootView, R.id.init_bonus, "Initiative", initiativeText);
                setAbilityScore(rootView, R.id.ability_str, monster, Monster.Ability.STRENGTH);
                setAbilityScore(rootView, R.id.ability_dex, monster, Monster.Ability.DEXTERITY);
                setAbilityScore(rootView, R.id.ability_con, monster, Monster.Ability.CONSTITUTION);
                setAbilityScore(rootView, R.id.ability_int, monster, Monster.Ability.INTELLIGENCE);
                setAbilityScore(rootView, R.id.ability_wis, monster, Monster.Ability.WISDOM);
                setAbilityScore(rootView, R.id.ability_cha, monster, Monster.Ability.CHARISMA);
                setOptionalText(rootView, R.id.vulnerable, "Damage Vulnerabilities", monster.vulnerable);
                setOptionalText(rootView, R.id.resist, "Damage Resistances", monster.resist);
                setOptionalText(rootView, R.id.immune, "Damage Immunities", monster.immune);
                setOptionalText(rootView, R.id.conditionImmune, "Condition Immunities", monster.conditionImmune);
                setOptionalText(rootView, R.id.senses, "Senses", monster.passivePerceptionText());
                // An empty languages value is replaced by a dash, so this row is shown even when
                // there are no languages.
                setOptionalText(rootView, R.id.languages, "Languages", (monster.languages.isEmpty() ? "\u2014" : monster.languages)); // Em-dash U+2014 for "None".
                setOptionalText(rootView, R.id.cr, "Challenge", Monster.formatCrWithXp(monster.challengeRating));
                // Saves.
                rootView.findViewById(R.id.saves).setVisibility(monster.savingThrows.size() > 0 ? View.VISIBLE : View.GONE);
                // The plain-text saves view is always hidden; the saves are shown through the
                // RecyclerView below instead, and the whole section shows only when the monster
                // has at least one save.
                rootView.findViewById(R.id.saves_text).setVisibility(View.GONE);
                // Skills.
                rootView.findViewById(R.id.skills).setVisibility(monster.skills.size() > 0 ? View.VISIBLE : View.GONE);
                // As with saves, the plain-text skills view is always hidden in favour of the
                // skills list.
                rootView.findViewById(R.id.skills_text).setVisibility(View.GONE);
                // Traits.
                rootView.findViewById(R.id.traits).setVisibility(monster.traits.size() > 0 ? View.VISIBLE : View.GONE);
                // Actions
                rootView.findViewById(R.id.actions).setVisibility(monster.actions.size() > 0 ? View.VISIBLE : View.GONE);
                // Reactions.
                rootView.findViewById(R.id.reactions).setVisibility(monster.reactions.size() > 0 ? View.VISIBLE : View.GONE);
                // Legendary Actions.
                rootView.findViewById(R.id.legendary).setVisibility(monster.legendaryActions.size() > 0 ? View.VISIBLE : View.GONE);
                // Spellcasting.
                rootView.findViewById(R.id.spells).setVisibility(monster.spells.size() > 0 ? View.VISIBLE : View.GONE);
                // Description
                rootView.findViewById(R.id.description).setVisibility(monster.description.isEmpty() ? View.GONE : View.VISIBLE);

                // Saves list.
                RecyclerView saves_list = rootView.findViewById(R.id.saves_list);
                // A new layout manager and adapter are set on every bind. The saves are copied
                // into a fresh ArrayList<Object>, so later changes to monster.savingThrows only
                // appear after another bindContent call.
                saves_list.setLayoutManager(new LinearLayoutManager(context));
                saves_list.setAdapter(new CompendiumRollAdapter(context, new ArrayList<Object>(monster.savingThrows)));
                saves_list.setFocusable(false);
                // The count check stops a second gap decoration from being stacked on each rebind.
                // The decoration kept is the one from the first bind, and its size check reads the
                // savingThrows of the monster captured then.
                if (saves_list.getItemDecorationCount() == 0) {
                    saves_list.addItemDecoration(new RecyclerView.ItemDecoration(){
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            // Adds a gap below every row except the last: with 3 saves, positions
                            // 0 and 1 get the gap and position 2 does not.
                            if (parent.getChildAdapterPosition(view) < (monster.savingThrows.size() - 1)) {
                                // The dimension resource is in pixels as a float, and it is
                                // rounded to the whole-pixel offset that Rect needs.
                                outRect.bottom = Math.round(getResources().getDimension(R.dimen.compendium_roll_gap));
                            }
                        }});
                }

                // Skills list.
                RecyclerView skills_list = rootView.findViewById(R.id.skills_list);
                // Same setup as the saves list: new adapter over a copy of monster.skills, plus a
                // one-time gap decoration.
                skills_list.setLayoutManager(new LinearLayoutManager(context));
                skills_list.setAdapter(new CompendiumRollAdapter(context, new ArrayList<Object>(monster.skills)));
                skills_list.setFocusable(false);
                if (skills_list.getItemDecorationCount() == 0) {
                    skills_list.addItemDecoration(new RecyclerView.ItemDecoration(){
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            super.getItemOffsets(outRect, view, parent, state);
                            // Same last-row rule as for saves, counted against the skills list of
                            // the captured monster.
                            if (parent.getChildAdapterPosition(view) < (monster.skills.size() - 1)) {
                                outRect.bottom = Math.round(getResources().getDimension(R.dimen.compendium_roll_gap));
                            }
                        }});
                }

                // Traits list.
                RecyclerView traits_list = rootView.findViewById(R.id.traits_list);
                traits_list.setLayoutManager(new LinearLayoutManager(context));
                // Unlike saves and skills, traits and the following action lists are passed to
                // ActionListAdapter directly without copying, and they get no gap decoration.
                traits_list.setAdapter(new ActionListAdapter(context, monster.traits, true));
                traits_list.setFocusable(false);

                // Actions list.
                RecyclerView actions_list = rootView.findViewById(R.id.actions_list);
                actions_list.setLayoutManager(new LinearLayoutManager(context));
                actions_list.setAdapter(new ActionListAdapter(context, monster.actions, true));
                actions_list.setFocusable(false);

                // Reactions list.
                RecyclerView reactions_list = rootView.findViewById(R.id.reactions_list);
                reactions_list.setLayoutManager(new LinearLayoutManager(context));
                reactions_list.setAdapter(new ActionListAdapter(context, monster.reactions, true));
                reactions_list.setFocusable(false);

                // Legendary Actions list.
                RecyclerView legendary_list = rootView.findViewById(R.id.legendary_list);
                legendary_list.setLayoutManager(new LinearLayoutManager(context));
                legendary_list.setAdapter(new ActionListAdapter(context, monster.legendaryActions, true));
                legendary_list.setFocusable(false);

                // Spells
                final int[] spellHeaders = {R.id.header_0, R.id.header_1, R.id.header_2, R.id.header_3, R.id.header_4,
                        R.id.header_5, R.id.header_6, R.id.header_7, R.id.header_8, R.id.header_9};
                // Parallel to spellHeaders: index i in both arrays belongs to spell level i, with
                // 0 holding cantrips.
                final int[] spellsLists = {R.id.spells_list_0, R.id.spells_list_1, R.id.spells_list_2, R.id.spells_list_3, R.id.spells_list_4,
                        R.id.spells_list_5, R.id.spells_list_6, R.id.spells_list_7, R.id.spells_list_8, R.id.spells_list_9};
                // Ten buckets, one per level 0 to 9; each spell's level is passed through
                // UiUtils.clamp before it is used as an index.
                ArrayList<Spell>[] spells_by_level = new ArrayList[10];
                for (int i = 0; i < 10; i++) {
                    spells_by_level[i] = new ArrayList<Spell>();
                }
                for (Spell spell: monster.spells) {
                    spells_by_level[UiUtils.clamp(spell.level, 0, 10)].add(spell);
                }
                // For each level, the spell names are joined with ", " under a label. For example,
                // level 3 spells Fireball and Fly give the label UiUtils.ordinal(3) + " Level."
                // followed by "Fireball, Fly". A level with no spells hides its header.
                for (int i = 0; i < 10; i++) {
                    TextView header = rootView.findViewById(spellHeaders[i]);
                    RecyclerView list = rootView.findViewById(spellsLists[i]);
                    if (spells_by_level[i].size() > 0) {
                        StringBuilder spellNames = new StringBuilder();
                        for (Spell spell : spells_by_level[i]) {
                            if (spellNames.length() > 0) {
                                spellNames.append(", ");
                            }
                            spellNames.append(spell.name);
                        }
                        String label = "";
                        if (i == 0) {
                            label = "Cantrips.";
                        } else {
                            label = UiUtils.ordinal(i) + " Level.";
                        }
                        SpannableStringBuilder text = UiUtils.formatSpacedLabel(label, spellNames.toString());
                        // The colour span covers the whole text, label included, so the header
                        // reads in the bodyText colour; the typeface is reset to NORMAL just
                        // below.
                        text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bodyText)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        header.setTypeface(null, Typeface.NORMAL);
                        header.setText(text);
                        header.setVisibility(View.VISIBLE);
                    } else {
                        header.setVisibility(View.GONE);
                    }
                    // The per-level lists are hidden for every level, whether or not it has
                    // spells, so spells appear only as the comma-joined header text.
                    list.setVisibility(View.GONE);
                }

                // Environment.
                if (monster.environment != 0) {
                    rootView.findViewById(R.id.environment).setVisibility(View.VISIBLE);
                    setRegularText(rootView, R.id.environment_text, monster.environmentText());
                } else {
                    rootView.findViewById(R.id.environment).setVisibility(View.GONE);
                }
                // Description.
                if (!monster.description.isEmpty()) {
                    rootView.findViewById(R.id.description).setVisibility(View.VISIBLE);
                    setRegularText(rootView, R.id.text, monster.description);
                } else {
                    rootView.findViewById(R.id.description).setVisibility(View.GONE);
                }
            } else if (source instanceof Spell) {
                // Spell pages have no icon, and all of their rows use the labelled show-or-hide
                // rule, so a spell with no range, for example, simply has no Range row.
                Spell spell = (Spell)source;
                setTitleText(rootView, R.id.name, spell.name);
                setItalicText(rootView, R.id.detail, spell.levelAndSchool());
                setLabeledText(rootView, R.id.time, "Casting Time", spell.castingTime);
                setLabeledText(rootView, R.id.range, "Range", spell.range);
                setLabeledText(rootView, R.id.components, "Components", spell.componentsWithMaterial());
                setLabeledText(rootView, R.id.duration, "Duration", spell.duration);
                setRegularText(rootView, R.id.text, spell.text);
            }
        }
    }
}
