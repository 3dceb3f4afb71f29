/*
 * Header bar built from a layout with a title and two optional image buttons, filled from
 * HeaderView XML attributes. The children are public fields that callers can configure further,
 * for example by attaching click handlers.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belvatix.gamemaster5.R;

public class HeaderView extends ConstraintLayout {
	public TextView title;
	public ImageButton leftButton;
	public ImageButton rightButton;

	public HeaderView(Context context, AttributeSet attributes) {
		super(context, attributes);
		initView(attributes);
	}

	private void initView(AttributeSet attributes) {
		Context context = getContext();

		inflate(context, R.layout.view_header, this);

		title = findViewById(R.id.title);
		leftButton = findViewById(R.id.button_left);
		rightButton = findViewById(R.id.button_right);
		// Without XML attributes nothing below runs, so the title text and button visibility stay
		// as the inflated layout defines them.
		if (attributes != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.HeaderView, 0, 0);
			try {
				String titleText = a.getString(R.styleable.HeaderView_title);
				Drawable left = a.getDrawable(R.styleable.HeaderView_iconLeft);
				Drawable right = a.getDrawable(R.styleable.HeaderView_iconRight);

				title.setText(titleText);

				if (left != null) {
					leftButton.setImageDrawable(left);
					leftButton.setVisibility(View.VISIBLE);
				} else {
					leftButton.setVisibility(View.GONE);
				}

				if (right != null) {
					rightButton.setImageDrawable(right);
					rightButton.setVisibility(View.VISIBLE);
				} else {
					// A missing right icon leaves its button INVISIBLE, so it still takes up its
					// space in the layout. A missing left icon uses GONE and frees that space.
					rightButton.setVisibility(View.INVISIBLE);
				}
			} finally {
				a.recycle();
			}
		}
	}

}
