package com.bravonor.common.callback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.adapters.shopping.ShoppingListAdapter;

/**
 * Swipe to remove and drag to move for a list whose adapter implements ActionCompletionContract.
 * Drags start only from the adapter's own handle (ItemTouchHelper.startDrag), not on a long
 * press.
 */
public class ItemTouchCallBack extends ItemTouchHelper.SimpleCallback {

    private ActionCompletionContract contract;

    public ItemTouchCallBack(Context context, ActionCompletionContract contract, int swipeDirs, int dragDirs) {
        super(dragDirs, swipeDirs);
        this.contract = contract;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        contract.onViewMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /** Header and footer rows of the shopping list are not products, so they are not swiped. */
    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ShoppingListAdapter.HeaderItemUncheckHolder
                || viewHolder instanceof ShoppingListAdapter.FooterHolder) return 0;
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        contract.onViewSwiped(viewHolder.getAdapterPosition());
    }

    public interface ActionCompletionContract {
        void onViewMoved(int oldPosition, int newPosition);

        void onViewSwiped(int position);
    }
}
