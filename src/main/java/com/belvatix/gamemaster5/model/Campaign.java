/*
 * Holds one campaign's player characters, NPCs, adventures, encounters, items and notes, and keeps
 * the object links between them consistent. allCreatures and allEncounters flatten campaign-level
 * and adventure-level content into new lists. The lookup, relink, reset and id methods walk those
 * lists. Combatants in encounters hold creature objects, and relinkCombatants re-points them at
 * the campaign's own Monsters by matching uniqueId, which the copy constructor depends on.
 * importCampaign folds another campaign in by name or label, then sets every adventure's base back
 * to this campaign. Persistence goes through toXml, which writes each top-level list as a nested
 * element.
 */
package com.belvatix.gamemaster5.model;

import android.app.AlertDialog;
import android.content.Context;

import androidx.collection.ArraySet;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/*
    A campaign consists of a set of PCs, a set of NPCs, a set of adventures and a set of encounters.
 */
public class Campaign implements Serializable {

    /**
     * Written to XML only when non-zero; the copy constructor leaves it at 0 and reassignIds draws
     * a fresh value from DataStore.nextUid.
     */
    public Integer uid = 0;
    /**
     * toXml overwrites this with DataStore.getVersion() on every save, and ensureMinVersion raises
     * anything lower to 32.
     */
    public Integer version = 0;
    public String name = "";

    public Picture portrait = new Picture();

    /* creatures */
    public transient ArrayList<Monster> playerCharacters = new ArrayList<>();
    /**
     * Like playerCharacters, npcs is transient: default Java serialization skips these lists, and
     * since field initializers don't run on deserialization they come back null there; toXml is
     * what writes them.
     */
    public transient ArrayList<Monster> npcs = new ArrayList<>();

    /* adventures and encounters*/
    public transient ArrayList<Adventure> adventures = new ArrayList<>();
    /**
     * Campaign-level encounters only; encounters inside adventures live in Adventure.encounters
     * and are reached through allEncounters.
     */
    public transient ArrayList<Encounter> encounters = new ArrayList<>();

    public transient ArrayList<Item> items = new ArrayList<>();
    public transient ArrayList<Note> notes = new ArrayList<>();

    /* set once an import has completed */
    public Boolean imported = false;

    public Campaign() {
    }

    /**
     * Deep copy: every list is rebuilt from each element's copy constructor, while uid is not
     * copied, so the copy keeps 0 until reassignIds runs.
     */
    public Campaign(Campaign copy)
    {
        this.version = copy.version;

        this.portrait = new Picture(copy.portrait);

        this.name = copy.name;

        for(Monster creature : copy.playerCharacters)
            this.playerCharacters.add(new Monster(creature));

        for(Monster creature : copy.npcs)
            this.npcs.add(new Monster(creature));

        for(Adventure adventure : copy.adventures)
            this.adventures.add(new Adventure(adventure));

        for(Encounter encounter : copy.encounters)
            this.encounters.add(new Encounter(encounter));

        for(Item item : copy.items)
            this.items.add(new Item(item));

        for(Note note : copy.notes)
            this.notes.add(new Note(note));

        // Linking has to follow the copying: adventures get base set to this copy, then every
        // encounter, inside adventures and at campaign level, is linked to this campaign with
        // false.
        linkAdventures();

        for(Adventure adventure : this.adventures)
            for (Encounter encounter : adventure.encounters)
                encounter.link(this, false);

        for (Encounter encounter : this.encounters)
            encounter.link(this, false);

        // Runs last because allCreatures now returns the copied Monsters, so combatants whose
        // creature has a matching positive uniqueId end up pointing at this copy's Monsters.
        relinkCombatants();
    }

    /**
     * The argument is never read; every call returns the same drawable.
     */
    public static int defaultImageId(int ignoredId) { return R.drawable.default_campaign; }

