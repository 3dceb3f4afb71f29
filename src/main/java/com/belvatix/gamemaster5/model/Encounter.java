package com.belvatix.gamemaster5.model;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.RateDialogHelper;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/*
    An encounter: combatants in turn order, notes and treasure, the state of the combat, and its
    difficulty by the D&D 5e encounter rules (DMG: XP thresholds per character level and the
    encounter multiplier). It belongs to an Adventure or a Campaign (parent).
 */
public class Encounter implements Serializable {

    public enum EncounterState {
        SETUP,
        READY,
        IN_PROGRESS,
        COMPLETED;

        public static EncounterState fromIndex(int index) {
            // An out-of-range index maps to the nearest state instead of throwing: -1 gives SETUP,
            // 9 gives COMPLETED.
            return values()[UiUtils.clamp(index, 0, values().length - 1)];
        }
    }

    public enum Difficulty {
        EASY(R.drawable.ic_difficulty_easy, R.color.difficultyEasy),
        MEDIUM(R.drawable.ic_difficulty_medium, R.color.difficultyMedium),
        HARD(R.drawable.ic_difficulty_hard, R.color.difficultyHard),
        DEADLY(R.drawable.ic_difficulty_deadly, R.color.difficultyDeadly),
        RANDOM(R.drawable.ic_difficulty_medium, R.color.difficultyMedium); // any of the above; an encounter is never rated RANDOM

        // XP threshold per character, by character level 1-20 (DMG), columns EASY, MEDIUM, HARD, DEADLY
        static final int[][] thresholds = {
                {25, 50, 75, 100}, {50, 100, 150, 200}, {75, 150, 225, 400}, {125, 250, 375, 500},
                {250, 500, 750, 1100}, {300, 600, 900, 1400}, {350, 750, 1100, 1700}, {450, 900, 1400, 2100},
                {550, 1100, 1600, 2400}, {600, 1200, 1900, 2800}, {800, 1600, 2400, 3600}, {1000, 2000, 3000, 4500},
                {1100, 2200, 3400, 5100}, {1250, 2500, 3800, 5700}, {1400, 2800, 4300, 6400}, {1600, 3200, 4800, 7200},
                {2000, 3900, 5900, 8800}, {2100, 4200, 6300, 9500}, {2400, 4900, 7300, 10900}, {2800, 5700, 8500, 12700},
        };

        private final int iconResId;
        private final int colorRes;

        Difficulty(int iconResId, int colorRes) {
            this.iconResId = iconResId;
            this.colorRes = colorRes;
        }

        public static Difficulty fromIndex(int index) {
            // Clamped like EncounterState.fromIndex: any index past the end gives RANDOM.
            return values()[UiUtils.clamp(index, 0, values().length - 1)];
        }

        private static int threshold(int level, int column) {
            // Levels outside 1-20 use the nearest row: level 0 reads as level 1, level 25 as level
            // 20.
            int[] row = thresholds[UiUtils.clamp(level, 1, 20) - 1];
            // DEADLY has no next column: its band is as wide again as the step from HARD
            return (column < 4) ? row[column] : 2 * row[3] - row[2];
        }

        // XP threshold of one character of the given level for this difficulty (RANDOM: from EASY)
        public int lowerThreshold(int level) {
            return threshold(level, (this == RANDOM) ? EASY.ordinal() : ordinal());
        }

        // Where this difficulty ends: the threshold of the next one (RANDOM: up to where DEADLY ends)
        public int upperThreshold(int level) {
            // Level 3: MEDIUM runs from 150 to 225, RANDOM from 75 to 2 * 400 - 225 = 575.
            return threshold(level, (this == RANDOM) ? DEADLY.ordinal() + 1 : ordinal() + 1);
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getColorRes() {
            return colorRes;
        }
    }

    // Encounter multipliers (DMG); the first and last are only reached by the party-size adjustment
    static final double[] multipliers = {0.5, 1, 1.5, 2, 2.5, 3, 4, 5};

