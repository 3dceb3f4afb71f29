/*
 * Edits the monster action shared in AppManager.action: its name, description, recharge type with
 * a charge count shown only for daily recharge, and a reorderable list of attacks. An attack is
 * handed to EditAttackActivity through its static attack field and started for a result: code 2001
 * brings back a new attack that is appended, 2002 returns one edited through the same object, and
 * any successful return reruns updateViews. validate writes the fields back, raises charges to at
 * least 1 and requires a name and a description.
 */
package com.belvatix.gamemaster5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Attack;
import com.belvatix.gamemaster5.model.Monster.RechargeType;
import com.belvatix.gamemaster5.util.ItemTouchCallback;
import com.belvatix.gamemaster5.util.UiUtils;

import java.util.Collections;

public class EditMonsterActionActivity extends EditorActivity
{
    private EditBoxText nameInput;
    private EditBoxText bodyInput;
    private EditBoxText chargesInput;
    private EditBoxSpinner rechargeSpinner;
    private EditBoxSelect addAttackButton;

    private SelectEditAdapter attackAdapter;

    /**
     * Used in the title and in the missing-field messages.
     */
    private String typeName = "Action";

    /**
     * When set, a save refills the current charges to the maximum in validate.
     */
    private Boolean requiresCharges = false;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_edit_monster_action;
    }

    @Override
    protected void initViews()
    {
        if (AppManager.action == null)
        {
            setResult(Activity.RESULT_CANCELED);
            finish(); return;
        }

        nameInput = findViewById(R.id.input_name);
        bodyInput = findViewById(R.id.input_body);
        chargesInput = findViewById(R.id.input_charges);

        rechargeSpinner = findViewById(R.id.input_recharge);
        UiUtils.setupSpinner(baseContext, rechargeSpinner.spinner, RechargeType.labels());
        rechargeSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Written straight to the action so updateChargesVisibility sees the new type at
                // once.
                AppManager.action.recharge = RechargeType.fromIndex(rechargeSpinner.spinner.getSelectedItemPosition());
                updateChargesVisibility();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        addAttackButton = findViewById(R.id.add_attack);

        attackAdapter = new SelectEditAdapter(baseContext, new SelectEditAdapter.SelectEditListener()
        {
            @Override
            public void onBindItem(EditBoxSelect box, Object data)
            {
                if (data instanceof Attack)
                {
                    Attack attack = (Attack) data;
                    // A named attack shows its name with the short description as detail; an
                    // unnamed one shows the short description as its main text.
                    if (!attack.name.isEmpty())
                    {
                        box.setText(attack.name);
                        box.setDetail(attack.describeShort());
                    }
                    else box.setText(attack.describeShort());
                }
            }

            @Override
            public boolean onItemSelect(EditBoxSelect box, Object data)
            {
                if (data instanceof Attack)
                {
                    // The list's own Attack object is passed, so edits made in the attack editor
                    // appear once updateViews rebinds the list.
                    EditAttackActivity.attack = (Attack) data;
                    Intent intent = new Intent(EditMonsterActionActivity.this, EditAttackActivity.class);
                    intent.putExtra("SLIDE", true);
                    startActivityForResult(intent, 2002);
                    return true;
                }
                return false;
            }

            @Override
            public void onItemClick(EditBoxSelect box, Object data, int index)
            {
                // Ignores positions outside the list.
                if (index < 0 || index >= AppManager.action.attacks.size()) return;
                final Attack attack = AppManager.action.attacks.get(index);

                new AlertDialog.Builder(EditMonsterActionActivity.this)
                        .setMessage("Are you sure you want to delete this attack?")
                        .setPositiveButton("Keep", null)
                        .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Finds the attack again when Delete is pressed instead of reusing
                                // the index from when the dialog opened.
                                int index = AppManager.action.attacks.indexOf(attack);
                                if (index >= 0 && index < AppManager.action.attacks.size())
                                {
                                    AppManager.action.attacks.remove(index);
                                    attackAdapter.notifyItemRemoved(index);
                                }
                            }
                        })
                        .create().show();
            }

            @Override
            public boolean isDragEnabled()
            {
                return true;
            }

            @Override
            public void onItemMove(int from, int to)
            {
                // Adjacent swaps keep the attack list in step with the dragged row: moving 0 to 2
                // in [A, B, C] gives [B, A, C], then [B, C, A].
                if (from < to)
                    for (; from < to; from++)
                        Collections.swap(AppManager.action.attacks, from, from + 1);
                else
                    for (; from > to; from--)
                        Collections.swap(AppManager.action.attacks, from, from - 1);
            }
        });

        RecyclerView attacksList = findViewById(R.id.attacks_list);
        attacksList.setLayoutManager(new LinearLayoutManager(baseContext));
        attacksList.setAdapter(attackAdapter);
        attacksList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds the editor's vertical gap below every attack row.
                outRect.bottom = Math.round(getResources().getDimension(R.dimen.editor_vertical_gap));
            }
        });
        // Attaches drag handling built on the attack adapter, whose listener enables dragging and
        // reorders the list in onItemMove.
        ItemTouchCallback callback = new ItemTouchCallback(attackAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(attacksList);
    }

    @Override
    protected void updateViews()
    {
        // Unlike initViews, a missing action only skips the refresh.
        if (AppManager.action == null)
        {
            return;
        }

        nameInput.editText.setText(AppManager.action.name);
        bodyInput.editText.setText(AppManager.action.text);
        chargesInput.editText.setText(AppManager.action.charges.toString());
        rechargeSpinner.spinner.setSelection(AppManager.action.recharge.ordinal());
        attackAdapter.setItems(AppManager.action.attacks);
        updateChargesVisibility();

        // Re-armed on each updateViews because the click handler clears itself.
        addAttackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Disabled until the attack editor returns and the views are refreshed
                v.setOnClickListener(null);
                // A blank Attack with the CREATE flag; request 2001 tells onActivityResult to
                // append it.
                EditAttackActivity.attack = new Attack();
                Intent intent = new Intent(EditMonsterActionActivity.this, EditAttackActivity.class);
                intent.putExtra("CREATE", true);
                startActivityForResult(intent, 2001);
            }
        });
    }

    @Override
    protected String defaultTitle()
    {
        return typeName;
    }

    @Override
    protected boolean validate(boolean save)
    {
        if (AppManager.action != null)
        {
            AppManager.action.name = nameInput.editText.getText().toString();
            AppManager.action.text = bodyInput.editText.getText().toString();
            AppManager.action.charges = UiUtils.parseIntOr(chargesInput.editText.getText().toString(), 1);
            AppManager.action.recharge = RechargeType.fromIndex(rechargeSpinner.spinner.getSelectedItemPosition());

            // A charge count below 1 becomes 1, and the current charges are capped at the maximum,
            // so charges 3 with 5 current leaves 3 current.
            if (AppManager.action.charges < 1) AppManager.action.charges = 1;
            if (AppManager.action.chargesCurrent > AppManager.action.charges || (save && requiresCharges))
            {
                AppManager.action.chargesCurrent = AppManager.action.charges;
            }

            if (AppManager.action.name.isEmpty())
            {
                missingFieldMessage = "Please fill in the " + typeName.toLowerCase() + "'s name";
                return false;
            }
            else if (AppManager.action.text.isEmpty())
            {
                missingFieldMessage = "Please fill in the " + typeName.toLowerCase() + "'s description";
                return false;
            }
        }
        return true;
    }

    protected void updateChargesVisibility()
    {
        // Charges matter only for daily recharge, so every other type hides the input.
        chargesInput.setVisibility(AppManager.action.recharge == RechargeType.DAILY ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            if (requestCode == 2001)
            {
                // A new attack is linked to the action's owner before being appended; for 2002
                // only the views are refreshed.
                EditAttackActivity.attack.creature = AppManager.action.owner;
                AppManager.action.attacks.add(EditAttackActivity.attack);
            }
            updateViews();
        }
    }
}
