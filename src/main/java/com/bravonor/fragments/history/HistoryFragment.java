/*
 * Lists the categories used by a shopping list, as CategoryHelper returns them, and hands them
 * with the list to CategoryAdapter. onActivityCreated reads the shopping list from the arguments.
 * Only if it is present does it build the helpers, views, list and listeners, in that order;
 * otherwise it shows a warning dialog. Products with no category are grouped under a default
 * category placed first, and an empty result shows a guide image and text. Both the back key and
 * the toolbar arrow return to the shopping list screen.
 */
package com.bravonor.fragments.history;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.adapters.CategoryAdapter;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    private static final String TAG = HistoryFragment.class.getSimpleName();

    private ShoppingList mShoppingList;

    private CategoryHelper mCategoryHelper;
    private ProductHelper mProductHelper;

    private Toolbar mToolbar;

    private TextView mTextEmptyDesc1;
    private TextView mTextEmptyDesc2;

    private ImageView mImageEmpty;

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_history, viewGroup, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        Object object = null;

        if (bundle != null) {
            object = bundle.getSerializable("SHOPPING_LIST");
        }

        if (object instanceof ShoppingList) {
            mShoppingList = (ShoppingList) object;

            // Both helpers must exist before initRecyclerView, which queries them.
            mCategoryHelper = new CategoryHelper(getContext());
            mProductHelper = new ProductHelper(getContext());

            // Must run before initRecyclerView and setOnListener, which use the views and the
            // toolbar found here.
            initViews();

            initRecyclerView();

            setOnListener();

            onBackPressedListener();
        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    private void initViews() {
        mToolbar = getView().findViewById(R.id.toolbar);

        mTextEmptyDesc1 = getView().findViewById(R.id.text_list_empty_desc_1);
        mTextEmptyDesc2 = getView().findViewById(R.id.text_list_empty_desc_2);

        mImageEmpty = getView().findViewById(R.id.image_list_empty);
    }

    private void initRecyclerView() {
        ArrayList<Category> categoryArrayList = mCategoryHelper.getCategoryOfShoppingList(mShoppingList);

        // Products of this list stored under the default category id get a row of their own, since
        // they belong to none of the categories above.
        int numberProductWithoutCategory = mProductHelper.countByCatgory(mShoppingList.getId(), "ID_DEFAULT_CATEGORY");

        // Example: 3 uncategorised products and 2 categories give 3 rows, the default one first
        // with a count of 3; with 0 such products no row is added.
        if (numberProductWithoutCategory > 0) {
            Category category = CategoryHelper.getCategoryDefault();
            category.setNumberProducts(numberProductWithoutCategory);

            categoryArrayList.add(0, category);
        }

        // The guide shows only when there are no categories and no uncategorised products; the
        // list is still given its adapter either way.
        if (categoryArrayList.size() == 0) {
            showGuide();
        } else {
            hideGuide();
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), getContext(), categoryArrayList, mShoppingList);
        recyclerView.setAdapter(categoryAdapter);
    }

    /**
     * Back is taken through the root view's key listener, which needs the view focusable in touch
     * mode and focused; only the release of back is handled and consumed, and other keys return
     * false.
     */
    private void onBackPressedListener() {
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener((view, keyValue, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyValue == KeyEvent.KEYCODE_BACK) {
                // An open drawer is closed first, so leaving the screen takes a second press.
                if (MainActivity.mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    MainActivity.mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList);
                }

                return true;
            }

            return false;
        });
    }

    private void setOnListener() {
        mToolbar.setNavigationOnClickListener(view -> {
            Handler handler = new Handler();
            // The click animation starts at once, and the screen changes only after
            // AppConfig.DELAY_EFFECT has passed.
            view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.click_effect));
            handler.postDelayed(() -> AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList), AppConfig.DELAY_EFFECT);
        });
    }

    /**
     * showGuide and hideGuide switch the same three views together, so the guide is always fully
     * shown or fully hidden.
     */
    private void showGuide() {
        mTextEmptyDesc1.setVisibility(View.VISIBLE);
        mTextEmptyDesc2.setVisibility(View.VISIBLE);

        mImageEmpty.setVisibility(View.VISIBLE);
    }

    private void hideGuide() {
        mTextEmptyDesc1.setVisibility(View.GONE);
        mTextEmptyDesc2.setVisibility(View.GONE);

        mImageEmpty.setVisibility(View.GONE);
    }
}
