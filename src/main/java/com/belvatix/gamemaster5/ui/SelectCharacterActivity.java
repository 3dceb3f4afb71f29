/*
 * Multi-select list of the characters available to the current encounter, taken from the NPCs of
 * its parent adventure or the creatures of its parent campaign. Choices build up in the static
 * selectedCharacters list, which is shared with the launching screen; SelectCombatantActivity
 * replaces it with a new list before opening this screen. Tapping a row or its checkbox toggles
 * membership, and both the confirm button and the select action work only while at least one
 * character is chosen.
 */
package com.belvatix.gamemaster5.ui;

import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Adventure;
import com.belvatix.gamemaster5.model.Campaign;
import com.belvatix.gamemaster5.model.Encounter;
import com.belvatix.gamemaster5.model.Monster;

import java.util.ArrayList;

public class SelectCharacterActivity extends ListBaseActivity {
    /**
     * Static so the choice outlives this activity. Toggling checks contains first, so repeated
     * taps never add the same monster twice.
     */
    public static ArrayList<Monster> selectedCharacters = new ArrayList<>();
    
    private ArrayList<Monster> characters = new ArrayList<>();
    
    @Override
    protected SpannableStringBuilder getEmptyHint() { return null; }
    @Override
    protected ArrayList<?> getItems() { return characters; }
    @Override
    protected String getScreenTitle() { return "Select Characters"; }
    @Override
    protected boolean isSearchable() { return false; }
    @Override
    protected boolean isMultiSelect() { return true; }

    @Override
    protected void loadItems()
    {
        Encounter enc = AppManager.encounter;
        adapter.reset();
        // Without an encounter or a parent the screen cancels, and a parent of any other type
        // leaves the list empty.
        if (null != enc && null != enc.parent) {
            if (enc.parent instanceof Adventure) {
                Adventure currentAdventure = (Adventure) enc.parent;
                characters.addAll(currentAdventure.allNpcs());
            }
            else if (enc.parent instanceof Campaign) {
                Campaign currentCampaign = (Campaign) enc.parent;
                characters.addAll(currentCampaign.allCreatures());
            }
        } else {
            // error condition cancel activity
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onAddClicked(View view) {
        // unsupported
    }

    @Override
    protected void onSearchChanged(String search) {
        // unsupported
    }

    @Override
    protected void bindView(final CombatantAdapter.CombatantViewHolder holder, Object item) {
        if (item instanceof Monster) {
            final Monster monster = (Monster) item;
            holder.title.setText(monster.label);
            holder.subtitle.setText(monster.displayName());

            holder.checkBox.setVisibility(View.VISIBLE);
            // The box is set from the shared list on every bind, so a row never shows a state left
            // over from earlier use.
            holder.checkBox.setChecked(selectedCharacters.contains(monster));
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the monster if present and adds it otherwise, then resyncs the box
                    // to the list.
                    if (selectedCharacters.contains(monster))
                        selectedCharacters.remove(monster);
                    else
                        selectedCharacters.add(monster);

                    ((CheckBox) v).setChecked(selectedCharacters.contains(monster));
                    updateActionButton();
                }
            });
        }
    }

    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object item) {
        if (item instanceof Monster) {
            Monster monster = (Monster) item;
            if (selectedCharacters.contains(monster))
                selectedCharacters.remove(monster);
            else
                selectedCharacters.add(monster);

            holder.checkBox.setChecked(selectedCharacters.contains(monster));
            updateActionButton();
            return false;
        }

        return false;
    }

    @Override
    protected void updateActionButton() {
        // Confirm is enabled only while at least one character is chosen.
        confirmButton.setEnabled(selectedCharacters.size() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select) {
            // With nothing selected the item falls through to the base handling instead of
            // finishing.
            if (selectedCharacters.size() > 0) {
                setResult(RESULT_OK);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
