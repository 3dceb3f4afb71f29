/*
 * Models a creature's stat block and converts it to display strings and two XML forms. Nested
 * enums map ordinals to labels, codes, bit flags and table rows, and the stat fields, bonuses and
 * action lists refer to them by ordinal. The derived values are linked: ability scores feed the
 * modifiers, the challenge rating feeds the proficiency bonus, and both feed the save, skill and
 * attack numbers. applyAbilityScores and setCr therefore shift the dependent numbers by a delta
 * and do not recompute them. copyFrom and the copy constructors duplicate the nested lists item by
 * item, so a copy can be edited without touching its source.
 */
package com.belvatix.gamemaster5.model;

import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every String and Integer field is set to a non-null value by the no-arg constructor, and the
 * display and XML methods dereference them without null checks. Fields that are assigned null
 * later will throw in those methods.
 */
public class Monster extends Source
{
    /**
     * The six real abilities take ordinals 0 to 5, which index abilityScores and the per-ability
     * arrays in applyAbilityScores. INVALID comes last so it is left out of count(), all() and the
     * bit range.
     */
    public enum Ability
    {
        STRENGTH,
        DEXTERITY,
        CONSTITUTION,
        INTELLIGENCE,
        WISDOM,
        CHARISMA,
        INVALID;

        public static int count()
        {
            // Subtracts one so INVALID is not counted. Loops over abilityScores therefore cover
            // exactly six entries.
            return values().length-1;
        }

        public static Ability fromLabel( String label )
        {
            // Matching is case-insensitive over the six real labels, so "wisdom" gives WISDOM.
            // "None", and any other text, falls through to INVALID.
            for ( int i = 0; i < labelArray.length; i++ )
                if ( labelArray[i].equalsIgnoreCase( label ) )
                    return Ability.values()[i];
            return INVALID;
        }

        public static Ability[] all()
        {
            return new Ability[]{ Ability.STRENGTH, Ability.DEXTERITY, Ability.CONSTITUTION,
                                  Ability.INTELLIGENCE, Ability.WISDOM, Ability.CHARISMA };
        }

        static final String[] labelArray = {
                "Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma"
        };

        static final String[] labelArrayWithNone = {
                "Strength", "Dexterity", "Constitution", "Intelligence", "Wisdom", "Charisma", "None"
        };

        public static Ability fromIndex( int index )
        {
            // Indices outside 0 to 5 return INVALID and do not throw, so fromIndex(6) gives
            // INVALID even though INVALID has ordinal 6.
            if ( index < 0 || index >= count() )
                return INVALID;
            else
                return values()[index];
        }
        public boolean includes( int bitfield )
        {
            // Each ability owns bit ordinal in a bitfield. With the field 0b100100, CONSTITUTION
            // (bit 2) and WISDOM (bit 5) are included.
            return ( bitfield & (1 << ordinal()) ) != 0;
        }
        public int bit()
        {
            return 1 << ordinal();
        }
        public String label()
        {
            // Uses the seven-entry array so INVALID, at ordinal 6, shows as "None" and does not
            // throw an index error.
            return labelArrayWithNone[ordinal()];
        }
    }

    /**
     * The order runs smallest to largest. toXmlTagged stores the ordinal, so reordering these
     * constants changes the meaning of stored data.
     */
    public enum Size
    {
        TINY,
        SMALL,
        MEDIUM,
        LARGE,
        HUGE,
        GARGANTUAN;

        public static int count()
        {
            return values().length;
        }
        static final String[] labelArray = {
                "Tiny", "Small", "Medium", "Large", "Huge", "Gargantuan"
        };
        static final String[] codeArray = {
                "T", "S", "M", "L", "H", "G"
        };
        /**
         * One entry per size, by ordinal, decreasing as the size grows. space() reads it directly.
         */
        static final int[] spaceArray = {16,12,8,4,2,1};
        public static String[] labels()
        {
            return labelArray;
        }

        public static Size fromIndex( int index )
        {
            // The index goes through UiUtils.clamp with the bounds 0 and count()-1 before the
            // array lookup. The same pattern is used by the other fromIndex methods that clamp.
            return values()[ UiUtils.clamp( index, 0, count()-1) ];
        }

        public int space()
        {
            return spaceArray[ ordinal() ];
        }

        public String code()
        {
            return codeArray[ ordinal() ];
        }

        public String label()
        {
            return labelArray[ ordinal() ];
        }
    }

    /**
     * The ordinals index labelArray and abilities in parallel and are written by SkillBonus.toXml.
     * Adding or moving a constant means updating both arrays in the same position.
     */
    public enum Skill
    {
        ACROBATICS,
        ANIMAL_HANDLING,
        ARCANA,
        ATHLETICS,
        DECEPTION,
        HISTORY,
        INSIGHT,
        INTIMIDATION,
        INVESTIGATION,
        MEDICINE,
        NATURE,
        PERCEPTION,
        PERFORMANCE,
        PERSUASION,
        RELIGION,
        SLEIGHT_OF_HAND,
        STEALTH,
        SURVIVAL,
        ;

        public static int count()
        {
            return values().length;
        }
        static final String[] labelArray = {
                "Acrobatics", "Animal Handling", "Arcana", "Athletics", "Deception", "History", "Insight", "Intimidation", "Investigation",
                "Medicine", "Nature", "Perception", "Performance", "Persuasion", "Religion", "Sleight of Hand", "Stealth", "Survival"
        };

        public static Skill fromLabel( String label )
        {
            // A label that matches nothing returns ACROBATICS, not an error value, so callers
            // cannot tell a miss from a real Acrobatics match.
            for ( int i = 0; i < labelArray.length; i++ )
                if ( labelArray[i].equalsIgnoreCase( label ) )
                    return Skill.values()[i];
            return ACROBATICS;
        }

        public static Skill fromIndex( int index )
        {
            return values()[ UiUtils.clamp( index, 0, count()-1) ];
        }
        public boolean includes( int bitfield )
        {
            return ( bitfield & (1 << ordinal()) ) != 0;
        }
        public int bit()
        {
            return 1 << ordinal();
        }
        public String label()
        {
            return labelArray[ ordinal() ];
        }
        public Ability ability()
        {
            // Gives the governing ability that applyAbilityScores uses to shift a skill bonus. For
            // example, PERCEPTION (ordinal 11) maps to WISDOM.
            return abilities[ ordinal() ];
        }
        /**
         * Each enum constant holds its own instance of this array. Only the entry at its own
         * ordinal is read.
         */
        final Ability [] abilities = {
                Ability.DEXTERITY, Ability.WISDOM, Ability.INTELLIGENCE, Ability.STRENGTH, Ability.CHARISMA,
                Ability.INTELLIGENCE, Ability.WISDOM, Ability.CHARISMA, Ability.INTELLIGENCE,
                Ability.WISDOM, Ability.INTELLIGENCE, Ability.WISDOM, Ability.CHARISMA, Ability.CHARISMA,
                Ability.INTELLIGENCE, Ability.DEXTERITY, Ability.DEXTERITY, Ability.WISDOM,
        };

    }

    /**
     * labelArray and sideArray are read in parallel by ordinal, so "d10" pairs with 10 sides.
     */
    public enum DieType
    {
        D4,
        D6,
        D8,
        D10,
        D12,D20
        ;
        public static int count()
        {
            return values().length;
        }
        static final String[] labelArray = {
                "d4", "d6", "d8", "d10", "d12", "d20"
        };
        static final Integer[] sideArray = {
                4,6,8,10,12,20
        };
        public static String[] labels()
        {
            return labelArray;
        }

