/*
 * Builds the characters tab of an adventure screen. It has three RecyclerView lists: player
 * characters, NPCs, and a collapsible section of campaign NPCs. Each list is backed by an
 * ImageTextAdapter whose callback reorders a backing list on a move, opens the book view on a tap,
 * and fills each row with name, detail and portrait. onCreateView creates the adapters,
 * decorations and touch helpers once. refresh runs on every resume and after the campaign section
 * animates; it loads the items from the shared AppManager state, re-attaches the header add
 * buttons and decides whether the campaign section is shown. Edit, copy and add actions put a
 * Monster into AppManager and start another activity through AdventureActivity.instance with a
 * request code, so results arrive at that activity.
 */
package com.belvatix.gamemaster5.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.ActionMenu;
import com.belvatix.gamemaster5.common.HeaderView;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A tab fragment whose views and adapters are built only if AppManager.adventure is set when the
 * view is created. refresh then works on those same fields.
 */
public class AdventureCharactersFragment extends AdventureActivity.AdventureTabFragment {

    /**
     * Header above the player character list. A tap on its right button clears that button's
     * listener, so refresh attaches it again each time it runs.
     */
    private HeaderView pcHeader;
    /**
     * Rows for player characters. A move swaps entries in
     * AppManager.adventure.base.playerCharacters, while refresh loads the rows from
     * basePlayerCharacters().
     */
    private ImageTextAdapter pcAdapter;

    /**
     * Header above the NPC list. In both branches of refresh its right button starts
     * SelectCombatantActivity with the CHARACTER extra set.
     */
    private HeaderView npcHeader;
    /**
     * Shows adventure.npcs when both the adventure and the campaign have NPCs, otherwise the
     * result of ownAndBaseNpcs().
     */
    private ImageTextAdapter npcAdapter;

