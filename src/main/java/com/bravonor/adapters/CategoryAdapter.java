/*
 * Lists the categories of a shopping list for picking one. Each row shows the category name, with
 * its product count in parentheses when that count is above zero. Tapping a name opens
 * AddItemFromHistoryFragment for that shopping list and category after AppConfig.DELAY_EFFECT. The
 * move and delete icons of the shared row layout are hidden, because this list neither reorders
 * nor deletes.
 */
package com.bravonor.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.fragments.history.AddItemFromHistoryFragment;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

/**
 * description
 * Show all categories of product created
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = CategoryAdapter.class.getSimpleName();
    private ArrayList<Category> mData;
    private FragmentActivity mActivity;
    private ShoppingList mShoppingList;

    public CategoryAdapter(FragmentActivity activity, Context context,
                           ArrayList<Category> data, ShoppingList shoppingList) {
        mData = data;
        mShoppingList = shoppingList;
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        final Category category = mData.get(position);
        // For example "Fruit" with 3 products shows "Fruit (3)", and with 0 it shows "Fruit".
        if (category.getNumberProducts() > 0) {
            String nameCategory = String.format("%s (%s)",
                    category.getName(), category.getNumberProducts());
            itemHolder.mNameItem.setText(nameCategory);
        } else {
            itemHolder.mNameItem.setText(category.getName());
        }
        // The fragment is replaced after a delay posted on the handler of the thread that gets the
        // click, so the tap first finishes on the current screen.
        itemHolder.mNameItem.setOnClickListener(view -> new Handler().postDelayed(() -> {
            Bundle bundle = new Bundle();
            // Both values go into the fragment's arguments under the keys "SHOPPING_LIST" and
            // "CATEGORY", which the receiving side must use to read them.
            bundle.putSerializable("SHOPPING_LIST", mShoppingList);
            bundle.putSerializable("CATEGORY", category);

            AddItemFromHistoryFragment addItemFromHistoryFragment = new AddItemFromHistoryFragment();
            addItemFromHistoryFragment.setArguments(bundle);
            AppUtils.replaceFragment(mActivity, addItemFromHistoryFragment);

        }, AppConfig.DELAY_EFFECT));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView mMoveItem;
        private ImageView mDeleteItem;
        private TextView mNameItem;

        private ItemHolder(View itemView) {
            super(itemView);
            mNameItem = itemView.findViewById(R.id.text_name);
            mMoveItem = itemView.findViewById(R.id.image_move_item);
            mDeleteItem = itemView.findViewById(R.id.image_delete);
            // item_category is also used by ManageCategoryAdapter, which shows these icons, so
            // here they are hidden.
            mMoveItem.setVisibility(View.GONE);
            mDeleteItem.setVisibility(View.GONE);
        }
    }

    /**
     * Function setter
     * @param data ArrayList {@link #mData}
     */
    public void setData(ArrayList<Category> data) {
        // Only swaps the list; the rows change after a notify call on the adapter.
        mData = data;
    }
}
