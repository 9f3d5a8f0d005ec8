/*
 * Lists shopping lists, each row showing its name, an unchecked/total item count and an optional
 * address. Tapping a row opens that list after a delay through
 * AppUtils.activeShoppingListFragment. The menu icon opens a popup with location, rename, delete
 * and navigation actions. mData is the adapter's own copy of the lists. Rename and delete first
 * write through ShoppingListHelper, then change mData and notify the adapter themselves, so the
 * row updates without reloading. setData replaces the contents but sends no notification.
 */
package com.bravonor.adapters.shopping;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MapsActivity;
import com.bravonor.common.dialog.DialogEditText;
import com.bravonor.common.dialog.DialogPosNavButton;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

public class ManageShoppingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ShoppingList> mData;
    FragmentActivity mActivity;
    private Context mContext;

    ShoppingListHelper mShoppingListHelper;

    public ManageShoppingListAdapter(FragmentActivity activity, Context context, ArrayList<ShoppingList> data) {
        // Copying means later changes to the caller's list do not affect the rows shown.
        mData = new ArrayList<>(data);
        mActivity = activity;
        mContext = context;
        mShoppingListHelper = new ShoppingListHelper(context);
    }

    /**
     * Replaces the contents without any notify call, so the caller must notify the adapter
     * afterwards or the RecyclerView keeps showing stale rows.
     */
    public void setData(ArrayList<ShoppingList> data) {
        mData.clear();
        mData.addAll(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_shopping, parent, false);
        return new ItemHolder(mView);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        final ShoppingList currentItem = mData.get(position);

        itemHolder.itemName.setText(currentItem.getName());

        // Both counts come from ShoppingListHelper on every bind, so each bind reflects the
        // current stored items.
        int totalItem = mShoppingListHelper.getNumberItems(currentItem);
        int totalItemUncheck = mShoppingListHelper.getNumberItemsUncheck(currentItem);
        // For example, 3 unchecked out of 5 items shows "3/5". A list with 0 items hides the
        // counter instead of showing "0/0".
        if (totalItem != 0) {
            itemHolder.itemTextInfo.setVisibility(View.VISIBLE);
            itemHolder.itemTextInfo.setText(String.format("%s/%s", totalItemUncheck, totalItem));
        } else {
            itemHolder.itemTextInfo.setVisibility(View.GONE);
        }

        // Both null and "" count as empty for TextUtils.isEmpty, so either one hides the address
        // line.
        if (TextUtils.isEmpty(currentItem.getAddress())) {
            itemHolder.itemTextAddress.setVisibility(View.GONE);

        } else {
            itemHolder.itemTextAddress.setVisibility(View.VISIBLE);
            itemHolder.itemTextAddress.setText(currentItem.getAddress());
        }

        itemHolder.mLayoutContent.setOnClickListener(v -> {
            // Each tap creates its own Handler and posts its own delayed open,
            // AppConfig.DELAY_EFFECT milliseconds later, so rapid taps each schedule a call.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                AppUtils.activeShoppingListFragment(mActivity, currentItem);
            }, AppConfig.DELAY_EFFECT);
        });


        itemHolder.mImageMenu.setOnClickListener(v -> {

            PopupMenu popup = new PopupMenu(v.getContext(), itemHolder.mImageMenu);
            // Visibility is set further down by item position, so the order of items in
            // R.menu.manage_shopping matters. Index 1 is offered only for lists without an
            // address, indexes 2 and 3 only for lists with one, and index 0 is never changed.
            popup.inflate(R.menu.manage_shopping);
            popup.setOnMenuItemClickListener(item -> {

                switch (item.getItemId()) {

                    case R.id.action_change_location:
                        // Opens MapsActivity with the list's id, name and the CHANGE_LOCATION
                        // action, then finishes the current activity so it is not left underneath.
                        Intent myIntentChange = new Intent(mActivity, MapsActivity.class);
                        myIntentChange.putExtra("EXTRA_LIST_ID", currentItem.getId());
                        myIntentChange.putExtra("EXTRA_LIST_NAME", currentItem.getName());
                        myIntentChange.putExtra("EXTRA_ACTION", "CHANGE_LOCATION");
                        mActivity.startActivity(myIntentChange);
                        mActivity.finish();

                        return true;
                    case R.id.action_add_location:
                        // Same launch as the change-location case but with ADD_LOCATION, also
                        // finishing the current activity.
                        Intent myIntentAdd = new Intent(mActivity, MapsActivity.class);
                        myIntentAdd.putExtra("EXTRA_LIST_NAME", currentItem.getName());
                        myIntentAdd.putExtra("EXTRA_LIST_ID", currentItem.getId());
                        myIntentAdd.putExtra("EXTRA_ACTION", "ADD_LOCATION");
                        mActivity.startActivity(myIntentAdd);
                        mActivity.finish();
                        return true;
                    case R.id.action_rename_list:
                        // The dialog is prefilled with the current name; its message uses the
                        // create-list string resource.
                        DialogEditText dialogEditText = new DialogEditText(mContext);
                        dialogEditText.onCreate(
                                mContext.getString(R.string.dialog_msg_create_list),
                                mContext.getString(R.string.abc_save),
                                currentItem.getName()
                        );
                        dialogEditText.setListener(new DialogEditText.OnClickListener() {
                            @Override
                            public void onClickPositiveButton(DialogInterface dialog, String text) {

                                // The name is trimmed first, so "  Weekly  " is saved as "Weekly".
                                // A blank result, or a name isListNameFree rejects, leaves the
                                // list unchanged with no feedback.
                                String newName = text.trim();
                                if (!TextUtils.isEmpty(newName)
                                        && mShoppingListHelper.isListNameFree(newName)
                                ) {
                                    currentItem.setName(newName);
                                    mShoppingListHelper.update(currentItem);
                                    // holder.getAdapterPosition() gives the row's current
                                    // position. The bound position can be stale once other rows
                                    // have been removed.
                                    notifyItemChanged(holder.getAdapterPosition());
                                }
                            }

                            @Override
                            public void onClickNegativeButton(DialogInterface dialog) {
                                AppUtils.hideKeyBoard(mActivity);
                            }
                        });
                        return true;
                    case R.id.action_delete:
                        DialogPosNavButton dialogPosNavButton = new DialogPosNavButton(mContext);
                        dialogPosNavButton.onCreate(
                                mContext.getString(R.string.dialog_msg_confirm_delete_list),
                                mContext.getString(R.string.abc_delete),
                                mContext.getString(R.string.abc_cancel)
                        );
                        dialogPosNavButton.setListener((dialog, which) -> {
                            // The list is marked deleted in storage before it leaves mData.
                            // indexOf relies on ShoppingList equals, and the bounds check skips
                            // removal when it returns -1.
                            mShoppingListHelper.markDeleted(currentItem);
                            int index = mData.indexOf(currentItem);
                            if (index > -1 && index < (mData.size())) {
                                mData.remove(index);
                                // notifyItemRemoved with the exact index keeps the later rows'
                                // positions consistent with mData.
                                notifyItemRemoved(index);
                            }
                        });
                        return true;
                    case R.id.action_direction_location:

                        // Builds a Google Maps navigation URI from the stored latitude and
                        // longitude, with mode=d, for example
                        // "google.navigation:q=52.1,4.3&mode=d".
                        Uri gmmIntentUri = Uri.parse("google.navigation:q="
                                + currentItem.getLatitude() + ","
                                + currentItem.getLongitude() + "&mode=d");
                        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // setPackage limits the intent to the Google Maps app, so no other app can
                        // handle it.
                        intent.setPackage("com.google.android.apps.maps");
                        mActivity.startActivity(intent);

                        return true;
                    default:
                        // Unknown menu ids are still reported as handled.
                        return true;
                }
            });

            //show menu

            if (TextUtils.isEmpty(currentItem.getAddress())) {
                popup.getMenu().getItem(1).setVisible(true);
                popup.getMenu().getItem(2).setVisible(false);
                popup.getMenu().getItem(3).setVisible(false);
            } else {
                popup.getMenu().getItem(1).setVisible(false);
                popup.getMenu().getItem(2).setVisible(true);
                popup.getMenu().getItem(3).setVisible(true);

            }

            popup.show();
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    /**
     * Caches the views of item_list_shopping; the fields are package-private and read directly by
     * onBindViewHolder.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        TextView itemName;
        TextView itemTextInfo;
        TextView itemTextAddress;
        ConstraintLayout mLayoutContent;
        ImageView mImageMenu;

        ItemHolder(View itemView) {
            super(itemView);

            itemName = itemView.findViewById(R.id.text_name);
            mImageMenu = itemView.findViewById(R.id.image_menu);
            mLayoutContent = itemView.findViewById(R.id.layout_item);
            itemTextAddress = itemView.findViewById(R.id.text_address);
            itemTextInfo = itemView.findViewById(R.id.text_info);
        }
    }
}
