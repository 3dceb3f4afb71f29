/*
 * Keeps the app's whole working data set in memory: campaigns, the item, monster and spell
 * compendium, spell tags and images. It also moves that data to and from private storage. Loading
 * parses saveData.xml with XmlDataLoader, then merges each listed campaign file and the compendium
 * file through mergeParsed, which appends and resorts. Imports from a Uri run in ImportTask off
 * the main thread and, when names clash, ask the user whether to keep or overwrite. Saving goes
 * through saveData: it assigns missing or clashing ids, writes the index file, then the campaign
 * files flagged imported, the compendium when dirty, and finally the PNG images and the cleanup of
 * orphaned image files. The version, id counter and party size are static, so every instance
 * shares them.
 */
package com.belvatix.gamemaster5.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.collection.ArraySet;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * Global data store: campaigns, the compendium (items, monsters, spells) and images,
 * with loading from and saving to the app's private XML and PNG files.
 *
 * saveData.xml holds the version, the UID counter and the list of campaign UIDs.
 * Each campaign is kept in its own saveCampaign<uid>.xml file, the compendium in
 * saveCompendium.xml and each image in saveImage<uid>.png.
 */
public class DataStore implements Serializable {

    /**
     * Static, so shared by every instance and not written by Java serialization; loadStream
     * overwrites it from the save file and refreshRecharges raises it to 32.
     */
    public static int version = 0;                                      // Device (migration) version from save data.
    /**
     * Last id handed out; nextUid increments before returning, so with the default 1000 the first
     * id is 1001. Written to saveData.xml and restored by loadStream.
     */
    public static int uidCounter = 1000;                                // unique identifier counter
    /**
     * loadStream resets this to AppManager.maxCount whenever a loaded value falls outside 3 to 5.
     */
    public static int playerCount = AppManager.maxCount;               // Number of players in the party.

    // SUB DATA -- Loaded
    public transient ArrayList<Campaign> campaigns = new ArrayList<Campaign>();
    /**
     * Shared picture pool searched by findToken and filled by addToken; getTokens does not read
     * it, so saving and file cleanup work from campaign, item and monster pictures instead.
     */
    public transient ArrayList<Picture> tokens = new ArrayList<>();
    /**
     * Every bulk load or merge ends in sortAll, which keeps items and monsters in case-insensitive
     * name order and spells ordered by level.
     */
    public transient ArrayList<Item> items = new ArrayList<>();
    public transient ArrayList<Monster> monsters = new ArrayList<>();
    public transient ArrayList<Spell> spells = new ArrayList<>();
    /**
     * Spell class names rebuilt from scratch by rebuildTags; exact duplicates collapse, but values
     * differing only in case stay separate.
     */
    public transient ArraySet<String> tags = new ArraySet<>();

    // TRANSIENT LISTS -- Not saved
    public transient ArrayList<Monster> recentMonsters = new ArrayList<Monster>();

    // MISC DATA
    public Boolean dirty = false;                               // Content changed and needs to be saved to the compendium.


    /**
     * Example: with the counter at 1000 this returns 1001 and leaves the counter at 1001.
     */
    public static int nextUid() {
        return ++uidCounter;
    }
    public static int getVersion() { return version; };


    /**
     * Passes no target campaign, so ImportTask reads the Uri as compendium data; callback runs
     * only after a successful merge, possibly after the user answers a duplicate prompt.
     */
    public void importDataAsync(Context context, Uri uri, final Runnable callback) {
        new ImportTask(context, callback).execute(uri);
    }

    /**
     * Replaces the compendium with the bundled defaults; campaigns are left as they are.
     */
    public void resetToDefault() {
        loadDefaults();
    }

    /**
     * Returns false when saveData.xml does not exist or cannot be opened or parsed; true means
     * loadStream also pulled in the campaign and compendium files.
     */
    public boolean loadData() {
        // Load existing data from a private file.
        File dataFile = new File(AppManager.getAppContext().getFilesDir(), "saveData.xml");
        try {
            if (dataFile.exists())
                return loadStream(new FileInputStream(dataFile), true);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e("LOAD DATA", ex.getMessage());
        }

        return false;
    }

    /**
     * Loads a whole data file from an external Uri without reading the private campaign and
     * compendium files; loadStream then flags everything for saving.
     */
    public boolean loadFromUri(Uri uri) {
        try {
            ContentResolver resolver = AppManager.getAppContext().getContentResolver();
            return loadStream(resolver.openInputStream(uri), false);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Log.e("LOAD URI", ex.getMessage());
        }
        return false;
    }