        public static DieType fromIndex( int index )
        {
            return values()[ UiUtils.clamp( index, 0, count()-1) ];
        }

        public String label()
        {
            return labelArray[ ordinal() ];
        }

        public Integer sides()
        {
            // Used by applyHitDice for the average roll. A d8 gives 8, and the average term
            // becomes 0.5 × (8 + 1) per die.
            return sideArray[ ordinal() ];
        }
    }

    /**
     * Terrains are stored as bits in Monster.environment. The ordinal is the bit position, so the
     * order cannot change without changing saved values.
     */
    public enum Terrain
    {
        ARCTIC,
        COASTAL,
        DESERT,
        FOREST,
        GRASSLAND,
        HILL,
        MOUNTAIN,
        SWAMP,
        UNDERDARK,
        UNDERWATER,
        URBAN,
        ;

        public static int count()
        {
            return values().length;
        }
        static final String[] labelArray = {
                "Arctic", "Coastal", "Desert", "Forest", "Grassland", "Hill", "Mountain", "Swamp", "Underdark", "Underwater", "Urban"
        };


        public static Terrain fromIndex( int index )
        {
            return values()[ UiUtils.clamp( index, 0, count()-1) ];
        }
        public Boolean includes( int bitfield )
        {
            // Same bit test as the other enums, but the result is boxed as Boolean.
            return ( bitfield & (1 << ordinal()) ) != 0;
        }
        public int bit()
        {
            return 1 << ordinal();
        }
        public String label()
        {
            return labelArray[ ordinal() ];
        }
    }

    /**
     * The D6_n constants mean the action recharges on a d6 roll of n or more. toStatXml stores the
     * ordinal, so the order matters for saved data.
     */
    public enum RechargeType
    {
        UNLIMITED,
        DAILY,
        D6_2,
        D6_3,
        D6_4,
        D6_5,
        D6_6,
        SHORT_REST,
        LONG_REST,
        ;

        public static int count()
        {
            return values().length;
        }
        static final String[] labelArray = {
                "None", "#/Day", "Recharge 2\u20146", "Recharge 3\u20146", "Recharge 4\u20146", "Recharge 5\u20146", "Recharge 6", "Recharge after a Short Reset", "Recharge after a Long Rest"
        };

        public static String[] labels()
        {
            return labelArray;
        }

        public static RechargeType fromIndex( int index )
        {
            return values()[ UiUtils.clamp( index, 0, count()-1) ];
        }
        public boolean isDieRoll()
        {
            // True only for the five D6_n constants. Action.toXml uses it to write "D" followed by
            // the threshold.
            return this == D6_2 || this == D6_3 || this == D6_4 || this == D6_5 || this == D6_6;
        }
        public int dieSides()
        {
            // Returns the minimum d6 roll that recharges the action. Every other type returns 0.
            switch ( this )
            {
                case D6_2 : return 2;
                case D6_3 : return 3;
                case D6_4 : return 4;
                case D6_5 : return 5;
                case D6_6 : return 6;
                default   : return 0;
            }
        }
    }

    /**
     * label() indexes labelArray by ordinal, so the two must stay aligned when constants are
     * added.
     */
    public enum SortMode
    {
        CHARACTERS,
        BOOKMARK,
        ALPHABETICAL,
        CR,
        TYPE,
        RECENT;

        static final String[] labelArray = {
                "Characters", "Bookmarks", "Alphabetical", "Challenge Rating", "Type", "Recent"
        };

        public static SortMode[] sortModes()
        {
            // Returns a new array on each call with four of the six modes. CHARACTERS and RECENT
            // are not offered here.
            return new SortMode[] { BOOKMARK, ALPHABETICAL, CR, TYPE };
        }

        public String label()
        {
            return labelArray[ ordinal() ];
        }
    }

    /**
     * A named trait, action, reaction or legendary action, with optional limited charges and
     * attacks. attacks is transient, so Java serialization leaves it out, and Monster's XML
     * methods write it instead.
     */
    public static class Action implements Serializable
    {
        public String name;
        public String text;
        public Integer charges;
        public Integer chargesCurrent;
        public RechargeType recharge;
        public transient ArrayList<Attack> attacks;
        /**
         * The no-arg and copy constructors leave this null, so a copied action starts with no
         * owner.
         */
        public Monster owner;
        public Action()
        {
            name = "";
            text = "";
            charges = 1;
            chargesCurrent = 1;
            recharge = RechargeType.UNLIMITED;
            owner = null;
            attacks = new ArrayList<>();
        }
        /**
         * Chains to this() so the attacks list exists before the loop. Each Attack is rebuilt with
         * new Attack(attack), so editing the copy's attacks leaves the source unchanged.
         */
        public Action( Action other )
        {
            this();
            name = other.name;
            text = other.text;
            charges = other.charges;
            chargesCurrent = other.chargesCurrent;
            recharge = other.recharge;
            for ( Attack attack : other.attacks )
                attacks.add( new Attack( attack ) );
        }

        /**
         * Convert this Action to an XML string
         * @param tag The tag to use (trait, action, reaction, legendary)
         * @return The XML string
         */
        public String toXml( String tag )
        {
            // Builds readable recharge text. DAILY with charges 3 gives "3/DAY", D6_5 gives "D5",
            // and UNLIMITED leaves the text empty so no recharge tag is written.
            String rechargeText = "";
            if ( recharge == RechargeType.DAILY )
                rechargeText = charges.toString() + "/DAY";
            else if ( recharge == RechargeType.LONG_REST )
                rechargeText = "LONG";
            else if ( recharge == RechargeType.SHORT_REST )
                rechargeText = "SHORT";
            else if ( recharge.isDieRoll() )
                rechargeText = "D" + Integer.toString( recharge.dieSides() );

            // The caller's tag wraps the output, for example <action>...</action>. Empty name and
            // text are omitted, not written as empty elements.
            StringBuilder builder = new StringBuilder( "<"+tag+">" );
            if ( ! name.isEmpty() )
                builder.append( "<name>" + UiUtils.escapeHtml( name ) + "</name>" );
            if ( ! text.isEmpty() )
                builder.append( "<text>" + UiUtils.escapeHtml( text ) + "</text>" );
            if ( ! rechargeText.isEmpty() )
                builder.append( "<recharge>" + UiUtils.escapeHtml( rechargeText ) + "</recharge>" );
            // Attacks are written with toAttackTag(), the stat-block form. toStatXml calls toXml()
            // on them instead.
            for ( Attack attack : attacks )
                builder.append( attack.toAttackTag() );
            builder.append( "</"+tag+">" );
            return builder.toString();
        }
        /**
         * Test the recharge of this Action and change the current charges accordingly
         */
        public void tryRecharge()
        {
            // Rolls 1d6 through DiceFormula and refills chargesCurrent to charges when rollValue
            // is at least dieSides(). With D6_5, a roll of 5 or 6 refills and 1 to 4 leaves the
            // charges as they are.
            DiceFormula.Result result = DiceFormula.evaluateRoll( new DiceFormula.Request( "1d6" ) );
            if ( result.rollValue >= recharge.dieSides() )
                chargesCurrent = charges;
        }
        /**
         * The compact stored form. Each value equal to its constructor default is skipped: charges
         * up to 1, chargesCurrent of 1, and UNLIMITED recharge. Recharge is written as its
         * ordinal, so DAILY becomes <recharge>1</recharge>.
         */
        public String toStatXml( String tag )
        {
            StringBuilder builder = new StringBuilder( "<"+tag+">" );
            if ( ! name.isEmpty() )
                builder.append( "<name>" + UiUtils.escapeHtml( name ) + "</name>" );
            if ( ! text.isEmpty() )
                builder.append( "<text>" + UiUtils.escapeHtml( text ) + "</text>" );
            if ( charges > 1 )
                builder.append( "<charges>" + charges.toString() + "</charges>" );
            if ( chargesCurrent != 1 )
                builder.append( "<chargesCurrent>" + chargesCurrent.toString() + "</chargesCurrent>" );
            if ( recharge != RechargeType.UNLIMITED )
                builder.append( "<recharge>" + Integer.toString( recharge.ordinal() ) + "</recharge>" );
            for ( Attack attack : attacks )
                builder.append( attack.toXml() );
            builder.append( "</"+tag+">" );
            return builder.toString();

        }

