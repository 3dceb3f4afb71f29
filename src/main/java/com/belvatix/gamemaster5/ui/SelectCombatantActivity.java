/*
 * Top-level picker for adding combatants: lists monster sort categories and sends each tap to the
 * matching selection screen. The character category opens SelectCharacterActivity after resetting
 * its shared selection, and every other category opens SelectMonsterActivity with that category
 * attached. The add button opens MonsterBuilderActivity with a new template. Intent flags read in
 * loadItems decide whether all categories are listed and whether new or chosen creatures count as
 * characters, and every launch here uses request code 10000.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.MonsterTemplate;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectCombatantActivity extends ListBaseActivity {

    /**
     * Both are set from intent extras in loadItems and stay false until then, so getItems lists
     * every category only after loadItems has run.
     */
    private Boolean encounterMode = false;
    private Boolean characterMode = false;

    @Override
    protected SpannableStringBuilder getEmptyHint() { return null; }
    @Override
    protected ArrayList<?> getItems() {
        // Encounter mode shows every SortMode value; otherwise only the list returned by
        // sortModes() is shown.
        if (encounterMode) {
            return new ArrayList<Monster.SortMode> (Arrays.asList(Monster.SortMode.values()));
        }
        return new ArrayList<Monster.SortMode> (Arrays.asList(Monster.SortMode.sortModes()));
    }

    @Override
    protected String getScreenTitle()
    {
        return "Select";
    }

    @Override
    protected boolean isSearchable() { return false; }

    @Override
    protected void loadItems() {
        Intent intent = getIntent();
        encounterMode = intent.getBooleanExtra("ENCOUNTER", false);
        characterMode = intent.getBooleanExtra("CHARACTER", false);
    }

    @Override
    protected void onAddClicked(View view)
    {
        // create new character
        MonsterBuilderActivity.currentMonster = new MonsterTemplate();
        // The template is handed over statically through MonsterBuilderActivity before launch, and
        // is marked as an ally in character mode.
        MonsterBuilderActivity.currentMonster.ally = characterMode;
        Intent intent = new Intent(SelectCombatantActivity.this, MonsterBuilderActivity.class);
        intent.putExtra("SELECT", true);
        intent.putExtra("CHARACTER", characterMode);
        startActivityForResult(intent, 10000);
    }

    @Override
    protected void onSearchChanged(String search) {
        // unsupported
    }

    @Override
    protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object item) {
        if (item instanceof Monster.SortMode) {
            Monster.SortMode category = (Monster.SortMode) item;
            SpannableStringBuilder sb = new SpannableStringBuilder(category.label());
            // Bold covers the whole label.
            sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.title.setText(sb);
            // Subtitle and icon are reset first so a reused holder keeps nothing from a previous
            // row; only three categories then show an icon.
            holder.subtitle.setText("");
            holder.icon.setVisibility(View.INVISIBLE);
            if (category == Monster.SortMode.CHARACTERS) {
                holder.subtitle.setText("Select which PCs and NPCs will participate in the encounter");
                holder.icon.setImageResource(R.drawable.ic_account_multiple_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            }
            else if (category == Monster.SortMode.BOOKMARK) {
                holder.icon.setImageResource(R.drawable.ic_bookmark_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            } else if (category == Monster.SortMode.RECENT) {
                holder.icon.setImageResource(R.drawable.ic_history_white_24dp);
                holder.icon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object item) {
        if (item instanceof Monster.SortMode) {
            Monster.SortMode category = (Monster.SortMode) item;
            Intent intent;
            if (category == Monster.SortMode.CHARACTERS) {
                // A fresh list discards any selection left over from an earlier visit to the
                // character screen.
                SelectCharacterActivity.selectedCharacters = new ArrayList<>();
                intent = new Intent(SelectCombatantActivity.this, SelectCharacterActivity.class);
                intent.putExtra("SLIDE", true);
                startActivityForResult(intent, 10000);
                return true;
            } else {
                intent = new Intent(SelectCombatantActivity.this, SelectMonsterActivity.class);
                intent.putExtra("SELECT", true);
                intent.putExtra("SLIDE", true);
                // The chosen category goes in the CATEGORY extra; an enum value passes through
                // putExtra as a Serializable.
                intent.putExtra("CATEGORY", category);
                intent.putExtra("CHARACTER", characterMode);
                startActivityForResult(intent, 10000);
                return true;
            }
        }
        // Items that are not sort modes are ignored.
        return false;
    }
}
