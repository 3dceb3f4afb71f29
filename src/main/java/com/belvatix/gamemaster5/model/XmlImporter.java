/*
 * Turns an XML campaign or compendium into model objects in one pass over XmlPullParser events.
 * parseDocument keeps a stack of objects still being built. A start tag either pushes a new
 * object, or reads a leaf element's text into the object on top through the read and parse
 * helpers. An end tag pops the top entry and attaches it to its parent or to a public result list.
 * Tags it does not read are pushed as their name, so each end tag pops what its start tag pushed.
 * The import methods open a stream and call parseDocument, and nothing clears the result lists
 * between calls.
 */
package com.belvatix.gamemaster5.model;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An instance carries the autoIndent flag and the item, monster and spell lists from one parse
 * into the next, since no method resets them; campaign is replaced and errorMessage is only
 * written on failure.
 */
public class XmlImporter {
    // XML namespace used when matching tags (none)
    private static final String NAMESPACE = null;

    // Should we automatically add indentation after newlines while importing
    private boolean autoIndent = false;

    // Xml pull parser for the document being imported
    private XmlPullParser parser;

    // Campaign that was imported from XML
    public Campaign campaign = null;

    // Items that were imported from XML (that were not specified inside another object such as a campaign)
    public ArrayList<Item> items = new ArrayList<>();

    // Monsters that were imported from XML (that were not specified inside another object such as a campaign)
    public ArrayList<Monster> monsters = new ArrayList<>();

    // Spells that were imported from XML (that were not specified inside another object such as a campaign)
    public ArrayList<Spell> spells = new ArrayList<>();

    // Error message detailing something that went wrong when an import fails
    public String errorMessage = "";

    /**
     * Reads the current element's text as a comma-separated list of trimmed entries, so "Forest,
     * Hill" gives ["Forest", "Hill"] and an empty element gives an empty list.
     */
    @Contract(value = "_ -> new", pure = true)
    private ArrayList<String> readCommaList(XmlPullParser _parser) {
        return readSeparatedList(_parser, ",");
    }

    /**
     * Splits on any single character of separator, not on the whole string: "()" splits "15
     * (natural armor)" at either parenthesis.
     */
    @Contract(value = "_, _ -> new", pure = true)
    private ArrayList<String> readSeparatedList(XmlPullParser _parser, String separator) {
        return readSplitList(_parser, separator, false);
    }

    /**
     * Reads the current element's text and splits it into trimmed tokens. It never throws: any
     * failure, including a parser error from readText, is printed, and the return in finally hands
     * back whatever was collected so far, possibly an empty list.
     */
    @SuppressWarnings("SameParameterValue")
    @NotNull
    @Contract("_, _, _ -> new")
    private ArrayList<String> readSplitList(XmlPullParser _parser, @NotNull String separator, boolean returnDelims) {
        ArrayList<String> list = new ArrayList<>();
        try {
            String list_string = readText(_parser);
            // Empty text gives an empty list rather than a list holding one empty token.
            if (list_string.length() > 0) {
                if (returnDelims) {
                    // With returnDelims set, the separator characters come back as tokens of their
                    // own, each trimmed.
                    StringTokenizer tokens = new StringTokenizer(list_string, separator, returnDelims);
                    while (tokens.hasMoreTokens())
                        list.add(tokens.nextToken().trim());
                } else {
                    // The separator is wrapped in a regex character class, so each of its
                    // characters is a split point; String.split drops trailing empty tokens, so
                    // "15 (natural armor)" yields "15 " and "natural armor" with nothing after the
                    // closing parenthesis.
                    String[] tokens = list_string.split("[" + separator + "]");
                    for (String token : tokens)
                        list.add(token.trim());
                }
            }
        } catch (Exception ex) {
            // Error
            ex.printStackTrace();
        } finally {
            // Return list
            return list;
        }
    }

    /**
     * Reads the text of the element at the current START_TAG and leaves the parser on that
     * element's END_TAG, so the main loop's next() steps past it and that end tag never reaches
     * parseDocument's END_TAG branch. The parser must be on a start tag, and the element must hold
     * only text, since a child element makes the final require throw.
     */
    private String readText(@NotNull XmlPullParser parser) throws IOException, XmlPullParserException {
        // Get current tag
        String tag = parser.getName();

        // Require start of current tag
        parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);

