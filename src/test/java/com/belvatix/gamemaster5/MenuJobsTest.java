/*
 * Drives the main menu from app start through Robolectric and checks what each action leaves
 * behind. Tests start or restart the app with inherited helpers, click toolbar items, buttons and
 * grid rows, answer the most recent AlertDialog and pick entries from popup menus. They then check
 * the DataStore, the save files in the app's files directory and the intents the menu starts. The
 * private helpers at the end wrap the repeated steps: making a campaign in the editor, opening
 * backup or load, unwrapping chooser intents and finding grid rows once the main looper has run.
 * Started intents are consumed from a queue in order, so leftover ones are drained before a helper
 * reads the next.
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
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.common.RateDialogHelper;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.ui.CampaignActivity;
import com.belvatix.gamemaster5.ui.EditCampaignActivity;
import com.belvatix.gamemaster5.ui.SelectFileActivity;
import com.belvatix.gamemaster5.ui.WebActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs 1-16: the start and the main menu, each run from the app's start, unpaid. */
public class MenuJobsTest extends AppTest {

    @Test
    public void startUpLoadsDefaultsThenSavedData() throws Exception {
        // start() returns the menu activity; on a first start the compendium must already hold
        // monsters before any save exists.
        Activity menu = start();
        DataStore db = AppManager.getDatabase();
        int monsters = db.monsters.size();
        assertTrue(monsters > 0);
        // The static data version is 32, the same number the backup test expects inside the
        // written XML.
        assertEquals(32, DataStore.version);
        createCampaign(menu, "Lost Mine");
        // After restart() the database is fetched again and must still hold the campaign and the
        // same monster count, and the compendium save file must be on disk.
        restart();
        db = AppManager.getDatabase();
        assertEquals(1, db.campaigns.size());
        assertEquals("Lost Mine", db.campaigns.get(0).name);
        assertEquals(monsters, db.monsters.size());
        assertTrue(new File(files(), "saveCompendium.xml").exists());
        // A fresh start() after the restart must show the saved campaign as row 0 of the grid.
        assertEquals("Lost Mine", rowTitle(start(), 0));
    }

