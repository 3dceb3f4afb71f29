/*
 * Holds one spell's stat block and converts it between forms. parseComponents reads a string such
 * as "V, S, M (a feather)" into three flags plus material text, and the string helpers rebuild
 * display text from those fields. toXml writes a compact <spell> element with the school
 * abbreviation and a single components string. toXmlFull writes ordinals, separate component flags
 * and the inherited source and bookmark state. Both writers skip empty strings, level 0 and school
 * NONE.
 */
package com.belvatix.gamemaster5.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import static com.belvatix.gamemaster5.util.UiUtils.clamp;
import static com.belvatix.gamemaster5.util.UiUtils.escapeHtml;
import static com.belvatix.gamemaster5.util.UiUtils.ordinal;

public class Spell extends Source
{
    /**
     * names and abbreviations are indexed by ordinal in declaration order. NONE sits at 0 with an
     * empty abbreviation, and fromOrdinal clamps, so 12 gives TRANSMUTATION.
     */
    public static enum SpellSchool {
        NONE, ABJURATION, CONJURATION, DIVINATION, ENCHANTMENT, EVOCATION, ILLUSION, NECROMANCY, TRANSMUTATION;
        static final String [] names = {"None", "Abjuration", "Conjuration", "Divination", "Enchantment", "Evocation", "Illusion", "Necromancy", "Transmutation"};
        static final String [] abbreviations = {"", "A", "C", "D", "EN", "EV", "I", "N", "T"};
        public static int count() { return values().length; }
        public static String [] allNames() { return names; }
        public static SpellSchool fromOrdinal(int ord) { return values()[clamp(ord, 0, count()-1)]; }
        public String displayName() { return names[ordinal()]; }
        public String abbreviation() { return abbreviations[ordinal()]; }
    }
    
    // -- Regular stuff --
    public String name = "";
    /**
     * Level 0 marks a cantrip in levelAndSchool and is left out of both XML forms.
     */
    public Integer level = 0;
    public SpellSchool school = SpellSchool.NONE;
    public Boolean ritual = false;
    public String castingTime = "";
    public String range = "";
    public Boolean hasVerbal = false;
    public Boolean hasSomatic = false;
    public Boolean hasMaterial = false;
    public String materials = "";
    public String duration = "";
    public String text = "";

    /**
     * transient keeps these lists out of default Java serialization, but both XML writers still
     * write them.
     */
    public transient ArrayList<String> rolls = new ArrayList<String>();
    public transient ArrayList<String> classList = new ArrayList<String>();
    public Boolean concentration = false;

    public Spell()
    {
    }

    /**
     * Copies only Spell's own fields, putting each list's strings into a new list. Fields
     * inherited from Source keep whatever Source's no-arg constructor sets.
     */
    public Spell(Spell src)
    {
        name = src.name;
        level = src.level;
        school = src.school;
        ritual = src.ritual;
        castingTime = src.castingTime;
        range = src.range;
        hasVerbal = src.hasVerbal;
        hasSomatic = src.hasSomatic;
        hasMaterial = src.hasMaterial;
        materials = src.materials;
        duration = src.duration;
        text = src.text;
        concentration = src.concentration;
        for (String s : src.rolls)
            rolls.add(s);
        for (String s : src.classList)
            classList.add(s);
    }

