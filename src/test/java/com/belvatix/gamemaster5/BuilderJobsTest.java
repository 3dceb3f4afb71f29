/*
 * Drives three builder screens end to end under Robolectric, starting from the main menu, and
 * checks the numbers their models compute. In the three UI tests each next call takes the screen
 * the previous one started, and the matching returnTo calls close that stack innermost first, so
 * their order must mirror the order the screens opened. Results are read after restart from
 * AppManager's database, so they show what was stored rather than what a screen still holds. The
 * last three tests call RandomEncounter, MonsterTemplate and Monster directly with worked numbers.
 * The private helpers find views by id, by shown text or by list position.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.RandomEncounter;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.MonsterTemplate;
import com.belvatix.gamemaster5.ui.EncounterBuilderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Jobs 39-41: the random encounter builder, the creature builder and the creature scaler, from the app's start. */
public class BuilderJobsTest extends AppTest {

    @Test
    public void randomEncounterBuilderSavesEncounterIntoCampaign() throws Exception {
        // newCampaign leaves the new campaign screen open with two characters: the nameless one
        // every new campaign starts with, and Ayla at level 5.
        Activity campaign = newCampaign("Sunless Citadel", "Ayla");
        ((HeaderView) campaign.findViewById(R.id.header_encounters)).rightButton.performClick();
        idle();
        Activity builder = next(campaign);
        // The builder's model sits in the static EncounterBuilderActivity.encounter field, so the
        // test reads the very object the screen edits.
        RandomEncounter encounter = EncounterBuilderActivity.encounter;

        // party: Ayla (level 5), not the nameless character the new campaign came with
        RecyclerView pcs = builder.findViewById(R.id.pcs_list);
        // The list holds both campaign characters, one row each.
        assertEquals(2, pcs.getAdapter().getItemCount());
        // The click on the first row's check box leaves one party member, the level-5 Ayla; the
        // saved encounter later shows her as its only non-enemy combatant.
        row(pcs, 0).findViewById(R.id.checkBox).performClick();
        assertEquals(1, encounter.monsters.size());

        // CR 1/8 .. 3, humanoids and giants of the forest, medium
        spinner(builder, R.id.input_cr_min).setSelection(2);
        // Position 7 is the CR 3 upper bound that the loop below checks each rolled creature
        // against.
        spinner(builder, R.id.input_cr_max).setSelection(7);
        click(builder, R.id.input_type_humanoid);
        click(builder, R.id.input_type_giant);
        click(builder, R.id.input_env_forest);
        click(builder, R.id.input_diff_medium);
        click(builder, R.id.button_roll);
        assertFalse(encounter.addedMonsters.isEmpty());
        // getThresholds returns a two-element band, low then high; the roll must end below the
        // high end of MEDIUM.
        assertTrue(encounter.getCurrentXp() < encounter.getThresholds(Encounter.Difficulty.MEDIUM)[1]);
        // defaultCount serves the roll as a sort key, so every database creature must be back at 1
        // afterwards; the creature's name labels any failure.
        for (Monster m : AppManager.getDatabase().monsters) assertEquals(m.name, 1, m.defaultCount);   // no sort key left behind
        for (Monster m : encounter.addedMonsters) {
            assertTrue(m.name, m.challengeRating >= -2 && m.challengeRating <= 3);
            assertTrue(m.name, m.type.toLowerCase().matches(".*(humanoid|giant).*"));
            // An environment of 0 passes, so creatures with no terrain set may appear beside
            // forest ones.
            assertTrue(m.name, m.environment == 0 || Monster.Terrain.FOREST.includes(m.environment));
        }

        // lock the first group and roll again: it stays
        RecyclerView enemies = builder.findViewById(R.id.enemy_list);
        Monster locked = encounter.addedMonsters.get(0);
        // Checking the first enemy row locks that group; assertSame then proves the second roll
        // kept the very same Monster object in slot 0, not an equal one.
        row(enemies, 0).findViewById(R.id.checkBox).performClick();
        click(builder, R.id.button_roll);
        assertSame(locked, encounter.addedMonsters.get(0));

        // add a specific creature: + -> Alphabetical -> Goblin -> scaler -> creature editor
        click(builder, R.id.button_add);
        Activity select = next(builder);
        // The sort list's rows follow the SortMode enum order, so the ordinal picks the
        // Alphabetical row.
        row(select.findViewById(R.id.list), Monster.SortMode.ALPHABETICAL.ordinal()).performClick();
        idle();
        Activity monsters = next(select);
        ((EditText) monsters.findViewById(R.id.search)).setText("Goblin");
        row(monsters.findViewById(R.id.list), 0).performClick();
        idle();
        Activity scaler = next(monsters);
        // Continue on the scaler opens the creature editor; its save hands the Goblin back through
        // every screen to the builder.
        shadowOf(scaler).clickMenuItem(R.id.action_continue);
        Activity editor = next(scaler);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Four returnTo calls close editor, scaler, creature list and sort list in that order, so
        // the builder resumes last.
        returnTo(scaler, editor);
        returnTo(monsters, scaler);
        returnTo(select, monsters);
        returnTo(builder, select);
        // A picked creature is appended, so the Goblin is the last entry of addedMonsters.
        Monster goblin = encounter.addedMonsters.get(encounter.addedMonsters.size() - 1);
        assertEquals("Goblin", goblin.name);

        // continue to the encounter editor, name it, save: the campaign holds it, also after a restart
        int enemyCount = 0;
        // Each group becomes defaultCount combatants, at least one; for example groups counted 3
        // and 0 expect 4 enemies in the saved encounter.
        for (Monster m : encounter.addedMonsters) enemyCount += Math.max(m.defaultCount, 1);
        shadowOf(builder).clickMenuItem(R.id.action_continue);
        Activity edit = next(builder);
        ((EditBoxText) edit.findViewById(R.id.input_name)).editText.setText("Ambush");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        returnTo(builder, edit);
        returnTo(campaign, builder);
        // restart reloads the app from storage, so the checks below see only what was saved.
        restart();
        Encounter saved = null;
        // The campaign is found by name and its first encounter is taken as the one just saved.
        for (Campaign c : AppManager.getDatabase().campaigns)
            if (c.name.equals("Sunless Citadel")) saved = c.encounters.get(0);
        assertNotNull(saved);
        assertEquals("Ambush", saved.name);
        int enemiesSaved = 0, party = 0;
        // Combatants split on creature.enemy: the party side must hold just Ayla and the enemy
        // side the count summed above.
        for (Combatant c : saved.combatants) {
            if (c.creature.enemy) enemiesSaved++;
            else party++;
        }
        assertEquals(1, party);
        assertEquals(enemyCount, enemiesSaved);
    }

