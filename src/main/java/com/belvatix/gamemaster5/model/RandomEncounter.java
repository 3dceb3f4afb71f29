package com.belvatix.gamemaster5.model;

import android.util.Log;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.ui.EditMonsterActivity;
import com.belvatix.gamemaster5.util.UiUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Encounter with extra properties used to build random encounters
  */
public class RandomEncounter extends Encounter {
    //Class variables that persist the random encounter settings
    public static Difficulty selectionMode = Difficulty.RANDOM;
    public static int minChallenge = -3;
    public static int maxChallenge = 30;
    public static int typeFilter = 0;
    public static int flagFilter = 0;
    /**
     * monsters is the party; addedMonsters holds the chosen groups, each cell standing for
     * defaultCount creatures.
     */
    public transient ArrayList<Monster> monsters = new ArrayList<>();
    public transient ArrayList<Monster> addedMonsters = new ArrayList<>();
    public transient Campaign campaign = null;
    public transient Adventure adventure = null;

    public RandomEncounter() {
        super();
    }

    public RandomEncounter(Object source) {
        super();
        parent = source;
        if (source instanceof Adventure) {
            adventure = (Adventure) source;
            campaign = adventure.base;
        } else if (source instanceof Campaign) {
            adventure = null;
            campaign = (Campaign) source;
        }
        // The party starts as the campaign's player characters.
        if (campaign != null)
            monsters.addAll(campaign.playerCharacters);
    }

    /**
     * Checks if keyword appears in text for monsters matching the criteria specified by bitmask
     *
     * @param text String of monster types to be checked
     * @param mask Bitflag of monster types to be checked
     * @return True if any of monster types in mask appear in text
     */
    public boolean matchesKeyword(String text, int mask) {
        for (MonsterTemplate.CreatureType type : MonsterTemplate.CreatureType.values()) {
            // Both sides are lowercased, so the match is a case-insensitive substring test.
            if (type.hasFlag(mask) && text.toLowerCase().contains(type.label().toLowerCase()))
                return true;
        }
        return false;
    }

    /**
     * Add monsters from the database to the encounter to meet the encounter difficulty specified
     *
     * @param difficulty Difficulty of the encounter
     * @return Number of creatures added
     */
    public int addMonsters(Difficulty difficulty) {
        int xp = 0;
        //Keep only flagged creatures so we can rebuild
        ArrayList<Monster> newEnemies = new ArrayList<Monster>();
        // Flagged groups survive a rebuild; all others are dropped.
        for (Monster monster : addedMonsters) {
            if (monster.flagged) {
                newEnemies.add(monster);
            }
        }
        addedMonsters.clear();
        addedMonsters.addAll(newEnemies);

        //Get the XP thresholds for the difficulty specified
        int[] thresholds = getThresholds(difficulty);
        int encounter = getCurrentXp();
        // If the kept groups already reach the upper threshold, nothing is added and 0 is
        // returned.
        if (thresholds[1] > encounter) {
            int encounterXp = thresholds[1] - encounter;

            int minChal = Math.max(-3, minChallenge);
            // No creature above the challenge rating the remaining XP buys is considered; if that
            // is below the minimum, the range shrinks to that single rating.
            int maxChal = Math.min(Monster.crForXp(encounterXp), maxChallenge);
            if (minChal > maxChal)
                minChal = maxChal;

            DataStore database = AppManager.getDatabase();
            ArrayList<Monster> validCreatures = new ArrayList<>();
            for (Monster m : database.monsters) {
                //Skip creatures outside the environment filter
                if ((flagFilter != 0) && (m.environment != 0) && (flagFilter & m.environment) == 0)
                    continue;
                if ((m.challengeRating < minChal) || (m.challengeRating > maxChal))
                    continue;

                //If a type filter is set, then apply it
                if (typeFilter != 0 && !m.type.isEmpty() && !matchesKeyword(m.type, typeFilter))
                    continue;

                //Assign a random sort key
                m.defaultCount = UiUtils.nextRandomInt();
                validCreatures.add(m);
            }

            //Sort the creatures according to their random order
            Collections.sort(validCreatures, new Comparator<Monster>() {
                @Override
                public int compare(Monster lhs, Monster rhs) {
                    // Compared explicitly, since lhs - rhs could overflow with random ints.
                    return (lhs.defaultCount < rhs.defaultCount) ? -1 : ((lhs.defaultCount > rhs.defaultCount) ? 1 : 0);
                }
            });
            //The database monsters are shared: clear their sort keys
            for (Monster m : validCreatures)
                m.defaultCount = 1;

            //Iterate through sorted monsters until we get correct xp
            int addedCreatures = 0;
            for (int i = 0; i < validCreatures.size(); i++) {
                Monster selected = validCreatures.get(i);
                selected.defaultCount = 1;
                // A copy, so the count and enemy flag set below stay off the database monster.
                Monster cell = new Monster(validCreatures.get(i));
                int remaining = thresholds[1] - getCurrentXp();
                int count = cell.size.space();
                // No more than the size's space allows and the remaining XP buys at unadjusted
                // value.
                count = Math.min((int) Math.floor(remaining / Monster.xpFor(cell.challengeRating)), count);
                if (count > 1) {
                    // The least of four rolls favours small groups: with count 4, all four must
                    // roll 4 to keep it, a 1 in 256 chance.
                    int c = UiUtils.randomInRange(1, count);
                    c = Math.min(c, UiUtils.randomInRange(1, count));
                    c = Math.min(c, UiUtils.randomInRange(1, count));
                    count = Math.min(c, UiUtils.randomInRange(1, count));
                } else {
                    count = 1;
                }
                //Reduce the count until the group stays below the upper threshold
                while (count > 0) {
                    // Adjusted XP of the whole mix; a larger group can raise the multiplier, so a
                    // count that fits unadjusted may not.
                    int r = xpWith(cell, count);
                    if (r < thresholds[1]) {
                        addedCreatures += count;
                        cell.defaultCount = count;
                        cell.enemy = true;
                        addedMonsters.add(cell);
                        break;
                    }
                    count--;
                }
                xp = getCurrentXp();
                // Done once something was added and the lower threshold is met; otherwise the next
                // creature in random order is tried.
                if (addedCreatures > 0 && xp >= thresholds[0])
                    break;
            }
            if (addedCreatures == 0 && validCreatures.size() > 0) {
                Log.d("No enemies found!", "");
            }
            return addedCreatures;
        }
        return 0;
    }

