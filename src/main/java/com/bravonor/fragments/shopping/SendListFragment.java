/*
 * Shows the products of one shopping list as a checkable list and sends the checked ones to a
 * server, so the user can share a link to the sent list. The host passes a ShoppingList under the
 * "SHOPPING_LIST" argument and calls setProducts. onActivityCreated then preselects products,
 * finds views, builds the RecyclerView and wires listeners, in that order. The adapter rows and
 * the toolbar menu all edit mProductChecked, the shared selection, and call showHideBtnSend after
 * each change. Pressing send serialises the selection with getDataSend, then sendList refreshes a
 * Firebase token, posts the JSON on a background thread and, on a 201 answer, opens a share
 * chooser.
 */
package com.bravonor.fragments.shopping;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.network.HttpConnectionClient;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendListFragment extends Fragment {
    /**
     * Log tag used when building the JSON payload fails.
     */
    private static final String TAG = SendListFragment.class.getSimpleName();
    private Toolbar mToolbar;
    private Button mButtonSend;
    private ShoppingList mShoppingList;
    /**
     * Rows in display order; the adapter reads it directly, and setProducts replaces the whole
     * list.
     */
    private ArrayList<Product> mProducts = new ArrayList<>();
    /**
     * The current selection, shared by the adapter, the toolbar menu and getDataSend; membership
     * is tested with contains, so it relies on Product.equals, and the toggles add a product only
     * when it is not already present.
     */
    private ArrayList<Product> mProductChecked = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    /**
     * Created only when a valid ShoppingList argument arrives; the adapter is built in that same
     * branch, so every bind can use it.
     */
    private ProductHelper mProductHelper;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_send_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        Object objShoppingList = null;

        if(bundle != null){
            objShoppingList = bundle.getSerializable("SHOPPING_LIST");
        }

        // instanceof is also false for null, so a missing bundle, a missing key or a value of
        // another type all lead to the warning dialog, and no views or listeners are set up.
        if (objShoppingList instanceof ShoppingList) {
            mShoppingList = (ShoppingList) objShoppingList;
            mProductHelper = new ProductHelper(getContext());

            // Preselects products flagged isUnCheck that have a non-empty name. mProducts comes
            // only from setProducts, so that setter must run before this callback, or nothing is
            // preselected and the list is empty.
            for (Product pr: mProducts) {
                if(pr.isUnCheck() && StringUtils.isNotEmpty(pr.getName())){
                    mProductChecked.add(pr);
                }
            }

            // initViews must run first: initRecyclerView uses mRecyclerView and setOnListener uses
            // mToolbar and mButtonSend, which it finds.
            initViews();
            initRecyclerView();
            setOnListener();
        }else{
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    private void initViews() {
        mToolbar = getView().findViewById(R.id.toolbar);
        mButtonSend = getView().findViewById(R.id.btn_send_list);
        mRecyclerView = getView().findViewById(R.id.recycler_view);

        // The empty-list warning is hidden once, here, when products exist; with no products it
        // keeps whatever visibility the layout gives it.
        if (mProducts.size() != 0) {
            View textEmpty = getView().findViewById(R.id.txt_empty_warning);
            textEmpty.setVisibility(View.GONE);
        }
    }

    private void setOnListener() {
        // Waits DELAY_EFFECT before switching back to the shopping list fragment.
        mToolbar.setNavigationOnClickListener(v -> new Handler().postDelayed(() -> AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList), AppConfig.DELAY_EFFECT));

        // The payload is built at click time, so it reflects the selection as it is when send is
        // pressed.
        mButtonSend.setOnClickListener(v -> {
            String data = getDataSend();
            sendList(data);
        });

        // The check-all item rebuilds the selection from scratch, taking every product with a
        // non-empty name; any other menu item clears it. Both refresh all rows and the send
        // button, and returning false reports the click as not consumed.
        mToolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()){
                case R.id.action_check_all:
                    mProductChecked.clear();
                    for (Product pr: mProducts) {
                        if(StringUtils.isNotEmpty(pr.getName())){
                            mProductChecked.add(pr);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    showHideBtnSend();
                    break;
                default:
                    mProductChecked.clear();
                    mAdapter.notifyDataSetChanged();
                    showHideBtnSend();
            }
            return false;
        });
    }

    private void initRecyclerView() {
        // Tells the RecyclerView its own size does not depend on adapter content, so item changes
        // skip a full relayout.
        mRecyclerView.setHasFixedSize(true);
        // Keeps up to ITEM_CACHE_LIST off-screen row views, so they can come back without
        // rebinding.
        mRecyclerView.setItemViewCacheSize(AppConfig.ITEM_CACHE_LIST);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Binds rows from mProducts and reads and toggles mProductChecked directly, so a tap in a row
     * changes the same selection the menu and the send button use.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ItemAdapter() {}

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_shopping, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, int position) {
            // The cast holds because onCreateViewHolder only ever returns an ItemHolder.
            ItemHolder holder = (ItemHolder) holder1;
            Product productBySort = mProducts.get(position);
            String description = mProductHelper.getContentProduct(productBySort);
            holder.itemTxtName.setText(description);
            String note = mProductHelper.getDesProductForShopping(productBySort);
            if (StringUtils.isNotEmpty(note)) {
                holder.itemTextDescription.setVisibility(View.VISIBLE);
                // A multi-line note shows only its first line plus LIST_ITEM_EXPAND_TEXT; for a
                // note "eggs\nfree range", the text becomes "eggs" followed by that suffix.
                if (note.contains("\n")) {
                    String firstLine = note.substring(0, note.indexOf("\n")) + AppConfig.LIST_ITEM_EXPAND_TEXT;
                    holder.itemTextDescription.setText(firstLine);
                } else {
                    holder.itemTextDescription.setText(note);
                }
            } else {
                holder.itemTextDescription.setVisibility(View.GONE);
            }
            // Holders are reused between positions, so the tick is reset before it is set from the
            // selection; otherwise a recycled row could show another product's tick.
            holder.itemCheckBox.setChecked(false);

            // A null image counts as length 0, so the image view is hidden and no preview click is
            // set.
            int lengthImage = 0;
            if(productBySort.getImage() != null){
                lengthImage = productBySort.getImage().length;
            }
            if (lengthImage == 0) {
                holder.itemProductImage.setVisibility(View.GONE);
            } else {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(requireContext()).load(productBySort.getImage()).into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(view -> AppUtils.showPreviewImage(getContext(), getActivity(), productBySort.getImage()));
            }

            if (mProductChecked.contains(productBySort)) {
                holder.itemCheckBox.setChecked(true);
            }

            String txtQtyUnit = mProductHelper.getTxtQtyUnit(productBySort);
            // Gives the name an ellipsis with the quantity and unit text appended, through
            // AppUtils, whenever that text is non-empty.
            if (StringUtils.isNotEmpty(txtQtyUnit)){
                AppUtils.customEllipsizeName(holder.itemTxtName, "\u2026" + txtQtyUnit);
            }

            if(StringUtils.isNotEmpty(note)){
                // The callback passed with the note toggles the product in the selection, exactly
                // as a tap on the row does.
                AppUtils.customEllipsizeNote(getContext(), holder.itemTextDescription, note, () -> {
                    if (mProductChecked.contains(productBySort)) {
                        mProductChecked.remove(productBySort);
                        holder.itemCheckBox.setChecked(false);
                    } else {
                        mProductChecked.add(productBySort);
                        holder.itemCheckBox.setChecked(true);
                    }
                    showHideBtnSend();
                });
            }

            // The row and its checkbox use the same toggle: remove if present, else add, then set
            // the tick to match and update the send button.
            holder.itemLayout.setOnClickListener(v -> {
                if (mProductChecked.contains(productBySort)) {
                    mProductChecked.remove(productBySort);
                    holder.itemCheckBox.setChecked(false);
                } else {
                    mProductChecked.add(productBySort);
                    holder.itemCheckBox.setChecked(true);
                }
                showHideBtnSend();
            });

            holder.itemCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mProductChecked.contains(productBySort)) {
                        mProductChecked.remove(productBySort);
                        holder.itemCheckBox.setChecked(false);
                    } else {
                        mProductChecked.add(productBySort);
                        holder.itemCheckBox.setChecked(true);
                    }
                    showHideBtnSend();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mProducts.size();
        }

        /**
         * Caches the row's views once per holder; the move handle is hidden because this screen
         * offers no reordering.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            private TextView itemTxtName;
            private TextView itemTextDescription;
            private ImageView itemProductImage;
            private CheckBox itemCheckBox;
            private ConstraintLayout itemLayout;
            @SuppressWarnings("unused")
            private ConstraintLayout layoutContent;

            ItemHolder(View itemView) {
                super(itemView);
                itemTxtName = itemView.findViewById(R.id.txt_name);
                itemTextDescription = itemView.findViewById(R.id.txt_note);
                itemProductImage = itemView.findViewById(R.id.img_picture);
                itemCheckBox = itemView.findViewById(R.id.checkbox);
                itemLayout = itemView.findViewById(R.id.layout_item);
                layoutContent = itemView.findViewById(R.id.layout_content);
                itemView.findViewById(R.id.img_move_item).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds one JSON object for the list with an "items" array holding one object per checked
     * product. Each product has its own try, so one that fails is logged and left out while the
     * rest are still sent. If the outer block fails, the object keeps only the fields put before
     * the exception; for example, a failure before any list field is put yields "{}".
     */
    private String getDataSend() {
        JSONArray itemsJson = new JSONArray();
        JSONObject listJson = new JSONObject();
        try {
            CategoryHelper categoryHelper = new CategoryHelper(getContext());
            for (Product product : mProductChecked) {
                try {
                    JSONObject productJson = new JSONObject();
                    // A product whose category id is "ID_DEFAULT_CATEGORY" gets the default
                    // category with ordinal -1; any other is reloaded by id through
                    // CategoryHelper. Either way the Product object's own category is replaced
                    // before its name and ordinal are read.
                    if (product.getCategory().getId().equals("ID_DEFAULT_CATEGORY")) {
                        Category category = CategoryHelper.getCategoryDefault();
                        category.setOrdinal(-1);
                        product.setCategory(category);
                    } else {
                        Category category = categoryHelper.getByID(product.getCategory().getId());
                        product.setCategory(category);
                    }

                    productJson.put("name", product.getName());
                    productJson.put("quantity", product.getQuantity());
                    productJson.put("unit", product.getUnit());
                    productJson.put("unit_price", product.getUnitPrice());
                    productJson.put("note", product.getNote());
                    productJson.put("category", product.getCategory().getName());
                    productJson.put("category_ordinal", product.getCategory().getOrdinal());
                    // Image bytes are turned into a string by AppUtils.convertBytesToString; with
                    // no image the key is still sent, as an empty string.
                    byte[] image = product.getImage();
                    if(image != null){
                        productJson.put("image", AppUtils.convertBytesToString(product.getImage()));
                    }else{
                        productJson.put("image", "");
                    }
                    itemsJson.put(productJson);
                }catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            listJson.put("user_id", UserUtils.getCurrentUserId());
            listJson.put("name", mShoppingList.getName());
            listJson.put("id_shopping_list", mShoppingList.getId());
            listJson.put("items", itemsJson);
            listJson.put("currency", UserUtils.getCurrencyCode(getContext()));
            listJson.put("address", mShoppingList.getAddress());
            listJson.put("latitude", mShoppingList.getLatitude());
            listJson.put("longitude", mShoppingList.getLongitude());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return listJson.toString();
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to the caller's list show up when
     * the adapter rebinds.
     */
    public void setProducts(ArrayList<Product> products) {
        mProducts = products;
    }

    /**
     * The send button is visible exactly when at least one product is selected.
     */
    private void showHideBtnSend() {
        if (mProductChecked.size() == 0) {
            mButtonSend.setVisibility(View.GONE);
        } else {
            mButtonSend.setVisibility(View.VISIBLE);
        }
    }

    private void sendList(String data) {
        // A non-cancellable spinner blocks input while the token refresh and the upload run; the
        // outcome branches below close it.
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(R.string.dialog_msg_processing));
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        // The auth token is refreshed first; only on success does the upload start, on a new
        // thread, because Android forbids network calls on the main thread.
        UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
            @Override
            public void onSuccess() {
                Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                        // Posts the JSON body to the send URL for this list's id, with an empty
                        // parameter map and the auth headers.
                        HttpURLConnection urlConnection = HttpConnectionClient.post(
                                AppConfig.getUrlCrateListSend(mShoppingList.getId()),
                                new HashMap<>(),
                                data,
                                UserUtils.getHeadersAuth(getContext())
                        );

                        try {
                            // Only 201 Created counts as success; a null connection or any other
                            // status leads to the error dialog.
                            if (urlConnection != null && urlConnection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                                String response = HttpConnectionClient.getResponsePost(urlConnection);
                                JSONObject json = new JSONObject(response);
                                // The server's "code" identifies the sent list and is turned into
                                // the URL that is shared.
                                String code = json.getString("code");
                                // Dialogs and startActivity must run on the main thread, so the
                                // result is posted back through the activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    dialog.dismiss();

                                    String url_send = AppConfig.getUrlListSent(code);

                                        Intent share = new Intent();
                                        share.setAction(Intent.ACTION_SEND);
                                        share.putExtra(Intent.EXTRA_TEXT, url_send);
                                        share.setType("text/plain");
                                        // Opens a chooser for sharing the URL as plain text, then
                                        // switches back to the shopping list screen.
                                        startActivity(Intent.createChooser(share, getResources().getText(R.string.abc_send_list)));

                                        AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList);
                                    }
                                });
                            }else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();

                                        DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                                        dialogNeutralButton.show(getString(R.string.fui_error_unknown));
                                        // The neutral button only closes the error dialog; the
                                        // user stays on this screen with the selection kept.
                                        dialogNeutralButton.setListener(dialog -> dialog.dismiss());
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed read or an answer that is not the expected JSON closes the
                            // progress dialog and shows the error too, while the screen is there.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();

                                        DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                                        dialogNeutralButton.show(getString(R.string.fui_error_unknown));
                                        dialogNeutralButton.setListener(dialog -> dialog.dismiss());
                                    }
                                });
                            }
                        }
                        }
                    });

                thread.start();
            }

            @Override
            public void onError(String error) {
                // If the token refresh fails, no request is made: a failure dialog is shown and
                // the spinner is closed.
                AppUtils.showDialogRefeshTokenFailed(getContext());
                dialog.dismiss();
            }
        });
    }
}
