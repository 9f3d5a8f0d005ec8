package com.bravonor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.R;
import com.bravonor.helper.ProductHelper;

import java.util.ArrayList;

/**
 * description Show all units of product created
 */
public class ProductUnitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = ProductUnitsAdapter.class.getSimpleName();
    private ArrayList<String> mData;
    private Context mContext;
    private FragmentActivity mActivity;

    public ProductUnitsAdapter(FragmentActivity activity, Context context,
                       ArrayList<String> data) {
        mData = data;
        mContext = context;
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product_unit, parent, false);
        return new ItemHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        final String unit = mData.get(position);
        itemHolder.mNameItem.setText(unit);
        itemHolder.mDeleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up by value at click time, because earlier removals shift
                // positions. With duplicate unit strings, the first occurrence is removed. The row
                // leaves the list before the stored unit is deleted. A unit already removed (a
                // second tap on a row being removed) is -1, and nothing is done.
                int index = mData.indexOf(unit);
                if (index == -1) {
                    return;
                }
                mData.remove(index);
                notifyItemRemoved(index);
                ProductHelper.deleteUnitProduct(unit, mContext);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView mDeleteItem;
        private TextView mNameItem;

        private ItemHolder(View itemView) {
            super(itemView);
            mNameItem = itemView.findViewById(R.id.text_name);
            mDeleteItem = itemView.findViewById(R.id.image_delete);
        }
    }

    /**
     * Function getter
     * @return data is ArrayList {@link #mData}
     */
    public ArrayList<String> getData() {
        // Returns the live list, so removals made by this adapter show up in it.
        return mData;
    }

    /**
     * Function setter
     * @param data is ArrayList {@link #mData}
     */
    public void setData(ArrayList<String> data) {
        // Replaces the reference only and sends no change notification.
        mData = data;
    }
}
