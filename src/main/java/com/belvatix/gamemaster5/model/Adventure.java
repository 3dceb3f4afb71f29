/*
 * Models one adventure: a name and header picture plus lists of NPCs, encounters, items and notes,
 * optionally tied to a parent campaign through base. Lookups and image collection combine the
 * adventure's own lists with the campaign's characters when base is set. merge folds another
 * adventure's contents in, either by appending or by matching entries on name or label. toXml
 * writes the whole tree as one adventure element. Only uid, name, header and enabled take part in
 * Java serialization; the content lists are carried by the XML form.
 */
package com.belvatix.gamemaster5.model;

import androidx.collection.ArraySet;
import com.belvatix.gamemaster5.util.UiUtils;
import java.io.Serializable;
import java.util.ArrayList;

public class Adventure implements Serializable {
    public Integer uid = 0;
    public String name = "";            /// stored
    public Picture header = new Picture(); /// stored
    /**
     * Transient, so these lists are skipped by Java serialization and are null after
     * deserialization, because field initializers do not run for a deserialized Serializable
     * class.
     */
    public transient ArrayList<Monster> npcs = new ArrayList<>();
    public transient ArrayList<Encounter> encounters = new ArrayList<>();
    public transient ArrayList<Item> items = new ArrayList<>();
    public transient ArrayList<Note> notes = new ArrayList<>();

    /**
     * Parent campaign; when null, allNpcs, ownAndBaseNpcs and basePlayerCharacters return only
     * this adventure's own entries or nothing.
     */
    public transient Campaign base = null;
    public Boolean enabled = true;

    /**
     * Deep-copies the header and each list element through their copy constructors; uid, enabled
     * and base are not copied, so the copy keeps uid 0, enabled true and no campaign link.
     */
    public Adventure(Adventure that) {
        header = new Picture(that.header);
        name = that.name;
        for (Monster npc : that.npcs) npcs.add(new Monster(npc));
        for (Encounter e : that.encounters) encounters.add(new Encounter(e));
        for (Item item : that.items) items.add(new Item(item));
        for (Note note : that.notes) {
            notes.add(new Note(note));
        }
    }
    public Adventure() {}

    /**
     * Returns true on the first encounter, NPC label, note or item name from that which also
     * appears here; empty names never match, so adventures sharing only unnamed entries do not
     * overlap.
     */
    public boolean overlaps(Adventure that) {
        for (Encounter e1 : that.encounters) {
            for (Encounter e2 : encounters) {
                if (!e1.name.isEmpty() && e1.name.equals(e2.name))
                    return true;
            }
        }
        for (Monster npc1 : that.npcs) {
            for (Monster npc2 : npcs) {
                if (!npc1.label.isEmpty() && npc1.label.equals(npc2.label))
                    return true;

            }
        }
        for (Note n1 : that.notes) {
            for (Note n2 : notes) {
                if (!n1.name.isEmpty() && n1.name.equals(n2.name))
                    return true;

            }
        }
        for (Item i1 : that.items) {
            for (Item i2 : items) {
                if (!i1.name.isEmpty() && i1.name.equals(i2.name))
                    return true;

            }
        }
        return false;
    }

    /**
     * The token is compared with each item's hashCode; the first item whose hash equals it wins,
     * and null means no match.
     */
    public Item findItem(int token) {
        for (Item item : items) {
            if (item.hashCode() == token) return item;
        }
        return null;
    }

    public Note findNote(int token) {
        for (Note n : notes) {
            if (n.hashCode() == token) return n;
        }
        return null;
    }

    /**
     * Order is campaign player characters, then campaign NPCs, then this adventure's NPCs; the
     * Monster objects are shared, but adding to the returned list leaves the sources unchanged.
     */
    public ArrayList<Monster> allNpcs() {
        ArrayList<Monster> temp = new ArrayList<>();
        if (base != null) {
            temp.addAll(base.playerCharacters);
            temp.addAll(base.npcs);
        }
        temp.addAll(npcs);
        return  temp;
    }

    /**
     * Collects pictures that have data into an ArraySet, so a picture reached by several paths is
     * kept once under Picture equality before being copied into a list.
     */
    public ArrayList<Picture> collectImages() {
        ArraySet<Picture> temp = new ArraySet<>();
        if (header.hasData()) temp.add(header);
        for (Monster npc : allNpcs()) {
            if (npc.portrait.hasData()) temp.add(npc.portrait);
        }
        for (Item item : items) {
            if (item.image.hasData()) temp.add(item.image);
        }
        for (Note note : notes) {
            for (Picture pic : note.pictures) {
                if (pic.hasData()) temp.add(pic);
            }
        }
        for (Encounter e : encounters) {
            for (Note note : e.notes) {
                for (Picture pic : note.pictures) {
                    if (pic.hasData()) temp.add(pic);
                }
            }
            // Only creatures of combatants without a character contribute a portrait; combatants
            // for which hasCharacter is true are skipped.
            for (Combatant cc : e.combatants) {
                if (cc.creature != null && !cc.hasCharacter() && cc.creature.portrait.hasData()) {
                    temp.add(cc.creature.portrait);
                }
            }
        }
        return new ArrayList<>(temp);
    }