    /**
     * Does nothing on an empty string. Otherwise it first resets all three flags and materials, so
     * the result reflects only this input.
     */
    public void parseComponents(String components)
    {
        // -- Example: M (you fold paper)
        if (components.length() > 0) {
            try {
                hasVerbal = false;
                hasSomatic = false;
                hasMaterial = false;
                materials = "";

                // First, find the material components, if any
                int start = components.length();
                int end = -1;
                int open = 0;
                // Tracks parenthesis depth: start ends at the last '(' and end at the ')' that
                // brings the depth back to 0. For "V, M (a feather)" start is 5 and end is 15, so
                // materials becomes "a feather".
                for (int i = 0; i < components.length(); i++) {
                    char c = components.charAt(i);
                    if (c == '(') {
                        open++;
                        start = i;
                    } else if (c == ')') {
                        open--;
                        if (open == 0)
                            end = i;
                    }
                }
                // The check end > start + 1 skips an empty "()". With no '(' at all, start stays
                // at the string length, so the cut below keeps the whole string.
                if (end > start + 1)
                    materials = components.substring(start + 1, end);
                // For the example this leaves "V, M ", which the tokenizer splits into "V" and " M
                // ".
                components = components.substring(0, start);

                // Now, pick apart the components list
                StringTokenizer st = new StringTokenizer(components, ",");
                while (st.hasMoreTokens()) {
                    String entry = st.nextToken();
                    if (entry.length() > 0) {
                        // Tokens are trimmed and uppercased, so " m " counts as M; unknown tokens
                        // are ignored.
                        String component = entry.trim().toUpperCase();
                        if (component.equals("V"))
                            hasVerbal = true;
                        else if (component.equals("S"))
                            hasSomatic = true;
                        else if (component.equals("M"))
                            hasMaterial = true;
                    }
                }
            } catch (Exception ex) {
                // Any exception is printed and logged, and the flags keep whatever state they had
                // reached.
                ex.printStackTrace();
                Log.e("CONVERT COMPONENTS", ex.getMessage());
            }
        }
    }
    // XML with the school as abbreviation and the components as one string
    public String toXml()
    {
        // Components and materials travel here as one string, such as "V, M (a feather)", and
        // classes as one comma-joined list in classList order.
        String components = componentsWithMaterial();
        String cc = "";
        if (classList.size() > 0) {
            StringBuilder cb = new StringBuilder();
            for (String cl : classList) {
                if (cb.length() > 0)
                    cb.append(", ");
                cb.append(cl);
            }
            cc = cb.toString();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<spell>");
        if (!name.isEmpty())
            sb.append("<name>" + escapeHtml(name) + "</name>");
        if (level != 0)
            sb.append("<level>" + level.toString() + "</level>");
        // The abbreviation is written here, so EVOCATION appears as EV.
        if (school != SpellSchool.NONE)
            sb.append("<school>" + school.abbreviation() + "</school>");
        if (ritual)
            sb.append("<ritual>YES</ritual>");
        if (!castingTime.isEmpty())
            sb.append("<time>" + escapeHtml(castingTime) + "</time>");
        if (!range.isEmpty())
            sb.append("<range>" + escapeHtml(range) + "</range>");
        if (!components.isEmpty())
            sb.append("<components>" + escapeHtml(components) + "</components>");
        if (!duration.isEmpty())
            sb.append("<duration>" + escapeHtml(duration) + "</duration>");
        if (!text.isEmpty())
            sb.append("<text>" + escapeHtml(text) + "</text>");
        for (String roll : rolls)
            sb.append("<roll>" + roll + "</roll>");
        if (!cc.isEmpty())
            sb.append("<classes>" + escapeHtml(cc) + "</classes>");
        sb.append("</spell>");
        return sb.toString();
    }
    // XML with school and source as ordinals, separate component flags, source and marked state
    public String toXmlFull()
    {
        // Uses a different element order from toXml. The school is written as its ordinal
        // (EVOCATION is 5), and each class gets its own sclass element.
        StringBuilder sb = new StringBuilder();
        sb.append("<spell>");
        if (!name.isEmpty())
            sb.append("<name>" + escapeHtml(name) + "</name>");
        if (school != SpellSchool.NONE)
            sb.append("<school>" + school.ordinal() + "</school>");
        if (ritual)
            sb.append("<ritual>1</ritual>");
        if (level != 0)
            sb.append("<level>" + level.toString() + "</level>");
        if (!castingTime.isEmpty())
            sb.append("<time>" + escapeHtml(castingTime) + "</time>");
        if (!range.isEmpty())
            sb.append("<range>" + escapeHtml(range) + "</range>");
        if (hasVerbal)
            sb.append("<v>1</v>");
        if (hasSomatic)
            sb.append("<s>1</s>");
        if (hasMaterial)
            sb.append("<m>1</m>");
        if (!materials.isEmpty())
            sb.append("<materials>" + escapeHtml(materials) + "</materials>");
        if (!duration.isEmpty())
            sb.append("<duration>" + escapeHtml(duration) + "</duration>");
        if (!text.isEmpty())
            sb.append("<text>" + escapeHtml(text) + "</text>");
        for (String roll : rolls)
            sb.append("<roll>" + roll + "</roll>");
        for (String c : classList)
            sb.append("<sclass>" + escapeHtml(c) + "</sclass>");
        // source and bookmarked come from Source, and the CUSTOM source is never written.
        if (source != SourceType.CUSTOM)
            sb.append("<source>" + source.ordinal() + "</source>");
        if (bookmarked)
            sb.append("<marked>1</marked>");
        sb.append("</spell>");
        return sb.toString();
    }

    // Get full component string (e.g., V, M)
    public String componentString()
    {
        // Always uses V, S, M order with ", " between the present ones: somatic and material alone
        // give "S, M", and no flags give an empty string.
        StringBuilder sb = new StringBuilder();
        if (hasVerbal)
            sb.append("V");
        if (hasSomatic) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append("S");
        }
        if (hasMaterial) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append("M");
        }
        return sb.toString();
    }

    // Get full component string including materials (e.g., V, M (rough piece of obsidian))
    public String componentsWithMaterial()
    {
        StringBuilder sb = new StringBuilder();
        String components = componentString();
        if (!components.isEmpty())
            sb.append(components);
        // Materials are shown only while hasMaterial is set, so material text kept after the flag
        // is cleared does not appear.
        if (hasMaterial && !materials.isEmpty())
            sb.append(" (" + materials + ")");
        return sb.toString();
    }

    // e.g., 1st-level divination (ritual)
    public String levelAndSchool()
    {
        StringBuilder sb = new StringBuilder();
        // A cantrip puts the capitalised school first, as in "Evocation cantrip". Other levels
        // pass the level through UiUtils.ordinal before "-level" and use the lowercase school.
        if (level == 0)
            sb.append(school.displayName() + " cantrip");
        else
            sb.append(ordinal(level) + "-level " + school.displayName().toLowerCase());
        if (ritual)
            sb.append(" (ritual)");
        return sb.toString();
    }

    // e.g., 1st-level divination (V, S)
    public String fullDescription()
    {
        String desc = levelAndSchool();
        String components = componentString();
        if (!components.isEmpty())
            desc += " (" + components + ")";
        return desc;
    }

    // e.g., Divination (V, S, M)
    public String shortDescription()
    {
        // Unlike fullDescription, this leaves out the level and puts the ritual tag before the
        // components.
        StringBuilder sb = new StringBuilder(school.displayName());
        String components = componentString();
        if (ritual)
            sb.append(" (ritual)");
        if (!components.isEmpty())
            sb.append(" (" + components + ")");
        return sb.toString();
    }

    // -- Utilities
    public String getName()
    {
        // Returns a new String built from name through a StringBuilder.
        return new StringBuilder(name).toString();
    }
    public ArrayList<String> getClassList()
    {
        // Sorts classList in place, case-sensitively by String.compareTo, and returns that same
        // list, so callers see and can change the spell's own list.
        Collections.sort(classList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        return classList;
    }

    @Override
    public String toString() {
        return "SPELL " + name;
    }
}
