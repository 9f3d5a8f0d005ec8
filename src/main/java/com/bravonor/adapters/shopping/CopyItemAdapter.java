/*
 * Shows products as checkable rows and collects the user's picks in mDataChecked, which callers
 * read through getDataChecked. The constructor copies the given products into mData and
 * pre-selects those whose isUnCheck() is true. On each bind, a row's name, note and image are
 * filled in, and its checkbox is set from mDataChecked. A row tap, a checkbox tap and the note's
 * ellipsis callback all toggle the product in mDataChecked. Each toggle then calls
 * updateViewBottom, which shows the static bottom layout in CopyItemsFragment while anything is
 * selected and hides it when nothing is.
 */
package com.bravonor.adapters.shopping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonor.R;
import com.bravonor.fragments.shopping.CopyItemsFragment;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class CopyItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every row in input order; adapter positions index straight into this list.
     */
    private ArrayList<Product> mData = new ArrayList<>();
    /**
     * Selected products, a subset of mData. Membership is tested with contains and remove, so it
     * depends on Product's equals. getDataChecked hands out this same list, not a copy.
     */
    private ArrayList<Product> mDataChecked = new ArrayList<>();
    private Context mContext;
    private FragmentActivity mActivity;

    private ProductHelper mProductHelper;

    /**
     * data must be non-null because it is iterated. The bottom layout's visibility is not touched
     * here; it first changes on the first toggle.
     */
    public CopyItemAdapter(FragmentActivity activity, Context context, ArrayList<Product> data) {
        mActivity = activity;
        mContext = context;
        for (Product pro : data) {
            if (pro.isUnCheck()) {
                mDataChecked.add(pro);
            }
            mData.add(pro);
        }
        mProductHelper = new ProductHelper(context);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_shopping, parent, false);
        return new ItemHolder(mView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        // position comes from RecyclerView and is always below getItemCount(), which is
        // mData.size().
        final Product currentItem = mData.get(position);

        // Content
        String mContentProduct = mProductHelper.getContentProduct(currentItem);
        itemHolder.itemTxtName.setText(mContentProduct);

        String txtQuantity = mProductHelper.getTxtQtyUnit(currentItem);
        // Only when a quantity or unit string exists is it handed to AppUtils.customEllipsizeName,
        // prefixed with an ellipsis character, to go with the name.
        if (StringUtils.isNotEmpty(txtQuantity)) {
            AppUtils.customEllipsizeName(itemHolder.itemTxtName, "\u2026" + txtQuantity);
        }

        //set note
        String note = mProductHelper.getDesProductForShopping(currentItem);

        if (StringUtils.isNotEmpty(note)) {
            itemHolder.itemTextDescription.setVisibility(View.VISIBLE);
            // A multi-line note shows only its first line plus a bracketed ellipsis. For example,
            // "milk\nlow fat" is shown as "milk […]".
            if (note.contains("\n")) {
                String firstLine = note.substring(0, note.indexOf("\n")) + " \u005B\u2026\u005D";
                itemHolder.itemTextDescription.setText(firstLine);
            } else {
                itemHolder.itemTextDescription.setText(note);
            }
            // The full note and a toggle callback go to AppUtils.customEllipsizeNote. The callback
            // repeats the row-tap logic, so acting on the note also flips selection and refreshes
            // the bottom layout.
            AppUtils.customEllipsizeNote(mContext, itemHolder.itemTextDescription, note, () -> {
                if (mDataChecked.contains(currentItem)) {
                    mDataChecked.remove(currentItem);
                    itemHolder.itemCheckBox.setChecked(false);
                } else {
                    mDataChecked.add(currentItem);
                    itemHolder.itemCheckBox.setChecked(true);
                }
                updateViewBottom();
            });
        } else {
            itemHolder.itemTextDescription.setVisibility(View.GONE);
        }


        // picture
        byte[] picture = currentItem.getImage();
        // A null image and a zero-length array are both treated as zero, so either one hides the
        // image view.
        int mNumberImages = (picture != null) ? picture.length : 0;
        if (mNumberImages != 0) {
            itemHolder.itemProductImage.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(currentItem.getImage())
                    .into(itemHolder.itemProductImage);
            itemHolder.itemProductImage.setOnClickListener(view -> {
                AppUtils.showPreviewImage(mContext, mActivity, currentItem.getImage());
            });
        } else {
            itemHolder.itemProductImage.setVisibility(View.GONE);
        }

        // Holders are recycled, so the checkbox is first reset to unchecked. Otherwise a row
        // reused from a selected product would stay ticked for an unselected one.
        itemHolder.itemCheckBox.setChecked(false);
        if (mDataChecked.contains(currentItem)) {
            itemHolder.itemCheckBox.setChecked(true);
        }

        // currentItem is captured at bind time. A rebound holder therefore gets a fresh listener
        // that toggles its new product.
        itemHolder.itemLayout.setOnClickListener(v -> {
            if (mDataChecked.contains(currentItem)) {
                mDataChecked.remove(currentItem);
                itemHolder.itemCheckBox.setChecked(false);
            } else {
                mDataChecked.add(currentItem);
                itemHolder.itemCheckBox.setChecked(true);
            }
            updateViewBottom();
        });

        // The CheckBox flips itself on click, and the code then sets it explicitly so it always
        // matches mDataChecked after the toggle.
        itemHolder.itemCheckBox.setOnClickListener(v -> {
            if (mDataChecked.contains(currentItem)) {
                mDataChecked.remove(currentItem);
                itemHolder.itemCheckBox.setChecked(false);

            } else {
                mDataChecked.add(currentItem);
                itemHolder.itemCheckBox.setChecked(true);
            }
            updateViewBottom();
        });
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Live list: callers see later toggles, and changes they make affect what the rows show on the
     * next bind.
     */
    public ArrayList<Product> getDataChecked() {
        return mDataChecked;
    }

    /**
     * Caches the row views of item_product_shopping and hides img_move_item, which this adapter
     * never uses.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        private TextView itemTxtName;
        private TextView itemTextDescription;
        private ImageView itemProductImage;
        private CheckBox itemCheckBox;
        private ConstraintLayout itemLayout;
        private ConstraintLayout layoutContent;

        ItemHolder(View itemView) {
            super(itemView);

            itemTxtName = itemView.findViewById(R.id.txt_name);
            itemTextDescription = itemView.findViewById(R.id.txt_note);
            itemProductImage = itemView.findViewById(R.id.img_picture);
            itemCheckBox = itemView.findViewById(R.id.checkbox);
            itemLayout = itemView.findViewById(R.id.layout_item);
            layoutContent = itemView.findViewById(R.id.layout_content);

            ImageView imgMove = itemView.findViewById(R.id.img_move_item);
            imgMove.setVisibility(View.GONE);

        }
    }

    /**
     * Reads the static CopyItemsFragment.mLayoutBottom, which must already be set when any toggle
     * happens. Visibility depends only on whether the selection is empty; for example, 0 selected
     * hides it and 1 or more shows it.
     */
    private void updateViewBottom() {
        if (mDataChecked.size() == 0) {
            CopyItemsFragment.mLayoutBottom.setVisibility(View.GONE);
        } else {
            CopyItemsFragment.mLayoutBottom.setVisibility(View.VISIBLE);
        }
    }


}
