package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.belvatix.gamemaster5.AppManager;
import com.belvatix.gamemaster5.R;

public class PopupPresenter {
	public enum PopupPlacement { AUTO, ABOVE, BELOW, CENTER }

	protected Context context;
	protected View contentView;
	protected PopupWindow popupWindow = null;

	/// A popup window that allows for a dismiss interceptor -- the interceptor can return
	/// false from onDismiss to prevent the dismissal of the window.
	public static class DismissablePopupWindow extends PopupWindow {
		/**
		 * A null interceptor means dismiss() always goes through.
		 */
		public interface DismissInterceptor {
			boolean onDismiss();    // return true to allow dismissal
		}

		private DismissInterceptor dismissListener = null;

		public DismissablePopupWindow(View contentView, int width, int height, boolean focusable) {
			super(contentView, width, height, focusable);
		}

		@Override
		public void dismiss() {
			// If the interceptor returns false, the window stays open and super.dismiss() is
			// skipped.
			if (dismissListener == null || dismissListener.onDismiss()) {
				super.dismiss();
			}
		}
	}

	/**
	 * These read the measured size, so they are only valid after contentView.measure() has run.
	 */
	protected int getContentHeight() {
		return contentView.getMeasuredHeight();
	}

	protected int getContentWidth() {
		return contentView.getMeasuredWidth();
	}

	/// Show the popup positioned relative to the anchor view, kept within the screen margins.
	protected void showAnchored(View anchorLocation, int windowWidth, int windowHeight, int dialogMargin, PopupPlacement placement) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		try {
			// Only anchored popups use the interceptable window.
			popupWindow = new DismissablePopupWindow(contentView, windowWidth, windowHeight, true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			popupWindow.setElevation(24 * metrics.density);
			popupWindow.setAnimationStyle(R.style.BouncePopupAnim);
			// Measures the content with no constraints so that a width or height of zero or less
			// (such as a wrap-content size) can be replaced by the content's natural size.
			contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			if(windowWidth <= 0) windowWidth = getContentWidth();
			if(windowHeight <= 0) windowHeight = getContentHeight();
			// Put the window in a location relative to where the anchor view is
			int[] location = new int[2];
			anchorLocation.getLocationOnScreen(location);
			// Centers the popup on the anchor. For example, an anchor at x=100 that is 200 wide,
			// with a 300-wide window, gives 100 + (200-300)/2 = 50.
			int x = location[0] + (anchorLocation.getWidth() - windowWidth) / 2; // centered horizontally in the button
			int y = location[1];
			// AUTO compares the anchor's vertical center with the screen midpoint. On a 2000px
			// screen, an anchor centered at 1200 opens ABOVE.
			if(placement == PopupPlacement.AUTO) {
				// Show above if the view is in the lower half, below if the view is in the upper half
				if ((y + anchorLocation.getHeight()/2) > metrics.heightPixels/2) placement = PopupPlacement.ABOVE;
				else placement = PopupPlacement.BELOW;
			}
			// CENTER lines up the popup's vertical center with the anchor's vertical center.
			if(placement == PopupPlacement.ABOVE) y -= windowHeight;
			else if(placement == PopupPlacement.BELOW) y += anchorLocation.getHeight();
			else if(placement == PopupPlacement.CENTER) y += anchorLocation.getHeight()/2 - windowHeight/2;
			// On low-density devices in landscape mode, don't force the vertical margin
			int topMargin = (metrics.density <= 2.0 && AppManager.isLandscape()) ? 0 : dialogMargin;
			// Limit the horizontal and vertical to the current window margins
			if(x < dialogMargin) x = dialogMargin;
			else if(x + windowWidth > metrics.widthPixels - dialogMargin) x = metrics.widthPixels - dialogMargin - windowWidth;
			// The clamps run after placement, so the chosen side can shift to keep the window
			// inside the margins. Vertically, the margin is topMargin, not dialogMargin.
			if(y < topMargin) y = topMargin;
			else if(y + windowHeight > metrics.heightPixels - topMargin) y = metrics.heightPixels - topMargin - windowHeight;
			popupWindow.showAtLocation(anchorLocation, Gravity.NO_GRAVITY, x, y);
		} catch(WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/// Show the popup centered at the screen.
	protected void showCentered(View anchorLocation, int windowWidth, int windowHeight) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		try {
			// A plain PopupWindow is used here, so centered popups cannot be held open by an
			// interceptor. The sizes are used as given, without measuring.
			popupWindow = new PopupWindow(contentView, windowWidth, windowHeight, true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			popupWindow.setElevation(24 * metrics.density);
			popupWindow.setAnimationStyle(R.style.BouncePopupAnim);
			popupWindow.showAtLocation(anchorLocation, Gravity.CENTER, 0, 0);
		} catch(WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}
}
