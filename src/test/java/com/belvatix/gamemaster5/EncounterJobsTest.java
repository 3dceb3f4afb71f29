/*
 * Drives the encounter tracker through its screens under Robolectric, starting each test from the
 * app's main menu and building a campaign and an encounter before checking setup, initiative,
 * combat turns, hit points, conditions, stat-block rolls, limited-use actions, spell slots, notes
 * and saving. openEncounter is called first in every UI test; it records the campaign screen in a
 * shared field and leaves AppManager.encounter pointing at the opened encounter, which every later
 * check reads through encounter(). Dice are made predictable, either by a fixed seed before each
 * test or by dice(...), which replaces UiUtils.random with a scripted sequence. The remaining
 * helpers lay out lists and pagers, find rows, popups, dialogs and ActionMenu entries, and tap
 * them, idling the main looper so each step's effects are visible to the next assertion.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.Condition;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Encounter.EncounterState;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.ui.CombatantFragment;
import com.belvatix.gamemaster5.ui.CompendiumActivity;
import com.belvatix.gamemaster5.ui.EditEncounterActivity;
import com.belvatix.gamemaster5.ui.EncounterActivity;
import com.belvatix.gamemaster5.ui.RulesActivity;
import com.belvatix.gamemaster5.ui.WebActivity;
import com.belvatix.gamemaster5.util.UiUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Random;

/** The encounter tracker (jobs 45-55), each from the app's start: main menu -> campaign -> encounter. */
public class EncounterJobsTest extends AppTest {
    /**
     * Bytes the shadow content resolver serves as the picked picture in combatantPage, so that the
     * portrait editor has image data to read back from the gallery URI.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==");
    /**
     * The campaign screen that openEncounter opens; encounterRunsToCompleteAndIsSaved returns to
     * it after finishing the encounter, so it must be set by openEncounter before that use.
     */
    private Activity campaign;

    /** The dice are seeded (after the new process of AppTest). */
    @Before
    public void seedDice() {
        // A fixed seed makes every roll not scripted by dice(...) repeat from run to run, so
        // assertions on rolled setups such as the builder's roll stay stable.
        UiUtils.random = new Random(7);
    }

    /** Main menu FAB -> new campaign -> adventures tab "+" -> builder roll -> continue -> save -> open the encounter. */
    private EncounterActivity openEncounter() throws Exception {
        // Each test starts on the main menu; next(...) yields the activity the previous one
        // started, so every step below depends on the one before having launched its screen.
        Activity menu = start();
        click(menu, R.id.button_add);
        Activity editCampaign = next(menu);
        ((EditBoxText) editCampaign.findViewById(R.id.input_name)).editText.setText("Sword Coast");
        // The name is typed before saving so the campaign is stored with it, and returnTo brings
        // the menu back before the new campaign is opened from its list.
        shadowOf(editCampaign).clickMenuItem(R.id.action_save);
        returnTo(menu, editCampaign);
        campaign = next(menu);
        ((HeaderView) campaign.findViewById(R.id.header_encounters)).rightButton.performClick();
        Activity builder = next(campaign);
        // Deadly difficulty is chosen before rolling so the builder produces its set of
        // combatants; later tests rely only on there being at least two of them and on the last
        // being a name-only character and an enemy, as they assert.
        click(builder, R.id.input_diff_deadly);
        click(builder, R.id.button_roll);
        shadowOf(builder).clickMenuItem(R.id.action_continue);
        Activity edit = next(builder);
        ((EditBoxText) edit.findViewById(R.id.input_name)).editText.setText("Cellar");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        returnTo(builder, edit);
        returnTo(campaign, builder);
        // Row 0 is the encounter just saved, since the campaign was created empty; idle lets the
        // click's start request go through before next reads it.
        row(campaign.findViewById(R.id.encounters_list), 0).performClick();
        idle();
        return (EncounterActivity) next(campaign);
    }

    /** Options "+" (or "Add Combatant" in combat) -> Alphabetical -> search the creature -> scaler -> editor: saved into the encounter. */
    private Combatant addCreature(EncounterActivity activity, String name) throws Exception {
        // Outside combat the options button opens the monster picker directly; during combat it
        // opens an ActionMenu first, so "Add Combatant" must be chosen there before next can find
        // the picker.
        click(activity, R.id.options_button);
        if (encounter().state == EncounterState.IN_PROGRESS) choose("Add Combatant");
        Activity select = next(activity);
        // The picker's rows follow the order of Monster.SortMode, so the enum's ordinal selects
        // the alphabetical list.
        row(select.findViewById(R.id.list), Monster.SortMode.ALPHABETICAL.ordinal()).performClick();
        Activity monsters = next(select);
        ((EditText) monsters.findViewById(R.id.search)).setText(name);
        row(monsters.findViewById(R.id.list), 0).performClick();
        Activity scaler = next(monsters);
        // Continuing from the scaler keeps the creature at its default scale, and saving the
        // editor adds it; each returnTo then unwinds one screen in reverse order of opening.
        shadowOf(scaler).clickMenuItem(R.id.action_continue);
        Activity editor = next(scaler);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        returnTo(scaler, editor);
        returnTo(monsters, scaler);
        returnTo(select, monsters);
        returnTo(activity, select);
        // Running the looper out lets the list animations and delayed posts settle before the new
        // combatant is looked up by name.
        runOut();
        return encounter().combatants.get(indexOf(name));
    }

