/*
 * Compound view that inflates a layout holding a label, a value text, a detail line and an icon
 * button, then fills them from EditBox XML attributes. Each text setter hides its view when given
 * null or empty text, so passing null clears a row from the layout. setIcon hides the button for a
 * null drawable. The icon styling setters ignore null and keep whatever the layout or an earlier
 * call applied. The child views are public fields that callers can change directly.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.gamemaster5.R;

public class EditBoxSelect extends LinearLayout {
	public TextView label;
	public TextView text;
	public TextView detail;
	public ImageView iconButton;

	public EditBoxSelect(Context context, AttributeSet attributes) {
		super(context, attributes);
		initView(attributes);
	}

	private void initView(AttributeSet attributes) {
		Context context = getContext();

		// Inflation must come before the lookups below, because the child views exist only once
		// the layout is attached to this view.
		inflate(context, R.layout.view_edit_box_select, this);

		label = findViewById(R.id.edit_label);
		text = findViewById(R.id.edit_text);
		detail = findViewById(R.id.edit_detail);
		iconButton = findViewById(R.id.edit_button);

		if (attributes != null) {
			// The iconTint attribute goes to the background-tint overload and is applied before
			// the iconBackground drawable. Without a textColor attribute, the text is set to
			// opaque black.
			TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.EditBox, 0, 0);
			try {
				setLabel(a.getString(R.styleable.EditBox_label));
				setText(a.getString(R.styleable.EditBox_text));
				setDetail(a.getString(R.styleable.EditBox_detail));
				setIcon(a.getDrawable(R.styleable.EditBox_icon));
				setIconBackground(a.getColorStateList(R.styleable.EditBox_iconTint));
				setIconBackground(a.getDrawable(R.styleable.EditBox_iconBackground));
				text.setTextColor(a.getColor(R.styleable.EditBox_textColor, 0xFF000000));
			} finally {
				a.recycle();
			}
		}
	}

	public void setLabel(String labelText) {
		this.label.setText(labelText);
		this.label.setVisibility(labelText != null && !labelText.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void setText(String textText) {
		this.text.setText(textText);
		this.text.setVisibility(textText != null && !textText.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void setDetail(String detailText) {
		this.detail.setText(detailText);
		this.detail.setVisibility(detailText != null && !detailText.isEmpty() ? View.VISIBLE : View.GONE);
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

	public void setIconTint(ColorStateList tint) {
		if (tint != null)
			iconButton.setImageTintList(tint);
	}
}
