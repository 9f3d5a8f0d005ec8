/*
 * Shows a shopping list that another user shared by code and lets the user import chosen products
 * from it into one of their own lists. onCreate hides the content, checks the network and the
 * "code_share" extra, and then loadData fetches the shared list as JSON on a background thread.
 * Back on the UI thread it parses the products, list details and currency, pre-checks every named
 * product, and reveals the views through setupView. ItemAdapter reads the activity's mProducts
 * directly, drawing entries with an empty name as category headers and the rest as checkable rows.
 * The rows, the toolbar menu and the add button all read and change the same mProductsChecked
 * selection, and an import only goes ahead when the sender's currency matches the user's.
 */
package com.bravonor.activities.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.common.PrefManager;
import com.bravonor.common.dialog.DialogEditText;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.network.HttpConnectionClient;
import com.bravonor.network.NetworkHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveListSentActivity extends AppCompatActivity {
    private final String TAG = ReceiveListSentActivity.class.getSimpleName();

    private CheckBox mCheckBox;
    private Spinner mSpinner;
    private TextView mTxtListName, mTxtListAddress;
    private RecyclerView mRecyclerView;
    private ConstraintLayout mLayoutBottom;
    private ItemAdapter mAdapter;

    private ShoppingListHelper mShoppingListHelper;
    private ProductHelper mProductHelper;

    /**
     * Parsed response body. It stays null when there is no connection, the status is not 200, or
     * parsing fails, and loadData treats null as the failure signal.
     */
    private JSONObject mData;
    /**
     * Flat list from readItemsDataSent that mixes header entries (empty name) with real products.
     * Adapter positions index it directly, and it stays null until a load succeeds.
     */
    private ArrayList<Product> mProducts;
    /**
     * The current selection. Row taps, note taps, check boxes and the toolbar menu all change this
     * same list through contains/add/remove, and a non-empty list keeps the bottom layout visible.
     */
    private ArrayList<Product> mProductsChecked = new ArrayList<>();
    /**
     * Name, address and coordinates of the shared list, from getInfoList. A non-empty address
     * turns on the address line and the include-address check box.
     */
    private ShoppingList mListSent;
    private String mCodeShare;
    /**
     * The sender's currency code, or "" when the key is missing. It must equal the user's own code
     * before the add button imports anything.
     */
    private String mCurrencyUserSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_list_sent);

        // initViews runs before setOnListener because setOnListener attaches a click listener to
        // mTxtListAddress, which initViews looks up.
        initViews();
        setOnListener();

        // When offline the method returns early, so the content stays hidden and nothing is
        // fetched.
        if (!NetworkHelper.isConnectedToNetwork(this)) {
            showDialog(getString(R.string.fui_no_internet));
            return;
        }

        // Identifies which shared list to fetch. A missing or empty value shows the generic error
        // dialog instead.
        mCodeShare = getIntent().getStringExtra("code_share");
        if (StringUtils.isNotEmpty(mCodeShare)) {
            loadData();
        } else {
            showDialog(getString(R.string.dialog_msg_error));
        }
    }

    /**
     * Blocks the screen with a non-cancelable spinner, runs the GET on a new Thread, then hands
     * the result back with runOnUiThread.
     */
    private void loadData() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_processing));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        Runnable runnable = () -> {
            HttpURLConnection httpURLConnection
                    = HttpConnectionClient.get(AppConfig.getUrlListSent(mCodeShare) + "&view=json", new HashMap<>());
            if (httpURLConnection != null) {
                try {
                    // Only a 200 response is parsed. A null connection, any other status, or an IO
                    // or JSON error all leave mData null, which leads to the server warning
                    // dialog.
                    if (httpURLConnection.getResponseCode() == 200) {
                        mData = new JSONObject(HttpConnectionClient.getResponse(httpURLConnection));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            // Views, the database and the helpers are only touched here on the UI thread, and the
            // progress dialog is dismissed on both the success and failure branches.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                if (mData == null) {
                    showDialog(getString(R.string.dialog_msg_connect_server_warning));
                } else {
                    Log.d(TAG, mData.toString());

                    // The database is opened, if it is not already open, before the helpers below
                    // are built and read from.
                    DatabaseClient databaseClient = new DatabaseClient(this);
                    if (!databaseClient.isDatabaseOpen()) {
                        databaseClient.openDataBase();
                    }

                    mShoppingListHelper = new ShoppingListHelper(this);
                    mProductHelper = new ProductHelper(this);
                    // Products, list details and currency are all read from the same mData
                    // response.
                    mProducts = mProductHelper.readItemsDataSent(mData);
                    mListSent = getInfoList(mData);
                    mCurrencyUserSent = getCurrencyUserSent();

                    // Pre-selects every real product and skips header entries. For example,
                    // [header "Dairy", "Milk", "Cheese"] leaves the selection holding Milk and
                    // Cheese.
                    for(Product product : mProducts) {
                        if (StringUtils.isNotEmpty(product.getName())) {
                            mProductsChecked.add(product);
                        }
                    }

                    // setupView must come last because it reads mListSent and the helpers, and
                    // builds the adapter over mProducts.
                    setupView();
                }
            });
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * A missing "currency" key yields "", which then goes through the same comparison in the add
     * button handler.
     */
    private String getCurrencyUserSent() {
        try {
            return mData.getString("currency");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Hides all list content until a load succeeds. The spinner and toolbar stay shown.
     */
    public void initViews() {
        mSpinner = findViewById(R.id.spinner);
        mRecyclerView = findViewById(R.id.recycler_view);
        mTxtListName = findViewById(R.id.txt_list_name);
        mTxtListAddress = findViewById(R.id.txt_list_address);
        mCheckBox = findViewById(R.id.checkbox);
        mLayoutBottom = findViewById(R.id.layout_bottom);

        mRecyclerView.setVisibility(View.GONE);
        mTxtListName.setVisibility(View.GONE);
        mTxtListAddress.setVisibility(View.GONE);
        mCheckBox.setVisibility(View.GONE);
        mLayoutBottom.setVisibility(View.GONE);
    }

    /**
     * Reveals the content, then hides the address line and the check box again when the shared
     * list has no address.
     */
    public void setupView() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mTxtListName.setVisibility(View.VISIBLE);
        mTxtListAddress.setVisibility(View.VISIBLE);
        mCheckBox.setVisibility(View.VISIBLE);
        mLayoutBottom.setVisibility(View.VISIBLE);

        mTxtListName.setText(mListSent.getName());

        if (StringUtils.isNotEmpty(mListSent.getAddress())) {
            mTxtListAddress.setText(getString(R.string.receive_list_lbl_list_address, mListSent.getAddress()));
            // The underline marks the address as tappable, since tapping it opens the map screen.
            mTxtListAddress.setPaintFlags(mTxtListAddress.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            mTxtListAddress.setVisibility(View.GONE);
            // Unchecked as well as hidden, so the invisible box cannot keep the bottom layout
            // shown through showHideLayoutBottom.
            mCheckBox.setChecked(false);
            mCheckBox.setVisibility(View.GONE);
        }

        // The bottom layout visibility is computed last, from the products that loadData
        // pre-checked.
        setupSpinner();
        setupRecyclerView();
        showHideLayoutBottom();
    }

    /**
     * The layout is shown when at least one product is selected or the address box is checked, so
     * an address-only import is still possible. With no products checked and the box checked, it
     * shows.
     */
    private void showHideLayoutBottom() {
        if (mProductsChecked.size() > 0 || mCheckBox.isChecked()) {
            mLayoutBottom.setVisibility(View.VISIBLE);
        } else {
            mLayoutBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the user's local lists by name only. The add button turns the chosen name back into a
     * list with getByName, and this method runs again after a new list is created.
     */
    private void setupSpinner() {
        ArrayList<ShoppingList> shoppingListArrayList = mShoppingListHelper.getDataForDisplay();
        ArrayList<String> shoppingListNames = new ArrayList<>();
        for (ShoppingList shoppingList : shoppingListArrayList) {
            shoppingListNames.add(shoppingList.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_layout_sent_list, shoppingListNames);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
        mSpinner.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(AppConfig.ITEM_CACHE_LIST);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter keeps no copy of its own and reads mProducts and mProductsChecked at bind
        // time.
        mAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Registered before any data loads, so the handlers must cope with fields that are still null.
     */
    private void setOnListener() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Back navigation finishes the screen only after the AppConfig.DELAY_EFFECT delay.
        toolbar.setNavigationOnClickListener(view -> new Handler().postDelayed(this::finish, AppConfig.DELAY_EFFECT));
        toolbar.setOnMenuItemClickListener(item -> {
            // Until the shared list has loaded (offline, failed fetch, still loading) there are no
            // products or rows to check or clear.
            if (mAdapter == null) {
                return false;
            }
            // "Check all" rebuilds the selection from the named products, as the initial load
            // does, and checks the address box. Any other menu item clears the selection and
            // unchecks it, and notifyDataSetChanged rebinds every row's check box from
            // mProductsChecked.
            if (item.getItemId() == R.id.action_check_all) {
                mProductsChecked.clear();
                for (Product product : mProducts) {
                    if (StringUtils.isNotEmpty(product.getName())) {
                        mProductsChecked.add(product);
                    }
                }
                mAdapter.notifyDataSetChanged();
                mCheckBox.setChecked(true);
                showHideLayoutBottom();
            } else {
                mProductsChecked.clear();
                mAdapter.notifyDataSetChanged();
                mCheckBox.setChecked(false);
                showHideLayoutBottom();
            }
            return false;
        });

        findViewById(R.id.img_create_list).setOnClickListener(view -> showDialogCreateList());
        // The checks run in order: the currencies must match, then a spinner item must be
        // selected, then that name must resolve to a list with a non-empty id. Each failure shows
        // its own warning dialog.
        findViewById(R.id.btn_add).setOnClickListener(view -> {
            if (TextUtils.equals(mCurrencyUserSent, UserUtils.getCurrencyCode(this))) {
                if (mSpinner.getSelectedItem() != null) {
                    ShoppingList shoppingList = mShoppingListHelper.getByName(mSpinner.getSelectedItem().toString());
                    // An empty id means the selected name matched no stored list, so the user is
                    // offered the create dialog instead.
                    if (StringUtils.isEmpty(shoppingList.getId())) {
                        showDialogNoListWarning();
                    } else {
                        // The sender's list, carrying its address, is passed only when the box is
                        // checked and the address is non-empty. Otherwise null is passed and only
                        // the products are added.
                        if (mCheckBox.isChecked() && StringUtils.isNotEmpty(mListSent.getAddress())) {
                            mShoppingListHelper.addItemShareToList(shoppingList, mListSent, mProductsChecked);
                        } else {
                            mShoppingListHelper.addItemShareToList(shoppingList, null, mProductsChecked);
                        }

                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setMessage(getString(R.string.dialog_msg_import_success));
                        adb.setCancelable(false);
                        adb.setNeutralButton("OK", (dialog, which) -> {
                            finish();
                            // After a successful import this screen closes, and MainActivity is
                            // launched by explicit component in package "com.bravonor".
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.setComponent(new ComponentName("com.bravonor", MainActivity.class.getCanonicalName()));
                            startActivity(i);
                        });
                        adb.create().show();
                    }
                } else {
                    showDialogNoListWarning();
                }
            } else {
                showDialogNeedUpdateCurrency();
            }
        });
        // Sends the list name, address, longitude and latitude to the map screen, started with
        // request code 1.
        mTxtListAddress.setOnClickListener(view -> {
            Intent intent = new Intent(this, GGMapAddressListSent.class);
            intent.putExtra("EXTRA_LIST_NAME", mListSent.getName());
            intent.putExtra("EXTRA_LIST_ADDRESS", mListSent.getAddress());
            intent.putExtra("EXTRA_LIST_LNG", mListSent.getLongitude());
            intent.putExtra("EXTRA_LIST_LAT", mListSent.getLatitude());
            startActivityForResult(intent, 1);
        });
    }

    /**
     * The keys are read in order, so one missing or mistyped key stops the reads after it. For
     * example, a missing "address" leaves the address and both coordinates unset, and the partly
     * filled object is still returned.
     */
    private ShoppingList getInfoList(JSONObject data) {
        ShoppingList shoppingList = new ShoppingList();
        try {
            shoppingList.setName(data.getString("name"));
            shoppingList.setAddress(data.getString("address"));
            shoppingList.setLatitude(data.getDouble("latitude"));
            shoppingList.setLongitude(data.getDouble("longitude"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return shoppingList;
    }

    /**
     * An empty name gives a toast. A free name creates the list and rebuilds the spinner, and a
     * taken name gives a warning toast.
     */
    private void showDialogCreateList() {
        DialogEditText dialogEditText = new DialogEditText(this);
        dialogEditText.onCreate(
                getString(R.string.dialog_msg_create_list), getString(R.string.abc_create), ""
        );
        dialogEditText.setListener(new DialogEditText.OnClickListener() {
            @Override
            public void onClickPositiveButton(DialogInterface dialogInterface, String s) {
                AppUtils.hideKeyBoard(ReceiveListSentActivity.this);
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(ReceiveListSentActivity.this,
                            getString(R.string.toast_msg_name_empty), Toast.LENGTH_LONG).show();

                } else {
                    // The name is trimmed before the free-name check and creation, so "Milk " and
                    // "Milk" are handled as the same name.
                    s = s.trim();
                    if (mShoppingListHelper.isListNameFree(s)) {
                        mShoppingListHelper.createList(s);
                        // The spinner is rebuilt from the helper so the new list can be picked
                        // right away.
                        setupSpinner();
                    } else {
                        Toast.makeText(ReceiveListSentActivity.this,
                                getString(R.string.toast_msg_name_exists_warning), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onClickNegativeButton(DialogInterface dialogInterface) {
                AppUtils.hideKeyBoard(ReceiveListSentActivity.this);
            }
        });
    }

    /**
     * Builds the label shown in the warning by finding the sender's code in the currency_code
     * array and taking the symbol at the same index from currency_symbol. A match at index 2 gives
     * currencyCodes[2] + "(" + currencySymbols[2] + ")", and an unmatched code is shown as it is.
     */
    private void showDialogNeedUpdateCurrency() {
        String currencyLabel = this.mCurrencyUserSent;
        String[] currencyCodes = getResources().getStringArray(R.array.currency_code);
        String[] currencySymbols = getResources().getStringArray(R.array.currency_symbol);

        for (int i = 0; i < currencyCodes.length; i++) {
            if (TextUtils.equals(this.mCurrencyUserSent, currencyCodes[i])) {
                currencyLabel = currencyCodes[i] + "(" + currencySymbols[i] + ")";
                break;
            }
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String message = getString(R.string.receive_list_msg_different_currency_warning, currencyLabel);

        adb.setTitle(getString(R.string.dialog_til_warning));
        adb.setMessage(message);
        adb.setCancelable(false);

        // Update stores the sender's currency in the "app_currency_code" preference and, when a
        // user is logged in, in that user's profile. It imports nothing, so the add button has to
        // be pressed again.
        adb.setPositiveButton(getString(R.string.abc_update), (dialog1, which) -> {
            dialog1.dismiss();
            PrefManager prefManager = new PrefManager(ReceiveListSentActivity.this);
            prefManager.putString("app_currency_code", mCurrencyUserSent);
            if (UserUtils.isLogined()) {
                UserHelper userHelper = new UserHelper(this);
                UserProfile currentUser = userHelper.getUserByEmail(UserUtils.getCurrentUserEmail());
                currentUser.setCurrency(mCurrencyUserSent);
                userHelper.update(currentUser);
            }
        });
        adb.setNegativeButton(getString(R.string.abc_cancel), (dialog1, which) -> dialog1.dismiss());

        AlertDialog dialog = adb.create();
        dialog.show();
        // Button colours are set after show() because the dialog's buttons are only available once
        // it has been shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Used when no list is selected or the selected name resolves to no list. "Create" leads
     * straight into the create-list dialog.
     */
    private void showDialogNoListWarning() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(getString(R.string.receive_list_msg_no_list_warning));
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.abc_create), (dialog, which) -> {
            dialog.dismiss();
            showDialogCreateList();
        });
        adb.setNegativeButton(getString(R.string.abc_cancel), (dialogInterface, which) -> dialogInterface.dismiss());
        AlertDialog dialog = adb.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * A non-cancelable message with a single OK button. Dismissing it leaves the activity open.
     */
    private void showDialog(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(message);
        adb.setCancelable(false);
        adb.setNeutralButton("OK", (dialog, which) -> dialog.dismiss());
        adb.create().show();
    }

    /**
     * Shows one row per mProducts entry and picks header or product layout by whether the entry
     * has a name.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final static int ITEM_TYPE = 1;
        private final static int HEADER_TYPE = 2;

        private ItemAdapter() {}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type other than ITEM_TYPE gets the header layout, including the default type
            // returned by super.
            switch (viewType) {
                case ITEM_TYPE:
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_product_shopping, parent, false);
                    return new ItemHolder(itemView);
                default:
                    View headerView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.header_list_product, parent, false);
                    return new HeaderHolder(headerView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof ItemHolder) {
                onBindItemViewHolder((ItemHolder) holder, position);
            } else if(holder instanceof HeaderHolder) {
                onBindHeaderViewHolder((HeaderHolder) holder, position);
            }
        }

        /**
         * Binds the name with its quantity and unit, an optional note, an optional image, and the
         * check state, then attaches the selection toggles.
         */
        private void onBindItemViewHolder(ItemHolder holder, int position) {
            Product product = mProducts.get(position);
            String nameProduct = mProductHelper.getContentProduct(product);
            holder.itemTxtName.setText(nameProduct);

            String txtQtyUnit = mProductHelper.getTxtQtyUnit(product);
            if (StringUtils.isNotEmpty(txtQtyUnit)) {
                AppUtils.customEllipsizeName(holder.itemTxtName, "…" + txtQtyUnit);
            }

            String txtNote = mProductHelper.getDesProductForShopping(product);
            if (StringUtils.isNotEmpty(txtNote)) {
                holder.itemTextDescription.setVisibility(View.VISIBLE);
                holder.itemTextDescription.setText(txtNote);
                // The runnable given to customEllipsizeNote toggles the selection exactly as a row
                // tap does.
                AppUtils.customEllipsizeNote(
                        ReceiveListSentActivity.this,
                        holder.itemTextDescription,
                        txtNote,
                        () -> {
                            if (mProductsChecked.contains(product)) {
                                mProductsChecked.remove(product);
                                holder.itemCheckBox.setChecked(false);
                            } else {
                                mProductsChecked.add(product);
                                holder.itemCheckBox.setChecked(true);
                            }
                            showHideLayoutBottom();
                        }
                );
            } else {
                holder.itemTextDescription.setVisibility(View.GONE);
            }

            // A null or zero-length image hides the picture. Otherwise Glide loads it and a tap
            // shows the preview.
            int imageLength = product.getImage() != null ? product.getImage().length : 0;
            if (imageLength == 0) {
                holder.itemProductImage.setVisibility(View.GONE);
            } else {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(ReceiveListSentActivity.this).load(product.getImage()).into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(v ->
                        AppUtils.showPreviewImage(ReceiveListSentActivity.this, ReceiveListSentActivity.this,product.getImage())
                );
            }

            // The check state is set on every bind from the shared selection, because holders are
            // recycled across positions.
            holder.itemCheckBox.setChecked(mProductsChecked.contains(product));

            // Tapping the row or the check box runs the same toggle and then recomputes the bottom
            // layout's visibility.
            holder.itemLayout.setOnClickListener(v -> {
                if (mProductsChecked.contains(product)) {
                    mProductsChecked.remove(product);
                    holder.itemCheckBox.setChecked(false);
                } else {
                    mProductsChecked.add(product);
                    holder.itemCheckBox.setChecked(true);
                }
                showHideLayoutBottom();
            });

            holder.itemCheckBox.setOnClickListener(view -> {
                if (mProductsChecked.contains(product)) {
                    mProductsChecked.remove(product);
                    holder.itemCheckBox.setChecked(false);
                } else {
                    mProductsChecked.add(product);
                    holder.itemCheckBox.setChecked(true);
                }
                showHideLayoutBottom();
            });
        }

        /**
         * A header entry shows the name of its product's category.
         */
        private void onBindHeaderViewHolder(HeaderHolder holder, int position) {
            Product item = mProducts.get(position);
            holder.headerName.setText(item.getCategory().getName());
        }

        @Override
        public int getItemCount() {
            return mProducts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // With an empty list it falls back to the default type, though getItemCount is then 0.
            if (mProducts.size() == 0) {
                return super.getItemViewType(position);
            }

            Product item = mProducts.get(position);
            String nameProduct = item.getName();
            // A null or empty name marks a header, matching the filter that loadData and "check
            // all" apply to the selection.
            return (TextUtils.isEmpty(nameProduct)) ? HEADER_TYPE : ITEM_TYPE;
        }

        private class HeaderHolder extends RecyclerView.ViewHolder {
            private TextView headerName;

            HeaderHolder(View itemView) {
                super(itemView);
                headerName = itemView.findViewById(R.id.text_name);
            }
        }

        public class ItemHolder extends RecyclerView.ViewHolder {

            private TextView itemTxtName, itemTextDescription;
            private CheckBox itemCheckBox;
            private ImageView itemProductImage;
            private ConstraintLayout itemLayout;

            ItemHolder(View itemView) {
                super(itemView);

                itemTxtName = itemView.findViewById(R.id.txt_name);
                itemTextDescription = itemView.findViewById(R.id.txt_note);
                itemCheckBox = itemView.findViewById(R.id.checkbox);
                itemProductImage = itemView.findViewById(R.id.img_picture);
                itemLayout = itemView.findViewById(R.id.layout_item);

                // The img_move_item view of the shared row layout is hidden for every row on this
                // screen.
                itemView.findViewById(R.id.img_move_item).setVisibility(View.GONE);
            }
        }
    }
}