    /**
     * Container of the whole campaign NPC section. refresh sets it to GONE unless the adventure
     * and the campaign each have at least one NPC.
     */
    private View campaignNpcLayout;
    /**
     * Tap target that flips the campaign section between expanded and collapsed.
     */
    private View campaignNpcHeaderLayout;
    /**
     * Arrow rotated about its X axis: 0 degrees while the section is expanded, 180 degrees while
     * it is collapsed.
     */
    private ImageView campaignNpcExpandButton;
    /**
     * The section opens and closes by setting this list's height to WRAP_CONTENT or 0.
     */
    private RecyclerView campaignNpcsList;
    /**
     * Rows for AppManager.campaign.npcs. It is kept as a field so the delete handler of its own
     * rows can remove items from it.
     */
    private ImageTextAdapter campaignNpcAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false, because the fragment's view is attached to the
        // container by the fragment framework.
        View result = inflater.inflate(R.layout.fragment_adventure_characters, container, false);
        // Without an adventure, the bare layout is returned with no adapters, listeners or header
        // fields set up.
        if (AppManager.adventure != null) {
            pcHeader = result.findViewById(R.id.header_pc);
            // Callback for player character rows. Its three methods decide how rows move, what a
            // tap does and how a row is filled.
            pcAdapter = new ImageTextAdapter(getContext(), new ImageTextAdapter.ImageTextCallback() {
                @Override
                public void onItemMove(int fromPosition, int toPosition) {
                    if (fromPosition < toPosition) {
                        for (int x = fromPosition; x < toPosition; x = x + 1) {
                            Collections.swap(AppManager.adventure.base.playerCharacters, x, x + 1);
                        }
                    } else {
                        // A move toward the start swaps downward instead: moving 3 to 1 on
                        // [A,B,C,D] gives [A,D,B,C]. When fromPosition equals toPosition, neither
                        // loop runs and the list is unchanged.
                        for (int x = fromPosition; x > toPosition; x = x - 1) {
                            Collections.swap(AppManager.adventure.base.playerCharacters, x, x - 1);
                        }
                    }
                }

                @Override
                public boolean onItemClick(ImageTextAdapter.ImageTextViewHolder holder, final Object item) {
                    if (item instanceof Monster) {
                        AdventureActivity.instance.openBook(holder.itemView, item);
                    }
                    return false;
                }

                @Override
                public void onItemBound(ImageTextAdapter.ImageTextViewHolder holder, final Object item) {
                    if (item instanceof Monster) {
                        final Monster monster = (Monster) item;

                        holder.nameText.setText(monster.label);
                        holder.detailText.setText(monster.name);

                        holder.iconView.setVisibility(View.VISIBLE);
                        // With a bitmap, the portrait is drawn as a rounded drawable. Without one,
                        // the generic profile icon is shown, tinted with the secondary color.
                        if (monster.portrait.getBitmap() != null) {
                            holder.iconView.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), monster.portrait.getBitmap()));
                        } else {
                            holder.iconView.setImageResource (R.drawable.ic_circle_profile);
                            holder.iconView.setImageTintList(getResources().getColorStateList(R.color.secondary));
                        }
                        // The listener is replaced on every bind, so a recycled holder always acts
                        // on the monster it was last bound to.
                        holder.iconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Ids 50001, 50002 and 50003 stand for Edit, Copy and Delete and
                                // are matched in the switch below.
                                ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                                items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                                items.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                                items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                                new ActionMenu(getContext(), items, new ActionMenu.ActionMenuListener() {
                                    @Override
                                    public void onItemSelected(ActionMenu.ActionMenuItem item) {
                                        AlertDialog.Builder builder;
                                        switch (item.id) {
                                            case 50001:
                                                // Passes the listed Monster itself, not a copy, to
                                                // AppManager, then starts EditCharacterActivity
                                                // under request code 11001.
                                                AppManager.setMonster(monster);
                                                Intent intent = new Intent(AdventureActivity.instance, EditCharacterActivity.class);
                                                AdventureActivity.instance.startActivityForResult(intent, 11001);
                                                break;
                                            case 50002:
                                                // Copying asks for confirmation first. Cancel has no
                                                // listener, so it only closes the dialog.
                                                builder = new AlertDialog.Builder(AdventureActivity.instance).setMessage("Would you like to create a copy of this character?")
                                                        .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The copy built by the Monster copy constructor is
                                                                // handed to AppManager, and its uniqueId is reset to
                                                                // 0 through AppManager.monster. This relies on
                                                                // setMonster having stored that copy in
                                                                // AppManager.monster.
                                                                AppManager.setMonster(new Monster(monster));
                                                                AppManager.monster.uniqueId = 0;
                                                                Intent intent = new Intent(AdventureActivity.instance, EditCharacterActivity.class);
                                                                // The CREATE extra and request code 11000 are the
                                                                // same as the header's new-character button in
                                                                // refresh, so a copy returns like a new character.
                                                                intent.putExtra("CREATE", true);
                                                                AdventureActivity.instance.startActivityForResult(intent, 11000);
                                                            }
                                                        })
                                                        .setNegativeButton("Cancel", null);
                                                builder.create().show();
                                                break;
                                            case 50003:
                                                // Keep is the positive button and only dismisses the
                                                // dialog. The destructive Delete is on the negative
                                                // button.
                                                builder = new AlertDialog.Builder(AdventureActivity.instance).setMessage("Are you sure you want to delete this character?")
                                                        .setPositiveButton("Keep", null)
                                                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Removes the row from pcAdapter and the Monster
                                                                // from AppManager.campaign.playerCharacters in one
                                                                // step, with no undo.
                                                                pcAdapter.removeItem(monster);
                                                                AppManager.campaign.playerCharacters.remove(monster);
                                                            }
                                                        });
                                                builder.create().show();
                                                break;
                                        }
                                    }
                                })
                                    .show(v);
                            }
                        });
                    }
                }
            });
            RecyclerView pcsList = result.findViewById(R.id.pcs_list);
            pcsList.setLayoutManager(new LinearLayoutManager(getContext()));
            pcsList.setAdapter(pcAdapter);
            // Keeps the RecyclerView itself from taking focus, as with the other two lists.
            pcsList.setFocusable(false);
            // Adds half of the box_vertical_gap dimension below each row. The pixel value is
            // rounded first and then divided as an int, so 17.4 px rounds to 17 and gives 8 px.
            pcsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    int position = parent.getChildAdapterPosition(view);
                    // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view
                    // with no adapter position, and such views get no extra space.
                    if (position >= 0) {
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                    }
                }
            });
            // Wraps pcAdapter in an ItemTouchCallback and attaches it through ItemTouchHelper, so
            // touch gestures on pcsList follow that callback.
            ItemTouchCallback pcTouchCallback = new ItemTouchCallback(pcAdapter);
            new androidx.recyclerview.widget.ItemTouchHelper(pcTouchCallback).attachToRecyclerView(pcsList);

            npcHeader = result.findViewById(R.id.header_npc);
            // NPC rows behave like player rows, except for which list a move reorders, which
            // editor opens and how a deletion picks its list.
            npcAdapter = new ImageTextAdapter(getContext(), new ImageTextAdapter.ImageTextCallback() {
                @Override
                public void onItemMove(int fromPosition, int toPosition) {
                    ArrayList<Monster> list;
                    // Reorders adventure.npcs when it has at least one entry, otherwise
                    // campaign.npcs. The swap chain works the same way as in the player list.
                    if (AppManager.adventure.npcs.size() > 0) {
                        list = AppManager.adventure.npcs;
                    } else {
                        list = AppManager.campaign.npcs;
                    }
                    if (fromPosition < toPosition) {
                        for (int x = fromPosition; x < toPosition; x = x + 1) {
                            Collections.swap(list, x, x + 1);
                        }
                    } else {
                        for (int x = fromPosition; x > toPosition; x = x - 1) {
                            Collections.swap(list, x, x - 1);
                        }
                    }
                }

                @Override
                public boolean onItemClick(ImageTextAdapter.ImageTextViewHolder holder, final Object item) {
                    if (item instanceof Monster) {
                        AdventureActivity.instance.openBook(holder.itemView, item);
                    }
                    return false;
                }

                @Override
                public void onItemBound(ImageTextAdapter.ImageTextViewHolder holder, final Object item) {
                    if (item instanceof Monster) {
                        final Monster monster = (Monster) item;

                        holder.nameText.setText(monster.label);
                        holder.detailText.setText(monster.name);

                        holder.iconView.setVisibility(View.VISIBLE);
                        if (monster.portrait.getBitmap() != null) {
                            holder.iconView.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), monster.portrait.getBitmap()));
                        } else {
                            holder.iconView.setImageResource (R.drawable.ic_circle_profile);
                            holder.iconView.setImageTintList(getResources().getColorStateList(R.color.secondary));
                        }
                        holder.iconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                                items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                                items.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                                items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                                new ActionMenu(getContext(), items, new ActionMenu.ActionMenuListener() {
                                    @Override
                                    public void onItemSelected(ActionMenu.ActionMenuItem item) {
                                        AlertDialog.Builder builder;
                                        switch (item.id) {
                                            case 50001:
                                                AppManager.setMonster(monster);
                                                // NPCs open EditMonsterActivity instead of
                                                // EditCharacterActivity. Request code 11003 is also
                                                // used by the campaign NPC list's Edit item.
                                                Intent intent = new Intent(AdventureActivity.instance, EditMonsterActivity.class);
                                                AdventureActivity.instance.startActivityForResult(intent, 11003);
                                                break;
                                            case 50002:
                                                builder = new AlertDialog.Builder(AdventureActivity.instance).setMessage("Would you like to create a copy of this character?")
                                                        .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                AppManager.setMonster(new Monster(monster));
                                                                AppManager.monster.uniqueId = 0;
                                                                Intent intent = new Intent(AdventureActivity.instance, EditMonsterActivity.class);
                                                                intent.putExtra("CREATE", true);
                                                                // Request code 11002 is also used by the NPC
                                                                // header's add button in refresh, which starts
                                                                // SelectCombatantActivity instead.
                                                                AdventureActivity.instance.startActivityForResult(intent, 11002);
                                                            }
                                                        })
                                                        .setNegativeButton("Cancel", null);
                                                builder.create().show();
                                                break;
                                            case 50003:
                                                builder = new AlertDialog.Builder(AdventureActivity.instance).setMessage("Are you sure you want to delete this character?")
                                                        .setPositiveButton("Keep", null)
                                                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The row leaves the adapter first. The Monster is
                                                                // then removed from adventure.npcs if it is there,
                                                                // otherwise from campaign.npcs, so at most one list
                                                                // changes.
                                                                npcAdapter.removeItem(monster);
                                                                if (AppManager.adventure.npcs.contains(monster)) {
                                                                    AppManager.adventure.npcs.remove(monster);
                                                                } else if (AppManager.campaign.npcs.contains(monster)) {
                                                                    AppManager.campaign.npcs.remove(monster);
                                                                }
                                                            }
                                                        });
                                                builder.create().show();
                                                break;
                                        }
                                    }
                                })
                                        .show(v);
                            }
                        });
                    }
                }
            });
            // Set up like the player list: vertical layout, no focus, half-gap spacing and a touch
            // helper around npcAdapter.
            RecyclerView npcsList = result.findViewById(R.id.npcs_list);
            npcsList.setLayoutManager(new LinearLayoutManager(getContext()));
            npcsList.setAdapter(npcAdapter);
            npcsList.setFocusable(false);
            npcsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    int position = parent.getChildAdapterPosition(view);
                    if (position >= 0) {
                        // Same rounding and halving as in the player list's decoration.
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                    }
                }
            });
            // Attaches touch handling for the NPC list, with npcAdapter as the callback's target.
            ItemTouchCallback npcTouchCallback = new ItemTouchCallback(npcAdapter);
            new androidx.recyclerview.widget.ItemTouchHelper(npcTouchCallback).attachToRecyclerView(npcsList);

            // Views of the collapsible campaign section. refresh sets their visibility, height,
            // arrow rotation and click handling.
            campaignNpcLayout = result.findViewById(R.id.campaign_npc_layout);
            campaignNpcHeaderLayout = result.findViewById(R.id.campaign_npc_header_layout);
            campaignNpcExpandButton = result.findViewById(R.id.campaign_npc_expand_button);

            // Campaign NPC rows share the NPC list's editor, request codes and delete rule. Only
            // the list that a move reorders differs.
            campaignNpcAdapter = new ImageTextAdapter(getContext(), new ImageTextAdapter.ImageTextCallback() {
                @Override
                public void onItemMove(int fromPosition, int toPosition) {
                    // Reorders AppManager.adventure.base.npcs with the same chain of adjacent
                    // swaps, while refresh fills this adapter from campaign.npcs.
                    if (fromPosition < toPosition) {
                        for (int x = fromPosition; x < toPosition; x = x + 1) {
                            Collections.swap(AppManager.adventure.base.npcs, x, x + 1);
                        }
                    } else {
                        for (int x = fromPosition; x > toPosition; x = x - 1) {
                            Collections.swap(AppManager.adventure.base.npcs, x, x - 1);
                        }
                    }
                }

                @Override
                public boolean onItemClick(ImageTextAdapter.ImageTextViewHolder holder, final Object item) {
                    if (item instanceof Monster) {
                        AdventureActivity.instance.openBook(holder.itemView, item);
                    }
                    return false;
                }

                @Override
                public void onItemBound(ImageTextAdapter.ImageTextViewHolder holder, final Object item) {
                    if (item instanceof Monster) {
                        final Monster monster = (Monster) item;

                        holder.nameText.setText(monster.label);
                        holder.detailText.setText(monster.name);

                        holder.iconView.setVisibility(View.VISIBLE);
                        if (monster.portrait.getBitmap() != null) {
                            holder.iconView.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), monster.portrait.getBitmap()));
                        } else {
                            holder.iconView.setImageResource (R.drawable.ic_circle_profile);
                            holder.iconView.setImageTintList(getResources().getColorStateList(R.color.secondary));
                        }
                        holder.iconView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                                items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                                items.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                                items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                                new ActionMenu(getContext(), items, new ActionMenu.ActionMenuListener() {
                                    @Override
                                    public void onItemSelected(ActionMenu.ActionMenuItem item) {
                                        AlertDialog.Builder builder;
                                        switch (item.id) {
                                            case 50001:
                                                AppManager.setMonster(monster);
                                                Intent intent = new Intent(AdventureActivity.instance, EditMonsterActivity.class);
                                                // Request codes 11003 and 11002 are the same as in
                                                // the NPC list, so a returned result does not show
                                                // which of the two lists started it.
                                                AdventureActivity.instance.startActivityForResult(intent, 11003);
                                                break;
                                            case 50002:
                                                builder = new AlertDialog.Builder(AdventureActivity.instance).setMessage("Would you like to create a copy of this character?")
                                                        .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                AppManager.setMonster(new Monster(monster));
                                                                AppManager.monster.uniqueId = 0;
                                                                Intent intent = new Intent(AdventureActivity.instance, EditMonsterActivity.class);
                                                                intent.putExtra("CREATE", true);
                                                                AdventureActivity.instance.startActivityForResult(intent, 11002);
                                                            }
                                                        })
                                                        .setNegativeButton("Cancel", null);
                                                builder.create().show();
                                                break;
                                            case 50003:
                                                builder = new AlertDialog.Builder(AdventureActivity.instance).setMessage("Are you sure you want to delete this character?")
                                                        .setPositiveButton("Keep", null)
                                                        .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Drops the row from campaignNpcAdapter, then
                                                                // removes the Monster from adventure.npcs if
                                                                // present, otherwise from campaign.npcs.
                                                                campaignNpcAdapter.removeItem(monster);
                                                                if (AppManager.adventure.npcs.contains(monster)) {
                                                                    AppManager.adventure.npcs.remove(monster);
                                                                } else if (AppManager.campaign.npcs.contains(monster)) {
                                                                    AppManager.campaign.npcs.remove(monster);
                                                                }
                                                            }
                                                        });
                                                builder.create().show();
                                                break;
                                        }
                                    }
                                })
                                        .show(v);
                            }
                        });
                    }
                }
            });
            // Unlike the other two lists, this one is kept as a field, because refresh and the
            // header toggle change its height.
            campaignNpcsList = result.findViewById(R.id.campaign_npcs_list);
            campaignNpcsList.setLayoutManager(new LinearLayoutManager(getContext()));
            campaignNpcsList.setAdapter(campaignNpcAdapter);
            campaignNpcsList.setFocusable(false);
            campaignNpcsList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    int position = parent.getChildAdapterPosition(view);
                    if (position >= 0) {
                        // Same half-gap spacing as the other two lists.
                        outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                    }
                }
            });
            // Attaches touch handling for the campaign NPC list around campaignNpcAdapter.
            ItemTouchCallback campaignTouchCallback = new ItemTouchCallback(campaignNpcAdapter);
            new androidx.recyclerview.widget.ItemTouchHelper(campaignTouchCallback).attachToRecyclerView(campaignNpcsList);
        }

        // Returned in either case, with or without the adapters having been built.
        return result;
    }

    @Override
    public int getTabIconResId() {
        // Drawable resource used for this fragment's tab.
        return R.drawable.ic_account_multiple_white_24dp;
    }

    @Override
    public void refresh() {
        // Reloads all three lists from AppManager and re-binds the header buttons. It returns at
        // once, changing nothing, if either the adventure or the campaign is missing.
        if (AppManager.adventure == null || AppManager.campaign == null) return;
        // Player characters are reloaded from basePlayerCharacters() on every refresh.
        pcAdapter.setItems(AppManager.adventure.basePlayerCharacters());
        pcHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing its own listener stops a second tap from starting a second editor. The
                // next refresh, such as the one in onResume, attaches the listener again.
                v.setOnClickListener(null);
                // A new ally from Monster.createAlly(true) goes to EditCharacterActivity with
                // CREATE set, under request code 11000.
                AppManager.setMonster(Monster.createAlly(true));
                Intent intent = new Intent(AdventureActivity.instance, EditCharacterActivity.class);
                intent.putExtra("CREATE", true);
                AdventureActivity.instance.startActivityForResult(intent, 11000);
            }
        });
        // The campaign NPC section is shown separately only when both lists have entries
        if (AppManager.adventure.npcs.size() > 0 && AppManager.campaign.npcs.size() > 0) {
            campaignNpcLayout.setVisibility(View.VISIBLE);
            // In this branch the campaign's NPCs get their own list instead of being merged into
            // the NPC list.
            campaignNpcAdapter.setItems(AppManager.campaign.npcs);
            // AppManager.adventure.enabled holds the expanded state. true gives rotation 0 and
            // WRAP_CONTENT height; false gives 180 degrees and height 0.
            campaignNpcExpandButton.setRotationX(AppManager.adventure.enabled ? 0.0f : 180.0f);
            UiUtils.setViewHeight(campaignNpcsList, AppManager.adventure.enabled ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
            campaignNpcHeaderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the stored flag first, so flipAndAnimateHeight receives the new state.
                    // The flag lives on the adventure object, so it is shared with anything else
                    // that reads it.
                    AppManager.adventure.enabled = !AppManager.adventure.enabled;
                    UiUtils.flipAndAnimateHeight(AppManager.adventure.enabled, campaignNpcExpandButton, campaignNpcsList, new Runnable() {
                        @Override
                        public void run() {
                            // Re-running refresh re-reads the flag and sets the arrow and list
                            // height to fixed values matching it.
                            refresh();
                        }
                    });
                }
            });
            // With both lists non-empty, the NPC list shows only the adventure's own NPCs.
            npcAdapter.setItems(AppManager.adventure.npcs);
            npcHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared for the same reason as the player header's button, so a second tap
                    // does nothing until the next refresh.
                    v.setOnClickListener(null);
                    Intent intent = new Intent(AdventureActivity.instance, SelectCombatantActivity.class);
                    intent.putExtra("CHARACTER", true);
                    AdventureActivity.instance.startActivityForResult(intent, 11002);
                }
            });
        } else {
            // Otherwise the campaign section is hidden and the NPC list shows the combined list
            // from ownAndBaseNpcs().
            campaignNpcLayout.setVisibility(View.GONE);
            npcAdapter.setItems(AppManager.adventure.ownAndBaseNpcs());
            // Same add action as the other branch: SelectCombatantActivity with CHARACTER set,
            // under request code 11002.
            npcHeader.rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setOnClickListener(null);
                    Intent intent = new Intent(AdventureActivity.instance, SelectCombatantActivity.class);
                    intent.putExtra("CHARACTER", true);
                    AdventureActivity.instance.startActivityForResult(intent, 11002);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume reloads the lists after the edit and select activities
        // return, and restores header listeners that a tap cleared.
        refresh();
    }
}
