/*
 * Row view that inflates an icon and a text, then fills both from IconTextView XML attributes.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.gamemaster5.R;

public class IconTextView extends LinearLayout {
	public ImageView icon;
	public TextView  text;

	public IconTextView(Context context, AttributeSet attributes) {
		super(context, attributes);
		initView(attributes);
	}

	private void initView(AttributeSet attributes) {
		Context context = getContext();

		inflate(context, R.layout.view_icon_text, this);

		icon = findViewById(R.id.icon_right);
		text = findViewById(R.id.text);
		// Without attributes, the icon and text keep whatever the layout defines.
		if (attributes != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.IconTextView, 0, 0);
			try {
				Drawable image = a.getDrawable(R.styleable.IconTextView_icon);
				String   title = a.getString(R.styleable.IconTextView_text);
				if (image != null) {
					icon.setImageDrawable(image);
					icon.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE, so a row without an icon still keeps the icon's
					// space in the layout.
					icon.setVisibility(View.INVISIBLE);
				}
				// A missing text attribute gives null, which leaves the TextView empty.
				text.setText(title);
			} finally {
				a.recycle();
			}
		}
	}
}
