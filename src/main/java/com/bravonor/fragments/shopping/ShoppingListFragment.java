/*
 * Shows the products of one shopping list, which must arrive in the arguments under
 * "SHOPPING_LIST", and lets the user reorder and swipe rows, hide purchased or all items, change
 * the sort, sync, and attach a cropped photo as the list's store map. onActivityCreated reads the
 * argument and then wires everything in a fixed order: views, then the RecyclerView and adapter,
 * then the toolbar, button and refresh listeners, then the back key. mShoppingList, mAdapter and
 * mProductHelper are shared by all handlers, and every reload re-reads products from ProductHelper
 * rather than reusing the adapter's list. The store map follows a chain of callbacks: the option
 * dialog, an optional camera permission, the image picker, an optional storage permission, the
 * crop screen, and finally JPEG bytes saved into the list. A static bundle carries the scroll
 * position from one paused instance to a later one that asks for it.
 */
package com.bravonor.fragments.shopping;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.github.chrisbanes.photoview.PhotoView;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.MapsActivity;
import com.bravonor.activities.SignInActivity;
import com.bravonor.adapters.shopping.ShoppingListAdapter;
import com.bravonor.common.callback.ItemTouchCallBack;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.common.dialog.DialogPosNavButton;
import com.bravonor.fragments.category.ManageCategoryFragment;
import com.bravonor.fragments.category.ManageUncategorizedItemsFragment;
import com.bravonor.fragments.history.HistoryFragment;
import com.bravonor.fragments.share.CatalogExchangeFragment;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.network.NetworkHelper;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen for a single shopping list. Most actions either change the list and reload the rows, or
 * replace this fragment with another screen that receives the same list in its arguments.
 */
public class ShoppingListFragment extends Fragment {
    private static final String TAG = ShoppingListFragment.class.getSimpleName();
    /**
     * The picker's result is handled in onActivityResult only when its request code equals this
     * value.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 200;
    /**
     * Used when reading a picked image needs storage permission. onRequestPermissionsResult then
     * resumes cropping with mCropImageUri.
     */
    static final int REQUEST_CODE_CROP_IMAGE_PERMISSION = 2001;
    /**
     * Used when the camera needs explicit permission. Once it is granted,
     * onRequestPermissionsResult opens the image picker.
     */
    static final int REQUEST_CODE_CAPTURE_IMAGE_PERMISSION = 2002;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    /**
     * The list on screen. Its store map and sort type are changed here and saved through
     * ShoppingListHelper, and the same object is put into each child screen's arguments.
     */
    ShoppingList mShoppingList;
    ShoppingListAdapter mAdapter;
    ProductHelper mProductHelper;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mTextEmptyDesc1;
    private TextView mTextEmptyDesc2;
    public Context mContext;
    private ImageView mImageEmpty;
    private MenuItem mShowStoreMap;
    private MenuItem mAddStoreMap;

