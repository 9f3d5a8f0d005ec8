/*
 * Lets the user add products to a shopping list by typed search or by barcode scan.
 * onActivityCreated reads the ShoppingList argument, loads the history products and the grouped
 * catalog suggestions, then wires the views, the listeners, the list and the back key. Typed text
 * is debounced through mHandler and mRunnable into search, which rebuilds the adapter rows with
 * header rows and ranked matches, or shows popular items for empty text. A scan looks the code up
 * in history, then in the catalog, and either adds the product or opens a dialog that creates one.
 * isScanningBarcode ties the camera to onStart, onStop and the back key.
 */
package com.bravonor.fragments.shopping;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.Result;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.adapters.shopping.AddItemFromSearchAdapter;
import com.bravonor.helper.CatalogHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as its own click listener for the back image and as the scanner's result handler,
 * registered in setOnListener so that decoded barcodes reach handleResult.
 */
public class AddItemFromSearchFragment extends Fragment implements View.OnClickListener, ZXingScannerView.ResultHandler {

    private static final String TAG = AddItemFromSearchFragment.class.getSimpleName();
    private AddItemFromSearchAdapter mAdapter;
    private Toolbar mToolbar;
    private EditText mTextSearch;
    private ImageView mImgShowCameraScanBarcode;
    private ZXingScannerView mScannerView;
    private ConstraintLayout mLayoutCameraScanBarcode;
    private ImageView mImgHideCameraScanBarcode;
    private ShoppingList mShoppingList;
    /**
     * mHandler and mRunnable hold at most one pending search: each new schedule first removes the
     * previous runnable.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private ImageView mImageEmptyList;
    private TextView mTextGuide;
    /**
     * Holds the last text that was actually searched. afterTextChanged compares against it
     * ignoring case, so retyping the same text does not search again.
     */
    private String mLastQuerySearch;
    /**
     * Catalog products grouped by a key that search shows as a group header row. The empty map is
     * replaced in onActivityCreated.
     */
    private Map<String, ArrayList<Product>> mDataCatalogSuggest = new HashMap<>();
    private ProductHelper mProductHelper;
    /**
     * Static, so it is shared by every instance of this fragment and keeps its value after the
     * view is gone. It grows when the barcode dialog creates a product.
     */
    public static ArrayList<Product> mDataHistory;
    /**
     * True from scanBarcode until finishScanBarcode. onStart, onStop and the back key read it to
     * decide what to do with the camera.
     */
    private boolean isScanningBarcode = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_item_from_search, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        Serializable bundleData = null;
        if (bundle != null) {
            bundleData = bundle.getSerializable("SHOPPING_LIST");
        }