    /**
     * The encounter the tracker holds in AppManager; tests read and change it directly to check or
     * set state behind the UI.
     */
    private static Encounter encounter() {
        return AppManager.encounter;
    }

    /**
     * Linear search by the creature's name, returning the first match; a missing name fails the
     * test with an AssertionError naming it rather than returning -1.
     */
    private static int indexOf(String name) {
        for (int i = 0; i < encounter().combatants.size(); i++)
            if (encounter().combatants.get(i).creature.name.equals(name)) return i;
        throw new AssertionError(name + " not in the encounter");
    }

    private static void startCombat(EncounterActivity activity) {
        // Initiative is rolled first because the start button expects the order to be set; runOut
        // lets the switch to the combat list finish.
        click(activity, R.id.button_initiative);
        click(activity, R.id.button_start);
        runOut();
    }

    /** The dice the host rolls next, face by face (cycling). */
    private static void dice(int... faces) {
        // An anonymous Random that overrides only nextInt(int); any other Random method still
        // draws from a freshly seeded generator, so only rolls made through nextInt(int) follow
        // the script.
        UiUtils.random = new Random() {
            int next = 0;

            @Override
            public int nextInt(int bound) {
                // Face f comes out as f - 1, which the expectations read back as f after the usual
                // + 1, and the index wraps so faces cycle: dice(5, 14) gives 4, 13, 4, 13 and so
                // on; the modulo keeps the result inside bound for dice smaller than the face,
                // e.g. face 5 on a bound of 4 gives 0.
                return (faces[next++ % faces.length] - 1) % bound;
            }
        };
    }

