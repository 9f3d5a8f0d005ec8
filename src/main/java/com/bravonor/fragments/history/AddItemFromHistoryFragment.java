/*
 * Shows the products of one category of a shopping list, as read by ProductHelper, in a list where
 * rows can be swiped left to delete. onActivityCreated reads the shopping list and category from
 * the arguments. Only when both are present with the right types does it build the helper, views,
 * list and listeners, in that order; otherwise it shows a warning dialog. There are three ways
 * out: the back key and the toolbar arrow open HistoryFragment with the same shopping list, and
 * the done action opens the shopping list screen after a delay.
 */
package com.bravonor.fragments.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.adapters.shopping.AddItemFromHistoryAdapter;
import com.bravonor.common.callback.SwipeToDeleteCallback;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

public class AddItemFromHistoryFragment extends Fragment {

    private static final String TAG = AddItemFromHistoryFragment.class.getSimpleName();

    /**
     * Both are set only from the arguments and every later method reads them, so they are non-null
     * once setup has run.
     */
    private ShoppingList mShoppingList;
    private Category mCategory;

    private ProductHelper mProductHelper;

    private Toolbar mToolbar;
    private TextView mTextEmpty;

    public AddItemFromHistoryFragment() {
        // Required empty public constructor

    }

    @Nullable @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_add_item_from_history, viewGroup, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments may be absent; both objects then stay null, the instanceof checks fail and
        // the warning branch runs.
        Bundle bundle = getArguments();
        Object shoppingListObj = null;
        Object categoryObj = null;

        if (bundle != null) {
            shoppingListObj = bundle.getSerializable("SHOPPING_LIST");
        }

        if (bundle != null) {
            categoryObj = bundle.getSerializable("CATEGORY");
        }

        if (shoppingListObj instanceof ShoppingList && categoryObj instanceof Category) {
            mShoppingList = (ShoppingList) shoppingListObj;
            mCategory = (Category) categoryObj;

            // Created before initRecyclerView, which queries it for the products.
            mProductHelper = new ProductHelper(getContext());

            // Must run first, because initRecyclerView uses mTextEmpty and setOnListener uses
            // mToolbar.
            initViews();

            initRecyclerView();

            setOnListener();

            onBackPressedListener();

            AppUtils.hideKeyboardOpenScreen(requireActivity());
        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    /**
     * The hardware back key is caught through the fragment's root view, which must be focusable in
     * touch mode and hold focus to receive key events.
     */
    private void onBackPressedListener() {
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener((v, keyCode, event) -> {
            // Only the release of back is handled, so one press acts once; returning true consumes
            // it, and any other key returns false so it passes on.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // An open navigation drawer is closed first, so leaving the screen takes a press
                // while the drawer is closed.
                if (MainActivity.mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    MainActivity.mDrawerLayout.closeDrawer(Gravity.START);
                } else {

                    // HistoryFragment reads the shopping list under this same key, and shows its
                    // warning dialog instead if the key is missing.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOPPING_LIST", mShoppingList);

                    HistoryFragment historyFragment = new HistoryFragment();
                    historyFragment.setArguments(bundle);

                    AppUtils.replaceFragment(requireActivity(), historyFragment);
                }

                return true;
            }
            return false;
        });
    }

    private void initViews() {
        mToolbar = getView().findViewById(R.id.toolbar);
        mToolbar.setTitle(mCategory.getName());

        mTextEmpty = getView().findViewById(R.id.text_empty_data);
    }

    @SuppressLint("RestrictedApi")
    private void initRecyclerView() {
        // Products are queried by both ids, this list's and this category's; an empty result shows
        // the empty text, but the list is still built with an empty adapter.
        ArrayList<Product> productArrayList = mProductHelper.getProductByCategoryWithImage(mShoppingList.getId(), mCategory.getId());

        if (productArrayList.size() == 0) {
            mTextEmpty.setVisibility(View.VISIBLE);
        } else {
            mTextEmpty.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(AppConfig.ITEM_CACHE_LIST);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        AddItemFromHistoryAdapter addItemFromHistoryAdapter = new AddItemFromHistoryAdapter(getActivity(), getContext(), productArrayList, mShoppingList, mCategory);
        recyclerView.setAdapter(addItemFromHistoryAdapter);

        //Swipe to delete
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(getContext(), addItemFromHistoryAdapter, ItemTouchHelper.LEFT);
        // The callback is built with the adapter and with left-only swipes; attaching it to the
        // RecyclerView turns those swipes on for its rows.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void setOnListener() {
        // Navigation runs 350 ms after the tap, the same delay as the done action, unless the
        // screen has been left by then.
        mToolbar.setNavigationOnClickListener(view -> new Handler().postDelayed(() -> {
            if (!isAdded()) return;
            Bundle bundle = new Bundle();
            bundle.putSerializable("SHOPPING_LIST", mShoppingList);

            HistoryFragment historyFragment = new HistoryFragment();
            historyFragment.setArguments(bundle);

            AppUtils.replaceFragment(requireActivity(), historyFragment);
        }, AppConfig.DELAY_EFFECT));

        // Returning false leaves the click unconsumed; only action_done navigates, after
        // AppConfig.DELAY_EFFECT and only if the fragment is still attached.
        mToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_done) {
                new Handler().postDelayed(() -> {
                    if (isAdded()) AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList);
                }, AppConfig.DELAY_EFFECT);
            }

            return false;
        });
    }
}