    @Test
    public void creatureBuilderComputesStatsAndSavesToCompendium() throws Exception {
        // The compendium's add button shows a popup whose "Add Creature" entry starts the creature
        // builder.
        Activity compendium = compendium();
        click(compendium, R.id.button_add);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Add Creature");
        Activity builder = next(compendium);
        // Position 5 + 4 = 9 is stored as CR 5, which gives proficiency +3.
        spinner(builder, R.id.input_cr).setSelection(5 + 4);
        spinner(builder, R.id.input_size).setSelection(Monster.Size.LARGE.ordinal());
        spinner(builder, R.id.input_type).setSelection(MonsterTemplate.CreatureType.UNDEAD.ordinal());
        type(builder, R.id.input_ac, "15");
        type(builder, R.id.input_hd_count, "10");
        spinner(builder, R.id.input_hd).setSelection(Monster.DieType.D10.ordinal());
        type(builder, R.id.input_walk, "40");
        type(builder, R.id.input_fly, "60");
        type(builder, R.id.input_senses_darkvision, "60");
        // Scores run STR, DEX, CON, INT, WIS, CHA and pair by index with abilityIds: STR 18 gives
        // +4, CON 16 +3, WIS 12 +1.
        String[] scores = {"18", "14", "16", "6", "12", "8"};
        int[] abilityIds = {R.id.input_str, R.id.input_dex, R.id.input_con, R.id.input_int, R.id.input_wis, R.id.input_cha};
        for (int i = 0; i < 6; i++) type(builder, abilityIds[i], scores[i]);
        // Each id is a toggle: two saves, two skills, one vulnerability, two resistances, one
        // damage and two condition immunities, and one language.
        for (int id : new int[]{R.id.input_save_con, R.id.input_save_wis, R.id.input_skill_perception, R.id.input_skill_athletics,
                R.id.input_v_radiant, R.id.input_r_cold, R.id.input_r_necrotic, R.id.input_i_poison,
                R.id.input_i_poisoned, R.id.input_i_frightened, R.id.input_language_common}) click(builder, id);
        shadowOf(builder).clickMenuItem(R.id.action_continue);
        Activity editor = next(builder);
        // The editor already shows the HP the builder derived from hit dice and CON, before
        // anything is saved.
        assertEquals("85", ((EditBoxText) editor.findViewById(R.id.input_hp)).editText.getText().toString());
        type(editor, R.id.input_name, "Grave Knight");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        returnTo(builder, editor);
        returnTo(compendium, builder);
        restart();

        Monster knight = AppManager.getDatabase().findMonsterByName("Grave Knight");
        assertNotNull(knight);
        assertEquals(5, (int) knight.challengeRating);
        assertEquals(Monster.Size.LARGE, knight.size);
        assertEquals("undead", knight.type);
        assertEquals(15, (int) knight.armorClass);
        assertEquals(85, (int) knight.hpMax);                   // 10 x 5.5 + 10 x CON +3
        // The dice text carries the CON bonus once per die: 10 x 3 = 30.
        assertEquals("10d10+30", knight.hitDice);
        assertEquals("Constitution +6, Wisdom +4", knight.savesText());   // proficiency +3 at CR 5
        // Athletics is STR +4 plus proficiency +3 = 7; Perception is WIS +1 plus +3 = 4.
        assertEquals("Athletics +7, Perception +4", knight.skillsText());
        // Passive Perception is 10 plus the Perception bonus of 4.
        assertEquals(14, (int) knight.passivePerception);
        assertEquals("Radiant", knight.vulnerable);
        assertEquals("Cold, Necrotic", knight.resist);
        assertEquals("Poison", knight.immune);
        // Frightened comes first although Poisoned was tapped first, so the text does not follow
        // tap order.
        assertEquals("Frightened, Poisoned", knight.conditionImmune);
        assertEquals("Common", knight.languages);
        assertEquals("40 ft., fly 60 ft.", knight.speed);
        assertEquals("darkvision 60 ft.", knight.senses);
        // The built creature's first attack uses STR: +4 plus proficiency +3 for the bonus, and +4
        // added to its damage.
        assertEquals(7, (int) knight.actions.get(0).attacks.get(0).bonus);
        assertEquals("1d8+4", knight.actions.get(0).attacks.get(0).damage);
    }

