/*
 * Builds and shows the sectioned compendium lists for one page: bookmarks, items by type, spells
 * by level, or monsters by name, challenge rating, type or environment. onCreateView reads the
 * page settings from the fragment arguments, wires two SectionAdapter lists (a main one and a
 * magic one) and calls refreshList. refreshList rebuilds the Section lists from AppManager's
 * DataStore for the current pageType and searchFilter, then hands them to the adapters. Each
 * SectionAdapter row shows a header and a nested RecyclerView backed by a CompendiumMenuAdapter of
 * that section's entries. setSearchFilter stores a filter and reruns refreshList.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Spell;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Fragment that displays sectioned lists of compendium entries:
 * <ul>
 *     <li>Bookmarks</li>
 *     <li>Items by type</li>
 *     <li>Spells by level</li>
 *     <li>Monsters by name, Challenge Rating, Type or Environment</li>
 * </ul>
 */
public class CompendiumListFragment extends Fragment {

    /**
     * Main section list; stays null until onCreateView runs with arguments, and refreshList does
     * nothing while it is null.
     */
    private SectionAdapter sectionAdapter = null;
    /**
     * Holds only the magical weapon and armor sections; other pages give it an empty list.
     */
    private SectionAdapter magicSectionAdapter = null;
    /**
     * Container for the magic list; shown only when refreshList produced at least one magical
     * section.
     */
    private View magicView = null;
    /**
     * Message line under the lists; only the environment page makes it visible.
     */
    private TextView footerView = null;

    // What page we're on
    private CompendiumActivity.Page pageType = CompendiumActivity.Page.MAIN;
    // What is the title of this page
    private String title = "";
    // Spell class to filter spells by
    private String spellClass = "";
    // Environment to find monsters in
    private Monster.Terrain environment = Monster.Terrain.ARCTIC;
    // Any search term that is filtering this list
    private String searchFilter = "";

    /**
     * One titled group of entries; an empty title hides the header row when bound. Items are held
     * as Object so monsters, items and spells can share one adapter.
     */
    private final class Section {
        public String title = "";
        public ArrayList<Object> items = new ArrayList<>();

        Section(String title, ArrayList<Object> items) { this.title = title; this.items = items; }
    }