    /** Lets animations and delayed posts run out. */
    private static void runOut() {
        // One second of simulated time on the main looper is taken as enough for the app's
        // animations and delayed runnables in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The row view at a position of a list, laid out. */
    private static View row(RecyclerView list, int position) {
        // A tall exact measure, 1080 by 20000 pixels, makes the RecyclerView bind every row of
        // these short lists, because findViewHolderForAdapterPosition returns null for positions
        // that were never laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        // The view holder is looked up afresh each call, so callers re-fetch rows after any change
        // that rebinds the list instead of keeping an old reference.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of an action list (traits, actions, ...) whose title starts with the action's name. */
    private static View action(View page, int listId, String name) {
        // Scans all rows of the list and returns the first whose text starts with the name, e.g.
        // "Fire Breath" matches "Fire Breath (Available)."; the row is found again on every call
        // because using an action rebinds it.
        RecyclerView list = page.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (text(row(list, i), R.id.text).startsWith(name)) return row(list, i);
        throw new AssertionError(name + " not listed");
    }

    private static View row(View root, int listId, int position) {
        return row((RecyclerView) root.findViewById(listId), position);
    }

    /** The combatant page the pager holds for a position of the turn order. */
    private static View page(EncounterActivity activity, int index) {
        // Lays out the pager at 1080 by 1920 and runs pending fragment transactions so the page
        // fragments exist before they are searched.
        ViewPager pager = activity.findViewById(R.id.combatants_pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        activity.getSupportFragmentManager().executePendingTransactions();
        // A page is found by its fragment's "INDEX" argument, with -1 for a missing one, and only
        // if its view exists; the pager keeps only nearby pages alive, so an index it has not
        // built fails with "no page".
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CombatantFragment && f.getArguments().getInt("INDEX", -1) == index && f.getView() != null)
                return f.getView();
        throw new AssertionError("no page " + index);
    }

    private static AlertDialog dialog() {
        // The dialog most recently shown anywhere in the app, so callers must open the dialog they
        // want right before reading it.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click lets the dialog's listener and the list updates it posts run
        // before the test checks the result.
        dialog.getButton(button).performClick();
        idle();
    }

    private static View popup() {
        // The content of the most recently opened popup window, which holds the calculator, the
        // condition picker, roll results and ActionMenus in turn.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Types keys on the open calculator. */
    private static void keys(int... ids) {
        // The popup is read once, so all keys go to the same calculator until an action key such
        // as damage or heal closes it.
        View calculator = popup();
        for (int id : ids) tap(calculator, id);
    }

    /** The titles of the open ActionMenu. */
    private static ArrayList<String> menu() {
        // The titles are read from the popup's list children in display order, which is the order
        // the tests compare, e.g. "[Use]".
        ViewGroup list = popup().findViewById(R.id.action_menu_list);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.action_menu_title));
        return titles;
    }

    /** Chooses an entry of the open ActionMenu by its title. */
    private static void choose(String title) {
        // The index among the titles is also the child position to click, since both come from the
        // same list; a missing title fails with the titles actually shown.
        int i = menu().indexOf(title);
        assertTrue(title + " not in " + menu(), i >= 0);
        ((ViewGroup) popup().findViewById(R.id.action_menu_list)).getChildAt(i).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void menuItem(Activity activity, int id) {
        // Clicks an options-menu item of the activity, then idles so its handler's posted work
        // finishes.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Opens the encounter's side drawer and chooses an item. */
    private static void drawer(EncounterActivity activity, int id) {
        // The drawer is opened from its toolbar item first, then the item is chosen through the
        // NavigationView's menu as a tap on it would.
        menuItem(activity, R.id.action_menu);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static boolean highlighted(View row) {
        // A row counts as highlighted when its frame's background is a ColorDrawable with the
        // secondary color, the marking of the combatant whose turn it is.
        int secondary = RuntimeEnvironment.getApplication().getResources().getColor(R.color.secondary);
        return ((ColorDrawable) row.findViewById(R.id.frame).getBackground()).getColor() == secondary;
    }

    @Test
    public void setUpTheOrder() throws Exception {
        EncounterActivity activity = openEncounter();
        RecyclerView list = activity.findViewById(R.id.combatants_setup_list);
        Combatant first = encounter().combatants.get(0), second = encounter().combatants.get(1);
        // A drag of the first row onto the second: the touch helper hands the move to the list's adapter
        ItemTouchHelper helper = null;
        // The drag helper is found among the list's item decorations, and its callback is read
        // through reflection on the private "mCallback" field because ItemTouchHelper does not
        // expose it.
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // Laying out the list first gives positions 0 and 1 view holders to pass to onMove.
        row(list, 0);
        assertTrue(callback.isLongPressDragEnabled());
        // Calling onMove directly stands in for a long-press drag; the adapter swaps the two
        // combatants in the encounter itself and rebinds the list, so the model and row 0's label
        // both change.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        assertEquals(second, encounter().combatants.get(0));
        assertEquals(first, encounter().combatants.get(1));
        assertEquals(second.creature.label, text(row(list, 0), R.id.name));

        // Remove the last combatant with its button
        int count = encounter().combatants.size();
        Combatant removed = encounter().combatants.get(count - 1);
        // The last row's button asks for confirmation; in this dialog the negative button is the
        // one that removes the combatant.
        row(list, count - 1).findViewById(R.id.button).performClick();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(count - 1, encounter().combatants.size());
        assertFalse(encounter().combatants.contains(removed));
        assertEquals(count - 1, list.getAdapter().getItemCount());

        // Tap a row: the side list slides away and the pager shows that combatant
        row(list, 1).findViewById(R.id.content).performClick();
        runOut();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.combatants_pager)).getCurrentItem());
        View side = activity.findViewById(R.id.list_layout);
        assertTrue(side.getX() <= -side.getWidth());
        // The toggle button slides the side list back to x 0 after its animation runs out.
        click(activity, R.id.button_toggle);            // and back
        runOut();
        assertEquals(0f, side.getX(), 0f);
    }

    @Test
    public void initiative() throws Exception {
        EncounterActivity activity = openEncounter();
        // Rolling initiative moves the encounter to READY; a name-only character is not rolled and
        // is given 989, which the test expects to sort it last and to match no rolled combatant.
        click(activity, R.id.button_initiative);
        assertEquals(EncounterState.READY, encounter().state);
        int last = encounter().combatants.size() - 1;
        Combatant pc = encounter().combatants.get(last);
        assertTrue(pc.creature.nameOnly);   // the player rolls their own: unset, so last
        assertEquals(989, (int) pc.initiative);
        for (int i = 0; i < last; i++) assertTrue(encounter().combatants.get(i).initiative != 989);

        // Typed: the character goes first
        RecyclerView list = activity.findViewById(R.id.combatants_setup_list);
        // Tapping the initiative area opens a number dialog; a typed 30 re-sorts the order so the
        // character moves to index 0.
        row(list, last).findViewById(R.id.initiative_section).performClick();
        ((EditText) dialog().findViewById(R.id.input_number)).setText("30");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(pc, encounter().combatants.get(0));
        assertEquals("30", text(row(list, 0), R.id.initiative));

        // Auto Roll: 1d20 + the initiative bonus, then sorted
        Combatant enemy = encounter().combatants.get(1);
        // With a scripted face of 1, the neutral "Auto Roll" button gives 1 plus the Dexterity
        // modifier, the lowest possible roll, so the enemy sinks to the end of the order.
        dice(1);
        row(list, 1).findViewById(R.id.button).performClick();
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1 + enemy.creature.abilityModifier(Monster.Ability.DEXTERITY), (int) enemy.initiative);
        assertEquals(enemy, encounter().combatants.get(encounter().combatants.size() - 1));
        // The whole order is checked to be non-increasing, so the sort after the roll covers every
        // combatant and not only the rerolled one.
        for (int i = 1; i < encounter().combatants.size(); i++)
            assertTrue(encounter().combatants.get(i - 1).initiative >= encounter().combatants.get(i).initiative);
    }