    public Integer uid = 0;
    public String name = "";
    public transient Object parent = null;  // the Adventure or Campaign holding this encounter
    public ArrayList<Combatant> combatants = new ArrayList<>();
    public ArrayList<Note> notes = new ArrayList<>();
    public ArrayList<Item> treasure = new ArrayList<>();
    public EncounterState state = EncounterState.SETUP;
    public int round = 0;
    public int currentIndex = 0;
    public boolean archived = false;

    public Encounter() {
    }

    public Encounter(Encounter that) {
        name = that.name;
        parent = that.parent;
        for (Combatant c : that.combatants) {
            combatants.add(new Combatant(c));
        }
        for (Note note : that.notes) notes.add(new Note(note));
        for (Item item : that.treasure) treasure.add(new Item(item));
        state = that.state;
        round = that.round;
        currentIndex = that.currentIndex;
        archived = that.archived;
    }

    // Attaches the encounter to its owner: an Adventure, or a Campaign (then the campaign's adventure
    // holding it, if one does). With relink, combatants standing for characters (as imported by name)
    // are pointed at the owner's character of the same label.
    public void link(Object owner, boolean relink) {
        parent = owner;
        ArrayList<Monster> characters = new ArrayList<>();
        if (owner instanceof Campaign) {
            Campaign campaign = (Campaign) owner;
            for (Adventure adventure : campaign.adventures)
                if (adventure.encounters.contains(this)) parent = adventure;
            characters = campaign.allCreatures();
        } else if (owner instanceof Adventure) {
            characters = ((Adventure) owner).allNpcs();
        }
        if (!relink) return;
        for (Combatant c : combatants) {
            if (c.creature == null || !c.creature.isSpecial() || c.creature.label.isEmpty()) continue;
            for (Monster character : characters) {
                if (c.creature.label.equals(character.label)) {
                    c.creature = character;
                    break;
                }
            }
        }
    }

    public void resetFlags() {
        for (Combatant c : combatants) c.creature.portrait.loaded = false;
        for (Item i : treasure) i.image.loaded = false;
        for (Note n : notes) {
            for (Picture pic : n.pictures) {
                pic.loaded = false;
            }
        }
    }

    // Back to SETUP: enemies at full hit points, no conditions, no initiatives, round 0
    public void reset() {
        for (Combatant c : combatants) {
            // 989 is the no-initiative marker tested by setInitiativeRolled and sortCombatants.
            c.initiative = 989;
            c.conditions.clear();
            // Only enemies are healed; the party's hit points carry over.
            if (c.creature.enemy) {
                c.creature.hpCurrent = c.creature.hpMax;
                c.creature.hpTemp = 0;
            }
        }
        state = EncounterState.SETUP;
        round = 0;
        currentIndex = 0;
    }

    // Rolls initiative (d20 + initiative bonus) for the combatants that have none, or for all with reroll.
    // Player characters roll their own unless the Auto Roll option is on; a reroll clears theirs.
    // Then the turn order is sorted and the encounter is READY.
    public void setInitiativeRolled(boolean reroll) {
        boolean autoRoll = AppManager.getOption(AppManager.Option.AUTO_ROLL);
        for (Combatant c : combatants) {
            // Without reroll, only combatants still holding the 989 marker roll.
            if (!reroll && c.initiative != 989) continue;
            // nameOnly creatures are the party, as in getXp; without Auto Roll they get the 989
            // marker.
            if (c.creature.nameOnly && !autoRoll)
                c.initiative = 989;
            else
                c.initiative = UiUtils.randomInRange(1, 20) + c.creature.initiativeValue();
        }
        currentIndex = 0;
        sortCombatants();
        state = EncounterState.READY;
    }

    public void startCombat() {
        state = EncounterState.IN_PROGRESS;
        round = 1;
        currentIndex = 0;
    }

