/*
 * Tests the model classes directly: an Encounter's turn order, removal and reroll, XP difficulty,
 * DiceFormula arithmetic and error handling, Combatant copies and DataStore picture tokens.
 * Creatures come from Monster.createAlly or from the compendium by name, so the database must
 * already be loaded. One test goes through the menu and the campaign editor to get a saved
 * campaign, then adds an encounter to it, saves, restarts and checks every field that is read
 * back.
 */
package com.belvatix.gamemaster5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.expression.Evaluator;
import com.belvatix.gamemaster5.expression.FormulaException;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.Combatant;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Note;
import com.belvatix.gamemaster5.model.Picture;
import com.belvatix.gamemaster5.util.DiceFormula;

import org.junit.Test;

/** Issue 5: an encounter's turn order and difficulty, the formula arithmetic, and an encounter's XML, through the app's code. */
public class ModelRulesTest extends AppTest {

    @Test
    public void turnAndRoundOrderThroughAWholeRound() {
        Encounter encounter = new Encounter();
        Combatant ayla = new Combatant(character(3));
        encounter.combatants.add(ayla);                          // has not rolled yet
        Combatant orc = enemy("Orc", 12), goblin = enemy("Goblin", 18), ogre = enemy("Ogre", 5);
        encounter.combatants.add(orc);
        encounter.combatants.add(goblin);
        encounter.combatants.add(ogre);
        encounter.sortCombatants();
        // sortCombatants orders by initiative from the highest, 18, 12 and 5, and puts Ayla, who
        // has not rolled, last.
        assertEquals(java.util.Arrays.asList(goblin, orc, ogre, ayla), encounter.combatants);

        encounter.startCombat();
        assertEquals("Round 1, turn 1 of 4", encounter.describe());
        // previousTurn at the very first turn must leave currentIndex at 0 instead of going back
        // to an earlier round.
        encounter.previousTurn();                                // nothing before the first turn
        assertEquals(0, encounter.currentIndex);
        for (int turn = 1; turn < 4; turn++) encounter.nextTurn();
        assertEquals("Round 1, turn 4 of 4", encounter.describe());
        // Stepping past the last turn goes back to turn 1 and raises the round; stepping back from
        // there returns to round 1, turn 4.
        encounter.nextTurn();
        assertEquals("Round 2, turn 1 of 4", encounter.describe());
        encounter.previousTurn();
        assertEquals("Round 1, turn 4 of 4", encounter.describe());

        encounter.currentIndex = 2;                              // the ogre's turn; the goblin falls
        // With currentIndex 2 on the ogre, removing index 0 moves the ogre to index 1, so
        // removeCombatant must lower currentIndex to 1 for the same combatant to keep the turn.
        encounter.removeCombatant(0);
        assertSame(ogre, encounter.combatants.get(encounter.currentIndex));

        // a reroll: enemies d20 + DEX, the character rolls at the table (Auto Roll is off)
        encounter.setInitiativeRolled(true);
        // After the reroll the state is READY, Ayla holds the value asserted, and she sorts last
        // of the three, at index 2.
        assertEquals(Encounter.EncounterState.READY, encounter.state);
        assertEquals(989, (int) ayla.initiative);
        assertSame(ayla, encounter.combatants.get(2));
        // A d20 gives 1 to 20, plus 1, so 2 to 21.
        assertTrue(orc.initiative >= 2 && orc.initiative <= 21);  // Orc DEX 12: +1
    }