    @Test
    public void runCombat() throws Exception {
        EncounterActivity activity = openEncounter();
        int n = encounter().combatants.size();
        startCombat(activity);
        assertEquals(EncounterState.IN_PROGRESS, encounter().state);
        // The detail text counts rounds and turns from 1, with n the number of combatants; combat
        // starts on round 1, turn 1.
        assertEquals("Round 1, turn 1 of " + n, text(activity.getWindow().getDecorView(), R.id.detail_text));
        RecyclerView list = activity.findViewById(R.id.combatants_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(highlighted(row(list, 0)));

        // Each next moves the highlight down one row; the first click leaves row 0 and highlights
        // row 1.
        click(activity, R.id.button_next);
        assertTrue(highlighted(row(list, 1)));
        assertFalse(highlighted(row(list, 0)));
        // n - 1 further clicks end the last turn of round 1, wrapping to round 2, turn 1; prev
        // then steps back across the round boundary to round 1, turn n, and the pager follows to
        // item n - 1.
        for (int i = 1; i < n; i++) click(activity, R.id.button_next);
        assertEquals("Round 2, turn 1 of " + n, text(activity.getWindow().getDecorView(), R.id.detail_text));
        click(activity, R.id.button_prev);
        assertEquals("Round 1, turn " + n + " of " + n, text(activity.getWindow().getDecorView(), R.id.detail_text));
        assertTrue(highlighted(row(list, n - 1)));
        assertEquals(n - 1, ((ViewPager) activity.findViewById(R.id.combatants_pager)).getCurrentItem());

        // The detail text opens an ActionMenu that changes only the round number; Increase takes
        // it from 1 to 2 and Decrease returns it while the turn stays n.
        click(activity, R.id.detail_text);
        choose("Increase");
        assertEquals(2, encounter().round);
        click(activity, R.id.detail_text);
        choose("Decrease");
        assertEquals("Round 1, turn " + n + " of " + n, text(activity.getWindow().getDecorView(), R.id.detail_text));
    }

    @Test
    public void combatOptions() throws Exception {
        EncounterActivity activity = openEncounter();
        int n = encounter().combatants.size();
        // The Mage is added during setup, so addCreature skips the ActionMenu and the count grows
        // from n to n + 1.
        Combatant mage = addCreature(activity, "Mage");
        assertEquals(n + 1, encounter().combatants.size());
        assertEquals("Mage", mage.creature.label);
        startCombat(activity);

        click(activity, R.id.options_button);
        // During combat the options menu holds exactly these three entries in this order.
        assertEquals("[Set Complete, Re-roll Initiatives, Add Combatant]", menu().toString());
        choose("Re-roll Initiatives");
        assertEquals(EncounterState.IN_PROGRESS, encounter().state);
        // Re-rolling gives the Mage, a rolled monster, a value other than the name-only 989 while
        // the encounter stays in progress.
        assertTrue(mage.initiative != 989);
        Combatant orc = addCreature(activity, "Orc");
        assertEquals(n + 2, encounter().combatants.size());

        // Damage and a condition are put straight into the model so the restart below can be seen
        // to undo them.
        mage.creature.hpCurrent = 3;
        orc.conditions.add(new Condition());
        click(activity, R.id.options_button);
        choose("Set Complete");
        assertEquals(EncounterState.COMPLETED, encounter().state);
        // Once complete, the options button is hidden, so no further combat options are offered.
        assertEquals(View.GONE, activity.findViewById(R.id.options_button).getVisibility());

        // Restart asks for confirmation and, on the positive button, returns to SETUP, refills hit
        // points to their maximum, clears conditions and resets initiative to 989.
        drawer(activity, R.id.nav_restart);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(EncounterState.SETUP, encounter().state);
        assertEquals(mage.creature.hpMax, mage.creature.hpCurrent);
        assertTrue(orc.conditions.isEmpty());
        assertEquals(989, (int) mage.initiative);

        drawer(activity, R.id.nav_edit);
        assertTrue(next(activity) instanceof EditEncounterActivity);
    }

    @Test
    public void hitPointCalculator() throws Exception {
        EncounterActivity activity = openEncounter();
        Combatant mage = addCreature(activity, "Mage");
        startCombat(activity);
        RecyclerView list = activity.findViewById(R.id.combatants_list);
        int m = indexOf("Mage");
        // The row shows current and maximum hit points; the test reads the Mage's as 40/40.
        assertEquals("HP 40/40", text(row(list, m), R.id.hp));

        tap(row(list, m), R.id.hp_box);
        // Tapping the hit point box opens the calculator; typing 5 and then temp_hp adds 5
        // temporary hit points shown after the total.
        keys(R.id.n5, R.id.temp_hp);
        assertEquals("HP 40/40 + 5 TEMP", text(row(list, m), R.id.hp));
        tap(row(list, m), R.id.hp_box);
        // Damage comes off temporary hit points first: 5 - 3 leaves 2 temporary and 40 current.
        keys(R.id.n3, R.id.damage);                     // the temp HP take all of it
        assertEquals("HP 40/40 + 2 TEMP", text(row(list, m), R.id.hp));
        tap(row(list, m), R.id.hp_box);
        // Ten damage uses the 2 temporary hit points, and the other 8 lower 40 to 32.
        keys(R.id.n1, R.id.n0, R.id.damage);            // 2 temp, then 8 from the hit points
        assertEquals("HP 32/40", text(row(list, m), R.id.hp));
        tap(row(list, m), R.id.hp_box);
        // Healing 99 from 32 would pass 40, so current hit points are capped at the maximum.
        keys(R.id.n9, R.id.n9, R.id.heal);              // never above max
        assertEquals(40, (int) mage.creature.hpCurrent);

        // The same from the stat block's Hit Points line
        tap(page(activity, m), R.id.select_hp);
        keys(R.id.n1, R.id.n2, R.id.damage);
        assertEquals(28, (int) mage.creature.hpCurrent);
        assertTrue(text(page(activity, m), R.id.select_hp).contains("28/40"));
        assertEquals("HP 28/40", text(row(list, m), R.id.hp));
        // The bar is scaled to current over maximum, 28 / 40 = 0.7.
        assertEquals(0.7f, row(list, m).findViewById(R.id.currentHP_bar).getScaleX(), 0.001f);
    }

    @Test
    public void conditions() throws Exception {
        EncounterActivity activity = openEncounter();
        startCombat(activity);
        Combatant first = encounter().combatants.get(0);
        // The condition picker opens in a popup; choosing damage shows a value box and its
        // definition, and runOut lets that reveal finish before they are read.
        tap(page(activity, 0), R.id.add_condition);
        tap(popup(), R.id.condition_damage);
        runOut();
        EditBoxText value = popup().findViewById(R.id.input_value);
        assertEquals(View.VISIBLE, value.getVisibility());
        assertTrue(text(popup(), R.id.definition_body).startsWith("The creature takes damage"));
        // The value 3 is stored on the condition as its amount; prone has no value, so its box
        // stays hidden.
        value.editText.setText("3");
        tap(popup(), R.id.button_add);
        tap(page(activity, 0), R.id.add_condition);
        tap(popup(), R.id.condition_prone);
        assertEquals(View.GONE, popup().findViewById(R.id.input_value).getVisibility());
        tap(popup(), R.id.button_add);

        assertEquals(2, first.conditions.size());
        assertEquals(Condition.ConditionType.DAMAGE, first.conditions.get(0).type);
        assertEquals(3, (int) first.conditions.get(0).value);
        // The first listed condition reads "Ongoing Damage 3 (0s)", and the combat list row shows
        // one icon for each condition.
        assertEquals("Ongoing Damage 3 (0s)", text(row(page(activity, 0), R.id.conditions_list, 0), R.id.name));
        RecyclerView icons = row(activity.findViewById(R.id.combatants_list), 0).findViewById(R.id.conditions_list);
        assertEquals(2, icons.getAdapter().getItemCount());

        // Tapping a condition opens a dialog whose negative button removes it, leaving only prone
        // in both the page list and the row's icons.
        row(page(activity, 0), R.id.conditions_list, 0).performClick();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, first.conditions.size());
        assertEquals(Condition.ConditionType.PRONE, first.conditions.get(0).type);
        icons = row(activity.findViewById(R.id.combatants_list), 0).findViewById(R.id.conditions_list);
        assertEquals(1, icons.getAdapter().getItemCount());
    }

