/*
 * Edits the item shared in AppManager.item through a form whose weapon and armor sections follow
 * the selected category. initViews binds the widgets, fills the category, dice and damage-type
 * spinners and seeds the AC and strength indexes from the item. updateViews copies the item into
 * the widgets, and validate copies the widgets back, rejects an empty name and, when save,
 * isCreate and isSelect are all set, adds a new Item built from it to the database. Weapon
 * properties and the portrait are written to the item directly, by a bit-mask dialog and by the
 * gallery result in onActivityResult. saveState and restoreState carry the item through the bundle
 * under "OBJECT".
 */
package com.belvatix.gamemaster5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;
import com.belvatix.gamemaster5.common.EditBoxSelect;
import com.belvatix.gamemaster5.common.EditBoxSpinner;
import com.belvatix.gamemaster5.common.EditBoxText;
import com.belvatix.gamemaster5.model.Attack.DamageType;
import com.belvatix.gamemaster5.model.DataStore;
import com.belvatix.gamemaster5.model.Item;
import com.belvatix.gamemaster5.model.Item.ItemType;
import com.belvatix.gamemaster5.model.Item.WeaponProperty;
import com.belvatix.gamemaster5.util.UiUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every hook reads or writes the shared AppManager.item, so the activity owns no item of its own.
 */
public class EditItemActivity extends EditorActivity
{
    private EditBoxText nameInput;
    private EditBoxText weightInput;
    private EditBoxText valueInput;
    private EditBoxText quantityInput;
    private EditBoxText bodyInput;
    private EditBoxText rangeInput;
    private EditBoxText longRangeInput;
    private EditBoxSelect propertyInput;
    private CheckBox stealthCheckBox;
    private CheckBox magicalCheckBox;
    private EditBoxSpinner categorySpinner;
    private EditBoxSpinner acSpinner;
    private EditBoxSpinner strengthSpinner;
    private EditBoxSpinner damage1HSpinner;
    private EditBoxSpinner damage2HSpinner;
    private EditBoxSpinner damageTypeSpinner;
    private View portraitView;
    private ImageView portraitImage;

    /**
     * Remembered spinner positions, because updateFieldVisibility replaces the AC and strength
     * adapters on each category change and reselects these indexes; they are seeded from the item
     * in initViews and updated by the spinner listeners.
     */
    private int strengthIndex;
    private int acIndex;