        @Override
        public int hashCode()
        {
            // Hashes the concatenation of name, text and the recharge constant's name. Charges,
            // owner and attacks do not affect it.
            return ( name + text + recharge ).hashCode();
        }

        @Override
        public String toString()
        {
            return "ACTION " + name;
        }
    }

    /**
     * One saving-throw entry: an ability and a total modifier. applyAbilityScores and setCr shift
     * the modifier in place.
     */
    public static class SaveBonus implements Serializable
    {
        public Ability ability;
        public Integer modifier;
        public SaveBonus()
        {
            ability = Ability.STRENGTH;
            modifier = 0;
        }
        public SaveBonus( Ability ability, Integer modifier )
        {
            this.ability = ability;
            this.modifier = modifier;
        }
        public SaveBonus( SaveBonus other )
        {
            ability = other.ability;
            modifier = other.modifier;
        }

        public String toXmlLine()
        {
            // The readable form used by toStatBlockXml. Dexterity with modifier 5 gives
            // "<save>Dexterity 5</save>", with no plus sign added.
            return "<save>" + ability.label() + " " + modifier.toString() + "</save>";
        }

        public String toXml()
        {
            StringBuilder xml = new StringBuilder( "<savingThrow>" );
            // STRENGTH and 0 are the defaults of the no-arg constructor, so they are left out. An
            // empty <savingThrow></savingThrow> therefore stands for Strength +0. The ability is
            // written by ordinal.
            if ( ability != Ability.STRENGTH )
                xml.append( "<ability>" + Integer.toString( ability.ordinal() ) + "</ability>" );
            if ( modifier != 0 )
                xml.append( "<modifier>" + modifier.toString() + "</modifier>" );
            xml.append( "</savingThrow>" );
            return xml.toString();
        }

        @Override
        public String toString()
        {
            return "MONSTER SAVE";
        }
    }

    /**
     * One skill entry: a skill and a total modifier. findSkill returns the first entry for a skill
     * if there are duplicates.
     */
    public static class SkillBonus implements Serializable
    {
        public Skill skill;
        public Integer modifier;

        public SkillBonus()
        {
            skill = Skill.ACROBATICS;
            modifier = 0;
        }
        public SkillBonus( SkillBonus other )
        {
            skill = other.skill;
            modifier = other.modifier;
        }
        public SkillBonus( Skill skill, Integer modifier )
        {
            this.skill = skill;
            this.modifier = modifier;
        }
        public String toXmlLine()
        {
            return "<skill>" + skill.label() + " " + modifier.toString() + "</skill>";
        }
        public String toXml()
        {

            StringBuilder xml = new StringBuilder( "<skill>" );
            // As in SaveBonus.toXml, default values are omitted. ACROBATICS and modifier 0 produce
            // just <skill></skill>, and any other skill is written by ordinal in <id>.
            if ( skill != Skill.ACROBATICS )
                xml.append( "<id>" + Integer.toString( skill.ordinal() ) + "</id>" );
            if ( modifier != 0 )
                xml.append( "<modifier>" + modifier.toString() + "</modifier>" );
            xml.append( "</skill>" );
            return xml.toString();
        }

        @Override
        public String toString()
        {
            return "MONSTER SKILL";
        }
    }

    // DATA MEMBERS
    public Integer uniqueId; // uid
    /**
     * Picture holds the portrait bitmap. copyFrom may share the other monster's bitmap instead of
     * duplicating it.
     */
    public Picture portrait;
    public String label;// label
    /**
     * With nameOnly set, describeShort and displayName show only the name, and isSpecial is true.
     */
    public Boolean nameOnly;
    public Boolean ally;
    public Boolean enemy;// enemy element
    /**
     * Not written by the XML methods or copied by copyFrom, so it lasts only as long as this
     * object.
     */
    public Boolean flagged;
    public String name; //name
    public Size size; //size
    public String type; //type
    public String alignment; //alignment
    public Integer hpMax; // hpMax
    public Integer hpCurrent; // hpCurrent
    public Integer hpTemp; // hpTemp
    public String hitDice; //hd
    public Integer armorClass; //ac
    /**
     * Free text shown in parentheses after armorClass by armorClassText and toStatBlockXml, for
     * example "15 (natural armor)".
     */
    public String armor; // AC shown in parentheses
    public String speed; //speed
    /**
     * 989 means no explicit initiative. initiativeValue then falls back to the Dexterity modifier,
     * and both XML writers skip the tag.
     */
    public Integer initiative; // init
    /**
     * Six scores indexed by Ability ordinal, Strength first. toStatBlockXml reads indices 0 to 5
     * directly as str through cha.
     */
    public Integer[] abilityScores; //abilities
    public transient ArrayList<SaveBonus> savingThrows; //saves
    public transient ArrayList<SkillBonus> skills; //skills
    public String vulnerable; //vulnerable
    public String resist; //resist
    public String immune; //immune
    public String conditionImmune; //conditionimmune
    public String senses; //senses
    /**
     * Stored, not derived. applyAbilityScores and setCr adjust it by deltas, so direct edits stay
     * unless a later delta moves them.
     */
    public Integer passivePerception; //passive
    public String languages; //languages
    /**
     * Stored as an integer from -4 to 30. Values -4 to 0 stand for the fractional ratings shown by
     * formatCr, and cr+4 indexes xpTable and crStats.
     */
    public Integer challengeRating; //cr
    public String description;
    /**
     * A bitfield of Terrain.bit() values. 0 means none, and environmentText turns the set bits
     * into labels.
     */
    public Integer environment;
    /**
     * Eleven entries. hasSpellSlots, copyFrom and toXmlTagged use indices 0 to 9, and
     * toStatBlockXml writes 1 to 9.
     */
    public Integer [] spellSlots; // slots
    public Integer [] spellSlotsCurrent; // slotsCurrent
    public transient ArrayList<Action> traits;
    public transient ArrayList<Action> actions;
    public transient ArrayList<Action> reactions;
    public transient ArrayList<Action> legendaryActions;
    public transient ArrayList<Spell> spells;
    /**
     * Not written by the XML methods or copied by copyFrom.
     */
    public int defaultCount;