    @Test
    public void difficultyFromThePartysXpThresholds() {
        Encounter encounter = new Encounter();
        for (int i = 0; i < 4; i++) encounter.combatants.add(new Combatant(character(3)));
        // Four level-3 characters at 75, 150, 225 and 400 each give party thresholds of 300, 600,
        // 900 and 1600; the array is indexed by Difficulty ordinal, so it follows the enum's
        // order.
        for (Encounter.Difficulty d : new Encounter.Difficulty[]{Encounter.Difficulty.EASY, Encounter.Difficulty.MEDIUM,
                Encounter.Difficulty.HARD, Encounter.Difficulty.DEADLY})
            assertEquals(d.name(), 4 * new int[]{75, 150, 225, 400}[d.ordinal()], (int) encounter.partyThreshold(d));

        encounter.combatants.add(enemy("Orc", 989));
        encounter.combatants.add(enemy("Orc", 989));
        assertEquals(300, (int) encounter.getXp());              // 2 x 100 XP x 1.5
        // 300 adjusted XP reaches the Easy threshold of 300 but not 600.
        assertEquals("Easy", encounter.getDifficultyText());
        encounter.combatants.add(enemy("Ogre", 989));
        // getXpText shows the unadjusted sum, 100 + 100 + 450 = 650, while getXp applies the
        // multiplier.
        assertEquals("650 XP", encounter.getXpText());
        assertEquals(1300, (int) encounter.getXp());             // 3 monsters: x 2
        // 1300 is at least 900 and below 1600, so Hard.
        assertEquals(Encounter.Difficulty.HARD, encounter.getDifficulty());
        encounter.combatants.add(enemy("Orc", 989));
        // Four monsters: 750 x 2 = 1500, still below 1600.
        assertEquals(1500, (int) encounter.getXp());
        assertEquals(Encounter.Difficulty.HARD, encounter.getDifficulty());
        encounter.combatants.add(enemy("Orc", 989));
        assertEquals(Encounter.Difficulty.DEADLY, encounter.getDifficulty());   // 850 x 2 = 1700 >= 1600

        // fewer than three characters: the next higher multiplier; six or more: the next lower
        assertEquals(1.5, encounter.xpMultiplier(2, 1), 0);
        // With one monster, two characters move up to 1.5 and six characters move down to 0.5;
        // four characters against fifteen monsters give 4.0.
        assertEquals(0.5, encounter.xpMultiplier(6, 1), 0);
        assertEquals(4.0, encounter.xpMultiplier(4, 15), 0);
    }

    @Test
    public void formulaArithmeticAndAMalformedFormula() {
        // The unary minus applies to the whole bracket: -(5) x 4 = -20.
        assertEquals(-20, roll("-(2+3)*4"));
        // (-4 + 1) x 2 = -6, and 10 - (-6) = 16.
        assertEquals(16, roll("10-(-4+1)*2"));
        // 2d1 can only roll 2, so 2 x (3 - 5) = -4 is fixed.
        assertEquals(-4, roll("2d1*(3-5)"));                     // dice first, then the arithmetic
        // Multiplication binds before addition: 1 + 6.
        assertEquals(7, roll("1+2*3"));
        assertEquals(7, roll("3+4*"));                           // a trailing operator, as while typing
        assertEquals("2d6", DiceFormula.simplify(new DiceFormula.Request("2d6*")));
        assertEquals("2d6*2+3", DiceFormula.simplify(new DiceFormula.Request("2d6*2+3")));   // the factor stays with the dice
        // 3 - 1 folds to +2 while both dice terms keep their places.
        assertEquals("1d8+2+1d6", DiceFormula.simplify(new DiceFormula.Request("1d8+3-1+1d6")));

        // DiceFormula catches the FormulaException: the caller sees a total of 0
        DiceFormula.Result result = DiceFormula.evaluateRoll(new DiceFormula.Request("2+(3"));
        // On a malformed formula the total is 0 and the display is the input spaced around its
        // operator.
        assertEquals(0, (int) result.rollValue);
        assertEquals("2 + (3", result.display);
        try {
            // Parsing the result's expression directly, outside DiceFormula, lets the
            // FormulaException through; position 4 is the end of the four-character input.
            Evaluator.parse(result.expression).evaluate();
            fail();
        } catch (FormulaException e) {
            assertEquals("Missing ')' at position 4 in \"2+(3\"", e.getDetail());
        }
    }