        // A missing argument, or one that is not a ShoppingList, only shows a warning dialog. No
        // views, listeners or helpers are set up in that case.
        if (bundleData instanceof ShoppingList) {
            mShoppingList = (ShoppingList) bundleData;
            mProductHelper = new ProductHelper(getContext());
            CatalogHelper catalogHelper = new CatalogHelper(getContext());

            mHandler = new Handler();
            // History must be loaded before initRecyclerView, because the popular rows are matched
            // against mDataHistory.
            mDataHistory = mProductHelper.getAllItems(mShoppingList);
            mDataCatalogSuggest = catalogHelper.getDataForSearchSuggest(mShoppingList);

            // initViews must run first, because the calls after it use the view fields it assigns.
            initViews();
            setOnListener();
            initRecyclerView();
            onBackPressedListener();

        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // 2002 is the request code used for the camera request in setOnListener. A denied or empty
        // result does nothing, and the scanner stays closed.
        if (requestCode == 2002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanBarcode();
            }
        }
    }

    /**
     * The back key is caught by a key listener on the search field, so it works only while that
     * field has focus; that is why focus is requested first. Checks run in order: open drawer,
     * then open scanner, then return to the shopping list.
     */
    private void onBackPressedListener() {
        mTextSearch.setFocusableInTouchMode(true);
        mTextSearch.requestFocus();
        mTextSearch.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {

                if (MainActivity.mDrawerLayout.isDrawerOpen(GravityCompat.START)){
                    MainActivity.mDrawerLayout.closeDrawer(GravityCompat.START);
                }else if (isScanningBarcode){
                    finishScanBarcode();
                }else {
                    AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList);
                }
                // Returning true consumes the back key, so the default back handling does not also
                // run.
                return true;
            }
            return false;
        });
    }

    private void initViews() {
        mToolbar = requireView().findViewById(R.id.toolbar);
        mTextSearch = requireView().findViewById(R.id.text_search);
        mImgShowCameraScanBarcode = requireView().findViewById(R.id.img_show_camera_scan_barcode);
        mScannerView = getView().findViewById(R.id.scanner_view);
        mLayoutCameraScanBarcode = getView().findViewById(R.id.layout_camera_scan_barcode);
        mImgHideCameraScanBarcode = getView().findViewById(R.id.img_hide_camera_scan_barcode);
        // The scanner area starts hidden and is shown only by scanBarcode.
        mLayoutCameraScanBarcode.setVisibility(View.GONE);
        mTextSearch.setText("");
        mImageEmptyList = getView().findViewById(R.id.image_list_empty);

        // guide when list item empty
        mTextGuide = getView().findViewById(R.id.text_guide);
        String txtGuide = getString(R.string.shopping_msg_guide_add_items);

        // The guide text may carry a placeholder token, which is replaced by an icon ImageSpan
        // covering exactly the token's characters. The drawable gets its intrinsic size as bounds
        // so the span can measure it.
        if (txtGuide.contains("@ic_circle_no_active")) {
            SpannableString ss = new SpannableString(txtGuide);
            Drawable d = getResources().getDrawable(R.drawable.ic_add_circle_no_active_16dp);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            int index = ss.toString().indexOf("@ic_circle_no_active");
            ss.setSpan(span, index, index + "@ic_circle_no_active".length(), 0);
            mTextGuide.setText(ss);
        } else {
            mTextGuide.setText(txtGuide);
        }

        // The guide stays hidden until search decides to show it.
        mTextGuide.setVisibility(View.GONE);
    }

    private void setOnListener() {
        requireView().findViewById(R.id.image_back_screen).setOnClickListener(this);

        mTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "beforeTextChanged -> s: " + s.toString() + ", start: " + start + ",count: " + count +",after: " + after);
                // This means all remaining text is being deleted, its last character or all of it
                // at once. afterTextChanged ignores empty text, so the reset to popular items is
                // scheduled here.
                if (s.toString().length() == count && count > 0 && after == 0) { // all text is del
                    if (mRunnable != null){
                        mHandler.removeCallbacks(mRunnable);
                    }
                    mRunnable = () -> {
                        search("");
                        mLastQuerySearch = "";
                    };

                    // DELAY_TYPING debounce: each new edit cancels the pending runnable, so only the
                    // last edit searches.
                    mHandler.postDelayed(mRunnable, AppConfig.DELAY_TYPING);
                }
                // Also schedules the popular reset when the field is already empty and an edit
                // inserts nothing.
                if (s.toString().length() == 0 && count == 0 && after == 0) { // all text is del
                    if (mRunnable != null) {
                        mHandler.removeCallbacks(mRunnable);
                    }

                    mRunnable = () -> {
                        search("");
                        mLastQuerySearch = "";
                    };

                    mHandler.postDelayed(mRunnable, AppConfig.DELAY_TYPING);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so "milk " and "milk" count as the same query.
                String queryValue = s.toString().trim();

                // For example, with mLastQuerySearch "Milk", typing "milk" schedules nothing.
                // Typing "milks" replaces the pending runnable and searches after DELAY_TYPING.
                if (StringUtils.isNotEmpty(queryValue) && !StringUtils.equalsIgnoreCase(queryValue, mLastQuerySearch)) {
                    if (mRunnable != null){
                        mHandler.removeCallbacks(mRunnable);
                    }

                    mRunnable = () -> {
                        search(queryValue);
                        mLastQuerySearch = queryValue;
                    };

                    mHandler.postDelayed(mRunnable, AppConfig.DELAY_TYPING);
                } else if (StringUtils.isNotEmpty(queryValue) && mRunnable != null) {
                    // Back to the last searched text: a search still pending for other text is
                    // dropped.
                    mHandler.removeCallbacks(mRunnable);
                }
            }
        });

        // On Enter or Next with empty text, shows the popular rows and hides the keyboard.
        // Otherwise it adds the first adapter row whose name equals the trimmed text and clears
        // the field.
        mTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;

            // The event is null for IME actions, so Next is matched by actionId instead.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                // search text is empty
                if (TextUtils.isEmpty(mTextSearch.getText().toString())) {
                    search("");
                    AppUtils.hideKeyboardOpenScreen(requireActivity());
                    return false;
                }

                String name = mTextSearch.getText().toString().trim();
                ArrayList<Product> dataList = mAdapter.getData();
                for (Product product : dataList) {
                    // The comparison is exact and case-sensitive: typing "milk" does not pick a
                    // row named "Milk", and nothing is added.
                    if (TextUtils.equals(product.getName(), name)) {
                        int position = dataList.indexOf(product);
                        mAdapter.addItemHistoryToList(product, position);
                        break;
                    }
                }

                if (mTextSearch != null && !TextUtils.isEmpty(mTextSearch.getText())) {
                    // Clearing the text triggers the all-deleted case in beforeTextChanged, which
                    // schedules the return to popular rows.
                    mTextSearch.getText().clear();
                }
                handled = true;
            }
            return handled;
        });

        mImgShowCameraScanBarcode.setOnClickListener(view -> {
            // Below API 23 the camera permission is granted at install, so no runtime check is
            // made.
            if (Build.VERSION.SDK_INT < 23) {
                scanBarcode();

            } else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                scanBarcode();

            } else {
                // The answer arrives in onRequestPermissionsResult under the same code 2002.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);
            }
        });

        mImgHideCameraScanBarcode.setOnClickListener(view -> finishScanBarcode());

        mScannerView.setResultHandler(this);
    }

    private void initRecyclerView() {
        // An empty popular list shows the empty image and does not open the keyboard. Otherwise
        // the keyboard is requested for the search field.
        ArrayList<Product> dataDisplay = getDataDisplayItemsPopular();
        RecyclerView recyclerView;

        if (dataDisplay.size() == 0) {
            mImageEmptyList.setVisibility(View.VISIBLE);
        } else {
            mImageEmptyList.setVisibility(View.GONE);

            try {
                // post defers the focus and soft-input request until after the current setup has
                // run on the UI thread.
                mTextSearch.post(() -> {
                    mTextSearch.requestFocus();
                    InputMethodManager imgr = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.showSoftInput(mTextSearch, InputMethodManager.SHOW_IMPLICIT);
                });
            } catch (Exception e) {
                Log.d(TAG, "" + e.getMessage());
            }
        }

        recyclerView = requireView().findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts with the popular rows, including their TOP_ITEMS header.
        mAdapter = new AddItemFromSearchAdapter(getActivity(), getContext(), dataDisplay, mShoppingList);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A scanner that was open when the screen stopped opens again with its camera.
        if (isScanningBarcode) {
            scanBarcode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The camera is released while the screen is not shown, also when the back image leaves
        // it with the scanner open.
        if (isScanningBarcode) {
            mScannerView.stopCamera();
        }
    }

    /**
     * The flag is set first, so onStop releases the camera even if the screen stops right after
     * this. Called from the scan icon, from the permission result and from onStart.
     */
    private void scanBarcode() {
        isScanningBarcode = true;
        AppUtils.hideKeyboardOpenScreen(requireActivity());
        mLayoutCameraScanBarcode.setVisibility(View.VISIBLE);
        mTextGuide.setVisibility(View.GONE);
        mImageEmptyList.setVisibility(View.GONE);
        mToolbar.setVisibility(View.GONE);
        mScannerView.startCamera();
    }

    @Override
    public void handleResult(final Result rawResult) {
        // A 50 ms vibration confirms that a code was read, before it is looked up.
        Vibrator v = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
        String code = rawResult.getText();
        Product data = findByCode(code);

        if (data != null) {
            Product dataProductAdded;

            // Products flagged by isExchange are added through the catalog route; all others are
            // added through the history route.
            if (data.isExchange()) {
                dataProductAdded = mProductHelper.addItemCatalogToList(data, mShoppingList);
            } else {
                dataProductAdded = mProductHelper.addItemHistoryToList(data, mShoppingList);
            }

            // The list then shows only the product that was just added.
            addProductBarcodeToList(dataProductAdded);

        } else {
            // The camera preview stays paused until one of the dialog's buttons resumes it.
            showDialogCreateProductByCode(code);
        }
    }

    /**
     * Stops the camera and restores the toolbar. The guide, the empty image and the current rows
     * are left as they are.
     */
    private void finishScanBarcode() {
        isScanningBarcode = false;
        mLayoutCameraScanBarcode.setVisibility(View.GONE);
        mScannerView.stopCamera();
        mToolbar.setVisibility(View.VISIBLE);
    }

    private void addProductBarcodeToList(Product dataProductAdded) {
        ArrayList<Product> dataProductAddAdapter = new ArrayList<>();
        dataProductAddAdapter.add(dataProductAdded);
        // Replaces all adapter rows with the single added product.
        mAdapter.setData(dataProductAddAdapter);
        mAdapter.notifyDataSetChanged();
        // Scanning resumes after 1000 ms, so the next result can arrive only after that delay.
        new Handler().postDelayed(() -> mScannerView.resumeCameraPreview(this), 1000);
        showToast(getString(R.string.toast_msg_add_item_success));
    }

    private void showDialogCreateProductByCode(String barcode) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_item_with_barcode, null);
        EditText editName = view.findViewById(R.id.txt_name);
        TextView textDesBarcode = view.findViewById(R.id.txt_barcode);
        textDesBarcode.setText(barcode);
        // The positive button gets a null listener here and a real one in setOnShowListener, so a
        // failed check does not close the dialog. Since the dialog cannot be cancelled, it closes
        // only through its buttons, each of which resumes the preview.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setTitle(getString(R.string.dialog_msg_no_item_matching_barcode))
                .setPositiveButton("OK", null)
                .setNegativeButton(getString(R.string.abc_cancel), null)
                .setCancelable(false)
                .create();

        dialog.setOnShowListener(dialogInterface -> {

            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            btnPositive.setOnClickListener(view1 -> {
                String name = editName.getText().toString().trim();
                // Checks run in order: empty name, then a name already in this list, and only then
                // is the product created with the scanned barcode.
                if (TextUtils.isEmpty(name)) {
                    showToast(getString(R.string.toast_msg_name_empty));

                } else if (mProductHelper.isExistProduct(mShoppingList.getId(), name)) {
                    showToast(getString(R.string.toast_msg_name_exists_warning));

                } else {
                    Product data = mProductHelper.getProductInit(name, mShoppingList, barcode);
                    Product dataResult = mProductHelper.addItemHistoryToList(data, mShoppingList);
                    // Adding the product to mDataHistory lets later scans of the same barcode find
                    // it through findByCode, and lets searches list it.
                    mDataHistory.add(dataResult);
                    addProductBarcodeToList(dataResult);
                    dialogInterface.dismiss();
                }
            });

            btnNegative.setOnClickListener(view1 -> {
                mScannerView.resumeCameraPreview(AddItemFromSearchFragment.this);
                dialogInterface.dismiss();
            });
        });
        dialog.show();
        // The button colors are set after show, because getButton returns the buttons only once
        // the dialog has been created.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    private void showToast(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.image_back_screen){
            // Returns to the shopping list after DELAY_EFFECT.
            new Handler().postDelayed(() -> AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList), AppConfig.DELAY_EFFECT);
        }
    }

    /**
     * An empty query shows the popular rows. Otherwise each name goes into at most one bucket:
     * starts with the query, has a word starting with it, or contains it. For "ap": "apple", then
     * "green apple", then "grape". Rows come in this order: a new-product row, HISTORY with its
     * matches, then CATALOG with a header per group.
     */
    private void search(String query) {
        ArrayList<Product> result = new ArrayList<>();

        // Callers pass either "" or already trimmed text, so only "" leads to the popular rows.
        if (TextUtils.equals(query, "")) {
            result.addAll(getDataDisplayItemsPopular());
        } else {
            String queryLower = query.trim().toLowerCase();
            boolean isMatch = false;

            // history
            ArrayList<Product> dataHistoryStartWith = new ArrayList<>();
            ArrayList<Product> dataHistoryWord = new ArrayList<>();
            ArrayList<Product> dataHistoryContain = new ArrayList<>();
            ArrayList<Product> dataHistoryAdded = new ArrayList<>();

            for (Product item : mDataHistory) {
                String name = item.getName().trim().toLowerCase();

                if (name.startsWith(queryLower)) {
                    dataHistoryStartWith.add(item);

                } else if (name.contains(" " + queryLower)) {
                    dataHistoryWord.add(item);

                } else if (name.contains(queryLower)) {
                    dataHistoryContain.add(item);
                }

                // Only history is checked for an exact name, ignoring case and outer spaces. For
                // example, history "milk " and query "Milk" match, so no new-product row is
                // offered.
                if (TextUtils.equals(name, queryLower) && !isMatch) {
                    isMatch = true;
                }
            }

            dataHistoryAdded.addAll(dataHistoryStartWith);
            dataHistoryAdded.addAll(dataHistoryWord);
            dataHistoryAdded.addAll(dataHistoryContain);


            // catalog
            ArrayList<Product> dataCatalogAdded = new ArrayList<>();

            for (Map.Entry<String, ArrayList<Product>> entry : mDataCatalogSuggest.entrySet()) {
                String key = entry.getKey();
                ArrayList<Product> value = entry.getValue();

                ArrayList<Product> dataCatalogStartWith = new ArrayList<>();
                ArrayList<Product> dataCatalogWord = new ArrayList<>();
                ArrayList<Product> dataCatalogContain = new ArrayList<>();


                for (Product item : value) {
                    String name = item.getName().trim().toLowerCase();

                    if (name.startsWith(queryLower)) {
                        dataCatalogStartWith.add(item);

                    } else if (name.contains(" " + queryLower)) {
                        dataCatalogWord.add(item);

                    } else if (name.contains(queryLower)) {
                        dataCatalogContain.add(item);
                    }
                }

                if (dataCatalogContain.size() + dataCatalogStartWith.size() + dataCatalogWord.size() != 0) {
                    // Each group that has at least one match is preceded by a header row with id
                    // AUTHOR_NAME and the map key as its name.
                    Product author = new Product();
                    author.setId("AUTHOR_NAME");
                    author.setName(key);
                    dataCatalogAdded.add(author);

                    ArrayList<Product> dataItem = new ArrayList<>();
                    dataItem.addAll(dataCatalogStartWith);
                    dataItem.addAll(dataCatalogWord);
                    dataItem.addAll(dataCatalogContain);

                    // Each catalog group is capped at SEARCH_MAX_ITEM_CATALOG_PER_USER rows, so 15
                    // matches show the first 10 in rank order.
                    if (dataItem.size() > AppConfig.SEARCH_MAX_ITEM_CATALOG_PER_USER) {
                        dataCatalogAdded.addAll(dataItem.subList(0, AppConfig.SEARCH_MAX_ITEM_CATALOG_PER_USER));
                    } else {
                        dataCatalogAdded.addAll(dataItem);
                    }
                }
            }

            // Without an exact history match, the query itself is offered first as a new product
            // built by getProductInit.
            if (!isMatch) {
                Product data = mProductHelper.getProductInit(query, mShoppingList);
                result.add(data);
            }

            if (dataHistoryAdded.size() != 0) {
                Product item = new Product();
                item.setId("HISTORY");
                result.add(item);

                // Up to SEARCH_MAX_ITEM_HISTORY_MAX history matches are shown, so 12 matches give
                // 10 rows.
                if (dataHistoryAdded.size() < AppConfig.SEARCH_MAX_ITEM_HISTORY_MAX) {
                    result.addAll(dataHistoryAdded);
                } else {
                    result.addAll(dataHistoryAdded.subList(0, AppConfig.SEARCH_MAX_ITEM_HISTORY_MAX));
                }
            }

            if (dataCatalogAdded.size() != 0) {
                Product item = new Product();
                item.setId("CATALOG");
                // Unlike the other header rows, the CATALOG header is also flagged with
                // setExchange(true).
                item.setExchange(true);
                result.add(item);
                result.addAll(dataCatalogAdded);
            }
        }

        mAdapter.setData(result);
        mAdapter.notifyDataSetChanged();

        // Exactly one row can only be the new-product row, because every header comes with at
        // least one match. So the guide appears when nothing matched and history has fewer than 3
        // items.
        if (mDataHistory.size() < 3 && result.size() == 1) {
            mTextGuide.setVisibility(View.VISIBLE);
        } else {
            mTextGuide.setVisibility(View.GONE);
        }

        // The empty image is hidden after every search, even when the popular list comes back
        // empty.
        mImageEmptyList.setVisibility(View.GONE);
    }

    /**
     * Returns the first product whose barcode equals the code, searching history first, then the
     * catalog groups in map iteration order. Returns null when nothing matches.
     */
    private Product findByCode(String code) {
        for (Product item : mDataHistory) {
            if (TextUtils.equals(code, item.getBarcode())) {
                return item;
            }
        }

        for (Map.Entry<String, ArrayList<Product>> entry : mDataCatalogSuggest.entrySet()) {
            ArrayList<Product> value = entry.getValue();
            for (Product item : value) {
                if (TextUtils.equals(code, item.getBarcode())) {
                    return item;
                }
            }
        }

        return null;
    }

    private ArrayList<Product> getDataDisplayItemsPopular() {
        ArrayList<Product> result = mProductHelper.getTopItems(mShoppingList);

        // The rows are mDataHistory's own objects, so a change made on a popular row is the one
        // that search and findByCode see.
        for (int i = 0; i < result.size(); i++) {
            for (Product item : mDataHistory) {
                if (TextUtils.equals(item.getId(), result.get(i).getId())) {
                    result.set(i, item);
                }
            }
        }

        // The TOP_ITEMS header is added only to a non-empty list, so a size of 0 in
        // initRecyclerView means there are no popular items.
        if (result.size() != 0) {
            Product data = new Product();
            data.setId("TOP_ITEMS");
            result.add(0, data);
        }
        return result;
    }

}