    /**
     * Parses first and clears the current lists only once parsing succeeds, so a bad stream leaves
     * the in-memory data untouched. On success the static fields take the file's values before
     * anything is merged.
     */
    public boolean loadStream(InputStream stream, boolean loadCampaigns) {
        XmlDataLoader loader = new XmlDataLoader();
        if (loader.load(stream) == false) {
            return false;
        }
        // clearAll leaves campaigns alone, hence the separate clear.
        clearAll();
        campaigns.clear();
        version = loader.version;
        uidCounter = loader.uid;
        playerCount = loader.maxEncounters;
        mergeParsed(loader);

        // From private files the index only holds campaign uids, so full campaigns come from their
        // own files; markItemsSaved then marks images that already have ids as stored so they are
        // not rewritten.
        if (loadCampaigns) {
            loadCampaigns();
            loadCompendium();
            markItemsSaved();
        } else {
            // Nothing from an external source is on disk yet: the imported flag makes
            // saveCampaignFiles write each campaign, and dirty makes saveCompendium write the
            // compendium.
            for (Campaign campaign : campaigns) {
                campaign.imported = true;
            }
            dirty = true;           // All items need to be saved to the compendium.
        }

        // Reset the party size if it got loaded wrong.
        if (playerCount > 5 || playerCount < 3) {
            // Example: a stored 7 or 0 is outside 3 to 5 and is replaced.
            playerCount = AppManager.maxCount;
        }

        return true;
    }

    /**
     * Turns the uid-only placeholder campaigns parsed from saveData.xml into full ones. When at
     * least one uid is listed, the list is emptied and refilled by merging each
     * saveCampaign<uid>.xml; a uid whose file is missing or fails to parse leaves no campaign
     * behind.
     */
    private void loadCampaigns() {
        ArrayList<Integer> campaignUids = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            if (campaign.uid != 0) {
                campaignUids.add(campaign.uid);
            } else {
                // For content that still needs it, cause it to have UIDs assigned.
                campaign.imported = true;
            }
        }

        // If no placeholder carries a uid, the campaigns stay as parsed.
        if (campaignUids.size() > 0) {
            campaigns.clear();

            for (Integer campaignUid : campaignUids) {
                try {
                    // Example: uid 1005 reads saveCampaign1005.xml, the same name
                    // saveCampaignFiles writes.
                    File campaignFile = new File(AppManager.getAppContext().getFilesDir(), "saveCampaign" + campaignUid.toString() + ".xml");
                    if (campaignFile.exists()) {
                        InputStream stream = new FileInputStream(campaignFile);
                        XmlDataLoader loader = new XmlDataLoader();
                        if (loader.load(stream) == true) {
                            mergeParsed(loader);
                        }
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    Log.e("LOAD PC", ex.getMessage());
                }
            }
        }
    }

    /**
     * Merges saveCompendium.xml into the lists; a missing file adds nothing. If the file exists
     * but cannot be opened, dirty makes the next save write the compendium afresh.
     */
    private void loadCompendium() {
        try {
            File confFile = new File(AppManager.getAppContext().getFilesDir(), "saveCompendium.xml");
            if (confFile.exists()) {
                InputStream stream = new FileInputStream(confFile);
                XmlDataLoader loader = new XmlDataLoader();
                if (loader.load(stream) == true) {
                    mergeParsed(loader);
                }
            }
        } catch (FileNotFoundException ex) {
            dirty = true;           // Regenerate the compendium.
            ex.printStackTrace();
            Log.e("LOAD COMPENDIUM", ex.getMessage());
        }
    }

    /**
     * Appends without checking for duplicates, then resorts and rebuilds tags; callers clear the
     * lists first when they want replacement rather than addition.
     */
    public void mergeParsed(XmlDataLoader loader) {
        campaigns.addAll(loader.campaigns);
        // Load all items, monsters, spells from the loader.
        items.addAll(loader.items);
        monsters.addAll(loader.monsters);
        spells.addAll(loader.spells);
        sortAll();
    }

    /**
     * Returns true when another object already uses id. Campaigns, adventures and encounters share
     * one id space, so a campaign with uid 7 clashes with an adventure with uid 7. Pictures are
     * compared by imageId, and the first other picture with that id decides the answer.
     */
    private boolean isIdTaken(int id, Object ignore) {
        // Counting on the fact that the id value will be unique per type.
        // Such that if an object type and ID match, with a uid that isn't
        // the same reference it's invalid. Consequently, any object
        // passed in as ignore needs to have the same type as any object
        // of the type UID that's being checked.
        List<Picture> allTokens = getTokens();

        for (Campaign campy : campaigns) {
            if (campy != ignore && campy.uid == id) {
                return true;
            }
            for (Adventure adv : campy.adventures) {
                if (adv != ignore && adv.uid == id) {
                    return true;
                }
            }
            for (Encounter enc : campy.allEncounters()) {
                if (enc != ignore && enc.uid == id) {
                    return true;
                }
            }
            // NPCs are not checked here.
        }

        // Example: two Picture objects with imageId 42 holding the same Bitmap are one image, so
        // neither is renumbered; with different bitmaps the picture being checked gets a new id.
        for (Picture token : allTokens) {
            if (token != ignore && token.imageId == id) {
                // A picture sharing the same bitmap is the same image, not a conflict.
                return !(ignore instanceof Picture && ((Picture) ignore).bitmap == token.bitmap);
            }
        }

        return false;
    }