    @Test
    public void creatureScalerRewritesACompendiumCreature() throws Exception {
        Activity compendium = compendium();
        // The alphabet entry opens the creature list, where the Goblin row is found by its shown
        // text.
        click(compendium, R.id.monsters_alphabet);
        Activity list = next(compendium);
        tap(list.getWindow().getDecorView(), "Goblin");
        Activity goblin = next(list);
        // Copy asks where to go; the dialog's neutral button opens the scaler with the Goblin
        // loaded.
        shadowOf(goblin).clickMenuItem(R.id.action_copy);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Activity scaler = next(goblin);
        assertEquals(3, spinner(scaler, R.id.input_cr).getSelectedItemPosition());   // CR 1/4
        // CR 5 lifts proficiency to +3 and DEX 18 gives +4, the values the attack checks below
        // expect.
        spinner(scaler, R.id.input_cr).setSelection(5 + 4);
        type(scaler, R.id.input_dex, "18");
        type(scaler, R.id.input_hd_count, "6");
        shadowOf(scaler).clickMenuItem(R.id.action_continue);
        Activity editor = next(scaler);
        type(editor, R.id.input_name, "Goblin Veteran");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        returnTo(scaler, editor);
        returnTo(goblin, scaler);
        restart();

        Monster veteran = AppManager.getDatabase().findMonsterByName("Goblin Veteran");
        assertNotNull(veteran);
        assertEquals(5, (int) veteran.challengeRating);
        // Every action of the scaled creature must carry the new DEX and proficiency, not only the
        // first.
        for (Monster.Action action : veteran.actions) {
            assertEquals(action.name, 7, (int) action.attacks.get(0).bonus);   // DEX +4, proficiency +3
            assertEquals(action.name, "1d6+4", action.attacks.get(0).damage);
        }
        assertEquals("Stealth +9", veteran.skillsText());
        assertEquals(9, (int) veteran.passivePerception);           // no Perception proficiency, WIS unchanged
        // Six d6 hit dice average 6 x 3.5 = 21; the plain "6d6" text has no CON term.
        assertEquals(21, (int) veteran.hpMax);
        assertEquals("6d6", veteran.hitDice);
        // The source Goblin keeps its bonus of 4, so scaling a copy leaves the compendium entry as
        // it was.
        assertEquals(4, (int) AppManager.getDatabase().findMonsterByName("Goblin").actions.get(0).attacks.get(0).bonus);
    }