    // true if the other campaign shares any named content with this one
    public boolean overlaps(Campaign other)
    {
        // Empty names and labels never count. Adventures need an equal name and scene.overlaps to
        // agree; every other kind matches on name or label alone. Lists are compared pairwise, so
        // cost grows with the product of the two list sizes.
        for(Adventure adventure : other.adventures)
            for(Adventure scene : adventures)
                if(!adventure.name.isEmpty() && adventure.name.equals(scene.name) && scene.overlaps(adventure))
                    return true;

        for(Encounter encounter : other.encounters)
            for(Encounter enc : encounters)
                if(!encounter.name.isEmpty() && encounter.name.equals(enc.name))
                    return true;

        // PCs are compared only with PCs and NPCs only with NPCs, so a PC in one campaign and an
        // NPC in the other with the same label do not overlap.
        for(Monster pc : other.playerCharacters)
            for(Monster player : playerCharacters)
                if(!pc.label.isEmpty() && pc.label.equals(player.label))
                    return true;

        for(Monster npc : other.npcs)
            for(Monster n : npcs)
                if(!npc.label.isEmpty() && npc.label.equals(n.label))
                    return true;

        for(Note note : other.notes)
            for(Note n : notes)
                if(!note.name.isEmpty() && note.name.equals(n.name))
                    return true;

        for(Item item : other.items)
            for(Item itm : items)
                if(!item.name.isEmpty() && item.name.equals(itm.name))
                    return true;

        return false;
    }

    // runtime functions and convenience methods
    public Item findItem(int id)
    {
        // Items carry no id field here; the id is compared with hashCode(), and null comes back
        // when nothing matches. findNote below works the same way.
        for(Item item : items)
            if(item.hashCode() == id)
                return item;

        return null;
    }

    public Monster findCreature(final int id)
    {
        // Zero, which removeCreature assigns to detached creatures, and negative ids return null
        // without searching.
        if(id > 0) {
            for (Monster creature : allCreatures())
                if (creature.uniqueId == id)
                    return creature;

            // Second pass, reached only when no PC, NPC or adventure NPC matched: it finds
            // creatures held only by a combatant, across campaign and adventure encounters.
            for (Encounter encounter : allEncounters())
                for (Combatant combatant : encounter.combatants)
                    if (combatant.creature != null && combatant.creature.uniqueId == id)
                        return combatant.creature;
        }

        return null;
    }

    public Note findNote(int id)
    {
        for(Note note : notes)
            if(note.hashCode() == id)
                return note;

        return null;
    }

    public void relinkCombatants()
    {
        // Built once before the loops, since allCreatures assembles a new list on every call.
        final ArrayList<Monster> allMonsters = allCreatures();

        for(Encounter encounter : allEncounters())
        {
        relink:
            for(int j = 0; j < encounter.combatants.size(); j++)
            {
                Combatant combatant = encounter.combatants.get(j);

                // Combatants with no creature, a non-positive id, or an id matching no campaign
                // creature keep the creature they already hold.
                if(combatant.creature != null && combatant.creature.uniqueId > 0)
                {
                    for (Monster monster : allMonsters)
                    {
                        // compareTo compares the boxed values; == on two Integer objects compares
                        // identity and can fail outside the small cached range.
                        if (combatant.creature.uniqueId.compareTo(monster.uniqueId) == 0)
                        {
                            combatant.creature = monster;
                            // Jumps to the next combatant after the first match, so if two
                            // creatures share an id, the earlier one in allCreatures order wins.
                            continue relink;
                        }
                    }
                }
            }
        }
    }

    public void linkAdventures()
    {
        // Only top-level adventures get base here; their encounters are not relinked by this
        // method.
        for(Adventure adventure : this.adventures)
            adventure.base = this;
    }

    /**
     * New list in the order PCs, NPCs, then each adventure's NPCs; changing it does not change the
     * campaign. Creatures held only by combatants are not included.
     */
    public ArrayList<Monster> allCreatures()
    {
        ArrayList<Monster> creatures = new ArrayList<>();
        creatures.addAll(playerCharacters);
        creatures.addAll(npcs);
        for(Adventure adventure : adventures)
            creatures.addAll(adventure.npcs);

        return creatures;
    }

    /**
     * New list: campaign-level encounters first, then each adventure's in list order.
     */
    public ArrayList<Encounter> allEncounters()
    {
        ArrayList<Encounter> allEncounters = new ArrayList<>();
        allEncounters.addAll(encounters);
        for(Adventure adventure : adventures)
            allEncounters.addAll(adventure.encounters);

        return allEncounters;
    }

