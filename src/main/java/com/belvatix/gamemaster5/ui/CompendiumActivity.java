/*
 * Runs the compendium browser for items, creatures and spells: a main menu, filtered lists,
 * bookmarks and a single-entry text page, with actions to add, copy, edit, delete, bookmark,
 * import and share entries. On tablets each navigation swaps fragments inside this one activity,
 * with lists in content_layout and the chosen entry in content_layout_text. On phones each
 * navigation starts a new instance of this class with the page in the "PAGE" extra, and results
 * come back through onActivityResult. The selected entry is held in the static currentEntry field.
 * Editors get their object through static fields on AppManager or on the builder and scaler
 * activities, and onActivityResult uses the request code to decide whether to add, sort, clear and
 * save.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.MonsterTemplate;
import com.belvatix.gamemaster5.model.Source;
import com.belvatix.gamemaster5.model.Spell;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Each instance shows one Page at a time. On phones a stack of instances builds up as the user
 * drills from the main page into lists and entries, and result code 100 travels down that stack to
 * close all of them.
 */
public class CompendiumActivity extends AppCompatActivity
{
    /**
     * The page picks the fragment, the title argument, the options menu and what the floating add
     * button does. BOOKMARKS and every LIST_ value share CompendiumListFragment, which tells them
     * apart by the "PAGE" argument. MAIN and TEXT each get their own fragment and menu.
     */
    public enum Page
    {
        MAIN,
        BOOKMARKS,
        LIST_ITEMS,
        LIST_ARMOR,
        LIST_WEAPONS,
        LIST_GEAR,
        LIST_WONDROUS,
        LIST_WEALTH,
        LIST_SPELLS,
        LIST_MONSTERS,
        LIST_MONSTERS_CR,
        LIST_MONSTERS_TYPE,
        LIST_ENVIRONMENT,
        TEXT
    }

    /**
     * Static so that a phone TEXT instance started by setCurrentEntry can see the entry chosen in
     * its parent, because only the page is passed in the intent. Every instance reads and writes
     * this one field. A null value hides the entry buttons, and on a TEXT content page
     * refreshContent then finishes the activity.
     */
    public static Source currentEntry = null;
    /**
     * Assigned in onCreate and never cleared by onResume or finish, so it refers to the most
     * recently created instance, not necessarily the one on screen.
     */
    private static CompendiumActivity instance = null;

    /**
     * Replaced in onCreate by the "PAGE" extra. On tablets it is changed later by navigateTo and
     * onBackPressed without recreating the activity.
     */
    private Page page = Page.MAIN;
    /**
     * Only read for LIST_ENVIRONMENT pages. openPage and openSpellPage pass ARCTIC just to fill
     * the argument.
     */
    private Monster.Terrain environment = Monster.Terrain.ARCTIC;
    /**
     * An empty string means spells of every class. createFragment and the phone add button read
     * it, so it must be set before either one runs.
     */
    private String spellClass = "";
    /**
     * The main or list pane. It receives refreshContent calls and search queries.
     */
    private Fragment contentFragment = null;
    /**
     * Only assigned on tablets, by setCurrentEntry, where the entry is shown beside the list.
     */
    private Fragment textFragment = null;
    private Toolbar toolbar = null;
    /**
     * Holds the copy, delete, edit and bookmark buttons. Every use is guarded for null because
     * findViewById returns null when the inflated layout has no such view.
     */
    private View contentButtons = null;
    private FloatingActionButton addButton = null;
    private FloatingActionButton copyButton = null;
    private FloatingActionButton deleteButton = null;
    private FloatingActionButton editButton = null;
    private FloatingActionButton bookmarkButton = null;