    // Next combatant's turn; after the last one a new round begins
    public void nextTurn() {
        if (combatants.isEmpty()) return;
        // The conditions on the creature whose turn ends have lasted one more round
        for (Condition condition : combatants.get(currentIndex).conditions) condition.age++;
        // With 4 combatants, the turn after index 3 is index 0 of the next round.
        if (++currentIndex >= combatants.size()) {
            currentIndex = 0;
            round++;
            RateDialogHelper.incrementCounter("rate_round");
        }
        // Recharge abilities are rolled at the start of the creature's turn
        if (AppManager.getOption(AppManager.Option.AUTO_RECHARGE)) {
            for (Monster.Action action : combatants.get(currentIndex).creature.allActions()) {
                // Only die-roll recharges that are not already at full charges are tried.
                if (action.recharge.isDieRoll() && action.chargesCurrent < action.charges) action.tryRecharge();
            }
        }
    }

    // Previous combatant's turn; before the first one lies the previous round
    public void previousTurn() {
        // Never goes back past the first turn of round 1 (or of round 0).
        if (combatants.isEmpty() || (currentIndex <= 0 && round <= 1)) return;
        if (--currentIndex < 0) {
            currentIndex = combatants.size() - 1;
            round--;
        }
        // Takes back the round that the end of this turn added to its creature's conditions
        for (Condition condition : combatants.get(currentIndex).conditions)
            if (condition.age > 0) condition.age--;
    }

    public void incrementRound() {
        round++;
    }

    public void decrementRound() {
        // Never below 0.
        if (round > 0) round--;
    }

    // Turn order: initiative from high to low, combatants without one last; the current combatant keeps the turn
    public void sortCombatants() {
        Combatant current = (currentIndex >= 0 && currentIndex < combatants.size()) ? combatants.get(currentIndex) : null;
        // Collections.sort is stable, so equal initiatives keep their previous order.
        Collections.sort(combatants, new Comparator<Combatant>() {
            @Override
            public int compare(Combatant lhs, Combatant rhs) {
                // 989 sorts as Integer.MIN_VALUE, so markers come last. compare(r, l) orders high
                // to low; Integer.compare avoids the overflow r - l would hit with MIN_VALUE.
                int l = (lhs.initiative == 989) ? Integer.MIN_VALUE : lhs.initiative;
                int r = (rhs.initiative == 989) ? Integer.MIN_VALUE : rhs.initiative;
                return Integer.compare(r, l);
            }
        });
        // The turn stays with the combatant that held it, wherever it now stands.
        if (current != null) currentIndex = combatants.indexOf(current);
    }

    public void removeCombatant(int index) {
        combatants.remove(index);
        // Removing one before the current shifts it back, so the same combatant keeps the turn; if
        // the current index now runs past the end, the turn goes to index 0.
        if (index < currentIndex) currentIndex--;
        if (currentIndex >= combatants.size()) currentIndex = 0;
    }

    public boolean isStarted() {
        return state == EncounterState.IN_PROGRESS || state == EncounterState.COMPLETED;
    }

    // The round and turn line
    public String describe() {
        switch (state) {
            case SETUP:
                return "Not started";
            case READY:
                return "Initiative rolled";
            case IN_PROGRESS:
                return "Round " + round + ", turn " + (currentIndex + 1) + " of " + combatants.size();
            default:
                return "Completed in round " + round;
        }
    }

    public Item findItem(int id) {
        for (Item item : treasure) {
            // Ids are hash codes: the first item whose hashCode equals id wins; null if none.
            if (item.hashCode() == id) return item;
        }
        return null;
    }

    public Note findNote(int id) {
        for (Note note : notes) {
            if (note.hashCode() == id) return note;
        }
        return null;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<encounter>");

        if (uid != 0) {
            sb.append("<uid>" + uid.toString() + "</uid>");
        }

        if (name.length() > 0) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }

        if (archived) {
            sb.append("<archived>1</archived>");
        }