    @Test
    public void xpBandADifficultyAllowsForAParty() {
        // A bare Campaign with two characters whose challengeRating field holds their levels, 1
        // and 5.
        Campaign party = new Campaign();
        for (int level : new int[]{1, 5}) {
            Monster pc = Monster.createAlly(true);
            pc.challengeRating = level;
            party.playerCharacters.add(pc);
        }
        // RandomEncounter puts the campaign's characters into its monsters list, which the removal
        // below edits.
        RandomEncounter encounter = new RandomEncounter(party);
        // Each band runs from its difficulty's summed threshold up to the next difficulty's;
        // dropping the level-1 character moves MEDIUM from {550, 825} to {500, 750}, so that
        // character added 50 and 75.
        int[][] bands = {{275, 550}, {550, 825}, {825, 1200}, {1200, 1575}};   // DMG: level 1 + level 5
        for (Encounter.Difficulty d : new Encounter.Difficulty[]{Encounter.Difficulty.EASY, Encounter.Difficulty.MEDIUM,
                Encounter.Difficulty.HARD, Encounter.Difficulty.DEADLY})
            assertArrayEquals(d.name(), bands[d.ordinal()], encounter.getThresholds(d));
        encounter.monsters.remove(0);                            // the level-1 character stays home
        assertArrayEquals(new int[]{500, 750}, encounter.getThresholds(Encounter.Difficulty.MEDIUM));
    }

    @Test
    public void builderHitPointsArmorAndProficiencyForItsCr() {
        MonsterTemplate template = new MonsterTemplate();
        template.challengeRating = 9;                            // proficiency +4
        template.armorClass = 12;
        template.hitDiceCount = 4;
        template.hitDie = Monster.DieType.D8;
        // STR 10 gives +0, CON 8 gives -1, WIS 14 gives +2.
        template.abilityScores = new Integer[]{10, 10, 8, 10, 14, 10};
        // bit() turns an ability or skill into a flag; only the CON save and Perception are
        // proficient here.
        template.abilityFlags = Monster.Ability.CONSTITUTION.bit();
        template.skillFlags = Monster.Skill.PERCEPTION.bit();
        Monster monster = template.toMonster();
        assertEquals(12, (int) monster.armorClass);
        assertEquals(14, (int) monster.hpMax);                   // 4 x 4.5, CON -1 each
        // The CON modifier of -1 per die gives -4 over 4d8.
        assertEquals("4d8-4", monster.hitDice);
        // The CON save is -1 plus proficiency +4 = +3.
        assertEquals("Constitution +3", monster.savesText());
        // Perception is WIS +2 plus +4 = +6, so passive Perception is 10 + 6 = 16.
        assertEquals("Perception +6", monster.skillsText());
        assertEquals(16, (int) monster.passivePerception);
        assertEquals(4, (int) monster.actions.get(0).attacks.get(0).bonus);   // STR +0, proficiency +4
    }

