/*
 * Robolectric tests that drive every editor the way a user would: tapping views, typing into edit
 * boxes, moving spinners, answering the latest dialog and pressing keys on the calculator popup,
 * then restarting the app to check what was stored. EditorScreens supplies the navigation helpers.
 * Its next override records which screen opened each child, so saveChain can walk a creature
 * editor back through scaler, list and categories. Screens must be closed innermost first: finish
 * saves a child and passes its result to its parent, and returnTo passes a result on without
 * saving. The shared state is the menu field, the parents map and the static pictures counter.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.model.Picture;
import com.belvatix.gamemaster5.model.Spell;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 30-38: every editor, reached from the main menu through the campaign editor (or the compendium). */
public class EditorJobsTest extends EditorScreens {

    @Test
    public void job30EditCampaign() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        // The gallery result is a content URI whose stream yields the PNG bytes; the editor is
        // expected to copy that image into the app's files directory, which savedImage checks
        // after the restart.
        pickPicture(edit, edit.findViewById(R.id.input_portrait));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.portrait).getVisibility());
        // The campaign has to be saved back to the menu before reopenCampaign, because
        // reopenCampaign restarts and fails unless exactly one campaign was stored.
        finish(edit, menu);

        Campaign campaign = reopenCampaign();
        assertEquals("Lost Mine", campaign.name);
        assertTrue(savedImage(campaign.portrait).exists());
        assertNotNull(campaign.portrait.getBitmap());
    }

    @Test
    public void job31EditAdventure() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity adventure = open(edit, R.id.add_adventure);
        text(adventure, R.id.input_name, "Cragmaw Hideout");
        pickPicture(adventure, adventure.findViewById(R.id.input_portrait));
        Activity builder = open(adventure, R.id.add_encounter);
        // Rolling fills the builder so Continue has an encounter to pass on; job32 counts the
        // rolled combatants rather than assuming a number.
        click(builder, R.id.button_roll);
        shadowOf(builder).clickMenuItem(R.id.action_continue);
        Activity encounter = next(builder);
        text(encounter, R.id.input_name, "Goblin Ambush");
        finish(encounter, builder);
        // The builder is never saved itself; returnTo hands whatever the builder returns straight
        // on to the adventure editor, which only then receives the encounter.
        returnTo(adventure, builder);
        Activity note = open(adventure, R.id.add_note);
        text(note, R.id.input_name, "Cave map");
        text(note, R.id.input_body, "Twin pools at the mouth.");
        finish(note, adventure);
        finish(adventure, edit);
        finish(edit, menu);

        // A fresh campaign holds one adventure, so index 0 is the one built above.
        Adventure saved = reopenCampaign().adventures.get(0);
        assertEquals("Cragmaw Hideout", saved.name);
        assertTrue(savedImage(saved.header).exists());
        assertEquals(1, saved.encounters.size());
        assertEquals("Goblin Ambush", saved.encounters.get(0).name);
        assertEquals("Cave map", saved.notes.get(0).name);
    }

    @Test
    public void job32EditEncounter() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity builder = open(edit, R.id.add_encounter);
        click(builder, R.id.button_roll);
        shadowOf(builder).clickMenuItem(R.id.action_continue);
        Activity encounter = next(builder);
        text(encounter, R.id.input_name, "Goblin Ambush");
        // The roll's combatant count varies, so every later size and label position is measured
        // from before.
        int before = AppManager.encounter.combatants.size();
        // Holds the enemy count and XP total read before any creature is added, for comparison
        // after each save.
        int[] shown = analysis(encounter);

        Activity monster = pickCreature(encounter, R.id.add_combatant, "Alphabetical", "Goblin");
        text(monster, R.id.input_quantity, "3");
        spinner(monster, R.id.input_suffix, 2);   // A, B, C
        saveChain(monster, encounter);
        // Quantity 3 yields three separate combatants, one per copy.
        assertEquals(before + 3, AppManager.encounter.combatants.size());
        int[] now = analysis(encounter);
        assertEquals(shown[0] + 3, now[0]);
        // Example: three goblins raise the enemy count by 3 and the XP total by 3 × 50 = 150, both
        // read back from the analysis text.
        assertEquals(shown[1] + 3 * 50, now[1]);   // a goblin is worth 50 XP
        Activity orcs = pickCreature(encounter, R.id.add_combatant, "Alphabetical", "Orc");
        text(orcs, R.id.input_quantity, "2");
        text(orcs, R.id.input_combatant_name, "");   // no label: each copy is named by its creature
        spinner(orcs, R.id.input_suffix, 1);         // 1, 2
        // The orcs are appended after the three goblins, so they sit at before + 3 and before + 4;
        // the second copy gets the numeric suffix 2.
        saveChain(orcs, encounter);
        finish(encounter, builder);
        returnTo(edit, builder);
        finish(edit, menu);

        Encounter saved = reopenCampaign().encounters.get(0);
        assertEquals("Goblin Ambush", saved.name);
        assertEquals(before + 5, saved.combatants.size());
        // Labels join the creature name and the suffix chosen in the spinner, so the first goblin
        // is Goblin A and the third, at before + 2, is Goblin C.
        assertEquals("Goblin A", saved.combatants.get(before).creature.label);
        assertEquals("Goblin C", saved.combatants.get(before + 2).creature.label);
        assertEquals("Orc 2", saved.combatants.get(before + 4).creature.label);
    }

    @Test
    public void job33EditCharacter() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity pc = open(edit, R.id.add_pc);
        text(pc, R.id.input_name, "Elora");
        text(pc, R.id.input_race_class, "Elf Wizard");
        text(pc, R.id.input_alignment, "Neutral Good");
        // Spinner position 2 is stored as 3 in challengeRating, since the level list starts at
        // level 1.
        spinner(pc, R.id.input_level, 2);
        text(pc, R.id.input_ac, "12");
        text(pc, R.id.input_hp, "18");
        text(pc, R.id.input_int, "17");
        text(pc, R.id.input_resist, "cold");
        text(pc, R.id.input_senses, "darkvision 60 ft.");
        text(pc, R.id.input_languages, "Common, Elvish");
        // Each slot field is stored at the index of its own spell level in spellSlots, so slot 1
        // goes to spellSlots[1] and slot 2 to spellSlots[2].
        text(pc, R.id.input_slot_1, "4");
        text(pc, R.id.input_slot_2, "2");
        // Opens the saving-throw picker, selects Intelligence and then enters 5 in the bonus
        // dialog that follows.
        choose(pc, R.id.add_save, "Intelligence", "5");
        choose(pc, R.id.add_skill, "Arcana", "7");
        Activity trait = open(pc, R.id.add_trait);
        text(trait, R.id.input_name, "Fey Ancestry");
        text(trait, R.id.input_body, "Advantage against being charmed.");
        finish(trait, pc);
        Activity reaction = open(pc, R.id.add_reaction);
        text(reaction, R.id.input_name, "Shield");
        text(reaction, R.id.input_body, "+5 AC until the next turn.");
        finish(reaction, pc);
        Activity classes = open(pc, R.id.add_spell);
        Activity spells = tapRow(classes, "Wizard");
        search(spells, "Magic Missile");
        // Any screen this tap starts is not used; the Select action is what opens the spell
        // editor.
        tapRow(spells, "Magic Missile");
        shadowOf(spells).clickMenuItem(R.id.action_select);
        Activity spell = next(spells);
        finish(spell, spells);
        // The spell travels back through the spell list and the class list before the character
        // editor receives it.
        returnTo(classes, spells);
        returnTo(pc, classes);
        pickPicture(pc, pc.findViewById(R.id.input_portrait));
        finish(pc, edit);

        // Edit it again: Copy to Compendium, then leave (saved without asking)
        Activity again = tapRow(edit, R.id.pcs_list, "Elora");
        // Copy to Compendium asks first, and the positive answer confirms it.
        shadowOf(again).clickMenuItem(R.id.action_copy);
        answer(AlertDialog.BUTTON_POSITIVE);
        again.onBackPressed();
        returnTo(edit, again);
        finish(edit, menu);

        // The test expects the new character at index 1, so a new campaign already holds one
        // player character ahead of this one.
        Monster saved = reopenCampaign().playerCharacters.get(1);
        assertEquals("Elora", saved.label);
        assertEquals("Elf Wizard", saved.name);
        assertEquals(3, saved.challengeRating.intValue());
        assertEquals(12, saved.armorClass.intValue());
        assertEquals(18, saved.hpMax.intValue());
        assertEquals(17, saved.abilityScores[Monster.Ability.INTELLIGENCE.ordinal()].intValue());
        assertEquals(5, saved.findSave(Monster.Ability.INTELLIGENCE).modifier.intValue());
        assertEquals(7, saved.findSkill(Monster.Skill.fromLabel("Arcana")).modifier.intValue());
        assertEquals("cold", saved.resist);
        assertEquals("Common, Elvish", saved.languages);
        assertEquals(4, saved.spellSlots[1].intValue());
        assertEquals(2, saved.spellSlots[2].intValue());
        assertEquals("Magic Missile", saved.spells.get(0).name);
        assertEquals("Fey Ancestry", saved.traits.get(0).name);
        assertEquals("Shield", saved.reactions.get(0).name);
        assertTrue(savedImage(saved.portrait).exists());
        // The compendium copy is looked up by the character's name combined with its label, the
        // form displayNameWithLabel produces.
        assertNotNull(AppManager.getDatabase().findMonsterByName(saved.displayNameWithLabel()));
    }

    @Test
    public void job34EditCreatureMoveToCampaign() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity adventure = open(edit, R.id.add_adventure);
        text(adventure, R.id.input_name, "Cragmaw Hideout");
        Activity npc = pickCreature(adventure, R.id.add_npc, "Alphabetical", "Goblin");
        Monster goblin = AppManager.getDatabase().findMonsterByName("Goblin");
        // The goblin must start with the forest bit set, otherwise clearing the forest box would
        // leave the environment unchanged.
        assertTrue(Monster.Terrain.FOREST.includes(goblin.environment));
        text(npc, R.id.input_combatant_name, "Yeemik");
        spinner(npc, R.id.input_cr, 5);   // CR 1
        ((CheckBox) npc.findViewById(R.id.input_env_forest)).setChecked(false);
        ((CheckBox) npc.findViewById(R.id.input_env_arctic)).setChecked(true);
        // Tapping the hit-dice field opens the calculator popup that keys and calculator operate
        // on.
        click(npc, R.id.input_hd);
        // A long press on delete clears the hit dice taken from the creature, so the keys below
        // build a fresh expression.
        assertTrue(calculator().findViewById(R.id.del).performLongClick());   // clears the creature's own hit dice
        keys(R.id.n3, R.id.d8, R.id.equals);
        assertEquals("3d8", AppManager.monster.hitDice);
        ((EditBoxText) npc.findViewById(R.id.input_hp)).iconButton.performClick();
        // Pressing the hit-point field's icon fills the field with a value derived from the hit
        // dice, read back here as text.
        int hp = Integer.parseInt(((EditBoxText) npc.findViewById(R.id.input_hp)).editText.getText().toString());
        // 3d8 can total as little as 3 × 1 = 3 and at most 3 × 8 = 24; the message shows the value
        // rolled if it falls outside.
        assertTrue("" + hp, hp >= 3 && hp <= 24);
        Activity legendary = open(npc, R.id.add_legendary);
        text(legendary, R.id.input_name, "Nimble Escape");
        text(legendary, R.id.input_body, "Disengage or Hide.");
        finish(legendary, npc);
        saveChain(npc, adventure);
        // The NPC is held by the adventure at this point; the transfer below moves it to the
        // campaign.
        assertEquals(1, AppManager.adventure.npcs.size());

        // Edit it again: Copy to Compendium and Move to Campaign
        Activity again = tapRow(adventure, R.id.npcs_list, "Yeemik");
        // Copy to Compendium, then Move to Campaign, each confirmed by its dialog's positive
        // button.
        shadowOf(again).clickMenuItem(R.id.action_copy);
        answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(again).clickMenuItem(R.id.action_transfer);
        answer(AlertDialog.BUTTON_POSITIVE);
        again.onBackPressed();
        returnTo(adventure, again);
        finish(adventure, edit);
        finish(edit, menu);

        Campaign campaign = reopenCampaign();
        // After the transfer the NPC sits only in the campaign list, so the adventure's list is
        // empty.
        assertTrue(campaign.adventures.get(0).npcs.isEmpty());
        Monster saved = campaign.npcs.get(0);
        assertEquals("Yeemik", saved.label);
        assertEquals(1, saved.challengeRating.intValue());
        // Expected mask: the goblin's environment with the forest bit cleared and the arctic bit
        // set, matching the two checkboxes changed earlier.
        assertEquals((goblin.environment & ~Monster.Terrain.FOREST.bit()) | Monster.Terrain.ARCTIC.bit(), saved.environment.intValue());
        assertEquals("3d8", saved.hitDice);
        assertEquals(hp, saved.hpMax.intValue());
        assertEquals("Nimble Escape", saved.legendaryActions.get(0).name);
        // Exactly one compendium copy exists under the label followed by the creature name, so the
        // copy did not run twice.
        assertEquals(1, count("Yeemik, Goblin"));   // an NPC's copy is named with its label
    }

    @Test
    public void job35EditActionWithRechargeAndAttack() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity pc = open(edit, R.id.add_pc);
        text(pc, R.id.input_name, "Brakka");
        text(pc, R.id.input_race_class, "Dragonborn Fighter");
        Activity action = open(pc, R.id.add_action);
        View charges = action.findViewById(R.id.input_charges);
        // The charges field stays hidden until a recharge type that uses charges is chosen.
        assertEquals(View.GONE, charges.getVisibility());
        text(action, R.id.input_name, "Breath Weapon");
        text(action, R.id.input_body, "15 ft. cone of fire.");
        spinner(action, R.id.input_recharge, 1);   // #/Day
        assertEquals(View.VISIBLE, charges.getVisibility());
        text(action, R.id.input_charges, "2");
        Activity attack = open(action, R.id.add_attack);
        text(attack, R.id.input_name, "Fire");
        text(attack, R.id.input_attack, "4");
        click(attack, R.id.input_damage);
        // The keys spell 2d6+1, and the calculator's text becomes the attack's damage string.
        keys(R.id.n2, R.id.d6, R.id.op_add, R.id.n1, R.id.equals);
        finish(attack, action);
        finish(action, pc);
        finish(pc, edit);
        finish(edit, menu);

        // As in job33, the new character is expected at index 1 of the campaign's list.
        Monster.Action saved = reopenCampaign().playerCharacters.get(1).actions.get(0);
        assertEquals("Breath Weapon", saved.name);
        assertEquals(Monster.RechargeType.DAILY, saved.recharge);
        assertEquals(2, saved.charges.intValue());
        assertEquals("Fire", saved.attacks.get(0).name);
        assertEquals(4, saved.attacks.get(0).bonus.intValue());
        assertEquals("2d6+1", saved.attacks.get(0).damage);
    }

    @Test
    public void job36EditItemAddedToCompendium() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity categories = open(edit, R.id.add_treasure);
        click(categories, R.id.button_add);
        Activity item = next(categories);
        text(item, R.id.input_name, "Moonblade");
        // The category spinner's positions follow the ItemType order, so the ordinal selects the
        // entry; choosing a melee weapon shows the weapon fields and hides the armour ones.
        spinner(item, R.id.input_category, Item.ItemType.WEAPON_MELEE.ordinal());
        assertEquals(View.VISIBLE, item.findViewById(R.id.layout_weapon).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.layout_armor).getVisibility());
        spinner(item, R.id.input_damage1H, 7);   // 1d8
        spinner(item, R.id.input_damage2H, 8);   // 1d10
        text(item, R.id.input_range, "5");
        click(item, R.id.input_property);
        // Tapping the property field opens a multi-choice dialog, and its rows follow
        // WeaponProperty order.
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        choose(properties, Item.WeaponProperty.FINESSE.ordinal());
        choose(properties, Item.WeaponProperty.VERSATILE.ordinal());
        answer(AlertDialog.BUTTON_POSITIVE);
        ((CheckBox) item.findViewById(R.id.input_magical)).setChecked(true);
        finish(item, categories);
        returnTo(edit, categories);

        // Armour fields: a shield's AC, then armour with a strength need and stealth disadvantage
        categories = open(edit, R.id.add_treasure);
        click(categories, R.id.button_add);
        item = next(categories);
        text(item, R.id.input_name, "Dwarven Plate");
        spinner(item, R.id.input_category, Item.ItemType.ARMOR_HEAVY.ordinal());
        assertEquals(View.VISIBLE, item.findViewById(R.id.layout_armor).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.layout_weapon).getVisibility());
        // AC and strength spinners begin at 0, so positions 20 and 15 are stored as the values 20
        // and 15.
        spinner(item, R.id.input_ac, 20);
        spinner(item, R.id.input_strength, 15);
        ((CheckBox) item.findViewById(R.id.input_stealth)).setChecked(true);
        finish(item, categories);
        returnTo(edit, categories);
        finish(edit, menu);

        Campaign campaign = reopenCampaign();
        // Items are stored in the order they were saved: the weapon first, then the plate.
        Item blade = campaign.items.get(0);
        assertEquals("Moonblade", blade.name);
        assertEquals(Item.ItemType.WEAPON_MELEE, blade.type);
        assertEquals("1d8", blade.oneHandDamage);
        assertEquals("1d10", blade.twoHandDamage);
        assertEquals(5, blade.range.intValue());
        assertTrue(Item.WeaponProperty.FINESSE.has(blade.weaponProperties));
        assertTrue(Item.WeaponProperty.VERSATILE.has(blade.weaponProperties));
        // Only the two tapped properties are set, so HEAVY stays clear.
        assertFalse(Item.WeaponProperty.HEAVY.has(blade.weaponProperties));
        assertTrue(blade.magical);
        Item plate = campaign.items.get(1);
        assertEquals(20, plate.armorClass.intValue());
        assertEquals(15, plate.strength.intValue());
        assertTrue(plate.stealth);
        // Items made from the campaign editor are also added to the compendium's item list.
        assertNotNull(find(AppManager.getDatabase().items, "Moonblade"));
        assertNotNull(find(AppManager.getDatabase().items, "Dwarven Plate"));
    }

    @Test
    public void job37EditSpellWithClasses() throws Exception {
        // The compendium is reached directly from the menu, so no campaign is created in this
        // test.
        menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_compendium);
        Activity compendium = next(menu);
        click(compendium, R.id.button_add);
        // The add button shows a popup action list, and the spell editor opens from its "Add
        // Spell" entry.
        chooseAction("Add Spell");
        Activity spell = next(compendium);
        text(spell, R.id.input_name, "Frost Lance");
        text(spell, R.id.input_body, "A lance of ice strikes one creature.");
        spinner(spell, R.id.input_level, 2);
        ((CheckBox) spell.findViewById(R.id.input_v)).setChecked(true);
        click(spell, R.id.add_class);
        AlertDialog classes = ShadowAlertDialog.getLatestAlertDialog();
        // The class dialog lists tags in getSortedTags order, so the index of Wizard in that list
        // is the row to tap.
        choose(classes, AppManager.getDatabase().getSortedTags().indexOf("Wizard"));
        answer(AlertDialog.BUTTON_POSITIVE);
        click(spell, R.id.add_class);
        // The neutral button opens a second dialog that asks for a new class name.
        answer(AlertDialog.BUTTON_NEUTRAL);   // Create New
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.input_text)).setText("Runesmith");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Tapping the roll box opens the calculator; 3d6 becomes the spell's first roll.
        click(spell, R.id.add_roll);
        keys(R.id.n3, R.id.d6, R.id.equals);
        finish(spell, compendium);

        // Spells saved from the compendium are kept in the database, so they are searched by name
        // after the restart.
        restart();
        Spell saved = null;
        for (Spell s : AppManager.getDatabase().spells) if (s.name.equals("Frost Lance")) saved = s;
        assertNotNull(saved);
        assertEquals(2, saved.level.intValue());
        assertTrue(saved.hasVerbal);
        assertTrue(saved.classList.contains("Wizard"));
        assertTrue(saved.classList.contains("Runesmith"));
        assertEquals("3d6", saved.rolls.get(0));
        // A class created while editing becomes a database tag, not only an entry in the spell's
        // class list.
        assertTrue(AppManager.getDatabase().getSortedTags().contains("Runesmith"));
    }

    @Test
    public void job38EditNoteWithPictures() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity note = open(edit, R.id.add_note);
        text(note, R.id.input_name, "Handout");
        text(note, R.id.input_body, "A map of Phandalin.");
        ((CheckBox) note.findViewById(R.id.input_archive)).setChecked(true);
        RecyclerView pictures = note.findViewById(R.id.pictures_list);
        // Row 0 starts as the empty add cell; after one picture it moves to row 1, so the second
        // pick taps row 1.
        pickPicture(note, row(pictures, 0));
        pickPicture(note, row(pictures, 1));
        assertEquals(3, pictures.getAdapter().getItemCount());   // two pictures and the empty "add" cell
        // Kept so the test can prove below that the deleted picture was the first one added.
        Picture first = AppManager.note.pictures.get(0);
        // A long press on a picture offers a dialog whose negative button deletes it.
        assertTrue(row(pictures, 0).performLongClick());
        answer(AlertDialog.BUTTON_NEGATIVE);   // Delete
        assertEquals(1, AppManager.note.pictures.size());
        finish(note, edit);
        finish(edit, menu);

        Note saved = reopenCampaign().notes.get(0);
        assertEquals("Handout", saved.name);
        assertEquals("A map of Phandalin.", saved.text);
        assertTrue(saved.archived);
        assertEquals(1, saved.pictures.size());
        // The surviving picture has a different imageId, so the long press removed the first
        // picture, not the second.
        assertFalse(saved.pictures.get(0).imageId.equals(first.imageId));
        assertNotNull(saved.pictures.get(0).getBitmap());
    }

    @Test
    public void emptyNameRefusedAndCreateAsksBeforeDiscard() throws Exception {
        // An empty title is accepted by newCampaign itself; only Save refuses it.
        Activity edit = newCampaign("");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please fill in the campaign's title", shadowOf(refused).getMessage().toString());
        // A refused save keeps the editor open, which is why finish asserts isFinishing.
        assertFalse(edit.isFinishing());

        text(edit, R.id.input_name, "Lost Mine");
        Activity note = open(edit, R.id.add_note);
        text(note, R.id.input_body, "No title yet.");
        shadowOf(note).clickMenuItem(R.id.action_save);
        assertEquals("Please fill in the note's title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(note.isFinishing());
        note.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to discard this note?", shadowOf(ask).getMessage().toString());
        // Here the positive button keeps editing, so the note stays open and back must be pressed
        // again.
        answer(AlertDialog.BUTTON_POSITIVE);   // Keep Editing
        assertFalse(note.isFinishing());
        note.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);   // Discard
        assertTrue(note.isFinishing());
        returnTo(edit, note);
        // A discarded note never reaches the campaign.
        assertTrue(AppManager.campaign.notes.isEmpty());
    }
}

