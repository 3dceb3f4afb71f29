/*
 * Shows a stat block for an item, monster or spell in a popup anchored below a view. Each show
 * method binds a StatBlockBinder to the matching content section of the inflated book layout, then
 * calls layoutAsPopup to add padding and size the window. layoutAsPopup reads the root view from
 * contentCard, which is null until one of the show methods sets it, so it has to run after one of
 * them.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.PopupPresenter;
import com.belvatix.gamemaster5.common.StatBlockBinder;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.model.Spell;

public class BookPopup extends PopupPresenter {
    private StatBlockBinder contentCard;

    BookPopup(Context context) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_book, null);
        View bar = contentView.findViewById(R.id.bar);
        // The bar in the shared book layout is hidden when the layout is used as a popup.
        bar.setVisibility(View.GONE);
    }

    public void layoutAsPopup(View anchor) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        LinearLayout layout = contentCard.getRootView().findViewById(R.id.book_layout);
        int padding = (int) (16 * displayMetrics.density);
        layout.setPadding(padding, padding, padding, padding);
        int margin = (int) (16 * displayMetrics.density);
        // The width is 384 dp, capped by the screen width minus a 16 dp margin on each side. With
        // density 2 on a 600 px wide screen that gives min(768, 600 - 64) = 536 px.
        int width = (int) Math.min(384 * displayMetrics.density, displayMetrics.widthPixels - 2 * margin); // Card max width
        showAnchored(anchor, width, WindowManager.LayoutParams.WRAP_CONTENT, margin, PopupPlacement.BELOW);
    }

    public void showItem(View anchor, Item item) {
        contentCard = new StatBlockBinder(contentView.findViewById(R.id.content_item));
        contentCard.bindItem(context, item);
        layoutAsPopup(anchor);
    }

    public void showMonster(View anchor, Monster monster) {
        contentCard = new StatBlockBinder(contentView.findViewById(R.id.content_monster));
        contentCard.bindCompendiumFlagged(context, monster, null, null, true);
        layoutAsPopup(anchor);
    }

    public void showSpell(View anchor, Spell spell) {
        contentCard = new StatBlockBinder(contentView.findViewById(R.id.content_spell));
        contentCard.bindSpellDetail(context, spell, true);
        layoutAsPopup(anchor);
    }
}
