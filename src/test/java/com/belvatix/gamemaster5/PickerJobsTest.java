/*
 * Drives the combatant, item and spell pickers from the editors that open them, then reads the
 * campaign back to check that each pick was kept. Each test moves from screen to screen with the
 * inherited navigation helpers and hands each finished screen back to its parent before going on.
 * Picker lists are read through titles, which scrolls every row into view before reading its
 * title. Lists and lookups are checked against the database reached through AppManager. Combatant
 * positions are counted from a size taken before any pick, so combatants the rolled encounter
 * already holds don't shift the indexes.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Spell;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 42-44: the combatant, item and spell pickers, reached from the editors that use them. */
public class PickerJobsTest extends EditorScreens {

    @Test
    public void job42PickCombatants() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity pc = open(edit, R.id.add_pc);
        text(pc, R.id.input_name, "Elora");
        text(pc, R.id.input_race_class, "Elf Wizard");
        finish(pc, edit);
        Activity builder = open(edit, R.id.add_encounter);
        click(builder, R.id.button_roll);
        shadowOf(builder).clickMenuItem(R.id.action_continue);
        Activity encounter = next(builder);
        text(encounter, R.id.input_name, "Orc Raid");
        List<Combatant> combatants = AppManager.encounter.combatants;
        // The two picks below are expected at before and before + 1, after whatever combatants the
        // rolled encounter already holds.
        int before = combatants.size();

        Activity categories = open(encounter, R.id.add_combatant);
        // The category rows must come in exactly this order, and the taps below find categories by
        // these titles.
        assertEquals(Arrays.asList("Characters", "Bookmarks", "Alphabetical", "Challenge Rating", "Type", "Recent"), titles(categories));
        Activity characters = tapRow(categories, "Characters");
        assertTrue(titles(characters).contains("Elora"));
        tapRow(characters, "Elora");
        // Tapping the row only marks Elora; the Select menu action commits the pick, and the
        // screens are then handed back one at a time to the encounter.
        shadowOf(characters).clickMenuItem(R.id.action_select);
        returnTo(categories, characters);
        returnTo(encounter, categories);
        assertEquals("Elora", combatants.get(before).creature.label);

        saveChain(pickCreature(encounter, R.id.add_combatant, "Alphabetical", "Orc"), encounter);
        // The second pick, made through the Alphabetical category, lands one place after Elora.
        assertEquals("Orc", combatants.get(before + 1).creature.label);

        categories = open(encounter, R.id.add_combatant);
        // Recent lists only the monster picked, Orc; the player character picked from Characters
        // is not in it.
        assertEquals(Arrays.asList("Orc"), look(categories, "Recent"));
        List<String> byCr = look(categories, "Challenge Rating");
        // Each adjacent pair must be non-decreasing by challenge rating, and ties may sit in
        // either order: ratings 0, 1, 1, 2 pass, while 1, 0 fails with the whole list as the
        // message.
        for (int i = 1; i < byCr.size(); i++) assertTrue(byCr.toString(), creature(byCr.get(i - 1)).challengeRating <= creature(byCr.get(i)).challengeRating);
        List<String> byType = look(categories, "Type");
        // The same pairwise check for Type, using String order, so equal types may sit in any
        // order.
        for (int i = 1; i < byType.size(); i++) assertTrue(byType.toString(), creature(byType.get(i - 1)).type.compareTo(creature(byType.get(i)).type) <= 0);
        // Challenge Rating holds one row per database monster.
        assertEquals(AppManager.getDatabase().monsters.size(), byCr.size());
        Activity bookmarks = tapRow(categories, "Bookmarks");
        RecyclerView marked = bookmarks.findViewById(R.id.list);
        assertEquals(1, marked.getAdapter().getItemCount());
        assertEquals(View.GONE, row(marked, 0).findViewById(R.id.title).getVisibility());   // none bookmarked: the hint
        // Back from the empty bookmarks; the chain of screens is then unwound to the categories,
        // builder, campaign editor and menu.
        bookmarks.onBackPressed();
        returnTo(categories, bookmarks);
        finish(encounter, builder);
        returnTo(edit, builder);
        finish(edit, menu);

