/*
 * Builds a monster from a compact set of choices and turns them into a finished Monster stat
 * block. Enums with parallel label arrays describe creature type, alignment, armor, damage,
 * conditions, languages, movement and senses, and several map each constant to one bit so a whole
 * set fits in one int flag field. The Monster constructor reads an existing Monster back into
 * template form by splitting its hit dice string. toMonster goes the other way, deriving armor
 * class, passive Perception, saves, skills, comma-separated trait strings and two standard weapon
 * actions from the template fields and ability modifiers.
 */
package com.belvatix.gamemaster5.model;

import java.util.StringTokenizer;

import static com.belvatix.gamemaster5.util.DiceFormula.toDisplayString;
import static com.belvatix.gamemaster5.util.UiUtils.clamp;
import static com.belvatix.gamemaster5.util.UiUtils.formatSigned;
import static com.belvatix.gamemaster5.util.UiUtils.parseIntOr;

public class MonsterTemplate extends Monster
{
    /**
     * labels is indexed by ordinal, so it needs one label per constant in declaration order, and a
     * missing entry makes label() throw. bit() gives 1 << ordinal, so DRAGON (ordinal 4) is 16 and
     * all 14 types fit in an int mask. Reordering the constants changes every bit() value and
     * every fromOrdinal result.
     */
    public enum CreatureType {
        ABERRATION, BEAST, CELESTIAL, CONSTRUCT, DRAGON, ELEMENTAL, FEY, FIEND, GIANT, HUMANOID, MONSTROSITY, OOZE, PLANT, UNDEAD;
        static final String [] labels = {"Aberration", "Beast", "Celestial", "Construct", "Dragon", "Elemental", "Fey", "Fiend", "Giant", "Humanoid", "Monstrosity", "Ooze", "Plant", "Undead"};
        public static int count() { return values().length; }
        public static String [] allLabels() { return labels; }
        /**
         * Clamps out-of-range input instead of throwing: fromOrdinal(-3) gives ABERRATION and
         * fromOrdinal(99) gives UNDEAD.
         */
        public static CreatureType fromOrdinal(int ord) { return values()[clamp(ord, 0, count()-1)]; }
        public int bit() { return 1 << ordinal(); }
        public Boolean hasFlag(int flags) { return (flags & bit()) != 0; }
        public String label() { return labels[ordinal()]; }
    }

    /**
     * The short constant names become readable text only through label(), and toMonster lowercases
     * it, so CE becomes "chaotic evil"; ANY is the last ordinal, which fromOrdinal uses for any
     * value above the range.
     */
    public enum Alignment {
        UNALIGNED, CE, NE, LE, CN, N, LN, CG, NG, LG, ANY;
        static final String [] labels = {"Unaligned", "Chaotic Evil", "Neutral Evil", "Lawful Evil", "Chaotic Neutral", "Neutral", "Lawful Neutral", "Chaotic Good", "Neutral Good", "Lawful Good", "Any"};
        public static int count() { return values().length; }
        public static String [] allLabels() { return labels; }
        public static Alignment fromOrdinal(int ord) { return values()[clamp(ord, 0, count()-1)]; }
        public String label() { return labels[ordinal()]; }
    }

    public enum ArmorType {
        HEAVY, LIGHT, MEDIUM;
    }

    /**
     * One bit per constant, from ACID = 1 up to THUNDER = 4096. A flag int such as
     * damageResistances is tested with includes(), and displayNames supplies the text at the same
     * index, so the two lists must stay in step.
     */
    public enum DamageType {
        ACID, BLUDGEONING, COLD, FIRE, FORCE, LIGHTNING, NECROTIC, PIERCING, POISON, PYSCHIC, RADIANT, SLASHING, THUNDER;
        static final String [] displayNames = {"Acid", "Bludgeoning", "Cold", "Fire", "Force", "Lightning", "Necrotic", "Piercing", "Poison", "Psychic", "Radiant", "Slashing", "Thunder"};
        public boolean includes(int flags) { return (flags & bit()) != 0; }
        public int bit() { return 1 << ordinal(); }
        public String displayName() { return displayNames[ordinal()]; }
    }

