/*
 * Shows the database's items for one category, sorted by item type, and filters them by name as
 * the user types. Tapping an item hands a new Item built from it to EditItemActivity. The add
 * action hands over a blank item whose type is preset from the category. In both cases the item
 * travels through AppManager's current item, not the intent, so setItem must run before the
 * activity starts. loadItems fills the items list, which getItems and onSearchChanged both read.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectItemActivity extends ListBaseActivity {

    /**
     * Starts as ALL and is replaced in loadItems by the "CATEGORY" extra. It is null if that extra
     * is absent.
     */
    private Item.Category category = Item.Category.ALL;
    private ArrayList<Item> items = new ArrayList<>();

    @Override
    protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (object instanceof Item){

             Item item = new Item((Item) object);
             holder.title.setText(item.name);
                 holder.subtitle.setText(item.describe());
        }
    }

    @Override
    protected ArrayList<?> getItems() {
        return items;
    }

    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (!(object instanceof Item)){
            return false;
        }

        Item item = (Item)object;
        AppManager.setItem(new Item(item));

        Intent i = new Intent(context, EditItemActivity.class);
        i.putExtra("SELECT", true);
        i.putExtra("SLIDE", true);
        startActivityForResult(i, 10000);
        return true;
    }

    @Override
    protected SpannableStringBuilder getEmptyHint() {
        return Source.withDisclaimer("Where are the other items?");
    }

    @Override
    protected String getScreenTitle() {
        return "Select an Item";
    }

    @Override
    protected void onAddClicked(View view) {
        AppManager.setItem(new Item());

        // Maps the category to a starting item type: WEAPONS gives WEAPON_MELEE and ARMOR gives
        // ARMOR_LIGHT. ALL and any other unlisted category keep whatever type new Item() set.
        switch (category) {
            case ARMOR:
                AppManager.item.type= Item.ItemType.ARMOR_LIGHT;
                break;
            case WEAPONS:
                AppManager.item.type= Item.ItemType.WEAPON_MELEE;
                break;
            case GEAR:
                AppManager.item.type= Item.ItemType.GEAR;
                break;
            case WONDROUS:
                AppManager.item.type= Item.ItemType.WONDROUS_ITEM;
                break;
            case WEALTH:
                AppManager.item.type= Item.ItemType.MONEY;
                break;
            default:
                break;
        }

        Intent i = new Intent(this, EditItemActivity.class);
        i.putExtra("SELECT", true);
        i.putExtra("CREATE", true);
        startActivityForResult(i, 10000);
    }

    @Override
    protected void onSearchChanged(String text) {
        ArrayList<Item> display = new ArrayList<>();
        // An empty query shows the full list object itself. Otherwise names are matched as
        // case-insensitive substrings, so "sword" matches "Longsword".
        if (TextUtils.isEmpty(text)) {
            display = items;
        } else {
            String match = text.toLowerCase();
            for (Item item : items) {
                if (item.name.toLowerCase().contains(match)) {
                    display.add(item);
                }
            }
        }

        adapter.setItems(display);
    }

    @Override
    protected void loadItems() {
        category = (Item.Category) getIntent().getSerializableExtra("CATEGORY");
        // The category is passed to filterItems as read, including null when the extra is missing.
        items = AppManager.getDatabase().filterItems(category);

        // Orders items by the declaration order of their type enum. Collections.sort is stable, so
        // items of the same type keep the order filterItems returned.
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                return Integer.valueOf(o1.type.ordinal()).compareTo(o2.type.ordinal());
            }
        });
    }
}