        sb.append("<current>" + currentIndex + "</current>");
        sb.append("<round>" + round + "</round>");
        // Saved as the ordinal, so the order of the EncounterState constants is part of the saved
        // format.
        sb.append("<state>" + state.ordinal() + "</state>");

        for (Combatant c : combatants) {
            sb.append(c.toXml(c.hasCharacter() && c.creature.uniqueId > 0));
        }
        for (Item i : treasure) {
            sb.append(i.toSaveXml());
        }
        for (Note n : notes) {
            sb.append(n.toXml());
        }
        sb.append("</encounter>\n");
        return sb.toString();
    }

    // XP of the enemies, adjusted by the encounter multiplier for their number and the party's size
    public Integer getXp() {
        int party = 0;
        int enemies = 0;
        for (Combatant c : combatants) {
            // nameOnly creatures count as the party, enemies as monsters; allies count in neither.
            // A creature that is both counts as party.
            if (c.creature.nameOnly) party++;
            else if (c.creature.enemy) enemies++;
        }
        // E.g. two enemies of 450 XP against a party of 4: 900 * 1.5 = 1350.
        return (int) (getAddedXp() * xpMultiplier(party, enemies));
    }

    // XP of the enemies, unadjusted (the XP they award)
    public Integer getAddedXp() {
        int xp = 0;
        for (Combatant c : combatants) {
            if (c.creature.enemy) xp += c.creature.getXp();
        }
        return xp;
    }

    public String getXpText() {
        // Unadjusted XP with US grouping, e.g. "1,350 XP".
        return NumberFormat.getNumberInstance(Locale.US).format(getAddedXp()) + " XP";
    }

    // The party's XP threshold for a difficulty: the sum over the player characters of their level's threshold
    public Integer partyThreshold(Difficulty difficulty) {
        int total = 0;
        for (Combatant c : combatants) {
            if (c.creature.nameOnly)
                total += difficulty.lowerThreshold(c.creature.challengeRating);
        }
        return total;
    }

    // Encounter multiplier for the number of monsters; fewer than 3 characters take the next higher one, 6 or more the next lower
    public double xpMultiplier(int party, int monsters) {
        // 1 monster (or none) gives index 1 (x1), 2 gives x1.5, 3-6 x2, 7-10 x2.5, 11-14 x3, 15 or
        // more x4. A party under 3 (including none) shifts up, e.g. 15 monsters to x5; 6 or more
        // shifts down, e.g. 1 monster to x0.5.
        int index = (monsters <= 1) ? 1 : (monsters == 2) ? 2 : (monsters <= 6) ? 3 : (monsters <= 10) ? 4 : (monsters <= 14) ? 5 : 6;
        if (party < 3) index++;
        else if (party >= 6) index--;
        return multipliers[index];
    }

    // The highest difficulty whose party threshold the adjusted XP reaches (EASY below that, or without a party)
    public Difficulty getDifficulty() {
        int xp = getXp();
        // Tries DEADLY, HARD, MEDIUM in turn. Without a party every threshold is 0, which the
        // check skips, so the result is EASY. E.g. four level-1 characters: MEDIUM 200, HARD 300,
        // DEADLY 400; adjusted 350 XP is HARD.
        for (int i = Difficulty.DEADLY.ordinal(); i > Difficulty.EASY.ordinal(); i--) {
            int threshold = partyThreshold(Difficulty.values()[i]);
            if (threshold > 0 && xp >= threshold) return Difficulty.values()[i];
        }
        return Difficulty.EASY;
    }

    public String getDifficultyText() {
        return UiUtils.capitalize(getDifficulty().name());
    }

    public String getSummary() {
        int enemies = 0;
        for (Combatant c : combatants) {
            if (c.creature.enemy) enemies++;
        }
        return enemies + ((enemies == 1) ? " enemy, " : " enemies, ") + getXpText();
    }
}
