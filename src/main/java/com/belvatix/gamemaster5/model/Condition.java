/*
 * Models a status effect on a combatant as a type from a fixed set, plus an icon id, an amount and
 * an age, with text for display and an XML form for saving. The nested enum links each type to a
 * display name, a drawable resource and rules text through three parallel arrays indexed by the
 * constant's ordinal. describe and toString both take the label from getName, and toXml stores the
 * type as its ordinal, so the enum's order is part of the saved format. The copy constructor
 * copies the four fields one by one.
 */
package com.belvatix.gamemaster5.model;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.Serializable;

/**
 * Condition applied to combatant encounter.
 */
public class Condition implements Serializable {
    /**
     * A new Condition is Ongoing Damage until the caller sets a type, so its defaults describe a
     * damage condition with no amount.
     */
    public ConditionType type = ConditionType.DAMAGE;
    public Integer icon = 0;    //Small image for condition
    public Integer value = 0;   //Value, amount for damage and regen
    /**
     * A negative age is left out of toXml, so the default of -1 means no age is written.
     */
    public Integer age = -1;    //Number of cycles the condition has been applied

    public Condition() {
    }

    /**
     * Copies field by field into a new object, so the copy and the source can then be changed
     * apart from each other.
     */
    public Condition(Condition rhs) {
        type = rhs.type;
        icon = rhs.icon;
        value = rhs.value;
        age = rhs.age;
    }

    /**
     * Returns a string describing the condition.
     */
    public String describe() {
        //Ongoing damage / regen should show an amount
        String sAge = " (" + UiUtils.formatTime(age) + ")";
        // The amount appears only for the four amount types, and only when it is positive; for
        // example DAMAGE with value 5 gives "Ongoing Damage 5" followed by the bracketed age,
        // while BLINDED with value 5 or DAMAGE with value 0 gives just the name and age.
        if (hasAmount() && value > 0)
            return type.getName() + " " + value.toString() + sAge;
        else
            return type.getName() + sAge;
    }

    /**
     * This checks the same four types as ConditionType.isTickType, so a type added to one check
     * would have to be added to the other to keep them in step.
     */
    public boolean hasAmount() {
        return type == ConditionType.DAMAGE || type == ConditionType.REGEN || type == ConditionType.BOOST || type == ConditionType.PENALTY;
    }

    public String toXml() {
        StringBuilder result = new StringBuilder();
        result.append("<condit>");
        // The type is saved as its position in the enum, so inserting or reordering constants
        // changes which type a saved number stands for.
        result.append("<type>" + type.ordinal() + "</type>");
        // Fields still at their defaults are left out; a fresh Condition serializes to just the
        // condit tag around a type of 1, since DAMAGE is the second constant and icon 0, value 0
        // and age -1 are all skipped.
        if (icon != 0)
            result.append("<icon>" + icon.toString() + "</icon>");
        // A zero or negative value is not written at all.
        if (value > 0)
            result.append("<value>" + value.toString() + "</value>");
        if (age >= 0)
            result.append("<age>" + age.toString() + "</age>");
        result.append("</condit>");

        return result.toString();
    }

    @Override
    public String toString() {
        // Gives a short debug label with the type's display name, not the full describe text with
        // amount and age.
        return "CONDITION " + type.getName();
    }

    /**
     * Each constant's position is its index into names, iconResources and descriptions; all three
     * arrays hold 21 entries in the same order as the 21 constants.
     */
    public static enum ConditionType {
        //Custom conditions
        MARKED, DAMAGE, REGEN, BOOST, PENALTY,

        //Defined by rules
        BLINDED, CHARMED, CONCENTRATION, DEAFENED, FRIGHTENED,
        GRAPPLED, INCAPACITATED, INVISIBLE, PARALYZED, PETRIFIED,
        POISONED, PRONE, RESTRAINED, STUNNED, SURPRISED, UNCONSCIOUS;