    /**
     * Holds the picked image only while the storage permission request is open, so the permission
     * callback knows what to crop.
     */
    private Uri mCropImageUri;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so it is shared by every instance of this fragment. Each pause replaces it, so it
     * always holds the position of the most recently paused instance.
     */
    private static Bundle mBundleRecyclerViewState;
    /**
     * Set only through setRestoreStateList and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private boolean isRestoreStateList = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shopping_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no ShoppingList argument, none of the setup below runs and only a warning is shown.
        // mRecyclerView then stays null, which is why onPause and onResume check it.
        Bundle bundle = this.getArguments();
        Object object = null;
        if (bundle != null) {
            object = bundle.getSerializable("SHOPPING_LIST");
        }
        if (object instanceof ShoppingList) {
            mShoppingList = (ShoppingList) object;
            // The helper has to exist before initRecyclerView, which loads the rows through it.
            mProductHelper = new ProductHelper(getContext());
            mContext = getContext();
            // initViews must come first: initRecyclerView uses mRecyclerView and the guide views,
            // and setOnListener uses the toolbar, the refresh layout and the adapter created in
            // initRecyclerView.
            initViews();
            initRecyclerView();
            AppUtils.hideKeyboardOpenScreen(requireActivity());
            setOnListener();
            // Runs last because it takes focus on the root view, which must already exist.
            onBackPressedListener();

        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_CROP_IMAGE_PERMISSION:
                // If the permission is refused, nothing happens and the user has to choose the
                // image again.
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                }
                break;
            case REQUEST_CODE_CAPTURE_IMAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(requireContext(), this);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // Resolves the picker's result, whether it came from the camera or the
                    // gallery, to one URI.
                    Uri imageUri = CropImage.getPickImageResultUri(requireContext(), data);
                    // When the URI can only be read with storage permission, it is kept and
                    // permission is requested. Cropping then continues in
                    // onRequestPermissionsResult instead of here.
                    if (CropImage.isReadExternalStoragePermissionsRequired(requireContext(), imageUri)) {
                        mCropImageUri = imageUri;
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_CODE_CROP_IMAGE_PERMISSION); // request permissions file
                    } else {
                        startCropImageActivity(imageUri);
                    }
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Read before the result code is checked so that the error branch below can use
                // it.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();
                    Bitmap bitmap = null;
                    try {
                        // Loads the cropped file at full size. An IOException leaves bitmap null,
                        // and the break below then leaves the list unchanged.
                        bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), resultUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap == null) {
                        break;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The stored bytes replace any earlier store map. Because the crop size is
                    // limited to 1024x1024, the saved image never has a side longer than 1024
                    // pixels.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    mShoppingList.setStoreMap(byteArray);
                    ShoppingListHelper listHelper = new ShoppingListHelper(getContext());
                    // The list is saved first, and then the menu switches from "add store map" to
                    // "show store map", matching what initViews would show on the next visit.
                    listHelper.update(mShoppingList);
                    mAddStoreMap.setVisible(false);
                    mShowStoreMap.setVisible(true);
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A new bundle is created on every pause, even when nothing is put into it, so the
        // previous instance's position is dropped either way.
        mBundleRecyclerViewState = new Bundle();
        // Without a list argument no view was set up, so there is no position to keep.
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved position is applied only when setRestoreStateList was called on this instance.
        // Otherwise a new instance starts at the top, even though the static bundle still holds a
        // state.
        if (mBundleRecyclerViewState != null && mRecyclerView != null && mRecyclerView.getLayoutManager() != null && isRestoreStateList) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    private void onBackPressedListener() {
        // Making the root view focusable and focusing it lets hardware key events reach the
        // listener below.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener((v, keyCode, event) -> {
            // Only the key release is handled. The press returns false, so it is passed on to
            // other handlers.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // The first back press closes an open navigation drawer. Only when the drawer is
                // closed does back leave for the list overview.
                if (MainActivity.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    MainActivity.mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    AppUtils.replaceFragment(new ManageShoppingListFragment(), requireActivity());
                }
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Has to be called before onResume on this instance for the static scroll position to be
     * reapplied.
     */
    public void setRestoreStateList() {
        isRestoreStateList = true;
    }