    @Test
    public void scalingToAHigherCrRaisesProficiencyBonuses() {
        // The Dire Wolf is looked up by name and wrapped in a new Monster before it is scaled.
        Monster wolf = new Monster(AppManager.getDatabase().findMonsterByName("Dire Wolf"));   // CR 1, proficiency +2
        // setCr returns true when it changes the rating; the same 9 a second time returns false.
        assertTrue(wolf.setCr(9));                               // proficiency +4
        // STR 17 gives +3, plus proficiency +4 = 7; the damage adds only the STR +3.
        assertEquals(7, (int) wolf.actions.get(0).attacks.get(0).bonus);
        assertEquals("2d6+3", wolf.actions.get(0).attacks.get(0).damage);
        // Perception is WIS +1 plus 4 = +5, Stealth DEX +2 plus 4 = +6, and passive Perception 10
        // + 5 = 15.
        assertEquals("Perception +5, Stealth +6", wolf.skillsText());
        assertEquals(15, (int) wolf.passivePerception);
        assertTrue(wolf.applyAbilityScores(new Integer[]{20, 15, 15, 3, 12, 7}));   // STR 17 -> 20
        // STR 20 gives +5: bonus 5 + 4 = 9 and damage 2d6+5.
        assertEquals(9, (int) wolf.actions.get(0).attacks.get(0).bonus);
        assertEquals("2d6+5", wolf.actions.get(0).attacks.get(0).damage);
        assertFalse(wolf.setCr(9));
    }

    // ---- navigation ----

    private Activity compendium() throws Exception {
        // start() opens the main menu, whose compendium menu item starts the compendium screen.
        Activity menu = start();
        shadowOf(menu).clickMenuItem(R.id.action_compendium);
        return next(menu);
    }

    /**
     * EditBoxText wraps an EditText, and the text goes into that inner field.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditBoxText) activity.findViewById(id)).editText.setText(text);
    }

    /** Taps the (nearest clickable parent of the) text shown under root. */
    private static void tap(View root, String text) {
        // find returns the first shown TextView whose whole text matches, searching children depth
        // first.
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View root, String text) {
        // isShown excludes views in hidden branches, so only visible text matches.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Main menu FAB -> campaign editor (CREATE) -> title and a character of level 5 -> save -> the campaign opens. */
    private Activity newCampaign(String title, String character) throws Exception {
        Activity menu = start();
        // The main menu's add button opens the campaign editor, whose add_pc button starts the
        // character editor.
        click(menu, R.id.button_add);
        Activity edit = next(menu);
        click(edit, R.id.add_pc);
        Activity pc = next(edit);
        ((EditBoxText) pc.findViewById(R.id.input_name)).editText.setText(character);
        ((EditBoxText) pc.findViewById(R.id.input_race_class)).editText.setText("Human Fighter");
        // Level spinner positions start at level 1, so position 4 is level 5.
        spinner(pc, R.id.input_level).setSelection(4);
        shadowOf(pc).clickMenuItem(R.id.action_save);
        returnTo(edit, pc);
        ((EditBoxText) edit.findViewById(R.id.input_name)).editText.setText(title);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        returnTo(menu, edit);
        // Once the editor closes, the menu starts the new campaign, which next returns.
        return next(menu);
    }

    private static android.widget.Spinner spinner(Activity activity, int id) {
        // EditBoxSpinner wraps a Spinner, and selection goes to that inner widget.
        return ((EditBoxSpinner) activity.findViewById(id)).spinner;
    }

    /** The list's row at position i, laid out as on screen. */
    private static View row(RecyclerView list, int i) {
        // 100 ms of main looper time lets the RecyclerView lay out;
        // findViewHolderForAdapterPosition yields null for a row not laid out, which the assert
        // turns into a named failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
        assertNotNull("row " + i, holder);
        return holder.itemView;
    }
}
