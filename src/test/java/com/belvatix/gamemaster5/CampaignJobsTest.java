/*
 * Runs the campaign and adventure screens end to end under Robolectric: each test builds a
 * campaign named "Lost Mine" from the main menu with openCampaign and checks it again after leave
 * reloads the app. openCampaign keeps the main menu in the menu field and leave needs it to return
 * there, so a test must call openCampaign before leave. Steps chain by screen: plus, drawer or a
 * row tap starts a screen, next takes it, and save or back closes it into its parent. Dialogs,
 * popups and the card over the screen are reached through answer, choose, popup and book, each
 * running the main looper so pending work settles first. PARTY_FILE feeds the import tests, and
 * the static helpers are open to the other tests of the package.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.ui.AdventureActivity;
import com.belvatix.gamemaster5.ui.BookFragment;
import com.belvatix.gamemaster5.ui.CampaignActivity;
import com.belvatix.gamemaster5.ui.CompendiumActivity;
import com.belvatix.gamemaster5.ui.EditCampaignActivity;
import com.belvatix.gamemaster5.ui.EncounterActivity;
import com.belvatix.gamemaster5.ui.RulesActivity;
import com.belvatix.gamemaster5.util.ItemTouchAdapter;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 17-29: the campaign and adventure screens, each run from the main menu through a campaign the app creates. */
public class CampaignJobsTest extends AppTest {

    /** A campaign file as another device shares it: a wounded caster PC, an NPC, two adventures, an encounter, an item, a note. */
    static final String PARTY_FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data version=\"5\"><campaign>"
            + "<pc><label>Tordek</label><name>Dwarf Cleric</name><hp>12/30</hp><slots>2</slots><spells>Cure Wounds</spells></pc>"
            + "<npc><label>Sildar</label><name>Knight</name><hp>27</hp></npc>"
            + "<adventure><name>Cragmaw Hideout</name><note><title>Trail</title><text>Goblin tracks.</text></note></adventure>"
            + "<adventure><name>Phandalin</name></adventure>"
            + "<encounter><name>Goblin Ambush</name><text>Four goblins.</text></encounter>"
            + "<item><name>Potion of Healing</name><quantity>2</quantity></item>"
            + "<note><title>Rumors</title><text>Redbrands rule the town.</text></note>"
            + "</campaign></data>";

