/*
 * Presents spells for one tag, for "Bookmarks", or for all, as a multi-select list. The choice is
 * held in the public static selected list so the calling screen can read it after RESULT_OK.
 * Tapping a row or its checkbox toggles a spell and re-checks the confirm button. On the select
 * action, a single pick goes to EditSpellActivity through AppManager. Two or more picks replace
 * selected and the screen returns with AppManager's spell cleared. loadItems resets selected each
 * time it runs.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Source;
import com.belvatix.gamemaster5.model.Spell;

import java.util.ArrayList;

public class SelectSpellActivity extends ListBaseActivity {

    /**
     * Replaced with a new list in loadItems, and with copies of the picks when two or more are
     * confirmed. Membership uses contains and remove, so it depends on Spell's equals.
     */
    public static ArrayList<Spell> selected = new ArrayList<>();

    private String spellClass = "";
    private ArrayList<Spell> spells = new ArrayList<>();

    @Override
    protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (object instanceof Spell){
            final Spell spell = (Spell)object;
            holder.title.setText(spell.name);
            holder.subtitle.setText(spell.fullDescription());

            holder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is recomputed from selected on every bind; its listener toggles the
            // spell the same way onItemClicked does.
            holder.checkBox.setChecked(selected.contains(spell));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove returns false when the spell was not selected, and that case adds it
                    // instead, so one line toggles. For example, tapping an unselected spell adds
                    // it, and tapping it again removes it.
                    if (!selected.remove(spell)) selected.add(spell);
                    CheckBox cb = (CheckBox) v;
                    cb.setChecked(selected.contains(spell));
                    updateActionButton();
                }
            });
        }
    }

    @Override
    protected ArrayList<?> getItems() {
        return spells;
    }

    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (object instanceof Spell){
            final Spell spell = (Spell)object;
            if (!selected.remove(spell)) selected.add(spell);
            holder.checkBox.setChecked(selected.contains(spell));
            updateActionButton();
        }
        return false;
    }

    @Override
    protected SpannableStringBuilder getEmptyHint() {
        return Source.withDisclaimer("Where are the other spells?");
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
    protected boolean isMultiSelect() {
        return true;
    }

    @Override
    protected void onSearchChanged(String text) {
        ArrayList<Spell> display = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            display = spells;
        } else {
            String match = text.toLowerCase();
            for (Spell spell : spells) {
                if (spell.name.toLowerCase().contains(match)) {
                    display.add(spell);
                }
            }
        }

        adapter.setItems(display);
    }

    @Override
    protected void loadItems() {
        // A null or empty value, or "All", loads every spell, and "Bookmarks" loads only
        // bookmarked ones. Any other value is taken as a tag, and the list object is replaced by
        // findSpellsByTag's result.
        spellClass = getIntent().getStringExtra("CLASS");

        if (spellClass == null || spellClass.isEmpty() || spellClass.equals("All"))
            spells.addAll(AppManager.getDatabase().spells);
        else if (spellClass.equals("Bookmarks")) {
            for (Spell spell : AppManager.getDatabase().spells) {
                if (spell.bookmarked)
                    spells.add(spell);
            }
        }
        else
            spells = AppManager.getDatabase().findSpellsByTag(spellClass);

        // Starting a new list drops any picks left from a previous visit.
        selected = new ArrayList<>();
    }

    /**
     * The button is enabled only when some spell in this screen's list is selected; selected
     * entries that are not in the list do not count.
     */
    @Override
    protected void updateActionButton(){
        boolean enabled = false;
        for (Spell spell : spells){
            if (selected.contains(spell)) {
                enabled = true;
                break;
            }
        }

        confirmButton.setEnabled(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            // Picks follow list order, and each one is added as a new Spell built from the listed
            // one.
            ArrayList<Spell> picked = new ArrayList<>();
            for (Spell s : spells){
                if (selected.contains(s)) {
                    picked.add(new Spell(s));
                }
            }

            // When nothing is picked, neither branch runs and the item falls through to the base
            // class.
            if (picked.size() > 1)
            {
                // The calling screen reads selected after RESULT_OK; the current spell is cleared
                // so it is not mistaken for a single choice.
                selected = picked;
                AppManager.setSpell(null);
                setResult(RESULT_OK);
                finish();
                return true;
            }
            else if (picked.size() == 1){
                // A single pick is opened in the editor with request code 10000, and this screen
                // stays open underneath.
                AppManager.setSpell(picked.get(0));

                Intent i = new Intent(context, EditSpellActivity.class);
                i.putExtra("SELECT", true);
                startActivityForResult(i, 10000);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
