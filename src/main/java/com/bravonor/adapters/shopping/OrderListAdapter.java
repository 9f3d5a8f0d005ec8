/*
 * Shows shopping lists in an order the user changes by dragging each row's handle. A press on the
 * handle starts a drag through the ItemTouchHelper stored by setTouchHelper. onViewMoved, the
 * DragAnDropItemCallBack.ActionCompletionContract method, swaps entries in mData and tells the
 * RecyclerView the row moved. getData returns that same reordered list. setTouchHelper must be
 * called before any handle is pressed.
 */
package com.bravonor.adapters.shopping;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.R;
import com.bravonor.common.callback.DragAnDropItemCallBack;
import com.bravonor.models.entity.ShoppingList;

import java.util.ArrayList;
import java.util.Collections;

public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DragAnDropItemCallBack.ActionCompletionContract {

    private ArrayList<ShoppingList> mData;
    private ItemTouchHelper touchHelper;

    /**
     * context is not stored. The list is copied, so reordering never changes the caller's list.
     */
    public OrderListAdapter(Context context, ArrayList<ShoppingList> data) {
        mData = new ArrayList<>(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_reorder, parent, false);
        return new ItemHolder(mView);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        final ShoppingList currentItem = mData.get(position);

        itemHolder.itemName.setText(currentItem.getName());

        if (TextUtils.isEmpty(currentItem.getAddress())) {
            itemHolder.itemTextAddress.setVisibility(View.GONE);

        } else {
            itemHolder.itemTextAddress.setVisibility(View.VISIBLE);
            itemHolder.itemTextAddress.setText(currentItem.getAddress());
        }

        // The listener returns false, so the touch event is not consumed and still reaches the
        // view.
        itemHolder.mImageOrder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Dragging starts on the initial press (ACTION_DOWN) with no long-press wait.
                    // touchHelper must already be set.
                    touchHelper.startDrag(itemHolder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        Collections.swap(mData, oldPosition, newPosition);
        notifyItemMoved(oldPosition, newPosition);
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    /**
     * Returns the live list, not a copy, so it holds the order left by the last drag.
     */
    public ArrayList<ShoppingList> getData() {
        return mData;
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        TextView itemName;
        TextView itemTextAddress;
        ImageView mImageOrder;

        ItemHolder(View itemView) {
            super(itemView);

            itemName = itemView.findViewById(R.id.text_name);
            itemTextAddress = itemView.findViewById(R.id.text_address);
            mImageOrder = itemView.findViewById(R.id.image_order);
        }
    }
}