    /**
     * Runs before every save. It first lifts uidCounter above the highest campaign, creature and
     * picture id so new ids cannot reuse them. It then gives a fresh id to anything with id 0 or a
     * clash, marking the owning campaign imported so its file is rewritten.
     */
    public void assignIds() {
        List<Picture> allTokens = getTokens();
        int maxId = -1;

        for (Campaign campy : campaigns) {
            if (maxId < campy.uid) {
                maxId = campy.uid;
            }
            for (Monster npc : campy.allCreatures()) {
                if (maxId < npc.uniqueId) {
                    maxId = npc.uniqueId;
                }
            }
        }

        for (Picture token : allTokens) {
            if (maxId < token.imageId) {
                maxId = token.imageId;
            }
        }

        // Example: counter 1000 and highest id 1500 set the counter to 1501, so the next id is
        // 1502; when the highest id equals the counter nothing changes and nextUid still moves
        // past it.
        if (maxId > uidCounter) {
            uidCounter = maxId + 1;
        }

        // Now update any duplicates or missing uid's
        for (Campaign campy : campaigns) {
            // Checks run in order, so of two objects sharing an id the one visited first gets a
            // new id, and the one visited later then finds its id free and keeps it.
            if (campy.uid == 0 || isIdTaken(campy.uid, campy)) {
                campy.uid = nextUid();
                campy.imported = true;
            }
            for (Adventure adv : campy.adventures) {
                if (adv.uid == 0 || isIdTaken(adv.uid, adv)) {
                    adv.uid = nextUid();
                    campy.imported = true;
                }
            }
            for (Encounter enc : campy.allEncounters()) {
                if (enc.uid == 0 || isIdTaken(enc.uid, enc)) {
                    enc.uid = nextUid();
                    campy.imported = true;
                }
            }
            for (Monster npc : campy.allCreatures()) {
                if (npc.uniqueId == 0 || isIdTaken(npc.uniqueId, npc)) {
                    npc.uniqueId = nextUid();
                    campy.imported = true;
                }
            }
        }

        for (Picture token : allTokens) {
            if (token.imageId == 0 || isIdTaken(token.imageId, token)) {
                token.imageId = nextUid();
                // cacheable marks the picture for writing, so saveImages stores it under its new
                // id.
                token.cacheable = true;
            }
        }
    }

    /**
     * Reads the four bundled asset files into a fresh XmlImporter without touching the store;
     * loadDefaults uses it to replace the compendium and mergeDefaults to merge into it.
     */
    public XmlImporter loadDefaultData() {
        // Load the bundled default compendium.
        XmlImporter data = new XmlImporter();
        data.importAsset("default_spells.xml");
        data.importAsset("default_items.xml");
        data.importAsset("default_magic_items.xml");
        data.importAsset("default_bestiary.xml");

        Log.d("REPORT", data.items.size() + " items imported");
        Log.d("REPORT", data.monsters.size() + " monsters imported");
        Log.d("REPORT", data.spells.size() + " spells imported");

        return data;
    }

    /**
     * Appends every imported entry even when its name already exists, so "Keep Existing" leaves
     * old and new entries side by side. The callback runs at once rather than on dismissal of the
     * dialog, and dirty marks the compendium for the next save.
     */
    public void importCompendium(Context context, final Runnable callback, XmlImporter data) {
        items.addAll(data.items);
        monsters.addAll(data.monsters);
        spells.addAll(data.spells);
        sortAll();

        if(context != null) {
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("Import Complete")
                    .setPositiveButton("OK", null)
                    .create();
            dialog.show();
        }

        if (callback != null) {
            callback.run();
        }

        dirty = true;
    }

    /**
     * No context or callback is passed, so the merge and sort happen at once without a dialog.
     */
    public void mergeDefaults() {
        // Merge the defaults, overwriting existing entries with the same name.
        mergeOverwrite(null, null, loadDefaultData());
    }

    /**
     * Imported entries replace existing ones whose name matches ignoring case; the first match is
     * swapped for a copy that keeps the old bookmark, and unmatched entries are appended. Entries
     * with empty names are skipped.
     */
    public void mergeOverwrite(Context context, final Runnable callback, XmlImporter data) {
        // Overwrite matching data.
        for (Item item : data.items) {
            if (item.name.isEmpty()) {
                continue;
            }

            Item old = null;
            for (Item candidate : items) {
                if (item.name.compareToIgnoreCase(candidate.name) == 0) {
                    old = candidate;
                    break;
                }
            }

            if (old != null) {
                // Example: an imported "goblin" replaces a bookmarked "Goblin"; the copy is
                // bookmarked too and sits at the end of the list until sorted.
                Item clone = new Item(item);
                clone.bookmarked = old.bookmarked;
                items.remove(old);
                items.add(clone);
            } else {
                items.add(item);
            }
        }

        for (Monster monster : data.monsters) {
            if (monster.name.isEmpty()) {
                continue;
            }

            Monster old = null;
            for (Monster candidate : monsters) {
                if (monster.name.compareToIgnoreCase(candidate.name) == 0) {
                    old = candidate;
                    break;
                }
            }
            if (old != null) {
                Monster clone = new Monster(monster);
                clone.bookmarked = old.bookmarked;
                // If an imported stat block wasn't assigned an environment, try to carry over the existing.
                if (clone.environment == 0 && old.environment != 0) {
                    clone.environment = old.environment;
                }
                monsters.remove(old);
                monsters.add(clone);
            } else {
                monsters.add(monster);
            }
        }

        for (Spell spell : data.spells) {
            if (spell.name.isEmpty()) {
                continue;
            }

            Spell old = null;
            for (Spell candidate : spells) {
                if (spell.name.compareToIgnoreCase(candidate.name) == 0) {
                    old = candidate;
                    break;
                }
            }

            if (old != null) {
                Spell clone = new Spell(spell);
                clone.bookmarked = old.bookmarked;
                spells.remove(old);
                spells.add(clone);
            } else {
                spells.add(spell);
            }
        }

        // With a dialog, sorting and the callback wait for OK; the dialog cannot be cancelled, so
        // that button is the only way to run them. Until then replaced entries sit at the list
        // ends out of order.
        if(context != null) {
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("Import Complete")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sortAll();
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        } else {
            sortAll();
            if (callback != null) {
                callback.run();
            }
        }

        // Set before OK is pressed, so a save in between still writes the merged compendium.
        dirty = true;
    }