    @Test
    public void tipsShowOnceAndRechargesUpdateMergesDefaults() throws Exception {
        // Without Fight Club 5 installed no tip shows; with it the FC5 tip opens the Play Store.
        Activity menu = start();
        // visibleDialog() is null both when no AlertDialog was built and when the latest one is
        // already dismissed, so this holds on a plain start with no tip.
        assertNull(visibleDialog());
        PackageInfo fc5 = new PackageInfo();
        fc5.packageName = "com.belvatix.fightclub5";
        // Registers the package with the shadow PackageManager; the tip is only expected on the
        // start that follows the restart.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(fc5);
        restart();
        menu = start();
        assertEquals("Fight Club 5th Edition", title(visibleDialog()));
        // The positive button of the tip must start an activity whose data is the store URI
        // asserted below.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.belvatix.fc5", shadowOf(menu).getNextStartedActivity().getDataString());
        // A save older than version 32 queues RECHARGES (and FC5 is not shown twice); "Update" merges the defaults.
        write("saveData.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><version>20</version><uid>2000</uid></data>");
        restart();
        // Loading the version-20 save leaves the compendium empty until the user answers the tip.
        assertTrue(AppManager.getDatabase().monsters.isEmpty());
        menu = start();
        assertEquals("Recharging Abilities", title(visibleDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the tip fills the compendium again in place, without another restart.
        assertFalse(AppManager.getDatabase().monsters.isEmpty());
        // The one-time "Setup Complete" tip of the campaign editor.
        click(menu, R.id.button_add);
        Activity editor = next(menu);
        assertEquals("Setup Complete", title(visibleDialog()));
        visibleDialog().dismiss();
        // Resuming the editor after the tip was dismissed must not bring it back, which is what
        // the one-time tip means here.
        resume(editor);
        assertNull(visibleDialog());
    }

    @Test
    public void ratePromptNotShownUnpaid() throws Exception {
        Activity menu = start();
        Activity campaign = createCampaign(menu, "Lost Mine");
        // Counters as after many sessions; the prompt is for premium users only.
        for (String key : new String[] {"rate_hp", "rate_rolls", "rate_roll_advantage", "rate_round"})
            for (int i = 0; i < 10; i++) RateDialogHelper.incrementCounter(key);
        // Going back to the menu is where a rate prompt could appear; with the counters raised and
        // no premium, none may.
        back(menu, campaign);
        assertNull(visibleDialog());
    }

    @Test
    public void helpSendsMailWithSaveFilesAndShowsFaq() throws Exception {
        Activity menu = start();
        createCampaign(menu, "Lost Mine");
        // Runs queued work, then drops any started intent still queued from creating the campaign,
        // so chosen() below reads the help chooser and not that intent.
        idle();
        shadowOf(menu).getNextStartedActivity();
        shadowOf(menu).clickMenuItem(R.id.action_help);
        // In the help dialog the positive button writes a mail, the negative one shares the save
        // files and the neutral one opens the FAQ, as the three blocks check.
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent mail = chosen(menu);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("help@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(menu).clickMenuItem(R.id.action_help);
        answer(DialogInterface.BUTTON_NEGATIVE);
        Intent save = chosen(menu);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, save.getAction());
        // Every attachment must be a content: URI; its last path segment is taken as the file
        // name, so the data file, the compendium and the campaign file named by its uid must all
        // be among them.
        ArrayList<Uri> uris = save.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        ArrayList<String> names = new ArrayList<>();
        for (Uri u : uris) {
            assertEquals("content", u.getScheme());
            names.add(u.getLastPathSegment());
        }
        assertTrue(names.toString(), names.contains("saveData.xml"));
        assertTrue(names.contains("saveCompendium.xml"));
        assertTrue(names.contains("saveCampaign" + AppManager.getDatabase().campaigns.get(0).uid + ".xml"));

        shadowOf(menu).clickMenuItem(R.id.action_help);
        answer(DialogInterface.BUTTON_NEUTRAL);
        WebActivity faq = (WebActivity) next(menu);
        // The FAQ screen loads its page from the app's assets into the WebView.
        assertEquals("file:///android_asset/FAQ.html", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aboutPopupLinksToPlayStore() throws Exception {
        Activity menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_about);
        // getLatestPopupWindow gives the popup shown last, here the About popup; each app entry in
        // it must start a store intent.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.app_calculator).performClick();
        assertEquals("market://details?id=com.belvatix.d20calc", shadowOf(menu).getNextStartedActivity().getDataString());
        popup.getContentView().findViewById(R.id.app_fc5).performClick();
        assertEquals("market://details?id=com.belvatix.fc5", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsStoredAndReadBack() throws Exception {
        Activity menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_settings);
        Activity settings = next(menu);
        // keys and options are parallel arrays: keys[i] is the preference whose switch drives
        // options[i], so both must keep the same order and length.
        String[] keys = {"settings_dark", "settings_easy", "settings_auto_roll", "settings_auto_recharge",
                "settings_group_creatures", "settings_sfx"};
        AppManager.Option[] options = {AppManager.Option.DARK_MODE, AppManager.Option.EASY_MODE, AppManager.Option.AUTO_ROLL,
                AppManager.Option.AUTO_RECHARGE, AppManager.Option.GROUP_CREATURES, AppManager.Option.SFX};
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (int i = 0; i < keys.length; i++) {
            SwitchPreference sw = (SwitchPreference) fragment.findPreference(keys[i]);
            // Each switch is checked once from its default state; a default that changes would
            // make both the first and the second loop fail.
            boolean before = options[i].getDefaultValue();
            assertEquals(before, sw.isChecked());
            // performClick needs the preference screen; after idle() the stored option must be the
            // opposite of its default.
            sw.performClick(fragment.getPreferenceScreen());
            idle();
            assertEquals(!before, AppManager.getOption(options[i]));
        }
        assertNotNull(visibleDialog());  // dark mode: "return to the main menu"
        // After the restart every switch must show the flipped value, which proves the values were
        // stored and not only held in memory.
        restart();
        shadowOf(menu).clickMenuItem(R.id.action_settings);
        settings = next(menu);
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (int i = 0; i < keys.length; i++)
            assertEquals(!options[i].getDefaultValue(), ((SwitchPreference) fragment.findPreference(keys[i])).isChecked());
        // Dark mode: the screens pick MainTheme_Dark.
        shadowOf(menu).clickMenuItem(R.id.action_help);
        answer(DialogInterface.BUTTON_NEUTRAL);
        Activity faq = next(menu);
        TypedValue color = new TypedValue();
        // With dark mode on, the FAQ activity's theme must resolve the header color attribute to
        // the value asserted; passing true makes resolveAttribute follow references to the final
        // color.
        faq.getTheme().resolveAttribute(R.attr.combatantHeaderColor, color, true);
        assertEquals(0xFFBDBDBD, color.data);
    }

    @Test
    public void secondCampaignOpensUpgradeDialog() throws Exception {
        Activity menu = start();
        createCampaign(menu, "Lost Mine");
        // With one campaign already there and no premium, the add button shows the upgrade dialog
        // instead of starting the editor, so no activity is started and the count stays 1.
        click(menu, R.id.button_add);
        assertEquals("Premium Version", title(visibleDialog()));
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(1, AppManager.getDatabase().campaigns.size());
    }

    @Test
    public void upgradeWithoutBillingUnlocksNothing() throws Exception {
        Activity menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_purchase);
        assertEquals("Premium Version", title(visibleDialog()));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Idling one second lets the purchase callbacks finish; afterwards no dialog is up,
        // premium is still off and the purchase item is still in the toolbar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(visibleDialog());
        assertFalse(AppManager.hasPremium());
        assertTrue(menuItem(menu, R.id.action_purchase).isVisible());
    }

    @Test
    public void upgradeOnAmazonAnswersUnpaid() throws Exception {
        // The manufacturer is set before start(), and with it the purchase answers with the error
        // message asserted below.
        ShadowBuild.setManufacturer("Amazon");
        Activity menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_purchase);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Unable to complete purchase. Please try again.", message(visibleDialog()));
        assertFalse(AppManager.hasPremium());
    }

    @Test
    public void campaignShowsBannerWhileTrial() throws Exception {
        Activity campaign = createCampaign(start(), "Lost Mine");
        // While unpaid, the campaign screen holds an ad view that is visible.
        AdView ad = campaign.findViewById(R.id.adView);
        assertNotNull(ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void openCampaignFromList() throws Exception {
        Activity menu = start();
        Activity campaign = createCampaign(menu, "Lost Mine");
        back(menu, campaign);
        // Clicking row 0 must open a CampaignActivity, set AppManager.campaign to the clicked
        // campaign and show its name on the screen.
        row(menu, 0).performClick();
        idle();
        campaign = next(menu);
        assertTrue(campaign instanceof CampaignActivity);
        assertEquals("Lost Mine", AppManager.campaign.name);
        assertEquals("Lost Mine", ((TextView) campaign.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void createCampaignSavesAndOpensIt() throws Exception {
        Activity menu = start();
        Activity campaign = createCampaign(menu, "Lost Mine");
        assertTrue(campaign instanceof CampaignActivity);
        Campaign c = AppManager.getDatabase().campaigns.get(0);
        // A new campaign starts with exactly one player character; idle() runs queued work first,
        // so the file read below reflects the save.
        assertEquals(1, c.playerCharacters.size());
        idle();
        assertTrue(read("saveCampaign" + c.uid + ".xml").contains("Lost Mine"));
    }

    @Test
    public void cancelOnCreateRemovesCampaign() throws Exception {
        Activity menu = start();
        click(menu, R.id.button_add);
        Activity editor = next(menu);
        visibleDialog().dismiss();
        // Pressing add already puts a campaign into the database while the editor is open.
        assertEquals(1, AppManager.getDatabase().campaigns.size());
        back(menu, editor);
        // Leaving the editor with back instead of save must remove that campaign from both the
        // database and the grid's adapter.
        assertEquals(0, AppManager.getDatabase().campaigns.size());
        assertEquals(0, ((RecyclerView) menu.findViewById(R.id.campaigns_grid)).getAdapter().getItemCount());
    }

    @Test
    public void editCopyDeleteCampaign() throws Exception {
        Activity menu = start();
        Activity campaign = createCampaign(menu, "Lost Mine");
        back(menu, campaign);
        // Edit: a new name, saved on leaving the editor.
        rowButton(menu, 0);
        choose("Edit");
        Activity editor = next(menu);
        assertTrue(editor instanceof EditCampaignActivity);
        ((EditBoxText) editor.findViewById(R.id.input_name)).editText.setText("Tomb of Horrors");
        // The new name is taken on leaving with back, without a save click, and shows in row 0.
        back(menu, editor);
        assertEquals("Tomb of Horrors", rowTitle(menu, 0));
        // Copy: unpaid, a second campaign is the upgrade.
        rowButton(menu, 0);
        choose("Copy");
        assertEquals("Premium Version", title(visibleDialog()));
        // Delete: gone from the list, its file kept.
        int uid = AppManager.getDatabase().campaigns.get(0).uid;
        rowButton(menu, 0);
        choose("Delete");
        // In the delete confirmation the negative button is the one that deletes.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, AppManager.getDatabase().campaigns.size());
        idle();
        // After queued work runs, the deleted campaign's save file must still be on disk.
        assertTrue(new File(files(), "saveCampaign" + uid + ".xml").exists());
    }

    @Test
    public void backupWrittenAndShared() throws Exception {
        Activity menu = start();
        createCampaign(menu, "Lost Mine");
        shadowOf(menu).getNextStartedActivity();
        Intent share = backup(menu);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The shared backup is written under the cache directory at xml/GameMaster5.backup and
        // must hold the campaign and the version tag.
        String xml = new String(Files.readAllBytes(new File(menu.getCacheDir(), "xml/GameMaster5.backup").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("Lost Mine"));
        assertTrue(xml.contains("<version>32</version>"));
    }

    @Test
    public void restoreReplacesCampaignsAndRejectsUnreadableFile() throws Exception {
        Activity menu = start();
        createCampaign(menu, "Lost Mine");
        shadowOf(menu).getNextStartedActivity();
        // The user picks the stored backup: the picker hands back its content: Uri.
        Uri backup = backup(menu).getParcelableExtra(Intent.EXTRA_STREAM);
        rowButton(menu, 0);
        choose("Delete");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The compendium size before the restore, so loading can be shown to leave it unchanged.
        int monsters = AppManager.getDatabase().monsters.size();

        load(menu, backup);
        // A good backup shows the success dialog, brings the campaign back to row 0 and keeps the
        // compendium count.
        assertEquals("Load Complete", title(visibleDialog()));
        assertEquals("Lost Mine", rowTitle(menu, 0));
        assertEquals(monsters, AppManager.getDatabase().monsters.size());

        Uri bad = Uri.parse("content://downloads/broken.backup");
        // Registering a stream for the URI with the shadow resolver lets the file open, so the
        // failure comes from its text, which is not a backup.
        shadowOf(menu.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("this is not a backup".getBytes(StandardCharsets.UTF_8)));
        load(menu, bad);
        assertEquals("Load Failed", title(visibleDialog()));
        // A failed load leaves the restored campaign in place.
        assertEquals(1, AppManager.getDatabase().campaigns.size());
    }

    @Test
    public void recoverDeletedCampaignsWithinTrial() throws Exception {
        Activity menu = start();
        for (String name : new String[] {"Lost Mine", "Tomb of Horrors"}) {
            // Each campaign is created, the menu shown again, and the campaign deleted from row 0,
            // so the grid is empty before the next one is added and two deleted save files remain.
            back(menu, createCampaign(menu, name));
            rowButton(menu, 0);
            choose("Delete");
            answer(DialogInterface.BUTTON_NEGATIVE);
        }
        idle();
        shadowOf(menu).clickMenuItem(R.id.action_backup);
        // The neutral button of the backup dialog opens the recovery list, which must list both
        // deleted campaigns.
        answer(DialogInterface.BUTTON_NEUTRAL);
        Activity recover = next(menu);
        assertTrue(recover instanceof SelectFileActivity);
        RecyclerView list = recover.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        View entry = row(list, 0);
        // The first entry's title is kept to check, after going back, that this is the campaign
        // that reappears on the menu.
        String first = ((TextView) entry.findViewById(R.id.title)).getText().toString();
        assertTrue(((TextView) entry.findViewById(R.id.subtitle)).getText().toString().startsWith("Last modified: "));
        // Clicking an entry shows its action popup; after Recover the entry leaves the list.
        entry.performClick();
        idle();
        choose("Recover");
        assertEquals(1, list.getAdapter().getItemCount());
        // Unpaid, the second one is the upgrade.
        row(list, 0).performClick();
        idle();
        choose("Recover");
        assertEquals("Premium Version", title(visibleDialog()));
        assertEquals(1, AppManager.getDatabase().campaigns.size());
        recover.onBackPressed();
        // Back on the menu, the grid must show the recovered campaign.
        resume(menu);
        assertEquals(first, rowTitle(menu, 0));
    }

    // ---- navigation ----

    private static MenuItem menuItem(Activity activity, int id) {
        // Looks the item up in the toolbar's menu, so its visibility is what the menu currently
        // shows.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** FAB -> campaign editor (the first-time tip dismissed) -> name -> save: the app opens the campaign. */
    private Activity createCampaign(Activity menu, String name) throws Exception {
        click(menu, R.id.button_add);
        Activity editor = next(menu);
        AlertDialog tip = visibleDialog();
        // The tip shows only the first time the editor opens, so later calls find no visible
        // dialog and skip the dismiss.
        if (tip != null) tip.dismiss();
        ((EditBoxText) editor.findViewById(R.id.input_name)).editText.setText(name);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // returnTo brings the menu back after the editor closes, and next() then yields the
        // campaign activity the app starts after the save.
        returnTo(menu, editor);
        return next(menu);
    }

    private Intent backup(Activity menu) {
        // The positive button of the backup dialog shares the backup; the share intent is returned
        // from inside its chooser.
        shadowOf(menu).clickMenuItem(R.id.action_backup);
        answer(DialogInterface.BUTTON_POSITIVE);
        return chosen(menu);
    }

    /** Backup -> Load -> the file the user picks in the system chooser. */
    private void load(Activity menu, Uri uri) {
        shadowOf(menu).clickMenuItem(R.id.action_backup);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The started chooser must wrap an ACTION_GET_CONTENT intent; receiveResult answers it as
        // if the user picked uri.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(menu).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // idle() lets the load run and its result dialog show before the caller checks it.
        idle();
    }

    private static Intent chosen(Activity from) {
        // Takes the next started intent from the queue, which must be a chooser, and returns the
        // intent it wraps in EXTRA_INTENT, so older intents must have been drained first.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static View row(RecyclerView list, int i) {
        // Runs the main looper for 100 ms so the RecyclerView can lay out and bind; a position
        // without a bound holder gives null, which fails here with the row index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, holder);
        return holder.itemView;
    }

    private static View row(Activity menu, int i) {
        // Rows of the menu's campaign grid, found the same way as any other list.
        return row((RecyclerView) menu.findViewById(R.id.campaigns_grid), i);
    }

    private static String rowTitle(Activity menu, int i) {
        return ((TextView) row(menu, i).findViewById(R.id.text)).getText().toString();
    }

    private static void rowButton(Activity menu, int i) {
        // Clicks the row's own button rather than the row; idle() lets its popup appear so
        // choose() can find it.
        row(menu, i).findViewById(R.id.button).performClick();
        idle();
    }

    /** Picks the entry titled {@code title} in the ActionMenu popup shown last. */
    private static void choose(String title) {
        // Walks the children of the popup's list and clicks the first entry whose title matches
        // exactly; with no match it throws an AssertionError naming the title.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup list = popup.getContentView().findViewById(R.id.action_menu_list);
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

    private static AlertDialog visibleDialog() {
        // Only the most recent AlertDialog is looked at, and only while it is showing; an older
        // dialog still open behind it is not seen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a null title into the text "null" instead of throwing, so a missing
        // title fails as a mismatch.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void answer(int which) {
        // Throws a NullPointerException when no dialog is showing; idle() after the click runs
        // whatever the button queued.
        visibleDialog().getButton(which).performClick();
        idle();
    }

    private static File files() {
        // The app's files directory, where the save files the tests write and read are kept.
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static void write(String name, String text) throws Exception {
        // Replaces any file of that name; try-with-resources closes the stream even when the write
        // throws.
        try (FileOutputStream out = new FileOutputStream(new File(files(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(String name) throws Exception {
        // Reads the whole file as UTF-8 text.
        return new String(Files.readAllBytes(new File(files(), name).toPath()), StandardCharsets.UTF_8);
    }
}