    /**
     * Spinner positions map one to one onto these strings: updateViews selects with indexOf on the
     * stored damage text, and validate writes back get(position), so the damage is stored as the
     * option text itself.
     */
    private final List<String> diceOptions =
            Arrays.asList("", "1", "1d2", "1d3", "1d4", "1d5", "1d6", "1d8", "1d10", "1d12",
                          "2d4", "2d6", "2d8", "2d10", "2d12",
                          "3d4", "3d6", "3d8", "3d10", "3d12",
                          "4d4", "4d6", "4d8", "4d10", "4d12");

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_edit_item;
    }

    @Override
    protected void initViews()
    {
        // With no item there is nothing to bind, so the activity cancels and closes; the return
        // skips the code below that dereferences the item.
        if (AppManager.item == null)
        {
            setResult(Activity.RESULT_CANCELED);
            finish(); return;
        }

        nameInput = findViewById(R.id.input_name);
        weightInput = findViewById(R.id.input_weight);
        valueInput = findViewById(R.id.input_value);
        quantityInput = findViewById(R.id.input_quantity);
        bodyInput = findViewById(R.id.input_body);
        rangeInput = findViewById(R.id.input_range);
        longRangeInput = findViewById(R.id.input_longRange);
        stealthCheckBox = findViewById(R.id.input_stealth);
        magicalCheckBox = findViewById(R.id.input_magical);
        // The field is only hidden, so validate still reads the text updateViews put there and the
        // item's quantity passes through, becoming 1 only if it fails to parse.
        if (isCreate) quantityInput.setVisibility(View.GONE);

        portraitView = findViewById(R.id.input_portrait);
        portraitImage = findViewById(R.id.portrait);

        propertyInput = findViewById(R.id.input_property);
        propertyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the dialog's checked array from the item's bit mask, indexed by each
                // property's ordinal, so entry i of the names must be the property with ordinal i.
                String[] propertyNames = WeaponProperty.getNames();
                boolean[] propertySet = new boolean[WeaponProperty.count()];
                for (WeaponProperty wp : WeaponProperty.values()) {
                    if (wp.has(AppManager.item.weaponProperties)) {
                        propertySet[wp.ordinal()] = true;
                    }
                }
                new AlertDialog.Builder(EditItemActivity.this)
                        .setTitle("Weapon Properties")
                        .setMultiChoiceItems(propertyNames, propertySet, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                WeaponProperty wp = WeaponProperty.fromIndex(which);
                                // Sets or clears the property's bit on the item as soon as a box
                                // is toggled, so Done has nothing to apply; with a mask of 0b0101,
                                // checking bit 0b0010 gives 0b0111 and unchecking 0b0100 then
                                // gives 0b0011.
                                AppManager.item.weaponProperties = isChecked ? (AppManager.item.weaponProperties | wp.getBit()) : (AppManager.item.weaponProperties & ~wp.getBit());
                                propertyInput.setText(AppManager.item.getPropertyNames());
                            }
                        })
                        .setPositiveButton("Done", null)
                        .create().show();
            }
        });

        categorySpinner = findViewById(R.id.input_category);
        // A category change can show or hide the weapon and armor sections and change the AC
        // labels, so every selection reruns updateFieldVisibility.
        categorySpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                updateFieldVisibility();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        acSpinner = findViewById(R.id.input_ac);
        // Tracks the chosen position so a rebuilt AC adapter reselects it.
        acSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                acIndex = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        strengthSpinner = findViewById(R.id.input_strength);
        strengthSpinner.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                strengthIndex = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        damage1HSpinner = findViewById(R.id.input_damage1H);
        damage2HSpinner = findViewById(R.id.input_damage2H);
        damageTypeSpinner = findViewById(R.id.input_damageType);

        // Adapters are installed before updateViews selects positions; the AC and strength
        // spinners are filled later by updateFieldVisibility, and only for armor or shield
        // categories.
        UiUtils.setupSpinner(this, categorySpinner.spinner, ItemType.getLabels());
        UiUtils.setupSpinner(this, damage1HSpinner.spinner, diceOptions.toArray(new String[0]));
        UiUtils.setupSpinner(this, damage2HSpinner.spinner, diceOptions.toArray(new String[0]));
        UiUtils.setupSpinner(this, damageTypeSpinner.spinner, DamageType.getLabels());

        // Starting values for the AC and strength spinners, whose positions equal the stored
        // values.
        acIndex = AppManager.item.armorClass;
        strengthIndex = AppManager.item.strength;
    }

    @Override
    protected void updateViews()
    {
        if (AppManager.item == null)
        {
            setResult(Activity.RESULT_CANCELED);
            finish(); return;
        }

        // Installed here rather than in initViews because the click handler clears itself, and
        // each updateViews re-arms it.
        portraitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view){
                // Disabled until the picker returns and the views are refreshed
                view.setOnClickListener(null);
                Intent gallery = new Intent(Intent.ACTION_PICK);
                gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 500 is the one onActivityResult checks for.
                startActivityForResult(gallery, 500);
            }
        });

        portraitView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // Only an image with data offers deletion and consumes the long press; otherwise
                // false lets the press go unhandled.
                if (AppManager.item.image.hasData())
                {
                    new AlertDialog.Builder(EditItemActivity.this)
                            .setMessage("Are you sure you want to delete this picture?")
                            .setPositiveButton("Keep", null)
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    // Releases the bitmap and resets imageId to 0 before the form
                                    // is refreshed.
                                    AppManager.item.image.recycle();
                                    AppManager.item.image.imageId = 0;
                                    refreshAfterSave(true);
                                }
                            })
                            .create().show();
                    return true;
                }
                return false;
            }
        });

        // The portrait view is shown only while the item has a bitmap.
        if (AppManager.item.image.getBitmap() != null)
        {
            portraitImage.setImageBitmap(AppManager.item.image.getBitmap());
            portraitImage.setVisibility(View.VISIBLE);
        }
        else portraitImage.setVisibility(View.GONE);

        nameInput.editText.setText(AppManager.item.name);
        weightInput.editText.setText(AppManager.item.weight.toString());
        valueInput.editText.setText(AppManager.item.value.toString());
        quantityInput.editText.setText(AppManager.item.quantity.toString());
        bodyInput.editText.setText(AppManager.item.description);
        rangeInput.editText.setText(AppManager.item.range.toString());
        longRangeInput.editText.setText(AppManager.item.longRange.toString());
        propertyInput.setText(AppManager.item.getPropertyNames());
        stealthCheckBox.setChecked(AppManager.item.stealth);
        magicalCheckBox.setChecked(AppManager.item.magical);
        // Spinner position equals the enum ordinal, and validate maps it back through
        // ItemType.values(), so the label order must match declaration order.
        categorySpinner.spinner.setSelection(AppManager.item.type.ordinal());
        damage1HSpinner.spinner.setSelection(diceOptions.indexOf(AppManager.item.oneHandDamage));
        damage2HSpinner.spinner.setSelection(diceOptions.indexOf(AppManager.item.twoHandDamage));
        damageTypeSpinner.spinner.setSelection(AppManager.item.damageType.ordinal());

        // Called directly so the sections match the category now instead of waiting for the
        // spinner listener.
        updateFieldVisibility();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // Restores only when the shared item is gone, so a live item is not replaced by the
        // bundled copy.
        if (AppManager.item == null)
            AppManager.item = (Item) savedInstanceState.getSerializable("OBJECT");
    }

    @Override
    protected boolean validate(boolean save)
    {
        if (AppManager.item != null)
        {
            // All widgets are copied into the item before the name check, so a failed validation
            // still leaves the edits on the item.
            AppManager.item.name = nameInput.editText.getText().toString();
            // Text that does not parse becomes 0.0 for weight and value and 1 for quantity.
            AppManager.item.weight = UiUtils.parseFloatOr(weightInput.editText.getText().toString(), 0.0F);
            AppManager.item.value = UiUtils.parseFloatOr(valueInput.editText.getText().toString(), 0.0F);
            AppManager.item.quantity = UiUtils.parseIntOr(quantityInput.editText.getText().toString(), 1);
            AppManager.item.description = bodyInput.editText.getText().toString();
            AppManager.item.type = ItemType.values()[categorySpinner.spinner.getSelectedItemPosition()];
            AppManager.item.magical = magicalCheckBox.isChecked();
            AppManager.item.oneHandDamage = diceOptions.get(damage1HSpinner.spinner.getSelectedItemPosition());
            AppManager.item.twoHandDamage = diceOptions.get(damage2HSpinner.spinner.getSelectedItemPosition());
            AppManager.item.damageType = DamageType.values()[damageTypeSpinner.spinner.getSelectedItemPosition()];
            AppManager.item.range = UiUtils.parseInt(rangeInput.editText.getText().toString());
            AppManager.item.longRange = UiUtils.parseInt(longRangeInput.editText.getText().toString());
            // Stored as raw positions: AC position i is labelled i and strength position i is "Str
            // i", with 0 shown as "—".
            AppManager.item.armorClass = acSpinner.spinner.getSelectedItemPosition();
            AppManager.item.strength = strengthSpinner.spinner.getSelectedItemPosition();
            AppManager.item.stealth = stealthCheckBox.isChecked();

            if (AppManager.item.name.isEmpty())
            {
                missingFieldMessage = "Please fill in the item's name";
                return false;
            }

            // Only this case adds to the database; the list is then sorted and marked dirty.
            if (save && isCreate && isSelect)
            {
                AppManager.getDatabase().items.add(new Item(AppManager.item));
                AppManager.getDatabase().sortItems();
                AppManager.getDatabase().dirty = true;
            }
        }
        return true;
    }

    @Override
    protected void saveState(Bundle savedInstanceState)
    {
        savedInstanceState.putSerializable("OBJECT", AppManager.item);
        AppManager.setItem(AppManager.item);
    }

    @Override
    protected String defaultTitle()
    {
        return "Item";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A picture is decoded only for a successful request 500 with data, but refreshAfterSave
        // runs afterwards in every case, including a cancelled pick.
        if (resultCode == RESULT_OK && requestCode == 500 && data != null)
        {
            try
            {
                Uri imageUri = data.getData();
                // Decodes the full image; OutOfMemoryError needs its own catch because it is an
                // Error, not an Exception.
                InputStream inputStream = AppManager.getAppContext().getContentResolver().openInputStream(imageUri);
                AppManager.item.image.bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                // Clears the thumbnail so none from the previous picture remains, gives the image
                // a new id from DataStore.nextUid() and marks it loaded and cacheable.
                AppManager.item.image.thumbnail = null;
                AppManager.item.image.imageId = DataStore.nextUid();
                AppManager.item.image.loaded = true;
                AppManager.item.image.cacheable = true;
                portraitImage.setImageBitmap(AppManager.item.image.getBitmap());
                portraitImage.setVisibility(View.VISIBLE);
            }
            catch (OutOfMemoryError ex)
            {
                ex.printStackTrace();
            }
            catch (NullPointerException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        refreshAfterSave(true);
    }

    /**
     * Rebuilds the AC and strength choices for armor and shields and switches the
     * category-specific layouts.
     */
    private void updateFieldVisibility()
    {
        View layoutWeapon = findViewById(R.id.layout_weapon);
        View layoutArmor = findViewById(R.id.layout_armor);
        View layoutStealth = findViewById(R.id.layout_stealth);

        ItemType type = ItemType.values()[categorySpinner.spinner.getSelectedItemPosition()];

        if (type.isArmor() || type.isShield())
        {
            String acSubtext = "";
            if (type == ItemType.ARMOR_LIGHT) acSubtext = " + Dex modifier";
            if (type == ItemType.ARMOR_MEDIUM) acSubtext = " + Dex modifier (max 2)";

            List<String> ac = new ArrayList<>();
            // Positions 0 to 30 carry the AC value plus the category's note, so light armor at
            // position 12 reads "12 + Dex modifier".
            for (int i = 0; i < 31; i++) ac.add(i + acSubtext);

            List<String> strength = new ArrayList<>();
            // Position 0 is the no-requirement entry and positions 1 to 30 read "Str 1" to "Str
            // 30", so position equals the required strength.
            strength.add("—");
            for (int i = 1; i < 31; i++) strength.add("Str " + i);

            // The adapters are replaced on every armor or shield selection so the AC notes follow
            // the category, and the remembered indexes keep the selection.
            UiUtils.setupSpinnerWithSelection(baseContext, acSpinner.spinner, ac.toArray(new String[0]), acIndex);
            UiUtils.setupSpinnerWithSelection(baseContext, strengthSpinner.spinner, strength.toArray(new String[0]), strengthIndex);

            if (type.isArmor())
            {
                strengthSpinner.setVisibility(View.VISIBLE);
                layoutStealth.setVisibility(View.VISIBLE);
            }
            else if (type.isShield())
            {
                // Shields hide the strength and stealth inputs, though validate still saves their
                // values.
                strengthSpinner.setVisibility(View.GONE);
                layoutStealth.setVisibility(View.GONE);
            }
        }

        // Runs for every category, so a type that is neither weapon nor armor nor shield hides
        // both sections.
        layoutWeapon.setVisibility(type.isWeapon() ? View.VISIBLE : View.GONE);
        layoutArmor.setVisibility((type.isArmor() || type.isShield()) ? View.VISIBLE : View.GONE);
    }
}
