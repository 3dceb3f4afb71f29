/*
 * Builds the compendium start page from collapsible sections for monsters, environments, items and
 * spell classes, and each sub-entry navigates to a listing page through the CompendiumActivity
 * instance. Every section header flips its own expanded flag, animates its submenu open or shut
 * and turns its arrow. The spell-class section is filled from the database's sorted tags through a
 * CompendiumMenuAdapter. onCreateView must therefore run before populateSpellClasses, which reads
 * both that adapter and the inflated root view.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;

public class CompendiumMainFragment extends androidx.fragment.app.Fragment {
    /**
     * Root of the inflated layout; the click handlers look up their arrow and submenu views from
     * it at click time, and populateSpellClasses reads it as well.
     */
    private View rootView;

    /**
     * Section open states, all true at start so every section first shows expanded. Each header
     * click flips its flag before animating, and the end state of the animation is read back from
     * the same flag.
     */
    private boolean monstersExpanded = true;
    private boolean environmentsExpanded = true;
    private boolean itemsExpanded = true;
    private boolean spellClassesExpanded = true;

    /**
     * Created in onCreateView and null until then, so populateSpellClasses must not be called
     * before the view exists.
     */
    private CompendiumMenuAdapter spellClassAdapter;

    public CompendiumMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment framework adds the returned view
        // to the container itself.
        rootView = inflater.inflate(R.layout.fragment_compendium_main, container, false);

        Context context = getContext();

        AppManager.getDatabase();

        HeaderView header = rootView.findViewById(R.id.main_header);
        header.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Each navigation entry asks the activity instance to switch pages; the fragment keeps no
        // navigation state of its own.
        rootView.findViewById(R.id.bookmarks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.BOOKMARKS);
            }
        });

        // Monsters
        rootView.findViewById(R.id.monsters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first, so flipAndAnimateHeight receives the new target
                // state: true opens the submenu and false closes it.
                monstersExpanded = !monstersExpanded;
                final View button = rootView.findViewById(R.id.monsters_button);
                final View submenu = rootView.findViewById(R.id.monsters_submenu);
                // The Runnable sets the layout from the flag: height WRAP_CONTENT when open or 0
                // when closed, and arrow rotationX 0 or 180. For example, a first click on an open
                // section sets the flag to false, giving height 0 and an arrow turned 180 degrees.
                UiUtils.flipAndAnimateHeight(monstersExpanded, button, submenu, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(submenu, monstersExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
                        button.setRotationX(monstersExpanded ? 0 : 180);
                    }
                });
            }
        });

        // The three monster entries differ only in the Page value they pass: LIST_MONSTERS,
        // LIST_MONSTERS_CR or LIST_MONSTERS_TYPE.
        rootView.findViewById(R.id.monsters_alphabet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_MONSTERS);
            }
        });
        rootView.findViewById(R.id.monsters_cr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_MONSTERS_CR);
            }
        });
        rootView.findViewById(R.id.monsters_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_MONSTERS_TYPE);
            }
        });

        // Environments
        rootView.findViewById(R.id.environments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The environments section uses the same toggle-then-animate steps as the monster
                // section, driving its own arrow and submenu.
                environmentsExpanded = !environmentsExpanded;
                final View button = rootView.findViewById(R.id.environments_button);
                final View submenu = rootView.findViewById(R.id.environments_submenu);
                UiUtils.flipAndAnimateHeight(environmentsExpanded, button, submenu, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(submenu, environmentsExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
                        button.setRotationX(environmentsExpanded ? 0 : 180);
                    }
                });
            }
        });
        // Every terrain entry opens the same LIST_ENVIRONMENT page and differs only in the
        // Monster.Terrain value passed with it. A new terrain needs both a view in the layout and
        // a handler of this shape.
        rootView.findViewById(R.id.environments_arctic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.ARCTIC);
            }
        });
        rootView.findViewById(R.id.environments_coastal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.COASTAL);
            }
        });
        rootView.findViewById(R.id.environments_desert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.DESERT);
            }
        });
        rootView.findViewById(R.id.environments_forest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.FOREST);
            }
        });
        rootView.findViewById(R.id.environments_grassland).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.GRASSLAND);
            }
        });
        rootView.findViewById(R.id.environments_hill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.HILL);
            }
        });
        rootView.findViewById(R.id.environments_mountain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.MOUNTAIN);
            }
        });
        rootView.findViewById(R.id.environments_swamp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.SWAMP);
            }
        });
        rootView.findViewById(R.id.environments_underdark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.UNDERDARK);
            }
        });
        rootView.findViewById(R.id.environments_underwater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.UNDERWATER);
            }
        });
        rootView.findViewById(R.id.environments_urban).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openEnvironmentPage(CompendiumActivity.Page.LIST_ENVIRONMENT,
                        Monster.Terrain.URBAN);
            }
        });

        // Items
        rootView.findViewById(R.id.items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The items section collapses a view named items_list rather than a submenu, but
                // it follows the same toggle-then-animate steps as the other sections.
                itemsExpanded = !itemsExpanded;
                final View button = rootView.findViewById(R.id.items_button);
                final View list = rootView.findViewById(R.id.items_list);
                UiUtils.flipAndAnimateHeight(itemsExpanded, button, list, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(list, itemsExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
                        button.setRotationX(itemsExpanded ? 0 : 180);
                    }
                });
            }
        });
        // Each item category maps to its own Page value, and items_all further down opens the
        // combined LIST_ITEMS page.
        rootView.findViewById(R.id.items_armor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_ARMOR);
            }
        });
        rootView.findViewById(R.id.items_weapons).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_WEAPONS);
            }
        });
        rootView.findViewById(R.id.items_gear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_GEAR);
            }
        });
        rootView.findViewById(R.id.items_wondrous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_WONDROUS);
            }
        });
        rootView.findViewById(R.id.items_wealth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_WEALTH);
            }
        });

        rootView.findViewById(R.id.items_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_ITEMS);
            }
        });

        // Spells
        rootView.findViewById(R.id.spell_classes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggle for the spell-class section. Its submenu height is also reset by
                // populateSpellClasses each time the tags are reloaded.
                spellClassesExpanded = !spellClassesExpanded;
                final View button = rootView.findViewById(R.id.spell_classes_button);
                final View submenu = rootView.findViewById(R.id.spell_classes_submenu);
                UiUtils.flipAndAnimateHeight(spellClassesExpanded, button, submenu, new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.setViewHeight(submenu, spellClassesExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
                        button.setRotationX(spellClassesExpanded ? 0 : 180);
                    }
                });
            }
        });
        // Opens the full spell list, apart from the per-class rows in the list below.
        rootView.findViewById(R.id.spell_classes_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompendiumActivity.getInstance().openPage(CompendiumActivity.Page.LIST_SPELLS);
            }
        });

        // The spell-class rows live in a RecyclerView that populateSpellClasses fills just below,
        // so the adapter and layout manager must be attached before that call.
        spellClassAdapter = new CompendiumMenuAdapter(context);
        RecyclerView spellClassesList = rootView.findViewById(R.id.spell_classes_list);
        spellClassesList.setLayoutManager(new LinearLayoutManager(context));
        spellClassesList.setAdapter(spellClassAdapter);
        spellClassesList.setFocusable(false);

        // Fills the list once the adapter is attached. The method is public and can be called
        // again later to reload the tags.
        populateSpellClasses();

        return rootView;
    }

    public void onQueryChanged(String query) {
    }

    /**
     * Reloads the spell-class rows from the database's sorted tags, then re-applies the submenu
     * height from spellClassesExpanded. WRAP_CONTENT lets an open submenu resize to the new row
     * count, and a closed one stays at 0. It needs onCreateView to have set rootView and
     * spellClassAdapter first.
     */
    public void populateSpellClasses() {
        AppManager.getDatabase();
        // The tags are copied into a new ArrayList<Object> because setItems takes that type, so
        // later changes to the database's own collection do not reach the adapter.
        spellClassAdapter.setItems(new ArrayList<Object>(AppManager.getDatabase().getSortedTags()));
        UiUtils.setViewHeight(rootView.findViewById(R.id.spell_classes_submenu),
                spellClassesExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
    }
}
