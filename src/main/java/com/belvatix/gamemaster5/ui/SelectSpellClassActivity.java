/*
 * First step of spell selection. It lists "Bookmarks", then the database's sorted tags, then
 * "All", and opens SelectSpellActivity with the tapped string as the "CLASS" extra. The add action
 * opens EditSpellActivity with a blank spell set as AppManager's current spell. getItems builds a
 * new list on each call, so loadItems is empty and search is off.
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
import com.belvatix.gamemaster5.model.Spell;

import java.util.ArrayList;

public class SelectSpellClassActivity extends ListBaseActivity {

    @Override
    protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (object instanceof String){
            String s = (String)object;
            SpannableStringBuilder sb = new SpannableStringBuilder(s);
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.title.setText(sb);
            holder.subtitle.setText("");

            // The match is on the text, so any row whose text is exactly "Bookmarks" gets the
            // icon; every other row hides it.
            if (sb.toString().equals("Bookmarks")) {
                holder.icon.setImageResource(R.drawable.ic_bookmark_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else{
                holder.icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected ArrayList<?> getItems() {
        // Copying into a new list means adding the two fixed rows never changes the collection
        // returned by getSortedTags.
        ArrayList<String> list = new ArrayList<>(AppManager.getDatabase().getSortedTags());
        list.add(0, "Bookmarks");
        list.add("All");
        return list;
    }

    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (object instanceof String){
            String s = (String)object;

            Intent i = new Intent(this, SelectSpellActivity.class);
            i.putExtra("SELECT", true);
            i.putExtra("SLIDE", true);
            // SelectSpellActivity handles "Bookmarks" and "All" specially and treats any other
            // string as a tag.
            i.putExtra("CLASS", s);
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
        return "Select a Spell";
    }

    @Override
    protected void onAddClicked(View view) {
        AppManager.setSpell(new Spell());

        Intent i = new Intent(this, EditSpellActivity.class);
        i.putExtra("SELECT", true);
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