    @Test
    public void conditionsAgeEachTurn() throws Exception {
        EncounterActivity activity = openEncounter();
        startCombat(activity);
        int n = encounter().combatants.size();
        // The condition is added while combatant 0 has the turn, so combatant 1's first turn is
        // still to come.
        tap(page(activity, 1), R.id.add_condition);     // put on in round 1, before the second combatant's turn
        tap(popup(), R.id.condition_poisoned);
        tap(popup(), R.id.button_add);
        // 2n + 1 clicks end 2n + 1 turns, leaving round 3 with index 1 current; combatant 1 has
        // finished two turns and has just begun its third.
        for (int i = 0; i < 2 * n + 1; i++) click(activity, R.id.button_next);     // its turns in rounds 1, 2 and 3
        // The shown time grows 6 seconds with each of the bearer's finished turns, so two give
        // 12s; ending its third gives 18s, and prev takes that back.
        assertEquals("Poisoned (12s)", text(row(page(activity, 1), R.id.conditions_list, 0), R.id.name));
        click(activity, R.id.button_next);
        assertEquals("Poisoned (18s)", text(row(page(activity, 1), R.id.conditions_list, 0), R.id.name));
        click(activity, R.id.button_prev);     // back into its third turn: the round its end added is taken back
        assertEquals("Poisoned (12s)", text(row(page(activity, 1), R.id.conditions_list, 0), R.id.name));
    }

