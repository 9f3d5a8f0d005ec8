/*
 * Shows the categories of the shopping list passed in the arguments as a list that can be
 * reordered by vertical drags, and leads back to that list's screen from the toolbar.
 * onActivityCreated first checks the argument, then builds the helper, the toolbar, the list and
 * the navigation listener in that order. setupRecyclerView needs mShoppingList and mCategoryHelper
 * already set, and setOnListener needs mToolbar. If the argument is missing or of another type,
 * only a warning is shown and every field stays null. The ItemTouchHelper is given to the adapter
 * and is also attached to the RecyclerView.
 */
package com.bravonor.fragments.category;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.adapters.ManageCategoryAdapter;
import com.bravonor.common.callback.ItemTouchCallBack;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the categories of the ShoppingList given as the "SHOPPING_LIST" argument. The adapter
 * renames, deletes and reorders them, saving each change at once.
 */
public class ManageCategoryFragment extends Fragment {

    private static final String TAG = ManageCategoryFragment.class.getSimpleName();

    /**
     * Set only when the argument holds a ShoppingList, and then passed on to the adapter and to
     * the screen the toolbar leads back to.
     */
    private ShoppingList mShoppingList;
    private CategoryHelper mCategoryHelper;
    private Toolbar mToolbar;
    private ManageCategoryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_category, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments is null when no Bundle was set. getSerializable returns null for a missing
        // key, and instanceof is false for null, so a missing Bundle, a missing key or a value of
        // another type all reach the warning branch.
        Bundle bundle = getArguments();
        Object object = null;
        if (bundle != null) {
            object = bundle.getSerializable("SHOPPING_LIST");
        }
        if (object instanceof ShoppingList) {
            mShoppingList = (ShoppingList) object;
            mCategoryHelper = new CategoryHelper(getContext());

            // requireView works here because onCreateView has already returned the inflated layout
            // before onActivityCreated runs.
            mToolbar = requireView().findViewById(R.id.toolbar);
            setupRecyclerView();
            setOnListener();
            AppUtils.hideKeyboardOpenScreen(requireActivity());
        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        // The categories are read once, when the screen is built. From then on the adapter keeps
        // and changes this list itself.
        ArrayList<Category> data = mCategoryHelper.getCategoryOfShoppingList(mShoppingList);
        // The RecyclerView's own size does not depend on how many rows it holds, so changes to the
        // rows do not trigger a new layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new ManageCategoryAdapter(requireActivity(), getContext(), data, mShoppingList);
        recyclerView.setAdapter(mAdapter);

        // No swipe, only vertical drags.
        ItemTouchCallBack callBack = new ItemTouchCallBack(getContext(), mAdapter,
                0, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callBack);
        mAdapter.setTouchHelper(touchHelper);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    private void setOnListener() {
        // A navigation click posts the switch on a Handler of the current thread, delayed by
        // AppConfig.DELAY_EFFECT milliseconds. Passing mShoppingList makes the screen that follows
        // show the same list.
        mToolbar.setNavigationOnClickListener(v -> new Handler().postDelayed(() ->
                AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList), AppConfig.DELAY_EFFECT));
    }
}