    public ArrayList<Picture> allImages()
    {
        // ArraySet drops a Picture already present by equals, so a picture reachable from several
        // objects is listed once; only pictures with data are collected.
        ArraySet<Picture> images = new ArraySet<>();
        if(portrait.hasData())
            images.add(portrait);

        for(Monster monster : allCreatures())
            if(monster.portrait.hasData())
                images.add(monster.portrait);

        for(Item item : getItems())
            if(item.image.hasData())
                images.add(item.image);

        for(Note note : this.notes)
            for(Picture picture : note.pictures)
                if(picture.hasData())
                    images.add(picture);

        // Only campaign-level encounters are walked here; adventure content, its encounters
        // included, comes from collectImages below.
        for(Encounter encounter : this.encounters) {
            for (Note note : encounter.notes)
                for(Picture picture : note.pictures)
                    if(picture.hasData())
                        images.add(picture);
            for(Combatant combatant : encounter.combatants)
                if(combatant.creature != null && !combatant.hasCharacter() && combatant.creature.portrait.hasData())
                    images.add(combatant.creature.portrait);
        }

        for(Adventure adventure : adventures)
            images.addAll(adventure.collectImages());

        return new ArrayList<>(images);
    }

    /**
     * Returns a copy, so callers can change the returned list without affecting items.
     */
    public ArrayList<Item> getItems()
    {
        ArrayList<Item> allItems = new ArrayList<>();
        allItems.addAll(items);
        return allItems;
    }

    /**
     * Same as allCreatures but without PCs: campaign NPCs, then each adventure's NPCs.
     */
    public ArrayList<Monster> allNpcs()
    {
        ArrayList<Monster> allNPCs = new ArrayList<>();
        allNPCs.addAll(npcs);
        for(Adventure adventure : adventures)
            allNPCs.addAll(adventure.npcs);

        return allNPCs;
    }