    /**
     * Same as allNpcs but without the campaign's player characters.
     */
    public ArrayList<Monster> ownAndBaseNpcs() {
        ArrayList<Monster> temp = new ArrayList<>();
        if (base != null) {
            temp.addAll(base.npcs);
        }
        temp.addAll(npcs);
        return  temp;
    }

    public ArrayList<Monster> basePlayerCharacters() {
        ArrayList<Monster> temp = new ArrayList<>();
        if (base != null) {
            temp.addAll(base.playerCharacters);
        }
        return  temp;
    }

    /**
     * With fuse false the other lists are appended as they are, so same-named entries can repeat.
     * With fuse true each incoming entry is matched against the first existing one with the same
     * non-empty name or label, and unmatched ones are appended. Incoming objects are used
     * directly, not copied.
     */
    public void merge(Adventure other, boolean fuse) {
        if (fuse) {
            // add npcs that are not already present, update those that are
            for (Monster o : other.npcs) {
                boolean notFound = true;
                for (int loop = 0; loop < npcs.size() && notFound; ++loop) {
                    Monster n = npcs.get(loop);
                    if (!o.label.isEmpty() &&
                        o.label.equals(n.label)) {
                        // The existing NPC object is kept and takes the incoming values through
                        // copyFrom, so other references to it stay valid.
                        n.copyFrom(o);
                        notFound = false;
                    }
                }
                if (notFound) {
                    npcs.add(o);
                }
            }
            // add notes that are not already present, replace those that are
            for (Note n : other.notes) {
                boolean notFound = true;
                for (int loop = 0; loop < notes.size() && notFound; ++loop) {
                    Note nn = notes.get(loop);
                    if (!n.name.isEmpty() &&
                            n.name.equals(nn.name)) {
                        // The incoming note replaces the old one, but first takes over the old
                        // note's pictures, appended after its own.
                        n.pictures.addAll(nn.pictures);
                        notes.set(loop, n);
                        notFound = false;
                    }
                }
                if (notFound) {
                    notes.add(n);
                }
            }
            // add items that are not already present, replace those that are
            for (Item i : other.items) {
                boolean notFound = true;
                for (int loop = 0; loop < items.size() && notFound; ++loop) {
                    Item ii = items.get(loop);
                    if (!i.name.isEmpty() &&
                            i.name.equals(ii.name)) {
                        // The replacing item inherits the old item's image in place of its own.
                        i.image = ii.image;
                        items.set(loop, i);
                        notFound = false;
                    }
                }
                if (notFound) {
                    items.add(i);
                }
            }
            // add encounters that are not already present, replace those that are
            for (Encounter e : other.encounters) {
                boolean notFound = true;
                for (int loop = 0; loop < encounters.size() && notFound; ++loop) {
                    Encounter ei = encounters.get(loop);
                    if (!e.name.isEmpty() &&
                            e.name.equals(ei.name)) {
                        // Encounters are replaced outright, with nothing carried over from the old
                        // one.
                        encounters.set(loop, e);
                        notFound = false;
                    }
                }
                if (notFound) {
                    encounters.add(e);
                }
                // Each incoming encounter, whether it replaced one or was appended, is linked to
                // this adventure; the non-fuse branch does no linking.
                e.link(this, true);
            }
        } else {
            encounters.addAll(other.encounters);
            npcs.addAll(other.npcs);
            notes.addAll(other.notes);
            items.addAll(other.items);
        }
    }

    /**
     * Clears loaded on this adventure's own NPC portraits, item images and note pictures, and lets
     * each encounter reset its own flags; campaign NPCs from base are untouched.
     */
    public void resetFlags() {
        for (Encounter e : encounters) e.resetFlags();
        for (Monster n : npcs) n.portrait.loaded = false;
        for (Item i : items) i.image.loaded = false;
        for (Note note : notes) {
            for (Picture pic : note.pictures) {
                pic.loaded = false;
            }
        }
    }

    @Override
    public String toString() {
        return "ADVENTURE " + name;
    }

    /**
     * uid is written only when non-zero and name only when non-empty, while the header is always
     * written. Children follow in the order NPCs tagged npc, encounters, items through toSaveXml,
     * then notes, and the element ends with a newline.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<adventure>");

        if (uid != 0) {
            sb.append("<uid>" + uid.toString() + "</uid>");
        }

        if (name.length() > 0) {
            sb.append("<name>" + UiUtils.escapeHtml(name) + "</name>");
        }

        sb.append(header.toXml());

        for (Monster n : npcs) {
            sb.append(n.toXml("npc"));
        }
        for (Encounter e : encounters) {
            sb.append(e.toXml());
        }
        for (Item i : items) {
            sb.append(i.toSaveXml());
        }
        for (Note note : notes) {
            sb.append(note.toXml());
        }
        sb.append("</adventure>\n");
        return sb.toString();
    }

}
