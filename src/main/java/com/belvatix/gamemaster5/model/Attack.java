/*
 * Models a named attack with a to-hit bonus and a damage formula, tied to a creature and
 * optionally to the item that owns it. The hit bonus and damage are resolved through DiceFormula
 * against the creature, with an off-hand flag taken from the owner item's slot, whereas
 * describeShort shows the raw stored values. Two XML forms exist: a compact pipe-separated attack
 * tag and a structured one with optional child elements.
 */
package com.belvatix.gamemaster5.model;

import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;
import java.io.Serializable;

public class Attack implements Serializable {
    public enum DamageType {
        ANY, BLUDGEONING, PIERCING, SLASHING;
        /**
         * Both arrays are indexed by ordinal, so their entries must stay in the same order as the
         * constants.
         */
        static final String [] LABELS = { "Any", "Bludgeoning", "Piercing", "Slashing" };
        static final String [] ABBREVIATIONS = { "", "B", "P", "S" };
        public static String[] getLabels() {
            return LABELS;
        }
        public String getAbbreviation() {
            return ABBREVIATIONS[ordinal()];
        }
        public String getLabel() {
            return LABELS[ordinal()];
        }
    }

    public String name = "";            /// stored
    public Integer bonus = 0;           /// stored
    public String damage = "";          /// stored
    /**
     * Context for formula evaluation; as transient fields, creature and owner are null after
     * deserialization.
     */
    public transient Monster creature = null;
    public transient Item owner = null;

    public Attack(Attack that) {
        name = that.name;
        bonus = that.bonus;
        damage = that.damage;
    }
    public Attack() {}

    public String toAttackTag() {
        StringBuilder sb = new StringBuilder();

        sb.append("<attack>");
        // Layout is name|bonus|damage with only the name escaped, so a Sword with bonus 5 and
        // damage 1d8 gives <attack>Sword|5|1d8</attack>.
        sb.append(!name.isEmpty()?UiUtils.escapeHtml(name):"").append("|").append(bonus.toString());
        sb.append("|").append(!damage.isEmpty()?damage:"");
        sb.append("</attack>");
        return sb.toString();
    }

    public String describe() {
        StringBuilder data = new StringBuilder();

        String hit = UiUtils.formatSigned(getHitBonus()) + " to hit";
        data.append(hit);

        if (!damage.isEmpty()) {
            String dmg = DiceFormula.toDisplayString(getDamageExpression());
            if (!dmg.isEmpty() && !dmg.equals("0")) {
                // data already holds the hit text, so the parenthesised form is the one taken,
                // giving text like "<hit> to hit (<dmg> damage)".
                data.append(data.length()>0?" ("+dmg+" damage)":dmg + " damage");
            }
        }
        return data.toString();
    }

    public Integer getHitBonus() {
        // The stored bonus is fed to DiceFormula as a formula string with the creature and
        // off-hand flag, and the rolled result's rollValue is returned.
        DiceFormula.Request req = new DiceFormula.Request(bonus.toString(), creature, owner != null && owner.slot == Item.EquipSlot.OFF_HAND);
        return DiceFormula.evaluateRoll(req).rollValue;
    }

    public String getDamageText() {
        // Resolves the damage expression first, then has DiceFormula double its dice count.
        return DiceFormula.doubleDiceCount(getDamageExpression());
    }

    public String getDamageExpression() {
        DiceFormula.Request req = new DiceFormula.Request(damage, creature, owner != null && owner.slot == Item.EquipSlot.OFF_HAND);
        return DiceFormula.simplify(req);
    }

    public String describeShort() {
        StringBuilder sb = new StringBuilder();

        // Uses the stored bonus and damage directly, with no creature or off-hand resolution.
        String hit = UiUtils.formatSigned(bonus);
        String dmg = DiceFormula.toDisplayString(damage);
        if (!hit.isEmpty()) {
            sb.append(hit+" to hit");
            if (!dmg.isEmpty()) sb.append(" ("+dmg+" damage)");
        } else if (!dmg.isEmpty()) {
            sb.append(" "+dmg+" damage");
        }
        return sb.toString();
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<attack>");
        if (name.length() > 0) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }
        // A zero bonus and empty strings are omitted, so a default Attack writes only
        // <attack></attack>.
        if (bonus != 0) {
            sb.append("<atk>" + bonus + "</atk>");
        }
        if (damage.length() > 0) {
            sb.append("<dmg>" + damage + "</dmg>");
        }
        return sb.append("</attack>").toString();
    }

    @Override
    public String toString() {
        return "ATTACK " + name;
    }

}
