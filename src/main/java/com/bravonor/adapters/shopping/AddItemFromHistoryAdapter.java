/*
 * Shows a shopping list's product history as product rows grouped under category headers, and lets
 * the user add, re-add, reduce or swipe away products. Headers and products share one list, mData,
 * told apart by whether an entry's id is empty. Each tap or swipe changes the Product, saves it
 * through ProductHelper and then rebinds that row. Two one-shot position fields make that rebind
 * play an "added" or "removed" label animation instead of the normal row. Row listeners keep the
 * position they were bound with, so removals and undos are followed by a full rebind.
 */
package com.bravonor.adapters.shopping;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.callback.SwipeToDeleteCallback;
import com.bravonor.fragments.DetailProductFragment;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements SwipeToDeleteCallback's contract so swipes on rows arrive at onViewSwiped with the
 * swiped position.
 */
public class AddItemFromHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeToDeleteCallback.ActionCompletionContract  {
    private static final String TAG = AddItemFromHistoryAdapter.class.getSimpleName();
    private static final int ITEM_TYPE = 1;
    private static final int HEADER_TYPE = 2;
    private ArrayList<Product> mData;
    private Context mContext;
    private ProductHelper mProductHelper;
    /**
     * Position whose next bind plays the "added" label, or -1 for none. addItemToList sets it, and
     * showAnimationTextAdded resets it as soon as it starts, so the label plays only once.
     */
    private int mCurrentPositionAdded = -1;
    /**
     * Same one-shot rule for the "removed" label. reduceQuantity and the reduce long-press set it,
     * and showAnimationTextDeleted resets it.
     */
    private int mCurrentPositionDeleted = -1;
    private FragmentActivity mActivity;
    private ShoppingList mShoppingList;
    /**
     * May be null. It decides which DetailProductFragment constructor the long-press uses.
     */
    private Category mCategory;

    public AddItemFromHistoryAdapter(FragmentActivity activity, Context context, ArrayList<Product> data, ShoppingList shoppingList, Category category) {
        mContext = context;
        mActivity = activity;
        mData = data;
        mProductHelper = new ProductHelper(context);
        mShoppingList = shoppingList;
        mCategory = category;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other type gets a header row, including the default type that getItemViewType
        // returns for an empty list.
        if (viewType == ITEM_TYPE) {
            View v =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_add_to_list, parent, false);
            return new ItemHolder(v);
        } else {
            View v =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.header_list_product, parent, false);