    /**
     * Outer adapter with one row per Section, each row holding its own inner list of entries.
     */
    public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {
        private LayoutInflater inflater;
        private ArrayList<Section> sections;
        private Context context;

        SectionAdapter(Context context) {
            this(context, new ArrayList<Section>());
        }

        SectionAdapter(Context context, ArrayList<Section> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // Copies the initial data, while setSections later keeps the list it is given without
            // copying.
            this.sections = new ArrayList<Section>(data);
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder {
            public TextView headerView;
            public RecyclerView itemList;
            public CompendiumMenuAdapter itemAdapter;

            SectionViewHolder(View itemView) {
                super(itemView);
                headerView = itemView.findViewById(R.id.header);
                itemList = itemView.findViewById(R.id.list);
                // Each section row scrolls its inner list with its own vertical layout manager.
                itemList.setLayoutManager(new LinearLayoutManager(context));
            }
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, int position) {
            // Positions outside the current sections are ignored and leave the row as it was.
            if (position >= 0 && position < sections.size()) {
                final Section section = sections.get(position);
                holder.headerView.setText(section.title);
                holder.headerView.setVisibility(section.title.isEmpty() ? View.GONE : View.VISIBLE);
                // Builds a new inner adapter on every bind from a copy of the section's items; the
                // flag passed is true on every page except BOOKMARKS.
                holder.itemAdapter = new CompendiumMenuAdapter(context,
                        pageType != CompendiumActivity.Page.BOOKMARKS, new ArrayList<Object>(section.items));
                holder.itemList.setAdapter(holder.itemAdapter);
            }
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_compendium_section, parent, false);
            return new SectionViewHolder(view);
        }

        /**
         * Replaces the whole section list and redraws every row.
         */
        public void setSections(ArrayList<Section> items) {
            this.sections = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() { return sections.size(); }
    }

    /**
     * Get an array list of all the item types represented by the page that called this fragment
     */
    private ArrayList<Item.ItemType> collectItemTypesForPage(CompendiumActivity.Page page) {
        // LIST_ITEMS gathers the types of all five categories in the order armor, weapons, gear,
        // wondrous, wealth; each single-category page gathers only its own; any other page gets an
        // empty list.
        ArrayList<Item.ItemType> list = new ArrayList<>();
        if ((page == CompendiumActivity.Page.LIST_ITEMS || page == CompendiumActivity.Page.LIST_ARMOR)) {
            list.addAll(Arrays.asList(Item.Category.ARMOR.getItemTypes()));
        }
        if ((page == CompendiumActivity.Page.LIST_ITEMS || page == CompendiumActivity.Page.LIST_WEAPONS)) {
            list.addAll(Arrays.asList(Item.Category.WEAPONS.getItemTypes()));
        }
        if ((page == CompendiumActivity.Page.LIST_ITEMS || page == CompendiumActivity.Page.LIST_GEAR)) {
            list.addAll(Arrays.asList(Item.Category.GEAR.getItemTypes()));
        }
        if ((page == CompendiumActivity.Page.LIST_ITEMS || page == CompendiumActivity.Page.LIST_WONDROUS)) {
            list.addAll(Arrays.asList(Item.Category.WONDROUS.getItemTypes()));
        }
        if ((page == CompendiumActivity.Page.LIST_ITEMS || page == CompendiumActivity.Page.LIST_WEALTH)) {
            list.addAll(Arrays.asList(Item.Category.WEALTH.getItemTypes()));
        }
        return list;
    }

    /**
     * Get an array list of item for the given itemtype
     */
    private ArrayList<Item> collectItemsByCategory(Item.ItemType itemType, boolean allTypes, boolean magical) {
        // Scans every item in the database once per call, so a page with many types scans it once
        // per type.
        ArrayList<Item> list = new ArrayList<>();
        DataStore db = AppManager.getDatabase();
        for (Item item : db.items) {
            // When allTypes is true the magical flag is ignored and both mundane and magical items
            // of the type are returned.
            if (item.type == itemType && (allTypes || item.magical == magical)) { list.add(item); }
        }
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_compendium_list, container, false);
        Context context = getContext();

        // Without arguments nothing is wired, the adapters stay null and the empty layout is
        // returned.
        Bundle args = getArguments();
        if (args != null) {
            pageType = (CompendiumActivity.Page)args.getSerializable("PAGE");
            title = args.getString("TITLE");
            spellClass = args.getString("SPELL_CLASS");
            environment = (Monster.Terrain)args.getSerializable("ENVIRONMENT");

            HeaderView headerView = root.findViewById(R.id.header);
            headerView.title.setText(title);
            // An empty title hides the page header entirely.
            headerView.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);

            sectionAdapter = new SectionAdapter(context);
            RecyclerView sectionList = root.findViewById(R.id.sections);
            sectionList.setLayoutManager(new LinearLayoutManager(context));
            sectionList.setAdapter(sectionAdapter);
            sectionList.setFocusable(false);

            // The magic list is built on every page even when only weapons and armor fill it, so
            // refreshList can set both adapters without null checks.
            magicSectionAdapter = new SectionAdapter(context);
            RecyclerView magicSectionList = root.findViewById(R.id.sections_magic);
            magicSectionList.setLayoutManager(new LinearLayoutManager(context));
            magicSectionList.setAdapter(magicSectionAdapter);
            magicSectionList.setFocusable(false);

            magicView = root.findViewById(R.id.magic);

            footerView = root.findViewById(R.id.footer);
            // Starts hidden; only the environment branch of refreshList shows it again.
            footerView.setVisibility(View.GONE);

            refreshList();
        }
        return root;
    }

    public void refreshList() {
        // Calls made before the view exists do nothing; the filter is still kept and used by the
        // refresh in onCreateView.
        if (sectionAdapter != null) {
            DataStore db = AppManager.getDatabase();
            ArrayList<Section> sectionArray = new ArrayList<>();
            ArrayList<Section> sectionMagicArray = new ArrayList<>();
            // Bookmarks fill up to three sections in the fixed order Bestiary, Treasure, Spells,
            // leaving out any that is empty; entries keep database order.
            if (pageType == CompendiumActivity.Page.BOOKMARKS) {
                ArrayList<Item> bookmarkItems = new ArrayList<>();
                ArrayList<Spell> bookmarkSpells = new ArrayList<>();
                ArrayList<Monster> bookmarkMonsters = new ArrayList<>();

                for (Item item : db.items) {
                    if (item.bookmarked) { bookmarkItems.add(item); }
                }
                for (Spell spell : db.spells) {
                    if (spell.bookmarked) { bookmarkSpells.add(spell); }
                }
                for (Monster monster : db.monsters) {
                    if (monster.bookmarked) { bookmarkMonsters.add(monster); }
                }
                if (bookmarkMonsters.size() > 0) {
                    sectionArray.add(new Section("Bestiary", new ArrayList<Object>(bookmarkMonsters)));
                }
                if (bookmarkItems.size() > 0) {
                    sectionArray.add(new Section("Treasure", new ArrayList<Object>(bookmarkItems)));
                }
                if (bookmarkSpells.size() > 0) {
                    sectionArray.add(new Section("Spells", new ArrayList<Object>(bookmarkSpells)));
                }
            }
            else if (pageType == CompendiumActivity.Page.LIST_ITEMS ||
                    pageType == CompendiumActivity.Page.LIST_ARMOR ||
                    pageType == CompendiumActivity.Page.LIST_WEAPONS ||
                    pageType == CompendiumActivity.Page.LIST_GEAR ||
                    pageType == CompendiumActivity.Page.LIST_WONDROUS ||
                    pageType == CompendiumActivity.Page.LIST_WEALTH) {

                // With loops = 1 (every item page but armor and weapons) magical and mundane items
                // share one section per type.
                ArrayList<Item.ItemType> categories = collectItemTypesForPage(pageType);

                // Weapons and armor need two sections: mundane and magical
                int loops = (pageType == CompendiumActivity.Page.LIST_ARMOR || pageType == CompendiumActivity.Page.LIST_WEAPONS) ? 2 : 1;
                // For armor and weapons, pass 0 collects mundane items into the main list and pass
                // 1 collects magical ones into the magic list.
                for(int j=0;j<loops;j++) {
                    boolean magical = j == 1;
                    for (Item.ItemType category : categories) {
                        ArrayList<Item> items = collectItemsByCategory(category, loops == 1, magical);
                        ArrayList<Item> list;
                        // The filter matches a substring of the lower-cased name, so a filter with
                        // capitals matches nothing.
                        if (searchFilter.isEmpty()) {
                            list = new ArrayList<>(items);
                        } else {
                            list = new ArrayList<>();
                            for (Item item : items) {
                                if (item.name.toLowerCase().contains(searchFilter)) { list.add(item); }
                            }
                        }
                        // Items are sorted by name within each type; sections keep the order of
                        // collectItemTypesForPage.
                        Collections.sort(list, new Comparator<Item>() {
                            @Override
                            public int compare(Item lhs, Item rhs) {
                                return lhs.name.compareTo(rhs.name);
                            }
                        });
                        // Types with no matching items produce no section.
                        if (list.size() > 0) {
                            String sectionTitle = category.getLabel();
                            if (magical) {
                                sectionMagicArray.add(new Section(sectionTitle, new ArrayList<Object>(list)));
                            }
                            else {
                                sectionArray.add(new Section(sectionTitle, new ArrayList<Object>(list)));
                            }
                        }
                    }
                }
            }
            else if (pageType == CompendiumActivity.Page.LIST_SPELLS) {
                // An empty spellClass lists every spell; otherwise the tag lookup picks the
                // spells.
                ArrayList<Spell> spellsUnfiltered = spellClass.isEmpty() ?
                        new ArrayList<Spell>(db.spells) :
                        AppManager.getDatabase().findSpellsByTag(spellClass);
                ArrayList<Spell> spells;
                if (searchFilter.isEmpty()) {
                    spells = new ArrayList<>(spellsUnfiltered);
                } else {
                    spells = new ArrayList<>();
                    for (Spell spell : spellsUnfiltered) {
                        if (spell.name.toLowerCase().contains(searchFilter)) { spells.add(spell); }
                    }
                }
                // Sort
                Collections.sort(spells, new Comparator<Spell>() {
                    @Override
                    public int compare(Spell lhs, Spell rhs) {
                        return lhs.name.compareTo(rhs.name);
                    }
                });
                ArrayList<ArrayList<Spell>> sectionItems = new ArrayList<>(10);
                // Ten buckets, one per spell level 0 to 9, filled in name order since the list was
                // sorted first.
                for(int i=0;i<=9;i++) { sectionItems.add(new ArrayList<Spell>()); }
                for (Spell spell : spells) {
                    // Levels outside 0..9 are clamped, so a level of 12 lands in bucket 9 and a
                    // negative level in bucket 0.
                    sectionItems.get(UiUtils.clamp(spell.level,0,9)).add(spell);
                }
                for(int i=0;i<=9;i++) {
                    if (sectionItems.get(i).size() > 0) {
                        // Level 0 is titled Cantrips; others use the ordinal of the level followed
                        // by Level.
                        String sectionTitle = i == 0 ? "Cantrips" : UiUtils.ordinal(i) + " Level";
                        ArrayList<Spell> items = sectionItems.get(i);
                        sectionArray.add(new Section(sectionTitle, new ArrayList<Object>(items)));
                    }
                }
            }
            else if (pageType == CompendiumActivity.Page.LIST_MONSTERS ||
                    pageType == CompendiumActivity.Page.LIST_MONSTERS_CR ||
                    pageType == CompendiumActivity.Page.LIST_MONSTERS_TYPE ||
                    pageType == CompendiumActivity.Page.LIST_ENVIRONMENT) {

                ArrayList<Monster> monstersUnfiltered = new ArrayList<>();
                // Only the environment page narrows the monsters before the search filter; the
                // other monster pages start from every monster.
                if (pageType == CompendiumActivity.Page.LIST_ENVIRONMENT) {
                    for(Monster monster : db.monsters) {
                        if (environment.includes(monster.environment)) { monstersUnfiltered.add(monster); }
                    }
                }
                else {
                    // Shares the database list without copying; the filter step below copies it
                    // before any grouping.
                    monstersUnfiltered = db.monsters;
                }
                ArrayList<Monster> monsters;
                if (searchFilter.isEmpty()) {
                    monsters = new ArrayList<>(monstersUnfiltered);
                } else {
                    monsters = new ArrayList<>();
                    for (Monster monster : monstersUnfiltered) {
                        if (monster.name.toLowerCase().contains(searchFilter)) { monsters.add(monster); }
                    }
                }
                if (pageType == CompendiumActivity.Page.LIST_MONSTERS) {
                    // AtoZ
                    ArrayList<ArrayList<Monster>> sectionItems = new ArrayList<>(27);
                    for(int i=0;i<=26;i++) { sectionItems.add(new ArrayList<Monster>()); }
                    for (Monster monster : monsters) {
                        // Buckets 0 to 25 are A to Z from the upper-cased first letter; for
                        // example "Zombie" gives 'Z' - 65 = 25, while "1st" gives '1' - 65 = -16.
                        int c = monster.name.isEmpty() ? 26 : monster.name.toUpperCase().charAt(0) - 65;
                        // Anything outside the letters, including that -16 and empty names, goes
                        // to bucket 26, titled "#". Monsters keep database order within a bucket.
                        if (c < 0 || c > 26) { c = 26; }
                        sectionItems.get(c).add(monster);
                    }
                    for(int i=0;i<=26;i++) {
                        if (sectionItems.get(i).size() > 0) {
                            String sectionTitle = i == 26 ? "#" : Character.toString((char)(65+i));
                            ArrayList<Monster> items = sectionItems.get(i);
                            sectionArray.add(new Section(sectionTitle, new ArrayList<Object>(items)));
                        }
                    }
                }
                else if (pageType == CompendiumActivity.Page.LIST_MONSTERS_CR) {
                    // sorted by CR
                    Integer currentCr = -100;
                    // Monsters are sorted by challenge rating, then consecutive monsters with the
                    // same rating are grouped; the starting value of -100 makes the first monster
                    // open the first group.
                    ArrayList<ArrayList<Monster>> sectionItems = new ArrayList<>();
                    ArrayList<Monster> sortedMonsters = UiUtils.sortedCopy(monsters, new Comparator<Monster>() {
                        public int compare(Monster lhs, Monster rhs) {
                            return lhs.challengeRating < rhs.challengeRating ? -1 : (lhs.challengeRating > rhs.challengeRating ? 1 : 0);
                        }
                    });
                    for (Monster monster : sortedMonsters) {
                        if (currentCr != monster.challengeRating) {
                            currentCr = monster.challengeRating;
                            sectionItems.add(new ArrayList<Monster>());
                        }
                        // Adds to the newest group, which exists because the first monster always
                        // opens one.
                        sectionItems.get(sectionItems.size()-1).add(monster);
                    }
                    for(ArrayList<Monster> items : sectionItems) {
                        if (items.size() > 0) {
                            // The title comes from the first monster's rating, which every monster
                            // in the group shares.
                            String sectionTitle = "CR " + Monster.formatCr(items.get(0).challengeRating);
                            sectionArray.add(new Section(sectionTitle, new ArrayList<Object>(items)));
                        }
                    }
                }
                else if (pageType == CompendiumActivity.Page.LIST_MONSTERS_TYPE) {
                    // sorted by type
                    String currentType = "i037";
                    ArrayList<ArrayList<Monster>> sectionItems = new ArrayList<>();
                    // Sorted by type so that equal types sit next to each other; a new group
                    // starts each time the type changes.
                    ArrayList<Monster> sortedMonsters = UiUtils.sortedCopy(monsters, new Comparator<Monster>() {
                        public int compare(Monster lhs, Monster rhs) {
                            return lhs.type.compareTo(rhs.type);
                        }
                    });
                    for (Monster monster : sortedMonsters) {
                        if (!currentType.equals(monster.type)) {
                            currentType = monster.type;
                            sectionItems.add(new ArrayList<Monster>());
                        }
                        sectionItems.get(sectionItems.size()-1).add(monster);
                    }
                    for(ArrayList<Monster> items : sectionItems) {
                        if (items.size() > 0) {
                            // The type of the group's first monster, capitalized, is the header.
                            String sectionTitle = UiUtils.capitalize(items.get(0).type);
                            sectionArray.add(new Section(sectionTitle, new ArrayList<Object>(items)));
                        }
                    }
                }
                else if (pageType == CompendiumActivity.Page.LIST_ENVIRONMENT) {
                    // Environment
                    ArrayList<Monster> monstersInEnv = new ArrayList<>(monsters);
                    // One untitled section, so no header row is shown, holding the filtered
                    // monsters in database order.
                    sectionArray.add(new Section("", new ArrayList<Object>(monstersInEnv)));
                    footerView.setVisibility(View.GONE);
                    // The message depends on the unfiltered list, so it appears only when no
                    // monster is in the environment at all, not when the search merely matches
                    // none.
                    if (monstersUnfiltered.isEmpty()) {
                        footerView.setText("No creatures are available. If you've imported a custom compendium, check that the creatures' environments have been set correctly.");
                        footerView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Both adapters are replaced on every refresh, which also clears sections left from a
            // previous filter.
            sectionAdapter.setSections(sectionArray);
            magicSectionAdapter.setSections(sectionMagicArray);
            magicView.setVisibility(sectionMagicArray.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each call rebuilds the lists at once; an empty filter shows every entry.
     */
    public void setSearchFilter(String filter) {
        searchFilter = filter;
        refreshList();
    }
}