    /**
     * @return Adjusted xp of the added monsters
     */
    public int getCurrentXp() {
        return xpWith(null, 0);
    }

    /**
     * Returns array containing the lower and upper xp threshold for the difficulty setting specified
     *
     * @param difficulty Enum for the difficulty level
     * @return Integer array containing the lower and upper threshold
     */
    public int[] getThresholds(Difficulty difficulty) {
        int xp[] = new int[]{0, 0};
        for (Monster monster : monsters) {
            // Only allies not marked as enemies add thresholds; challengeRating serves as their
            // level.
            if (!monster.ally || monster.enemy)
                continue;
            xp[0] += difficulty.lowerThreshold(monster.challengeRating);
            xp[1] += difficulty.upperThreshold(monster.challengeRating);
        }
        return xp;
    }

    public int xpWith(Monster monster, int monstersInMix) {
        int xp = 0;
        if (monster != null && monstersInMix > 0)
            xp = monster.getXp() * monstersInMix;
        else
            monstersInMix = 0;
        for (Monster cell : addedMonsters) {
            xp += cell.getXp() * cell.defaultCount;
            monstersInMix += cell.defaultCount;
        }
        // The party size is the whole monsters list.
        xp *= xpMultiplier(monsters.size(), monstersInMix);
        return xp;
    }

    @Override
    public Integer partyThreshold(Difficulty difficulty) {
        int total = 0;
        for (Monster monster : monsters) {
            if (monster.nameOnly)
                total += difficulty.lowerThreshold(monster.challengeRating);
        }
        return total;
    }

    @Override
    public Integer getXp() {
        return getCurrentXp();
    }

    @Override
    public Integer getAddedXp() {
        int xp = 0;
        for (Monster monster : addedMonsters)
            xp += monster.getXp() * monster.defaultCount;
        return xp;
    }

    @Override
    public String getXpText() {
        return NumberFormat.getNumberInstance(Locale.US).format(getAddedXp()) + " XP";
    }

    /**
     * Expands encounter to a list of combatants.
     *
     * @return Encounter with one combatant for every monster in its list of combatants
     */
    public Encounter expandToGroup() {
        Encounter newEncounter = new Encounter(this);
        // Owned by the adventure when there is one, else the campaign.
        newEncounter.parent = (adventure == null) ? campaign : adventure;
        newEncounter.combatants.clear();
        for (Monster monster : monsters)
            newEncounter.combatants.add(new Combatant(monster));

        for (Monster monster : addedMonsters) {
            String suffix = "";
            // A count of 0 or less still yields one creature.
            int monsterCount = Math.max(monster.defaultCount, 1);
            for (int j = 0; j < monsterCount; j++) {
                // Allies are added as the same object for each copy; others are copied so each has
                // its own hit points and label.
                Monster encountered = (monster.ally) ? monster : new Monster(monster);
                Combatant combatant = new Combatant(encountered);
                if (monsterCount > 1) {
                    if (EditMonsterActivity.numbering == EditMonsterActivity.LabelStyle.NUMERIC)
                        suffix = Integer.toString(j + 1);
                    else if (EditMonsterActivity.numbering == EditMonsterActivity.LabelStyle.ALPHABETICAL) {
                        suffix = Character.toString((char) ('A' + j));
                    } else {
                        suffix = "";
                    }
                }
                if (!encountered.ally) {
                    encountered.hpCurrent = monster.hpMax;
                    encountered.hpTemp = 0;
                }
                encountered.label = (encountered.label.isEmpty() ? encountered.name : encountered.label) + " " + suffix;
                encountered.enemy = true;
                newEncounter.combatants.add(combatant);
            }
        }
        return newEncounter;
    }
}