    /**
     * Same bit scheme as DamageType over 16 constants, so PRONE (ordinal 11) is 2048;
     * conditionImmunities is read through these bits.
     */
    public enum Condition {
        BLINDED, CHARMED, DEAFENED, EXHAUSTION, FRIGHTENED, GRAPPLED, INCAPACITATED, INVISIBLE, PARALYZED, PETRIFIED, POISONED, PRONE, RESTRAINED, STUNNED, SURPRISED, UNCONSCIOUS;
        static final String [] displayNames = {"Blinded", "Charmed", "Deafened", "Exhaustion", "Frightened", "Grappled", "Incapacitated",
                "Invisible", "Paralyzed", "Petrified", "Poisoned", "Prone", "Restrained", "Stunned", "Surprised", "Unconscious"};
        public boolean includes(int flags) { return (flags & bit()) != 0; }
        public int bit() { return 1 << ordinal(); }
        public String displayName() { return displayNames[ordinal()]; }
    }

    /**
     * Bits for languageFlags; toMonster walks values(), so languages print in declaration order,
     * not in the order their bits were set.
     */
    public enum Language {
        ABYSSAL, CELESTIAL, COMMON, DEEP_SPEECH, DRACONIC, DWARVISH, ELVISH, GIANT, GNOMISH, GOBLIN, HALFLING, INFERNAL, ORC, PRIMORDIAL, SYLVAN, UNDERCOMMON;
        static final String [] displayNames = {"Abyssal", "Celestial", "Common", "Deep Speech", "Draconic", "Dwarvish", "Elvish", "Giant",
                "Gnomish", "Goblin", "Halfling", "Infernal", "Orc", "Primordial", "Sylvan", "Undercommon"};
        public boolean includes(int flags) { return (flags & bit()) != 0; }
        public int bit() { return 1 << ordinal(); }
        public String displayName() { return displayNames[ordinal()]; }
    }

    /**
     * The ordinal doubles as the index into speeds, so this order must match that array's five
     * slots; WALK at index 0 is printed without its name.
     */
    public enum Movement {
        WALK, BURROW, CLIMB, FLY, SWIM;
    }

    /**
     * The ordinal indexes senseRanges and the sense names hard-coded in toMonster, so all three
     * orders must agree.
     */
    public enum Sense { // Don't include perception since that's a skill
        BLIND, DARK, TREMOR, TRUE;
    }

    // -- Basic stats
    public CreatureType creatureType = CreatureType.ABERRATION;
    public Alignment alignmentType = Alignment.UNALIGNED;
    public ArmorType armorType = ArmorType.HEAVY;
    /**
     * hitDiceCount and hitDie together hold the hit dice, such as 3 and D8 for 3d8; toMonster
     * passes both to applyHitDice.
     */
    public int hitDiceCount = 1;
    public DieType hitDie = DieType.D8;
    public DieType damageDie = DieType.D8;          // Used for damage
    public int abilityFlags = 0;                    // Uses Ability.includes(flags)
    public int skillFlags = 0;                      // Uses Skill.includes(flags)
    public int damageResistances = 0;               // Uses DamageType.includes(flags)
    public int damageImmunities = 0;                // Uses DamageType.includes(flags)
    public int damageVulnerabilities = 0;           // Uses DamageType.includes(flags)
    public int conditionImmunities = 0;             // Uses Condition.includes(flags)
    public int languageFlags = 0;                   // Uses Language.includes(flags)
    /**
     * Index i holds the speed for Movement ordinal i; a value of 0 leaves that movement out of the
     * speed text.
     */
    public int [] speeds = {25, 0, 0, 0, 0};        // In feet
    /**
     * Index i is the range for Sense ordinal i; a value of 0 leaves that sense out of the text.
     */
    public int [] senseRanges = {0, 0, 0, 0};       // In feet

    public MonsterTemplate() {
        super();
    }

