/*
 * Lets the user reorder, rename and delete the categories of a shopping list, saving each change
 * through CategoryHelper. Dragging starts from a row's move icon through touchHelper, which must
 * be set with setTouchHelper before a row is touched. The ItemTouchCallBack contract then reports
 * each move to onViewMoved, which swaps the two entries in mData and saves their new ordinals.
 * Tapping a name opens a rename dialog, and the delete icon opens a confirm dialog that marks the
 * category deleted and removes its row.
 */
package com.bravonor.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.R;
import com.bravonor.common.callback.ItemTouchCallBack;
import com.bravonor.common.dialog.DialogEditText;
import com.bravonor.common.dialog.DialogPosNavButton;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * description
 * Show all categories of product created
 * Edit name of category or delete
 */
public class ManageCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        ItemTouchCallBack.ActionCompletionContract {

    private static final String TAG = ManageCategoryAdapter.class.getSimpleName();
    private ArrayList<Category> mData;
    private FragmentActivity mActivity ;
    /**
     * Set from outside through setTouchHelper; a drag starts only through it.
     */
    private ItemTouchHelper touchHelper;
    private Context mContext;
    private CategoryHelper mCategoryHelper;
    private ShoppingList mShoppingList;

    public ManageCategoryAdapter(FragmentActivity activity, Context context,
                                 ArrayList<Category> data, ShoppingList shoppingList) {
        mData = data;
        mCategoryHelper = new CategoryHelper(context);
        mContext = context;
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
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ItemHolder holder = (ItemHolder) viewHolder;
        final Category category = mData.get(position);
        String name = category.getName();
        holder.mNameItem.setText(name);
        // A drag starts on the first touch down of the move icon. Returning false leaves the event
        // to other handlers.
        holder.mMoveItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(holder);
                }
                return false;
            }
        });
        holder.mNameItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogEditText dialogEditText =
                        new DialogEditText(mContext);

                // The dialog opens with the current category name filled in.
                dialogEditText.onCreate(
                        mContext.getString(
                                R.string.dialog_msg_create_category),
                        mContext.getString(R.string.abc_save),
                        category.getName()
                );
                dialogEditText.setListener(new DialogEditText.OnClickListener() {
                    @Override
                    public void onClickPositiveButton(DialogInterface dialog, String nameCategory) {
                        // The name is trimmed, e.g. "Fruit " becomes "Fruit". An empty name, or
                        // one that isExistCategory finds for this shopping list, is not saved and
                        // the row stays as it was.
                        String strName = nameCategory.trim();
                        if (!TextUtils.isEmpty(strName)) {
                            if (!mCategoryHelper.isExistCategory(strName, mShoppingList)) {
                                category.setName(strName);
                                mCategoryHelper.update(category);
                                // The holder's position is read at click time, because the row may
                                // have moved since it was bound.
                                notifyItemChanged(holder.getAdapterPosition());
                                return;
                            }
                        }
                    }

                    @Override
                    public void onClickNegativeButton(DialogInterface dialog) {
                        // Cancel only hides the keyboard; the category stays unchanged.
                        AppUtils.hideKeyBoard(mActivity);
                    }
                });
            }
        });
        holder.mDeleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DialogPosNavButton dialogPosNavButton =
                        new DialogPosNavButton(mContext);
                dialogPosNavButton.onCreate(
                        mContext.getString(
                                R.string.dialog_msg_confirm_delete),
                        mContext.getString(R.string.abc_delete),
                        mContext.getString(R.string.abc_cancel)
                );
                dialogPosNavButton.setListener(new DialogPosNavButton.OnClickListener() {
                    @Override
                    public void onClickPositiveButton(DialogInterface dialog, int position) {
                        // The category is first marked deleted through the helper, then taken out
                        // of the shown list.
                        mCategoryHelper.markDeleted(category, mShoppingList);
                        // The index is looked up by value at confirm time, because earlier
                        // removals or moves shift positions. An index of -1, for a category
                        // already removed, changes nothing.
                        final int index = mData.indexOf(category);
                        if (-1 < index && index < mData.size()) {
                            mData.remove(index);
                            notifyItemRemoved(index);
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Swipes change nothing; only drags and the delete icon do.
     */
    @Override
    public void onViewSwiped(int position) {}
    private class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView mMoveItem;
        private ImageView mDeleteItem;
        private TextView mNameItem;

        private ItemHolder(View itemView) {
            super(itemView);
            mNameItem = itemView.findViewById(R.id.text_name);
            mMoveItem = itemView.findViewById(R.id.image_move_item);
            mDeleteItem = itemView.findViewById(R.id.image_delete);
        }
    }

    /**
     * Function setter
     * @param touchHelper ItemTouchHelper {@link #touchHelper}
     */
    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        // Both positions must lie within mData before the swap.
        if (oldPosition < mData.size() &&
                newPosition < mData.size()) {
            // Example: moving from 1 to 2 turns [A, B, C] into [A, C, B]. C then gets ordinal 1
            // and B gets ordinal 2, and both are saved.
            Collections.swap(mData, oldPosition, newPosition);
            notifyItemMoved(oldPosition, newPosition);

            Category categoryOld = mData.get(oldPosition);
            categoryOld.setOrdinal(oldPosition);
            mCategoryHelper.update(categoryOld);

            Category categoryNew = mData.get(newPosition);
            categoryNew.setOrdinal(newPosition);
            mCategoryHelper.update(categoryNew);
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
