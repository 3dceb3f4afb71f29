/*
 * Builds a popup of tappable rows from a list of items. The constructor inflates the menu layout
 * once and adds one row per item, in list order. Each row is wired to dismiss the popup and then
 * hand its item to the listener. show() only places the popup, so the rows are fixed at
 * construction.
 */
package com.belvatix.gamemaster5.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvatix.gamemaster5.R;

import java.util.List;

/// A popup list of actions anchored to a view. Each row shows an item's icon and title; choosing one
/// dismisses the popup and reports the item to the listener.
public class ActionMenu extends PopupPresenter {
	public static class ActionMenuItem {
		public String title;
		public int iconRes;
		public int id;

		public ActionMenuItem(String title, int iconRes, int id) {
			this.title = title;
			this.iconRes = iconRes;
			this.id = id;
		}
	}

	public interface ActionMenuListener {
		void onItemSelected(ActionMenuItem item);
	}

	private final ActionMenuListener listener;

	public ActionMenu(Context context, List<ActionMenuItem> items, ActionMenuListener listener) {
		this.context = context;
		this.listener = listener;
		contentView = LayoutInflater.from(context).inflate(R.layout.popup_action_menu, null);
		LinearLayout list = contentView.findViewById(R.id.action_menu_list);
		for (final ActionMenuItem item : items) {
			// The row is inflated against the list with attachToRoot false, so it gets the list's
			// layout params, and is then added explicitly below.
			View row = LayoutInflater.from(context).inflate(R.layout.item_action_menu, list, false);
			((ImageView) row.findViewById(R.id.action_menu_icon)).setImageResource(item.iconRes);
			((TextView) row.findViewById(R.id.action_menu_title)).setText(item.title);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is closed before the listener runs; with a null listener a tap
					// only closes the menu.
					if (popupWindow != null) popupWindow.dismiss();
					if (ActionMenu.this.listener != null) ActionMenu.this.listener.onItemSelected(item);
				}
			});
			list.addView(row);
		}
	}

	public void show(View anchor) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 8 dp in pixels, truncated: at density 2.0 the margin is 16 px, at 1.5 it is 12 px.
		int margin = (int) (8 * metrics.density);
		showAnchored(anchor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, margin, PopupPlacement.AUTO);
	}
}