    // CONSTRUCTORS
    public Monster()
    {
        // A uniqueId of 0 tells toXmlTagged to leave out <uid>. copyFrom does not copy it, so a
        // copy keeps its own id.
        uniqueId = 0;
        portrait = new Picture();
        label = "";
        nameOnly = false;
        ally = false;
        enemy = false;
        flagged = false;
        name = "";
        size = Monster.Size.MEDIUM;
        type = "";
        alignment = "";
        hpMax = 1;
        hpCurrent = 1;
        hpTemp = 0;
        hitDice = "1d8";
        armorClass = 10;
        armor = "";
        speed = "";
        // Sets the 989 sentinel for "no explicit initiative", which several methods test against.
        initiative = 989;
        abilityScores = new Integer [] { 10, 10, 10, 10, 10, 10 };
        savingThrows = new ArrayList<SaveBonus>();
        skills = new ArrayList<SkillBonus>();
        vulnerable = "";
        resist = "";
        immune = "";
        conditionImmune = "";
        senses = "";
        // These defaults are the same values toXmlTagged compares against to skip tags: passive
        // 10, cr 1, environment 0, AC 10, size MEDIUM.
        passivePerception = 10;
        languages = "";
        challengeRating = 1;
        description = "";
        environment = 0;
        // Both arrays have 11 entries because copyFrom writes indices 0 to 9 into them and never
        // reallocates. Shorter arrays would throw there.
        spellSlots = new Integer[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        spellSlotsCurrent = new Integer[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        traits = new ArrayList<Action>();
        actions = new ArrayList<Action>();
        reactions = new ArrayList<Action>();
        legendaryActions = new ArrayList<Action>();
        spells = new ArrayList<Spell>();
        defaultCount = 1;
    }
    @SuppressWarnings("CopyConstructorMissesField")
    public Monster( Monster other )
    {
        // this() must run first: copyFrom clears and fills the lists, and writes into the ability
        // and slot arrays the default constructor creates. The portrait is then replaced with its
        // own Picture copy, overriding the shared bitmap copyFrom set up.
        this();
        copyFrom( other );
        portrait = new Picture( other.portrait );
    }

    public static Monster createAlly( boolean nameOnly )
    {
        // Starts from all defaults and only marks the monster as an ally, so isSpecial() becomes
        // true.
        Monster monster = new Monster();
        monster.ally = true;
        monster.nameOnly = nameOnly;
        return monster;
    }

    /**
     * XP by challenge rating, indexed by cr+4. Entry 0 is cr -4 and entry 34 is cr 30, so
     * xpTable[5] = 200 is cr 1 and xpTable[4] = 100 is the cr shown as "1/2".
     */
    final static public int [] xpTable = {
            0,      10,     25,     50,     100,    200,    450,    700,
            1100,   1800,   2300,   2900,   3900,   5000,   5900,
            7200,   8400,   10000,  11500,  13000,  15000,  18000,
            20000,  22000,  25000,  33000,  41000,  50000,  62000,
            75000,  90000,  105000, 120000, 135000, 155000,
    };
    public static Integer xpFor( Integer cr )
    {
        // Ratings outside -4 to 30 give 0 XP and do not throw.
        if ( cr < -4 || cr > 30 )
            return 0;
        else
            return xpTable[cr+4];
    }

    public static String formatXp( Integer cr )
    {
        // The US locale gives comma grouping, so cr 30 is formatted as "155,000".
        final NumberFormat format = NumberFormat.getNumberInstance( Locale.US );
        return format.format( xpFor( cr ) );
    }

    // Finds the challenge rating whose XP band contains the given XP value
    public static Integer crForXp( float xp )
    {
        // 10 XP or less returns -3, which formatCr shows as "0". Higher values search the bands
        // between adjacent table entries.
        if ( xp > 10.0f )
        {
            // Checks [xpTable[i], xpTable[i+1]) for i from 1 to 33. For 300 XP the band 200 to 450
            // matches at i = 5, giving cr 1. Anything from 155000 up finishes the loop and returns
            // 30.
            for ( int i = 1; i < xpTable.length-1; i++ )
            {
                if ( xp >= xpTable[i] && xp < xpTable[i+1] )
                    return i-4;
            }
            return 30;
        }
        return -3;
    }

    // indexed by cr+4; column 0 is the cr, column 1 the proficiency bonus
    private int [][] crStats = {
            {   -4,     2,  13,     0,       3,    0,   13  },
            {   -3,     2,  13,     6,       3,    1,   13  },
            {   -2,     2,  13,    35,       3,    3,   13  },
            {   -1,     2,  13,    49,       3,    5,   13  },

            {    0,     2,  13,    70,       3,    8,   13  },
            {    1,     2,  13,    85,       3,   14,   13  },
            {    2,     2,  13,   100,       3,   20,   13  },
            {    3,     2,  13,   115,       4,   26,   13  },

            {    4,     2,  14,   130,       5,   32,   14  },
            {    5,     3,  15,   145,       6,   38,   15  },
            {    6,     3,  15,   160,       6,   44,   15  },
            {    7,     3,  15,   175,       6,   50,   15  },

            {    8,     3,  16,   190,       7,   56,   16  },
            {    9,     4,  16,   205,       7,   62,   16  },
            {   10,     4,  17,   220,       7,   68,   16  },
            {   11,     4,  17,   235,       8,   74,   17  },

            {   12,     4,  17,   250,       8,   80,   17  },
            {   13,     5,  18,   265,       8,   86,   18  },
            {   14,     5,  18,   280,       8,   92,   18  },
            {   15,     5,  18,   295,       8,   98,   18  },

            {   16,     5,  18,   310,       9,  104,   18  },
            {   17,     6,  19,   325,      10,  110,   19  },
            {   18,     6,  19,   340,      10,  116,   19  },
            {   19,     6,  19,   355,      10,  122,   19  },

            {   20,     6,  19,   400,      10,  140,   19  },
            {   21,     7,  19,   445,      11,  158,   20  },
            {   22,     7,  19,   490,      11,  176,   20  },
            {   23,     7,  19,   535,      11,  194,   20  },

            {   24,     7,  19,   580,      12,  212,   21  },
            {   25,     8,  19,   625,      12,  230,   21  },
            {   26,     8,  19,   670,      12,  248,   21  },
            {   27,     8,  19,   715,      13,  266,   22  },

            {   28,     8,  19,   760,      13,  284,   22  },
            {   29,     9,  19,   805,      13,  302,   22  },
            {   30,     9,  19,   850,      14,  320,   23  },
    };
    /**
     * Maps the stored integer to the printed rating. -4 and -3 both print "0", -2 to 0 print 1/8,
     * 1/4 and 1/2, and other values print as numbers.
     */
    public static String formatCr( Integer cr )
    {
        switch ( cr )
        {
            case -4:
            case -3: return "0";
            case -2:
                return "1/8";
            case -1:
                return "1/4";
            case  0:
                return "1/2";
            default:
                return cr.toString();
        }
    }
    public static String formatCrWithXp( Integer cr )
    {
        // Combines both formats. cr 5 gives "5 (1,800 XP)".
        return formatCr(cr) + " (" + formatXp(cr) + " XP)";
    }
    public String describeKindLine()
    {
        // Size keeps its capital, while type and alignment are lowercased and appended only when
        // non-empty. LARGE with "Dragon" and "Chaotic Evil" gives "Large dragon, chaotic evil".
        StringBuilder kindLine = new StringBuilder( size.label() );
        if ( ! type.isEmpty() )
            kindLine.append( " " + type.toLowerCase() );
        if ( ! alignment.isEmpty() )
            kindLine.append( ", " + alignment.toLowerCase() );
        return kindLine.toString();
    }
    public String crSummary()
    {
        // Size is lowercased here because it follows the rating, as in "CR 1/2, medium humanoid".
        StringBuilder summary = new StringBuilder( "CR " + formatCr( challengeRating ) + ", " + size.label().toLowerCase() );
        if ( ! type.isEmpty() )
            summary.append( " " + type.toLowerCase() );
        return summary.toString();
    }

    /**
     * Returns the first matching entry or null. setCr uses the null check to decide whether
     * passive Perception tracks proficiency.
     */
    public SkillBonus findSkill( Skill skill )
    {
        for ( SkillBonus bonus : skills )
        {
            if ( bonus.skill == skill )
                return bonus;
        }
        return null;
    }
    public String skillsText()
    {
        StringBuilder skillsLine = new StringBuilder();
        for ( SkillBonus bonus : skills )
        {
            if ( skillsLine.length() > 0 )
                skillsLine.append( ", " );
            // Entries appear in list order, separated by commas. Each modifier goes through
            // UiUtils.formatSigned.
            skillsLine.append( bonus.skill.label() + " " + UiUtils.formatSigned( bonus.modifier ) );
        }
        return skillsLine.toString();
    }

    public Integer getXp()
    {
        return xpFor( challengeRating );
    }

    public Boolean hasSpellSlots()
    {
        // Only indices 0 to 9 are checked, and only positive counts count. Both XML writers skip
        // the slot tags when this is false.
        for ( int i = 0; i < 10; i++ )
        {
            if ( spellSlots[i] > 0 )
                return true;
        }
        return false;
    }
    public boolean isSpecial()
    {
        // nameOnly or ally placeholders are set apart from full stat blocks by this check.
        return nameOnly || ally;
    }

    public void copyFrom( Monster other )
    {
        // Clearing first makes copyFrom a replacement, not a merge. Without it the copied bonuses,
        // actions and spells would be added after this monster's own.
        savingThrows.clear();
        skills.clear();
        traits.clear();
        actions.clear();
        reactions.clear();
        legendaryActions.clear();
        spells.clear();

        // The portrait changes only when the source has data. This monster's own picture is
        // recycled and then points at the same bitmap object as the source's, marked cacheable.
        // With no source data the existing portrait stays.
        if ( other.portrait.hasData() )
        {
            portrait.recycle();
            portrait.bitmap = other.portrait.bitmap;
            portrait.cacheable = true;
        }

        // uniqueId, flagged, defaultCount and the Source fields are not assigned here, so they
        // keep this object's values.
        label = other.label;
        nameOnly = other.nameOnly;
        ally = other.ally;
        enemy = other.enemy;
        name = other.name;
        size = other.size;
        type = other.type;
        alignment = other.alignment;
        hpMax = other.hpMax;
        hpCurrent = other.hpCurrent;
        hpTemp = other.hpTemp;
        hitDice = other.hitDice;
        armorClass = other.armorClass;
        armor = other.armor;
        speed = other.speed;
        initiative = other.initiative;
        // Copies element by element into the existing array instead of sharing the source's array.
        // Later edits to either monster's scores stay separate.
        for ( int i = 0; i < Ability.count(); i++ )
            abilityScores[i] = other.abilityScores[i];
        for ( SaveBonus save : other.savingThrows )
            savingThrows.add( new SaveBonus( save ) );
        for ( SkillBonus bonus : other.skills )
            skills.add( new SkillBonus( bonus ) );
        vulnerable = other.vulnerable;
        resist = other.resist;
        immune = other.immune;
        conditionImmune = other.conditionImmune;
        senses = other.senses;
        passivePerception = other.passivePerception;
        languages = other.languages;
        challengeRating = other.challengeRating;
        environment = other.environment;
        description = other.description;
        // Copies indices 0 to 9 of both slot arrays element-wise. Index 10 keeps this object's
        // value.
        for ( int i = 0; i < 10; i++ )
        {
            spellSlots[i] = other.spellSlots[i];
            spellSlotsCurrent[i] = other.spellSlotsCurrent[i];
        }
        // Each action is rebuilt with the Action copy constructor, which also copies its attacks
        // but leaves owner null.
        for ( Action trait : other.traits )
            traits.add( new Action( trait ) );
        for ( Action action : other.actions )
            actions.add( new Action( action ) );
        for ( Action reaction : other.reactions )
            reactions.add( new Action( reaction ) );
        for ( Action action : other.legendaryActions )
            legendaryActions.add( new Action( action ) );
        for ( Spell spell : other.spells )
            spells.add( new Spell( spell ) );
    }

    /**
     * Writes newAbilityScores into this monster, then shifts the numbers derived from the
     * modifiers by how much each modifier changed. The input array must have at least six entries.
     * Returns true if any of the six modifiers changed, even when only a score moved within the
     * same modifier.
     */
    public boolean applyAbilityScores( Integer[] newAbilityScores )
    {
        int [] oldModifier = new int[Ability.count()];
        int [] newModifier = new int[Ability.count()];
        int [] dModifier = new int[Ability.count()];

        for ( Ability ability : Ability.all() )
        {
            // The old modifier is read before the score is overwritten, and the new one after.
            // Reversing these two reads would make every delta zero.
            oldModifier[ability.ordinal()] = abilityModifier(ability);
            abilityScores[ability.ordinal()] = newAbilityScores[ability.ordinal()];
            newModifier[ability.ordinal()] = abilityModifier(ability);
            dModifier[ability.ordinal()] = newModifier[ability.ordinal()]-oldModifier[ability.ordinal()];
        }
        // Looks up the proficiency bonus from column 1 of the row for cr+4, clamped to the table.
        // It is used to recognise attack bonuses of the form modifier + proficiency.
        int crLine = UiUtils.clamp(challengeRating+4,0,crStats.length-1);
        int profBonus = crStats[crLine][1];
        int strength = Ability.STRENGTH.ordinal();
        int dexterity = Ability.DEXTERITY.ordinal();
        // Update attack bonuses and damage modifiers
        if ( dModifier[strength] != 0 )
        {
            // allActions returns a new list holding the monster's own Action objects, so editing
            // attack.bonus and attack.damage here changes the monster.
            for ( Action action : allActions() )
            {
                for ( Attack attack : action.attacks )
                {
                    // Only bonuses exactly equal to the old Strength modifier plus proficiency are
                    // treated as Strength-based. For cr 1 (proficiency 2) with Strength going from
                    // 16 to 18, a +5 becomes +6, and any other value is left alone.
                    if ( attack.bonus == oldModifier[strength] + profBonus )
                        attack.bonus = newModifier[strength] + profBonus;
                    if ( ! attack.damage.isEmpty() )
                    {
                        // Rebuilds the damage text token by token. When the text so far ends in +
                        // or -, and that sign joined to a non-variable token parses to the old
                        // modifier, the sign is swapped for the signed new modifier and the token
                        // is dropped. With tokens 1d8, +, 3 and a modifier going from 3 to 4, the
                        // 3 is replaced by the signed 4.
                        StringBuilder damageText = new StringBuilder();
                        for ( String term : DiceFormula.tokenize( attack.damage ) )
                        {
                            if ( ! DiceFormula.containsVariable( term ) && damageText.toString().matches( ".*[+-]" ) && UiUtils.parseInt( damageText.charAt( damageText.length() - 1 ) + term ) == oldModifier[strength] )
                                damageText.replace( damageText.length() - 1, damageText.length(), UiUtils.formatSigned( newModifier[strength] ) );
                            else
                                damageText.append( term );
                        }
                        attack.damage = damageText.toString();
                    }
                }
            }
        }
        // The same rewrite for Dexterity. Strength runs first, so when both change, Dexterity
        // works on text the Strength pass has already updated.
        if ( dModifier[dexterity] != 0 )
        {
            for ( Action action : allActions() )
            {
                for ( Attack attack : action.attacks )
                {
                    if ( attack.bonus == oldModifier[dexterity] + profBonus )
                        attack.bonus = newModifier[dexterity] + profBonus;
                    if ( ! attack.damage.isEmpty() )
                    {
                        StringBuilder damageText = new StringBuilder();
                        for ( String term : DiceFormula.tokenize( attack.damage ) )
                        {
                            if ( ! DiceFormula.containsVariable( term ) && damageText.toString().matches( ".*[+-]" ) && UiUtils.parseInt( damageText.charAt( damageText.length() - 1 ) + term ) == oldModifier[dexterity] )
                                damageText.replace( damageText.length() - 1, damageText.length(), UiUtils.formatSigned( newModifier[dexterity] ) );
                            else
                                damageText.append( term );
                        }
                        attack.damage = damageText.toString();
                    }
                }
            }
        }
        // Update saving throw and skill bonuses
        for ( SaveBonus save : savingThrows )
        {
            // Each save shifts by its own ability's delta. For example, Constitution going from 12
            // to 14 adds 1 to a Constitution save.
            int abilityIndex = save.ability.ordinal();
            if ( dModifier[abilityIndex] != 0 )
                save.modifier += dModifier[abilityIndex];
        }
        for ( SkillBonus skill : skills )
        {
            // Skills shift by the delta of their governing ability from Skill.ability().
            int abilityIndex = skill.skill.ability().ordinal();
            if ( dModifier[abilityIndex] != 0 )
                skill.modifier += dModifier[abilityIndex];
        }
        // Update passive perception
        if ( dModifier[Ability.WISDOM.ordinal()] != 0 )
            passivePerception += dModifier[Ability.WISDOM.ordinal()];
        // Compares old and new modifiers directly. A score change that keeps the same modifier,
        // like 14 to 15, counts as no change.
        boolean anyChanges = false;
        for ( Ability ability : Ability.all() )
        {
            if ( oldModifier[ability.ordinal()] != newModifier[ability.ordinal()])
                anyChanges = true;
        }

        return anyChanges;
    }
    /**
     * Changes the rating and moves every proficiency-based number by the difference in proficiency
     * bonus between the old and new crStats rows. Returns false, changing nothing, when the rating
     * is the same.
     */
    public boolean setCr( int newCr )
    {
        if ( challengeRating != newCr )
        {
            int oldLineIndex = UiUtils.clamp( challengeRating+4, 0, crStats.length-1);
            challengeRating = newCr;
            int newLineIndex = UiUtils.clamp( challengeRating+4, 0, crStats.length-1);
            // Both rows are clamped to the table. Going from cr 4 (row 8, bonus 2) to cr 5 (row 9,
            // bonus 3) gives a delta of +1.
            int profDelta = crStats[newLineIndex][1]-crStats[oldLineIndex][1];
            // Every save, skill and attack bonus gets the delta, on the assumption that each one
            // includes proficiency.
            for ( SaveBonus saveBonus : savingThrows )
                saveBonus.modifier += profDelta;
            for ( SkillBonus skillBonus : skills )
                skillBonus.modifier += profDelta;
            // Passive Perception moves only when a Perception skill entry exists, since only then
            // is proficiency part of it.
            if ( findSkill( Skill.PERCEPTION ) != null ) passivePerception += profDelta;
            for ( Action action : allActions() )
            {
                for ( Attack attack : action.attacks )
                    attack.bonus += profDelta;
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Rewrites hitDice as count, die label and the signed total Constitution bonus, then sets
     * hpMax to that bonus plus the average roll. Returns true only if hpMax changed, though
     * hitDice is always rewritten.
     */
    public boolean applyHitDice( int nHitDice, DieType hitDiceType )
    {
        int totalBonus = abilityModifier(Ability.CONSTITUTION)*nHitDice;
        this.hitDice = Integer.toString( nHitDice ) + hitDiceType.label() +
                ( totalBonus != 0 ? UiUtils.formatSigned(totalBonus) : "" );
        // The average is 0.5 × n × (sides + 1), truncated. Two d8 with Constitution 14 (modifier
        // 2) gives 4 + 9 = 13 hp and the text "2d8" followed by the signed 4.
        int newHpMax = totalBonus + (int) ( 0.5f*nHitDice*(hitDiceType.sides()+1) );
        if ( newHpMax != hpMax )
        {
            hpMax = newHpMax;
            return true;
        }
        else
            return false;
    }
    public String toMonsterXml()
    {
        return toXmlTagged( "monster", false );
    }
    public String toXml( String kind )
    {
        return toXmlTagged( kind, false );
    }

    /**
     * With isLookup set, only the uid is written inside the tag, as a short reference. Otherwise
     * the full stored form is written, with most tags skipped when the field holds its no-arg
     * constructor default.
     */
    public String toXmlTagged( String kind, boolean isLookup )
    {
        StringBuilder xml = new StringBuilder( "<" + kind + ">" );
        if ( uniqueId > 0 )
            xml.append( "<uid>" + uniqueId.toString() + "</uid>" );
        if ( ! isLookup )
        {
            xml.append( portrait.toXml() ); // portrait
            if ( ! label.isEmpty() )
                xml.append( "<label>" + UiUtils.escapeHtml( label ) + "</label>" ); // label
            if ( enemy )
                xml.append( "<enemy>1</enemy>" );
            if ( ! name.isEmpty() )
                xml.append( "<name>" + UiUtils.escapeHtml( name ) + "</name>" ); // name
            if ( size != Size.MEDIUM )
                xml.append( "<size>" + Integer.toString( size.ordinal() ) + "</size>" ); // size
            if ( ! type.isEmpty() )
                xml.append( "<type>" + UiUtils.escapeHtml( type ) + "</type>" ); // type
            if ( ! alignment.isEmpty() )
                xml.append( "<alignment>" + UiUtils.escapeHtml( alignment ) + "</alignment>" ); // alignment
            xml.append( "<abilities>" );
            // Writes all six scores, each followed by a comma, for example "10,12,14,8,10,10,".
            for ( int i = 0; i < Ability.count(); i++ )
                xml.append( abilityScores[i].toString() + "," );
            xml.append( "</abilities>" ); // abilities
            // hpMax values of 1 or less are not written. hpCurrent is skipped only when it equals
            // 1.
            if ( hpMax > 1 )
                xml.append( "<hpMax>" + hpMax.toString() + "</hpMax>" ); // hpMax
            if ( hpCurrent != 1 )
                xml.append( "<hpCurrent>" + hpCurrent.toString() + "</hpCurrent>" ); // hpCurrent
            if ( hpTemp > 0 )
                xml.append( "<hpTemp>" + hpTemp.toString() + "</hpTemp>" ); // hpTemp
            if ( ! hitDice.isEmpty() )
                xml.append( "<hd>" + UiUtils.escapeHtml( hitDice ) + "</hd>" ); // hd
            if ( armorClass != 10 )
                xml.append( "<ac>" + armorClass.toString() + "</ac>" ); // ac
            if ( ! armor.isEmpty() )
                xml.append( "<armor>" + UiUtils.escapeHtml( armor ) + "</armor>" ); // armor
            if ( ! speed.isEmpty() )
                xml.append( "<speed>" + UiUtils.escapeHtml( speed ) + "</speed>" ); // speed
            if ( initiative != 989 )
                xml.append( "<init>" + initiative.toString() + "</init>" ); // init
            for ( SaveBonus saveBonus : savingThrows )
                xml.append( saveBonus.toXml() ); // savingThrows
            for ( SkillBonus skillBonus : skills )
                xml.append( skillBonus.toXml() ); // skills
            if ( ! vulnerable.isEmpty() )
                xml.append( "<vulnerable>" + UiUtils.escapeHtml(vulnerable) + "</vulnerable>" ); // vulnerable
            if ( ! resist.isEmpty() )
                xml.append( "<resist>" + UiUtils.escapeHtml(resist) + "</resist>" ); // resist
            if ( ! immune.isEmpty() )
                xml.append( "<immune>" + UiUtils.escapeHtml(immune) + "</immune>" ); // immune
            if ( ! conditionImmune.isEmpty() )
                xml.append( "<conditionImmune>" + UiUtils.escapeHtml(conditionImmune) + "</conditionImmune>" ); // conditionImmune
            if ( ! senses.isEmpty() )
                xml.append( "<senses>" + UiUtils.escapeHtml(senses) + "</senses>" ); // senses
            if ( passivePerception != 10 )
                xml.append( "<passive>" + passivePerception.toString() + "</passive>" ); // passivePerception
            if ( ! languages.isEmpty() )
                xml.append( "<languages>" + UiUtils.escapeHtml(languages) + "</languages>" ); // languages
            if ( challengeRating != 1 )
                xml.append( "<cr>" + challengeRating.toString() + "</cr>" ); // challengeRating
            // Both slot lists are written with ten comma-terminated entries (indices 0 to 9), and
            // only when some slot in that range is positive.
            if ( hasSpellSlots() )
            {
                xml.append( "<slots>" );
                for ( int i = 0; i < 10; i++ )
                    xml.append( spellSlots[i] + "," );
                xml.append( "</slots>" ); // spellSlots
                xml.append( "<slotsCurrent>" );
                for ( int i = 0; i < 10; i++ )
                    xml.append( spellSlotsCurrent[i] + "," );
                xml.append( "</slotsCurrent>" ); // spellSlotsCurrent
            }
            // Actions use toStatXml, the compact form with ordinals and charge counts.
            // toStatBlockXml uses the readable toXml form instead.
            for ( Action action : traits )
                xml.append( action.toStatXml( "trait" ) ); // traits
            for ( Action action : actions )
                xml.append( action.toStatXml( "action" ) ); // actions
            for ( Action action : reactions )
                xml.append( action.toStatXml( "reaction" ) ); // reactions
            for ( Action action : legendaryActions )
                xml.append( action.toStatXml( "legendary" ) ); // legendaryActions
            for ( Spell spell : spells )
                xml.append( spell.toXmlFull() ); // spells
            if ( ! description.isEmpty() )
                xml.append( "<text>" + UiUtils.escapeHtml(description) + "</text>" ); // description
            if ( environment != 0 )
                xml.append( "<environment>" + environment.toString() + "</environment>" ); // environment
            // source and bookmarked belong to Source. A CUSTOM source is the value left out.
            if ( source != SourceType.CUSTOM )
                xml.append( "<source>" + Integer.toString( source.ordinal() ) + "</source>" ); // source
            if ( bookmarked )
                xml.append( "<marked>1</marked>" );
        }
        xml.append( "</" + kind + ">" );
        return xml.toString();
    }

    /**
     * A readable stat block. Unlike toXmlTagged it writes size as a letter code, AC and HP with
     * their detail in parentheses, each score in its own tag, and saves and skills as label lines.
     * It carries no uid, hp state or flags.
     */
    public String toStatBlockXml()
    {
        StringBuilder xml = new StringBuilder( "<monster>" );
        if ( ! name.isEmpty() )
            xml.append( "<name>" + UiUtils.escapeHtml(name) + "</name>" ); // name
        if ( size != Size.MEDIUM )
            xml.append( "<size>" + size.code() + "</size>" ); // size
        if ( ! type.isEmpty() )
            xml.append( "<type>" + UiUtils.escapeHtml(type) + "</type>" ); // type
        if ( ! alignment.isEmpty() )
            xml.append( "<alignment>" + UiUtils.escapeHtml(alignment) + "</alignment>" ); // alignment
        xml.append( "<ac>" + armorClass.toString() +
                ( armor.isEmpty() ? "" : ( " (" + UiUtils.escapeHtml(armor) + ")" ) ) +
                "</ac>" ); // armorClass (, armor)
        xml.append( "<hp>" + hpMax.toString() +
                ( hitDice.isEmpty() ? "" : ( " (" + UiUtils.escapeHtml(hitDice) + ")" ) ) +
                "</hp>" ); // hpMax
        if ( ! speed.isEmpty() )
            xml.append( "<speed>" + UiUtils.escapeHtml(speed) + "</speed>" ); // speed
        if ( initiative != 989 )
            xml.append( "<init>" + initiative.toString() + "</init>" ); // initiative
        xml.append( "<str>" + abilityScores[0].toString() + "</str>" );
        xml.append( "<dex>" + abilityScores[1].toString() + "</dex>" );
        xml.append( "<con>" + abilityScores[2].toString() + "</con>" );
        xml.append( "<int>" + abilityScores[3].toString() + "</int>" );
        xml.append( "<wis>" + abilityScores[4].toString() + "</wis>" );
        xml.append( "<cha>" + abilityScores[5].toString() + "</cha>" );
        for ( SaveBonus saveBonus : savingThrows )
            xml.append( saveBonus.toXmlLine() );
        for ( SkillBonus skillBonus : skills )
            xml.append( skillBonus.toXmlLine() );
        if ( ! vulnerable.isEmpty() )
            xml.append( "<vulnerable>" + UiUtils.escapeHtml(vulnerable) + "</vulnerable>" ); // vulnerable
        if ( ! resist.isEmpty() )
            xml.append( "<resist>" + UiUtils.escapeHtml(resist) + "</resist>" ); // resist
        if ( ! immune.isEmpty() )
            xml.append( "<immune>" + UiUtils.escapeHtml(immune) + "</immune>" ); // immune
        if ( ! conditionImmune.isEmpty() )
            xml.append( "<conditionImmune>" + UiUtils.escapeHtml(conditionImmune) + "</conditionImmune>" ); // conditionImmune
        if ( ! senses.isEmpty() )
            xml.append( "<senses>" + UiUtils.escapeHtml(senses) + "</senses>" ); // senses
        xml.append( "<passive>" + passivePerception.toString() + "</passive>" );
        if ( ! languages.isEmpty() )
            xml.append( "<languages>" + UiUtils.escapeHtml(languages) + "</languages>" ); // languages
        // "00" marks cr -4 and below so it can be told apart from cr -3, which formatCr also
        // prints as "0".
        xml.append( "<cr>" + ( challengeRating <= -4 ? "00" : formatCr( challengeRating ) ) + "</cr>" );
        if ( hasSpellSlots() )
        {
            xml.append( "<slots>" );
            // Only indices 1 to 9 are written here, while hasSpellSlots also checks index 0.
            for ( int i = 1; i < 10; i++ )
                xml.append( spellSlots[i] + "," );
            xml.append( "</slots>" ); // spellSlots
        }
        for ( Action action : traits )
            xml.append( action.toXml( "trait" ) ); // traits
        for ( Action action : actions )
            xml.append( action.toXml( "action" ) ); // actions
        for ( Action action : reactions )
            xml.append( action.toXml( "reaction" ) ); // reactions
        for ( Action action : legendaryActions )
            xml.append( action.toXml( "legendary" ) ); // legendaryActions
        // Spell names are joined with commas into one tag. The inner length check is a second
        // guard, after the size test.
        if ( spells.size() > 0 )
        {
            StringBuilder spellNames = new StringBuilder();
            for ( Spell spell : spells )
            {
                if ( spellNames.length() > 0 )
                    spellNames.append( ", " );
                spellNames.append( UiUtils.escapeHtml( spell.name ) );
            }
            if ( spellNames.length() > 0 )
                xml.append( "<spells>" + spellNames.toString() + "</spells>" );
        }
        if ( environment != 0 )
            xml.append( "<environment>" + environmentText() + "</environment>" ); // environment
        if ( ! description.isEmpty() )
            xml.append( "<description>" + UiUtils.escapeHtml(description) + "</description>" ); // description
        xml.append( "</monster>" );
        return xml.toString();
    }
    public Integer abilityModifier( Ability ability )
    {
        // Computes floor(score / 2) − 5. A score of 15 gives 7 − 5 = 2, and 9 gives 4 − 5 = −1,
        // since floor rounds toward negative infinity.
        return (int) Math.floor( abilityScore( ability )/2.0 ) - 5;
    }
    public Integer abilityScore( Ability ability )
    {
        return abilityScores[ability.ordinal()];
    }

    /**
     * Returns a new list in a fixed order: traits, actions, reactions, then legendary actions. The
     * list can be changed freely, but the Action objects in it are the monster's own.
     */
    public List<Action> allActions()
    {
        ArrayList<Action> actionList = new ArrayList<>();
        actionList.addAll( traits );
        actionList.addAll( actions );
        actionList.addAll( reactions );
        actionList.addAll( legendaryActions );
        return actionList;
    }

    public String describeShort()
    {
        // Size and type are appended only for full stat blocks. A nameOnly monster shows just its
        // name.
        StringBuilder summary = new StringBuilder( name );
        if ( ! nameOnly )
        {
            summary.append( ", " + size.label().toLowerCase() );
            if ( ! type.isEmpty() )
                summary.append( " " + type.toLowerCase() );
        }
        return summary.toString();
    }
    public String armorClassText()
    {
        if ( ! armor.isEmpty() )
            return armorClass.toString() + " (" + armor + ")";
        else
            return armorClass.toString();
    }
    public String displayName()
    {
        // An ally not marked as enemy shows the bare name (nameOnly) or "name, Ally". Everything
        // else shows "name, Enemy CR 1 (200 XP)" style text.
        if ( ally && ! enemy )
            return ( nameOnly ? name : name + ", Ally" );
        else
            return name + ", Enemy CR " + formatCrWithXp( this.challengeRating );
    }
    public String displayNameWithLabel()
    {
        // The label appears in front of the name only when it exists and differs from the name.
        if ( label.isEmpty() || label.equals( name ) )
            return name;
        else
            return label + ", " + name;
    }
    public Integer currentHp()
    {
        // Negative current HP is shown as 0, while hpCurrent keeps the negative value.
        return Math.max( hpCurrent, 0 );
    }
    public Integer maxHp()
    {
        return hpMax;
    }

    public String hpText()
    {
        // Gives "current/max", plus " + n TEMP" when temporary HP is positive, for example "7/13 +
        // 5 TEMP".
        StringBuilder hpLine = new StringBuilder( currentHp() + "/" + maxHp().toString() );
        if ( hpTemp > 0 )
            hpLine.append( " + " + hpTemp.toString() + " TEMP" );
        return hpLine.toString();
    }
    @Override
    public String toString()
    {
        return "MONSTER " + name + " [" + uniqueId.toString() + "]";
    }
    public String displayLine()
    {
        // Allies use displayName. Non-allies get an Enemy or Ally CR suffix from the enemy flag.
        if ( ally )
            return displayName();
        else
            return name + ( enemy ? ", Enemy CR " : ", Ally CR " ) + formatCrWithXp( challengeRating );
    }
    public String statLine()
    {
        StringBuilder statLine = new StringBuilder();
        // Allies and labelled monsters start with the name and a lowercase size. Otherwise the
        // line starts with the capitalised size, giving "Large dragon, CR 5 (1,800 XP)" for a
        // Large "Dragon" at cr 5.
        statLine.append( ( ally || ( ! label.isEmpty() && ! label.equals( name ) ) ?
                name + ", " + size.label().toLowerCase() : size.label() ) );
        if ( ! type.isEmpty() )
            statLine.append( " " + type.toLowerCase() );
        statLine.append( ", CR " + formatCrWithXp( challengeRating ) );
        return statLine.toString();
    }
    public String hitDiceText()
    {
        StringBuilder hpLine = new StringBuilder( hpMax.toString() );
        // The stored hitDice text is shown through DiceFormula.toDisplayString, after the max HP.
        if ( ! hitDice.isEmpty() )
            hpLine.append( " (" + DiceFormula.toDisplayString( hitDice ) + ")" );
        return hpLine.toString();
    }

    public Integer initiativeValue()
    {
        // The 989 sentinel sends this to the Dexterity modifier. A Dexterity of 14 with no
        // explicit initiative gives 2.
        if ( initiative != 989 )
            return initiative;
        else
            return abilityModifier( Ability.DEXTERITY );
    }

    public Integer proficiencyBonus()
    {
        // Computes the bonus from thresholds, not from crStats. For ratings -4 to 30 the results
        // match column 1 of that table, for example cr 9 gives 4 and cr 29 gives 9.
        if ( challengeRating > 28 )
            return 9;
        else if ( challengeRating > 24 )
            return 8;
        else if ( challengeRating > 20 )
            return 7;
        else if ( challengeRating > 16 )
            return 6;
        else if ( challengeRating > 12 )
            return 5;
        else if ( challengeRating > 8 )
            return 4;
        else if ( challengeRating > 4 )
            return 3;
        else
            return 2;
    }
    /**
     * Returns the first save for the ability, or null when the monster has none.
     */
    public SaveBonus findSave( Ability ability )
    {
        for ( SaveBonus bonus : savingThrows )
        {
            if ( bonus.ability == ability )
                return bonus;
        }
        return null;
    }
    public String savesText()
    {
        StringBuilder savesLine = new StringBuilder();
        for ( SaveBonus bonus : savingThrows )
        {
            if ( savesLine.length() > 0 )
                savesLine.append( ", " );
            // Shows ability labels with signed modifiers, such as "Dexterity" followed by the
            // signed 5, joined by commas in list order.
            savesLine.append( bonus.ability.label() + " " + UiUtils.formatSigned( bonus.modifier ) );
        }
        return savesLine.toString();
    }
    public String passivePerceptionText()
    {
        StringBuilder perceptionText = new StringBuilder();
        // Senses come first, followed by a comma, only when present. Otherwise the text is just
        // "passive Perception" and the number.
        if ( ! senses.isEmpty() )
            perceptionText.append( senses + ", " );
        perceptionText.append( "passive Perception " + passivePerception.toString() );
        return perceptionText.toString();
    }

    public String environmentText()
    {
        StringBuilder terrainText = new StringBuilder();
        // Walks the terrains in enum order and lists those whose bit is set. An environment of 5
        // (bits 0 and 2) gives "Arctic, Desert", and 0 gives an empty string.
        for ( Terrain terrain : Terrain.values() )
        {
            if ( ( environment & terrain.bit() ) != 0 )
            {
                if ( terrainText.length() > 0 )
                    terrainText.append( ", " );
                terrainText.append( terrain.label() );
            }
        }
        return terrainText.toString();
    }
}
