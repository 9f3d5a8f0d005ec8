/*
 * Shows the products received from a share so the user can choose which to keep. mData mixes
 * header rows, which are entries with an empty id and show a category name, with product rows that
 * have a checkbox. Every entry with a non-empty name starts selected. Tapping a checkbox adds the
 * product to mDataSelected or removes it, and getDataSelected returns that list.
 */
package com.bravonor.adapters;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.R;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Product;

import java.util.ArrayList;

/**
 * description show data product received and checked
 */
public class ReceiveDataShareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Handler handler = new Handler();
    private static final String TAG = ReceiveDataShareAdapter.class.getSimpleName();
    /**
     * Rows in display order; the entry at each header position is read for its category name.
     */
    private ArrayList<Product> mData;
    /**
     * Products the user has chosen, checked by Product equality when rows are bound.
     */
    private ArrayList<Product> mDataSelected;
    private ProductHelper mProductHelper;
    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * View types chosen by getItemViewType from whether the entry's id is empty.
     */
    private static final int ITEM_TYPE = 1;
    private static final int HEADER_TYPE = 2;

    public ReceiveDataShareAdapter(FragmentActivity activity, Context context,
                                   ArrayList<Product> data) {
        mContext = context;
        mActivity = activity;
        mData = data;
        mDataSelected = new ArrayList<>();
        // Entries with a null or empty name are not selected; all the others start checked.
        for (Product product : data) {
            if (!TextUtils.isEmpty(product.getName())) {
                mDataSelected.add(product);
            }
        }
        mProductHelper = new ProductHelper(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than ITEM_TYPE gets the header layout.
        if (viewType == ITEM_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_receive_data_share, parent, false);
            return new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_list_product, parent, false);
            return new HeaderHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder) {
            onBindItemViewHolder((ItemHolder) holder, position);
        } else if (holder instanceof HeaderHolder) {
            onBindHeaderViewHolder((HeaderHolder) holder, position);
        }
    }

    private void onBindItemViewHolder(ItemHolder holder, final int position) {
        final Product product = mData.get(position);
        holder.itemTextContent.setText(mProductHelper.getContentProduct(product));
        String strDes = mProductHelper.getDesProduct(product);
        // An empty description hides the note line, so a reused row does not show an older note.
        if (!strDes.equals("")) {
            holder.itemTextDescription.setVisibility(View.VISIBLE);
            holder.itemTextDescription.setText(strDes);
        } else {
            holder.itemTextDescription.setVisibility(View.GONE);
        }
        // The checkbox state and text color are both set on every bind, since holders are reused
        // across positions.
        if (mDataSelected.contains(product)) {
            holder.itemCheckBox.setChecked(true);
            holder.itemTextContent.setTextColor(mContext.getResources().getColor(R.color.colorTextName));
        } else {
            holder.itemCheckBox.setChecked(false);
            holder.itemTextContent.setTextColor(mContext.getResources().getColor(R.color.colorTextHint));
        }
        // Clicking a product toggles it in mDataSelected and rebinds the row, which shows it
        // checked in the name color or unchecked in the hint color.
        holder.itemCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDataSelected.contains(product)) {
                    // The index is looked up from the product, so the equal entry is the one
                    // removed.
                    int index = mDataSelected.indexOf(product);
                    mDataSelected.remove(index);
                } else {
                    mDataSelected.add(product);
                }
                // The row is rebound at the position given when it was bound, which updates its
                // check and color.
                notifyItemChanged(position);
            }
        });
    }

    private void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        Product product = mData.get(position);

        // A header entry carries its category, whose name becomes the heading.
        holder.headerName.setText(product.getCategory().getName());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With no rows, the default view type is returned.
        if (mData.size() == 0) {
            return super.getItemViewType(position);
        }
        // A null or empty id marks a header, e.g. a product with id "7" is an item row.
        String id = mData.get(position).getId();
        if (TextUtils.isEmpty(id)) {
            return HEADER_TYPE;
        } else {
            return ITEM_TYPE;
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView itemTextContent;
        private TextView itemTextDescription;
        private CheckBox itemCheckBox;
        ItemHolder(View itemView) {
            super(itemView);
            itemTextContent = itemView.findViewById(R.id.text_content);
            itemTextDescription = itemView.findViewById(R.id.text_note);
            itemCheckBox = itemView.findViewById(R.id.checkbox);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView headerName;
        HeaderHolder(View itemView) {
            super(itemView);
            headerName = itemView.findViewById(R.id.text_name);
        }
    }

    /**
     * Function getter
     * @return ArrayList {@link #mData}
     */
    public ArrayList<Product> getData() {
        // Returns the live list, headers included.
        return mData;
    }

    /**
     * Function setter {@link #mData}
     * @param data ArrayList
     */
    public void setData(ArrayList<Product> data) {
        mData = data;
    }

    /**
     * Function getter
     * @return ArrayList {@link #mDataSelected}
     */
    public ArrayList<Product> getDataSelected() {
        // Returns the live selection, which keeps changing as checkboxes are tapped.
        return mDataSelected;
    }

    /**
     * Function setter {@link #mDataSelected}
     * @param dataSelected ArrayList
     */
    public void setDataSelected(ArrayList<Product> dataSelected) {
        // Replaces the selection; rows show it when they are next bound.
        mDataSelected = dataSelected;
    }
}