        /**
         * Entry i is the display name of the constant with ordinal i, so CONCENTRATION shows as
         * "Concentrating" and DAMAGE as "Ongoing Damage".
         */
        final static String[] names = new String[]{"Marked", "Ongoing Damage", "Regen", "Boost", "Penalty", "Blinded", "Charmed",
                "Concentrating", "Deafened", "Frightened", "Grappled", "Incapacitated", "Invisible", "Paralyzed",
                "Petrified", "Poisoned", "Prone", "Restrained", "Stunned", "Surprised", "Unconscious"};
        /**
         * Must stay in the same order as the constants; getIconResource reads it by ordinal, so a
         * constant with no entry here would throw ArrayIndexOutOfBoundsException.
         */
        final static int[] iconResources = new int[]{R.drawable.condition_marked, R.drawable.condition_damage, R.drawable.condition_regen,
                R.drawable.condition_boost, R.drawable.condition_penalty, R.drawable.condition_blinded, R.drawable.condition_charmed,
                R.drawable.condition_concentrating, R.drawable.condition_deafened, R.drawable.condition_frightened, R.drawable.condition_grappled,
                R.drawable.condition_incapacitated, R.drawable.condition_invisible, R.drawable.condition_paralyzed, R.drawable.condition_petrified,
                R.drawable.condition_poisoned, R.drawable.condition_prone, R.drawable.condition_restrained, R.drawable.condition_stunned,
                R.drawable.condition_surprised, R.drawable.condition_unconscious};
        /**
         * Rules text shown for each type, indexed by ordinal like the other two arrays; bullet
         * lines are split by newline characters inside each string.
         */
        final static String[] descriptions = new String[]{
                "Until the end of the attacker's next turn, any opportunity attack it makes against the marked target has advantage. " +
                        "The opportunity attack doesn't expend the attacker's reaction, but the attacker can't make the attack if anything, " +
                        "such as the incapacitated condition or the shocking grasp spell, is preventing it from taking reactions. " +
                        "The attacker is limited to one opportunity attack per turn.",
                "The creature takes damage equal to the value set below at the start of its turn.",
                "The creature regains hit points equal to the value set below at the start of its turn.",
                "The creature has gains a bonus to a stat equal to the value set below.",
                "The creature has gains a penalty to a stat equal to the value set below.",
                "• A blinded creature can't see and automatically fails any ability check that requires sight.\n" +
                        "• Attack rolls against the creature have advantage, and the creature's attack rolls have disadvantage.",
                "• A charmed creature can't attack the charmer or target the charmer with harmful abilities or magical effects.\n" +
                        "• The charmer has advantage on any ability check to interact socially with the creature.",
                "Normal activity, such as moving and attacking, doesn’t interfere with Concentration. The following factors can break concentration:\n\n" +
                        "• Casting another spell that requires Concentration. You lose Concentration on a spell if you cast another spell that requires Concentration. " +
                        "You can’t concentrate on two Spells at once.\n" +
                        "• Taking damage. Whenever you take damage while you are concentrating on a spell, you must make a Constitution saving throw to maintain your " + "" +
                        "Concentration. The DC equals 10 or half the damage you take, whichever number is higher. If you take damage from multiple sources, you make a " +
                        "separate saving throw for each source of damage.\n" +
                        "• Being Incapacitated or killed. You lose Concentration on a spell if you are Incapacitated or if you die.\n",
                "• A deafened creature can't hear and automatically fails any ability check that requires hearing.",
                "• A frightened creature has disadvantage on ability checks and attack rolls while the source of its fear is within line of sight.\n" +
                        "• The creature can't willingly move closer to the source of its fear.",
                "• A grappled creature's speed becomes 0, and it can't benefit from any bonus to its speed.\n" +
                        "• The condition ends if the grappler is incapacitated (see the condition).\n" +
                        "• The condition also ends if an effect removes the grappled creature from the reach of the grappler or grappling effect, such as when a creature is hurled away by the thunderwave spell.",
                "• An incapacitated creature can't take actions or reactions.",
                "• An invisible creature is impossible to see without the aid of magic or a special sense. For the purpose of hiding, " +
                        "the creature is heavily obscured. The creature's location can be detected by any noise it makes or any tracks it leaves.\n" +
                        "• Attack rolls against the creature have disadvantage, and the creature's attack rolls have advantage.",
                "• A paralyzed creature is incapacitated (see the condition) and can't move or speak.\n" +
                        "• The creature automatically fails Strength and Dexterity saving throws.\n" +
                        "• Attack rolls against the creature have advantage.\n" +
                        "• Any attack that hits the creature is a critical hit if the attacker is within 5 feet of the creature.",
                "• A petrified creature is transformed, along with an nonmagical object it is wearing or carrying, into a solid inanimate substance (usually " +
                        "stone). Its weight increases by a factor of ten, and it ceases aging.\n" +
                        "• The creature is incapacitated (see the condition), can't move or speak, and is unaware of its surroundings.\n" +
                        "• Attack rolls against the creature have advantage.\n" +
                        "• The creature automatically fails Strength and Dexterity saving throws.\n" +
                        "• The creature has resistance to all damage.\n" +
                        "• The creature is immune to poison and disease, although a poison or disease already in its system is suspended, not neutralized.",
                "• A poisoned creature has disadvantage on attack rolls and ability checks.",
                "• A prone creature's only movement option is to crawl, unless it stands up and thereby ends the condition.\n" +
                        "• The creature has disadvantage on attack rolls.\n" +
                        "• An attack roll against the creature has advantage if the attacker is within 5 feet of the creature. Otherwise, the attack roll has disadvantage.",
                "• A restrained creature's speed becomes 0, and it can't benefit from any bonus to its speed.\n" +
                        "• Attack rolls against the creature have advantage, and the creature's attack rolls have disadvantage.\n" +
                        "• The creature has disadvantage on Dexterity saving throws.",
                "• A stunned creature is incapacitated (see the condition), can't move, and can speak only falteringly.\n" +
                        "• The creature automatically fails Strength and Dexterity saving throws.\n" +
                        "• Attack rolls against the creature have advantage.",
                "• If you’re surprised, you can’t move or take an action on your first turn of the combat, and you can’t take a reaction until that turn ends. " +
                        "A member of a group can be surprised even if the other members aren’t.",
                "• An unconscious creature is incapacitated (see the condition), can’t move or speak, and is unawareof its surroundings.\n" +
                        "• The creature drops whatever it’s holding and falls prone.\n" +
                        "• The creature automatically fails Strength and Dexterity saving throws.\n" +
                        "• Attack rolls against the creature have advantage.\n" +
                        "• Any attack that hits the creature is a critical hit if the attacker is within 5 feet of the creature."
        };


        public static int count() {
            // values() builds a fresh array on each call, so with the present constants this
            // returns 21.
            return values().length;
        }

        public static ConditionType fromIndex(int n) {
            // The index is passed through UiUtils.clamp with bounds 0 and count() - 1 (0 to 20 for
            // 21 constants) before it is used to read values().
            return values()[UiUtils.clamp(n, 0, count() - 1)];
        }

        public String getDescription() {
            // Reads by ordinal, so it relies on descriptions holding one entry per constant in
            // declaration order.
            return descriptions[ordinal()];
        }

        public int getIconResource() {
            return iconResources[ordinal()];
        }

        public String getName() {
            // Reads by ordinal from names; describe and toString both build their text from this
            // lookup.
            return names[ordinal()];
        }

        public Boolean isTickType() {
            // True for the four types that carry an amount, the same set as Condition.hasAmount;
            // it returns a boxed Boolean, not a primitive.
            return (this == DAMAGE || this == REGEN || this == BOOST || this == PENALTY);
        }
    }

}
