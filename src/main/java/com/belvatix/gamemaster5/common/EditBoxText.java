/*
 * Compound view that pairs a label with an editable field and an optional icon button, set up from
 * EditBox XML attributes. An integer inputType attribute picks one of five keyboard
 * configurations. A null icon hides the button, and null styling arguments leave the current
 * styling as it is.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.gamemaster5.R;

public class EditBoxText extends LinearLayout {

	public TextView   label;
	public EditText   editText;
	public ImageView iconButton;

	public EditBoxText(Context context, AttributeSet attributes) {
		super(context, attributes);
		initView(attributes);
	}

	private void initView(AttributeSet attributes) {
		Context context = getContext();

		inflate(context, R.layout.view_edit_box_text, this);

		this.label = findViewById(R.id.edit_label);
		this.editText = findViewById(R.id.edit_text);
		this.iconButton = findViewById(R.id.edit_button);
		if (attributes != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.EditBox, 0, 0);
			try {
				this.label.setText(a.getString(R.styleable.EditBox_label));
				// A missing inputType attribute reads as 0, which gives multi-line text with
				// capitalized words. Values outside 0 to 4 match no case and keep the input type
				// set by the layout.
				Integer inputType = a.getInteger(R.styleable.EditBox_inputType, 0);
				switch (inputType) {
					case 0:
						this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE); // Multi-line, capitalized words
						break;
					case 1:
						this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); // Multi-line, capitalized sentences
						break;
					case 2:
						this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED); // Signed integer
						break;
					case 3:
						this.editText.setInputType(InputType.TYPE_CLASS_NUMBER); // Integer
						break;
					case 4:
						this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); // Decimal number
						break;
				}
				// A missing icon attribute yields null, which hides the button.
				setIcon(a.getDrawable(R.styleable.EditBox_icon));
				setIconBackground(a.getDrawable(R.styleable.EditBox_iconBackground));
				// The iconTint attribute is applied as the button's background tint, not as the
				// image tint that setIconTint sets.
				setIconBackground(a.getColorStateList(R.styleable.EditBox_iconTint));
			} finally {
				a.recycle();
			}
		}
	}

	public void setIcon(Drawable drawable) {
		if (drawable != null) {
			iconButton.setImageDrawable(drawable);
			iconButton.setVisibility(View.VISIBLE);
		} else {
			iconButton.setVisibility(View.GONE);
		}
	}

	public void setIconBackground(ColorStateList tint) {
		if (tint != null)
			iconButton.setBackgroundTintList(tint);
	}

	public void setIconBackground(Drawable drawable) {
		if (drawable != null)
			iconButton.setBackground(drawable);
	}

	/**
	 * Tints the icon image itself, while setIconBackground with a ColorStateList tints the
	 * background instead.
	 */
	public void setIconTint(ColorStateList tint) {
		if (tint != null)
			iconButton.setImageTintList(tint);
	}

}