    @Test
    public void combatantPage() throws Exception {
        EncounterActivity activity = openEncounter();
        Combatant mage = addCreature(activity, "Mage");
        startCombat(activity);
        int m = indexOf("Mage");
        assertEquals("Mage", text(page(activity, m), R.id.name));
        // The page shows the combatant's name and its rolled initiative.
        assertEquals("Initiative " + mage.initiative, text(page(activity, m), R.id.initiative));

        tap(page(activity, m), R.id.options_button);
        assertEquals("[Set Turn, Edit, Delete]", menu().toString());
        // "Set Turn" makes this combatant current, so currentIndex becomes m and its row takes the
        // highlight.
        choose("Set Turn");
        assertEquals(m, encounter().currentIndex);
        assertTrue(highlighted(row(activity.findViewById(R.id.combatants_list), m)));

        tap(page(activity, m), R.id.options_button);
        choose("Edit");
        Activity editor = next(activity);
        // The portrait box asks for a gallery image; the started intent is checked against the
        // media store's external images URI before a result is delivered.
        tap(editor.getWindow().getDecorView(), R.id.input_combatant_portrait);    // the gallery hands back a picture
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri uri = Uri.parse("content://media/external/images/media/1");
        // The shadow resolver serves the PNG bytes for the chosen URI, and receiveResult hands
        // that URI back to the editor as the picked picture.
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PNG));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ((EditBoxText) editor.findViewById(R.id.input_ac)).editText.setText("15");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        returnTo(activity, editor);
        // Saving with AC 15 updates the creature; the page portrait then opens a WebActivity whose
        // URI ends in the saved image's name, "saveImage" plus its id plus ".png".
        assertEquals(15, (int) mage.creature.armorClass);
        tap(page(activity, m), R.id.icon_right);        // the portrait zooms
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), zoom.getComponent().getClassName());
        assertTrue(zoom.getStringExtra("URI").endsWith("saveImage" + mage.creature.portrait.imageId + ".png"));
        assertEquals("AC 15", text(row(activity.findViewById(R.id.combatants_list), m), R.id.ac));

        int n = encounter().combatants.size();
        tap(page(activity, m), R.id.options_button);
        choose("Delete");
        // As with the setup list, confirming deletion here uses the negative button, which drops
        // the combatant from the encounter.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(n - 1, encounter().combatants.size());
        assertFalse(encounter().combatants.contains(mage));
    }

    @Test
    public void rollsFromTheStatBlock() throws Exception {
        EncounterActivity activity = openEncounter();
        addCreature(activity, "Mage");   // Str 9, Int save +6, Arcana +6, Dagger +5 (1d4+2), Fire Bolt
        int m = indexOf("Mage");
        // A plain tap rolls a check: face 17 with the Strength 9 modifier of -1 gives 16.
        dice(17);
        tap(page(activity, m), R.id.ability_str);
        assertEquals("Strength Modifier", text(popup(), R.id.title));
        assertEquals("16", text(popup(), R.id.result));

        // Long-pressing opens the roll modes; with advantage the higher of 5 and 14 is kept, 14 -
        // 1 = 13.
        dice(5, 14);
        page(activity, m).findViewById(R.id.ability_str).performLongClick();
        choose("Advantage");
        assertEquals("Advantage", text(popup(), R.id.mode));
        assertEquals("13", text(popup(), R.id.result));

        // With disadvantage the lower of 10 and 4 is kept, and the +6 save gives 10.
        dice(10, 4);
        row(page(activity, m), R.id.saves_list, 0).performLongClick();
        choose("Disadvantage");
        assertEquals("Intelligence Saving Throw", text(popup(), R.id.title));
        assertEquals("10", text(popup(), R.id.result));

        // A skill row rolls once: 3 plus Arcana +6 gives 9.
        dice(3);
        row(page(activity, m), R.id.skills_list, 0).performClick();
        assertEquals("Arcana", text(popup(), R.id.title));
        assertEquals("9", text(popup(), R.id.result));

        // An attack rolls to hit and then damage: 11 + 5 = 16 to hit, and the 1d4 face 3 + 2 = 5
        // damage.
        dice(11, 3);
        View dagger = row(page(activity, m), R.id.actions_list, 0);
        row(dagger, R.id.list, 0).performClick();
        assertEquals("Dagger", text(popup(), R.id.title));
        assertEquals("16", text(popup(), R.id.result));
        assertEquals("5", text(popup(), R.id.damage_result));
        // A natural 20 marks a critical hit and rolls the damage dice twice: 3 + 4 + 2 = 9.
        dice(20, 3, 4);                                 // a natural 20: the damage dice doubled
        row(dagger, R.id.list, 0).performClick();
        assertEquals("Critical Hit", text(popup(), R.id.mode));
        assertEquals("Critical Damage", text(popup(), R.id.damage_title));
        assertEquals("9", text(popup(), R.id.damage_result));

        // A spell opens in the notes pane; its roll rolls there
        row(page(activity, m), R.id.spells_list_0, 0).performClick();
        idle();
        View notes = activity.findViewById(R.id.notes_fragment);
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals("Fire Bolt", text(notes.findViewById(R.id.content_spell), R.id.name));
        dice(6);
        row(notes, R.id.rolls_list, 0).performClick();
        assertEquals("6", text(popup(), R.id.result));
    }

    @Test
    public void easyModeRollsEnemyDiceLow() throws Exception {
        EncounterActivity activity = openEncounter();
        drawer(activity, R.id.nav_settings);
        Activity settings = next(activity);
        // The settings screen lists preferences in a ListView; the one keyed "settings_easy" is
        // clicked by position, which turns on the easy mode option.
        ListView prefs = settings.findViewById(android.R.id.list);
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            Object item = prefs.getAdapter().getItem(i);
            if (item instanceof Preference && "settings_easy".equals(((Preference) item).getKey()))
                prefs.performItemClick(null, i, i);
        }
        assertTrue(AppManager.getOption(AppManager.Option.EASY_MODE));
        // Going back and returning to the encounter applies the setting to the next rolls.
        settings.onBackPressed();
        returnTo(activity, settings);

        // The last combatant is the enemy the builder produced, as the assertion checks.
        int rat = encounter().combatants.size() - 1;    // an enemy: the lower of two dice
        assertTrue(encounter().combatants.get(rat).creature.enemy);
        // In easy mode an enemy's check keeps the lower of two dice: of 17 and 2, it is 2 plus the
        // Dexterity modifier.
        dice(17, 2);
        tap(page(activity, rat), R.id.ability_dex);
        Monster creature = encounter().combatants.get(rat).creature;
        assertEquals(String.valueOf(2 + creature.abilityModifier(Monster.Ability.DEXTERITY)), text(popup(), R.id.result));
    }

    @Test
    public void limitedUseActionsAndRecharge() throws Exception {
        EncounterActivity activity = openEncounter();
        addCreature(activity, "Adult Red Dragon");   // Legendary Resistance 3/Day, Fire Breath recharge 5-6
        int d = indexOf("Adult Red Dragon");
        View breath = action(page(activity, d), R.id.actions_list, "Fire Breath");
        // The action's text begins with its availability; the full text is the failure message
        // when that prefix is missing.
        assertTrue(text(breath, R.id.text), text(breath, R.id.text).startsWith("Fire Breath (Available)."));
        tap(breath, R.id.text);
        // While available, the only entry is "Use", which spends it and turns it unavailable.
        assertEquals("[Use]", menu().toString());
        choose("Use");
        breath = action(page(activity, d), R.id.actions_list, "Fire Breath");
        assertTrue(text(breath, R.id.text).startsWith("Fire Breath (Unavailable)."));

        tap(breath, R.id.text);
        // Once spent, the menu offers a recharge roll and a direct recharge; a 4 is below the
        // recharge value of 5, so the action stays unavailable.
        assertEquals("[Roll for Recharge, Recharge]", menu().toString());
        dice(4);                                       // below 5: still spent
        choose("Roll for Recharge");
        breath = action(page(activity, d), R.id.actions_list, "Fire Breath");
        assertTrue(text(breath, R.id.text).startsWith("Fire Breath (Unavailable)."));
        tap(breath, R.id.text);
        // A 5 meets the recharge value, so the same roll makes the action available again.
        dice(5);
        choose("Roll for Recharge");
        assertTrue(text(action(page(activity, d), R.id.actions_list, "Fire Breath"), R.id.text).startsWith("Fire Breath (Available)."));

        View resistance = action(page(activity, d), R.id.traits_list, "Legendary Resistance");
        // A per-day trait shows its remaining uses out of its maximum; one use takes 3/3 to 2/3,
        // and Recharge restores the maximum.
        assertTrue(text(resistance, R.id.text).startsWith("Legendary Resistance (3/3 available)."));
        tap(resistance, R.id.text);
        choose("Use");
        resistance = action(page(activity, d), R.id.traits_list, "Legendary Resistance");
        assertTrue(text(resistance, R.id.text).startsWith("Legendary Resistance (2/3 available)."));
        tap(resistance, R.id.text);
        choose("Recharge");
        assertTrue(text(action(page(activity, d), R.id.traits_list, "Legendary Resistance"), R.id.text).startsWith("Legendary Resistance (3/3 available)."));
    }

    @Test
    public void spellSlots() throws Exception {
        EncounterActivity activity = openEncounter();
        Combatant mage = addCreature(activity, "Mage");
        int m = indexOf("Mage");
        // The first-level header shows the Mage's slots as current out of maximum; at 4/4 only
        // Decrease is offered.
        assertEquals("1st Level (slot 4/4)", text(page(activity, m), R.id.header_1));
        tap(page(activity, m), R.id.header_1);
        assertEquals("[Decrease]", menu().toString());
        choose("Decrease");
        assertEquals("1st Level (slot 3/4)", text(page(activity, m), R.id.header_1));
        tap(page(activity, m), R.id.header_1);
        choose("Decrease");
        // After two decreases, 2 of 4 remain, so all three entries appear; Increase takes
        // spellSlotsCurrent[1], the first-level entry, to 3, and Reset returns it to 4.
        tap(page(activity, m), R.id.header_1);
        assertEquals("[Increase, Decrease, Reset]", menu().toString());
        choose("Increase");
        assertEquals(3, (int) mage.creature.spellSlotsCurrent[1]);
        tap(page(activity, m), R.id.header_1);
        choose("Reset");
        assertEquals("1st Level (slot 4/4)", text(page(activity, m), R.id.header_1));
    }

    @Test
    public void notesAndTreasure() throws Exception {
        EncounterActivity activity = openEncounter();
        // The notes item shows the notes pane holding the notes and treasure lists.
        menuItem(activity, R.id.action_notes);
        View notes = activity.findViewById(R.id.notes_fragment);
        assertEquals(View.VISIBLE, notes.getVisibility());

        // A note, from the notes header's "+"
        ((HeaderView) notes.findViewById(R.id.header_notes)).rightButton.performClick();
        Activity note = next(activity);
        ((EditBoxText) note.findViewById(R.id.input_name)).editText.setText("Trapdoor");
        ((EditBoxText) note.findViewById(R.id.input_body)).editText.setText("Under the barrels.");
        shadowOf(note).clickMenuItem(R.id.action_save);
        returnTo(activity, note);
        assertEquals("Trapdoor", encounter().notes.get(0).name);

        // Treasure, from the treasure header's "+": the first weapon
        ((HeaderView) notes.findViewById(R.id.header_treasure)).rightButton.performClick();
        Activity categories = next(activity);
        // The item categories are listed in the order of Item.Category, so the ordinal picks
        // weapons; the first weapon is saved as the encounter's only treasure.
        row(categories.findViewById(R.id.list), Item.Category.WEAPONS.ordinal()).performClick();
        Activity items = next(categories);
        row(items.findViewById(R.id.list), 0).performClick();
        Activity item = next(items);
        shadowOf(item).clickMenuItem(R.id.action_save);
        returnTo(items, item);
        returnTo(categories, items);
        returnTo(activity, categories);
        assertEquals(1, encounter().treasure.size());
        assertEquals(1, ((RecyclerView) notes.findViewById(R.id.treasure_list)).getAdapter().getItemCount());

        // The pane's edit button, like the compendium and rules toolbar items, opens its own
        // activity, checked by the type next returns.
        tap(notes, R.id.button_edit);
        assertTrue(next(activity) instanceof EditEncounterActivity);
        menuItem(activity, R.id.action_compendium);
        assertTrue(next(activity) instanceof CompendiumActivity);
        menuItem(activity, R.id.action_rules);
        assertTrue(next(activity) instanceof RulesActivity);
    }

    /** Done: set up, several rounds, complete, back to the campaign; a new start finds it saved as it was left. */
    @Test
    public void encounterRunsToCompleteAndIsSaved() throws Exception {
        EncounterActivity activity = openEncounter();
        int n = encounter().combatants.size();
        String name = encounter().name;
        startCombat(activity);
        // 2n + 1 turns from round 1, turn 1 end in round 3 with index 1 current, the values the
        // restart expects to find saved.
        for (int i = 0; i < 2 * n + 1; i++) click(activity, R.id.button_next);
        assertEquals(3, encounter().round);
        click(activity, R.id.options_button);
        choose("Set Complete");
        // The toolbar's home item finishes the encounter screen, returning to the campaign
        // recorded by openEncounter.
        menuItem(activity, android.R.id.home);          // the toolbar's back arrow
        assertTrue(activity.isFinishing());
        returnTo(campaign, activity);

        // After the restart, the newest campaign is the last in the database and its first
        // encounter is this one, saved with its name, state, round, current index and combatant
        // count.
        restart();
        Encounter saved = AppManager.getDatabase().campaigns.get(AppManager.getDatabase().campaigns.size() - 1).encounters.get(0);
        assertEquals(name, saved.name);
        assertEquals(EncounterState.COMPLETED, saved.state);
        assertEquals(3, saved.round);
        assertEquals(1, saved.currentIndex);
        assertEquals(n, saved.combatants.size());
    }

    /** A recharge roll below the action's value leaves it unavailable; at the value it is back. */
    @Test
    public void rechargeRule() {
        // The rule is checked on a bare action, outside any screen: with no charge left, a 4
        // leaves it at 0 and a 5 gives it back 1 charge under the D6_5 recharge type.
        Monster.Action breath = new Monster.Action();
        breath.recharge = Monster.RechargeType.D6_5;
        breath.chargesCurrent = 0;
        dice(4);
        breath.tryRecharge();
        assertEquals(0, (int) breath.chargesCurrent);
        dice(5);
        breath.tryRecharge();
        assertEquals(1, (int) breath.chargesCurrent);
    }
}