    /**
     * copyFrom fills the inherited fields first so that hitDice can be parsed. The inherited
     * hitDice string is then overwritten with the part before any +, -, * or / modifier.
     */
    public MonsterTemplate(Monster source) {
        super();

        // Copy everything
        copyFrom(source);

        // Parse hit dice into count and die size
        StringTokenizer st = new StringTokenizer(hitDice, "+-*/");
        // For "3d8+6" the first token is "3d8", so hitDice becomes "3d8"; an empty string yields
        // no token and is left as it is.
        if (st.hasMoreTokens())
            hitDice = st.nextToken();
        // Splits on the letters d and n, so "3d8" gives "3" and "8". The values 1 and 8 are the
        // fallbacks handed to parseIntOr, and a string holding only a count keeps die 8.
        st = new StringTokenizer(hitDice, "dn");
        int count = 1;
        int die = 8;
        if (st.hasMoreTokens()) {
            count = parseIntOr(st.nextToken(), 1);
            if (st.hasMoreTokens())
                die = parseIntOr(st.nextToken(), 8);
        }
        // The count is stored before the die size is checked. An unsupported size such as 7 still
        // sets hitDiceCount, while hitDie keeps the value it already held.
        hitDiceCount = count;
        switch (die) {
        case 4:
            hitDie = DieType.D4;
            break;
        case 6:
            hitDie = DieType.D6;
            break;
        case 8:
            hitDie = DieType.D8;
            break;
        case 10:
            hitDie = DieType.D10;
            break;
        case 12:
            hitDie = DieType.D12;
            break;
        case 20:
            hitDie = DieType.D20;
            break;
        default:
            return;
        }
    }

