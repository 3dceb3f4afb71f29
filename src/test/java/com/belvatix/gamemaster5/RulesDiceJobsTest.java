/*
 * Exercises the rules reference with its custom-rules import and restore, note pictures and the
 * dice calculator, then checks DiceFormula directly: how it parses, shows, bounds and rolls
 * formulas. Screen tests start from the main menu and move through activities by clicking,
 * pressing Save or picking menu items, taking each newly started activity in turn. Dialogs and
 * popups are reached as the latest one shown, so each is read before another opens. Content picks
 * are simulated by registering an input stream for a Uri and handing a result back, and idle runs
 * queued work before written files are checked. Formula tests roll a formula many times and
 * compare the set of totals seen with the expected range.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Picture;
import com.belvatix.gamemaster5.ui.RulesActivity;
import com.belvatix.gamemaster5.ui.WebActivity;
import com.belvatix.gamemaster5.util.DiceFormula;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 65-68: the rules reference, custom rules, help pages and pictures, the dice calculator; the dice rules. */
public class RulesDiceJobsTest extends AppTest {

    @Test
    public void job65RulesReferenceKeepsScroll() throws Exception {
        Activity menu = start();
        RulesActivity rules = openRules(menu);
        WebView web = rules.findViewById(R.id.webview);
        // A fresh start loads the bundled default page from the app's assets.
        assertEquals("file:///android_asset/rules_default.html", shadowOf(web).getLastLoadedUrl());

        // The offset set here must come back in the next rules screen once this one has been
        // closed and stopped.
        web.scrollTo(0, 640);
        rules.onBackPressed();
        assertTrue(rules.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(rules);   // Android stops the closed screen
        RulesActivity again = openRules(menu);
        WebView web2 = again.findViewById(R.id.webview);
        assertEquals(640, web2.getScrollY());

        long now = SystemClock.uptimeMillis();
        again.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        // A Back key-down followed by a repeat flagged as a long press 600 ms later scrolls the
        // page to the top instead of closing the screen.
        again.dispatchKeyEvent(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        assertEquals(0, web2.getScrollY());
        assertFalse(again.isFinishing());
    }

    @Test
    public void job66CustomRulesImportShareRestore() throws Exception {
        RulesActivity rules = openRules(start());
        WebView web = rules.findViewById(R.id.webview);
        // The custom sheet and its stylesheet sit in the app's files folder; import must write
        // both and restore must delete both.
        File html = new File(rules.getFilesDir(), "rules.html");
        File css = new File(rules.getFilesDir(), "default.css");

        // Import: the user picks an HTML file; the picker hands back its content Uri
        shadowOf(rules).clickMenuItem(R.id.action_import);
        // In the import dialog Positive is Import, Negative is Edit Sample and Neutral is View
        // Tutorial, as the steps below use them.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(rules).getNextStartedActivity();
        // The app starts a chooser, and the actual GET_CONTENT request travels inside it as
        // EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/html", pick.getType());
        String page = "<html><head><link rel=\"stylesheet\" href=\"default.css\"></head><body><h1>House Rules</h1></body></html>";
        Uri picked = Uri.parse("content://com.example.files/house_rules.html");
        shadowOf(rules.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
        // The chooser intent is answered with the picked Uri, whose registered stream supplies the
        // page bytes.
        shadowOf(rules).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(page, new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8));
        // A default.css beginning with a body rule is written next to the imported page, which
        // links it by that name.
        assertTrue(new String(Files.readAllBytes(css.toPath()), StandardCharsets.UTF_8).startsWith("body {"));
        // The custom page is loaded from its file path, not from the assets.
        assertEquals("file:///" + html.getPath(), shadowOf(web).getLastLoadedUrl());

        // Edit Sample: the bundled sample goes out through the FileProvider
        shadowOf(rules).clickMenuItem(R.id.action_import);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Edit Sample also goes through a chooser, and the ACTION_SEND inside carries the file as
        // EXTRA_STREAM.
        Intent send = shadowOf(rules).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri sample = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belvatix.gamemaster5.fileprovider", sample.getAuthority());
        assertTrue(sample.getPath().endsWith("rules_sample.html"));
        // The shared Uri uses the app's FileProvider authority, and the file behind it is a
        // non-empty file under the cache's xml folder.
        assertTrue(new File(new File(rules.getCacheDir(), "xml"), "rules_sample.html").length() > 0);

        // View Tutorial: the help page by name
        shadowOf(rules).clickMenuItem(R.id.action_import);
        dialogButton(AlertDialog.BUTTON_NEUTRAL);
        Activity tutorial = next(rules);
        // The tutorial opens in a new screen that loads its page from the assets.
        assertEquals("file:///android_asset/rules_tutorial.html", shadowOf((WebView) tutorial.findViewById(R.id.webview)).getLastLoadedUrl());

        // Restore Default: the custom sheet and its css are gone, the default page is back
        shadowOf(rules).clickMenuItem(R.id.action_restore);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(html.exists());
        assertFalse(css.exists());
        // After restore the rules screen shows the default asset page again.
        assertEquals("file:///android_asset/rules_default.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void job67SavedPictureOpensByUri() throws Exception {
        Activity menu = start();
        Activity campaignEditor = newCampaign(menu);
        click(campaignEditor, R.id.add_note);
        Activity noteEditor = next(campaignEditor);
        ((EditBoxText) noteEditor.findViewById(R.id.input_name)).editText.setText("Map");
        ((EditBoxText) noteEditor.findViewById(R.id.input_body)).editText.setText("The old keep");
        ((RecyclerView) noteEditor.findViewById(R.id.pictures_list)).getChildAt(0).performClick();
        // Clicking the first cell of the note's picture list starts the image pick, answered
        // below.
        Intent pick = shadowOf(noteEditor).getNextStartedActivity();
        Bitmap map = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        map.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/internal/images/media/7");
        // An 8 by 8 PNG is registered under the picked Uri, so the editor reads real image bytes.
        shadowOf(noteEditor.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(noteEditor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        save(campaignEditor, noteEditor);
        Activity campaign = openCampaign(menu, campaignEditor);

        RecyclerView notes = campaign.findViewById(R.id.notes_list);
        notes.getChildAt(0).findViewById(R.id.header).performClick();
        // Tapping the header opens the note, and one second of main-looper time passes before its
        // picture list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView pictures = notes.getChildAt(0).findViewById(R.id.pictures_list);
        pictures.getChildAt(0).performClick();
        Activity viewer = next(campaign);
        Picture picture = AppManager.campaign.notes.get(0).pictures.get(0);
        // The viewer shows a file named from the picture's imageId: imageId 3 would give
        // saveImage3.png in the files folder.
        File saved = new File(viewer.getFilesDir(), "saveImage" + picture.imageId + ".png");
        assertEquals(saved.toURI().toString(), shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
        idle();   // images are written after the step that added them
        assertTrue(saved.length() > 0);
    }

    @Test
    public void job68InputFormulaHandsBackToCharacter() throws Exception {
        Activity campaignEditor = newCampaign(start());
        ((RecyclerView) campaignEditor.findViewById(R.id.pcs_list)).getChildAt(0).performClick();
        // The new campaign's first player character opens in its editor.
        Activity character = next(campaignEditor);
        EditBoxSelect hitDice = character.findViewById(R.id.input_hd);
        hitDice.performClick();
        PopupWindow popup = popup();
        View calc = popup.getContentView();
        // A long press on delete clears the input before typing.
        calc.findViewById(R.id.del).performLongClick();
        keys(calc, R.id.n4, R.id.d10, R.id.op_add, R.id.ability_con);
        // The keys build a spaced display form, so 4, d10, + and CON show as 4d10 + CON.
        assertEquals("4d10 + CON", ((TextView) calc.findViewById(R.id.input)).getText().toString());
        calc.findViewById(R.id.equals).performClick();
        assertFalse(popup.isShowing());
        // Equals closes the popup and writes the display form into the hit dice field.
        assertEquals("4d10 + CON", hitDice.text.getText().toString());
        character.onBackPressed();
        returnTo(campaignEditor, character);
        // The stored form drops the spaces and writes CON as %3, matching the %1 to %6 order of
        // STR through CHA.
        assertEquals("4d10+%3", AppManager.campaign.playerCharacters.get(0).hitDice);
    }

    @Test
    public void job68CalculatorRollsFormulaWithSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created from here on is recorded, so the sounds can be counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        RulesActivity rules = openRules(start());
        shadowOf(rules).clickMenuItem(R.id.action_roll);
        View calc = popup().getContentView();
        TextView input = calc.findViewById(R.id.input);
        // An empty input shows 0.
        assertEquals("0", input.getText().toString());

        keys(calc, R.id.n2, R.id.d6, R.id.op_add, R.id.ability_str, R.id.op_mult, R.id.n3);
        assertEquals("2d6 + STR \u00d7 3", input.getText().toString());
        calc.findViewById(R.id.del).performClick();
        calc.findViewById(R.id.del).performClick();
        keys(calc, R.id.op_divide, R.id.n2, R.id.p_close, R.id.op_minus, R.id.d4);
        // Two deletes remove × and 3, one key each; after ÷ 2, the close paren and - d4, the
        // display gains a matching open paren before 2d6 and shows the lone d4 as 1d4.
        assertEquals("(2d6 + STR \u00f7 2) - 1d4", input.getText().toString());

        calc.findViewById(R.id.roll).performClick();
        assertEquals(1, players.size());
        // One roll creates one player, already started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int total = Integer.parseInt(((TextView) calc.findViewById(R.id.result)).getText().toString());
        String details = ((TextView) calc.findViewById(R.id.result_details)).getText().toString();
        // The details show each die as one digit, with STR as 0 because the rules screen has no
        // creature: ((a + b) + 0 ÷ 2) - (c) = .
        Matcher dice = Pattern.compile("\\(\\((\\d) \\+ (\\d)\\) \\+ 0 \u00f7 2\\) - \\((\\d)\\) = ").matcher(details);
        assertTrue(details, dice.matches());
        // 0 ÷ 2 adds nothing, so the total is a + b - c; dice 4, 5 and 3 give 4 + 5 - 3 = 6.
        assertEquals(die(dice, 1) + die(dice, 2) - die(dice, 3), total);

        // The long press is consumed and resets the input to 0.
        assertTrue(calc.findViewById(R.id.del).performLongClick());
        assertEquals("0", input.getText().toString());
    }

    @Test
    public void formulaStaysWithinItsBoundsOverManyRolls() throws Exception {
        start();
        // 2000 rolls must reach every total from 5 to 15 and nothing else: 2d6 gives 2 to 12, plus
        // 3.
        assertEquals(range(5, 15, 1), rolls("2d6+3"));
        // (1d4+1)*2 gives only the even totals 4, 6, 8 and 10.
        assertEquals(range(4, 10, 2), rolls("(1d4+1)*2"));
        // The division is integer: 1/2 gives 0 and 20/2 gives 10, so every total from 0 to 10 is
        // reached.
        assertEquals(range(0, 10, 1), rolls("1d20/2"));
        Set<Integer> many = rolls("8d6");       // six dice or more are summed in one term
        // The extremes 8 and 48 are too rare to expect in 2000 rolls, so only the bounds are
        // checked.
        assertTrue(many.toString(), Collections.min(many) >= 8 && Collections.max(many) <= 48);
        DiceFormula.Result roll = DiceFormula.evaluateRoll(new DiceFormula.Request("2d6+3"));
        assertTrue(roll.rolled);
        // altValue reads 15, which equals the top total of 6 + 6 + 3.
        assertEquals(15, (int) roll.altValue);
        // A formula with no dice reports rolled as false.
        assertFalse(DiceFormula.evaluateRoll(new DiceFormula.Request("7*3")).rolled);
    }

    @Test
    public void modifiersComeFromTheCreature() throws Exception {
        start();
        Monster goblin = null;
        // Picks the Goblin from the database by name; goblin stays null if none matches.
        for (Monster m : AppManager.getDatabase().monsters) if (m.name.equals("Goblin")) goblin = m;
        // STR 8, DEX 14, CON 10, INT 10, WIS 8, CHA 8
        assertEquals(-1, total("%1", goblin));
        assertEquals(2, total("%2", goblin));
        assertEquals(5, total("%2*2-%1", goblin));
        assertEquals(-1, total("%1+%2+%3+%4+%5+%6", goblin));
        // With no creature, each ability modifier counts as 0.
        assertEquals(0, total("%2", null));
        goblin.hpCurrent = 6;
        // %9 shows the creature's current hit points as a number, while %2 stays as DEX.
        assertEquals("DEX + 6", new DiceFormula("%2+%9").toDisplay(goblin));
    }

    @Test
    public void malformedFormulaRollsZero() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity menu = start();
        Activity campaign = openCampaign(menu, newCampaign(menu));
        ((NavigationView) campaign.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_roll, 0);
        // The calculator here is opened from the campaign's navigation drawer.
        View calc = popup().getContentView();
        keys(calc, R.id.n5, R.id.op_divide, R.id.n0, R.id.roll);
        idle();
        assertEquals("0", ((TextView) calc.findViewById(R.id.result)).getText().toString());
        // Division by zero totals 0, and the details keep the formula with nothing after the
        // equals sign.
        assertEquals("5 \u00f7 0 = ", ((TextView) calc.findViewById(R.id.result_details)).getText().toString());
        assertTrue(players.isEmpty());          // no dice, no sound
        // An open paren, a doubled operator and a die with no count each total 0 instead of
        // throwing.
        assertEquals(0, total("2+(", null));
        assertEquals(0, total("3**2", null));
        assertEquals(0, total("d6", null));
        // simplify also reduces a division by zero to 0.
        assertEquals("0", DiceFormula.simplify(new DiceFormula.Request("5/0")));
    }

    private static int total(String formula, Monster creature) {
        // Returns only the rolled total; a null creature makes every ability modifier 0.
        return DiceFormula.evaluateRoll(new DiceFormula.Request(formula, creature)).rollValue;
    }

    private static int die(Matcher dice, int group) {
        return Integer.parseInt(dice.group(group));
    }

    private static Set<Integer> rolls(String formula) {
        Set<Integer> seen = new TreeSet<>();
        // The TreeSet keeps each total once and in order, so it compares equal to the set built by
        // range.
        for (int i = 0; i < 2000; i++) seen.add(total(formula, null));
        return seen;
    }

    private static Set<Integer> range(int from, int to, int step) {
        Set<Integer> values = new TreeSet<>();
        // Both ends are included, with step as the gap: range(4, 10, 2) gives 4, 6, 8 and 10.
        for (int v = from; v <= to; v += step) values.add(v);
        return values;
    }

    /** Main menu "+": the new campaign's editor. */
    private Activity newCampaign(Activity menu) throws ClassNotFoundException {
        // The main menu's add button opens the new campaign's editor.
        click(menu, R.id.button_add);
        return next(menu);
    }

    /** The new campaign, titled and saved: the main menu opens it. */
    private Activity openCampaign(Activity menu, Activity editor) throws ClassNotFoundException {
        ((EditBoxText) editor.findViewById(R.id.input_name)).editText.setText("Tomb");
        // After the save, the main menu's next started screen is the campaign itself.
        save(menu, editor);
        return next(menu);
    }

    /** The editor's Save, its result handed back to the screen that opened it. */
    private static void save(Activity parent, Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Save must set RESULT_OK before the editor is handed back.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnTo(parent, editor);
    }

    private RulesActivity openRules(Activity menu) throws ClassNotFoundException {
        shadowOf(menu).clickMenuItem(R.id.action_rules);
        // The cast holds only if the rules menu item starts RulesActivity.
        return (RulesActivity) next(menu);
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // The click acts on the latest dialog shown, and idle runs the work the choice queues.
        idle();
    }

    private static PopupWindow popup() {
        // Gives the latest popup in the whole application, so it is called right after the popup
        // opens.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void keys(View calculator, int... ids) {
        // Clicks the keys in the given order, as a user would type them.
        for (int id : ids) calculator.findViewById(id).performClick();
    }
}
