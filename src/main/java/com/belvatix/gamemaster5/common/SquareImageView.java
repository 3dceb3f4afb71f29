/*
 * Image view whose measured height always equals its measured width.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

	public SquareImageView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as the height spec too, so the real height spec is ignored. Any
		// remaining mismatch is corrected below.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();

		if (measuredWidth != measuredHeight)
			setMeasuredDimension(measuredWidth, measuredWidth);
	}
}