/** Navigation through the editors and pickers as a user goes, shared by EditorJobsTest and PickerJobsTest. */
abstract class EditorScreens extends AppTest {

    /**
     * The main menu screen, set by newCampaign or by job37; editors return their results to it.
     */
    protected Activity menu;

    /** The encounter editor's analysis line: enemies and XP, with the difficulty shown. */
    static int[] analysis(Activity encounter) {
        // Reads the text of the encounter editor's analysis box as shown.
        String text = ((EditBoxText) encounter.findViewById(R.id.input_analysis)).editText.getText().toString();
        // The whole text must match; for example "4 enemies, 1,200 XP, Difficulty: Hard" gives
        // group 1 = 4 and group 3 = 1,200.
        Matcher m = Pattern.compile("(\\d+) enem(y|ies), ([\\d,]+) XP, Difficulty: (Easy|Medium|Hard|Deadly)").matcher(text);
        assertTrue(text, m.matches());
        // Commas are stripped before parsing, so 1,200 becomes 1200 and the result is {4, 1200}.
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(3).replace(",", ""))};
    }

    /** Main menu FAB -> the new campaign's editor, its name typed in. */
    Activity newCampaign(String name) throws Exception {
        // Also stores the menu so the campaign editor can later be finished back into it.
        menu = start();
        click(menu, R.id.button_add);
        Activity edit = next(menu);
        text(edit, R.id.input_name, name);
        return edit;
    }

    /** Taps an add box (or any control) that starts another screen, and opens it. */
    Activity open(Activity from, int id) throws Exception {
        // The click must start an activity, which next then opens and records as a child of from.
        click(from, id);
        return next(from);
    }

    /** Saves an editor and hands its result to the screen that opened it. */
    static void finish(Activity editor, Activity parent) {
        // Saving runs through the options menu; idle lets the save and any validation dialog
        // happen before the check.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        // Fails if the editor refused to save, for example on an empty title.
        assertTrue(editor.isFinishing());
        returnTo(parent, editor);
    }

    /** add box -> SelectCombatant -> category -> SelectMonster (search) -> the scaler -> EditMonsterActivity. */
    Activity pickCreature(Activity from, int addId, String category, String name) throws Exception {
        // Each step opens through next, so the parents map records the whole chain that saveChain
        // later walks back.
        Activity categories = open(from, addId);
        Activity monsters = tapRow(categories, category);
        search(monsters, name);
        Activity scaler = tapRow(monsters, name);
        shadowOf(scaler).clickMenuItem(R.id.action_continue);
        return next(scaler);
    }

    /** Saves the creature editor and hands the result back through scaler, list and categories. */
    void saveChain(Activity monster, Activity owner) {
        // All three parents are looked up before anything closes; the map holds them only because
        // pickCreature opened each screen through next.
        Activity scaler = parentOf(monster), monsters = parentOf(scaler), categories = parentOf(monsters);
        finish(monster, scaler);
        returnTo(monsters, scaler);
        returnTo(categories, monsters);
        returnTo(owner, categories);
    }

    /**
     * Maps each screen opened through next to the screen that opened it; entries are never
     * removed.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();

    /** Opens what {@code from} started last (covered as on Android), and remembers which screen opened it. */
    @Override
    protected Activity next(Activity from) throws ClassNotFoundException {
        // The superclass opens the activity; the override only adds the record of its opener.
        Activity child = super.next(from);
        parents.put(child, from);
        return child;
    }

    /**
     * Returns null for a screen not opened through next.
     */
    Activity parentOf(Activity child) {
        return parents.get(child);
    }

    /**
     * The id must belong to an EditBoxText; another view type fails the cast.
     */
    static void text(Activity activity, int id, String value) {
        ((EditBoxText) activity.findViewById(id)).editText.setText(value);
    }

    /**
     * The id must belong to an EditBoxSpinner.
     */
    static void spinner(Activity activity, int id, int position) {
        ((EditBoxSpinner) activity.findViewById(id)).spinner.setSelection(position);
        // Idling lets selection listeners run, which is what shows or hides fields such as charges
        // or the weapon and armour layouts.
        idle();
    }

    /**
     * The screen must have a view with id search that is an EditText.
     */
    static void search(Activity list, String text) {
        ((EditText) list.findViewById(R.id.search)).setText(text);
        // Idling lets the filtered list refresh before tapRow scans its rows.
        idle();
    }

    /** An add box whose picker lists choices; then the bonus dialog for the one chosen. */
    static void choose(Activity activity, int addId, String label, String bonus) {
        // Every entry whose text equals the label gets tapped; if none matches, the dialog is
        // confirmed with nothing chosen.
        click(activity, addId);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
            if (label.equals(picker.getListView().getAdapter().getItem(i))) choose(picker, i);
        }
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming the choice opens a second dialog whose number field takes the bonus.
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.input_number)).setText(bonus);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** Taps entry i of a dialog's list. */
    static void choose(AlertDialog dialog, int i) {
        // Builds row i's view and passes it to performItemClick, which also toggles entries in
        // multi-choice lists.
        ListView list = dialog.getListView();
        // The view, position and id are those the list itself would pass for a real tap on row i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        idle();
    }

    static void answer(int which) {
        // Acts only on the latest dialog, so callers answer dialogs in the order they appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * The calculator is taken to be the application's most recent popup window.
     */
    static View calculator() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Presses keys on the calculator popup shown last. */
    static void keys(int... ids) {
        // Each key press targets the newest popup; idle runs once after the whole sequence.
        for (int id : ids) calculator().findViewById(id).performClick();
        idle();
    }

    /**
     * Scans the action list popup for an entry whose title matches exactly; fails with an
     * AssertionError if none does.
     */
    static void chooseAction(String title) {
        ViewGroup list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.action_menu_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View entry = list.getChildAt(i);
            if (title.equals(((TextView) entry.findViewById(R.id.action_menu_title)).getText().toString())) {
                entry.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * Image bytes handed back for every picture pick.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");
    /**
     * Counts picks so each gets its own content URI; it is static and never reset, so numbers keep
     * rising across tests.
     */
    static int pictures = 0;

    /** Taps a picture box; the gallery hands back a small PNG. */
    static void pickPicture(Activity activity, View box) {
        // The tap must start a gallery pick intent aimed at the external images collection, which
        // is checked next.
        box.performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());   // the user's own pictures
        // The picking screen is covered as it would be while the gallery is in front, before the
        // result comes back.
        cover(activity);
        // Pre-incremented, so the first pick uses id 1 and later picks never reuse one.
        Uri uri = Uri.parse("content://media/external/images/media/" + (++pictures));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PNG));
        // The result carries the URI just registered, so the editor reads the PNG bytes from it.
        returnTo(activity, pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static File savedImage(Picture picture) {
        // Example: imageId 7 maps to saveImage7.png in the app's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveImage" + picture.imageId + ".png");
    }

    /** The row of a RecyclerView at position i, laid out as on screen. */
    static View row(RecyclerView list, int i) {
        // Idling for 100 ms lets the RecyclerView lay out before its holders are looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Returns null for a row that is not laid out, which the assertion reports by index.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, holder);
        return holder.itemView;
    }

    /** Taps the row of the screen's list showing {@code title}, and opens what it starts. */
    Activity tapRow(Activity activity, String title) throws Exception {
        // Uses the screen's list with id list.
        return tapRow(activity, R.id.list, title);
    }

    Activity tapRow(Activity activity, int listId, String title) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each position first ensures its row is laid out before row looks it up.
            list.scrollToPosition(i);
            View row = row(list, i);
            if (shows(row, title)) {
                row.performClick();
                idle();
                // Returns null when the tap starts no screen, for example when it only marks a row
                // as chosen.
                return shadowOf(activity).peekNextStartedActivity() != null ? next(activity) : null;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Searches the view tree depth-first for a TextView whose text equals the given text exactly.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the first item with that exact name, or null.
     */
    static Item find(java.util.List<Item> items, String name) {
        for (Item item : items) if (item.name.equals(name)) return item;
        return null;
    }

    /**
     * Counts database monsters whose name equals the given text exactly.
     */
    static int count(String name) {
        int n = 0;
        for (Monster monster : AppManager.getDatabase().monsters) if (monster.name.equals(name)) n++;
        return n;
    }

    static Campaign reopenCampaign() {
        // Restarting reloads the app, so only what was saved is visible afterwards.
        restart();
        assertEquals(1, AppManager.getDatabase().campaigns.size());
        return AppManager.getDatabase().campaigns.get(0);
    }
}
