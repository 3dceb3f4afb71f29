/*
 * Two reorderable lists, player characters and NPCs, built on the adventure characters layout with
 * its campaign-NPC section hidden. One adapter factory serves both lists; its pcs flag picks the
 * campaign list to reorder or delete from, the edit screen and the request codes. Data is bound in
 * refreshData(), which runs on every onResume and also re-arms the header add buttons. Edits,
 * copies and additions arrive through CampaignActivity and appear at the next resume. Everything
 * reads AppManager.campaign and does nothing when it is null.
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

import androidx.recyclerview.widget.ItemTouchHelper;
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
 * The campaign's characters tab: its player characters (campaign.playerCharacters) and NPCs (campaign.npcs).
 * The sibling of AdventureCharactersFragment; results (11000 new PC, 11002 new NPC) are handled by CampaignActivity.
 */
public class CampaignCharactersFragment extends CampaignActivity.CampaignTabFragment {

    /**
     * Header views are kept for refreshData(), which sets their add buttons.
     */
    private HeaderView pcHeader;
    private ImageTextAdapter pcAdapter;

    private HeaderView npcHeader;
    private ImageTextAdapter npcAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_adventure_characters, container, false);
        // Without a campaign the bare layout is returned and the adapters stay null; refreshData()
        // also returns early in that case.
        if (AppManager.campaign == null)
            return result;

        // The campaign has no separate campaign-NPC section
        result.findViewById(R.id.campaign_npc_layout).setVisibility(View.GONE);

        pcHeader = result.findViewById(R.id.header_pc);
        pcAdapter = createAdapter(true);
        setupList((RecyclerView) result.findViewById(R.id.pcs_list), pcAdapter);

        npcHeader = result.findViewById(R.id.header_npc);
        npcAdapter = createAdapter(false);
        setupList((RecyclerView) result.findViewById(R.id.npcs_list), npcAdapter);

        return result;
    }

    /**
     * pcs true selects playerCharacters, EditCharacterActivity and codes 11000 (copy) and 11001
     * (edit); false selects npcs, EditMonsterActivity, 11002 and 11003.
     */
    private ImageTextAdapter createAdapter(final boolean pcs) {
        return new ImageTextAdapter(getContext(), new ImageTextAdapter.ImageTextCallback() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // The list is looked up on each move, so it follows whichever campaign is current.
                ArrayList<Monster> list = pcs ? AppManager.campaign.playerCharacters : AppManager.campaign.npcs;
                // Adjacent swaps move one element and shift the rest by one, keeping the campaign
                // list in the adapter's order: moving 0 to 2 in [A,B,C] gives [B,A,C] and then
                // [B,C,A].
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
                    // A tap opens the character in CampaignActivity's book overlay.
                    CampaignActivity.instance.openBook(holder.itemView, item);
                }
                return false;
            }

            @Override
            public void onItemBound(ImageTextAdapter.ImageTextViewHolder holder, final Object item) {
                if (item instanceof Monster) {
                    final Monster monster = (Monster) item;

                    // The label is the main line and the name is the detail line.
                    holder.nameText.setText(monster.label);
                    holder.detailText.setText(monster.name);

                    holder.iconView.setVisibility(View.VISIBLE);
                    // A portrait bitmap is shown rounded; without one, a profile placeholder
                    // tinted with the secondary colour is used.
                    if (monster.portrait.getBitmap() != null) {
                        holder.iconView.setImageDrawable(UiUtils.toRoundedDrawable(getResources(), monster.portrait.getBitmap()));
                    } else {
                        holder.iconView.setImageResource(R.drawable.ic_circle_profile);
                        holder.iconView.setImageTintList(getResources().getColorStateList(R.color.secondary));
                    }
                    // The listener captures this row's monster, so each menu acts on its own
                    // character.
                    holder.iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<ActionMenu.ActionMenuItem> items = new ArrayList<>();
                            // These ids are the cases of the switch below.
                            items.add(new ActionMenu.ActionMenuItem("Edit", R.drawable.ic_create_white_24dp, 50001));
                            items.add(new ActionMenu.ActionMenuItem("Copy", R.drawable.ic_content_copy_white_24dp, 50002));
                            items.add(new ActionMenu.ActionMenuItem("Delete", R.drawable.ic_delete_forever_white_24dp, 50003));
                            // The menu is anchored to the tapped icon.
                            new ActionMenu(getContext(), items, new ActionMenu.ActionMenuListener() {
                                @Override
                                public void onItemSelected(ActionMenu.ActionMenuItem item) {
                                    AlertDialog.Builder builder;
                                    switch (item.id) {
                                        case 50001:
                                            // The original object goes to the editor through
                                            // AppManager.monster, under request code 11001 or
                                            // 11003.
                                            AppManager.setMonster(monster);
                                            Intent intent = new Intent(CampaignActivity.instance, pcs ? EditCharacterActivity.class : EditMonsterActivity.class);
                                            CampaignActivity.instance.startActivityForResult(intent, pcs ? 11001 : 11003);
                                            break;
                                        case 50002:
                                            builder = new AlertDialog.Builder(CampaignActivity.instance).setMessage("Would you like to create a copy of this character?")
                                                    .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The copy is edited as a new character: its
                                                            // uniqueId is cleared and the CREATE extra is set.
                                                            // It is started under the create codes, 11000 or
                                                            // 11002, for CampaignActivity to handle as a new
                                                            // character.
                                                            AppManager.setMonster(new Monster(monster));
                                                            AppManager.monster.uniqueId = 0;
                                                            Intent intent = new Intent(CampaignActivity.instance, pcs ? EditCharacterActivity.class : EditMonsterActivity.class);
                                                            intent.putExtra("CREATE", true);
                                                            CampaignActivity.instance.startActivityForResult(intent, pcs ? 11000 : 11002);
                                                        }
                                                    })
                                                    .setNegativeButton("Cancel", null);
                                            builder.create().show();
                                            break;
                                        case 50003:
                                            // The positive button keeps the character; deletion is
                                            // on the negative button.
                                            builder = new AlertDialog.Builder(CampaignActivity.instance).setMessage("Are you sure you want to delete this character?")
                                                    .setPositiveButton("Keep", null)
                                                    .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if (pcs) {
                                                                // The row leaves the adapter and the character
                                                                // leaves the campaign list; no other screen is
                                                                // started.
                                                                pcAdapter.removeItem(monster);
                                                                AppManager.campaign.playerCharacters.remove(monster);
                                                            } else {
                                                                npcAdapter.removeItem(monster);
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
    }

    private void setupList(RecyclerView list, ImageTextAdapter adapter) {
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        list.setFocusable(false);
        // Each row gets half the box gap below it.
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // getChildAdapterPosition returns -1 for views with no adapter position, such as
                // rows being removed, and those get no offset.
                if (position >= 0) {
                    // Rounded first, then halved by integer division: a 17 px gap gives 8 px per
                    // row.
                    outRect.bottom = Math.round(getResources().getDimension(R.dimen.box_vertical_gap)) / 2;
                }
            }
        });
        // Drag gestures are routed through ItemTouchCallback to this adapter.
        new ItemTouchHelper(new ItemTouchCallback(adapter)).attachToRecyclerView(list);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_account_multiple_white_24dp;
    }

    @Override
    public void refreshData() {
        if (AppManager.campaign == null) return;
        // The adapters are given the campaign's own lists again on every call.
        pcAdapter.setItems(AppManager.campaign.playerCharacters);
        pcHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself on its first tap, so a second tap cannot start a
                // second screen; refreshData() installs it again on the next resume.
                v.setOnClickListener(null);
                // A new ally from Monster.createAlly(true) goes to EditCharacterActivity in create
                // mode, and its result comes back as 11000.
                AppManager.setMonster(Monster.createAlly(true));
                Intent intent = new Intent(CampaignActivity.instance, EditCharacterActivity.class);
                intent.putExtra("CREATE", true);
                CampaignActivity.instance.startActivityForResult(intent, 11000);
            }
        });
        npcAdapter.setItems(AppManager.campaign.npcs);
        npcHeader.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setOnClickListener(null);
                // NPCs are added by picking one in SelectCombatantActivity with the CHARACTER
                // extra, not by creating one here.
                Intent intent = new Intent(CampaignActivity.instance, SelectCombatantActivity.class);
                intent.putExtra("CHARACTER", true);
                CampaignActivity.instance.startActivityForResult(intent, 11002);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume shows the additions, edits and copies made on the screens
        // started above.
        refreshData();
    }
}