    @Test
    public void browseCampaignTabs() throws Exception {
        // openCampaign leaves the campaign on tab 1, the middle one of three.
        CampaignActivity campaign = openCampaign();
        TabLayout tabs = campaign.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) assertNotNull(tabs.getTabAt(i).getIcon());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("Lost Mine", text(campaign, R.id.name));
        assertTrue(campaign.findViewById(R.id.tabs).getGlobalVisibleRect(new Rect()));   // the banner below leaves them room
        assertTrue(campaign.findViewById(R.id.pager).getGlobalVisibleRect(new Rect()));
        plus(campaign, R.id.header_pc);
        save(campaign, type(type(next(campaign), R.id.input_name, "Nessa"), R.id.input_race_class, "Elf Rogue"));
        // Nessa is row 1, since row 0 holds the character a new campaign starts with.
        assertEquals("Nessa", text(row(campaign.findViewById(R.id.pcs_list), 1), R.id.name));
        assertNotNull(campaign.findViewById(R.id.header_adventures));
        assertNotNull(campaign.findViewById(R.id.header_notes));
        // Selecting the third tab moves the pager once a frame of looper time has run.
        tabs.getTabAt(2).select();
        frame();
        assertEquals(2, campaign.<ViewPager>findViewById(R.id.pager).getCurrentItem());
    }

    @Test
    public void adventuresAddOpenEditDelete() throws Exception {
        CampaignActivity campaign = openCampaign();
        // plus taps the header's right button; save closes the editor back into the campaign
        // screen.
        plus(campaign, R.id.header_adventures);
        save(campaign, type(next(campaign), R.id.input_name, "Cragmaw Hideout"));
        RecyclerView list = campaign.findViewById(R.id.adventures_list);
        assertEquals("Cragmaw Hideout", text(row(list, 0), R.id.name));

        row(list, 0).performClick();
        Activity adventure = next(campaign);
        assertTrue(adventure instanceof AdventureActivity);
        assertEquals("Cragmaw Hideout", text(adventure, R.id.name));
        back(campaign, adventure);

        // The row's button opens an ActionMenu popup, where choose picks the entry by its title.
        row(list, 0).findViewById(R.id.button).performClick();
        choose("Edit");
        // Leaving the editor with back keeps the new name, as the next check shows.
        back(campaign, type(next(campaign), R.id.input_name, "Cragmaw Castle"));
        assertEquals("Cragmaw Castle", text(row(list, 0), R.id.name));

        row(list, 0).findViewById(R.id.button).performClick();
        choose("Delete");
        // In the delete confirmation the negative button deletes, as the empty list after it
        // shows.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        // leave reloads from storage, so the deletion must also have been saved.
        assertEquals(0, leave(campaign).adventures.size());
    }

    @Test
    public void trialLimitsSecondAdventure() throws Exception {
        CampaignActivity campaign = openCampaign();
        plus(campaign, R.id.header_adventures);
        save(campaign, type(next(campaign), R.id.input_name, "Cragmaw Hideout"));
        // The trial allows one adventure: a second "+" shows the Premium Version dialog and starts
        // no screen.
        plus(campaign, R.id.header_adventures);
        assertEquals("Premium Version", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(campaign).getNextStartedActivity());
        answer(DialogInterface.BUTTON_NEGATIVE);
        row(campaign.findViewById(R.id.adventures_list), 0).findViewById(R.id.button).performClick();
        // Copy runs into the same limit.
        choose("Copy");
        assertEquals("Premium Version", title(ShadowAlertDialog.getLatestAlertDialog()));
        // After the reload only the first adventure exists.
        assertEquals(1, leave(campaign).adventures.size());
    }

    @Test
    public void campaignEncounters() throws Exception {
        CampaignActivity campaign = openCampaign();
        buildEncounter(campaign, "Goblin Ambush");
        RecyclerView list = campaign.findViewById(R.id.encounters_list);
        assertEquals("Goblin Ambush", text(row(list, 0), R.id.name));

        // Tapping an encounter row opens the encounter tracker.
        row(list, 0).performClick();
        Activity tracker = next(campaign);
        assertTrue(tracker instanceof EncounterActivity);
        back(campaign, tracker);

        // icon opens the row's right-hand menu and picks the named entry.
        icon(list, 0, "Set Complete");
        // AppManager.campaign is the campaign the screen edits.
        assertEquals(Encounter.EncounterState.COMPLETED, AppManager.campaign.encounters.get(0).state);
        icon(list, 0, "View Notes");
        assertNotNull(book(campaign).getView().findViewById(R.id.content_encounter));
        // Back first closes the card, leaving the campaign screen open with the placeholder gone.
        campaign.onBackPressed();
        assertEquals(View.GONE, campaign.findViewById(R.id.book_placeholder).getVisibility());

        icon(list, 0, "Edit");
        back(campaign, type(next(campaign), R.id.input_name, "Goblin Hill"));
        icon(list, 0, "Copy");
        save(campaign, type(next(campaign), R.id.input_name, "Goblin Hill 2"));
        assertEquals(2, list.getAdapter().getItemCount());
        // The copy lands at index 1 in SETUP, while its source was set complete.
        assertEquals(Encounter.EncounterState.SETUP, AppManager.campaign.encounters.get(1).state);
        icon(list, 0, "Delete");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Deleting row 0 moves the copy up to row 0.
        assertEquals("Goblin Hill 2", text(row(list, 0), R.id.name));
        assertEquals("Goblin Hill 2", leave(campaign).encounters.get(0).name);
    }

    @Test
    public void campaignNotes() throws Exception {
        CampaignActivity campaign = openCampaign();
        plus(campaign, R.id.header_notes);
        Activity editor = type(type(next(campaign), R.id.input_name, "Rumors"), R.id.input_body, "Redbrands rule.");
        // Row 0 of the pictures list opens the picture picker, answered below with request code
        // 500.
        row(editor.findViewById(R.id.pictures_list), 0).performClick();
        pick(editor, 500, picture());
        save(campaign, editor);
        RecyclerView notes = campaign.findViewById(R.id.notes_list);
        assertEquals("Rumors", text(row(notes, 0), R.id.name));

        // The first header tap collapses the note, the second expands it again.
        row(notes, 0).findViewById(R.id.header).performClick();
        frame();
        assertFalse(AppManager.campaign.notes.get(0).expanded);
        row(notes, 0).findViewById(R.id.header).performClick();
        frame();
        assertTrue(AppManager.campaign.notes.get(0).expanded);
        RecyclerView pictures = row(notes, 0).findViewById(R.id.pictures_list);
        row(pictures, 0).performClick();
        // Tapping the picture starts a viewer whose URI extra names the PNG that picture() wrote.
        assertTrue(shadowOf(campaign).getNextStartedActivity().getStringExtra("URI").endsWith(".png"));

        // Tapping the note's body reopens its editor.
        row(notes, 0).findViewById(R.id.body).performClick();
        editor = next(campaign);
        ((CheckBox) editor.findViewById(R.id.input_archive)).setChecked(true);
        back(campaign, editor);
        // An archived note leaves the list but stays in the campaign with its picture, as the
        // saved data shows.
        assertEquals(0, notes.getAdapter().getItemCount());
        Campaign saved = leave(campaign);
        assertTrue(saved.notes.get(0).archived);
        assertEquals(1, saved.notes.get(0).pictures.size());
    }

    @Test
    public void campaignTreasure() throws Exception {
        CampaignActivity campaign = openCampaign();
        // The treasure "+" opens the item picker, which pickItem walks through.
        plus(campaign, R.id.header_treasure);
        pickItem(campaign, "Longsword");
        RecyclerView list = campaign.findViewById(R.id.treasure_list);
        assertEquals("Longsword", text(row(list, 0), R.id.name));

        icon(list, 0, "Quantity");
        View calculator = popup();
        // A long press on del clears the calculator, then 3 and equals set the quantity to 3.
        calculator.findViewById(R.id.del).performLongClick();
        calculator.findViewById(R.id.n3).performClick();
        calculator.findViewById(R.id.equals).performClick();
        idle();
        assertEquals(3, (int) AppManager.campaign.items.get(0).quantity);

        icon(list, 0, "Edit");
        back(campaign, type(next(campaign), R.id.input_name, "Sword of Sildar"));
        assertEquals("Sword of Sildar", AppManager.campaign.items.get(0).name);
        icon(list, 0, "Copy");
        // Copying an item asks first; the positive button opens the copy's editor.
        answer(DialogInterface.BUTTON_POSITIVE);
        save(campaign, type(next(campaign), R.id.input_name, "Spare Sword"));
        assertEquals(2, list.getAdapter().getItemCount());
        icon(list, 0, "Delete");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Deleting row 0 leaves only the copy, which keeps the quantity of 3.
        assertEquals(1, list.getAdapter().getItemCount());
        Campaign saved = leave(campaign);
        assertEquals("Spare Sword", saved.items.get(0).name);
        assertEquals(3, (int) saved.items.get(0).quantity);
    }

    @Test
    public void longRestRestoresCharacters() throws Exception {
        CampaignActivity campaign = openCampaign();
        // importFile loads PARTY_FILE, whose hp value 12/30 puts Tordek at 12 of 30, in the slot
        // after the campaign's first character.
        importFile(campaign, PARTY_FILE);
        Monster tordek = AppManager.campaign.playerCharacters.get(1);
        assertEquals(12, (int) tordek.hpCurrent);
        row(campaign.findViewById(R.id.pcs_list), 1).performClick();
        // header_1 is the first-level spell section; its text shows the two slots given by the
        // file's slots value.
        TextView slots = book(campaign).getView().findViewById(R.id.header_1);
        assertEquals("1st Level (slot 2/2)", slots.getText().toString());
        slots.performClick();
        choose("Decrease");
        // Index 1 of spellSlotsCurrent holds the first-level slots: 2 - 1 = 1.
        assertEquals(1, (int) tordek.spellSlotsCurrent[1]);
        // Back closes the card before the drawer is used.
        campaign.onBackPressed();

        drawer(campaign, R.id.nav_rest);
        // The long rest asks first; the positive button restores HP to the maximum of 30 and the
        // slots to 2.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, (int) tordek.hpCurrent);
        assertEquals(2, (int) tordek.spellSlotsCurrent[1]);
        // Both values are checked again after the reload.
        Monster saved = leave(campaign).playerCharacters.get(1);
        assertEquals(30, (int) saved.hpCurrent);
        assertEquals(2, (int) saved.spellSlotsCurrent[1]);
    }

    @Test
    public void importCampaignFileAndReorderAdventures() throws Exception {
        CampaignActivity campaign = openCampaign();
        importFile(campaign, PARTY_FILE);
        // A first import ends with the "Import Complete" dialog.
        assertEquals("Import Complete", title(ShadowAlertDialog.getLatestAlertDialog()));
        RecyclerView adventures = campaign.findViewById(R.id.adventures_list);
        assertEquals("Cragmaw Hideout", text(row(adventures, 0), R.id.name));
        assertEquals("Phandalin", text(row(adventures, 1), R.id.name));
        assertEquals("Goblin Ambush", text(row(campaign.findViewById(R.id.encounters_list), 0), R.id.name));
        assertEquals("Rumors", text(row(campaign.findViewById(R.id.notes_list), 0), R.id.name));
        // Treasure rows show the name followed by × and the quantity, here 2.
        assertEquals("Potion of Healing × 2", text(row(campaign.findViewById(R.id.treasure_list), 0), R.id.name));
        assertEquals("Sildar", text(row(campaign.findViewById(R.id.npcs_list), 0), R.id.name));

        ((ItemTouchAdapter) adventures.getAdapter()).onItemMove(0, 1);   // what a drag of the first row below the second does
        assertEquals("Phandalin", text(row(adventures, 0), R.id.name));
        Campaign saved = leave(campaign);
        assertEquals("Phandalin", saved.adventures.get(0).name);
        // The note Trail moved with Cragmaw Hideout, which is now at index 1.
        assertEquals("Trail", saved.adventures.get(1).notes.get(0).name);
        assertEquals("Tordek", saved.playerCharacters.get(1).label);
    }

    @Test
    public void importDuplicateKeepsOrOverwrites() throws Exception {
        CampaignActivity campaign = openCampaign();
        importFile(campaign, PARTY_FILE);
        // Importing the same file again finds matching names and asks, through the "Import
        // Campaign" dialog, how to proceed.
        importFile(campaign, PARTY_FILE);
        assertEquals("Import Campaign", title(ShadowAlertDialog.getLatestAlertDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);    // Keep Existing: the file's content is added beside it
        // Keep Existing adds the note and the encounter a second time.
        assertEquals(2, AppManager.campaign.notes.size());
        assertEquals(2, AppManager.campaign.encounters.size());
        assertEquals(2, AppManager.campaign.adventures.size());

        // Only the note text differs from the first file; overwriting replaces same-named entries,
        // so counts stay and the first note takes the new text.
        importFile(campaign, PARTY_FILE.replace("Redbrands rule the town.", "The Redbrands left."));
        answer(DialogInterface.BUTTON_NEGATIVE);    // Overwrite: same names are replaced
        assertEquals(2, AppManager.campaign.notes.size());
        assertEquals("The Redbrands left.", AppManager.campaign.notes.get(0).text);
        assertEquals(2, AppManager.campaign.encounters.size());
        // The characters list shows three rows after these imports.
        assertEquals(3, campaign.<RecyclerView>findViewById(R.id.pcs_list).getAdapter().getItemCount());

        // A same-named adventure with nothing in common: the repeated character still asks
        importFile(campaign, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data version=\"5\"><campaign>"
                + "<adventure><name>Phandalin</name></adventure><pc><label>Tordek</label></pc></campaign></data>");
        // One repeated name is enough to raise the question, here the PC Tordek.
        assertEquals("Import Campaign", title(ShadowAlertDialog.getLatestAlertDialog()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, campaign.<RecyclerView>findViewById(R.id.pcs_list).getAdapter().getItemCount());
        assertEquals(2, leave(campaign).notes.size());
    }

    @Test
    public void shareCampaignFile() throws Exception {
        CampaignActivity campaign = openCampaign();
        // The share entry asks first; the positive button writes the file and starts a chooser.
        drawer(campaign, R.id.nav_share);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(campaign).getNextStartedActivity();
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, with the file as its
        // stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file sits in the cache's xml folder and takes the campaign's name.
        File file = new File(new File(campaign.getCacheDir(), "xml"), "Lost Mine.xml");
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data version=\"5\"><campaign>"));
        assertTrue(xml.contains("<name>Lost Mine</name>"));
        AppManager.campaign.name = "Lost Mine/Cragmaw";          // no file takes this name: an error, nothing shared
        drawer(campaign, R.id.nav_share);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error", title(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(campaign).getNextStartedActivity());
        importFile(campaign, xml);    // the shared file is a campaign file the app reads back
        // After the read-back the campaign holds two player characters.
        assertEquals(2, AppManager.campaign.playerCharacters.size());
    }

    @Test
    public void characterCreatureAndSpellCards() throws Exception {
        CampaignActivity campaign = openCampaign();
        importFile(campaign, PARTY_FILE);
        // The NPC row opens the creature card, which hides the share button.
        row(campaign.findViewById(R.id.npcs_list), 0).performClick();
        View card = book(campaign).getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.content_monster).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.button_share).getVisibility());
        campaign.onBackPressed();

        row(campaign.findViewById(R.id.pcs_list), 1).performClick();
        card = book(campaign).getView();
        // The PC card's roll button opens the dice popup.
        card.findViewById(R.id.button_roll).performClick();
        assertNotNull(popup().findViewById(R.id.roll));
        // spells_list_1 holds the first-level spells; tapping a row opens a spell popup.
        row(card.findViewById(R.id.spells_list_1), 0).performClick();
        assertNotNull(popup().findViewById(R.id.content_spell));
        card.findViewById(R.id.button_edit).performClick();
        Activity editor = next(campaign);
        // The edit button starts the character editor, recognised by its simple class name.
        assertEquals("EditCharacterActivity", editor.getClass().getSimpleName());
        back(campaign, type(editor, R.id.input_name, "Tordek Ironfist"));
        assertEquals("Tordek Ironfist", text(row(campaign.findViewById(R.id.pcs_list), 1), R.id.name));
        assertEquals("Tordek Ironfist", leave(campaign).playerCharacters.get(1).label);
    }

    @Test
    public void itemAndEncounterCards() throws Exception {
        CampaignActivity campaign = openCampaign();
        importFile(campaign, PARTY_FILE);
        row(campaign.findViewById(R.id.treasure_list), 0).performClick();
        View card = book(campaign).getView();
        assertEquals(View.VISIBLE, card.findViewById(R.id.content_item).getVisibility());
        // Sharing an item opens a choice dialog; its neutral button writes a file.
        card.findViewById(R.id.button_share).performClick();
        answer(DialogInterface.BUTTON_NEUTRAL);    // Create File
        Intent send = shadowOf(campaign).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File file = new File(new File(campaign.getCacheDir(), "xml"), "Potion of Healing.xml");
        // An item file uses a compendium root, not the campaign root.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<compendium version=\"5\">"));
        card.findViewById(R.id.button_share).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);   // Email
        // Email goes out as ACTION_SENDTO, also wrapped in the chooser.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(campaign).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        card.findViewById(R.id.button_edit).performClick();
        back(campaign, type(next(campaign), R.id.input_name, "Potion of Greater Healing"));
        // Renaming the item on its card updates the row, which keeps the quantity suffix.
        assertEquals("Potion of Greater Healing × 2", text(row(campaign.findViewById(R.id.treasure_list), 0), R.id.name));
        // Back closes the item card.
        campaign.onBackPressed();

        icon(campaign.findViewById(R.id.encounters_list), 0, "View Notes");
        card = book(campaign).getView();
        RecyclerView notes = card.findViewById(R.id.notes_list);
        // The encounter's text from the file shows as its first note, titled "Notes".
        assertEquals("Notes", text(row(notes, 0), R.id.name));
        ((HeaderView) card.findViewById(R.id.header_notes)).rightButton.performClick();
        save(campaign, type(type(next(campaign), R.id.input_name, "Loot"), R.id.input_body, "10 gp"));
        assertEquals(2, notes.getAdapter().getItemCount());
        // The card's edit button opens the encounter editor.
        card.findViewById(R.id.button_edit).performClick();
        back(campaign, type(next(campaign), R.id.input_name, "Goblin Trap"));
        assertEquals("Goblin Trap", text(row(campaign.findViewById(R.id.encounters_list), 0), R.id.name));
        Encounter saved = leave(campaign).encounters.get(0);
        assertEquals("Goblin Trap", saved.name);
        assertEquals("Loot", saved.notes.get(1).name);
    }

    @Test
    public void drawerItems() throws Exception {
        CampaignActivity campaign = openCampaign();
        // The action_menu item opens the drawer; one second of looper time lets it slide.
        shadowOf(campaign).clickMenuItem(R.id.action_menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = campaign.getWindow().getDecorView();    // the drawer slides in as the screen is drawn
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
        DrawerLayout drawer = campaign.findViewById(R.id.drawer_layout);
        // The drawer opens from the END edge.
        assertTrue(drawer.isDrawerOpen(Gravity.END));

        // drawer() sends the tap straight to the navigation menu, so the drawer need not stay
        // open.
        drawer(campaign, R.id.nav_compendium);
        Activity compendium = next(campaign);
        assertTrue(compendium instanceof CompendiumActivity);
        // AppManager.inCompendium is set while the compendium is open and cleared on return.
        assertTrue(AppManager.inCompendium);
        back(campaign, compendium);
        assertFalse(AppManager.inCompendium);

        drawer(campaign, R.id.nav_edit);
        Activity editor = next(campaign);
        assertTrue(editor instanceof EditCampaignActivity);
        back(campaign, type(editor, R.id.input_name, "Lost Mine of Phandelver"));
        // The campaign name on screen follows the editor.
        assertEquals("Lost Mine of Phandelver", text(campaign, R.id.name));

        drawer(campaign, R.id.nav_roll);
        // The roll entry opens the dice popup; the rules entry starts RulesActivity.
        assertNotNull(popup().findViewById(R.id.roll));
        drawer(campaign, R.id.nav_rules);
        assertTrue(next(campaign) instanceof RulesActivity);
        // Storage holds the renamed campaign.
        assertEquals("Lost Mine of Phandelver", leave(campaign).name);
    }

    @Test
    public void adventureCharacters() throws Exception {
        CampaignActivity campaign = openCampaign();
        importFile(campaign, PARTY_FILE);
        Activity adventure = openAdventure(campaign);
        // The adventure screen also has three tabs.
        assertEquals(3, adventure.<TabLayout>findViewById(R.id.tabs).getTabCount());
        RecyclerView pcs = adventure.findViewById(R.id.pcs_list);
        RecyclerView npcs = adventure.findViewById(R.id.npcs_list);
        // Tordek is row 1 of the adventure's PCs, the same order as the campaign's characters.
        assertEquals("Tordek", text(row(pcs, 1), R.id.name));
        assertEquals("Sildar", text(row(npcs, 0), R.id.name));    // no NPCs of its own yet: the campaign's

        plus(adventure, R.id.header_pc);
        save(adventure, type(type(next(adventure), R.id.input_name, "Nessa"), R.id.input_race_class, "Elf Rogue"));
        assertEquals("Nessa", text(row(pcs, 2), R.id.name));
        plus(adventure, R.id.header_npc);
        // pickCharacter goes through the NPC picker and saves a Goblin named Klarg.
        pickCharacter(adventure, "Goblin", "Klarg");
        assertEquals("Klarg", text(row(npcs, 0), R.id.name));
        // Once the adventure has its own NPC, the campaign's NPCs move into a separate section.
        assertEquals(View.VISIBLE, adventure.findViewById(R.id.campaign_npc_layout).getVisibility());
        assertEquals("Sildar", text(row(adventure.findViewById(R.id.campaign_npcs_list), 0), R.id.name));
        // Tapping that section's header clears AppManager.adventure.enabled.
        adventure.findViewById(R.id.campaign_npc_header_layout).performClick();
        assertFalse(AppManager.adventure.enabled);

        row(npcs, 0).performClick();
        assertEquals(View.VISIBLE, book(adventure).getView().findViewById(R.id.content_monster).getVisibility());
        // Back closes the creature card.
        adventure.onBackPressed();
        icon(pcs, 2, "Edit");
        back(adventure, type(next(adventure), R.id.input_name, "Nessa Swift"));
        assertEquals("Nessa Swift", text(row(pcs, 2), R.id.name));
        icon(npcs, 0, "Copy");
        answer(DialogInterface.BUTTON_POSITIVE);
        // A copied NPC takes its label in input_combatant_name, not input_name.
        save(adventure, type(next(adventure), R.id.input_combatant_name, "Klarg's Wolf"));
        // The copy makes two NPCs; deleting row 0 leaves only the wolf.
        assertEquals(2, npcs.getAdapter().getItemCount());
        icon(npcs, 0, "Delete");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Klarg's Wolf", text(row(npcs, 0), R.id.name));
        back(campaign, adventure);
        Campaign saved = leave(campaign);
        assertEquals("Klarg's Wolf", saved.adventures.get(0).npcs.get(0).label);
        assertEquals(1, saved.adventures.get(0).npcs.size());
        // A PC added in the adventure is stored among the campaign's player characters, at index
        // 2.
        assertEquals("Nessa Swift", saved.playerCharacters.get(2).label);
    }

    @Test
    public void adventureEncounters() throws Exception {
        CampaignActivity campaign = openCampaign();
        Activity adventure = newAdventure(campaign);
        // buildEncounter passes through the builder without rolling and saves the named encounter.
        buildEncounter(adventure, "Goblin Ambush");
        RecyclerView list = adventure.findViewById(R.id.encounters_list);
        assertEquals("Goblin Ambush", text(row(list, 0), R.id.name));
        row(list, 0).performClick();
        Activity tracker = next(adventure);
        assertTrue(tracker instanceof EncounterActivity);
        back(adventure, tracker);

        icon(list, 0, "Set Complete");
        // AppManager.adventure is the adventure the screen edits.
        assertEquals(Encounter.EncounterState.COMPLETED, AppManager.adventure.encounters.get(0).state);
        icon(list, 0, "View Notes");
        assertEquals(View.VISIBLE, book(adventure).getView().findViewById(R.id.content_encounter).getVisibility());
        adventure.onBackPressed();
        icon(list, 0, "Edit");
        back(adventure, type(next(adventure), R.id.input_name, "Goblin Hill"));
        icon(list, 0, "Copy");
        save(adventure, type(next(adventure), R.id.input_name, "Goblin Hill 2"));
        icon(list, 0, "Delete");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Goblin Hill 2", text(row(list, 0), R.id.name));
        // The campaign's own list stays empty; the encounters belong to the adventure.
        assertEquals(0, AppManager.campaign.encounters.size());
        back(campaign, adventure);
        assertEquals("Goblin Hill 2", leave(campaign).adventures.get(0).encounters.get(0).name);
    }

    @Test
    public void adventureNotesAndTreasure() throws Exception {
        CampaignActivity campaign = openCampaign();
        Activity adventure = newAdventure(campaign);
        plus(adventure, R.id.header_notes);
        save(adventure, type(type(next(adventure), R.id.input_name, "Trail"), R.id.input_body, "Goblin tracks."));
        RecyclerView notes = adventure.findViewById(R.id.notes_list);
        row(notes, 0).findViewById(R.id.body).performClick();
        // Changing the body in the editor and going back shows the new text in the row.
        back(adventure, type(next(adventure), R.id.input_body, "Goblin tracks lead east."));
        assertEquals("Goblin tracks lead east.", text(row(notes, 0), R.id.body));

        plus(adventure, R.id.header_treasure);
        pickItem(adventure, "Longsword");
        RecyclerView treasure = adventure.findViewById(R.id.treasure_list);
        assertEquals("Longsword", text(row(treasure, 0), R.id.name));
        icon(treasure, 0, "Quantity");
        // With no clearing long press, digit 2 is appended to the current quantity of 1, giving
        // 12.
        popup().findViewById(R.id.n2).performClick();
        popup().findViewById(R.id.equals).performClick();
        idle();
        assertEquals("Longsword × 12", text(row(treasure, 0), R.id.name));
        row(treasure, 0).performClick();
        assertEquals(View.VISIBLE, book(adventure).getView().findViewById(R.id.content_item).getVisibility());
        adventure.onBackPressed();
        icon(treasure, 0, "Copy");
        answer(DialogInterface.BUTTON_POSITIVE);
        save(adventure, type(next(adventure), R.id.input_name, "Shortsword"));
        icon(treasure, 0, "Delete");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The campaign's item list stays empty; the copy, renamed Shortsword, is saved with the
        // adventure.
        assertEquals(0, AppManager.campaign.items.size());
        back(campaign, adventure);
        Campaign saved = leave(campaign);
        assertEquals("Goblin tracks lead east.", saved.adventures.get(0).notes.get(0).text);
        assertEquals("Shortsword", saved.adventures.get(0).items.get(0).name);
    }

    // ---- navigation through the app's own screens ----

    private Activity menu;

    /** Main menu FAB -> the campaign editor (CREATE) -> name, save -> the app opens the campaign. */
    private CampaignActivity openCampaign() throws Exception {
        // The main menu is kept in menu, where leave goes back to.
        menu = start();
        click(menu, R.id.button_add);
        Activity editor = type(next(menu), R.id.input_name, "Lost Mine");
        // Saving the editor makes the main menu start the new campaign, which next returns.
        save(menu, editor);
        return (CampaignActivity) next(menu);
    }

    /** Back to the main menu, then the campaign as saved: the app loads its files again. */
    private Campaign leave(CampaignActivity campaign) {
        // Pending looper work runs before back, so the campaign's last changes are in place when
        // it is left.
        idle();
        back(menu, campaign);
        restart();
        // The first campaign of the reloaded database is taken as the one the test built.
        return AppManager.getDatabase().campaigns.get(0);
    }

    /** Adventures "+" -> the adventure editor: title, save -> the new adventure opens. */
    private Activity newAdventure(CampaignActivity campaign) throws Exception {
        plus(campaign, R.id.header_adventures);
        save(campaign, type(next(campaign), R.id.input_name, "Cragmaw Hideout"));
        // openAdventure taps row 0, so the new adventure must be the first in the list.
        return openAdventure(campaign);
    }

    private Activity openAdventure(CampaignActivity campaign) throws Exception {
        row(campaign.findViewById(R.id.adventures_list), 0).performClick();
        Activity adventure = next(campaign);
        assertTrue(adventure instanceof AdventureActivity);
        return adventure;
    }

    /** The NPC picker the NPC "+" opened: Alphabetical -> the creature -> scaler, Continue -> its editor: name, save. */
    private void pickCharacter(Activity parent, String creature, String name) throws Exception {
        Activity sorts = next(parent);
        // Row 1 of the sort list is the Alphabetical sort.
        row(sorts.findViewById(R.id.list), 1).performClick();
        Activity creatures = next(sorts);
        ((TextView) creatures.findViewById(R.id.search)).setText(creature);
        tap(creatures.findViewById(R.id.list), creature);
        Activity scaler = next(creatures);
        shadowOf(scaler).clickMenuItem(R.id.action_continue);
        // idle lets the scaler start the editor before next reads it.
        idle();
        // The NPC editor takes its name in input_combatant_name.
        save(scaler, type(next(scaler), R.id.input_combatant_name, name));
        // Each returnTo closes one screen, innermost first.
        returnTo(creatures, scaler);
        returnTo(sorts, creatures);
        returnTo(parent, sorts);
    }

    /** Header "+" -> encounter builder -> Continue -> encounter editor: title, save -> back in {@code parent}. */
    private void buildEncounter(Activity parent, String name) throws Exception {
        plus(parent, R.id.header_encounters);
        Activity builder = next(parent);
        // Continue with nothing rolled takes the builder straight to the encounter editor.
        shadowOf(builder).clickMenuItem(R.id.action_continue);
        idle();
        save(builder, type(next(builder), R.id.input_name, name));
        returnTo(parent, builder);
    }

    /** The item picker the treasure "+" opened: category "All" -> the item -> its editor, save -> back in {@code parent}. */
    private void pickItem(Activity parent, String name) throws Exception {
        Activity categories = next(parent);
        // tap scrolls row by row until it reaches the row showing "All".
        tap(categories.findViewById(R.id.list), "All");
        Activity items = next(categories);
        ((TextView) items.findViewById(R.id.search)).setText(name);
        tap(items.findViewById(R.id.list), name);
        // The item's editor opens already filled, so saving it unchanged adds the item.
        save(items, next(items));
        returnTo(categories, items);
        returnTo(parent, categories);
    }

    /** The campaign drawer's item {@code id}, as a tap on it. */
    static void drawer(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // idle runs what the menu action posted.
        idle();
    }

    /** Drawer Import -> Import -> the file chosen in the system picker. */
    static void importFile(Activity campaign, String xml) throws Exception {
        // The XML goes into the app's files dir, and the picker answer points at that file.
        File file = new File(campaign.getFilesDir(), "import.xml");
        try (FileWriter out = new FileWriter(file)) {
            out.write(xml);
        }
        drawer(campaign, R.id.nav_import);
        // The import entry asks first; the positive button starts the document picker with request
        // code 2000.
        answer(DialogInterface.BUTTON_POSITIVE);
        pick(campaign, 2000, Uri.fromFile(file));
    }

    /** Answers the system picker that {@code activity} started with request code rc. */
    static void pick(Activity activity, int rc, Uri uri) {
        // The plain started-activity record is taken off first; the loop then skips queued
        // requests until code rc, and the result carries uri as its data.
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        while (request.requestCode != rc) request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** A picture on the device. */
    static Uri picture() throws Exception {
        // Writes an 8 x 8 PNG to the cache dir; its name gives the URI the .png ending checked in
        // campaignNotes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The card shown over the screen. */
    static Fragment book(Activity activity) {
        idle();
        // The card lives in book_placeholder, which must also be visible.
        Fragment book = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.book_placeholder);
        assertTrue(book instanceof BookFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.book_placeholder).getVisibility());
        // One frame lays the card out before callers look inside it.
        frame();
        return book;
    }

    /** Taps the row's icon and picks {@code title} in its menu. */
    static void icon(RecyclerView list, int i, String title) {
        // icon_right opens the row's ActionMenu.
        row(list, i).findViewById(R.id.icon_right).performClick();
        choose(title);
    }

    /** Taps the row showing {@code text}. */
    static void tap(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first gets the row laid out, so row() finds its holder.
            list.scrollToPosition(i);
            View row = row(list, i);
            if (shows(row, text)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        // A TextView answers by its own whole text; hidden views also match here.
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The content of the popup window shown last. */
    static View popup() {
        idle();
        // Robolectric keeps the app's most recent popup window, whose content is returned.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static Activity type(Activity editor, int id, String text) {
        ((EditBoxText) editor.findViewById(id)).editText.setText(text);
        // Returning the editor lets calls nest, as in type(type(next(...), ...), ...).
        return editor;
    }

    static void save(Activity parent, Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // idle lets the save finish before the parent resumes.
        idle();
        returnTo(parent, editor);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static void frame() {
        // Advances the main looper by 100 ms so posted layout and animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list's row at position i, laid out as on screen. */
    static View row(RecyclerView list, int i) {
        // frame lays out rows; a row not laid out has no holder, which the assert reports by
        // position.
        frame();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, holder);
        return holder.itemView;
    }

    static void plus(Activity activity, int headerId) {
        ((HeaderView) activity.findViewById(headerId)).rightButton.performClick();
        // idle lets the started screen or dialog settle before the caller looks for it.
        idle();
    }

    /** Picks the entry titled {@code title} in the ActionMenu popup shown last. */
    static void choose(String title) {
        idle();
        // ActionMenu entries are the children of action_menu_list, each labelled by its
        // action_menu_title.
        ViewGroup list = popup().findViewById(R.id.action_menu_list);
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

    static void answer(int which) {
        // which is one of DialogInterface's BUTTON_ constants, applied to the most recently shown
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        idle();
    }
}
