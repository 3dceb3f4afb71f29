/*
 * Shows each Item.Category as a bold row, with a bookmark icon only on BOOKMARK, and opens
 * SelectItemActivity for the tapped category. The add action skips this step and opens
 * EditItemActivity in create mode with a blank item set as AppManager's current item. The rows
 * come straight from the enum, so loadItems does nothing and search is turned off.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Item;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectItemCategoryActivity extends ListBaseActivity {

    @Override
    protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (object instanceof Item.Category){
            Item.Category category = (Item.Category)object;
            SpannableStringBuilder sb = new SpannableStringBuilder(category.getLabel());
            // The bold span covers the whole label, from 0 to its length.
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.title.setText(sb);
            holder.subtitle.setText("");

            if (category == Item.Category.BOOKMARK) {
                holder.icon.setImageResource(R.drawable.ic_bookmark_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else{
                // INVISIBLE keeps the icon's space so titles line up across rows. It also hides
                // the bookmark on a holder that was reused from the BOOKMARK row.
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected ArrayList<?> getItems() {
        // Returns a new mutable list in enum declaration order on each call.
        return new ArrayList<>(Arrays.asList(Item.Category.values()));
    }

    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (object instanceof Item.Category){
            Item.Category c = (Item.Category)object;
            Intent i = new Intent(this, SelectItemActivity.class);
            i.putExtra("SELECT", true);
            i.putExtra("SLIDE", true);
            // The category goes in as a Serializable extra; SelectItemActivity reads it back with
            // getSerializableExtra.
            i.putExtra("CATEGORY", c);
            startActivityForResult(i, 10000);
            return true;
        }

        return false;
    }

    @Override
    protected SpannableStringBuilder getEmptyHint() {
        return null;
    }

    @Override
    protected String getScreenTitle() {
        return "Select an Item";
    }

    @Override
    protected void onAddClicked(View view) {
        AppManager.setItem(new Item());

        Intent i = new Intent(this, EditItemActivity.class);
        i.putExtra("SELECT", true);
        i.putExtra("CREATE", true);
        startActivityForResult(i, 10000);
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected void onSearchChanged(String text) {

    }

    @Override
    protected void loadItems() {

    }
}