    /**
     * Every launch made through here carries CREATE=true, including copies, because each of those
     * hands the editor a new object. editEntry builds its own intent without CREATE, so the editor
     * changes the existing object in place. The request code chooses which branch of
     * onActivityResult handles the result.
     */
    private void startEditor(Class<?> activity, int requestCode)
    {
        Intent intent = new Intent(CompendiumActivity.this, activity);
        intent.putExtra("CREATE", true);
        intent.putExtra("COMPENDIUM", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Flips the flag on the shared entry object itself, so every list holding that object sees the
     * change. It marks the database dirty and calls AppManager.resetCampaign. Callers update
     * whichever bookmark icon they show.
     */
    private void toggleBookmark()
    {
        if (currentEntry != null)
        {
            currentEntry.bookmarked = !currentEntry.bookmarked;
            AppManager.getDatabase().dirty = true;
            AppManager.resetCampaign();
        }
    }

    /**
     * Creatures get a three-button dialog offering a plain copy or the creature scaler. Items and
     * spells get a two-button dialog. Both creature paths use request code 7002, so on return
     * onActivityResult adds AppManager.monster to the database if it is non-null, sorts the list
     * and, on phones, leaves the TEXT page.
     */
    private void copyEntry()
    {
        AlertDialog.Builder builder = null;
        if (currentEntry instanceof Monster)
        {
            builder = new AlertDialog.Builder(this)
                    .setMessage("Would you like to copy this creature?")
                    .setPositiveButton("Copy", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            AppManager.getDatabase().dirty = true;
                            // The editor receives a new Monster built from the selected one, so
                            // the original entry stays as it is unless the copy is saved.
                            AppManager.setMonster(new Monster((Monster)currentEntry));
                            startEditor(EditMonsterActivity.class, 7002);
                            // startActivityForResult returns before the editor opens, so this runs
                            // at once. The shared selection now points at the copy rather than the
                            // entry it was made from.
                            currentEntry = AppManager.monster;
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Creature Scaler", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // The scaler takes its input through static fields rather than intent
                            // extras, so both must be set before startEditor launches it.
                            MonsterScalerActivity.currentMonster = new Monster((Monster) currentEntry);
                            MonsterScalerActivity.scalerState = new MonsterTemplate((Monster) currentEntry);
                            startEditor(MonsterScalerActivity.class, 7002);
                            currentEntry = MonsterScalerActivity.currentMonster;
                        }
                    });
        }
        else
        {
            // Only used in the prompt text. If the entry is neither Item nor Spell, the Copy
            // button only marks the database dirty and opens no editor.
            String entryType = "compendium entry";
            if (currentEntry instanceof Item)
            {
                entryType = "item";
            }
            else if (currentEntry instanceof Spell)
            {
                entryType = "spell";
            }

            builder = new AlertDialog.Builder(this)
                    .setMessage("Would you like to copy this " + entryType + "?")
                    .setPositiveButton("Copy", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // The request codes 6002 and 10002 make onActivityResult add
                            // AppManager.item or AppManager.spell as a new entry when the editor
                            // returns RESULT_OK.
                            AppManager.getDatabase().dirty = true;
                            if (currentEntry instanceof Item)
                            {
                                AppManager.setItem(new Item((Item) currentEntry));
                                startEditor(EditItemActivity.class, 6002);
                                currentEntry = AppManager.item;
                            }
                            else if (currentEntry instanceof Spell)
                            {
                                AppManager.setSpell(new Spell((Spell) currentEntry));
                                startEditor(EditSpellActivity.class, 10002);
                                currentEntry = AppManager.spell;
                            }
                        }
                    })
                    .setNegativeButton("Cancel", null);
        }
        // Both branches assign the builder, so it is never null here.
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps a page to a new fragment and packs its arguments. "PAGE" is always set. "TITLE" is set
     * for every page except MAIN and TEXT. "SPELL_CLASS" is added only for LIST_SPELLS and
     * "ENVIRONMENT" only for LIST_ENVIRONMENT. It reads the spellClass and environment fields, not
     * parameters, so callers must assign those fields first.
     */
    private Fragment createFragment(Page page)
    {
        Fragment result = null;
        switch (page)
        {
            case MAIN: result = new CompendiumMainFragment(); break;
            case LIST_ITEMS:
            case LIST_ARMOR:
            case LIST_WEAPONS:
            case LIST_GEAR:
            case LIST_WONDROUS:
            case LIST_WEALTH:
            case LIST_SPELLS:
            case LIST_MONSTERS:
            case LIST_MONSTERS_CR:
            case LIST_MONSTERS_TYPE:
            case LIST_ENVIRONMENT: result = new CompendiumListFragment(); break;
            case BOOKMARKS: result = new CompendiumListFragment(); break;
            case TEXT: result = new CompendiumFragment(); break;
        }

        // Every Page constant has a case above, so for a non-null page the result is never null.
        if (result != null)
        {
            Bundle data = new Bundle();
            data.putSerializable("PAGE", page);
            switch (page)
            {
                case BOOKMARKS: data.putString("TITLE", "Bookmarks"); break;
                case LIST_ITEMS: data.putString("TITLE", "Equipment"); break;
                case LIST_ARMOR: data.putString("TITLE", "Armor and Shields"); break;
                case LIST_WEAPONS: data.putString("TITLE", "Weapons"); break;
                case LIST_GEAR: data.putString("TITLE", "Adventuring Gear"); break;
                case LIST_WONDROUS: data.putString("TITLE", "Wondrous Items"); break;
                case LIST_WEALTH: data.putString("TITLE", "Coins and Gemstones"); break;
                // With spellClass "Cleric" the title is "Cleric Spells". With "" it is just
                // "Spells", and the list receives "" as its class filter.
                case LIST_SPELLS: data.putString("TITLE", spellClass.isEmpty() ? "Spells" : spellClass + " Spells"); data.putString("SPELL_CLASS", spellClass); break;
                case LIST_MONSTERS:
                case LIST_MONSTERS_CR:
                case LIST_MONSTERS_TYPE: data.putString("TITLE", "Bestiary"); break;
                case LIST_ENVIRONMENT:
                    // The title is the terrain's label() followed by " Creatures", and the terrain
                    // value itself goes along for the list to filter on.
                    data.putString("TITLE", environment.label() + " Creatures");
                    data.putSerializable("ENVIRONMENT", environment);
                    break;
            }
            result.setArguments(data);
        }
        return result;
    }

    /**
     * The button roles are swapped: "Keep" is the positive button and "Delete" is the negative
     * one. The entry is put into the matching AppManager holder and then removed from its database
     * list by object. On tablets the list is refreshed and the text pane is cleared. On phones
     * onBackPressed finishes this TEXT instance with RESULT_OK, and the parent's onActivityResult
     * then saves and refreshes its list.
     */
    private void deleteEntry()
    {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete this compendium entry?")
                .setPositiveButton("Keep", null)
                .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        DataStore db = AppManager.getDatabase();
                        if (currentEntry instanceof Item)
                        {
                            AppManager.setItem((Item) currentEntry);
                            db.items.remove(currentEntry);
                        }
                        else if (currentEntry instanceof Monster)
                        {
                            AppManager.setMonster((Monster) currentEntry);
                            db.monsters.remove(currentEntry);
                        }
                        else if (currentEntry instanceof Spell)
                        {
                            AppManager.setSpell((Spell) currentEntry);
                            db.spells.remove(currentEntry);
                        }

                        AppManager.getDatabase().dirty = true;
                        // Runs for every entry type, after the database is marked dirty.
                        AppManager.resetCampaign();
                        if (AppManager.isTablet())
                        {
                            refreshContent();
                            // Passing null rebuilds the text pane with no entry, and through
                            // contentButtons hides the entry buttons.
                            setCurrentEntry(null);
                        }
                        else
                        {
                            onBackPressed();
                        }
                    }
                }).create();
        alert.show();
    }

    /**
     * Opens the editor on the selected object itself, without CREATE. The request codes 6001, 7001
     * and 10001 only make onActivityResult re-sort the list and clear the holder, and never add,
     * because the object is already in its list. Entries of any other type return before anything
     * launches, although the database has already been marked dirty.
     */
    private void editEntry()
    {
        if (currentEntry != null)
        {
            AppManager.getDatabase().dirty = true;
            Intent intent = null;
            int requestCode;
            if (currentEntry instanceof Item)
            {
                AppManager.setItem((Item) currentEntry);
                intent = new Intent(CompendiumActivity.this, EditItemActivity.class);
                requestCode = 6001;
                intent.putExtra("COMPENDIUM", true);
            }
            else if (currentEntry instanceof Monster)
            {
                AppManager.setMonster((Monster)currentEntry);
                intent = new Intent(CompendiumActivity.this, EditMonsterActivity.class);
                requestCode = 7001;
                intent.putExtra("COMPENDIUM", true);
            }
            else if (currentEntry instanceof Spell)
            {
                AppManager.setSpell((Spell) currentEntry);
                intent = new Intent(CompendiumActivity.this, EditSpellActivity.class);
                requestCode = 10001;
                intent.putExtra("COMPENDIUM", true);
            }
            else
            {
                return;
            }
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns the most recently created instance, or null before the first onCreate.
     */
    public static CompendiumActivity getInstance()
    {
        return instance;
    }

    private void importFile()
    {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Import")
                .setMessage("You can add content to your compendium by importing a compendium file. View the tutorial for information on how to create a file yourself.")
                .setPositiveButton("Import", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                        chooseFile.setType("*/*");
                        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                        try
                        {
                            startActivityForResult(
                                    Intent.createChooser(chooseFile, "Select a File to Import"),
                                    2000);
                        }
                        catch (android.content.ActivityNotFoundException ex)
                        {
                            ex.printStackTrace();
                            Log.e("IMPORT", ex.toString());
                        }
                    }
                })
                .setNeutralButton("View Tutorial", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent help = new Intent(CompendiumActivity.this, WebActivity.class);
                        help.putExtra("PAGE", "tutorial_import");
                        startActivity(help);
                    }
                })
                .create();
        alert.show();
    }

    /**
     * Writes the whole database as one XML document, with creatures first, then items, then
     * spells, each element coming from the model's own XML method. The file goes under the cache
     * directory and is handed to other apps through a FileProvider content URI. Any failure,
     * including I/O or provider configuration errors, is caught and logged, and no message is
     * shown to the user.
     */
    private void shareCompendium()
    {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Share")
                .setMessage("You can create a file that can be imported into a Game Master or Fight Club 5th Edition Compendium. Do you want to share your compendium?")
                .setPositiveButton("Share", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        try
                        {
                            DataStore db = AppManager.getDatabase();
                            StringBuilder sb = new StringBuilder();
                            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                            // The root element carries version "5", and every entry is appended
                            // inside it with no separators.
                            sb.append("<compendium version=\"5\">");
                            for (Monster monster : db.monsters)
                            {
                                sb.append(monster.toStatBlockXml());
                            }
                            for (Item item : db.items)
                            {
                                sb.append(item.toXml());
                            }
                            for (Spell spell : db.spells)
                            {
                                sb.append(spell.toXml());
                            }
                            sb.append("</compendium>");

                            // Write the XML to a cache file and get a content URI for it
                            Uri fileUri = null;
                            // The cache subdirectory "xml" has to be among the paths configured
                            // for the FileProvider authority used below, otherwise getUriForFile
                            // throws IllegalArgumentException and the catch block logs it.
                            File xmlDir = new File(getCacheDir(), "xml");
                            if (!xmlDir.exists())
                            {
                                xmlDir.mkdirs();
                            }
                            // The file name is fixed, so each share overwrites the file from the
                            // previous one.
                            File newFile = new File(xmlDir, "GM5 Compendium.xml");
                            FileWriter fw = new FileWriter(newFile.getAbsoluteFile());
                            BufferedWriter bw = new BufferedWriter(fw);
                            bw.write(sb.toString());
                            // The writer must be closed before the URI is shared, so that buffered
                            // text is flushed to the file the receiving app will read.
                            bw.close();
                            fileUri = FileProvider.getUriForFile(CompendiumActivity.this.getApplicationContext(), getResources().getString(R.string.file_provider), newFile);

                            // Construct a ShareIntent with link to the file
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // Grants the receiving app temporary read access to the content URI.
                            // setFlags replaces any flags set earlier on the intent.
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Game Master 5th Edition Compendium");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Import the attached into Game Master 5th Edition by pressing the import button in the Compendium.");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            shareIntent.setDataAndType(fileUri, "text/*");
                            // Launch sharing dialog for the file
                            startActivity(Intent.createChooser(shareIntent, "Send file to..."));
                            // deleteOnExit only deletes the file if the VM shuts down normally.
                            // The file is left in place when the chooser opens, because the
                            // receiving app reads it later.
                            newFile.deleteOnExit();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            Log.e("SAVE EXCEPTION", String.valueOf(ex.getMessage()));
                        }
                    }
                })
                .create();
        alert.show();
    }

    /**
     * The file name and share subject come from the entry's name, and for creatures from
     * displayNameWithLabel(). When no entry is selected, the type is not handled or the name is
     * empty, no dialog is shown. A spell named "Fireball" is written to cache/xml/Fireball.xml and
     * shared with the subject "Fireball".
     */
    private void shareEntry()
    {
        // Final so the dialog's click listener can capture it.
        final String fileName;
        if (CompendiumActivity.currentEntry instanceof Item)
        {
            fileName = ((Item)CompendiumActivity.currentEntry).name;
        }
        else if (CompendiumActivity.currentEntry instanceof Monster)
        {
            fileName = ((Monster)CompendiumActivity.currentEntry).displayNameWithLabel();
        }
        else if (CompendiumActivity.currentEntry instanceof Spell)
        {
            fileName = ((Spell)CompendiumActivity.currentEntry).name;
        }
        else
        {
            fileName = "";
        }

        if (!fileName.isEmpty())
        {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setTitle("Share")
                    .setMessage("You can create a file that can be imported into a Game Master or Fight Club 5th Edition Compendium. Do you want to share this compendium entry?")
                    .setPositiveButton("Share", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            try
                            {
                                StringBuilder sb = new StringBuilder();
                                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                                // Same wrapper as the full compendium export, holding just the one
                                // entry, so the same import path can read either kind of file.
                                sb.append("<compendium version=\"5\">");
                                String entry = "";
                                // Checks the shared static again at click time, so the XML comes
                                // from whatever entry is current when Share is tapped.
                                if (CompendiumActivity.currentEntry instanceof Item)
                                {
                                    entry = ((Item)CompendiumActivity.currentEntry).toXml();
                                    sb.append(entry);
                                }
                                else if (CompendiumActivity.currentEntry instanceof Monster)
                                {
                                    entry = ((Monster)CompendiumActivity.currentEntry).toStatBlockXml();
                                    sb.append(entry);
                                }
                                else if (CompendiumActivity.currentEntry instanceof Spell)
                                {
                                    entry = ((Spell)CompendiumActivity.currentEntry).toXml();
                                    sb.append(entry);
                                }
                                sb.append("</compendium>");

                                // Write the XML to a cache file and get a content URI for it
                                Uri fileUri = null;
                                File xmlDir = new File(getCacheDir(), "xml");
                                if (!xmlDir.exists())
                                {
                                    xmlDir.mkdirs();
                                }
                                File newFile = new File(xmlDir, fileName + ".xml");
                                FileWriter fw = new FileWriter(newFile.getAbsoluteFile());
                                BufferedWriter bw = new BufferedWriter(fw);
                                bw.write(sb.toString());
                                bw.close();
                                fileUri = FileProvider.getUriForFile(CompendiumActivity.this.getApplicationContext(), getResources().getString(R.string.file_provider), newFile);

                                // Construct a ShareIntent with link to the file
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Import the attached into Game Master 5th Edition by pressing the import button in the Compendium.");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                shareIntent.setDataAndType(fileUri, "text/*");
                                // Launch sharing dialog for the file
                                startActivity(Intent.createChooser(shareIntent, "Send file to..."));
                                newFile.deleteOnExit();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                Log.e("SAVE EXCEPTION", String.valueOf(ex.getMessage()));
                            }
                        }
                    })
                    .create();
            alert.show();
        }
    }

    /**
     * Refreshes each pane according to its fragment type. The main fragment reloads its spell
     * class list, a list fragment reloads its rows and an entry fragment rebinds from
     * currentEntry. It is called after edits, imports, deletes and onResume.
     */
    public void refreshContent()
    {
        if (contentFragment != null)
        {
            if (contentFragment instanceof CompendiumMainFragment)
            {
                ((CompendiumMainFragment)contentFragment).populateSpellClasses();
            }
            else if (contentFragment instanceof CompendiumListFragment)
            {
                ((CompendiumListFragment)contentFragment).refreshList();
            }
            else if (contentFragment instanceof CompendiumFragment)
            {
                // On a phone TEXT page nothing is left to show, for example after the entry was
                // deleted elsewhere, so the page closes. RESULT_CANCELED makes the parent's
                // onActivityResult skip its add, sort and save steps.
                if (currentEntry == null)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                ((CompendiumFragment) contentFragment).bindContent();
            }
        }
        // Only set on tablets. It has no null-entry check, so the text pane simply rebinds even
        // when no entry is selected.
        if (textFragment != null)
        {
            if (textFragment instanceof CompendiumMainFragment)
            {
                ((CompendiumMainFragment)textFragment).populateSpellClasses();
            }
            else if (textFragment instanceof CompendiumListFragment)
            {
                ((CompendiumListFragment)textFragment).refreshList();
            }
            else if (textFragment instanceof CompendiumFragment)
            {
                ((CompendiumFragment)textFragment).bindContent();
            }
        }
        if (contentButtons != null)
        {
            // INVISIBLE rather than GONE, so the hidden buttons still take up their space in the
            // layout.
            contentButtons.setVisibility(currentEntry == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Shows the filled icon when the entry is bookmarked and the outlined one otherwise. It does
     * nothing if either argument is null.
     */
    public void updateBookmarkIcon(MenuItem item, Source entry)
    {
        if ((item != null) && (entry != null))
        {
            item.setIcon(getResources().getDrawable(entry.bookmarked ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp));
        }
    }

    /**
     * The entry is always stored in the static first, because on phones the new TEXT instance
     * reads it from there and the intent carries only the page. On tablets a new
     * CompendiumFragment replaces the text pane on every call, even for null, and the entry
     * buttons are shown or hidden to match. On phones request code 1001 returns through
     * onActivityResult, which saves and refreshes when the child ends with RESULT_OK.
     */
    public void setCurrentEntry(Source entry)
    {
        CompendiumActivity.currentEntry = entry;
        if (AppManager.isTablet())
        {
            textFragment = createFragment(Page.TEXT);
            if (textFragment != null)
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout_text, textFragment);
                transaction.commit();
                if (contentButtons != null)
                {
                    contentButtons.setVisibility(entry != null ? View.VISIBLE : View.INVISIBLE);
                    if (entry != null)
                    {
                        // The floating bookmark button is refreshed here because it is not part of
                        // the options menu that updateBookmarkIcon handles.
                        bookmarkButton.setImageResource(entry.bookmarked ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp);
                    }
                }
            }
        }
        else
        {
            Intent compendiumIntent = new Intent(CompendiumActivity.this, CompendiumActivity.class);
            compendiumIntent.putExtra("PAGE", Page.TEXT);
            startActivityForResult(compendiumIntent, 1001);
        }
    }

    /**
     * openPage and openSpellPage pass ARCTIC only because navigateTo needs a terrain.
     * createFragment reads the terrain only for LIST_ENVIRONMENT.
     */
    public void openPage(Page page)
    {
        navigateTo(page, "", Monster.Terrain.ARCTIC);
    }

    public void openEnvironmentPage(Page page, Monster.Terrain environment)
    {
        navigateTo(page, "", environment);
    }

    public void openSpellPage(Page page, String spellClass)
    {
        navigateTo(page, spellClass, Monster.Terrain.ARCTIC);
    }

    /**
     * On tablets the fields are assigned before createFragment, since that method reads them, and
     * the main pane is replaced in place. invalidateOptionsMenu makes onCreateOptionsMenu run
     * again so the menu matches the new page. On phones a new instance receives all three values
     * as extras and reports back under request code 1000.
     */
    public void navigateTo(Page page, String spellClass, Monster.Terrain environment)
    {
        if (AppManager.isTablet())
        {
            this.page = page;
            this.spellClass = spellClass;
            this.environment = environment;
            contentFragment = createFragment(page);
            if (contentFragment != null)
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, contentFragment);
                transaction.commit();
                invalidateOptionsMenu();
            }
        }
        else
        {
            Intent compendiumIntent = new Intent(CompendiumActivity.this, CompendiumActivity.class);
            compendiumIntent.putExtra("PAGE", page);
            compendiumIntent.putExtra("SPELL_CLASS", spellClass);
            compendiumIntent.putExtra("ENVIRONMENT", environment);
            startActivityForResult(compendiumIntent, 1000);
        }
    }

    /**
     * Request codes: 2000 import, 6000/7000/10000 a new item, creature or spell, 6001/7001/10001
     * an edit, 6002/7002/10002 a copy, and 1000/1001 a child compendium page. Only the new and
     * copy codes add the AppManager holder's object to its list, because edits change an object
     * already there. Every item, creature or spell code then sorts its list and clears the holder.
     * Spell codes also rebuild tags. Every RESULT_OK ends by marking the database dirty, saving
     * with saveAll(true) and refreshing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        if (resultCode == RESULT_OK)
        {
            DataStore database = AppManager.getDatabase();
            if (requestCode == 2000)
            {
                // The import runs asynchronously, so the list is refreshed again in the callback
                // once the imported data is in place. The refresh at the end of this method runs
                // before the import has finished.
                database.importDataAsync(CompendiumActivity.this, intent.getData(), new Runnable() {
                    @Override
                    public void run() {
                        refreshContent();
                    }
                });
            }
            else if ((requestCode == 6000) || (requestCode == 6002))
            {
                // A null holder means the editor left nothing to add, and the list is then only
                // sorted below.
                if (AppManager.item != null)
                {
                    database.items.add(AppManager.item);
                }
            }
            else if ((requestCode == 7000) || (requestCode == 7002))
            {
                if (AppManager.monster != null)
                {
                    database.monsters.add(AppManager.monster);
                }
            }
            else if ((requestCode == 10000) || (requestCode == 10002))
            {
                if (AppManager.spell != null)
                {
                    database.spells.add(AppManager.spell);
                }
            }
            switch (requestCode)
            {
                case 6000:
                case 6001:
                case 6002:
                    // Sorting comes after the add above, so a new or copied entry takes its sorted
                    // place, and an edited entry whose name changed is moved as well.
                    database.sortItems();
                    // Clearing the holder stops a later result from adding the same object a
                    // second time.
                    AppManager.setItem(null);
                    break;
                case 7000:
                case 7001:
                case 7002:
                    database.sortMonsters();
                    AppManager.setMonster(null);
                    break;
                case 10000:
                case 10001:
                case 10002:
                    database.sortSpells();
                    AppManager.setSpell(null);
                    break;
            }
            switch (requestCode)
            {
                case 10000:
                case 10001:
                case 10002:
                    // Only spell results rebuild tags, because only spells carry the data the tags
                    // are built from. Deleting every spell likewise clears the tags.
                    database.rebuildTags();
                    break;
            }
            // A copy is started from an entry page. On phones, onBackPressed closes that TEXT
            // instance, which had been showing the source entry, and returns to the list. On
            // tablets the panes are refreshed in place.
            if ((requestCode == 6002) || (requestCode == 7002) || (requestCode == 10002))
            {
                if (AppManager.isTablet())
                {
                    refreshContent();
                }
                else
                {
                    onBackPressed();
                }
            }
            AppManager.getDatabase().dirty = true;
            AppManager.getDatabase().saveAll(true);
            refreshContent();
        }
        else if (resultCode != RESULT_CANCELED)
        {
            // Result code 100 comes from a long press of back in a child instance. Passing it on
            // with finish() closes every stacked compendium instance, one after another.
            if (resultCode == 100)
            {
                setResult(100);
                finish();
            }
        }
    }

    /**
     * On tablets, leaving any page other than MAIN switches the main pane back to MAIN and stays
     * in the activity, and spellClass is cleared. Otherwise the database flags are cleared and
     * saved with saveAll(false), and the activity finishes with RESULT_OK, so a parent compendium
     * instance saves again and refreshes its list in onActivityResult.
     */
    @Override
    public void onBackPressed()
    {
        if (AppManager.isTablet() && (page != Page.MAIN))
        {
            page = Page.MAIN;
            spellClass = "";
            contentFragment = createFragment(page);
            if (contentFragment != null)
            {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, contentFragment);
                transaction.commit();
                invalidateOptionsMenu();
            }
        }
        else
        {
            AppManager.getDatabase().clearAllFlags();
            AppManager.getDatabase().saveAll(false);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme must be set before super.onCreate and setContentView, otherwise the inflated
        // views do not pick up the dark or light style.
        setTheme(AppManager.getOption(AppManager.Option.DARK_MODE) ? R.style.MainTheme_Dark : R.style.MainTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compendium);
        CompendiumActivity.instance = this;
        AppManager.getDatabase();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Compendium");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Adds top padding to the toolbar for the status bar area, using the AppManager helper.
        AppManager.applyStatusBarPadding(this, toolbar);

        // navigateTo always sends all three extras. setCurrentEntry sends only "PAGE", so a TEXT
        // instance has null spellClass and environment, which its fragment never reads.
        page = (Page)getIntent().getSerializableExtra("PAGE");
        spellClass = getIntent().getStringExtra("SPELL_CLASS");
        environment = (Monster.Terrain)getIntent().getSerializableExtra("ENVIRONMENT");
        contentFragment = createFragment(page);
        if (contentFragment != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, contentFragment);
            transaction.commit();
        }

        addButton = findViewById(R.id.button_add);
        copyButton = findViewById(R.id.button_copy);
        deleteButton = findViewById(R.id.button_delete);
        editButton = findViewById(R.id.button_edit);
        bookmarkButton = findViewById(R.id.button_bookmark);
        contentButtons = findViewById(R.id.content_buttons);
        // The same floating button serves three purposes. On an entry page it opens the editor for
        // the shown entry. On bookmarks it is hidden, because there is no single kind of entry to
        // add. On every other page it adds new content.
        if (page == Page.TEXT)
        {
            addButton.setImageResource(R.drawable.ic_create_white_24dp);
            addButton.setContentDescription("Edit");
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editEntry();
                }
            });
        }
        else if (page == Page.BOOKMARKS)
        {
            addButton.hide();
        }
        else
        {
            addButton.setImageResource(R.drawable.ic_add_white_24dp);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the main page, or anywhere on a tablet, the kind of content is not fixed
                    // by the page, so a menu asks for it. On a phone list page the list alone
                    // decides what gets added.
                    if ((page == Page.MAIN) || AppManager.isTablet())
                    {
                        // On the main page or on tablets, offer a menu of actions
                        ArrayList<ActionMenu.ActionMenuItem> actions = new ArrayList<>();
                        actions.add(new ActionMenu.ActionMenuItem("Import", R.drawable.ic_download_white_24dp, 0));
                        actions.add(new ActionMenu.ActionMenuItem("Add Creature", R.drawable.ic_add_circle_white_24dp, 1));
                        actions.add(new ActionMenu.ActionMenuItem("Add Item", R.drawable.ic_add_circle_white_24dp, 2));
                        actions.add(new ActionMenu.ActionMenuItem("Add Spell", R.drawable.ic_add_circle_white_24dp, 3));
                        ActionMenu menu = new ActionMenu(CompendiumActivity.this, actions, new ActionMenu.ActionMenuListener()
                        {
                            @Override
                            public void onItemSelected(ActionMenu.ActionMenuItem action)
                            {
                                Class<?> editor;
                                int requestCode = 0;
                                // The action ids set just above are 0 to 3, so any other id
                                // returns without launching anything.
                                switch (action.id)
                                {
                                    case 0:
                                        importFile();
                                        return;
                                    case 1:
                                        // New creatures are started in the builder from a blank
                                        // MonsterTemplate, not in the plain creature editor, and
                                        // still report under request code 7000. onActivityResult
                                        // then adds whatever AppManager.monster holds, if it is
                                        // non-null.
                                        MonsterBuilderActivity.currentMonster = new MonsterTemplate();
                                        editor = MonsterBuilderActivity.class;
                                        requestCode = 7000;
                                        break;
                                    case 2:
                                        AppManager.setItem(new Item());
                                        editor = EditItemActivity.class;
                                        requestCode = 6000;
                                        break;
                                    case 3:
                                        AppManager.setSpell(new Spell());
                                        editor = EditSpellActivity.class;
                                        requestCode = 10000;
                                        break;
                                    default:
                                        return;
                                }
                                startEditor(editor, requestCode);
                            }
                        });
                        menu.show(v);
                    }
                    else
                    {
                        Class<?> editor = null;
                        int requestCode = 0;
                        // Each list presets the new entry's type to match. The equipment list
                        // LIST_ITEMS reaches the GEAR branch first, so items added there start as
                        // GEAR.
                        if (page == Page.LIST_ARMOR)
                        {
                            AppManager.setItem(new Item());
                            AppManager.item.type = Item.ItemType.ARMOR_LIGHT;
                            editor = EditItemActivity.class;
                            requestCode = 6000;
                        }
                        else if (page == Page.LIST_WEAPONS)
                        {
                            AppManager.setItem(new Item());
                            AppManager.item.type = Item.ItemType.WEAPON_MELEE;
                            editor = EditItemActivity.class;
                            requestCode = 6000;
                        }
                        else if ((page == Page.LIST_ITEMS) || (page == Page.LIST_GEAR))
                        {
                            AppManager.setItem(new Item());
                            AppManager.item.type = Item.ItemType.GEAR;
                            editor = EditItemActivity.class;
                            requestCode = 6000;
                        }
                        else if ((page == Page.LIST_ITEMS) || (page == Page.LIST_WONDROUS))
                        {
                            AppManager.setItem(new Item());
                            AppManager.item.type = Item.ItemType.WONDROUS_ITEM;
                            editor = EditItemActivity.class;
                            requestCode = 6000;
                        }
                        else if ((page == Page.LIST_ITEMS) || (page == Page.LIST_WEALTH))
                        {
                            AppManager.setItem(new Item());
                            AppManager.item.type = Item.ItemType.MONEY;
                            editor = EditItemActivity.class;
                            requestCode = 6000;
                        }
                        else if (page == Page.LIST_SPELLS)
                        {
                            AppManager.setSpell(new Spell());
                            // On a class-filtered spell list, the new spell starts with that class
                            // so that it shows up in the list it was added from.
                            if (!spellClass.isEmpty())
                            {
                                AppManager.spell.classList.add(spellClass);
                            }
                            editor = EditSpellActivity.class;
                            requestCode = 10000;
                        }
                        else if ((page == Page.LIST_MONSTERS) || (page == Page.LIST_MONSTERS_CR) || (page == Page.LIST_MONSTERS_TYPE) || (page == Page.LIST_ENVIRONMENT))
                        {
                            MonsterBuilderActivity.currentMonster = new MonsterTemplate();
                            if (page == Page.LIST_ENVIRONMENT) {
                                // On an environment list the builder's environment field is set to
                                // the listed terrain's bit(), so the new creature starts out in
                                // that environment.
                                MonsterBuilderActivity.currentMonster.environment = environment.bit();
                            }
                            editor = MonsterBuilderActivity.class;
                            requestCode = 7000;
                        }
                        else
                        {
                            return;
                        }
                        startEditor(editor, requestCode);
                    }
                }
            });
        }
        // Each of these entry buttons works on the static currentEntry when it is tapped, not on
        // the entry that was shown when the listener was attached.
        if (copyButton != null)
        {
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyEntry();
                }
            });
        }
        if (deleteButton != null)
        {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteEntry();
                }
            });
        }
        if (editButton != null)
        {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editEntry();
                }
            });
        }
        if (bookmarkButton != null)
        {
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBookmark();
                    // After the toggle, the floating button's icon is matched to the new flag. The
                    // toolbar bookmark action uses updateBookmarkIcon instead.
                    if ((currentEntry != null) && (currentEntry instanceof Source))
                    {
                        bookmarkButton.setImageResource(currentEntry.bookmarked ? R.drawable.ic_bookmark_white_24dp : R.drawable.ic_bookmark_border_white_24dp);
                    }
                }
            });
        }
    }

    /**
     * MAIN gets the import, share, update, reset and delete menu. TEXT gets the entry menu, with
     * its bookmark icon set from currentEntry. Every list and bookmarks page gets a search field.
     * This runs again after each invalidateOptionsMenu, so on tablets the menu follows page
     * changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (page == Page.MAIN)
        {
            getMenuInflater().inflate(R.menu.menu_compendium, menu);
        }
        else if (page == Page.TEXT)
        {
            getMenuInflater().inflate(R.menu.menu_compendium_bookmark, menu);
            if (currentEntry != null)
            {
                updateBookmarkIcon(menu.findItem(R.id.action_bookmark), currentEntry);
            }
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_compendium_search, menu);
            final SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
            // The filter is applied only when the query is submitted, and the text is lowercased
            // first. onQueryTextChange returns false, which leaves typing to the SearchView's
            // default handling and does not filter as the user types.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    if (contentFragment instanceof CompendiumMainFragment)
                    {
                        ((CompendiumMainFragment) contentFragment).onQueryChanged(query.toLowerCase());
                    }
                    else if (contentFragment instanceof CompendiumListFragment)
                    {
                        ((CompendiumListFragment) contentFragment).setSearchFilter(query.toLowerCase());
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * A long press of back closes this instance with result 100, and each parent passes that code
     * on in onActivityResult, so the whole compendium stack closes at once.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResult(100);
            finish();
            return true;
        }

        return false;
    }

    /**
     * Menu ids are read according to the current page, so the same id, such as action_share or
     * action_delete, means the whole compendium on MAIN and the shown entry on TEXT. The bulk
     * actions change the database and refresh the panes but do not call saveAll here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        if (page == Page.MAIN)
        {
            if (id == R.id.action_import)
            {
                importFile();
            }
            else if (id == R.id.action_share)
            {
                shareCompendium();
            }
            else if (id == R.id.action_update)
            {
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle("Update Compendium")
                        .setMessage("Updating the compendium will undo any changes you have made to the default content. Are you sure want to continue?")
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mergeDefaults is confirmed first, because the prompt says it
                                // undoes the user's changes to the default content.
                                AppManager.getDatabase().mergeDefaults();
                                refreshContent();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create();
                alert.show();
            }
            else if (id == R.id.action_reset)
            {
                // The destructive button is the negative one here, as in deleteEntry: "Reset" is
                // negative and "Cancel" is positive.
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle("Reset Compendium")
                        .setMessage("Resetting will remove all changes you have made and all custom content you have added to your compendium. Are you sure you wish to continue?")
                        .setNegativeButton("Reset", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppManager.getDatabase().resetToDefault();
                                refreshContent();
                            }
                        })
                        .setPositiveButton("Cancel", null)
                        .create();
                alert.show();
            }
            else if (id == R.id.action_delete)
            {
                // The action ids 7, 4, 3 and 6 are only tags matched by the switch below. Each
                // opens its own confirmation dialog before anything is removed.
                ArrayList<ActionMenu.ActionMenuItem> actions = new ArrayList<>();
                actions.add(new ActionMenu.ActionMenuItem("Delete All", R.drawable.ic_remove_circle_white_24dp, 7));
                actions.add(new ActionMenu.ActionMenuItem("Delete Creatures", R.drawable.ic_remove_circle_white_24dp, 4));
                actions.add(new ActionMenu.ActionMenuItem("Delete Items", R.drawable.ic_remove_circle_white_24dp, 3));
                actions.add(new ActionMenu.ActionMenuItem("Delete Spells", R.drawable.ic_remove_circle_white_24dp, 6));
                ActionMenu menu = new ActionMenu(this, actions, new ActionMenu.ActionMenuListener()
                {
                    @Override
                    public void onItemSelected(ActionMenu.ActionMenuItem action)
                    {
                        AlertDialog.Builder builder = null;
                        switch (action.id)
                        {
                            case 7:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Compendium")
                                        .setMessage("Are you sure you want to delete all the entire compendium?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                AppManager.getDatabase().clearAll();
                                                AppManager.getDatabase().dirty = true;
                                                refreshContent();
                                            }
                                        })
                                        .setNegativeButton("Cancel", null);
                                break;
                            case 4:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Creatures")
                                        .setMessage("Deleting will remove all creatures from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                AppManager.getDatabase().monsters.clear();
                                                AppManager.getDatabase().dirty = true;
                                                refreshContent();
                                            }
                                        })
                                        .setNegativeButton("Cancel", null);
                                break;
                            case 3:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Items")
                                        .setMessage("Deleting will remove all items from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                AppManager.getDatabase().items.clear();
                                                AppManager.getDatabase().dirty = true;
                                                refreshContent();
                                            }
                                        })
                                        .setNegativeButton("Cancel", null);
                                break;
                            case 6:
                                builder = new AlertDialog.Builder(CompendiumActivity.this)
                                        .setTitle("Delete Spells")
                                        .setMessage("Deleting will remove all spells from your compendium. Are you sure you want to continue?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                AppManager.getDatabase().spells.clear();
                                                // Tags are cleared together with spells, as
                                                // onActivityResult only rebuilds tags after spell
                                                // edits.
                                                AppManager.getDatabase().tags.clear();
                                                AppManager.getDatabase().dirty = true;
                                                refreshContent();
                                            }
                                        })
                                        .setNegativeButton("Cancel", null);
                                break;
                        }
                        // The builder stays null only for an id not listed above, and then no
                        // dialog appears.
                        if (builder != null) builder.create().show();
                    }
                });
                // The menu is anchored to the toolbar, since the chosen option is a toolbar item
                // with no separate view to anchor to.
                menu.show(toolbar);
            }
        }
        else if (page == Page.TEXT)
        {
            if (id == R.id.action_bookmark)
            {
                toggleBookmark();
                // The icon is set from the flag as it is after the toggle, using the MenuItem that
                // was tapped.
                updateBookmarkIcon(item, currentEntry);
            }
            else if (id == R.id.action_copy)
            {
                copyEntry();
            }
            else if (id == R.id.action_delete)
            {
                deleteEntry();
            }
            else if (id == R.id.action_share)
            {
                shareEntry();
            }
        }
        // Always passes on to the superclass. The home button is handled by onSupportNavigateUp.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each instance registers itself with AppManager as the context when it returns to the
        // foreground.
        AppManager.setContext(this);
        // Refreshing on every resume shows changes made by editors or child pages, such as
        // deletions or bookmarks, as soon as this page is visible again.
        refreshContent();
    }

    /**
     * The toolbar's up arrow behaves like back, including the tablet return to MAIN and the save
     * and finish on other pages.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }
}
