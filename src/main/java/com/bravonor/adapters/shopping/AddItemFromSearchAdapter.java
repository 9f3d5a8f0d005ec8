/*
 * Shows the product rows and section headers of a search screen for adding items to a shopping
 * list, and handles add, reduce, remove and sync actions on those rows. Header rows are Product
 * entries with reserved ids, so getItemViewType decides per position whether onCreateViewHolder
 * inflates a header layout or the shared item layout, and onBindViewHolder picks the matching bind
 * method. Taps go through ProductHelper, which persists the change and returns the product that
 * replaces the row in mData, followed by notifyItemChanged. The two position markers tell the next
 * bind of that row to play the one-shot "added" or "removed" label animation instead of drawing
 * the normal content. A tap on the placeholder image of a product with no stored image bytes leads
 * to a confirm dialog and then a background sync.
 */
package com.bravonor.adapters.shopping;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.fragments.DetailProductFragment;
import com.bravonor.fragments.shopping.AddItemFromSearchFragment;
import com.bravonor.helper.CatalogHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * One list holds headers and products alike: each entry of mData is one row, so getItemCount
 * counts headers too, and a row's kind comes only from its id or exchange flag.
 */
public class AddItemFromSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AddItemFromSearchAdapter.class.getSimpleName();

    /**
     * Used for inflating nothing but for resources, Glide, toasts, dialogs and the helpers;
     * mActivity is kept apart for fragment replacement and for posting work back to the UI thread.
     */
    private Context mContext;

    /**
     * Owned by the adapter: the constructor and setData copy the caller's entries into a new list,
     * but getData hands out this live list itself.
     */
    private ArrayList<Product> mData = new ArrayList<>();
    /**
     * View type ids returned by getItemViewType; onCreateViewHolder maps both item types to the
     * same layout and each header type to its own layout.
     */
    private static final int ITEM_HISTORY = 1;
    private static final int ITEM_CATALOG = 2;
    private static final int HEADER_SECTION_TOP_ITEMS = 3;
    private static final int HEADER_SECTION_HISTORY = 4;
    private static final int HEADER_SECTION_CATALOG = 5;
    private static final int HEADER_AUTHOR_NAME = 6;

    /**
     * One-shot markers holding the row that should play the "added" or "removed" animation on its
     * next bind; -1 means none. They are set before notifyItemChanged and reset by
     * showAnimationTextAdded and showAnimationTextDeleted, so only that single rebind animates.
     */
    private int mCurrentPositionAdded = -1;
    private int mCurrentPositionDeleted = -1;
    /**
     * Helpers built from the context in the constructor; ProductHelper reads and writes the
     * shopping products, and CatalogHelper supplies catalog images and author names.
     */
    private ProductHelper mProductHelper;
    private CatalogHelper mCatalogHelper;
    private FragmentActivity mActivity;
    /**
     * The list new items are added to; it is passed to every ProductHelper add call and to
     * DetailProductFragment.
     */
    private ShoppingList mShoppingList;

    /**
     * The rows are copied into mData rather than kept by reference, so later changes to the
     * caller's list are not seen until setData is called.
     */
    public AddItemFromSearchAdapter(FragmentActivity activity
        , Context context, ArrayList<Product> data
        , ShoppingList shoppingList) {
        this.mContext = context;
        this.mActivity = activity;
        mData.addAll(data);
        this.mProductHelper = new ProductHelper(context);
        this.mCatalogHelper = new CatalogHelper(context);
        this.mShoppingList = shoppingList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        switch (i) {
            case ITEM_HISTORY:
                View viewHistory = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_add_to_list, parent, false);
                return new ItemHolder(viewHistory);
            case ITEM_CATALOG:
                View viewCatalog = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_add_to_list, parent, false);
                return new ItemHolder(viewCatalog);
            case HEADER_SECTION_TOP_ITEMS:
                View viewTopItems = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_section_top_items, parent, false);
                return new HeaderHolder(viewTopItems);
            case HEADER_SECTION_HISTORY:
                View viewHeaderHistory = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_section_history, parent, false);
                return new HeaderHolder(viewHeaderHistory);
            case HEADER_SECTION_CATALOG:
                View viewHeaderCatalog = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_section_catalog, parent, false);
                return new HeaderHolder(viewHeaderCatalog);
            case HEADER_AUTHOR_NAME:
                View viewHeaderAuthorName = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_author_section_catalog, parent, false);
                return new HeaderAuthorHolder(viewHeaderAuthorName);
            // Reached for view type 0, which getItemViewType returns through super for a position
            // outside mData; binding such a holder does nothing because onBindViewHolder has no
            // case for it.
            default:
                View viewDefault = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_add_to_list, parent, false);
                return new ItemHolder(viewDefault);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case ITEM_HISTORY:
                onBindItemHistory((ItemHolder) holder, position);
                break;
            case ITEM_CATALOG:
                onBindItemCatalog((ItemHolder) holder, position);
                break;
            case HEADER_SECTION_TOP_ITEMS:
                onBindHeaderTopItems((HeaderHolder) holder, position);
                break;
            case HEADER_SECTION_HISTORY:
                onBindHeaderHistory((HeaderHolder) holder, position);
                break;
            case HEADER_SECTION_CATALOG:
                onBindHeaderCatalog((HeaderHolder) holder, position);
                break;
            case HEADER_AUTHOR_NAME:
                onBindHeaderAuthor((HeaderAuthorHolder) holder, position);
                break;
        }
    }

    /**
     * For the author header row, the product's name field holds the value passed to
     * getAuthorNameByEmail, and the resolved name is what the header shows.
     */
    private void onBindHeaderAuthor(HeaderAuthorHolder holder, int position) {
        final Product product = mData.get(position);
        String userName = mCatalogHelper.getAuthorNameByEmail(product.getName());
        holder.txtAuthor.setText(userName);
    }

    /**
     * Header layouts carry only static content, so there is nothing to bind for these three header
     * types.
     */
    private void onBindHeaderTopItems(HeaderHolder holder, int position) {

    }

    private void onBindHeaderHistory(HeaderHolder holder, int position) {

    }

    private void onBindHeaderCatalog(HeaderHolder holder, int position) {

    }

    /**
     * Binds a row from the product history. A pending added or deleted marker for this position
     * replaces the normal image, barcode and quantity drawing with the label animation, which
     * restores those parts itself after a delay. Listeners are attached on every bind and capture
     * this bind's position and product.
     */
    private void onBindItemHistory(ItemHolder holder, int position) {
        final Product product = mData.get(position);

        // get name
        String content = mProductHelper.getContentProduct(product);
        holder.itemTxtName.setText(content);

        // get description
        String des = mProductHelper.getDesProductForShopping(product);
        // A multi-line description is cut to its first line plus " […]"; for example "milk\nlow
        // fat" is shown as "milk […]", while "milk" alone is shown as is.
        if (StringUtils.isNotEmpty(des)) {
            holder.itemTextDescription.setVisibility(View.VISIBLE);
            if (des.contains("\n")) {
                String desOneLine = des.substring(0, des.indexOf("\n"));
                desOneLine = desOneLine + " [\u2026]";
                holder.itemTextDescription.setText(desOneLine);
            } else {
                holder.itemTextDescription.setText(des);
            }
        } else {
            holder.itemTextDescription.setVisibility(View.GONE);
        }

        // The add marker is checked before the delete marker, so if both point at this row only
        // the added animation plays on this bind.
        if (mCurrentPositionAdded == position) {
            holder.imageAdd.setImageResource(R.drawable.ic_add_circle_active);
            showAnimationTextAdded(holder, product);

        } else if (position == mCurrentPositionDeleted) {
            holder.imageAdd.setImageResource(R.drawable.ic_add_circle_no_active);
            showAnimationTextDeleted(holder, product);

        } else {
            // get img product
            int size = product.getImage() != null ? product.getImage().length : 0;
            if (size != 0) {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                byte[] byteImageProduct = product.getImage();
                Glide.with(mContext).load(byteImageProduct).into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showPreviewImage(mContext, mActivity, product.getImage());
                    }
                });
            } else {
                if (product.isHasImage()) {
                    holder.itemProductImage.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(R.drawable.img_product_default).into(holder.itemProductImage);
                    holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialogSync();
                        }
                    });
                } else {
                    holder.itemProductImage.setVisibility(View.GONE);
                }
            }

            // The barcode icon only marks that a barcode exists; the value itself is not shown.
            if (TextUtils.isEmpty(product.getBarcode())) {
                holder.imgBarcode.setVisibility(View.GONE);
            } else {
                holder.imgBarcode.setVisibility(View.VISIBLE);
            }

            // An unchecked product is one already on the list, so its add icon is shown as active
            // and the reduce control appears; otherwise the reduce control stays hidden.
            if (product.isUnCheck()) {
                holder.imageAdd.setImageResource(R.drawable.ic_add_circle_active);
                holder.itemReduceQuantity.setVisibility(View.VISIBLE);
            } else {
                holder.imageAdd.setImageResource(R.drawable.ic_add_circle_no_active);
                holder.itemReduceQuantity.setVisibility(View.GONE);
            }

            // When there is quantity and unit text, the name is ellipsized so that text, prefixed
            // with an ellipsis, stays visible at the end of the name.
            String txtQty = mProductHelper.getTxtQtyUnit(product);
            if (StringUtils.isNotEmpty(txtQty)) {
                AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + txtQty);
            }

            // Runs again on the full description (not the one-line cut) so AppUtils can ellipsize
            // it to fit; its callback shows the same "hold to edit" toast as a row tap.
            if (StringUtils.isNotEmpty(des)) {
                AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {
                    String toast = mContext.getString(R.string.snackbar_msg_hold_to_edit_item);
                    Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                });
            }
        }

        // Add and reduce taps use the position captured at this bind; the list is only changed
        // through set in this adapter, so a position keeps pointing at the same row.
        holder.imageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItemHistoryToList(product, position);
            }
        });

        holder.itemReduceQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reduceQuantity(product, position);
            }
        });

        // A long press on the reduce control removes the product from the list straight away,
        // whatever its quantity: it is marked hidden, saved, and the row is rebound so the removed
        // animation plays. Unlike reduceQuantity, the quantity is left as it is.
        holder.itemReduceQuantity.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCurrentPositionDeleted = position;
                product.setHide(true);
                mProductHelper.update(product);
                notifyItemChanged(position, product);
                return true;
            }
        });

        // A short tap on the row only hints that editing needs a long press.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toast = mContext.getString(R.string.snackbar_msg_hold_to_edit_item);
                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
            }
        });

        // The detail screen opens after AppConfig.DELAY_EFFECT so the touch feedback on the row
        // can play before the fragment is replaced; returning true keeps the short-tap listener
        // from also firing.
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DetailProductFragment fragment = new DetailProductFragment(mShoppingList, product);
                        AppUtils.replaceFragment(fragment, mActivity);
                    }
                }, AppConfig.DELAY_EFFECT);
                return true;
            }
        });
    }

    /**
     * Binds a catalog product, which is not yet on the list: the name is forced to one line, the
     * add icon is always inactive and the reduce control is always hidden. Only the add tap gets a
     * listener here, so a recycled holder can keep row listeners set by an earlier history bind.
     */
    private void onBindItemCatalog(ItemHolder holder, int position) {
        final Product product = mData.get(position);

        // get name
        holder.itemTxtName.setText(product.getName());
        holder.itemTxtName.setSingleLine();
        holder.itemTxtName.setEllipsize(TextUtils.TruncateAt.END);

        // get description
        String des = mProductHelper.getDesProduct(product);
        if (StringUtils.isNotEmpty(des)) {
            holder.itemTextDescription.setVisibility(View.VISIBLE);
            if (des.contains("\n")) {
                String desOneLine = des.substring(0, des.indexOf("\n"));
                desOneLine = desOneLine + " [\u2026]";
                holder.itemTextDescription.setText(desOneLine);
            } else {
                holder.itemTextDescription.setText(des);
            }
            // The ellipsize callback is empty, so a catalog description offers no "hold to edit"
            // hint.
            AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {});

        } else {
            holder.itemTextDescription.setVisibility(View.GONE);
        }

        // get img product
        byte[] imgBytes = mCatalogHelper.getImageProduct(product.getId());
        // The image is read from the catalog by product id on every bind and stored on the
        // product, so the preview listener and later binds see the bytes fetched here.
        product.setImage(imgBytes);
        int size = product.getImage() != null ? product.getImage().length : 0;
        if (size != 0) {
            holder.itemProductImage.setVisibility(View.VISIBLE);
            byte[] byteImageProduct = product.getImage();
            Glide.with(mContext).load(byteImageProduct).into(holder.itemProductImage);
            holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showPreviewImage(mContext, mActivity, product.getImage());
                }
            });
        } else {
            if (product.isHasImage()) {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(R.drawable.img_product_default).into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialogSync();
                    }
                });
            } else {
                holder.itemProductImage.setVisibility(View.GONE);
            }
        }

        if (TextUtils.isEmpty(product.getBarcode())) {
            holder.imgBarcode.setVisibility(View.GONE);
        } else {
            holder.imgBarcode.setVisibility(View.VISIBLE);
        }

        // Set on each bind because holders are recycled between history and catalog rows and could
        // still show a history row's active state.
        holder.imageAdd.setImageResource(R.drawable.ic_add_circle_no_active);
        holder.itemReduceQuantity.setVisibility(View.GONE);

        holder.imageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItemCatalogToList(product, position);
            }
        });
    }

    /**
     * Asks whether to sync so the missing product image can be fetched; only the positive button
     * starts performSync, and cancel just closes the dialog.
     */
    private void showDialogSync() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.catalog_dialog_msg_img_need_sync));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performSync();
            }
        });
        builder.setNegativeButton(mContext.getString(R.string.abc_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A sync needs a refreshed token first: on error only the token-failure dialog appears and no
     * sync starts. On success the server check and the sync run on a new worker thread while a
     * non-cancellable spinner is shown, and every result dialog is built on the UI thread through
     * runOnUiThread.
     */
    private void performSync() {
        UserUtils.refeshTokenFirebase(mContext, new MyCallback() {
            @Override
            public void onSuccess() {
                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(mContext.getString(R.string.dialog_msg_syncing_data));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // check connect server?
                        if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_CONNECTED) {
                            // execute sync
                            SyncAdapter syncAdapter = new SyncAdapter(mActivity, mContext, progressDialog);
                            // executeSync runs on the worker thread and receives the progress
                            // dialog; the count shown afterwards is read from the same SyncAdapter
                            // once it returns.
                            syncAdapter.executeSync();
                            progressDialog.dismiss();

                            // show result sync
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message;
                                    // Zero synced items gets a separate message; any other count
                                    // is formatted into the message, for example 5 gives the "have
                                    // items" text with 5.
                                    if (syncAdapter.getCountItemSync() == 0) {
                                        message = mContext.getString(R.string.dialog_msg_sync_no_items);
                                    } else {
                                        message = mContext.getString(R.string.dialog_msg_sync_have_items, syncAdapter.getCountItemSync());
                                    }

                                    final DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(mContext);
                                    dialogNeutralButton.show(message);
                                    dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog) {
                                            // Closing the result dialog rebinds every row, so
                                            // catalog rows read their images from CatalogHelper
                                            // again.
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            });

                        } else if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_DISCONNECT) {
                            // The server could not be reached: the spinner closes and a warning is
                            // shown, and nothing is synced.
                            progressDialog.dismiss();

                            // show dialog cannot sync
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(mContext);
                                    String message = mContext.getString(R.string.dialog_msg_connect_server_warning);
                                    dialogNeutralButton.show(message);
                                    dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });

                        } else {
                            // Any other result of checkConnectServer, neither connected nor
                            // disconnected, leads to the "update the app" message instead of a
                            // sync.
                            progressDialog.dismiss();

                            // show dialog update app
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(mContext);
                                    String message = mContext.getString(R.string.dialog_msg_need_update_app);
                                    dialogNeutralButton.show(message);
                                    dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });

                // The thread is started before the spinner is shown, and the spinner is shown from
                // this callback rather than from the worker.
                thread.start();
                progressDialog.show();
            }

            // When the token refresh fails, AppUtils shows its dialog and no progress dialog is
            // created.
            @Override
            public void onError(String message) {
                AppUtils.showDialogRefeshTokenFailed(mContext);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Header rows are entries of mData, so they are included in this count.
        return mData.size();
    }

    /**
     * Holds the views of the shared product row; mTextAddedDeleted is the label that the added and
     * removed animations slide in and out over the hidden image, barcode and reduce controls.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        private TextView itemTxtName;
        private TextView itemTextDescription;
        private ImageView imageAdd;
        private ConstraintLayout itemLayout;
        private ImageView itemProductImage;
        private ImageView itemReduceQuantity;
        private TextView mTextAddedDeleted;
        private ImageView imgBarcode;

        ItemHolder(View itemView) {
            super(itemView);
            itemTxtName = itemView.findViewById(R.id.txt_name);
            itemTextDescription = itemView.findViewById(R.id.text_note);
            imageAdd = itemView.findViewById(R.id.image_add_item);
            itemLayout = itemView.findViewById(R.id.layout_item);
            itemProductImage = itemView.findViewById(R.id.image_picture);
            itemReduceQuantity = itemView.findViewById(R.id.image_reduce);
            mTextAddedDeleted = itemView.findViewById(R.id.text_action_added_deleted);
            imgBarcode = itemView.findViewById(R.id.img_barcode);
        }
    }

    /**
     * Header layouts need no view lookups, so this holder only wraps the inflated view.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the one text view that the author header fills with the resolved author name.
     */
    public class HeaderAuthorHolder extends RecyclerView.ViewHolder {
        private TextView txtAuthor;

        HeaderAuthorHolder(View itemView) {
            super(itemView);
            txtAuthor = itemView.findViewById(R.id.txt);
        }
    }

    /**
     * Reserved ids in mData mark the header rows; any other product is a catalog item when its
     * exchange flag is set, otherwise a history item. The id comparison uses TextUtils.equals, so
     * a null id matches no header and falls through to the item checks.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < mData.size()) {
            final Product product = mData.get(position);
            if (TextUtils.equals(product.getId(), "TOP_ITEMS")) {
                return HEADER_SECTION_TOP_ITEMS;
            }

            if (TextUtils.equals(product.getId(), "HISTORY")) {
                return HEADER_SECTION_HISTORY;
            }

            if (TextUtils.equals(product.getId(), "CATALOG")) {
                return HEADER_SECTION_CATALOG;
            }

            if (TextUtils.equals(product.getId(), "AUTHOR_NAME")) {
                return HEADER_AUTHOR_NAME;
            }

            if (product.isExchange()) {
                return ITEM_CATALOG;
            } else {
                return ITEM_HISTORY;
            }
        }
        // Only a position outside mData reaches this; the base class returns 0, which matches no
        // case in onBindViewHolder.
        return super.getItemViewType(position);
    }

    /**
     * An empty name makes the tap do nothing. The added animation is marked only for a product
     * that was hidden or checked, meaning it was off the list; tapping one already on the list
     * still goes through ProductHelper but without the label animation.
     */
    public void addItemHistoryToList(Product product, int position) {
        if (!TextUtils.isEmpty(product.getName())) {
            if (product.isHide() || product.isChecked()) {
                mCurrentPositionAdded = position;
            }

            // Only a tap on the row at position 0 appends the product to the fragment's static
            // mDataHistory list, once.
            if (position == 0 && !AddItemFromSearchFragment.mDataHistory.contains(product)) {
                AddItemFromSearchFragment.mDataHistory.add(product);
            }

            // ProductHelper saves the change and returns the product to show, which replaces the
            // row in mData before the rebind, so the next bind and the animation read the updated
            // state.
            Product productResult = mProductHelper.addItemHistoryToList(product, mShoppingList);
            mData.set(position, productResult);
            notifyItemChanged(position, productResult);
        }
    }

    /**
     * Every catalog add marks the row for the added animation, since a catalog row is never
     * already on the list.
     */
    private void addItemCatalogToList(Product product, int position) {
        mCurrentPositionAdded = position;

        Product productResult = mProductHelper.addItemCatalogToList(product, mShoppingList);
        mData.set(position, productResult);
        notifyItemChanged(position, productResult);
    }

    /**
     * Lowers the quantity by one and removes the product once it would reach zero or less. For
     * example quantity 3 becomes 2 and is saved; quantity 1 would become 0, so the product is
     * hidden, its quantity is reset to 1 for a later re-add, and the removed animation is marked.
     * A fractional 0.5 also goes to hidden, since 0.5 − 1 is negative.
     */
    private void reduceQuantity(Product product, int position) {
        double quantity = product.getQuantity() - 1;
        if (quantity <= 0) {
            product.setHide(true);
            product.setQuantity(1);
            mCurrentPositionDeleted = position;
        } else {
            product.setQuantity(quantity);
        }

        mProductHelper.update(product);
        mData.set(position, product);
        notifyItemChanged(position, product);
    }

    /**
     * Run from bind when the row carries the added marker. The marker is cleared first so the next
     * rebind of this row draws normally. Timing: the label slides in at once, slides out after 300
     * ms, and 1000 ms after that the image, barcode, reduce control and ellipsized texts are
     * restored, about 1.3 s in all.
     */
    private void showAnimationTextAdded(ItemHolder holder, Product product) {
        mCurrentPositionAdded = -1;

        // hidden img bar code
        holder.imgBarcode.setVisibility(View.GONE);

        // hidden img product
        holder.itemProductImage.setVisibility(View.GONE);
        holder.itemReduceQuantity.setVisibility(View.GONE);

        // The label takes the place of the hidden image, barcode and reduce views while it is
        // visible.
        holder.mTextAddedDeleted.setVisibility(View.VISIBLE);
        holder.mTextAddedDeleted.setTextColor(mContext.getResources().getColor(R.color.quantum_googgreen));
        String txtAdded = mContext.getString(R.string.abc_added);
        holder.mTextAddedDeleted.setText(txtAdded);
        holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.enter_from_right));

        // show img product
        Handler handler = new Handler();
        // The same Handler is reused for the inner post, so both delays run one after another on
        // the thread that created it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.exit_pos_to_right));
                holder.mTextAddedDeleted.setVisibility(View.GONE);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A row recycled meanwhile for another product keeps what its own bind set.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION
                                || mData.get(holder.getAdapterPosition()) != product) {
                            return;
                        }
                        // Restored as visible because the product has just been added and can now
                        // be reduced.
                        holder.itemReduceQuantity.setVisibility(View.VISIBLE);

                        // Same three image cases as in onBindItemHistory, except that no image
                        // bytes and no image flag leave the view hidden as it already is.
                        int size = product.getImage() != null ? product.getImage().length : 0;
                        if (size != 0) {
                            holder.itemProductImage.setVisibility(View.VISIBLE);
                            byte[] byteImageProduct = product.getImage();
                            Glide.with(mContext).load(byteImageProduct).into(holder.itemProductImage);
                            holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.showPreviewImage(mContext, mActivity, product.getImage());
                                }
                            });
                        } else {
                            if (product.isHasImage()) {
                                holder.itemProductImage.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(R.drawable.img_product_default).into(holder.itemProductImage);
                                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialogSync();
                                    }
                                });
                            }
                        }

                        if (TextUtils.isEmpty(product.getBarcode())) {
                            holder.imgBarcode.setVisibility(View.GONE);
                        } else {
                            holder.imgBarcode.setVisibility(View.VISIBLE);
                        }

                        // Quantity and description texts are computed again here because the
                        // product may have changed while the animation ran.
                        String txtQty = mProductHelper.getTxtQtyUnit(product);
                        if (StringUtils.isNotEmpty(txtQty)) {
                            AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + txtQty);
                        }

                        String des = mProductHelper.getDesProductForShopping(product);
                        if (StringUtils.isNotEmpty(des)) {
                            AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {
                                String toast = mContext.getString(R.string.snackbar_msg_hold_to_edit_item);
                                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                }, 1000);
            }
        }, 300);
    }

    /**
     * Works like showAnimationTextAdded, but uses a red "removed" label and leaves the reduce
     * control hidden when the content is restored, because the product is now hidden.
     */
    private void showAnimationTextDeleted(ItemHolder holder, Product product) {
        // Cleared before anything else so that a rebind caused by later list changes shows the row
        // normally rather than replaying the removal.
        mCurrentPositionDeleted = -1;

        // hidden img product
        holder.itemProductImage.setVisibility(View.GONE);
        holder.imgBarcode.setVisibility(View.GONE);
        holder.itemReduceQuantity.setVisibility(View.GONE);

        holder.mTextAddedDeleted.setVisibility(View.VISIBLE);
        holder.mTextAddedDeleted.setTextColor(Color.parseColor("#FF0000"));
        String txtRemoved = mContext.getString(R.string.abc_removed);
        holder.mTextAddedDeleted.setText(txtRemoved);
        holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.enter_from_right));

        // show img product
        Handler handler = new Handler();
        // Uses the same 300 ms and 1000 ms delays as the added animation, so a removal also takes
        // about 1.3 s before the row content returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.exit_pos_to_right));
                holder.mTextAddedDeleted.setVisibility(View.GONE);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A row recycled meanwhile for another product keeps what its own bind set.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION
                                || mData.get(holder.getAdapterPosition()) != product) {
                            return;
                        }
                        // The reduce control is not restored here, so after a removal only the
                        // image, barcode and ellipsized texts come back.
                        int size = product.getImage() != null ? product.getImage().length : 0;
                        if (size != 0) {
                            holder.itemProductImage.setVisibility(View.VISIBLE);
                            byte[] byteImageProduct = product.getImage();
                            Glide.with(mContext).load(byteImageProduct).into(holder.itemProductImage);
                            holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.showPreviewImage(mContext, mActivity, product.getImage());
                                }
                            });
                        } else {
                            if (product.isHasImage()) {
                                holder.itemProductImage.setVisibility(View.VISIBLE);
                                Glide.with(mContext).load(R.drawable.img_product_default).into(holder.itemProductImage);
                                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialogSync();
                                    }
                                });
                            }
                        }

                        if (TextUtils.isEmpty(product.getBarcode())) {
                            holder.imgBarcode.setVisibility(View.GONE);
                        } else {
                            holder.imgBarcode.setVisibility(View.VISIBLE);
                        }

                        String txtQty = mProductHelper.getTxtQtyUnit(product);
                        if (StringUtils.isNotEmpty(txtQty)) {
                            AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + txtQty);
                        }

                        String des = mProductHelper.getDesProductForShopping(product);
                        if (StringUtils.isNotEmpty(des)) {
                            AppUtils.customEllipsizeNote(mContext, holder.itemTextDescription, des, () -> {
                                String toast = mContext.getString(R.string.snackbar_msg_hold_to_edit_item);
                                Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                }, 1000);
            }
        }, 300);
    }

    /**
     * Returns the live list rather than a copy, so a caller that changes it changes the adapter's
     * rows and has to notify the adapter itself.
     */
    public ArrayList<Product> getData() {
        return mData;
    }

    /**
     * Copies the given rows into a fresh list and sends no change notification; the RecyclerView
     * only redraws the new rows after a notify call.
     */
    public void setData(ArrayList<Product> dataConvert) {
        mData = new ArrayList<>();
        mData.addAll(dataConvert);
    }
}
