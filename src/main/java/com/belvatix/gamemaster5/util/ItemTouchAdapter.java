/*
 * Callbacks an adapter implements to handle drag reordering and swipe dismissal of list items.
 */
package com.belvatix.gamemaster5.util;

public interface ItemTouchAdapter {
    void onItemDismiss(int position);
    boolean onItemMove(int fromPosition, int toPosition);
    boolean isSwipeEnabled();
    boolean isLongPressDragEnabled();
}