        // An empty element such as <name/> returns "", because next() goes straight to the
        // END_TAG.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves from the text to the element's END_TAG, skipping only whitespace.
            parser.nextTag();
        }

        // Require end of current tag
        parser.require(XmlPullParser.END_TAG, NAMESPACE, tag);

        // Return text within current tag (if any)
        return result;
    }

    /**
     * Maps an ability word to a Monster.Ability ordinal by lowercase substring. It tests str, dex,
     * con, int, wis and cha in that order and returns the first hit, so "Wisdom" gives WISDOM's
     * ordinal. Text containing none of them, including empty text, gives -1, which callers treat
     * as no match.
     */
    @Contract(pure = true)
    private Integer parseAbility(@NotNull String ability) {
        int result = -1;
        String lowerTrait = "";
        if (!ability.isEmpty())
             lowerTrait = ability.toLowerCase();
        if (lowerTrait.contains("str"))
            result = Monster.Ability.STRENGTH.ordinal();
        else if (lowerTrait.contains("dex"))
            result = Monster.Ability.DEXTERITY.ordinal();
        else if (lowerTrait.contains("con"))
            result = Monster.Ability.CONSTITUTION.ordinal();
        else if (lowerTrait.contains("int"))
            result = Monster.Ability.INTELLIGENCE.ordinal();
        else if (lowerTrait.contains("wis"))
            result = Monster.Ability.WISDOM.ordinal();
        else if (lowerTrait.contains("cha"))
            result = Monster.Ability.CHARISMA.ordinal();
        return result;
    }

    /**
     * Reads a damage-type code; only the exact, case-sensitive codes B, P and S are recognised,
     * and empty or any other text gives ANY.
     */
    private Attack.DamageType readDamageType(XmlPullParser parser) throws IOException, XmlPullParserException {
        String type_code = readText(parser);
        if (type_code.isEmpty())
            return Attack.DamageType.ANY;
        else if (type_code.compareTo("B") == 0)
            return Attack.DamageType.BLUDGEONING;
        else if (type_code.compareTo("P") == 0)
            return Attack.DamageType.PIERCING;
        else if (type_code.compareTo("S") == 0)
            return Attack.DamageType.SLASHING;

        // Unknown code
        return Attack.DamageType.ANY;
    }

    /**
     * Reads an item-type code by exact, case-sensitive match, so codes that share a letter stay
     * distinct: "S" is SHIELD while "SC" is SCROLL and "ST" is STAFF. Empty or unknown text gives
     * GEAR.
     */
    private Item.ItemType readItemType(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Read type code
        String type_code = readText(parser);
        if (type_code.isEmpty())
            return Item.ItemType.GEAR;
        else if (type_code.compareTo("LA") == 0)
            return Item.ItemType.ARMOR_LIGHT;
        else if (type_code.compareTo("MA") == 0)
            return Item.ItemType.ARMOR_MEDIUM;
        else if (type_code.compareTo("HA") == 0)
            return Item.ItemType.ARMOR_HEAVY;
        else if (type_code.compareTo("S") == 0)
            return Item.ItemType.SHIELD;
        else if (type_code.compareTo("M") == 0)
            return Item.ItemType.WEAPON_MELEE;
        else if (type_code.compareTo("R") == 0)
            return Item.ItemType.WEAPON_RANGED;
        else if (type_code.compareTo("A") == 0)
            return Item.ItemType.AMMO;
        else if (type_code.compareTo("RD") == 0)
            return Item.ItemType.ROD;
        else if (type_code.compareTo("ST") == 0)
            return Item.ItemType.STAFF;
        else if (type_code.compareTo("WD") == 0)
            return Item.ItemType.WAND;
        else if (type_code.compareTo("RG") == 0)
            return Item.ItemType.RING;
        else if (type_code.compareTo("P") == 0)
            return Item.ItemType.POTION;
        else if (type_code.compareTo("SC") == 0)
            return Item.ItemType.SCROLL;
        else if (type_code.compareTo("W") == 0)
            return Item.ItemType.WONDROUS_ITEM;
        else if (type_code.compareTo("$") == 0)
            return Item.ItemType.MONEY;
        else // Unknown
            return Item.ItemType.GEAR;
    }

    /**
     * Reads an armour class such as "15 (natural armor)": the text before the parenthesis goes
     * through UiUtils.parseInt into armorClass and the parenthesised part becomes armor. A part
     * the text lacks leaves the monster's value unchanged.
     */
    private void readArmorClass(XmlPullParser _parser, Monster monster) {
        // Read in text
        ArrayList<String> ac_fields = readSeparatedList(_parser, "()");
        if (ac_fields.size() > 0)
            monster.armorClass = UiUtils.parseInt(ac_fields.get(0));
        if (ac_fields.size() > 1)
            monster.armor = ac_fields.get(1);
    }

    /**
     * Reads an attack as pipe-separated fields name|bonus|damage, so "Bite|4|1d6+2" gives name
     * "Bite", a bonus from UiUtils.parseInt("4") and damage "1d6+2". Missing trailing fields keep
     * the new Attack's defaults.
     */
    @NotNull
    private Attack readAttack(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Read in text
        Attack new_attack = new Attack();
        // The pipe is escaped because split takes a regular expression, and a bare | would split
        // between every character.
        String[] fields = readText(parser).split("\\|");
        if (fields.length > 0)
            new_attack.name = fields[0].trim();
        if (fields.length > 1)
            new_attack.bonus = UiUtils.parseInt(fields[1].trim());
        if (fields.length > 2)
            new_attack.damage = fields[2].trim();
        return new_attack;
    }

    /**
     * Encodes a challenge rating as an integer so that smaller ratings get smaller codes: "00" is
     * -4, "0" is -3, "1/8" is -2, "1/4" is -1 and "1/2" is 0. Whole numbers go through
     * UiUtils.parseInt and then UiUtils.clamp with bounds -4 and 30, so "5" stays 5. Empty text
     * and any other fraction, such as "1/3", give 1.
     */
    private Integer readChallengeRating(@NotNull XmlPullParser parser) throws IOException, XmlPullParserException {
        // Read in text
        String cr_string = readText(parser);
        if (cr_string.isEmpty())
            return 1;
        else if (cr_string.equals("00"))
            return -4;
        else if (cr_string.equals("0"))
            return -3;
        else if (cr_string.equals("1/8"))
            return -2;
        else if (cr_string.equals("1/4"))
            return -1;
        else if (cr_string.equals("1/2"))
            return 0;
        else if (!cr_string.contains("/"))
            return UiUtils.clamp(UiUtils.parseInt(cr_string), -4, 30);
        // Default
        return UiUtils.clamp(1, -4, 30);
    }

    /**
     * Turns a comma list of terrain names into a bit set of Monster.Terrain flags, so "Forest,
     * Hill" gives FOREST.bit() | HILL.bit(). Empty text gives 0.
     */
    @SuppressLint("DefaultLocale")
    private Integer readTerrains(XmlPullParser _parser) {
        // Read in text
        ArrayList<String> type_list = readCommaList(_parser);
        int terrain_bits = 0;
        for (String token : type_list) {
            // Matching is by lowercase substring and the first test that hits wins, so "Underdark"
            // matches "dark" and "Coastal" matches "coast". A token that matches nothing is
            // skipped by the continue.
            String lower = token.toLowerCase();
            Monster.Terrain terrain;
            if (lower.contains("arctic"))
                terrain = Monster.Terrain.ARCTIC;
            else if (lower.contains("coast"))
                terrain = Monster.Terrain.COASTAL;
            else if (lower.contains("desert"))
                terrain = Monster.Terrain.DESERT;
            else if (lower.contains("forest"))
                terrain = Monster.Terrain.FOREST;
            else if (lower.contains("grass"))
                terrain = Monster.Terrain.GRASSLAND;
            else if (lower.contains("hill"))
                terrain = Monster.Terrain.HILL;
            else if (lower.contains("mount"))
                terrain = Monster.Terrain.MOUNTAIN;
            else if (lower.contains("swamp"))
                terrain = Monster.Terrain.SWAMP;
            else if (lower.contains("dark"))
                terrain = Monster.Terrain.UNDERDARK;
            else if (lower.contains("water"))
                terrain = Monster.Terrain.UNDERWATER;
            else if (lower.contains("urban"))
                terrain = Monster.Terrain.URBAN;
            else
                continue;
            // Flags are combined with OR, so a repeated terrain sets its bit only once.
            terrain_bits = terrain_bits | terrain.bit();
        }
        return terrain_bits;
    }

    /**
     * Reads hit points such as "22/30 (4d8+4)". The part before the parenthesis is split on "/"
     * into current and maximum, and the parenthesised part becomes hitDice. A single number such
     * as "30" sets both current and maximum to 30.
     */
    private void readHitPoints(XmlPullParser _parser, Monster monster) {
        // Read in text
        ArrayList<String> hp_fields = readSeparatedList(_parser, "()");
        if (hp_fields.size() > 0) {
            ArrayList<String> hp_list = new ArrayList<>();
            try {
                String hp_string = hp_fields.get(0);
                if (hp_string.length() > 0) {
                    String[] tokens = hp_string.split("[/]");
                    for (String token : tokens)
                        hp_list.add(token.trim());
                }
            } catch (Exception ex) {
                // Error
                ex.printStackTrace();
            } finally {
                // With three or more "/" pieces only the first two are used; with none, the hit
                // point fields are left as they were.
                if (hp_list.size() >= 2) {
                    monster.hpCurrent = UiUtils.parseInt(hp_list.get(0));
                    monster.hpMax = UiUtils.parseInt(hp_list.get(1));
                } else if (hp_list.size() > 0)
                    monster.hpCurrent = monster.hpMax = UiUtils.parseInt(hp_list.get(0));
                if (hp_fields.size() > 1)
                    monster.hitDice = hp_fields.get(1);
            }
        }
    }

    /**
     * Reads saving throws such as "Dex +5, Wis +3". Each comma entry is lowercased and split on
     * spaces; the first word picks the ability through parseAbility, and the second gives the
     * modifier, so "dex +5" adds a DEXTERITY save with UiUtils.parseInt("+5"). Entries whose first
     * word names no ability are skipped.
     */
    private void readSaves(XmlPullParser _parser, Monster monster) {
        // Read in text
        ArrayList<String> list = readCommaList(_parser);
        for (String token : list) {
            String trimedToken = token.trim().toLowerCase();
            if (!trimedToken.isEmpty()) {
                StringTokenizer tokens = new StringTokenizer(trimedToken, " ");
                if (tokens.hasMoreElements()) {
                    int ability = parseAbility(tokens.nextToken());
                    if (ability >= 0) {
                        // Create new save
                        Monster.SaveBonus newSave = new Monster.SaveBonus();
                        newSave.ability = Monster.Ability.fromIndex(ability);

                        // Parse out save bonus
                        if (tokens.hasMoreElements()) {
                            // Only the second word is read, with letters removed; a save with no
                            // number, such as "Dex", is still added with SaveBonus's default
                            // modifier.
                            String bonus_string = tokens.nextToken().replaceAll("[a-zA-Z]+", "");
                            if (!bonus_string.isEmpty())
                                newSave.modifier = UiUtils.parseInt(bonus_string);
                        }
                        // Saves are appended, so a repeated save element or ability adds another
                        // entry rather than replacing one.
                        monster.savingThrows.add(newSave);
                    }
                }
            }
        }
    }

    /**
     * Reads skills the same way as readSaves, but scans every word after the first and keeps the
     * last one that still has characters once letters are removed. That lets multi-word skills
     * work: in "sleight of hand +4", "sleight" picks SLEIGHT_OF_HAND, "of" and "hand" become empty
     * and are skipped, and "+4" sets the modifier.
     */
    private void readSkills(XmlPullParser _parser, Monster monster) {
        // Read in text
        ArrayList<String> list = readCommaList(_parser);
        for (String token : list) {
            // parseSkill matches lowercase fragments and does no case folding itself, so the entry
            // is lowercased here.
            String trimedToken = token.trim().toLowerCase();
            if (!trimedToken.isEmpty()) {
                StringTokenizer tokens = new StringTokenizer(trimedToken, " ");
                if (tokens.hasMoreElements()) {
                    int skill = parseSkill(tokens.nextToken());
                    if (skill >= 0) {
                        // Create new skill
                        Monster.SkillBonus newSkill = new Monster.SkillBonus();
                        newSkill.skill = Monster.Skill.fromIndex(skill);

                        // Parse out skill bonus
                        while (tokens.hasMoreElements()) {
                            String bonus_string = tokens.nextToken().replaceAll("[a-zA-Z]+", "");
                            if (!bonus_string.isEmpty())
                                newSkill.modifier = UiUtils.parseInt(bonus_string);
                        }

                        monster.skills.add(newSkill);
                    }
                }
            }
        }
    }

    /**
     * Reads comma-separated slot counts for spell levels 1 to 9, with entry i stored at index i +
     * 1. "4,3,2" sets spellSlots[1]=4, [2]=3 and [3]=2, leaves index 0 alone and ignores entries
     * past the ninth. The current slots are set to the same values, so they start full.
     */
    private void readSpellSlots(XmlPullParser _parser, Monster monster) {
        // Read in text
        ArrayList<String> slot_list = readCommaList(_parser);
        for (int i = 0; i < slot_list.size() && i < 9; i++)
            monster.spellSlots[i + 1] = monster.spellSlotsCurrent[i + 1] = UiUtils.parseInt(slot_list.get(i));
    }

    /**
     * Resolves each comma-separated spell name to a Spell and adds it to the monster. Names found
     * nowhere are skipped. A spell defined in the same file is only found if its spell element
     * closed at top level before this tag.
     */
    private void readMonsterSpells(XmlPullParser _parser, Monster monster) {
        // Read in text
        ArrayList<String> spell_list = readCommaList(_parser);

        // Get default database
        DataStore data = AppManager.getDatabase();

        // Find each spell by name and add it to the monster's list
        for (String token : spell_list) {
            // The app database is searched first, so a database spell wins over a same-named spell
            // from the file.
            Spell spell = data.findSpellByName(token);
            // The fallback compares names ignoring case, and the loop condition stops at the first
            // match because each pass either keeps the match or resets spell to null.
            for (int i = 0; spell == null && i < spells.size(); i++)
                spell = spells.get(i).name.equalsIgnoreCase(token) ? spells.get(i) : null;
            if (spell != null)
                monster.spells.add(spell);
        }
    }

    /**
     * Reads an action's recharge rule from uppercased text. SHORT and LONG map to rest types. Text
     * containing "/DAY" is daily, with its digits as the charge count: "3/day" sets charges and
     * chargesCurrent to 3, and 1 is passed as the fallback when there are no digits. D2 to D6 map
     * to the matching D6_n types. Empty or unrecognised text returns early and leaves
     * action.recharge unchanged.
     */
    private void readRecharge(XmlPullParser parser, Monster.Action action) throws IOException, XmlPullParserException {
        // Read in text
        String recharge = readText(parser);
        if (recharge.isEmpty())
            return;
        recharge = recharge.toUpperCase();
        Monster.RechargeType type;
        if (recharge.compareTo("SHORT") == 0)
            type = Monster.RechargeType.SHORT_REST;
        else if (recharge.compareTo("LONG") == 0)
            type = Monster.RechargeType.LONG_REST;
        else if (recharge.contains("/DAY")) {
            // Extract numerical portion
            action.charges = action.chargesCurrent = UiUtils.parseIntOr(recharge.replaceAll("[^0-9]", ""), 1);
            type = Monster.RechargeType.DAILY;
        } else if (recharge.startsWith("D")) {
            // The "/DAY" test runs first, so this branch sees only codes like "D5"; "D1" or "D7"
            // reach the final else and return without setting a type.
            if (recharge.compareTo("D2") == 0)
                type = Monster.RechargeType.D6_2;
            else if (recharge.compareTo("D3") == 0)
                type = Monster.RechargeType.D6_3;
            else if (recharge.compareTo("D4") == 0)
                type = Monster.RechargeType.D6_4;
            else if (recharge.compareTo("D5") == 0)
                type = Monster.RechargeType.D6_5;
            else if (recharge.compareTo("D6") == 0)
                type = Monster.RechargeType.D6_6;
            else
                return;
        } else
            return;
        action.recharge = type;
    }

    /**
     * Reads a spell school from either an exact, case-sensitive code or a lowercase name fragment.
     * "EV" or "Evocation" give EVOCATION, while "EN" or "Enchantment" give ENCHANTMENT. Empty or
     * unmatched text gives NONE.
     */
    private Spell.SpellSchool readSpellSchool(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Read in tag
        String type_code = readText(parser);
        String lower = "";
        if (!type_code.isEmpty())
            lower = type_code.toLowerCase();
        else
            return Spell.SpellSchool.NONE;

        // Check for match
        if (type_code.compareTo("A") == 0 || lower.contains("abj"))
            return Spell.SpellSchool.ABJURATION;
        else if (type_code.compareTo("C") == 0 || lower.contains("conj"))
            return Spell.SpellSchool.CONJURATION;
        else if (type_code.compareTo("D") == 0 || lower.contains("div"))
            return Spell.SpellSchool.DIVINATION;
        else if (type_code.compareTo("EN") == 0 || lower.contains("enc"))
            return Spell.SpellSchool.ENCHANTMENT;
        else if (type_code.compareTo("EV") == 0 || lower.contains("evo"))
            return Spell.SpellSchool.EVOCATION;
        else if (type_code.compareTo("I") == 0 || lower.contains("ill"))
            return Spell.SpellSchool.ILLUSION;
        else if (type_code.compareTo("N") == 0 || lower.contains("nec"))
            return Spell.SpellSchool.NECROMANCY;
        else if (type_code.compareTo("T") == 0 || lower.contains("tran"))
            return Spell.SpellSchool.TRANSMUTATION;

        // Default to unknown
        return Spell.SpellSchool.NONE;
    }

    /**
     * Reads a size code by exact, case-sensitive letter out of G, H, L, M, S and T; empty or any
     * other text gives MEDIUM.
     */
    private Monster.Size readSize(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Read in tag
        String size_code = readText(parser);
        if (size_code.isEmpty())
            return Monster.Size.MEDIUM;

        // Check for match
        if (size_code.compareTo("G") == 0)
            return Monster.Size.GARGANTUAN;
        else if (size_code.compareTo("H") == 0)
            return Monster.Size.HUGE;
        else if (size_code.compareTo("L") == 0)
            return Monster.Size.LARGE;
        else if (size_code.compareTo("M") == 0)
            return Monster.Size.MEDIUM;
        else if (size_code.compareTo("S") == 0)
            return Monster.Size.SMALL;
        else if (size_code.compareTo("T") == 0)
            return Monster.Size.TINY;

        // Default to medium
        return Monster.Size.MEDIUM;
    }

    /**
     * Maps a skill word to a Monster.Skill ordinal by substring, or returns -1 when nothing
     * matches. It does not lowercase, so callers pass lowercase text. The fragments are long
     * enough to tell similar skills apart, for example "perc", "perf" and "persu".
     */
    @Contract(pure = true)
    private Integer parseSkill(@NotNull String skill) {
        if (!skill.isEmpty()) {
            if (skill.contains("acro"))
                return Monster.Skill.ACROBATICS.ordinal();
            else if (skill.contains("anim"))
                return Monster.Skill.ANIMAL_HANDLING.ordinal();
            else if (skill.contains("arca"))
                return Monster.Skill.ARCANA.ordinal();
            else if (skill.contains("athl"))
                return Monster.Skill.ATHLETICS.ordinal();
            else if (skill.contains("decep"))
                return Monster.Skill.DECEPTION.ordinal();
            else if (skill.contains("hist"))
                return Monster.Skill.HISTORY.ordinal();
            else if (skill.contains("insi"))
                return Monster.Skill.INSIGHT.ordinal();
            else if (skill.contains("intim"))
                return Monster.Skill.INTIMIDATION.ordinal();
            else if (skill.contains("invest"))
                return Monster.Skill.INVESTIGATION.ordinal();
            else if (skill.contains("medic"))
                return Monster.Skill.MEDICINE.ordinal();
            else if (skill.contains("natu"))
                return Monster.Skill.NATURE.ordinal();
            else if (skill.contains("perc"))
                return Monster.Skill.PERCEPTION.ordinal();
            else if (skill.contains("perf"))
                return Monster.Skill.PERFORMANCE.ordinal();
            else if (skill.contains("persu"))
                return Monster.Skill.PERSUASION.ordinal();
            else if (skill.contains("relig"))
                return Monster.Skill.RELIGION.ordinal();
            else if (skill.contains("sleight"))
                return Monster.Skill.SLEIGHT_OF_HAND.ordinal();
            else if (skill.contains("steal"))
                return Monster.Skill.STEALTH.ordinal();
            else if (skill.contains("surv"))
                return Monster.Skill.SURVIVAL.ordinal();
        }
        return -1;
    }

    /**
     * Turns comma-separated property codes into a bit set, so "F, L, T" gives FINESSE | LIGHT |
     * THROWN. Codes match exactly and case-sensitively, "L" and "LD" are different properties, and
     * unknown codes are skipped.
     */
    private Integer readWeaponProperties(XmlPullParser parser) {
        // Read in text
        ArrayList<String> type_list = readCommaList(parser);
        int weapon_property_flags = 0;
        for (String token : type_list) {
            Item.WeaponProperty property;
            if (token.compareTo("A") == 0)
                property = Item.WeaponProperty.AMMO;
            else if (token.compareTo("F") == 0)
                property = Item.WeaponProperty.FINESSE;
            else if (token.compareTo("H") == 0)
                property = Item.WeaponProperty.HEAVY;
            else if (token.compareTo("L") == 0)
                property = Item.WeaponProperty.LIGHT;
            else if (token.compareTo("LD") == 0)
                property = Item.WeaponProperty.LOADING;
            else if (token.compareTo("R") == 0)
                property = Item.WeaponProperty.REACH;
            else if (token.compareTo("S") == 0)
                property = Item.WeaponProperty.SPECIAL;
            else if (token.compareTo("T") == 0)
                property = Item.WeaponProperty.THROWN;
            else if (token.compareTo("2H") == 0)
                property = Item.WeaponProperty.TWO_HANDED;
            else if (token.compareTo("V") == 0)
                property = Item.WeaponProperty.VERSATILE;
            else if (token.compareTo("M") == 0)
                property = Item.WeaponProperty.MARTIAL;
            else
                continue;
            weapon_property_flags = weapon_property_flags | property.getBit();
        }
        return weapon_property_flags;
    }

    /**
     * Reads a range such as "80/320" into {80, 320}; a single value "5" gives {5, 0} and empty
     * text gives {0, 0}. The array always has two entries.
     */
    @NotNull
    private Integer[] readRange(XmlPullParser parser) {
        ArrayList<String> fields = readSeparatedList(parser, "/");
        Integer[] range_array = {0, 0};
        if (fields.size() > 0)
            range_array[0] = UiUtils.parseInt(fields.get(0));
        if (fields.size() > 1)
            range_array[1] = UiUtils.parseInt(fields.get(1));
        return range_array;
    }

    /**
     * Appends the current element's text to an existing value, so repeated elements build
     * multi-line text. An existing "beast" plus a second element "swarm" gives "beast\nswarm", or
     * "beast\n    swarm" when autoIndent is set. An empty existing value gets no leading newline,
     * and string must not be null.
     */
    private String appendText(XmlPullParser parser, String string) throws IOException, XmlPullParserException {
        // Read in text
        StringBuilder new_string = new StringBuilder(string);
        String result = readText(parser);
        if (!string.isEmpty()) {
            new_string.append("\n");
            if (autoIndent)
                new_string.append("    ");                        // Auto-indent
        }
        new_string.append(result);
        return new_string.toString();
    }

    /**
     * Reads a yes/no flag: text starting with Y or y is true, and other text is parsed as an
     * integer, where any non-zero value is true. "yes" and "1" give true; "0", empty text and
     * non-numeric text such as "no" give false, the last through the caught NumberFormatException.
     */
    @Contract(pure = true)
    private Boolean readBoolean(@NotNull XmlPullParser parser) {
        Boolean result = false;
        try {
            String result_string = readText(parser);
            // Short-circuiting means Integer.valueOf only runs when the first character is not Y
            // or y, so "Yes" never reaches the number parse.
            result = result_string.length() > 0 && (result_string.charAt(0) == 'Y' || result_string.charAt(0) == 'y' ||
                    Integer.valueOf(result_string) != 0);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } finally {
            // The return in finally also discards any parser exception from readText, so this
            // method never throws and reports false instead.
            return result;
        }
    }

    /**
     * Reads a decimal such as "0.5"; empty or unparseable text gives 0.0, and the return in
     * finally discards any exception, including parser errors.
     */
    @Contract(pure = true)
    private Float readFloat(@NotNull XmlPullParser parser) {
        Float result = 0.0f;
        try {
            String result_string = readText(parser);
            result = result_string.length() > 0? Float.valueOf(result_string) : 0.0f;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } finally {
            return result;
        }
    }

    /**
     * Reads a whole number such as "12"; empty text, a decimal like "12.5" or any other failure
     * gives 0, and the return in finally discards any exception.
     */
    @Contract(pure = true)
    private Integer readInt(@NotNull XmlPullParser parser) {
        Integer result = 0;
        try {
            String result_string = readText(parser);
            result = result_string.length() > 0? Integer.valueOf(result_string) : 0;
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } finally {
            return result;
        }
    }

    /**
     * Parses one XML stream into model objects and returns true on success; campaignFile selects
     * which root tags are accepted. On any exception it closes the stream, sets errorMessage and
     * returns false, while objects completed before the failure stay in the result fields.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean parseDocument(InputStream stream, boolean campaignFile) {
        // Holds model objects still being built and String placeholders for tags that are not read
        // directly; the top is always the innermost open element that was pushed.
        Stack<Object> stack = new Stack<>();
        try {
            parser = Xml.newPullParser();
            // With namespace processing off, getName returns tag names as written and attributes
            // are looked up with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
            parser.setInput(stream, null);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // A root tag's version attribute, when present, must be exactly "5" or the
                    // import fails with "Incorrect version"; a missing version is accepted.
                    if (campaignFile ? (tag.equals("campaign") || tag.equals("characters")) : tag.equals("compendium")) {
                        // Check version
                        String version = parser.getAttributeValue(null, "version");
                        String auto_indent = parser.getAttributeValue(null, "auto_indent");
                        // Check for version compatibility
                        if (version != null && !version.equals("5"))
                            throw new Exception("Incorrect version");
                        // auto_indent can only turn autoIndent on, from a value starting with y or
                        // Y; nothing in this instance turns it off again.
                        if (auto_indent != null && !auto_indent.isEmpty()) {
                            if (auto_indent.toLowerCase().charAt(0) == 'y')
                                autoIndent = true;
                        }
                        // Only a campaign root pushes an object; a compendium root pushes nothing,
                        // so items and spells directly under it close with an empty stack and go
                        // to the public lists.
                        if (campaignFile)
                            stack.push(new Campaign());
                        else {
                            // Do nothing
                        }
                    } else {
                        // A combatant's attributes set up its creature. A non-empty pc attribute
                        // becomes the label and marks the creature name-only, taking precedence
                        // over label. The monster attribute sets the creature's name, and role
                        // makes it an enemy unless the value is "ally" in any letter case.
                        if (tag.equals("combatant")) {
                            // Push new combatant onto stack
                            stack.push(new Combatant());
                            // Check for name & label attributes
                            String label = parser.getAttributeValue(null, "label");
                            String name = parser.getAttributeValue(null, "pc");
                            if (name != null && !name.isEmpty()) {
                                ((Combatant)stack.peek()).creature.label = name;
                                ((Combatant) stack.peek()).creature.nameOnly = true;
                            } else if (label != null && !label.isEmpty())
                                ((Combatant)stack.peek()).creature.label = label;
                            name = parser.getAttributeValue(null, "monster");
                            if (name != null && !name.isEmpty())
                                ((Combatant)stack.peek()).creature.name = name;
                            // Check for role attribute
                            String role = parser.getAttributeValue(null, "role");
                            if (role != null && !role.isEmpty()) {
                                ((Combatant)stack.peek()).creature.enemy = !role.toLowerCase().equals("ally");
                            }
                        } else if (tag.equals("adventure"))
                            stack.push(new Adventure());
                        else if (tag.equals("action") || tag.equals("legendary") || tag.equals("reaction") || tag.equals("trait"))
                            stack.push(new Monster.Action());
                        else if (tag.equals("encounter"))
                            stack.push(new Encounter());
                        else if (tag.equals("item"))
                            stack.push(new Item());
                        else if (tag.equals("monster"))
                            stack.push(new Monster());
                        else if (tag.equals("note"))
                            stack.push(new Note());
                        else if (tag.equals("npc") || tag.equals("pc")) {
                            // npc and pc both build a Monster; its ally and nameOnly flags and the
                            // list it joins are decided when its end tag pops it.
                            stack.push(new Monster());
                        } else if (tag.equals("spell")) {
                            stack.push(new Spell());
                        } else if (!stack.empty()) {
                            // Tags that are not read here are pushed so their end tag pops them again
                            if (stack.peek() instanceof Campaign) {
                                // Campaign reads no child elements itself, so any other child is
                                // pushed as a placeholder to keep pushes and pops balanced.
                                stack.push(tag);
                            } else if (stack.peek() instanceof Adventure) {
                                if (tag.equals("name")) {
                                    ((Adventure) stack.peek()).name = readText(parser);
                                } else
                                    stack.push(tag);
                            } else if (stack.peek() instanceof Encounter) {
                                // Encounter text accumulates in the first note, which is created
                                // on demand and named "Notes"; repeated text elements are joined
                                // by appendText.
                                if (tag.equals("name"))
                                    ((Encounter)stack.peek()).name = readText(parser);
                                else if (tag.equals("text")) {
                                    // Add text to encounter notes
                                    if (((Encounter)stack.peek()).notes.isEmpty())
                                        ((Encounter)stack.peek()).notes.add(new Note());
                                    ((Encounter)stack.peek()).notes.get(0).name = "Notes";
                                    String string = ((Encounter)stack.peek()).notes.get(0).text;
                                    ((Encounter)stack.peek()).notes.get(0).text = appendText(parser, string);
                                } else
                                    stack.push(tag);
                            } else if (stack.peek() instanceof Item) {
                                // Each recognised child is consumed whole by a read helper, so
                                // nothing is pushed for it and its end tag is skipped;
                                // unrecognised children are pushed as placeholders.
                                Item item = (Item)stack.peek();
                                if (tag.equals("name"))
                                    item.name = readText(parser);
                                else if (tag.equals("detail"))
                                    item.detail = readText(parser);
                                else if (tag.equals("text"))
                                    item.description = appendText(parser, item.description);
                                else if (tag.equals("type"))
                                    item.type = readItemType(parser);
                                else if (tag.equals("quantity"))
                                    item.quantity = readInt(parser);
                                else if (tag.equals("value") || tag.equals("price"))
                                    item.value = readFloat(parser);
                                else if (tag.equals("weight"))
                                    item.weight = readFloat(parser);
                                else if (tag.equals("magic"))
                                    item.magical = readBoolean(parser);
                                else if (tag.equals("dmg1"))
                                    item.oneHandDamage = readText(parser);
                                else if (tag.equals("dmg2"))
                                    item.twoHandDamage = readText(parser);
                                else if (tag.equals("dmgType"))
                                    item.damageType = readDamageType(parser);
                                else if (tag.equals("property"))
                                    item.weaponProperties = readWeaponProperties(parser);
                                else if (tag.equals("range")) {
                                    // readRange always returns two entries, so "80/320" gives
                                    // range 80 and longRange 320.
                                    Integer[] ranges = readRange(parser);
                                    item.range = ranges.length > 0? ranges[0] : 0;
                                    item.longRange = ranges.length > 1? ranges[1] : 0;
                                } else if (tag.equals("ac"))
                                    item.armorClass = readInt(parser);
                                else if (tag.equals("strength"))
                                    item.strength = readInt(parser);
                                else if (tag.equals("stealth"))
                                    item.stealth = readBoolean(parser);
                                else
                                    stack.push(tag);
                            } else if (stack.peek() instanceof Monster || stack.peek() instanceof Combatant) {
                                // A combatant's fields go to its embedded creature, so the same
                                // child tags fill both standalone monsters and encounter
                                // combatants.
                                Monster monster = stack.peek() instanceof Combatant? ((Combatant)stack.peek()).creature : (Monster)stack.peek();
                                if (tag.equals("label"))
                                    monster.label = readText(parser);
                                else if (tag.equals("name"))
                                    monster.name = readText(parser);
                                else if (tag.equals("size"))
                                    monster.size = readSize(parser);
                                else if (tag.equals("type"))
                                    monster.type = appendText(parser, monster.type);
                                else if (tag.equals("alignment"))
                                    monster.alignment = appendText(parser, monster.alignment);
                                else if (tag.equals("ac"))
                                    readArmorClass(parser, monster);
                                else if (tag.equals("hp"))
                                    readHitPoints(parser, monster);
                                else if (tag.equals("speed"))
                                    monster.speed = appendText(parser, monster.speed);
                                else if (tag.equals("init"))
                                    monster.initiative = readInt(parser);
                                else if (tag.equals("str") || tag.equals("abilitySTR"))
                                    monster.abilityScores[Monster.Ability.STRENGTH.ordinal()] = readInt(parser);
                                else if (tag.equals("dex") || tag.equals("abilityDEX"))
                                    monster.abilityScores[Monster.Ability.DEXTERITY.ordinal()] = readInt(parser);
                                else if (tag.equals("con") || tag.equals("abilityCON"))
                                    monster.abilityScores[Monster.Ability.CONSTITUTION.ordinal()] = readInt(parser);
                                else if (tag.equals("int") || tag.equals("abilityINT"))
                                    monster.abilityScores[Monster.Ability.INTELLIGENCE.ordinal()] = readInt(parser);
                                else if (tag.equals("wis") || tag.equals("abilityWIS"))
                                    monster.abilityScores[Monster.Ability.WISDOM.ordinal()] = readInt(parser);
                                else if (tag.equals("cha") || tag.equals("abilityCHA"))
                                    monster.abilityScores[Monster.Ability.CHARISMA.ordinal()] = readInt(parser);
                                else if (tag.equals("save"))
                                    readSaves(parser, monster);
                                else if (tag.equals("skill"))
                                    readSkills(parser, monster);
                                else if (tag.equals("vulnerable"))
                                    monster.vulnerable = appendText(parser, monster.vulnerable);
                                else if (tag.equals("resist"))
                                    monster.resist = appendText(parser, monster.resist);
                                else if (tag.equals("immune"))
                                    monster.immune = appendText(parser, monster.immune);
                                else if (tag.equals("conditionImmune"))
                                    monster.conditionImmune = appendText(parser, monster.conditionImmune);
                                else if (tag.equals("senses"))
                                    monster.senses = appendText(parser, monster.senses);
                                else if (tag.equals("passive"))
                                    monster.passivePerception = readInt(parser);
                                else if (tag.equals("languages"))
                                    monster.languages = appendText(parser, monster.languages);
                                else if (tag.equals("cr") || tag.equals("level"))
                                    monster.challengeRating = readChallengeRating(parser);
                                else if (tag.equals("slots"))
                                    readSpellSlots(parser, monster);
                                else if (tag.equals("spells"))
                                    readMonsterSpells(parser, monster);
                                else if (tag.equals("environment"))
                                    monster.environment = readTerrains(parser);
                                else if (tag.equals("description"))
                                    monster.description = appendText(parser, monster.description);
                                else if (tag.equals("portrait")) {
                                    // A portrait gets a fresh id from DataStore.nextUid and the
                                    // bitmap decoded from the element's Base64 text, and is marked
                                    // cacheable.
                                    monster.portrait.imageId = DataStore.nextUid();
                                    monster.portrait.bitmap = Picture.decodeFromBase64(readText(parser));
                                    monster.portrait.cacheable = true;
                                } else
                                    stack.push(tag);
                            } else if (stack.peek() instanceof Monster.Action) {
                                // Actions, reactions, legendary actions and traits share this
                                // branch; the list each joins is chosen from the tag name when it
                                // closes.
                                Monster.Action action = (Monster.Action)stack.peek();
                                if (tag.equals("name"))
                                    action.name = readText(parser);
                                else if (tag.equals("text"))
                                    action.text = appendText(parser, action.text);
                                else if (tag.equals("recharge"))
                                    readRecharge(parser, action);
                                else if (tag.equals("attack"))
                                    action.attacks.add(readAttack(parser));
                                else
                                    stack.push(tag);
                            } else if (stack.peek() instanceof Note) {
                                // Notes take their heading from a title element, not from name.
                                Note note = (Note)stack.peek();
                                if (tag.equals("title"))
                                    note.name = readText(parser);
                                else if (tag.equals("text"))
                                    note.text = appendText(parser, note.text);
                                else
                                    stack.push(tag);
                            } else if (stack.peek() instanceof Spell) {
                                // Inside a spell, level is the spell level, whereas under a
                                // monster the same tag is read as a challenge rating.
                                Spell spell = (Spell)stack.peek();
                                if (tag.equals("name"))
                                    spell.name = readText(parser);
                                else if (tag.equals("school"))
                                    spell.school = readSpellSchool(parser);
                                else if (tag.equals("ritual"))
                                    spell.ritual = readText(parser).toLowerCase().contains("y");
                                else if (tag.equals("level"))
                                        spell.level = readInt(parser);
                                else if (tag.equals("time"))
                                    spell.castingTime = appendText(parser, spell.castingTime);
                                else if (tag.equals("range"))
                                    spell.range = appendText(parser, spell.range);
                                else if (tag.equals("components"))
                                    spell.parseComponents(readText(parser));
                                else if (tag.equals("duration"))
                                    spell.duration = appendText(parser, spell.duration);
                                else if (tag.equals("text"))
                                    spell.text = appendText(parser, spell.text);
                                else if (tag.equals("roll")) {
                                    // Only non-empty roll texts are kept, one per element.
                                    String string = readText(parser);
                                    if (!string.isEmpty())
                                        spell.rolls.add(string);
                                } else if (tag.equals("classes")) {
                                    // Class names come from a comma list, and repeated classes
                                    // elements add to the same list.
                                    spell.classList.addAll(readCommaList(parser));
                                } else
                                    stack.push(tag);
                            } else
                                stack.push(tag);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG){
                    // The popped entry is attached only when its type matches the closing tag and
                    // its parent is one of the listed kinds; a popped placeholder is simply
                    // discarded.
                    String tag = parser.getName();
                    if (!stack.empty()) {
                        // Each end tag pops once, matching the single push of its start tag; end
                        // tags of leaf elements read by readText never arrive here.
                        Object item = stack.pop();
                        if (item instanceof Adventure && tag.equals("adventure")) {
                            // Adventures are kept only when they sit directly inside a campaign.
                            if (stack.size() > 0 && stack.peek() instanceof Campaign)
                                ((Campaign)stack.peek()).adventures.add((Adventure)item);
                        } else if (item instanceof Campaign && (tag.equals("campaign") || tag.equals("characters"))) {
                            // The closed campaign becomes the result; a later campaign root in the
                            // same stream would replace it.
                            campaign = (Campaign)item;
                        } else if (item instanceof Combatant && tag.equals("combatant")) {
                            // Combatants are kept only when they sit directly inside an encounter.
                            if (stack.size() > 0 && stack.peek() instanceof Encounter)
                                ((Encounter)stack.peek()).combatants.add((Combatant)item);
                        } else if (item instanceof Encounter && tag.equals("encounter")) {
                            // An encounter joins the enclosing adventure if there is one,
                            // otherwise the enclosing campaign.
                            if (stack.size() > 0) {
                                if (stack.peek() instanceof Adventure)
                                    ((Adventure) stack.peek()).encounters.add((Encounter) item);
                                else if (stack.peek() instanceof Campaign)
                                    ((Campaign) stack.peek()).encounters.add((Encounter) item);
                            }
                        } else if (item instanceof Item && tag.equals("item")) {
                            // An item that closes with an empty stack goes to the public items
                            // list; one directly inside a campaign or adventure joins that
                            // parent's items.
                            if (stack.size() > 0) {
                                if (stack.peek() instanceof Campaign) {
                                    // Add item to campaign
                                    ((Campaign) stack.peek()).items.add((Item) item);
                                } else if (stack.peek() instanceof Adventure) {
                                    // Add item to adventure
                                    ((Adventure) stack.peek()).items.add((Item) item);
                                }
                            } else
                                // Add item to top list
                                items.add((Item)item);
                        } else if (item instanceof Monster && tag.equals("monster")) {
                            // Add monster to top list
                            monsters.add((Monster)item);
                        } else if (item instanceof Monster && tag.equals("npc")) {
                            ((Monster)item).ally = true;
                            // NPCs are marked as allies and join the enclosing campaign or
                            // adventure.
                            if (stack.size() > 0) {
                                if (stack.peek() instanceof Campaign) {
                                    // Add NPC to campaign
                                    ((Campaign) stack.peek()).npcs.add((Monster) item);
                                } else if (stack.peek() instanceof Adventure) {
                                    // Add NPC to adventure
                                    ((Adventure) stack.peek()).npcs.add((Monster) item);
                                }
                            }
                        } else if (item instanceof Monster && tag.equals("pc")) {
                            ((Monster)item).nameOnly = true;
                            ((Monster)item).ally = true;
                            // Player characters are marked as allies and name-only, and join a
                            // campaign only when they sit directly inside one.
                            if (stack.size() > 0) {
                                if (stack.peek() instanceof Campaign) {
                                    // Add player to campaign
                                    ((Campaign) stack.peek()).playerCharacters.add((Monster) item);
                                }
                            }
                        } else if (item instanceof Monster.Action && (tag.equals("action") || tag.equals("reaction") || tag.equals("legendary") || tag.equals("trait"))) {
                            // The action joins the list matching its tag on the enclosing monster,
                            // or on the creature of an enclosing combatant.
                            if (stack.size() > 0) {
                                Monster monster = stack.peek() instanceof Combatant ? ((Combatant)stack.peek()).creature : (stack.peek() instanceof Monster ? (Monster)stack.peek() : null);
                                if (monster != null) {
                                    if (tag.equals("action"))
                                        monster.actions.add((Monster.Action) item);
                                    else if (tag.equals("reaction"))
                                        monster.reactions.add((Monster.Action) item);
                                    else if (tag.equals("legendary"))
                                        monster.legendaryActions.add((Monster.Action) item);
                                    else if (tag.equals("trait"))
                                        monster.traits.add((Monster.Action) item);
                                }
                            }
                        } else if (item instanceof Monster.SaveBonus && tag.equals("save")) {
                            if (stack.size() > 0 && stack.peek() instanceof Monster) {
                                ((Monster)stack.peek()).savingThrows.add((Monster.SaveBonus)item);
                            }
                        } else if (item instanceof Monster.SkillBonus && tag.equals("skill")) {
                            if (stack.size() > 0 && stack.peek() instanceof Monster) {
                                ((Monster)stack.peek()).skills.add((Monster.SkillBonus) item);
                            }
                        } else if (item instanceof Note && tag.equals("note")) {
                            // Notes join the enclosing campaign or adventure.
                            if (stack.size() > 0) {
                                if (stack.peek() instanceof Campaign)
                                    ((Campaign) stack.peek()).notes.add((Note) item);
                                else if (stack.peek() instanceof Adventure)
                                    ((Adventure) stack.peek()).notes.add((Note) item);
                            }
                        } else if (item instanceof Spell && tag.equals("spell")) {
                            // Only spells that close with an empty stack go to the public spells
                            // list, where readMonsterSpells can later find them by name.
                            if (stack.size() > 0) {
                                if (stack.peek() instanceof Monster) {
                                    // Spells nested in another object are not added to the top list
                                }
                            } else
                                spells.add((Spell)item);
                        }
                    }
                }
                // next() also steps past the END_TAG that a read helper left current, which is why
                // those end tags are never handled above.
                event = parser.next();
            }
            // The stream is closed here on success and in the catch on failure.
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                stream.close();
            } catch (IOException closing) {
                closing.printStackTrace();
            }
            // errorMessage names the innermost open entry by its toString, followed by ": " and
            // the exception message. With an empty stack it is the message alone, for example
            // "Incorrect version" for a root tag with the wrong version.
            errorMessage = stack.size() > 0 && stack.lastElement() != null ? stack.lastElement().toString() + ": " + ex.getMessage() : ex.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Imports a compendium bundled in the app's assets under the given name. The boolean result is
     * ignored and open failures are only printed; a parse failure leaves its text in errorMessage.
     */
    public void importAsset(String name) {
        // Open the provided compendium asset
        try {
            InputStream file = AppManager.getAppContext().getAssets().open(name);
            parseDocument(file, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Imports a campaign from a content URI, leaving it in campaign. It returns false with
     * errorMessage set if the URI cannot be opened or parseDocument fails.
     */
    public boolean importCampaign(@NotNull Uri uri) {
        // Open the provided URI
        try {
            InputStream file = AppManager.getAppContext().getContentResolver().openInputStream(uri);
            return parseDocument(file, true);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            errorMessage = ex.getMessage();
        }
        return false;
    }

    /**
     * Imports a compendium from a content URI and, on success, logs the sizes of the three result
     * lists. Because the lists are never cleared, the counts include anything imported earlier
     * through this instance.
     */
    public boolean importCompendium(@NotNull Uri uri) {
        // Open the provided URI
        try {
            InputStream file = AppManager.getAppContext().getContentResolver().openInputStream(uri);
            if (parseDocument(file, false)) {
                Log.d("IMPORT", items.size() + " items imported");
                Log.d("IMPORT", monsters.size() + " monsters imported");
                Log.d("IMPORT", spells.size() + " spells imported");
                return true;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            errorMessage = ex.getMessage();
        }
        return false;
    }
}
