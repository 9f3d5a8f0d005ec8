/*
 * Lists the products of one shopping list so the user can tick some and copy them into another
 * list chosen from a spinner. onActivityCreated reads the list from the "SHOPPING_LIST" argument
 * and fills mData, unless setData already did, and then builds the views, the adapter and the
 * listeners in that order. The copy button checks that a target list and at least one ticked
 * product exist before performCopyItems looks the target up by name and copies into it. Both the
 * success dialog and the back actions return to ShoppingListFragment with the same list.
 * mLayoutBottom is a static field, so it is cleared when the view is destroyed.
 */
package com.bravonor.fragments.shopping;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.adapters.shopping.CopyItemAdapter;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class CopyItemsFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = CopyItemsFragment.class.getSimpleName();
    private Toolbar mToolbar;

    private Button mButtonCopy;
    private Spinner mSpinnerList;
    /**
     * Found in initViews, and shown or hidden in initRecyclerView by whether the adapter starts
     * with ticked items. Being public static, it can be reached without a reference to this
     * fragment.
     */
    public static LinearLayout mLayoutBottom;

    private RecyclerView mRecyclerView;
    private CopyItemAdapter mAdapter;

    private ShoppingList mShoppingList;

    /**
     * Products shown in the recycler; the adapter receives this same list object in
     * initRecyclerView.
     */
    private ArrayList<Product> mData;
    private ProductHelper mProductHelper;
    private ShoppingListHelper mShoppingListHelper;
    private TextView mTextEmptyList;

    /**
     * One handler per fragment, used only for the delayed return in onClick.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_copy_items, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing bundle, or a "SHOPPING_LIST" value of another type, leads to the warning
        // dialog, and no views or listeners are set up.
        Bundle bundle = getArguments();
        Serializable shoppingList = null;
        if (bundle != null) {
            shoppingList = bundle.getSerializable("SHOPPING_LIST");
        }
        if (shoppingList instanceof ShoppingList) {
            mShoppingList = (ShoppingList) shoppingList;
            // The helpers must exist before initViews, because initSpinner reads all lists through
            // mShoppingListHelper.
            mShoppingListHelper = new ShoppingListHelper(getContext());
            mProductHelper = new ProductHelper(getContext());
            // A fragment that the system makes anew has had no setData: the list's named items
            // are read again, as ShoppingListFragment hands them over.
            if (mData == null) {
                mData = new ArrayList<>();
                for (Product product : mProductHelper.getDataDisplayShopping(mShoppingList)) {
                    // Products with an empty name are not offered for copying.
                    if (!TextUtils.isEmpty(product.getName())) {
                        mData.add(product);
                    }
                }
            }

            // initViews must come first: it sets mLayoutBottom, which initRecyclerView reads.
            // initRecyclerView must run before setOnListener, because clicks on the copy button
            // read mAdapter.
            initViews();
            initRecyclerView();
            setOnListener();

            hideSoftKeyBoard();
        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    //ẩn bàn phím
    private void hideSoftKeyBoard() {
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_copy: {
                String shoppingListName;
                // The spinner holds no item when no other list exists, so the name stays null and
                // the first warning is shown.
                if (mSpinnerList.getSelectedItem() != null) {
                    shoppingListName = mSpinnerList.getSelectedItem().toString();
                } else {
                    shoppingListName = null;
                }
                if (TextUtils.isEmpty(shoppingListName)) {
                    final DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                    dialogNeutralButton.show(getString(R.string.copy_items_msg_no_list_warning));
                    dialogNeutralButton.setListener(DialogInterface::dismiss);
                } else if (mAdapter.getDataChecked().size() == 0) {
                    final DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                    dialogNeutralButton.show(getString(R.string.copy_items_msg_no_items_warning));
                    dialogNeutralButton.setListener(DialogInterface::dismiss);
                } else {
                    //thực hiện copy items
                    performCopyItems(shoppingListName);
                }
                break;
            }
            case R.id.image_back_screen: {
                v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.click_effect));
                // The delay gives the click animation started above time to play before the
                // fragment is replaced.
                handler.postDelayed(() ->
                        AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList), AppConfig.DELAY_EFFECT);
                break;
            }
            default:
                break;
        }
    }

    private void initViews() {
        mToolbar = getView().findViewById(R.id.toolbar);
        mButtonCopy = getView().findViewById(R.id.button_copy);
        mRecyclerView = getView().findViewById(R.id.recycler_view);
        mSpinnerList = getView().findViewById(R.id.spinner);
        mTextEmptyList = getView().findViewById(R.id.guide_shopping_list);
        // mData is set through setData before this fragment's activity is created, or read again
        // above. The empty-list guide stays visible only when there are no products.
        if (mData.size() != 0) {
            mTextEmptyList.setVisibility(View.GONE);
        }
        initSpinner(); // khởi tạo spinner
        mLayoutBottom = getView().findViewById(R.id.layout_bottom);
    }

    private void setOnListener() {
        // Each navigation click makes its own handler and, after AppConfig.DELAY_EFFECT, goes back
        // to the same shopping list.
        mToolbar.setNavigationOnClickListener((View v) -> {
            new Handler().postDelayed(() ->
                    AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList), AppConfig.DELAY_EFFECT);
        });
        mButtonCopy.setOnClickListener(this);
    }

    private void initRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(AppConfig.ITEM_CACHE_LIST);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new CopyItemAdapter(getActivity(), getContext(), mData);
        mRecyclerView.setAdapter(mAdapter);

        // The bottom bar is visible at start only if the adapter already reports ticked products.
        if (mAdapter.getDataChecked().size() == 0) {
            mLayoutBottom.setVisibility(View.GONE);
        } else {
            mLayoutBottom.setVisibility(View.VISIBLE);
        }
    }


    // khởi tạo spinner
    private void initSpinner() {
        ArrayList<String> shoppingListName = new ArrayList<>();
        // Every list except the current one (compared by id) is offered, but only names reach the
        // spinner, so the chosen target is later found again by name.
        for (ShoppingList shoppingList : mShoppingListHelper.getDataForDisplay()) {
            if (!TextUtils.equals(shoppingList.getId(), mShoppingList.getId())) {
                shoppingListName.add(shoppingList.getName()); // thêm vào những list trừ nó ra
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), R.layout.spinner_layout_copy_items, shoppingListName);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
        mSpinnerList.setAdapter(adapter);
    }

    private void performCopyItems(String name) {
        // The target comes from the name the spinner shows; if it has an empty id, an error toast
        // is shown and nothing is copied.
        ShoppingList shoppingList = mShoppingListHelper.getByName(name);
        if (!TextUtils.isEmpty(shoppingList.getId())) {
            // Only the ticked products are copied; dismissing the success dialog leaves this
            // screen.
            mProductHelper.copyItems(shoppingList, mAdapter.getDataChecked());
            final DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
            dialogNeutralButton.show(getString(R.string.copy_items_msg_copy_success));
            dialogNeutralButton.setListener(dialogInterface -> {
                dialogInterface.dismiss();
                AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList);
            });
        } else {
            Toast.makeText(getContext(), getString(R.string.fui_error_unknown), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the list but not the products in it. This takes effect only if called before
     * onActivityCreated, because the adapter is built from the mData present at that time.
     */
    public void setData(ArrayList<Product> data) {
        mData = new ArrayList<>(data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static field would keep this screen's views and activity alive after it is gone.
        mLayoutBottom = null;
    }
}