    private void initViews() {
        mToolbar = requireView().findViewById(R.id.toolbar);
        mToolbar.setTitle(mShoppingList.getName());
        mRecyclerView = requireView().findViewById(R.id.recycler_view);
        mShowStoreMap = mToolbar.getMenu().findItem(R.id.action_show_store_map);
        mAddStoreMap = mToolbar.getMenu().findItem(R.id.action_add_store_map);
        // A null or zero-length store map counts as none. Exactly one of the two menu items is
        // visible in either case.
        int lengthStore = 0;
        if (mShoppingList.getStoreMap() != null)
            lengthStore = mShoppingList.getStoreMap().length;
        if (lengthStore != 0) {
            mAddStoreMap.setVisible(false);
            mShowStoreMap.setVisible(true);
        } else {
            mAddStoreMap.setVisible(true);
            mShowStoreMap.setVisible(false);
        }
        mTextEmptyDesc1 = getView().findViewById(R.id.text_list_empty_desc_1);
        mTextEmptyDesc2 = getView().findViewById(R.id.text_list_empty_desc_2);
        mImageEmpty = getView().findViewById(R.id.image_list_empty);
        mSwipeRefreshLayout = getView().findViewById(R.id.swiperefresh_items);
        // Sets the color of the refresh spinner.
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorSwipeLayoutIconProcess));
    }

    private void initRecyclerView() {
        // Tells the RecyclerView that item changes do not resize it, so it can skip a full layout
        // pass.
        mRecyclerView.setHasFixedSize(true);
        // Keeps up to ITEM_CACHE_LIST off-screen rows bound so they can be shown again without
        // rebinding.
        mRecyclerView.setItemViewCacheSize(AppConfig.ITEM_CACHE_LIST);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        // An empty result shows the empty-list guide instead of rows. The same check follows every
        // reload in this class.
        ArrayList<Product> dataItems = mProductHelper.getDataDisplayShopping(mShoppingList);
        if (dataItems.size() == 0)
            showGuide();
        else hideGuide();
        mAdapter = new ShoppingListAdapter(getActivity(), getContext(), dataItems, mShoppingList);
        mRecyclerView.setAdapter(mAdapter);
        // Rows can be swiped left and dragged up or down. The adapter receives the same helper
        // that is attached to the RecyclerView.
        ItemTouchCallBack touchCallBack = new ItemTouchCallBack(getContext(), mAdapter,
                ItemTouchHelper.LEFT, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallBack);
        mAdapter.setTouchHelper(itemTouchHelper);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    final void showGuide() {
        mTextEmptyDesc1.setVisibility(View.VISIBLE);
        mTextEmptyDesc2.setVisibility(View.VISIBLE);
        mImageEmpty.setVisibility(View.VISIBLE);
        String msg = getString(R.string.shopping_msg_list_empty_desc_2);
        // Replace the "@ic_catalog" placeholder with the catalog icon
        if (msg.contains("@ic_catalog")) {
            SpannableString spannableString = new SpannableString(msg);
            Drawable d = getResources().getDrawable(R.drawable.ic_catalog_16dp);
            // An ImageSpan draws its drawable within these bounds, so the icon is given its
            // natural size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            // The span covers the 11 characters of the first "@ic_catalog" only. For example, in
            // "Tap @ic_catalog to add" it covers indexes 4 to 15, and any later marker stays as
            // text.
            spannableString.setSpan(span, spannableString.toString().indexOf("@ic_catalog"),
                    spannableString.toString().indexOf("@ic_catalog") + "@ic_catalog".length(), 0);
            mTextEmptyDesc2.setText(spannableString);
        } else {
            mTextEmptyDesc2.setText(msg);
        }

    }

    /**
     * GONE, not INVISIBLE, so the hint takes no space while rows are shown.
     */
    final void hideGuide() {
        mTextEmptyDesc1.setVisibility(View.GONE);
        mTextEmptyDesc2.setVisibility(View.GONE);
        mImageEmpty.setVisibility(View.GONE);
    }

    private void setOnListener() {
        // The replacement runs DELAY_EFFECT after the tap. requireActivity() is evaluated only when the
        // delayed task runs.
        mToolbar.setNavigationOnClickListener(v -> new Handler().postDelayed(()
                -> AppUtils.replaceFragment(new ManageShoppingListFragment(), requireActivity()), AppConfig.DELAY_EFFECT));
        mToolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_add_store_map:
                    // A null or empty address opens the location warning, because a store map can
                    // only be added to a list that has a location.
                    String address = mShoppingList.getAddress();
                    if (TextUtils.isEmpty(address)) {
                        showDialogWarningNoLocation();
                    } else {
                        showDialogAddStoreMap();
                    }
                    return true;
                case R.id.action_copy_items:
                    // Products with a null or empty name are left out before they are handed to
                    // the copy screen.
                    ArrayList<Product> products = new ArrayList<>();
                    for (Product product: mAdapter.getData()) {
                        if (!TextUtils.isEmpty(product.getName())) {
                            products.add(product);
                        }
                    }
                    Bundle bundleCopyItems = new Bundle();
                    bundleCopyItems.putSerializable("SHOPPING_LIST", mShoppingList);
                    CopyItemsFragment copyItemsFragment = new CopyItemsFragment();
                    // The products go in through setData, while the list itself travels in the
                    // arguments bundle.
                    copyItemsFragment.setData(products);
                    copyItemsFragment.setArguments(bundleCopyItems);
                    AppUtils.replaceFragment(copyItemsFragment, requireActivity());
                    return true;
                case R.id.action_delete_all:
                    deleteAllItems();
                    return true;
                case R.id.action_delete_purchased_items:
                    // The products are changed only after the user confirms in this dialog.
                    DialogPosNavButton dialog = new DialogPosNavButton(getContext());
                    dialog.onCreate(getString(R.string.dialog_msg_confirm_remove_items),
                            getString(R.string.abc_remove),
                            getString(R.string.abc_cancel));
                    dialog.setListener((dialogInterface, i) -> {
                        for (Product purchased : mAdapter.getData()) {
                            // View type ITEM_CHECKED_TYPE marks purchased products here. They are
                            // hidden through setHide rather than deleted.
                            int viewtype = ShoppingListAdapter.getItemViewType(purchased);
                            if (viewtype == ShoppingListAdapter.ITEM_CHECKED_TYPE) {
                                purchased.setHide(true);
                                // Each hidden product is saved on its own, one update per
                                // purchased row.
                                mProductHelper.update(purchased);
                            }
                        }
                        // This reloads from the helper rather than the adapter's list, so the
                        // hidden products drop out, and shows the guide if none are left.
                        reloadList();
                    });
                    return true;
                case R.id.action_manage_category:
                    Bundle bundleManageCategory = new Bundle();
                    bundleManageCategory.putSerializable("SHOPPING_LIST", mShoppingList);
                    ManageCategoryFragment manageCategoryFragment = new ManageCategoryFragment();
                    manageCategoryFragment.setArguments(bundleManageCategory);
                    AppUtils.replaceFragment(manageCategoryFragment, requireActivity());
                    return true;
                case R.id.action_manage_uncategorized_items:
                    Bundle bundleManageUncategorized = new Bundle();
                    bundleManageUncategorized.putSerializable("SHOPPING_LIST", mShoppingList);
                    ManageUncategorizedItemsFragment uncategorizedItemsFragment = new ManageUncategorizedItemsFragment();
                    uncategorizedItemsFragment.setArguments(bundleManageUncategorized);
                    AppUtils.replaceFragment(uncategorizedItemsFragment, requireActivity());
                    return true;
                case R.id.action_send_list:
                    // Network is checked before login, so an offline user who is also logged out
                    // sees only the internet dialog.
                    if (NetworkHelper.isConnectedToNetwork(requireContext())) {
                        if (UserUtils.isLogined()) {
                            // The filtered list is built now, when the item is tapped, and the
                            // delayed task uses that snapshot.
                            ArrayList<Product> productsToSend = new ArrayList<>();
                            for (Product product: mAdapter.getData()) {
                                if (!TextUtils.isEmpty(product.getName())) {
                                    productsToSend.add(product);
                                }
                            }
                            new Handler().postDelayed(() -> {
                                Bundle bundleSendList = new Bundle();
                                bundleSendList.putSerializable("SHOPPING_LIST", mShoppingList);
                                SendListFragment sendListFragment = new SendListFragment();
                                sendListFragment.setProducts(productsToSend);
                                sendListFragment.setArguments(bundleSendList);
                                AppUtils.replaceFragment(sendListFragment, requireActivity());
                            }, AppConfig.DELAY_EFFECT);
                        } else {
                            showDialogRequireLogin();
                        }
                    } else {
                        showDialogRequireInternet();
                    }
                    return true;
                case R.id.action_show_store_map:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The store map item is visible only when the map is non-empty, so the bytes
                    // read below are expected to be present.
                    View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.layout_preview_image, null);
                    PhotoView imageView = dialogView.findViewById(R.id.imageView);

                    byte[] byteArray = mShoppingList.getStoreMap();
                    ByteArrayInputStream imageStream = new ByteArrayInputStream(byteArray);
                    // Decodes the saved JPEG bytes back into a bitmap for the preview.
                    Bitmap decodedImage = BitmapFactory.decodeStream(imageStream);
                    // Landscape store maps are shown rotated to portrait
                    Matrix matrix = new Matrix();
                    if (decodedImage.getWidth() > decodedImage.getHeight()) {
                        matrix.postRotate(90);
                    }
                    // The last argument turns on filtering for the transform. For example, a
                    // 1024x768 map becomes a 768x1024 bitmap, while a portrait map is copied
                    // unchanged.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(decodedImage, 0, 0, decodedImage.getWidth(),
                            decodedImage.getHeight(), matrix, true);
                    imageView.setImageBitmap(rotatedBitmap);
                    builder.setView(dialogView);
                    // The only button closes the preview.
                    builder.setNegativeButton("Close", (dialogInterface, which) -> dialogInterface.dismiss());
                    builder.create().show();
                    return true;
                case R.id.action_sorting:
                    showDialogSelectSorting();
                    return true;
                default:
                    return false;
            }
        });
        // Opens the add-item search right away, with no delay. The exit animation slides this
        // screen up, and the back stack entry lets back return to this list.
        requireView().findViewById(R.id.action_add_item).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("SHOPPING_LIST", mShoppingList);
            AddItemFromSearchFragment addItemFromSearchFragment = new AddItemFromSearchFragment();
            addItemFromSearchFragment.setArguments(bundle);
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(0, R.anim.slide_out_top); // set animation when add fragment
            fragmentTransaction.replace(R.id.container, addItemFromSearchFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });
        // The catalog screen opens after DELAY_EFFECT, with the same animation and back stack
        // entry as the add-item button.
        requireView().findViewById(R.id.layout_add_from_catalog).setOnClickListener(view -> {
            new Handler().postDelayed(() -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                HistoryFragment historyFragment = new HistoryFragment();
                historyFragment.setArguments(bundle);
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(0, R.anim.slide_out_top); // set animation when add fragment
                fragmentTransaction.replace(R.id.container, historyFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }, AppConfig.DELAY_EFFECT);

        });
        // Opens the friends' catalog screen after the same delay, with the same transaction setup.
        requireView().findViewById(R.id.layout_add_from_friend_catalog).setOnClickListener(view -> new Handler().postDelayed(() -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("SHOPPING_LIST", mShoppingList);
            CatalogExchangeFragment catalogExchangeFragment = new CatalogExchangeFragment();
            catalogExchangeFragment.setArguments(bundle);
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(0, R.anim.slide_out_top); // set animation when add fragment
            fragmentTransaction.replace(R.id.container, catalogExchangeFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }, AppConfig.DELAY_EFFECT));
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // When offline or logged out, the pull only stops the spinner and no sync runs.
            if (NetworkHelper.isConnectedToNetwork(requireContext()) && UserUtils.isLogined()) {
                // The activity is taken here, on the main thread, because the background work
                // below must not call requireActivity.
                Activity activity = requireActivity();
                // The token is refreshed before any server contact. Only a successful refresh
                // starts the sync thread.
                UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
                    @Override
                    public void onSuccess() {
                        // checkConnectServer and executeSync run on a background thread with the
                        // activity taken above, so they run to the end after the user leaves this
                        // screen. Every view change is posted back through runOnUiThread, and is
                        // skipped once this fragment is no longer added.
                        new Thread(() -> {
                            // SERVER_CONNECTED runs the sync. SERVER_DISCONNECT shows the server warning,
                            // and any other value asks the user to update the app. The else-if
                            // branch calls checkConnectServer again instead of reusing the first
                            // result.
                            if (SyncHelper.checkConnectServer(activity) == AppUtils.SERVER_CONNECTED) {
                                // The SyncAdapter is given the same activity as both of its first
                                // two arguments, and null as the third.
                                SyncAdapter syncAdapter = new SyncAdapter(activity, activity, null);
                                syncAdapter.executeSync();
                                activity.runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                    // The rows are reloaded only when the sync changed items.
                                    // Otherwise the current adapter data stays as it is.
                                    if (syncAdapter.getCountItemSync() != 0) {
                                        ArrayList<Product> dataItems = mProductHelper.getDataDisplayShopping(mShoppingList);
                                        if (dataItems.size() == 0)
                                            showGuide();
                                        else hideGuide();
                                        // Uses a fresh list from the helper, so rows changed by
                                        // the sync show up.
                                        mAdapter.setData(dataItems);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else if (SyncHelper.checkConnectServer(activity) == AppUtils.SERVER_DISCONNECT) {
                                activity.runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                    DialogNeutralButton neutralButton = new DialogNeutralButton(getContext());
                                    neutralButton.show(getString(R.string.dialog_msg_connect_server_warning));
                                    neutralButton.setListener(DialogInterface::dismiss);
                                });
                            } else {
                                activity.runOnUiThread(() -> {
                                    if (!isAdded()) return;
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                    DialogNeutralButton neutralButton = new DialogNeutralButton(getContext());
                                    neutralButton.show(getString(R.string.dialog_msg_need_update_app));
                                    neutralButton.setListener(DialogInterface::dismiss);
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // On a failed token refresh, a dialog is shown and the spinner is stopped.
                        // No sync is tried.
                        AppUtils.showDialogRefeshTokenFailed(getContext());
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            } else {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Re-reads the list from ProductHelper, replaces the adapter data, redraws every row, and then
     * toggles the empty-list guide.
     */
    private void reloadList() {
        ArrayList<Product> dataItems = mProductHelper.getDataDisplayShopping(mShoppingList);
        mAdapter.setData(dataItems);
        mAdapter.notifyDataSetChanged();
        if (dataItems.size() == 0)
            showGuide();
        else hideGuide();
    }

    /**
     * After a confirmation dialog, hides the list's products through ProductHelper and then
     * reloads the rows.
     */
    private void deleteAllItems() {
        DialogPosNavButton dialogPosNavButton = new DialogPosNavButton(getContext());
        dialogPosNavButton.onCreate(getString(R.string.dialog_msg_confirm_remove_items),
                getString(R.string.abc_remove),
                getString(R.string.abc_cancel));

        dialogPosNavButton.setListener((dialog, which) -> {
            // This is the adapter's own list, so each position found below matches the row the
            // adapter shows.
            ArrayList<Product> listItems = mAdapter.getData();
            for (Product listItem : listItems) {
                // Only rows of view type ITEM_TYPE or ITEM_CHECKED_TYPE are hidden, and other view
                // types are skipped. The list is reloaded once after the loop.
                int viewtype = mAdapter.getItemViewType(listItems.indexOf(listItem));
                if (viewtype == ShoppingListAdapter.ITEM_TYPE || viewtype == ShoppingListAdapter.ITEM_CHECKED_TYPE) {
                    mProductHelper.hideProductShopping(listItem);
                }

            }
            reloadList();
        });
    }

    /**
     * Shows the three sort choices, with the current one named in the title, and saves the choice
     * to the list.
     */
    private void showDialogSelectSorting() {
        String[] items = new String[]{
                getString(R.string.action_sort_by_category),
                getString(R.string.action_sort_by_a_to_z),
                getString(R.string.action_sort_by_manually)
        };
        String fullTitle = getString(R.string.action_sorting);
        String itemChecked = "";
        // Sort type 0 is by category, 1 is A to Z, and 2 is manual. Any other value is shown as by
        // category. For example, type 1 gives a title of the sorting label followed by the A to Z
        // label in parentheses.
        switch (mShoppingList.getTypeSort()) {
            case 0:
                itemChecked = " (" + items[0] + ")";
                break;
            case 1:
                itemChecked = " (" + items[1] + ")";
                break;
            case 2:
                itemChecked = " (" + items[2] + ")";
                break;
            default:
                itemChecked = " (" + items[0] + ")";
                break;
        }
        fullTitle = fullTitle + itemChecked;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(fullTitle);
        builder.setItems(items, (dialog, which) -> {
            ShoppingListHelper shoppingListHelper = new ShoppingListHelper(getContext());
            // The tapped index becomes the sort type. Any index other than 0 or 1 is stored as 2.
            if (which == 0) {
                mShoppingList.setTypeSort(0);

            } else if (which == 1) {
                mShoppingList.setTypeSort(1);
            } else {
                mShoppingList.setTypeSort(2);
            }
            // The new sort type is saved before reloadList reads the products for the updated
            // list.
            shoppingListHelper.update(mShoppingList);
            reloadList();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void startCropImageActivity(Uri imageUri) {
        // Starts the crop screen for the image, and its result comes back with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setRequestedSize(1024, 1024, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setInitialCropWindowPaddingRatio(0)
                .start(requireContext(), this);
    }

    /**
     * Offers to add a location. Accepting opens MapsActivity with the list's name, id and an
     * ADD_LOCATION action, and finishes the host activity.
     */
    private void showDialogWarningNoLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_til_warning));
        builder.setMessage(getString(R.string.dialog_msg_require_location));
        builder.setPositiveButton(getString(R.string.abc_add_location), (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(getActivity(), MapsActivity.class);
            intent.putExtra("EXTRA_LIST_NAME", mShoppingList.getName());
            intent.putExtra("EXTRA_LIST_ID", mShoppingList.getId());
            intent.putExtra("EXTRA_ACTION", "ADD_LOCATION");
            startActivity(intent);
            requireActivity().finish();
        });
        builder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are colored after show(), because the dialog creates them then.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(requireContext().getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(requireContext().getResources().getColor(R.color.colorAccent));
    }

    private void showDialogAddStoreMap() {
        // There is one option, so only index 0 is handled.
        final CharSequence[] options = new CharSequence[]{
                getString(R.string.store_map_btn_take_photo)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.shopping_lbl_add_store_map);
        builder.setItems(options, (dialog, item) -> {
            if (item == 0) {
                // When the camera needs explicit permission, the picker opens only after it is
                // granted, in onRequestPermissionsResult.
                if (CropImage.isExplicitCameraPermissionRequired(requireContext())) {
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CODE_CAPTURE_IMAGE_PERMISSION); // request permissions file
                } else {
                    CropImage.startPickImageActivity(requireContext(), this);
                }
            }
        });
        builder.create().show();
    }

    /**
     * This dialog cannot be dismissed by tapping outside it. Signing in starts SignInActivity in a
     * new task and finishes the current activity.
     */
    private void showDialogRequireLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setMessage(getString(R.string.dialog_msg_require_login));
        builder.setPositiveButton(getString(R.string.abc_sign_in), (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(getContext(), SignInActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            requireActivity().finish();

        });
        builder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * This dialog cannot be dismissed by tapping outside it. The OK button has an empty listener
     * because tapping any AlertDialog button already closes the dialog.
     */
    private void showDialogRequireInternet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.fui_no_internet));
        builder.setCancelable(false);
        builder.setNeutralButton("OK", (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }
}
