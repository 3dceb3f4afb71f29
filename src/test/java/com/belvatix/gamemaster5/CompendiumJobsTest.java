/*
 * Robolectric tests that drive the compendium the way a user would. Each test starts at the main
 * menu, opens the compendium, and moves through pages by tapping views, menu items, popup rows and
 * dialog buttons. It then checks what the windows show and what the shared DataStore from
 * AppManager.getDatabase() holds. After every action that opens a page, next(...) is called, and
 * the activity it returns becomes the page for the following steps. Tests that change data call
 * back(...) before restart() and then read the DataStore again, so the changes are checked after
 * the app starts over.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.ui.MonsterScalerActivity;
import com.belvatix.gamemaster5.ui.CompendiumActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 56-64: the compendium, each run from the app's start (main menu -> Compendium). */
public class CompendiumJobsTest extends AppTest {

    // ---- navigation as a user does it

    private Activity compendium() throws Exception {
        // The main menu is started fresh, its compendium item is clicked through the shadow, and
        // next(menu) yields the compendium page that click opened.
        Activity menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_compendium);
        return next(menu);
    }

    /** Taps a view of the page and opens the page it starts. */
    private Activity open(Activity from, int id) throws Exception {
        // Used only for views that start another page, since next(from) is expected to find a
        // started activity.
        click(from, id);
        return next(from);
    }

    /** Taps the list row (or any view) showing {@code text} and opens the page it starts. */
    private Activity openRow(Activity from, String text) throws Exception {
        // The search starts at the decor view, so any visible TextView in the whole window can
        // match, not only list rows.
        tap(from.getWindow().getDecorView(), text);
        return next(from);
    }

    /**
     * Finds the text, then walks up the parents to the first view that has a click listener. A row
     * whose label is not clickable is clicked through its container. The looper is then run so the
     * click's effects land before the caller goes on.
     */
    private static void tap(View root, String text) {
        TextView view = find(root, text);
        assertNotNull(text, view);
        View row = view;
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle();
    }

    /**
     * Depth-first, pre-order search that returns the first match. A view counts only if isShown()
     * is true, which requires it and all its ancestors to be visible. The text must also be
     * exactly equal, so "Longsword" does not match "Longsword, +1".
     */
    private static TextView find(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        // Pending UI work is run first, so a list refreshed by the last action is searched in its
        // new state.
        idle();
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Acts on the most recently shown AlertDialog. Callers must therefore press buttons in the
     * order the dialogs appear.
     */
    private static void dialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    private static void popupChoose(String title) {
        // The latest popup shown in the application must still be showing, and the choice is
        // searched only inside its content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        tap(popup.getContentView(), title);
    }

    /**
     * Passing true submits the query through the toolbar's SearchView, as pressing search on the
     * keyboard would.
     */
    private static void search(Activity list, String query) {
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        idle();
    }

    /**
     * Writes into the EditBoxText's inner field. There is no idle here, so the value is only acted
     * on by a later save or back.
     */
    private static void type(Activity editor, int id, String text) {
        ((EditBoxText) editor.findViewById(id)).editText.setText(text);
    }

    /** Back on a compendium page: it saves after this step; waits until the compendium is written. */
    private static void back(Activity page) {
        page.onBackPressed();
        // The looper must run before the dirty flag is read, or the save queued by the back press
        // would not have happened yet.
        idle();
        assertFalse(AppManager.getDatabase().dirty);
    }

    /**
     * Shares go through a chooser, so the real intent is unwrapped from EXTRA_INTENT.
     * getNextStartedActivity consumes that intent from the shadow's queue.
     */
    private static Intent sent(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The shared XML is expected under the cache directory's xml folder and is read back as UTF-8
     * text.
     */
    private static String sharedFile(Activity from, String name) throws Exception {
        Intent send = sent(from);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(new File(from.getCacheDir(), "xml"), name);
        assertTrue(file.exists());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static DataStore db() {
        return AppManager.getDatabase();
    }

    // ---- 56 browse

    @Test
    public void browseEachPage() throws Exception {
        // Every list is opened from the same compendium page. Each check pairs a header with a
        // row, and some add an exclusion: forest has no Skeleton, armor no Longsword, Wizard no
        // Cure Wounds, and bookmarks no Goblin at first.
        Activity main = compendium();
        Activity byLetter = open(main, R.id.monsters_alphabet);
        assertTrue(shows(byLetter, "G") && shows(byLetter, "Goblin"));
        Activity byCr = open(main, R.id.monsters_cr);
        assertTrue(shows(byCr, "CR 1/4") && shows(byCr, "Goblin"));
        Activity byType = open(main, R.id.monsters_type);
        assertTrue(shows(byType, "Beast") && shows(byType, "Rat"));
        Activity forest = open(main, R.id.environments_forest);
        assertTrue(shows(forest, "Forest Creatures") && shows(forest, "Rat"));
        assertFalse(shows(forest, "Skeleton"));
        Activity armor = open(main, R.id.items_armor);
        assertTrue(shows(armor, "Armor and Shields") && shows(armor, "Leather Armor"));
        assertFalse(shows(armor, "Longsword"));
        // The Wizard class is opened by its row text rather than by a view id.
        Activity wizard = openRow(main, "Wizard");
        assertTrue(shows(wizard, "Wizard Spells") && shows(wizard, "Fireball"));
        assertFalse(shows(wizard, "Cure Wounds"));
        Activity bookmarks = open(main, R.id.bookmarks);
        assertTrue(shows(bookmarks, "Bookmarks"));
        assertFalse(shows(bookmarks, "Goblin"));
    }

    // ---- 57 lists with sections and search

    @Test
    public void listsHaveSectionsAndSearch() throws Exception {
        Activity main = compendium();
        Activity weapons = open(main, R.id.items_weapons);
        assertTrue(shows(weapons, "Melee Weapon") && shows(weapons, "Ranged Weapon") && shows(weapons, "Longsword"));
        // The magic variant must sit in the magic container and not in the regular sections, so
        // each search is rooted at one container.
        assertNotNull(find(weapons.findViewById(R.id.magic), "Longsword, +1"));
        assertNull(find(weapons.findViewById(R.id.sections), "Longsword, +1"));
        Activity spells = open(main, R.id.spell_classes_all);
        assertTrue(shows(spells, "Cantrips") && shows(spells, "3rd Level") && shows(spells, "Cure Wounds"));
        Activity bestiary = open(main, R.id.monsters_alphabet);
        // The upper-case query still finds "Goblin", so the assertion requires the search to
        // ignore case.
        search(bestiary, "GOB");
        assertTrue(shows(bestiary, "Goblin"));
        assertFalse(shows(bestiary, "Orc"));
    }

    /** The hint speaks of creatures missing from an environment: a search with no match empties the list, without it. */
    @Test
    public void searchWithNoMatchAndAnEmptyEnvironment() throws Exception {
        Activity main = compendium();
        Activity forest = open(main, R.id.environments_forest);
        // A search that matches nothing leaves the footer hidden, while an environment with no
        // creatures shows it.
        search(forest, "zzz");
        assertFalse(shows(forest, "Rat"));
        assertFalse(forest.findViewById(R.id.footer).isShown());
        Activity underwater = open(main, R.id.environments_underwater);
        assertTrue(underwater.findViewById(R.id.footer).isShown());
    }

    // ---- 58 read an entry and roll from it

    @Test
    public void readEntriesAndRoll() throws Exception {
        Activity main = compendium();
        Activity goblin = openRow(open(main, R.id.monsters_alphabet), "Goblin");
        assertEquals("Goblin", ((TextView) goblin.findViewById(R.id.name)).getText().toString());
        click(goblin, R.id.ability_dex);
        // The roll popup is the latest application popup, titled for the tapped ability.
        PopupWindow roll = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(roll.isShowing());
        assertEquals("Dexterity Modifier", ((TextView) roll.getContentView().findViewById(R.id.title)).getText().toString());
        int result = Integer.parseInt(((TextView) roll.getContentView().findViewById(R.id.result)).getText().toString());
        // The bounds 3 and 22 equal 1+2 and 20+2, so any d20 result plus a modifier of 2 passes.
        assertTrue(result >= 3 && result <= 22);
        Activity mage = openRow(open(main, R.id.monsters_alphabet), "Mage");
        assertTrue(mage.findViewById(R.id.spells).isShown());
        // The Mage's spell block must be visible, and its third header text must list Fireball.
        assertTrue(((TextView) mage.findViewById(R.id.header_3)).getText().toString().contains("Fireball"));
        Activity fireball = openRow(open(main, R.id.spell_classes_all), "Fireball");
        assertEquals("3rd-level evocation", ((TextView) fireball.findViewById(R.id.detail)).getText().toString());
        Activity longsword = openRow(open(main, R.id.items_weapons), "Longsword");
        assertTrue(((TextView) longsword.findViewById(R.id.damage)).getText().toString().contains("1d8"));
    }

    // ---- 59 entry actions

    @Test
    public void editBookmarkAndDeleteAnEntry() throws Exception {
        Activity main = compendium();
        Activity list = open(main, R.id.items_gear);
        Activity torch = openRow(list, "Torch");
        // Bookmarking acts on the static CompendiumActivity.currentEntry, which is read back as
        // the Torch item.
        menu(torch, R.id.action_bookmark);
        assertTrue(((Item) CompendiumActivity.currentEntry).bookmarked);
        Activity editor = open(torch, R.id.button_add);
        type(editor, R.id.input_name, "Everburning Torch");
        // Backing out of the editor returns to the entry page, which must show the new name.
        editor.onBackPressed();
        returnTo(torch, editor);
        assertEquals("Everburning Torch", ((TextView) torch.findViewById(R.id.name)).getText().toString());
        back(torch);
        returnTo(list, torch);
        assertTrue(shows(list, "Everburning Torch"));
        Activity rope = openRow(list, "Rope, Hempen (50 feet)");
        menu(rope, R.id.action_delete);
        // The negative button is the one that deletes here: the entry page finishes and the list
        // drops the row.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rope.isFinishing());
        returnTo(list, rope);
        assertFalse(shows(list, "Rope, Hempen (50 feet)"));
        back(list);
        returnTo(main, list);
        Activity bookmarks = open(main, R.id.bookmarks);
        assertTrue(shows(bookmarks, "Everburning Torch"));
        // After restart the rename, the bookmark and the deletion must all still be in the
        // DataStore.
        restart();
        assertNotNull(findItem("Everburning Torch"));
        assertTrue(findItem("Everburning Torch").bookmarked);
        assertNull(findItem("Rope, Hempen (50 feet)"));
    }

    @Test
    public void copyACreatureToTheScalerAndShareIt() throws Exception {
        Activity main = compendium();
        Activity list = open(main, R.id.monsters_alphabet);
        Activity orc = openRow(list, "Orc");
        menu(orc, R.id.action_share);
        // Confirming the share writes Orc.xml, with the compendium root element and the creature's
        // name.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        String xml = sharedFile(orc, "Orc.xml");
        assertTrue(xml.contains("<compendium version=\"5\">") && xml.contains("<name>Orc</name>"));
        menu(orc, R.id.action_copy);
        // The copy dialog's neutral button opens the scaler with the creature set in
        // MonsterScalerActivity.currentMonster.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        Activity scaler = next(orc);                    // the scaler's own job is BuilderJobsTest's
        assertTrue(scaler instanceof MonsterScalerActivity);
        assertEquals("Orc", MonsterScalerActivity.currentMonster.name);
    }

    // ---- 60 add content

    @Test
    public void addContentPresetToTheList() throws Exception {
        Activity main = compendium();
        Activity armor = open(main, R.id.items_armor);
        // An item added from the armor list is preset to light armor and filed under that section.
        Activity itemEditor = open(armor, R.id.button_add);
        type(itemEditor, R.id.input_name, "Mithral Shirt");
        menu(itemEditor, R.id.action_save);
        returnTo(armor, itemEditor);
        assertEquals(Item.ItemType.ARMOR_LIGHT, findItem("Mithral Shirt").type);
        assertTrue(shows(armor, "Light Armor") && shows(armor, "Mithral Shirt"));
        Activity wizard = openRow(main, "Wizard");
        // A spell added from the Wizard list gets Wizard in its class list.
        Activity spellEditor = open(wizard, R.id.button_add);
        type(spellEditor, R.id.input_name, "Arcane Lock");
        type(spellEditor, R.id.input_body, "You touch a closed door, window, gate, chest, or other entryway, and it becomes locked.");
        menu(spellEditor, R.id.action_save);
        returnTo(wizard, spellEditor);
        assertTrue(shows(wizard, "Arcane Lock"));
        assertTrue(db().findSpellByName("Arcane Lock").classList.contains("Wizard"));
        Activity underwater = open(main, R.id.environments_underwater);
        assertTrue(underwater.findViewById(R.id.footer).isShown());
        // New creatures go through the builder: continue opens the monster editor, and saving
        // returns through the builder to the environment list. Once the environment has a
        // creature, its footer hides.
        Activity builder = open(underwater, R.id.button_add);
        menu(builder, R.id.action_continue);
        Activity monsterEditor = next(builder);
        type(monsterEditor, R.id.input_name, "Sahuagin");
        menu(monsterEditor, R.id.action_save);
        returnTo(builder, monsterEditor);
        returnTo(underwater, builder);
        assertTrue(shows(underwater, "Sahuagin"));
        assertFalse(underwater.findViewById(R.id.footer).isShown());
        // The new item, spell and creature must survive a restart, and the creature's environment
        // must be part of the underwater terrain.
        restart();
        assertNotNull(findItem("Mithral Shirt"));
        assertNotNull(db().findSpellByName("Arcane Lock"));
        assertTrue(Monster.Terrain.UNDERWATER.includes(db().findMonsterByName("Sahuagin").environment));
    }

    // ---- 61 import a compendium file

    private static final String IMPORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><compendium version=\"5\">"
            + "<monster><name>Goblin</name><type>humanoid (goblinoid)</type><hp>99 (18d6)</hp><cr>5</cr></monster>"
            + "<monster><name>Stirge Swarm</name><hp>(6d4)</hp></monster>"
            + "<item><name>Sending Stone</name><type>W</type><magic>YES</magic></item>"
            + "<item><name>Dwarven Rations</name><magic>no</magic></item></compendium>";

    /**
     * Runs the import flow from the compendium menu. The picked file is a content Uri whose stream
     * the shadow resolver serves from IMPORT, and it is delivered as the chooser's RESULT_OK
     * result. The next dialog picks the mode, where the negative button overwrites and the
     * positive keeps entries. The last dialog is the completion notice.
     */
    private Activity importFile(boolean overwrite) throws Exception {
        Activity main = compendium();
        menu(main, R.id.action_import);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://downloads/goblins.xml");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(IMPORT.getBytes(StandardCharsets.UTF_8)));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        dialogButton(overwrite ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
        dialogButton(DialogInterface.BUTTON_POSITIVE); // Import Complete
        return main;
    }

    @Test
    public void importKeepsExistingEntries() throws Exception {
        // Keep mode still adds the new entries. Dwarven Rations marked "no" is not magical, and
        // "(6d4)" loses its parentheses as the hit dice.
        Activity main = importFile(false);
        assertNotNull(findItem("Sending Stone"));
        assertFalse(findItem("Dwarven Rations").magical);
        assertEquals("6d4", db().findMonsterByName("Stirge Swarm").hitDice);
        assertTrue(goblins().contains(-1)); // CR 1/4, the default Goblin
        back(main);
        restart();
        assertNotNull(findItem("Sending Stone"));
        assertTrue(goblins().contains(-1));
    }

    @Test
    public void importOverwritesEntries() throws Exception {
        // Overwrite leaves exactly one Goblin, with the imported challenge rating 5 in place of
        // the default.
        Activity main = importFile(true);
        assertEquals(java.util.Arrays.asList(5), goblins());
        back(main);
        restart();
        assertEquals(java.util.Arrays.asList(5), goblins());
        assertNotNull(findItem("Sending Stone"));
    }

    /**
     * Collects the challenge rating of every monster named Goblin in DataStore order, so
     * duplicates show up as more entries.
     */
    private static java.util.List<Integer> goblins() {
        java.util.List<Integer> crs = new java.util.ArrayList<>();
        for (Monster monster : db().monsters) if (monster.name.equals("Goblin")) crs.add(monster.challengeRating);
        return crs;
    }

    // ---- 62 share the whole compendium

    @Test
    public void shareTheWholeCompendium() throws Exception {
        Activity main = compendium();
        menu(main, R.id.action_share);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The whole-compendium file must include a creature, an item and a spell.
        String xml = sharedFile(main, "GM5 Compendium.xml");
        assertTrue(xml.contains("<name>Goblin</name>") && xml.contains("<name>Torch</name>") && xml.contains("<name>Fireball</name>"));
    }

    // ---- 63 maintain defaults

    @Test
    public void deleteUpdateAndResetDefaults() throws Exception {
        Activity main = compendium();
        // Deleting creatures leaves spells in place, and the urban environment then shows its
        // empty footer.
        deleteAll(main, "Delete Creatures");
        assertTrue(db().monsters.isEmpty());
        assertFalse(db().spells.isEmpty());
        assertTrue(open(main, R.id.environments_urban).findViewById(R.id.footer).isShown());
        // Update puts the default Goblin back, while Delete All clears items, creatures and spells
        // and removes the Wizard row.
        menu(main, R.id.action_update);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(db().findMonsterByName("Goblin"));
        deleteAll(main, "Delete All");
        assertTrue(db().items.isEmpty() && db().monsters.isEmpty() && db().spells.isEmpty());
        assertFalse(shows(main, "Wizard"));
        menu(main, R.id.action_reset);
        // Reset is confirmed with the negative button and restores both spells and items.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shows(main, "Wizard"));
        assertNotNull(findItem("Torch"));
        back(main);
        restart();
        main = compendium();
        // Deleting only spells must hold after a restart while the default creatures remain.
        deleteAll(main, "Delete Spells");
        assertFalse(shows(main, "Wizard"));
        back(main);
        restart();
        assertTrue(db().spells.isEmpty());
        assertNotNull(db().findMonsterByName("Goblin"));
    }

    /**
     * The delete menu opens a popup of choices, the chosen one is tapped, and its confirmation is
     * accepted.
     */
    private static void deleteAll(Activity main, String which) {
        menu(main, R.id.action_delete);
        popupChoose(which);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    // ---- 64 leave the compendium

    @Test
    public void backReturnsAndLongPressClosesTheStack() throws Exception {
        Activity menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_compendium);
        Activity main = next(menu);
        Activity list = open(main, R.id.monsters_alphabet);
        Activity goblin = openRow(list, "Goblin");
        // A plain back finishes only the entry page with RESULT_OK, and the list stays open.
        goblin.onBackPressed();
        assertTrue(goblin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(goblin).getResultCode());
        returnTo(list, goblin);
        assertFalse(list.isFinishing());
        goblin = openRow(list, "Goblin");
        long now = android.os.SystemClock.uptimeMillis();
        // A long press is simulated with a back key-down, then the same event repeated 500 ms
        // later with repeat count 1. changeFlags replaces the flags with FLAG_LONG_PRESS.
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        goblin.dispatchKeyEvent(down);
        goblin.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(down, now + 500, 1), KeyEvent.FLAG_LONG_PRESS));
        assertTrue(goblin.isFinishing());
        // The long press returns result code 100. Each page below finishes in turn when control
        // returns to it, down to the compendium, and the main menu stays open.
        assertEquals(100, shadowOf(goblin).getResultCode());
        returnTo(list, goblin);
        assertTrue(list.isFinishing());
        returnTo(main, list);
        assertTrue(main.isFinishing());
        returnTo(menu, main);
        assertFalse(menu.isFinishing());
    }

    /**
     * Linear search of the DataStore items that returns the first exact name match, or null when
     * there is none.
     */
    private static Item findItem(String name) {
        for (Item item : db().items) if (item.name.equals(name)) return item;
        return null;
    }
}
