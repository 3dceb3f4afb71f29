/*
 * Binds a mixed list of rollable entries into rows: Attack, Monster.SaveBonus, Monster.SkillBonus,
 * or a plain String holding a dice formula. The type of each item decides its label and what a tap
 * does. A tap opens a RollDialog in normal mode, and attack, save and skill rows also get a
 * long-press listener whose menu callback rolls with advantage or disadvantage. Those helper
 * classes reach back into this adapter through the package-private context field and, for attacks,
 * through startRoll.
 */
package com.belvatix.gamemaster5.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.model.Attack;
import com.belvatix.gamemaster5.model.Monster;
import com.belvatix.gamemaster5.util.DiceFormula;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.ArrayList;

public class CompendiumRollAdapter extends RecyclerView.Adapter<CompendiumRollAdapter.RollViewHolder> {
    /**
     * Held by reference, not copied, so the caller's list is used directly and any changes to it
     * show only after setItems or a notify call.
     */
    private ArrayList<Object> items;
    /**
     * Package-private so the long-press listeners can build their ActionMenu with the same
     * context.
     */
    Context context;
    private LayoutInflater inflater;

    public CompendiumRollAdapter(Context context) {
        this(context, new ArrayList<Object>(), false);
    }

    public CompendiumRollAdapter(Context context, ArrayList<Object> items) {
        this(context, items, false);
    }
    public CompendiumRollAdapter(Context context, ArrayList<Object> items, boolean canEdit) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    private void rollNormal(View anchor, Attack attack, RollDialog.RollKind kind) {
        startRoll(anchor, attack, kind, RollDialog.RollMode.NORMAL);
    }

    /**
     * Shared by taps (normal mode, via rollNormal) and by the attack long-press callback
     * (advantage or disadvantage). The action follows the kind: ATTACK gives ACTION_ATTACK and any
     * other kind gives ACTION_DAMAGE. The formula is a d20 with the hit bonus appended in signed
     * form, so a bonus of 5 gives "1d20" followed by formatSigned(5).
     */
    void startRoll(View anchor, Attack attack, RollDialog.RollKind kind, RollDialog.RollMode mode) {
        final RollDialog dialog = new RollDialog(context);

        dialog.action = (kind == RollDialog.RollKind.ATTACK ? RollDialog.RollAction.ACTION_ATTACK : RollDialog.RollAction.ACTION_DAMAGE);
        dialog.mode = mode;
        dialog.kind = kind;
        dialog.title = attack.name;
        dialog.formula = "1d20" + UiUtils.formatSigned(attack.getHitBonus());
        dialog.damageExpression = attack.getDamageExpression();
        dialog.criticalDamageExpression = attack.getDamageText();
        dialog.callback = null;

        dialog.show(anchor);
    }

    @Override
    public void onBindViewHolder(RollViewHolder holder, int position) {
        // Positions outside the list return early and leave the holder as it was.
        if (position < 0 || position >= items.size()) {
            return;
        }
        Object item = items.get(position);

        if (item instanceof Attack) {
            Attack attack = (Attack) item;
            holder.label.setText(UiUtils.formatSpacedLabel(
                    (attack.name.isEmpty() ? "" : attack.name),
                    attack.describe())
            );
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rollNormal(view, attack, RollDialog.RollKind.ATTACK);
                }
            });
            // A long press opens the advantage or disadvantage menu for this attack.
            holder.container.setOnLongClickListener(new AttackLongClickListener(this, attack));
            holder.divider.setVisibility(View.VISIBLE);
        } else if (item instanceof Monster.SaveBonus) {
            final Monster.SaveBonus save = (Monster.SaveBonus) item;
            // The label is built once and captured by both the tap handler and the long-press
            // listener, so the dialog title is the same either way. For example, an ability whose
            // label is "Dex" yields "Dex Saving Throw".
            final String label = save.ability.label() + " Saving Throw";
            holder.label.setText(UiUtils.formatSpacedLabel(label, UiUtils.formatSigned(save.modifier)));
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RollDialog.rollNormal(view, label, save.modifier);
                }
            });
            holder.container.setOnLongClickListener(new SavingThrowLongClickListener(this, label, save));
        } else if (item instanceof Monster.SkillBonus) {
            final Monster.SkillBonus skill = (Monster.SkillBonus) item;
            final String label = skill.skill.label();
            holder.label.setText(UiUtils.formatSpacedLabel(label, UiUtils.formatSigned(skill.modifier)));
            // The save row uses the static RollDialog.rollNormal helper, but the skill tap fills
            // the dialog fields itself. Its long-press path still goes through
            // RollDialog.rollWithMode.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final RollDialog dialog = new RollDialog(context);

                    dialog.title = label;
                    dialog.formula = "1d20" + UiUtils.formatSigned(skill.modifier);
                    dialog.callback = null;
                    dialog.mode = RollDialog.RollMode.NORMAL;

                    dialog.show(view);
                }
            });
            holder.container.setOnLongClickListener(new SkillCheckLongClickListener(this, label, skill));
        } else if (item instanceof String) {
            final String text = (String) item;
            // A String item is a dice formula. The row shows its display form in bold, while a tap
            // passes the raw text to the dialog as the formula.
            SpannableStringBuilder builder = new SpannableStringBuilder(DiceFormula.toDisplayString(text));
            builder.setSpan(new StyleSpan(Typeface.BOLD),
                    0,
                    builder.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.label.setText(builder);
            // Cleared because a recycled holder may still carry an attack, save or skill
            // long-press listener, and formula rows have no mode menu.
            holder.container.setOnLongClickListener(null);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final RollDialog dialog = new RollDialog(context);

                    dialog.title = "Dice Roll";
                    dialog.formula = text;
                    dialog.callback = null;
                    dialog.mode = RollDialog.RollMode.NORMAL;

                    dialog.show(view);
                }
            });
        }
    }

    @Override
    public RollViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View listItem = inflater.inflate(R.layout.item_compendium_roll, viewGroup, false);
        return new RollViewHolder(listItem);
    }

    /**
     * Swaps in the caller's list as it is and calls notifyDataSetChanged, so every visible row is
     * bound again.
     */
    public void setItems(ArrayList<Object> items, boolean canEdit) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row views found in item_compendium_roll: the whole row as the click target, plus
     * the text label, an icon and a divider line.
     */
    public class RollViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView icon;
        public TextView label;
        public View divider;

        RollViewHolder(View itemView) {
            super(itemView);
            container = itemView;
            label = container.findViewById(R.id.text);
            icon = container.findViewById(R.id.icon);
            divider = container.findViewById(R.id.line);
        }
    }
}
