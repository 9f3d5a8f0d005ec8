package com.bravonor.common.callback;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to move only, for a list whose adapter implements ActionCompletionContract. Drags start
 * from the adapter's own handle (ItemTouchHelper.startDrag), not on a long press.
 */
public class DragAnDropItemCallBack extends ItemTouchHelper.SimpleCallback {

    private ActionCompletionContract contract;

    public DragAnDropItemCallBack(ActionCompletionContract contract, int dragDirs) {
        super(dragDirs, 0);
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

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    public interface ActionCompletionContract {
        void onViewMoved(int oldPosition, int newPosition);
    }
}
