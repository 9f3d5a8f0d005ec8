/*
 * Lists a caller-supplied set of products for one shopping list, with a multi-selection kept in
 * mDataSelected and shown as a row background colour. Row taps and the note's ellipsis callback
 * report to the registered OnClickListener, if one is set. Selection changes come from the host
 * calling toggleSelection or clearSelections, each of which triggers a rebind that repaints the
 * background. The two bulk actions save a change for every selected product. They then reload
 * mData from ProductHelper for the category id "ID_DEFAULT_CATEGORY" and redraw.
 */
package com.bravonor.adapters.shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonor.R;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class UncategorizedItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = UncategorizedItemsAdapter.class.getSimpleName();

    private Context mContext;
    private ShoppingList mShoppingList;
    private ProductHelper mProductHelper;
    private CategoryHelper mCategoryHelper;
    /**
     * The constructor keeps the caller's list itself, not a copy. The clear() in the bulk actions
     * therefore also empties the caller's list before mData is replaced.
     */
    private ArrayList<Product> mData;
    /**
     * Membership is tested with contains and remove, so it follows Product's equals: an object
     * equal to a selected one counts as selected.
     */
    private ArrayList<Product> mDataSelected;
    private FragmentActivity mActivity;
    private OnClickListener onClickListener = null;
    /**
     * Index of the row last toggled, with -1 meaning none. It is cleared when that row is rebound
     * and after each bulk action.
     */
    private int current_selected_idx = -1;

    public UncategorizedItemsAdapter(FragmentActivity activity, Context context, ArrayList<Product> data, ShoppingList shoppingList) {
        this.mData = data;
        this.mContext = context;
        this.mActivity = activity;
        this.mShoppingList = shoppingList;
        this.mProductHelper = new ProductHelper(mContext);
        this.mCategoryHelper = new CategoryHelper(mContext);

        this.mDataSelected = new ArrayList<>();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        private TextView mTextName;
        private TextView mTextNote;
        private ImageView mImagePicture;
        private ConstraintLayout mLayoutItem;

        private ItemHolder(View itemView) {
            super(itemView);

            this.mTextName = itemView.findViewById(R.id.text_content);
            this.mTextNote = itemView.findViewById(R.id.text_note);
            this.mImagePicture = itemView.findViewById(R.id.image_picture);
            this.mLayoutItem = itemView.findViewById(R.id.layout_item);

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout serves every row; viewType is not consulted.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_uncategorized, parent, false);
        return new ItemHolder(itemView);
    }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ItemHolder myHolder = ((ItemHolder)holder);
        final Product product = mData.get(position);

        String nameProduct = mProductHelper.getContentProduct(product);
        myHolder.mTextName.setText(nameProduct);

        String des = mProductHelper.getDesProduct(product);
        // A multi-line note is cut to its first line plus " […]", and an empty note hides the
        // view.
        if (!des.equals(""))
        {
            myHolder.mTextNote.setVisibility(View.VISIBLE);
            if(des.contains("\n"))
            {
                String firstLine = des.substring(0, des.indexOf("\n")) + " [\u2026]";
                myHolder.mTextNote.setText(firstLine);
            }
            else
            {
                myHolder.mTextNote.setText(des);
            }
        } else {
            myHolder.mTextNote.setVisibility(View.GONE);
        }


        int lengthImage = product.getImage() != null ? product.getImage().length : 0;
        if (lengthImage != 0) {
            myHolder.mImagePicture.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(product.getImage()).into(myHolder.mImagePicture);
            myHolder.mImagePicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showPreviewImage(mContext,mActivity, product.getImage());
                }
            });
        }
        else
        {
            myHolder.mImagePicture.setVisibility(View.GONE);
        }

        String qty_unit = mProductHelper.getTxtQtyUnit(product);
        if(StringUtils.isNotEmpty(qty_unit)) {
            AppUtils.customEllipsizeName(myHolder.mTextName, "\u2026" + qty_unit);
        }

        if(StringUtils.isNotEmpty(des)) {
            // The ellipsis callback reports the same event as a row tap, and nothing happens while
            // no listener is set.
            AppUtils.customEllipsizeNote(mContext, myHolder.mTextNote, des, () -> {
                if (onClickListener == null)
                    return;

                onClickListener.onItemClick(product, position);
            });
        }

        myHolder.mLayoutItem.setOnClickListener(v -> {
            if (onClickListener == null)
                return;

            onClickListener.onItemClick(product, position);
        });

        // The background is set on every bind in both branches, so a reused holder does not keep
        // another row's highlight.
        toggleCheckedIcon(myHolder, position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // highlights selected items
    private void toggleCheckedIcon(ItemHolder holder, int position) {
        Product product = mData.get(position);
        if (mDataSelected.contains(product))
        {
            holder.mLayoutItem.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackgoundItemSelected));
        }
        else
        {
            holder.mLayoutItem.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackgrounDefault));
        }

        if (current_selected_idx == position) {
            resetCurrentIndex();
        }
    }

    private void resetCurrentIndex() {
        current_selected_idx = -1;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public Product getItem(int position) {
        return mData.get(position);
    }

    /**
     * Flips membership of the product at pos and redraws only that row. Its bind then repaints the
     * background and resets current_selected_idx.
     */
    public void toggleSelection(int pos) {
        Product product = mData.get(pos);
        current_selected_idx = pos;
        if (mDataSelected.contains(product))
        {
            mDataSelected.remove(product);
        }
        else
        {
            mDataSelected.add(product);
        }

        notifyItemChanged(pos);
    }

    /**
     * Redraws every row because any of them may have been highlighted.
     */
    public void clearSelections() {
        mDataSelected.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return mDataSelected.size();
    }

    public interface OnClickListener {
        void onItemClick(Product product, int position);
    }

    /**
     * Each selected product is marked deleted through ProductHelper. The list is then rebuilt from
     * the helper instead of being edited in place, and the selection is emptied.
     */
    public void deleteProductSelected()
    {
        for(Product product : mDataSelected)
        {
            mProductHelper.markDeleted(product);
        }

        resetCurrentIndex();
        mData.clear();
        mDataSelected.clear();
        mData = mProductHelper.getProductByCategoryWithImage(mShoppingList.getId(),"ID_DEFAULT_CATEGORY");
        notifyDataSetChanged();

    }

    /**
     * Saves the new category on each selected product, then performs the same reload and selection
     * reset as deleteProductSelected.
     */
    public void changeCategoryItemsChecked(Category category)
    {
        for (Product product : mDataSelected)
        {
            product.setCategory(category);
            mProductHelper.update(product);
        }

        resetCurrentIndex();
        mData.clear();
        mDataSelected.clear();
        mData = mProductHelper.getProductByCategoryWithImage(mShoppingList.getId(),"ID_DEFAULT_CATEGORY");
        notifyDataSetChanged();
    }

    /**
     * Replaces the list without any notify call, so the caller must trigger a redraw.
     */
    public void setData(ArrayList<Product> mData) {
        this.mData = mData;
    }

}
