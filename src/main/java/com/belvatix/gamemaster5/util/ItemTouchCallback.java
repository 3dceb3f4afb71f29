package com.belvatix.gamemaster5.util;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter listener;

    public ItemTouchCallback(ItemTouchAdapter listener) {
        this.listener = listener;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return ItemTouchHelper.Callback.t(dragFlags, swipeFlags);
    }

    @Override
    public boolean r() {
        return listener.isLongPressDragEnabled();
    }

    @Override
    public boolean q() {
        return listener.isSwipeEnabled();
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        return listener.onItemMove(source.j(), target.j());
    }

    @Override
    public void B(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.j());
    }
}