    /**
     * Only spell classList values become tags; items and monsters contribute none.
     */
    public void rebuildTags() {
        tags.clear();
        for (Spell spell: spells) {
            tags.addAll(spell.classList);
        }
    }

    public void sortAll() {
        sortItems();
        sortMonsters();
        sortSpells();
        rebuildTags();
    }

    public void sortItems () {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item first, Item last) {
                return first.name.compareToIgnoreCase(last.name);
            }
        });
    }

    public void sortMonsters() {
        Collections.sort(monsters, new Comparator<Monster>() {
            @Override
            public int compare(Monster first, Monster last) {
                return first.name.compareToIgnoreCase(last.name);
            }
        });
    }

    /**
     * Two passes: Collections.sort is stable, so sorting by name and then by level leaves spells
     * grouped by level with names in case-insensitive order inside each level. Swapping the passes
     * would lose the level grouping.
     */
    public void sortSpells() {
        Collections.sort(spells, new Comparator<Spell>() {
            @Override
            public int compare(Spell first, Spell last) {
                return first.name.compareToIgnoreCase(last.name);
            }
        });

        Collections.sort(spells, new Comparator<Spell>() {
            @Override
            public int compare(Spell first, Spell last) {
                return first.level.compareTo(last.level);
            }
        });
    }


    /**
     * true writes everything before returning; false posts saveData to the main looper so it runs
     * after the current main-thread work, and the image step is then deferred once more.
     */
    public void saveAll(boolean synchronous) {
        if (synchronous) {
            saveData(true);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Save the entire data set after the current step, on the main thread that changes it.
                    saveData(false);
                }
            });
        }
    }

    // Writes everything out now, before returning
    public void commit() {
        saveAll(true);
    }

    /**
     * A null campaign still triggers a full save.
     */
    public void saveCampaign(Campaign campaign, boolean synchronous) {
        // Ensure the campaign will be saved.
        if (campaign != null) {
            campaign.imported = true;
        }
        saveAll(synchronous);
    }

    /**
     * Writes each campaign flagged imported to saveCampaign<uid>.xml wrapped in a data element.
     * The flag is cleared only after a successful write, so a failed campaign is retried at the
     * next save. Campaigns not flagged keep their existing file.
     */
    public void saveCampaignFiles() {
        for (Campaign campy : campaigns) {
            if (campy.uid == 0) {
                campy.uid = nextUid();
                campy.imported = true;
            }
            if (campy.imported) {
                try {
                    String xml = campy.toXml();
                    // MODE_PRIVATE replaces any existing file of that name.
                    FileOutputStream outputStream = AppManager.getAppContext().openFileOutput("saveCampaign" + campy.uid.toString() + ".xml", Context.MODE_PRIVATE);

                    StringBuilder finalFile = new StringBuilder();
                    finalFile.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    finalFile.append("<data>\n");
                    finalFile.append(xml);
                    finalFile.append("</data>");
                    // getBytes uses the platform default charset, which on Android is UTF-8,
                    // matching the declared encoding.
                    outputStream.write(finalFile.toString().getBytes());
                    outputStream.close();

                    campy.imported = false;
                } catch (java.lang.OutOfMemoryError err) {
                    err.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The compendium is written in three chunks: items with the header and version, then monsters,
     * then spells with the closing tag. dirty is cleared only after the stream closes, so an error
     * leaves it set for the next save.
     */
    public void saveCompendium() {
        // Save the compendium if it hasn't previously been saved or has been modified.
        if (dirty) {
            try {
                FileOutputStream outputStream = AppManager.getAppContext().openFileOutput("saveCompendium.xml", Context.MODE_PRIVATE);
                StringBuilder finalFile = new StringBuilder();
                finalFile.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                finalFile.append("<data>\n");
                finalFile.append("<version>");
                finalFile.append(DataStore.getVersion());
                finalFile.append("</version>");

                for (Item item : items) {
                    finalFile.append(item.toSaveXml());
                }
                outputStream.write(finalFile.toString().getBytes());

                StringBuilder sb = new StringBuilder();
                for (Monster monster : monsters) {
                    sb.append(monster.toMonsterXml());
                }
                outputStream.write(sb.toString().getBytes());

                sb = new StringBuilder();
                for (Spell spell : spells) {
                    sb.append(spell.toXmlFull());
                }
                sb.append("</data>");
                outputStream.write(sb.toString().getBytes());
                outputStream.close();
                dirty = false;
            } catch (java.lang.OutOfMemoryError err) {
                err.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Order matters: assignIds runs first so the uid counter written to the index already covers
     * any new ids. The index, campaign files and compendium follow; an exception while writing the
     * index skips every later step.
     */
    public void saveData(boolean blocking) {
        try {

            // Make sure all the data that needs to be saved has an associated UID.
            assignIds();

            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<data>\n");

            sb.append("<version>");
            sb.append(DataStore.getVersion());
            sb.append("</version>");

            sb.append("<uid>");
            sb.append(DataStore.uidCounter);
            sb.append("</uid>");

            // Add campaign file list.
            for (Campaign campy : campaigns) {
                // Only uids go into the index; loadCampaigns reads each campaign's content from
                // its own file.
                sb.append("<campaign>" + "<uid>" + campy.uid + "</uid>" + "</campaign>");
            }

            sb.append("</data>");

            FileOutputStream outputStream = AppManager.getAppContext().openFileOutput("saveData.xml", Context.MODE_PRIVATE);
            outputStream.write(sb.toString().getBytes());
            outputStream.close();

            saveCampaignFiles();
            saveCompendium();

            // Images are saved last, after the current step unless blocking.
            if (blocking) {
                saveImages();
                deleteUnusedFiles();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Save the images on the main thread that changes the pictures.
                        saveImages();
                        deleteUnusedFiles();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes each picture marked cacheable to saveImage<id>.png, once per id, then frees bitmaps
     * that are stored and not flagged loaded. getTokens lists campaign images first, so when ids
     * repeat the campaign's copy is the one written.
     */
    public void saveImages() {
        Context context = AppManager.getAppContext();
        List<Picture> allTokens = getTokens();

        // Keep only the first picture for each id.
        ArrayList<Picture> uniqueTokens = new ArrayList<>();
        for (Picture token : allTokens) {
            boolean unique = true;
            for (Picture other : uniqueTokens) {
                if (token.imageId.equals(other.imageId)) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                uniqueTokens.add(token);
            }
        }

        String error = "";
        for (Picture token : uniqueTokens) {
            if (token.bitmap != null) {
                if (token.cacheable) {
                    try {
                        FileOutputStream outputStream = context.openFileOutput("saveImage" + token.imageId.toString() + ".png", Context.MODE_PRIVATE);
                        // PNG is lossless, so the quality argument 100 does not change the output.
                        token.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                        // Cleared only on success, so a failed write is retried at the next save.
                        token.cacheable = false;
                    } catch (java.lang.OutOfMemoryError err) {
                        err.printStackTrace();
                        error = "Unable to save image (out of memory)";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        error = "Unable to save image";
                    }
                }
                // Example: a stored portrait whose loaded flag is false is recycled here to free
                // memory.
                if (!token.cacheable && !token.loaded) {
                    token.recycle();
                }
            }
        }

        if (!error.isEmpty() && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
        // Drops pool entries left with neither bitmap nor thumbnail.
        pruneTokens();
    }

    /**
     * Scans the private files directory and deletes saveImage<id>.png files whose id no picture
     * from getTokens uses. Pictures held only in the tokens pool do not count as in use here.
     */
    public void deleteUnusedFiles() {
        Context context = AppManager.getAppContext();
        File[] files = context.getFilesDir().listFiles();

        // All images currently in use.
        List<Picture> allTokens = getTokens();

        for (File file : files) {
            String name = file.getName();
            if (name.contains("saveCampaign")) {
                name = name.replace("saveCampaign", "");
                name = name.replace(".xml", "");
                int campid = -1;
                campid = UiUtils.parseIntOr(name, -1);
                if (campid >= 0) {
                    // Campaign files are looked up but never deleted.
                    for (Campaign campy : campaigns) {
                        if (campy.uid == campid) {
                            break;
                        }
                    }
                }
            } else if (name.contains("saveImage")) {
                name = name.replace("saveImage", "");
                // Example: saveImage1234.png becomes "1234", which is matched against each
                // picture's imageId.
                name = name.replace(".png", "");
                int imageId = -1;
                imageId = UiUtils.parseIntOr(name, -1);
                if (imageId >= 0) {
                    boolean found = false;
                    for (Picture p : allTokens) {
                        if (p.imageId == imageId) {
                            found = true;
                            break;
                        }
                    }

                    // Delete image files no longer used by any picture.
                    if (!found) {
                        Log.d("FILES", "DELETE" + file.getName());
                        file.delete();
                    }
                }
            }
        }
    }


    /**
     * Returns the first adventure with that uid across all campaigns, or null.
     */
    public Adventure findAdventure(int id) {
        for (Campaign campy : campaigns) {
            for (Adventure adv : campy.adventures) {
                if (adv.uid == id) {
                    return adv;
                }
            }
        }
        return null;
    }

    public Campaign findCampaign(int id) {
        for (Campaign campy : campaigns) {
            if (campy.uid == id) {
                return campy;
            }
        }
        return null;
    }

    /**
     * Searches allEncounters of each campaign; the first match wins, null when none.
     */
    public Encounter findEncounter(int id) {
        for (Campaign campy : campaigns) {
            for (Encounter encounter : campy.allEncounters()) {
                if (encounter.uid == id) {
                    return encounter;
                }
            }
        }
        return null;
    }

    /**
     * Only the shared pool is searched; id 0, which assignIds treats as unassigned, returns null
     * at once.
     */
    public Picture findToken(int id) {
        if (id != 0) {
            for (Picture token : tokens) {
                if (token.imageId == id) {
                    return token;
                }
            }
        }
        return null;
    }

    /**
     * Get a list of item entries in the global data set for display.
     *
     * @return the items in the given category
     */
    public ArrayList<Item> filterItems(Item.Category category) {
        // BOOKMARK and ALL are handled directly, and other categories decide membership through
        // includesType. The result is a new list holding the same Item objects.
        ArrayList<Item> active = new ArrayList<>();

        if (category == Item.Category.BOOKMARK) {
            for (Item item : items) {
                if (item.bookmarked) {
                    active.add(item);
                }
            }
        } else if (category == Item.Category.ALL) {
            active.addAll(this.items);
        } else {
            for (Item item : items) {
                    if (category.includesType(item.type)) {
                        active.add(item);
                    }
            }
        }

        return active;
    }

    /**
     * Collects the pictures that get saved: campaign images first, then item images and monster
     * portraits that have data. saveImages, deleteUnusedFiles, assignIds, isIdTaken and
     * markItemsSaved all work from this list, not from tokens.
     */
    public List<Picture> getTokens() {
        List<Picture> allTokens = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            allTokens.addAll(campaign.allImages());
        }
        for (Item item : items) {
            if (item.image.hasData()) {
                allTokens.add(item.image);
            }
        }
        for (Monster monster : monsters) {
            if (monster.portrait.hasData()) {
                allTokens.add(monster.portrait);
            }
        }
        return allTokens;
    }

    /**
     * Matches on hashCode, so callers must pass the value of item.hashCode() rather than a stored
     * id.
     */
    public Item findItem(int uid) {
        for (Item item : items) {
            if (item.hashCode() == uid) {
                return item;
            }
        }
        return null;
    }

    /**
     * Ids of 0 or below never match and return null.
     */
    public Monster findMonster(int uid) {
        Monster result = null;
        if (uid > 0) {
            for (Monster monster : monsters) {
                if (monster.uniqueId == uid) {
                    result = monster;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Compares lower-cased names, so "Goblin" finds "goblin"; the first match in sorted order
     * wins.
     */
    public Monster findMonsterByName(String name) {
        String locname = name.toLowerCase();
        for (Monster monster : monsters) {
            if (monster.name.toLowerCase().equals(locname)) {
                return monster;
            }
        }
        return null;
    }

    /**
     * Like findItem, this matches on hashCode.
     */
    public Spell findSpell(int uid) {
        Spell spell = null;
        for (Spell s : spells) {
            if (s.hashCode() == uid) {
                spell = s;
                break;
            }
        }

        return spell;
    }

    /**
     * Case-insensitive like findMonsterByName; the first match in level-then-name order wins.
     */
    public Spell findSpellByName(String name) {
        String locname = name.toLowerCase();
        Spell spell = null;
        for (Spell s : spells) {
            if (s.name.toLowerCase().equals(locname)) {
                spell = s;
                break;
            }
        }

        return spell;
    }

    /**
     * Pictures that already have ids have their PNG on disk after a load, so clearing cacheable
     * stops saveImages rewriting them. Pictures with id 0 are left for assignIds, which flags them
     * when it gives them an id.
     */
    public void markItemsSaved() {
        List<Picture> allTokens = getTokens();
        for(Picture token : allTokens) {
            if (token.imageId != 0) {
                token.cacheable = false;
            }
        }
    }

    /**
     * Empties the compendium lists and tags; campaigns, the picture pool and recent monsters stay.
     */
    public void clearAll() {
        items.clear();
        monsters.clear();
        spells.clear();
        tags.clear();
    }

    /**
     * Unlike mergeDefaults, this drops every current compendium entry, bookmarks included, before
     * loading the bundled ones; dirty makes the next save write them.
     */
    public void loadDefaults() {
        clearAll();

        XmlImporter data = loadDefaultData();
        items.addAll(data.items);
        monsters.addAll(data.monsters);
        spells.addAll(data.spells);
        sortAll();

        dirty = true;
    }

    // Clear the loaded flag on the images of all items and monsters.
    public void clearAllFlags() {
        for (Item item : items) {
            // saveImages recycles only bitmaps whose loaded flag is false, so clearing it here
            // lets stored images be freed.
            item.image.loaded = false;
        }

        for (Monster monster: monsters) {
            monster.portrait.loaded = false;
        }
    }

    /**
     * Migrates stored data once: version 0 resets the compendium to defaults, and versions 1 to 31
     * queue the recharges tip. Either way the version becomes 32, so a later call skips this
     * block. Example: version 20 queues the tip and becomes 32. Each campaign then applies its own
     * minimum-version update.
     */
    public void refreshRecharges() {
        if (version < 32) {
            if (version == 0) {
                resetToDefault();
            } else if (version < 32) {
                AppManager.getInstance().enqueueTip(AppManager.Tip.RECHARGES);
            }
            version = 32;
        }
        for (Campaign campy : campaigns) {
            campy.ensureMinVersion();
        }
    }

    // Look for matches to an imported sub-tree being brought into the global tree.
    public boolean hasDuplicateContent(XmlImporter data, Campaign template) {
        // With both a target and an imported campaign, only campaign overlap is checked. Otherwise
        // names must match exactly, including case, and an empty imported name never counts.
        if (data.campaign != null && template != null) {
            return template.overlaps(data.campaign);
        }
        for (Item item : data.items) {
            for (Item test : items) {
                if (!item.name.isEmpty() && item.name.equals(test.name)) {
                    return true;
                }
            }
        }
        for (Monster monster : data.monsters) {
            for (Monster test : monsters) {
                if (!monster.name.isEmpty() && monster.name.equals(test.name)) {
                    return true;
                }
            }
        }
        for (Spell spell : data.spells) {
            for (Spell test : spells) {
                if (!spell.name.isEmpty() && spell.name.equals(test.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds a picture to the pool unless one with the same id is already there. In that case the
     * existing entry only takes a missing bitmap or thumbnail and the new object is dropped.
     * Pictures with id 0 are not added.
     */
    public void addToken(Picture icon) {
        if (icon.imageId != 0) {
            Picture match = null;
            for (Picture candidate : tokens) {
                if (candidate.imageId.equals(icon.imageId)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                tokens.add(icon);
            } else {
                if (match.bitmap == null && icon.bitmap != null) {
                    match.bitmap = icon.bitmap;
                }
                if (match.thumbnail == null && icon.thumbnail != null) {
                    match.thumbnail = icon.thumbnail;
                }
            }
        }
    }

    /**
     * Keeps the most recent first and skips monsters already present without moving them forward.
     * Example: with 24 entries an add makes 25 and the last is removed, so the list never holds
     * more than 24.
     */
    public void addRecentMonster(Monster monster) {
        if (!recentMonsters.contains(monster)) {
            recentMonsters.add(0, monster);
            if (recentMonsters.size() >= 25) {
                recentMonsters.remove(recentMonsters.size() - 1);
            }
        }
    }

    /**
     * Candidates are gathered first because removing during the loop would throw
     * ConcurrentModificationException.
     */
    public void pruneTokens() {
        ArrayList<Picture> deleteCandidates = new ArrayList<>();
        for (Picture token : this.tokens) {
            if ((token.bitmap == null && token.thumbnail == null)) {
                deleteCandidates.add(token);
            }
        }
        if (deleteCandidates.size() > 0) {
            tokens.removeAll(deleteCandidates);
        }
    }

    /**
     * Parses one or more Uris on a background thread into its own XmlImporter, then on the main
     * thread merges directly or asks how to treat duplicates. A target campaign selects campaign
     * parsing; otherwise the files are read as compendium data. Touch is blocked and a spinner
     * shown from onPreExecute until onPostExecute finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<Uri, Void, Boolean> {
        private Context context = null;
        private Runnable callback = null;
        private Campaign campaign = null;

        /**
         * Accumulates the content of every parsed Uri and is read only in onPostExecute.
         */
        private XmlImporter data = new XmlImporter();
        /**
         * Created only when context is an Activity; onPostExecute removes it from the same content
         * view.
         */
        private ProgressBar progress = null;

        ImportTask (Context context, final Runnable callback) {
            this(context, callback, null);
        }

        ImportTask (Context context, final Runnable callback, Campaign campaign) {
            this.context = context;
            this.callback = callback;
            this.campaign = campaign;
        }

        @Override
        protected Boolean doInBackground(Uri... externalUri) {
            boolean result = false;

            // Stops at the first failure; with no Uris the result stays false.
            for (Uri uri : externalUri) {
                if (campaign != null) {
                    result = data.importCampaign(uri);
                } else {
                    result = data.importCompendium(uri);
                }

                if (!result) {
                    break; // out of the loop
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    // With a target campaign and a parsed campaign this compares campaigns;
                    // otherwise it compares compendium names.
                    boolean confirm = hasDuplicateContent(data, campaign);
                    if (campaign != null && data.campaign != null) {
                        if (!confirm) {
                            campaign.importCampaign(context, data.campaign, false, callback);
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle("Import Campaign")
                                    .setMessage("Duplicate campaign content exist. Would you like to overwrite the existing content?")
                                    .setPositiveButton("Keep Existing", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Keep Existing passes false and Overwrite passes true
                                            // as importCampaign's third argument.
                                            campaign.importCampaign(context, data.campaign, false, callback);
                                        }
                                    })
                                    .setNegativeButton("Overwrite", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            campaign.importCampaign(context, data.campaign, true, callback);
                                        }
                                    })
                                    .setCancelable(false)
                                    .create();
                            dialog.show();
                        }
                    } else {
                        if (!confirm) {
                            importCompendium(context, callback, data);
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle("Import Compendium")
                                    .setMessage("Duplicate compendium entries exist. Would you like to overwrite the existing entries?")
                                    .setPositiveButton("Keep Existing", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Keep Existing appends the imported entries beside
                                            // the existing ones; Overwrite replaces entries with
                                            // matching names.
                                            importCompendium(context, callback, data);
                                        }
                                    })
                                    .setNegativeButton("Overwrite", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mergeOverwrite(context, callback, data);
                                        }
                                    })
                                    .setCancelable(false)
                                    .create();
                            dialog.show();
                        }
                    }
                } else {
                    StringBuilder sb = new StringBuilder();
                    if (data.errorMessage != null && !data.errorMessage.isEmpty()) {
                        String content = data.errorMessage.toLowerCase();
                        // Example: an error text containing "Permission denied" matches after
                        // lower-casing and shows the storage hint instead of the raw message.
                        if (content.contains("permission")) {
                            sb.append("Unable to import file. Please verify in the App Info that the app has permission to access Storage.");
                        } else {
                            sb.append(data.errorMessage);
                        }
                    } else {
                        sb.append("Unable to parse file. Formatting errors found.");
                    }

                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("Import Failed")
                            .setMessage(sb.toString())
                            .setPositiveButton("OK", null)
                            .create();
                    dialog.show();
                }
            } catch (WindowManager.BadTokenException ex) {
                // Thrown when a dialog is shown for an activity whose window is gone; caught so
                // the cleanup below still runs.
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Re-enable touch input and remove the progress bar.
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                // Runs whether or not the import succeeded, undoing the flag set in onPreExecute.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                if (progress != null) {
                    ContentFrameLayout contentView = activity.findViewById(android.R.id.content);
                    contentView.removeView(progress);
                }
            }
        }

        @Override
        protected void onPreExecute() {

            // Block touch input while importing into an activity.
            if (context instanceof Activity) {
                Activity activity = (Activity)context;
                // FLAG_NOT_TOUCHABLE stops the window receiving touches, so the data cannot be
                // changed mid-import.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                // Add progress bar.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;

                progress = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                progress.setLayoutParams(params);
                progress.setIndeterminate(true);
                // Keeps the display on while the spinner is attached.
                progress.setKeepScreenOn(true);
                ContentFrameLayout contentView = activity.findViewById(android.R.id.content);
                contentView.addView(progress);
            }
        }
    }


    /**
     * Copies the tag set and sorts case-sensitively, so uppercase names come first, e.g. "Wizard"
     * before "bard".
     */
    public ArrayList<String> getSortedTags() {
        ArrayList<String> sortTags = new ArrayList<String>(tags);
        Collections.sort(sortTags, new Comparator<String>() {
            @Override
            public int compare(String first, String last) {
                return first.compareTo(last);
            }
        });
        return sortTags;
    }

    /**
     * Compares ignoring case and adds a spell once per matching classList entry, so a spell
     * listing the same class twice appears twice.
     */
    public ArrayList<Spell> findSpellsByTag(String value) {
        ArrayList<Spell> active = new ArrayList<>();
        for (Spell spell : spells) {
            for (String item : spell.classList) {
                if (item.compareToIgnoreCase(value) == 0) {
                    active.add(spell);
                }
            }
        }
        return active;
    }


    /**
     * Reads only the first campaign in the file, gives it fresh ids and the current minimum
     * version, and does not add it to campaigns. Returns null when the Uri cannot be opened,
     * parsing fails or the file holds no campaign.
     */
    public Campaign importCampaign(Uri uri) {
        Campaign result = null;
        try {
            XmlDataLoader data = new XmlDataLoader();
            ContentResolver resolver = AppManager.getAppContext().getContentResolver();
            InputStream stream = resolver.openInputStream(uri);
            if (data.load(stream)) {
                if (data.campaigns.size() > 0) {
                    result = data.campaigns.get(0);
                    if (result != null) {
                        result.reassignIds();
                        result.ensureMinVersion();
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }

        return  result;
    }

    /**
     * A non-null target makes ImportTask parse the Uri as a campaign and merge it into target;
     * with null it behaves like importDataAsync.
     */
    public void importCampaignAsync(Context context, Campaign target, Uri uri, final Runnable callback) {
        new ImportTask(context, callback, target).execute(uri);
    }
}