    /**
     * Objects from other are added by reference, not copied, so both campaigns then share them.
     * With merge true, each imported entry updates or replaces the first existing one with the
     * same non-empty label or name and is appended otherwise. With merge false, only adventures
     * are matched by name.
     */
    public void importCampaign(Context context, Campaign other, boolean merge, Runnable callback)
    {
        try {
            if (merge)
            {
                for(Monster pc : other.playerCharacters)
                {
                    boolean first = true;
                    // first ends the scan at the first match. Example: existing PCs A, B and
                    // imported B, C leave A, B (updated in place), C.
                    for(int i = 0; i < playerCharacters.size() && first; i++)
                    {
                        Monster player = playerCharacters.get(i);
                        if(!pc.label.isEmpty() && pc.label.equals(player.label))
                        {
                            // The existing Monster object stays in the list and takes the imported
                            // data, so combatants already pointing at it keep pointing at it.
                            player.copyFrom(pc);
                            first = false;
                        }
                    }
                    if(first)
                        playerCharacters.add(pc);
                }

                for(Monster npc : other.npcs)
                {
                    boolean first = true;
                    for(int i = 0; i < npcs.size() && first; i++)
                    {
                        Monster n = npcs.get(i);
                        if(!npc.label.isEmpty() && npc.label.equals(n.label))
                        {
                            n.copyFrom(npc);
                            first = false;
                        }
                    }
                    if(first)
                        npcs.add(npc);
                }

                for(Note note : other.notes)
                {
                    boolean first = true;
                    for(int i = 0; i < notes.size() && first; i++)
                    {
                        Note n = notes.get(i);
                        if(!note.name.isEmpty() && note.name.equals(n.name))
                        {
                            // The imported note takes the slot, and the existing note's pictures
                            // are appended after its own, so pictures already in the campaign
                            // carry over.
                            note.pictures.addAll(n.pictures);
                            notes.set(i, note);
                            first = false;
                        }
                    }
                    if(first)
                        notes.add(note);
                }

                for(Item item : other.items)
                {
                    boolean first = true;
                    for(int i = 0; i < items.size() && first; i++)
                    {
                        Item itm = items.get(i);
                        if(!item.name.isEmpty() && item.name.equals(itm.name))
                        {
                            // The imported item replaces the existing one but takes over the
                            // existing item's image; the imported image is dropped.
                            item.image = itm.image;
                            items.set(i, item);
                            first = false;
                        }
                    }
                    if(first)
                        items.add(item);
                }

                for(Adventure adventure : other.adventures)
                {
                    adventure.base = this;
                    boolean first = true;
                    for(int i = 0; i < adventures.size() && first; i++)
                    {
                        Adventure adv = adventures.get(i);
                        if(!adventure.name.isEmpty() && adventure.name.equals(adv.name))
                        {
                            // A matching adventure is merged into the existing one; an unmatched
                            // one is appended and its encounters are linked to it with true.
                            adventures.get(i).merge(adventure, merge);
                            first = false;
                        }
                    }
                    if(first) {
                        adventures.add(adventure);
                        for(Encounter encounter : adventure.encounters)
                            encounter.link(adventure, true);
                    }
                }

                for(Encounter encounter : other.encounters)
                {
                    encounter.parent = this;
                    boolean first = true;
                    for(int i = 0; i < encounters.size() && first; i++)
                    {
                        Encounter enc = encounters.get(i);
                        if(!encounter.name.isEmpty() && encounter.name.equals(enc.name))
                        {
                            // A matching encounter is replaced outright, with nothing carried
                            // over; matched or not, it is then linked to this campaign.
                            encounters.set(i, encounter);
                            first = false;
                        }
                    }
                    if(first)
                        encounters.add(encounter);

                    encounter.link(this, true);
                }
            }
            else
            {
                // Appended without any label or name comparison, so entries sharing a label with
                // existing ones sit alongside them.
                playerCharacters.addAll(other.playerCharacters);
                npcs.addAll(other.npcs);
                notes.addAll(other.notes);
                items.addAll(other.items);
                encounters.addAll(other.encounters);
                for(Adventure adventure : other.adventures)
                {
                    adventure.base = this;
                    boolean first = true;
                    for(int i = 0; i < adventures.size() && first; i++)
                    {
                        Adventure adv = adventures.get(i);
                        if(!adventure.name.isEmpty() && adventure.name.equals(adv.name))
                        {
                            adventures.get(i).merge(adventure, merge);
                            first = false;
                        }
                    }
                    if(first) {
                        adventures.add(adventure);
                        for(Encounter encounter : adventure.encounters)
                            encounter.link(adventure, true);
                    }
                }

                // cleanup encounter links
                for(Adventure adventure : other.adventures) {
                    // Every imported adventure's encounters are linked to it again here, including
                    // adventures merged into an existing one above.
                    adventure.base = this;
                    for(Encounter encounter : adventure.encounters)
                        encounter.link(adventure, true);
                }

                // encounters can have a campaign link or an adventure link
                for(Encounter encounter : other.encounters)
                    encounter.link(this, true);
            }

            // Runs after both branches, so every adventure in the list ends with base set to this
            // campaign.
            linkAdventures();

            // A null context skips the dialog, so an import can run without any UI.
            if (context != null) {
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle("Import Complete")
                        .setPositiveButton("OK", null)
                        .create();
                alert.show();
            }

            // The callback runs before imported becomes true, so it still sees the old value.
            if (callback != null)
                callback.run();

            imported = true;
        }
        catch(NullPointerException error)
        {
            // Only NullPointerException is caught: list changes already made stay in place,
            // imported keeps its value and the callback is not run. Other exceptions reach the
            // caller.
            error.printStackTrace();
            if(context != null) {
                AlertDialog alert = new AlertDialog.Builder(context)
                        .setTitle("Import Error")
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .create();
                alert.show();
            }
        }
    }

    // gives the campaign and everything in it fresh ids
    public void reassignIds()
    {
        // Top-level adventures, every encounter, every creature from allCreatures and every
        // collected picture get a new DataStore.nextUid value. A combatant creature that is the
        // same object as a campaign creature changes with it; one held only by a combatant keeps
        // its old uniqueId.
        this.uid = DataStore.nextUid();
        for(Adventure adventure : this.adventures)
            adventure.uid = DataStore.nextUid();
        for(Encounter encounter : allEncounters())
            encounter.uid = DataStore.nextUid();
        for(Monster monster : allCreatures())
            monster.uniqueId = DataStore.nextUid();
        for(Picture picture : allImages()) {
            picture.imageId = DataStore.nextUid();
            picture.cacheable = true;
        }
    }

