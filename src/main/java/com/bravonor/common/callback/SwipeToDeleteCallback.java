/*
 * Passes each swipe to the contract with the row's adapter position. Moves are turned off, so rows
 * cannot be dragged.
 */
package com.bravonor.common.callback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe to remove only, for a list whose adapter implements ActionCompletionContract.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private ActionCompletionContract contract;

    public SwipeToDeleteCallback(Context context, ActionCompletionContract contract, int swipeDirs) {
        // A drag direction of 0 turns dragging off, and only the given swipe directions are
        // allowed.
        super(0, swipeDirs);
        this.contract = contract;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Never reached while drag directions are 0; returning false reports that no move
        // happened.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The contract removes the item and updates the adapter itself; this callback only reports
        // the position.
        contract.onViewSwiped(viewHolder.getAdapterPosition());
    }

    public interface ActionCompletionContract {
        void onViewSwiped(int position);
    }
}
