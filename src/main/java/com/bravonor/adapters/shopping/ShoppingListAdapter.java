/*
 * Shows one shopping list as a flat RecyclerView in which the static getItemViewType reads each
 * Product to pick its row: a nameless product with no category becomes the price footer, other
 * nameless ones become category headers, and named ones become checked or unchecked item rows.
 * Ticking or unticking a checkbox saves the product through ProductHelper. It then replaces mData
 * with the helper's freshly built display list for mShoppingList and redraws everything. Drags and
 * swipes arrive through ItemTouchCallBack: a move reorders and renumbers unchecked rows, and a
 * swipe hides a product and offers a Snackbar undo.
 */
package com.bravonor.adapters.shopping;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.callback.ItemTouchCallBack;
import com.bravonor.fragments.shopping.DetailProductShoppingFragment;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class ShoppingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchCallBack.ActionCompletionContract {

    private static final String TAG = ShoppingListAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * The adapter's own list: the constructor copies the caller's elements into it, so later
     * structural changes to the caller's list do not reach it. Checkbox taps later swap in the
     * list returned by ProductHelper.getDataDisplayShopping.
     */
    private ArrayList<Product> mData = new ArrayList<>();
    private ShoppingList mShoppingList;
    private ProductHelper mProductHelper;
    private CategoryHelper mCategoryHelper;
    /**
     * Built with the no-argument constructor, so posted actions run on the looper of the thread
     * that created the adapter. Every click reaction here is deferred by AppConfig.DELAY_EFFECT
     * through it, so the click animation starts before the data changes.
     */
    private Handler handler =  new Handler();
    private FragmentActivity mActivity;

    /**
     * Null until setTouchHelper is called; only the drag handle's long-press uses it.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Row kinds produced by the static getItemViewType and switched on in onCreateViewHolder.
     */
    public static final int ITEM_TYPE = 1;
    public static final int HEADER_TYPE = 3;
    public static final int ITEM_CHECKED_TYPE = 2;
    public static final int FOOTER_TYPE = 4;

    public ShoppingListAdapter(FragmentActivity activity, Context context, ArrayList<Product> data, ShoppingList shoppingList) {
        this.mContext = context;
        this.mActivity = activity;
        this.mData.addAll(data);
        this.mShoppingList = shoppingList;
        this.mProductHelper = new ProductHelper(mContext);
        this.mCategoryHelper = new CategoryHelper(mContext);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ITEM_CHECKED_TYPE falls to the default branch. So does any other value, including the 0
        // the superclass returns when the list is empty.
        switch (viewType) {
            case ITEM_TYPE:
                View viewItemUncheck = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_shopping, parent, false);
                return new ItemUncheckHolder(viewItemUncheck);
            case HEADER_TYPE:
                View viewHeaderUncheck = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_list_product, parent, false);
                return new HeaderItemUncheckHolder(viewHeaderUncheck);
            case FOOTER_TYPE:
                View viewFooter = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_shopping_list, parent, false);
                return new FooterHolder(viewFooter);
            default:
                View viewItemChecked = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_checked, parent, false);
                return new ItemCheckedHolder(viewItemChecked);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // An exception while binding is printed and dropped, so a failing product leaves its row
        // partly filled instead of stopping the list.
        try {
            if(holder instanceof ItemUncheckHolder) {
                onBindItemUncheck((ItemUncheckHolder) holder, position);
            }
            else if(holder instanceof HeaderItemUncheckHolder) {
                onBindHeaderItemUncheck((HeaderItemUncheckHolder) holder, position);
            }
            else if(holder instanceof ItemCheckedHolder) {
                onBindItemChecked((ItemCheckedHolder) holder, position);
            }
            else if(holder instanceof FooterHolder) {
                onBindFooterView((FooterHolder) holder);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Totals are recomputed from all of mData on every footer bind, and rows with an empty id add
     * nothing. For example, prices 2.5 (checked) and 4.0 give a total of 6.5 and a bought amount
     * of 2.5.
     */
    private void onBindFooterView(final FooterHolder holder) {
        Double totalPrice = 0D;
        Double boughtPrice = 0D;
        for (Product product : this.mData) {
            if(TextUtils.isEmpty(product.getId())) {
                continue;
            }

            Double productPrice = product.getPrice();

            totalPrice += productPrice;
            if (product.isChecked()) {
                boughtPrice += productPrice;
            }

        }

        // With a total of zero the whole footer is hidden. The bought line is hidden on its own
        // when the checked products sum to zero.
        if(totalPrice == 0){
            holder.mLayout.setVisibility(View.GONE);
        }
        else {
            holder.mLayout.setVisibility(View.VISIBLE);
            String shownTotalPrice = String.format("%s: %s%s",
                    mContext.getString(R.string.abc_total_price),
                    UserUtils.getCurrencySymbol(mContext),
                    AppUtils.doubleToStringFormat(totalPrice));

            holder.mTextTotalPrice.setText(shownTotalPrice);


            if(boughtPrice != 0) {
                holder.mTextBoughtPrice.setVisibility(View.VISIBLE);
                String shownBoughtPrice = String.format("%s: %s%s", mContext.getString(R.string.abc_bought), UserUtils.getCurrencySymbol(mContext), AppUtils.doubleToStringFormat(boughtPrice));
                holder.mTextBoughtPrice.setText(shownBoughtPrice);
            }
            else {
                holder.mTextBoughtPrice.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A header row's product carries only a category, and the displayed name is looked up from
     * CategoryHelper by that category's id.
     */
    private void onBindHeaderItemUncheck(final HeaderItemUncheckHolder holder, int position) {
        Product product = mData.get(position);

        Category categoryInfo = mCategoryHelper.getByID(product.getCategory().getId());
        holder.headerName.setText(categoryInfo.getName());

    }

    private void onBindItemChecked(final ItemCheckedHolder holder, int position) {

        Product product = mData.get(position);
        String contentProduct = mProductHelper.getContentProduct(product);
        holder.itemTxtName.setText(contentProduct);
        // The strike-through flag is OR'ed onto the existing paint flags. This holder type is
        // bound only to rows of the default view type, all of which need it.
        holder.itemTxtName.setPaintFlags(holder.itemTxtName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        String des = mProductHelper.getDesProductForShopping(product);
        if(StringUtils.isNotEmpty(des)) {
            holder.itemTextDescription.setVisibility(View.VISIBLE);
            // A multi-line description shows only its first line followed by " […]", so "milk\nlow
            // fat" shows as "milk […]". The full text is still what goes to customEllipsizeNote.
            if(des.contains("\n")) {
                String firstLine = des.substring(0, des.indexOf("\n")) + " [\u2026]";
                holder.itemTextDescription.setText(firstLine);
            }
            else {
                holder.itemTextDescription.setText(des);
            }

            // The customEllipsizeNote callback opens the product detail after DELAY_EFFECT, the
            // same destination as a tap on the row.
            AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {
                handler.postDelayed(() -> openDetailProduct(product), AppConfig.DELAY_EFFECT);
            });
        }
        else {
            holder.itemTextDescription.setVisibility(View.GONE);
        }

        // The image byte array decides visibility: a null or zero-length array hides the image
        // view.
        int lengthImage = product.getImage() != null ? product.getImage().length : 0;
        if (lengthImage != 0) {
            Glide.with(mContext).load(product.getImage()).into(holder.itemProductImage);
            holder.itemProductImage.setVisibility(View.VISIBLE);

            holder.itemProductImage.setOnClickListener(v -> {
                AppUtils.showPreviewImage(mContext,mActivity, product.getImage());
            });
        } else {
            holder.itemProductImage.setVisibility(View.GONE);
        }

        // The quantity/unit text, prefixed with an ellipsis, is handed to customEllipsizeName with
        // the name view. Nothing is passed when that text is empty.
        String qty_unit = mProductHelper.getTxtQtyUnit(product);
        if(StringUtils.isNotEmpty(qty_unit)) {
            AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + qty_unit);
        }

        if(StringUtils.isNotEmpty(des)) {
            AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {
                handler.postDelayed(() -> openDetailProduct(product), AppConfig.DELAY_EFFECT);
            });
        }

        // A row tap waits two DELAY_EFFECT periods, one post nested inside another, before opening
        // the detail.
        holder.itemLayout.setOnClickListener(v -> {
            handler.postDelayed(() -> {
                handler.postDelayed(() -> {
                    openDetailProduct(product);
                }, AppConfig.DELAY_EFFECT);
            }, AppConfig.DELAY_EFFECT);
        });

        // Set on every bind, because a tap toggles the CheckBox visually before the delayed reload
        // and the holder may be reused for another row.
        holder.itemCheckBox.setChecked(true);


        holder.itemCheckBox.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_effect));
            // After the delay the product is marked unchecked and saved. mData is then replaced by
            // the helper's rebuilt display list and all rows are redrawn, so the product reappears
            // wherever that list now places it and the footer's bought total follows.
            handler.postDelayed(() -> {
                product.setUncheck(true);
                mProductHelper.update(product);
                mData = mProductHelper.getDataDisplayShopping(mShoppingList);
                notifyDataSetChanged();
            }, AppConfig.DELAY_EFFECT);

        });
    }

    private void openDetailProduct(Product product) {

        Bundle mBundle = new Bundle();
        // putSerializable needs ShoppingList and Product to be Serializable. The detail fragment
        // receives both under these two keys.
        mBundle.putSerializable("SHOPPING_LIST", mShoppingList);
        mBundle.putSerializable("product", product);

        DetailProductShoppingFragment mDetailProductFragment = new DetailProductShoppingFragment();
        mDetailProductFragment.setArguments(mBundle);
        AppUtils.replaceFragment(mActivity, mDetailProductFragment);

    }

    private void onBindItemUncheck(final ItemUncheckHolder holder, int position) {
       Product product = mData.get(position);
       String contentProduct = mProductHelper.getContentProduct(product);
       holder.itemTxtName.setText(contentProduct);

        // des product
        String des = mProductHelper.getDesProductForShopping(product);
        if(StringUtils.isNotEmpty(des)) {
            holder.itemTextDescription.setVisibility(View.VISIBLE);
            if(des.contains("\n")) {
                String firstLine = des.substring(0, des.indexOf("\n")) + " [\u2026]";
                holder.itemTextDescription.setText(firstLine);
            }
            else {
                holder.itemTextDescription.setText(des);
            }

            AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {
                handler.postDelayed(() -> openDetailProduct(product), AppConfig.DELAY_EFFECT);
            });
        }
        else {
            holder.itemTextDescription.setVisibility(View.GONE);
        }

        int lengthImage = product.getImage() != null ? product.getImage().length : 0;
        if (lengthImage != 0) {
            holder.itemProductImage.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(product.getImage()).into(holder.itemProductImage);
            holder.itemProductImage.setOnClickListener(v -> {
                AppUtils.showPreviewImage(mContext,mActivity, product.getImage());
            });
        } else {
            holder.itemProductImage.setVisibility(View.GONE);
        }

        // Reset on each bind for the same reason as in the checked row: the reused holder's box
        // may have been toggled by an earlier tap.
        holder.itemCheckBox.setChecked(false);

        String qty_unit = mProductHelper.getTxtQtyUnit(product);
        if(StringUtils.isNotEmpty(qty_unit)) {
            AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + qty_unit);
        }

        if(StringUtils.isNotEmpty(des)) {
            AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {
                handler.postDelayed(() -> openDetailProduct(product), AppConfig.DELAY_EFFECT);
            });
        }

            holder.itemLayout.setOnClickListener(v -> {
                handler.postDelayed(() -> openDetailProduct(product), AppConfig.DELAY_EFFECT);
            });

        holder.itemCheckBox.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.click_effect));
            // Mirrors the checked row's handler using setCheck: save the product, reload the
            // display list from the helper, redraw all rows.
            handler.postDelayed(() -> {
                product.setCheck(true);
                mProductHelper.update(product);
                mData = mProductHelper.getDataDisplayShopping(mShoppingList);
                notifyDataSetChanged();
            }, AppConfig.DELAY_EFFECT);
        });

        // sort type 2: manual ordering, drag handle enabled
        if (mShoppingList.getTypeSort() == DefinitionSchema.VALUE_SORT_BY_MANUALLY) {
            // The handle is only ever made visible here; otherwise it keeps the GONE set by the
            // holder's constructor. The long-press starts a drag through touchHelper, and
            // returning false leaves the long-press unconsumed.
            holder.itemMove.setVisibility(View.VISIBLE);
            holder.itemMove.setOnLongClickListener(v -> {
                touchHelper.startDrag(holder);
                return false;
            });
        }
    }

    /**
     * Delegates to the static classifier for the product at this position. The empty-list branch
     * returns the superclass default of 0, which onCreateViewHolder treats as a checked row.
     */
    @Override
    public int getItemViewType(int position) {
        if(mData.size() == 0) {
            return super.getItemViewType(position);
        }
        else {
            return getItemViewType(mData.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Must be called before a drag handle is long-pressed, since that press calls
     * touchHelper.startDrag.
     */
    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    @Override
    public void onViewMoved(int oldPosition, int newPosition) {
        try{

            // items may only be moved within the leading block of unchecked items
            int lastEndInx = mData.size() - 1;
            // Finds the first row that is not an unchecked item. If every row is one, lastEndInx
            // stays at the last index.
            for(int i =0; i< mData.size(); i++) {
                int type = getItemViewType(i);
                if(type != ITEM_TYPE) {
                    lastEndInx = i;
                    break;
                }
            }

            // Example: rows A, B, C followed by a header at index 3 give lastEndInx 3, so targets
            // 0 to 2 are accepted. A target at or past the header leaves mData untouched.
            if(newPosition < lastEndInx && newPosition >= 0) {
                Collections.swap(mData, oldPosition, newPosition);
                notifyItemMoved(oldPosition, newPosition);

                // After the swap, every unchecked item row gets its current index as its ordinal
                // and is saved, so the stored order follows the screen. Swapping indexes 0 and 1,
                // for example, stores ordinals 0 and 1 for the two moved products.
                for(int i =0; i< mData.size(); i++) {
                    int type = getItemViewType(i);
                    if(type == ITEM_TYPE) {
                        Product product = mData.get(i);
                        product.setOrdinal(i);
                        Log.d(TAG, product.getName());
                        mProductHelper.update(product);
                    }
                }
            }
            
        }
        catch (Exception ex) {
            // Failures are only logged, and a swap already made stays in place.
            Log.e(TAG,String.format("[%s]: %s","onViewMoved", ex.getMessage()));
        }
    }

    @Override
    public void onViewSwiped(int position) {

        final Product product = mData.get(position);
        // The status is captured before hideProductShopping runs, so the undo action can write it
        // back.
        final int oldStatus = product.getStatus();

        mProductHelper.hideProductShopping(product);
        removeItem(position);

        // The Snackbar is anchored to the view with id layout_main, which the hosting activity
        // must contain.
        final Snackbar snackbar = Snackbar.make(mActivity.findViewById(R.id.layout_main), R.string.snackbar_msg_item_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(mContext.getString(R.string.abc_swipe_lbl_undo), view -> {
            // Undo reinserts the same product object at the swiped position, then saves its old
            // status through ProductHelper.
            restoreItem(product, position);
            product.setStatus(oldStatus);
            mProductHelper.update(product);
        });

        snackbar.show();
    }

    /**
     * The footer test must come first because a footer row also has an empty name. Name "" with
     * category null gives FOOTER_TYPE, name "" with a category gives HEADER_TYPE, and a named
     * checked product gives ITEM_CHECKED_TYPE.
     */
    public static int getItemViewType(Product product) {
        if(TextUtils.isEmpty(product.getName()) && product.getCategory() == null) {
            return FOOTER_TYPE;
        }
        else if(TextUtils.isEmpty(product.getName())) {
            return HEADER_TYPE;
        }
        else if(product.isChecked()) {
            return ITEM_CHECKED_TYPE;
        }
        else {
            return ITEM_TYPE;
        }
    }

    public static class HeaderItemUncheckHolder extends RecyclerView.ViewHolder {
        private TextView headerName;

        HeaderItemUncheckHolder(View itemView) {
            super(itemView);
            this.headerName = itemView.findViewById(R.id.text_name);
        }
    }

    public static class ItemUncheckHolder extends RecyclerView.ViewHolder {
        private TextView itemTxtName;
        private TextView itemTextDescription;
        private CheckBox itemCheckBox;
        private ImageView itemProductImage;
        private ImageView itemMove;
        private ConstraintLayout itemLayout;

        ItemUncheckHolder(View itemView) {
            super(itemView);
            this.itemTxtName = itemView.findViewById(R.id.txt_name);
            this.itemTextDescription = itemView.findViewById(R.id.txt_note);
            this.itemCheckBox = itemView.findViewById(R.id.checkbox);
            this.itemProductImage = itemView.findViewById(R.id.img_picture);
            this.itemMove = itemView.findViewById(R.id.img_move_item);
            this.itemLayout = itemView.findViewById(R.id.layout_item);

            // Hidden by default; onBindItemUncheck shows it only for manually sorted lists.
            this.itemMove.setVisibility(View.GONE);

        }
    }

    public static class ItemCheckedHolder extends RecyclerView.ViewHolder {
        private TextView itemTxtName;
        private TextView itemTextDescription;
        private CheckBox itemCheckBox;
        private ImageView itemProductImage;
        private ConstraintLayout itemLayout;

        ItemCheckedHolder(View itemView) {
            super(itemView);
            this.itemTxtName = itemView.findViewById(R.id.txt_name);
            this.itemTextDescription = itemView.findViewById(R.id.txt_note);
            this.itemCheckBox = itemView.findViewById(R.id.checkbox);
            this.itemLayout = itemView.findViewById(R.id.layout_item);
            this.itemProductImage = itemView.findViewById(R.id.image_picture);
            // The checked layout's drag handle is looked up only to hide it, so it is not kept as
            // a field.
            ImageView itemMove = itemView.findViewById(R.id.image_move);
            itemMove.setVisibility(View.GONE);

            this.itemCheckBox.setChecked(true);
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder implements DefinitionSchema {

        private TextView mTextTotalPrice;
        private TextView mTextBoughtPrice;
        private ConstraintLayout mLayout;

        FooterHolder(View itemView) {
            super(itemView);
            this.mTextTotalPrice = itemView.findViewById(R.id.text_total_price);
            this.mTextBoughtPrice = itemView.findViewById(R.id.text_bought_price);
            this.mLayout = itemView.findViewById(R.id.layout_footer);
            
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it are not announced to
     * RecyclerView.
     */
    public ArrayList<Product> getData() {
        return mData;
    }

    /**
     * Replaces the list without any notify call, so the caller must trigger a redraw.
     */
    public void setData(ArrayList<Product> data) {
        this.mData = data;
    }

    /**
     * The list change and the notify must stay paired, or RecyclerView's item count falls out of
     * step with mData. The footer, the last row, is redrawn too: its totals are worked out when it
     * is bound.
     */
    private void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        notifyItemChanged(mData.size() - 1);
    }

    /**
     * Counterpart of removeItem: it inserts at the original index and refreshes the last row, so
     * the footer totals include the product again.
     */
    private void restoreItem(Product product, int position) {
        mData.add(position, product);
        notifyItemInserted(position);
        notifyItemChanged(mData.size() - 1);
    }

}