    /**
     * Starts from new Monster(this), then overwrites type, alignment, passive Perception, speed,
     * senses and the damage, condition and language text. It also adds to armorClass and appends
     * saves, skills and two actions.
     */
    public Monster toMonster() {
        Monster monster = new Monster(this);

        // Monster type and alignment
        monster.type = creatureType.label().toLowerCase();
        monster.alignment = alignmentType.label().toLowerCase();

        // Armor class
        monster.passivePerception = abilityModifier(Ability.WISDOM) + 10;
        // Heavy armor leaves armorClass as copied and light adds the full Dexterity modifier.
        // Medium caps the bonus at +2, so DEX +4 adds 2, while min keeps a negative modifier such
        // as -1 in full.
        switch (armorType) {
        case HEAVY:
            break;
        case LIGHT:
            monster.armorClass += abilityModifier(Ability.DEXTERITY);
            break;
        case MEDIUM:
            monster.armorClass += Math.min(abilityModifier(Ability.DEXTERITY), 2);
            break;
        }

        // Hit points
        monster.applyHitDice(hitDiceCount, hitDie);

        // Saving throws and skills
        int proficiencyBonus = proficiencyBonus();
        // The proficiency bonus computed above is reused for every save, skill and both attacks.
        // Each flagged ability becomes a save of its modifier plus proficiency, so CON +3 with
        // proficiency +2 gives +5.
        for (Ability ability : Ability.values()) {
            if (ability.includes(abilityFlags)) {
                monster.savingThrows.add(new SaveBonus(ability, abilityModifier(ability) + proficiencyBonus));
            }
        }
        for (Skill skill : Skill.values()) {
            if (skill.includes(skillFlags)) {
                // A skill uses the modifier of its governing ability from skill.ability(), so
                // flagged skills of the same ability get equal bonuses.
                monster.skills.add(new SkillBonus(skill, abilityModifier(skill.ability()) + proficiencyBonus));
                if (skill == Skill.PERCEPTION)
                    monster.passivePerception += proficiencyBonus;
            }
        }

        // Damage resistances and immunities
        StringBuilder vulnerabilities = new StringBuilder();
        StringBuilder resistances = new StringBuilder();
        StringBuilder immunities = new StringBuilder();
        StringBuilder conditions = new StringBuilder();
        StringBuilder languages = new StringBuilder();
        StringBuilder movement = new StringBuilder();
        StringBuilder senses = new StringBuilder();
        // One pass over the damage types fills three lists. Each list adds ", " only when it
        // already has text, so the output reads like "Cold, Fire" and stays empty when no bit is
        // set.
        for (DamageType type : DamageType.values()) {
            if (type.includes(damageResistances)) {
                if (resistances.length() > 0)
                    resistances.append(", ");
                resistances.append(type.displayName());
            }
            if (type.includes(damageImmunities)) {
                if (immunities.length() > 0)
                    immunities.append(", ");
                immunities.append(type.displayName());
            }
            if (type.includes(damageVulnerabilities)) {
                if (vulnerabilities.length() > 0)
                    vulnerabilities.append(", ");
                vulnerabilities.append(type.displayName());
            }
        }
        for (Condition condition : Condition.values()) {
            if (condition.includes(conditionImmunities)) {
                if (conditions.length() > 0)
                    conditions.append(", ");
                conditions.append(condition.displayName());
            }
        }
        for (Language language : Language.values()) {
            if (language.includes(languageFlags)) {
                if (languages.length() > 0)
                    languages.append(", ");
                languages.append(language.displayName());
            }
        }
        for (Movement move : Movement.values()) {
            int which = move.ordinal();
            if (speeds[which] > 0) {
                if (movement.length() > 0)
                    movement.append(", ");
                // Walking speed is printed bare and the others get their lowercase name, so speeds
                // {30, 0, 0, 60, 0} yields "30 ft., fly 60 ft.".
                movement.append((which > 0 ? move.name().toLowerCase() + " " : "") + Integer.toString(speeds[which]) + " ft.");
            }
        }
        for (Sense sense : Sense.values()) {
            int which = sense.ordinal();
            if (senseRanges[which] > 0) {
                if (senses.length() > 0)
                    senses.append(", ");
                // The name is picked by Sense ordinal, so senseRanges {0, 60, 0, 0} yields
                // "darkvision 60 ft.".
                senses.append(new String[]{"blindsight", "darkvision", "tremorsense", "truesight"}[which] + " " + Integer.toString(senseRanges[which]) + " ft.");
            }
        }

        // Any list with no matching entries is stored as an empty string.
        monster.vulnerable = vulnerabilities.toString();
        monster.resist = resistances.toString();
        monster.immune = immunities.toString();
        monster.conditionImmune = conditions.toString();
        monster.languages = languages.toString();
        monster.speed = movement.toString();
        monster.senses = senses.toString();

        // Actions
        int strength = abilityModifier(Ability.STRENGTH);
        int dexterity = abilityModifier(Ability.DEXTERITY);
        Attack attack = new Attack();
        attack.bonus = strength + proficiencyBonus;
        // The modifier suffix is left off when the Strength modifier is 0, leaving just "1" plus
        // the die label.
        attack.damage = "1" + damageDie.label() + (strength != 0 ? formatSigned(strength) : "");
        // Average damage is half the die's sides, by integer division, plus the modifier: a die
        // with 8 sides and STR +3 gives 8/2 + 3 = 7.
        Integer damage = damageDie.sides() / 2 + strength;
        Action action = new Action();
        action.name = "Melee Weapon Attack";
        action.text = formatSigned(attack.bonus) + " to hit, reach 5 ft., one target. Hit: " + damage.toString() + " (" + toDisplayString(attack.damage) + ") damage.";
        action.attacks.add(attack);
        monster.actions.add(action);

        // The ranged action repeats the melee recipe with the Dexterity modifier and a fixed
        // 80/320 ft. range; both actions use damageDie.
        attack = new Attack();
        attack.bonus = dexterity + proficiencyBonus;
        attack.damage = "1" + damageDie.label() + (dexterity != 0 ? formatSigned(dexterity) : "");
        damage = damageDie.sides() / 2 + dexterity;
        action = new Action();
        action.name = "Ranged Weapon Attack";
        action.text = formatSigned(attack.bonus) + " to hit, reach 80/320 ft., one target. Hit: " + damage.toString() + " (" + toDisplayString(attack.damage) + ") damage.";
        action.attacks.add(attack);
        monster.actions.add(action);

        return monster;
    }
}