    public void removeCreature(Monster monster)
    {
        // Null is ignored. remove uses equals and drops only the first equal entry in each list.
        if(monster != null) {
            playerCharacters.remove(monster);
            npcs.remove(monster);
            for(Adventure adventure : adventures)
                adventure.npcs.remove(monster);
            // With uniqueId at 0, findCreature and relinkCombatants no longer match this monster.
            monster.uniqueId = 0;
            monster.nameOnly = monster.ally = false;
            // references from encounters are not cleaned up
        }
    }

    public void resetCreatures()
    {
        // reset all HP/ability usage back to defaults
        for(Monster monster : allCreatures())
        {
            // Only creatures from allCreatures are reset; creatures held only by combatants keep
            // their HP, charges and slots.
            monster.hpCurrent = monster.hpMax;
            monster.hpTemp = 0;
            for(Monster.Action ability : monster.allActions())
                ability.chargesCurrent = ability.charges;
            // Copies slot levels 0 to 9, so both arrays must have at least ten entries.
            for(int i = 0; i < 10; i++)
                monster.spellSlotsCurrent[i] = monster.spellSlots[i];
        }
    }

    public void clearFlags()
    {
        for(Adventure adventure : adventures) {
            adventure.header.loaded = false;
            adventure.resetFlags();
        }
        // Only campaign-level encounters are reset in this loop, and only campaign PC and NPC
        // portraits are cleared below; adventure NPCs are not touched by these loops.
        for(Encounter encounter : encounters)
            encounter.resetFlags();
        for(Monster creature : playerCharacters)
            creature.portrait.loaded = false;
        for(Monster creature : npcs)
            creature.portrait.loaded = false;
        for(Item item : getItems())
            item.image.loaded = false;
        for(Note note : notes)
            for(Picture picture : note.pictures)
                picture.loaded = false;
    }

    public void ensureMinVersion()
    {
        // Lower bound only: 10 becomes 32, while 40 stays 40.
        if(version < 32)
            version = 32;
    }

    public String toXml() throws Exception {
        try {
            StringBuilder xml = new StringBuilder("<campaign>");

            // Saving changes the field itself, so after toXml the in-memory version equals
            // DataStore.getVersion().
            version = DataStore.getVersion();
            xml.append("<version>" + version.toString() + "</version>");

            if(uid != 0)
                xml.append("<uid>" + uid.toString() + "</uid>");

            // Name is omitted when empty and passed through UiUtils.escapeHtml before embedding.
            if (name.length() > 0)
                xml.append("<name>" + UiUtils.escapeHtml(name) + "</name>\n");

            xml.append(portrait.toXml());

            // Written in the order adventures, PCs, NPCs, campaign encounters, items, notes; PCs
            // and NPCs both use Monster.toXml, told apart only by the tag passed in.
            for (Adventure adventure : adventures)
                xml.append(adventure.toXml());

            for (Monster creature : playerCharacters)
                xml.append(creature.toXml("pc"));

            for (Monster creature : npcs)
                xml.append(creature.toXml("npc"));

            for (Encounter encounter : encounters)
                xml.append(encounter.toXml());

            for (Item item : items)
                xml.append(item.toSaveXml());

            for (Note note : notes)
                xml.append(note.toXml());

            xml.append("</campaign>\n");

            return xml.toString();
        }
        catch(OutOfMemoryError error)
        {
            error.printStackTrace();
            // The error is printed and a new OutOfMemoryError without a message is thrown; any
            // other Exception is likewise replaced by a bare Exception, so callers receive no
            // message or cause.
            throw new OutOfMemoryError();
        }
        catch(Exception error)
        {
            error.printStackTrace();
            throw new Exception();
        }
    }

    @Override
    public String toString() {
        return "CAMPAIGN " + name;
    }
}
