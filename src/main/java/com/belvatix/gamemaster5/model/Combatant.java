/*
 * Pairs an encounter participant's creature with its initiative, hidden flag and conditions, and
 * writes them as a combatant XML element. Initiative 989 means not set: formatInitiative then
 * shows the creature's own value, and toXml leaves the initiative element out. The creature may be
 * the same object as one in campaign lists, which Campaign.relinkCombatants maintains by uniqueId.
 */
package com.belvatix.gamemaster5.model;

import com.belvatix.gamemaster5.util.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;

/*
    an initiative, conditions and a link to the corresponding creature
 */
public class Combatant implements Serializable {
    public Integer initiative = 989; // 989 marks an initiative that hasn't been set
    public Boolean hidden = false;

    public Monster creature = new Monster();

    public transient ArrayList<Condition> conditions = new ArrayList<>();

    public Combatant() {
    }

    public Combatant(Combatant other) {
        // A creature with uniqueId 0 is deep-copied; any other is shared, so both combatants point
        // at the same Monster.
        this.creature = (other.creature.uniqueId == 0) ? new Monster(other.creature) : other.creature;
        this.initiative = other.initiative;
        this.hidden = other.hidden;
        for (Condition condition : other.conditions)
            conditions.add(new Condition(condition));
    }

    public Combatant(Monster m) {
        this.creature = m;
    }

    /*
        convenience methods
     */
    public String formatInitiative(boolean editedOnly) {
        // When editedOnly is true or no initiative has been set, the creature's initiativeValue is
        // formatted with a sign instead of the stored number.
        if (editedOnly || (initiative == 989))
            return UiUtils.formatSigned(creature.initiativeValue());
        else
            return initiative.toString();
    }

    public boolean hasCharacter() {
        return (creature != null) && creature.isSpecial();
    }

    public String toXml(boolean useId) {
        StringBuilder xml = new StringBuilder("<combatant>");

        if (initiative != 989)
            xml.append("<initiative>" + initiative.toString() + "</initiative>");

        if (hidden)
            xml.append("<hidden>1</hidden>");

        // useId is passed straight to the creature's toXmlTagged under a monster tag.
        if (creature != null)
            xml.append(creature.toXmlTagged("monster", useId));

        for (Condition condition : conditions)
            xml.append(condition.toXml());

        xml.append("</combatant>");

        return xml.toString();
    }

    @Override
    public String toString() {
        return "COMBATANT " + ((creature != null) ? creature.label : "");
    }
}
