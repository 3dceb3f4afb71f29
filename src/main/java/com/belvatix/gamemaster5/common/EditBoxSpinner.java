/*
 * Compound view with a label and two spinners from its layout. After setup exactly one spinner is
 * visible, and the public spinner field refers to that one.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvatix.gamemaster5.R;

public class EditBoxSpinner extends LinearLayout {

	public TextView   label;
	public Spinner spinner;

	public EditBoxSpinner(Context context, AttributeSet attributes) {
		super(context, attributes);
		initView(attributes);
	}

	private void initView(AttributeSet attributes) {
		Context context = getContext();

		inflate(context, R.layout.view_edit_box_spinner, this);

		this.label = findViewById(R.id.edit_label);
		// Stays 0 when there are no XML attributes, so the plain spinner is chosen. Only the value
		// 1 selects the dialog-style spinner, and any other value falls back to the plain one.
		int showAsDialog = 0;
		if (attributes != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.EditBox, 0, 0);
			try {
				this.label.setText(a.getString(R.styleable.EditBox_label));
				showAsDialog = a.getInt(R.styleable.EditBox_showAsDialog, 0);
			} finally {
				a.recycle();
			}
		}
		Spinner spinner = findViewById(R.id.edit_spinner);
		Spinner spinner_dialog = findViewById(R.id.edit_spinner_dialog);
		// Hiding the unused spinner with GONE takes it out of the layout entirely.
		if (showAsDialog == 1) {
			this.spinner = spinner_dialog;
			spinner_dialog.setVisibility(VISIBLE);
			spinner.setVisibility(GONE);
		} else {
			this.spinner = spinner;
			spinner.setVisibility(VISIBLE);
			spinner_dialog.setVisibility(GONE);
		}
	}
}