    @Test
    public void encounterSurvivesTheAppsSaveAndRestart() throws Exception {
        Activity menu = start();
        click(menu, R.id.button_add);
        // Going through the menu and the editor gives a saved campaign with its player character,
        // and AppManager.campaign points at it.
        Activity editor = next(menu);
        ((EditBoxText) editor.findViewById(R.id.input_name)).editText.setText("Tomb of Horrors");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        returnTo(menu, editor);
        next(menu);
        Campaign campaign = AppManager.campaign;
        Monster hero = campaign.playerCharacters.get(0);
        hero.label = "Ayla";
        // On reload the combatant is matched to this character by the uid set here.
        hero.uniqueId = DataStore.nextUid();

        Encounter encounter = new Encounter();
        encounter.name = "Crypt";
        encounter.uid = DataStore.nextUid();
        Combatant pc = new Combatant(hero);
        pc.initiative = 15;
        Combatant orc = enemy("Orc", 11);
        orc.creature.label = "Orc A";
        orc.creature.hpCurrent = 4;
        orc.hidden = true;
        encounter.combatants.add(pc);
        encounter.combatants.add(orc);
        Note note = new Note();
        note.name = "Trap";
        encounter.notes.add(note);
        encounter.startCombat();
        encounter.nextTurn();
        // With two combatants: turn 1, then turn 2, then round 2, turn 1, the state expected after
        // the reload.
        encounter.nextTurn();
        campaign.encounters.add(encounter);
        // saveCampaign writes the campaign with its new encounter before restart() loads
        // everything again.
        AppManager.getDatabase().saveCampaign(campaign, true);
        restart();

        Campaign loaded = null;
        // The campaign is found by name because the restart yields new Campaign objects.
        for (Campaign c : AppManager.getDatabase().campaigns) if (c.name.equals("Tomb of Horrors")) loaded = c;
        assertNotNull(loaded);
        Encounter back = loaded.encounters.get(0);
        assertSame(loaded, back.parent);
        assertEquals("Crypt", back.name);
        assertEquals(encounter.uid, back.uid);
        assertEquals(Encounter.EncounterState.IN_PROGRESS, back.state);
        assertEquals("Round 2, turn 1 of 2", back.describe());
        // The loaded combatant must refer to the campaign's own character object, not to a
        // separate one.
        assertSame(loaded.playerCharacters.get(0), back.combatants.get(0).creature);   // the character itself, by uid
        assertEquals(15, (int) back.combatants.get(0).initiative);
        Combatant orcBack = back.combatants.get(1);
        assertEquals("Orc A", orcBack.creature.label);
        assertEquals(11, (int) orcBack.initiative);
        assertEquals(4, (int) orcBack.creature.hpCurrent);
        // hpMax was not set here; 15 comes from the compendium's Orc and is read back next to the
        // changed hpCurrent of 4.
        assertEquals(15, (int) orcBack.creature.hpMax);
        assertTrue(orcBack.hidden && orcBack.creature.enemy);
        assertEquals("Trap", back.notes.get(0).name);
    }

    @Test
    public void combatantCopiesAndLookups() {
        Combatant orc = enemy("Orc", 14);
        orc.hidden = true;
        // The copy constructor keeps the initiative and the hidden flag.
        Combatant copy = new Combatant(orc);
        assertEquals(14, (int) copy.initiative);
        assertTrue(copy.hidden);

        // a combatant without a creature: the campaign's lookups pass it by
        Campaign campaign = new Campaign();
        Encounter encounter = new Encounter();
        // A combatant with a null creature must not break findCreature, which returns null for an
        // unknown id, nor allImages, which stays empty.
        encounter.combatants.add(new Combatant((Monster) null));
        campaign.encounters.add(encounter);
        assertNull(campaign.findCreature(99999));
        assertTrue(campaign.allImages().isEmpty());
    }

    @Test
    public void picturesShareTheCachedBitmap() {
        DataStore db = AppManager.getDatabase();
        Picture first = new Picture();
        first.imageId = DataStore.nextUid();
        db.addToken(first);                                      // listed before its bitmap is loaded
        Picture loaded = new Picture();
        loaded.imageId = Integer.valueOf(first.imageId + 0);     // the same id in another Integer
        loaded.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        db.addToken(loaded);
        // Looking up the first picture's id must give the bitmap added with the second, so ids are
        // compared by value.
        assertSame(loaded.bitmap, db.findToken(first.imageId).bitmap);

        Picture unloaded = new Picture();                        // as a copy of it in a campaign being exported
        unloaded.imageId = first.imageId;
        // A picture with that id but no bitmap still writes an <encoded> element, and the shared
        // bitmap must still be usable afterwards.
        assertTrue(unloaded.toXmlEncoded(true).contains("<encoded>"));
        assertFalse(loaded.bitmap.isRecycled());
    }

    private static int roll(String formula) {
        // Only the total of the roll is returned, not its display or expression.
        return DiceFormula.evaluateRoll(new DiceFormula.Request(formula)).rollValue;
    }

    private static Monster character(int level) {
        Monster pc = Monster.createAlly(true);
        pc.label = "PC " + level;
        // partyThreshold reads challengeRating as the character level, so level 3 gives the
        // per-character thresholds used above.
        pc.challengeRating = level;
        return pc;
    }

    private static Combatant enemy(String name, int initiative) {
        Monster monster = new Monster(AppManager.getDatabase().findMonsterByName(name));
        monster.enemy = true;
        Combatant combatant = new Combatant(monster);
        // The caller fixes the initiative, so sorting and turn order in the tests do not depend on
        // dice.
        combatant.initiative = initiative;
        return combatant;
    }
}
