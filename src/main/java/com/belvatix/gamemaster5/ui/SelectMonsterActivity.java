/*
 * Lists creatures from the database according to the "CATEGORY" sort mode: bookmarked only,
 * recently used, or all, with all optionally sorted by type or challenge rating. Tapping a
 * creature sets MonsterScalerActivity's static fields from it and opens the scaler. The add action
 * seeds MonsterBuilderActivity's static template instead. The "CHARACTER" extra decides whether
 * the creature becomes an ally or an enemy. Search filters the loaded list by name.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.MonsterTemplate;
import com.belvatix.gamemaster5.model.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectMonsterActivity extends ListBaseActivity {

    /**
     * Read from the "CHARACTER" extra in loadItems: true makes picks allies, and false makes them
     * enemies.
     */
    private Boolean isCharacter = false;
    private Monster.SortMode sortMode = Monster.SortMode.ALPHABETICAL;
    private ArrayList<Monster> monsters = new ArrayList<>();

    @Override
    protected void bindView(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (!(object instanceof Monster))
            return;

        Monster monster = (Monster)object;
        holder.title.setText(monster.name);
        holder.subtitle.setText(monster.statLine());
    }

    @Override
    protected boolean onItemClicked(CombatantAdapter.CombatantViewHolder holder, Object object) {
        if (!(object instanceof Monster))
            return false;

        Monster monster = (Monster)object;

        // The scaler receives a new Monster built from the tapped one, plus a MonsterTemplate
        // built from that Monster. Both are set as statics before the activity starts, because the
        // intent carries only flags.
        Monster tmp = new Monster(monster);
        MonsterScalerActivity.currentMonster = tmp;
        MonsterScalerActivity.currentMonster.ally = isCharacter;
        MonsterScalerActivity.currentMonster.enemy = !isCharacter;
        // Enemies are labelled with the creature's name; allies keep whatever label the Monster
        // constructor gave them.
        if (!isCharacter)
            MonsterScalerActivity.currentMonster.label = tmp.name;
        MonsterScalerActivity.scalerState = new MonsterTemplate(tmp);

        Intent i = new Intent(context, MonsterScalerActivity.class);
        i.putExtra("SELECT", true);
        i.putExtra("SLIDE", true);
        startActivityForResult(i, 10000);

        // The tapped monster from the list, not the copy, is recorded as recent.
        AppManager.getDatabase().addRecentMonster(monster);
        return true;
    }

    @Override
    protected SpannableStringBuilder getEmptyHint() {
        return Source.withDisclaimer("Where are the other creature?");
    }

    @Override
    protected ArrayList<?> getItems() {
        return monsters;
    }

    @Override
    protected String getScreenTitle() {
        return "Select a Creature";
    }

    @Override
    protected void onAddClicked(View view) {
        // The new template's ally flag follows isCharacter, and the same flag is also sent as the
        // "CHARACTER" extra.
        MonsterBuilderActivity.currentMonster = new MonsterTemplate();
        MonsterBuilderActivity.currentMonster.ally = isCharacter;

        Intent i = new Intent(this, MonsterBuilderActivity.class);
        i.putExtra("SELECT", true);
        i.putExtra("CHARACTER", isCharacter);
        startActivityForResult(i, 10000);
    }

    @Override
    protected void onSearchChanged(String text) {
        ArrayList<Monster> display = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            display = monsters;
        } else {
            String match = text.toLowerCase();
            for (Monster monster : monsters) {
                if (monster.name.toLowerCase().contains(match)) {
                    display.add(monster);
                }
            }
        }

        adapter.setItems(display);
    }

    @Override
    protected void loadItems() {
        Intent i = getIntent();
        // This is null if the extra is absent; no comparison below matches null, so every monster
        // is listed in database order.
        sortMode = (Monster.SortMode)i.getSerializableExtra("CATEGORY");
        isCharacter = i.getBooleanExtra("CHARACTER",false);

        // BOOKMARK and RECENT keep their source order. TYPE and CR load all monsters and then sort
        // them. ALPHABETICAL, like any other mode, keeps database order as loaded.
        if (sortMode == Monster.SortMode.BOOKMARK){
            for (Monster monster : AppManager.getDatabase().monsters){
                if (monster.bookmarked)
                    monsters.add(monster);
            }
        } else if (sortMode == Monster.SortMode.RECENT){
            monsters.addAll(AppManager.getDatabase().recentMonsters);
        }
        else {
            monsters.addAll(AppManager.getDatabase().monsters);
        }

        if (sortMode == Monster.SortMode.TYPE){
            // Collections.sort is stable, so monsters of equal type, or of equal challenge rating
            // below, keep their database order.
            Collections.sort(monsters, new Comparator<Monster>() {
                @Override
                public int compare(Monster o1, Monster o2) {
                    return o1.type.compareTo(o2.type);
                }
            });

        }else if (sortMode == Monster.SortMode.CR){
            Collections.sort(monsters, new Comparator<Monster>() {
                @Override
                public int compare(Monster o1, Monster o2) {
                    return o1.challengeRating.compareTo(o2.challengeRating);
                }
            });


        }
    }
}