        // Both picks must be read back at the same positions and in the order they were picked.
        List<Combatant> saved = reopenCampaign().encounters.get(0).combatants;
        assertEquals("Elora", saved.get(before).creature.label);
        assertEquals("Orc", saved.get(before + 1).creature.label);
    }

    @Test
    public void job43PickItemByCategoryAndSearch() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity categories = open(edit, R.id.add_treasure);
        // Treasure categories in display order, with Bookmarks first and All last.
        assertEquals(Arrays.asList("Bookmarks", "Armor and Shields", "Weapons", "Adventuring Gear", "Wondrous Items",
                "Coins and Gemstones", "All"), titles(categories));
        Activity weapons = tapRow(categories, "Weapons");
        List<String> all = titles(weapons);
        assertTrue(all.containsAll(Arrays.asList("Dagger", "Longsword", "Longbow", "Arrows")));
        // Weapons must hold none of the armor, gear or coin entries.
        assertFalse(all.contains("Shield") || all.contains("Backpack") || all.contains("Gold Piece (gp)"));
        search(weapons, "long");
        // The lower-case search still matches capitalised names, and it keeps "Longsword, +1"
        // while dropping Dagger and Arrows.
        assertEquals(Arrays.asList("Longsword", "Longsword, +1", "Longbow"), titles(weapons));
        Activity item = tapRow(weapons, "Longsword");
        // The item editor opens with its name field already set to the tapped item.
        assertEquals("Longsword", ((EditBoxText) item.findViewById(R.id.input_name)).editText.getText().toString());
        text(item, R.id.input_quantity, "2");
        finish(item, weapons);
        returnTo(categories, weapons);
        returnTo(edit, categories);
        finish(edit, menu);

        Item saved = reopenCampaign().items.get(0);
        assertEquals("Longsword", saved.name);
        assertEquals(2, saved.quantity.intValue());
        assertEquals(Item.ItemType.WEAPON_MELEE, saved.type);
        // Saving the picked item must not add a second Longsword to the database.
        assertEquals(1, Arrays.stream(AppManager.getDatabase().items.toArray(new Item[0])).filter(i -> i.name.equals("Longsword")).count());
    }

    @Test
    public void job44PickSeveralSpellsByClass() throws Exception {
        Activity edit = newCampaign("Lost Mine");
        Activity pc = open(edit, R.id.add_pc);
        text(pc, R.id.input_name, "Elora");
        text(pc, R.id.input_race_class, "Elf Wizard");
        Activity classes = open(pc, R.id.add_spell);
        List<String> rows = titles(classes);
        assertEquals("Bookmarks", rows.get(0));
        assertEquals("All", rows.get(rows.size() - 1));
        // Between Bookmarks and All, the rows must equal getSortedTags exactly and in the same
        // order.
        assertEquals(AppManager.getDatabase().getSortedTags(), rows.subList(1, rows.size() - 1));
        Activity spells = tapRow(classes, "Cleric");
        // Every spell listed under Cleric must carry Cleric in its class list; the spell name is
        // the failure message.
        for (String name : titles(spells)) assertTrue(name, spell(name).classList.contains("Cleric"));
        spells.onBackPressed();
        returnTo(classes, spells);

        // One spell checked opens it in the editor; the user backs out, checks a second, and takes both
        spells = tapRow(classes, "Wizard");
        search(spells, "fire");
        // Within Wizard spells, exactly two match "fire", in this order.
        assertEquals(Arrays.asList("Fire Bolt", "Fireball"), titles(spells));
        tapRow(spells, "Fireball");
        shadowOf(spells).clickMenuItem(R.id.action_select);
        Activity one = next(spells);
        one.onBackPressed();
        returnTo(spells, one);
        tapRow(spells, "Fire Bolt");
        shadowOf(spells).clickMenuItem(R.id.action_select);
        // With two spells checked, Select closes the picker at once instead of opening a further
        // screen.
        assertTrue(spells.isFinishing());
        returnTo(classes, spells);
        returnTo(pc, classes);
        finish(pc, edit);
        finish(edit, menu);

        // Elora is read at index 1, after the character already at index 0.
        List<Spell> saved = reopenCampaign().playerCharacters.get(1).spells;
        List<String> names = new ArrayList<>();
        for (Spell s : saved) names.add(s.name);
        // The saved order is Fire Bolt then Fireball, though Fireball was checked first.
        assertEquals(Arrays.asList("Fire Bolt", "Fireball"), names);
    }

    /** The titles of all rows of a picker's list, scrolled through as a user would. */
    private static List<String> titles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first brings row i into view so it is laid out before its title is read;
            // rows far off screen may have no bound view.
            list.scrollToPosition(i);
            titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Opens a category, reads its rows and goes Back. */
    private List<String> look(Activity categories, String category) throws Exception {
        Activity list = tapRow(categories, category);
        List<String> titles = titles(list);
        // Back plus returnTo restores the category screen, so look can be called on the same
        // categories again, as job 42 does for Recent, Challenge Rating and Type.
        list.onBackPressed();
        returnTo(categories, list);
        return titles;
    }

    private static Monster creature(String name) {
        // Finds a monster in the database by its list title.
        return AppManager.getDatabase().findMonsterByName(name);
    }

    private static Spell spell(String name) {
        // Finds a spell in the database by its list title.
        return AppManager.getDatabase().findSpellByName(name);
    }
}