            return new HeaderHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            onBindItemViewHolder((ItemHolder) holder, position);
        } else {
            onBindHeaderViewHolder((HeaderHolder) holder, position);
        }
    }

    private void onBindItemViewHolder(ItemHolder holder, int position) {
        // position indexes mData directly, so header entries take positions too.
        Product product = mData.get(position);
        holder.itemTxtName.setText(product.getName());

        String contentProduct = mProductHelper.getContentProduct(product);
        // Overwrites the plain name set just above; the full content string from ProductHelper is
        // what the row shows.
        holder.itemTxtName.setText(contentProduct);

        String desProductForShopping = mProductHelper.getDesProductForShopping(product);
        if (StringUtils.isNotEmpty(desProductForShopping)) {
            holder.itemTextDescription.setVisibility(View.VISIBLE);

            // Only the first line is shown, with a marker added: "milk\nlow fat" becomes "milk
            // […]".
            if (desProductForShopping.contains("\n")) {
                int index = desProductForShopping.indexOf("\n");
                String firstLine = desProductForShopping.substring(0, index) + " […]";
                holder.itemTextDescription.setText(firstLine);
            } else {
                holder.itemTextDescription.setText(desProductForShopping);
            }
        } else {
            holder.itemTextDescription.setVisibility(View.GONE);
        }
        // While a label animation plays, the normal image, icon and reduce-button setup below is
        // skipped; the animation method restores those parts after its delays.
        if (mCurrentPositionAdded == position) {
            holder.imageAdd.setImageResource(R.drawable.ic_add_circle_active);
            showAnimationTextAdded(holder, product);
        } else if (position == mCurrentPositionDeleted) {
            holder.imageAdd.setImageResource(R.drawable.ic_add_circle_no_active);
            showAnimationTextDeleted(holder, product);
        } else {
            int lengthImage = 0;
            // A null image and an empty byte array both count as having no picture, and both hide
            // the image view.
            if (product.getImage() != null) {
                lengthImage = product.getImage().length;
            }

            if (lengthImage != 0) {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(product.getImage()).into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(view -> {
                    AppUtils.showPreviewImage(mContext, mActivity, product.getImage());
                });
            } else {
                holder.itemProductImage.setVisibility(View.GONE);
            }

            // Only products with isUnCheck set show the active add icon and the reduce button.
            if (product.isUnCheck()) {
                holder.imageAdd.setImageResource(R.drawable.ic_add_circle_active);
                holder.itemReduceQuantity.setVisibility(View.VISIBLE);
            } else {
                holder.imageAdd.setImageResource(R.drawable.ic_add_circle_no_active);
                holder.itemReduceQuantity.setVisibility(View.GONE);
            }

            String txtQtyUnit = mProductHelper.getTxtQtyUnit(product);
            if (StringUtils.isNotEmpty(txtQtyUnit)) {
                AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + txtQtyUnit);
            }
            if (StringUtils.isNotEmpty(desProductForShopping)) {
                AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, desProductForShopping, () -> {
                    Toast.makeText(mContext, R.string.snackbar_msg_hold_to_edit_item, Toast.LENGTH_SHORT).show();
                });
            }

        }


        // These listeners capture the bind-time position. It stays correct only because removeItem
        // and restoreItem later rebind every row.
        holder.imageAdd.setOnClickListener(view -> {
            addItemToList(product, position);
        });
        holder.itemReduceQuantity.setOnClickListener(view -> {
            reduceQuantity(product, position);
        });
        // Long-pressing reduce hides the product at once, whatever its quantity, saves it and
        // replays the row with the "removed" label.
        holder.itemReduceQuantity.setOnLongClickListener(view -> {
            mCurrentPositionDeleted = position;
            product.setHide(true);
            mProductHelper.update(product);
            notifyItemChanged(position, product);
            return true;
        });
        holder.itemLayout.setOnClickListener(view -> {
            Toast.makeText(mContext, R.string.snackbar_msg_hold_to_edit_item, Toast.LENGTH_SHORT).show();
        });
        holder.itemLayout.setOnLongClickListener(view -> {
            // The detail screen opens AppConfig.DELAY_EFFECT milliseconds after the long press,
            // posted on the main thread's Handler.
            Handler handleLongClick = new Handler();
            handleLongClick.postDelayed(() -> {
                if (mCategory != null) {
                    AppUtils.replaceFragment(new DetailProductFragment(mShoppingList, mCategory, product), mActivity);
                } else {
                    AppUtils.replaceFragment(new DetailProductFragment(mShoppingList, product), mActivity);
                }
            }, AppConfig.DELAY_EFFECT);
            return true;
        });
    }

    private void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        // Header entries are Products with an empty id that carry only the category to show.
        Category category = mData.get(position).getCategory();
        holder.headerName.setText(category.getName());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With no data, RecyclerView asks for no positions, so this branch just falls back to the
        // default type.
        if (mData.size() == 0) {
            return super.getItemViewType(position);
        }

        String id = mData.get(position).getId();
        // TextUtils.isEmpty is true for both null and "", so either kind of id makes a header.
        if (TextUtils.isEmpty(id)) {
            return HEADER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    private void addItemToList(Product product, int position) {
        // Guards against a position captured at bind time that is no longer inside mData.
        if (position > -1 && position < mData.size()) {
            if (!TextUtils.isEmpty(product.getName())) {
                // Decides between updating a stored product and creating one, by shopping list id
                // and product name.
                if (mProductHelper.isExistProduct(mShoppingList.getId(), product.getName())) {
                    // A hidden or checked product is made active again, its last-used time and use
                    // count are updated, and it plays "added". An already active product only
                    // gains one unit, for example quantity 2 becomes 3, with no animation.
                    if (product.isHide() || product.isChecked()) {
                        product.setUncheck(true);
                        product.setLastUsed(new Date().getTime());
                        product.setNumberOfUses(product.getNumberOfUses() + 1);
                        mCurrentPositionAdded = position;
                    } else {
                        double quantity = product.getQuantity();
                        product.setQuantity(quantity + 1);
                    }

                    mProductHelper.update(product);
                } else {
                    // A product not yet stored starts at quantity 1, active, and is created rather
                    // than updated.
                    product.setQuantity(1);
                    product.setUncheck(true);
                    mCurrentPositionAdded = position;
                    mProductHelper.create(product);
                }
                mData.set(position, product);
                // The payload does not change binding: only the two-argument onBindViewHolder is
                // overridden, so the whole row is rebound.
                notifyItemChanged(position, product);
            }
        }
    }

    private void reduceQuantity(Product product, int position) {
        double quantity = product.getQuantity();
        quantity = quantity - 1;
        // Quantity 3 becomes 2 and the row just rebinds. Quantity 1 becomes 0, so the product is
        // hidden and plays "removed".
        if (quantity <= 0) {
            product.setHide(true);
            // Resetting to 1 means a later re-add through addItemToList starts from one unit.
            product.setQuantity(1);
            mCurrentPositionDeleted = position;
        } else {
            product.setQuantity(quantity);
        }
        mProductHelper.update(product);
        mData.set(position, product);
        notifyItemChanged(position, product);
    }

    private void showAnimationTextAdded(ItemHolder holder, Product product) {
        // Reset before anything else, so any later rebind of this position shows the normal row.
        mCurrentPositionAdded = -1;

        // The image and reduce button are hidden while the label slides in over their space.
        holder.itemProductImage.setVisibility(View.GONE);
        holder.itemReduceQuantity.setVisibility(View.GONE);

        holder.mTextAddedDeleted.setVisibility(View.VISIBLE);
        holder.mTextAddedDeleted.setTextColor(mContext.getResources().getColor(R.color.quantum_googgreen));
        holder.mTextAddedDeleted.setText(mContext.getString(R.string.abc_added));
        holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.enter_from_right));

        Handler handler = new Handler();
        // Timeline: the label enters now, starts its exit animation 300 ms later and is set to
        // GONE at once, and 1000 ms after that the row's normal parts come back.
        handler.postDelayed(() -> {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.exit_pos_to_right);
            holder.mTextAddedDeleted.startAnimation(animation);
            holder.mTextAddedDeleted.setVisibility(View.GONE);
            handler.postDelayed(() -> {
                // A row recycled meanwhile for another product keeps what its own bind set.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION
                        || mData.get(holder.getAdapterPosition()) != product) {
                    return;
                }
                // The reduce button returns because an added product is active. The deleted
                // variant below leaves it hidden.
                holder.itemReduceQuantity.setVisibility(View.VISIBLE);

                int lengthImage = 0;
                if (product.getImage() != null) {
                    lengthImage = product.getImage().length;
                }

                if (lengthImage != 0) {
                    holder.itemProductImage.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(product.getImage()).into(holder.itemProductImage);
                    holder.itemProductImage.setOnClickListener(view -> {
                        AppUtils.showPreviewImage(mContext, mActivity, product.getImage());
                    });
                }

                String txtQtyUnit = mProductHelper.getTxtQtyUnit(product);
                if (StringUtils.isNotEmpty(txtQtyUnit)) {
                    AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + txtQtyUnit);
                }
                String desProductForShopping = mProductHelper.getDesProductForShopping(product);
                if (StringUtils.isNotEmpty(desProductForShopping)) {
                    AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, desProductForShopping, () -> {
                        Toast.makeText(mContext, R.string.snackbar_msg_hold_to_edit_item, Toast.LENGTH_SHORT).show();
                    });
                }
            }, 1000);
        }, 300);
    }

    private void showAnimationTextDeleted(ItemHolder holder, Product product) {
        // Same one-shot reset as in showAnimationTextAdded.
        mCurrentPositionDeleted = -1;

        holder.itemProductImage.setVisibility(View.GONE);
        holder.itemReduceQuantity.setVisibility(View.GONE);

        holder.mTextAddedDeleted.setVisibility(View.VISIBLE);
        holder.mTextAddedDeleted.setTextColor(Color.parseColor("#FF0000"));
        holder.mTextAddedDeleted.setText(mContext.getString(R.string.abc_removed));
        holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.enter_from_right));

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.exit_pos_to_right);
            holder.mTextAddedDeleted.startAnimation(animation);
            holder.mTextAddedDeleted.setVisibility(View.GONE);
            handler.postDelayed(() -> {
                // A row recycled meanwhile for another product keeps what its own bind set.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION
                        || mData.get(holder.getAdapterPosition()) != product) {
                    return;
                }
                // The reduce button is not restored here because the removed product is now
                // hidden.
                int lengthImage = 0;
                if (product.getImage() != null) {
                    lengthImage = product.getImage().length;
                }

                if (lengthImage != 0) {
                    holder.itemProductImage.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(product.getImage()).into(holder.itemProductImage);
                    holder.itemProductImage.setOnClickListener(view -> {
                        AppUtils.showPreviewImage(mContext, mActivity, product.getImage());
                    });
                }

                String txtQtyUnit = mProductHelper.getTxtQtyUnit(product);
                if (StringUtils.isNotEmpty(txtQtyUnit)) {
                    AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + txtQtyUnit);
                }
                String desProductForShopping = mProductHelper.getDesProductForShopping(product);
                if (StringUtils.isNotEmpty(desProductForShopping)) {
                    AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, desProductForShopping, () -> {
                        Toast.makeText(mContext, R.string.snackbar_msg_hold_to_edit_item, Toast.LENGTH_SHORT).show();
                    });
                }
            }, 1000);
        }, 300);
    }

    public ArrayList<Product> getData() {
        return mData;
    }

    /**
     * Replaces the list without any notify call, so the RecyclerView keeps showing the old rows
     * until the caller notifies it.
     */
    public void setData(ArrayList<Product> products) {
        this.mData = products;
    }

    @Override
    public void onViewSwiped(int position) {
        // Taken before removal so the Snackbar's undo can put this same object back.
        Product product = mData.get(position);

        // The delete is saved before the row disappears; undo must reverse it with its own save.
        mProductHelper.markDeleted(product);

        removeItem(position);
        // Anchors on the activity view with id layout_main, so the hosting activity's layout must
        // contain it.
        Snackbar snackbar = Snackbar.make(mActivity.findViewById(R.id.layout_main),
                R.string.snackbar_msg_item_removed, Snackbar.LENGTH_LONG);
        snackbar.setAction(mContext.getString(R.string.abc_swipe_lbl_undo), view -> {
            // Undo clears the deleted flag and saves it, and writes the photo back, undoing
            // markDeleted.
            restoreItem(product, position);
            product.setDeleted(false);
            mProductHelper.update(product);
            mProductHelper.updateImageProduct(product);
        });
        snackbar.show();
    }

    private void removeItem(int position) {
        // notifyItemRemoved lets RecyclerView animate just this row before the full rebind.
        mData.remove(position);
        notifyItemRemoved(position);
        // rebind all rows so their listeners get the shifted positions
        Handler handler = new Handler();
        // The full rebind waits 500 ms after the removal.
        handler.postDelayed(this::notifyDataSetChanged, 500);
    }

    private void restoreItem(Product item, int position) {
        // Re-inserted at the index it was swiped from, with the insert animated before the delayed
        // full rebind.
        mData.add(position, item);
        notifyItemInserted(position);
        // rebind all rows so their listeners get the shifted positions
        Handler handler = new Handler();
        handler.postDelayed(this::notifyDataSetChanged, 500);
    }

    /**
     * Holds one product row's views. The adapter reads and changes them directly during bind and
     * during the delayed animation steps.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        private TextView itemTxtName;
        private ImageView imageAdd;
        private TextView itemTextDescription;
        private ConstraintLayout itemLayout;
        private ImageView itemProductImage;
        private ImageView itemReduceQuantity;
        private TextView mTextAddedDeleted;

        ItemHolder(View itemView) {
            super(itemView);
            itemTxtName = itemView.findViewById(R.id.txt_name);
            imageAdd = itemView.findViewById(R.id.image_add_item);
            itemTextDescription = itemView.findViewById(R.id.text_note);
            itemLayout = itemView.findViewById(R.id.layout_item);
            itemProductImage = itemView.findViewById(R.id.image_picture);
            itemReduceQuantity = itemView.findViewById(R.id.image_reduce);
            mTextAddedDeleted = itemView.findViewById(R.id.text_action_added_deleted);
        }
    }

    /**
     * Holds the one text view of a category header row.
     */
    public static class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView headerName;

        HeaderHolder(View itemView) {
            super(itemView);

            headerName = itemView.findViewById(R.id.text_name);
        }
    }
}
