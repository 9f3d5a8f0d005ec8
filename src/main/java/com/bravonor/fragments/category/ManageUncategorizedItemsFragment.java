/*
 * Lists the products of the argument's shopping list that are stored under the literal category id
 * "ID_DEFAULT_CATEGORY", and lets the user build a multi-selection that is then moved or deleted
 * in one step. The adapter owns the selection. Each path that changes it (a tap, a move, or a
 * confirmed delete) calls updateMenu afterwards, so the toolbar actions follow the adapter's
 * selected count. onActivityCreated makes the first updateMenu call only after mAdapter and
 * mToolbar exist, because updateMenu reads both. When the argument is not a ShoppingList, only a
 * warning is shown and none of this setup runs.
 */
package com.bravonor.fragments.category;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.adapters.shopping.UncategorizedItemsAdapter;
import com.bravonor.common.dialog.DialogPosNavButton;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the products of the "SHOPPING_LIST" argument that have no category. A tap selects or
 * unselects a product; the toolbar actions move the selected products to one of the list's
 * categories or delete them.
 */
public class ManageUncategorizedItemsFragment extends Fragment {

    private static final String TAG = ManageUncategorizedItemsFragment.class.getSimpleName();

    private ShoppingList mShoppingList;
    private ProductHelper mProductHelper;
    private CategoryHelper mCategoryHelper;
    private Toolbar mToolbar;
    private UncategorizedItemsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manage_uncategorized_items, container, false);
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
            mProductHelper = new ProductHelper(getContext());
            mCategoryHelper = new CategoryHelper(getContext());

            mToolbar = requireView().findViewById(R.id.toolbar);
            setupRecyclerView();
            setOnListener();
            updateMenu();
            AppUtils.hideKeyboardOpenScreen(requireActivity());
        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        // Products are read for this list's id and the fixed category id "ID_DEFAULT_CATEGORY".
        // The list is read once, so later changes reach the screen only through the adapter.
        ArrayList<Product> data = mProductHelper.getProductByCategoryWithImage(mShoppingList.getId(), "ID_DEFAULT_CATEGORY");
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new UncategorizedItemsAdapter(requireActivity(), getContext(), data, mShoppingList);
        // A tap toggles the row at that position and then refreshes the menu. For example, with
        // nothing selected, one tap makes the count 1 and the actions appear; a second tap on the
        // same row makes it 0 and they hide again.
        mAdapter.setOnClickListener((product, position) -> {
            mAdapter.toggleSelection(position);
            updateMenu();
        });
        recyclerView.setAdapter(mAdapter);
    }

    private void setOnListener() {
        mToolbar.setNavigationOnClickListener(v -> new Handler().postDelayed(() ->
                AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList), AppConfig.DELAY_EFFECT));

        // Returning true marks the item as handled. Any other id returns false, so the click is
        // passed on.
        mToolbar.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_move_to_category) {
                showDialogSelectCategory();
                return true;
            } else if (id == R.id.action_delete) {
                // onCreate shows the dialog before setListener runs. That order works because the
                // listener field is read only when the positive button is clicked. Cancel just
                // closes the dialog, leaving the selection and the menu as they were.
                DialogPosNavButton dialog = new DialogPosNavButton(getContext());
                dialog.onCreate(getString(R.string.dialog_msg_confirm_delete),
                        getString(R.string.abc_delete),
                        getString(R.string.abc_cancel));
                dialog.setListener((dialogInterface, which) -> {
                    mAdapter.deleteProductSelected();
                    updateMenu();
                });
                return true;
            }
            return false;
        });
    }

    private void showDialogSelectCategory() {
        // The categories are read again each time the dialog opens. The names array is filled in
        // the same order, so the index that setItems reports maps straight back to
        // categories.get(which). With no categories, the dialog shows no rows, only Cancel.
        final ArrayList<Category> categories = mCategoryHelper.getCategoryOfShoppingList(mShoppingList);
        String[] names = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            names[i] = categories.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.uncategorized_til_move_to_category));
        builder.setItems(names, (dialog, which) -> {
            // The selected products go to the chosen category. updateMenu then hides the actions
            // if the adapter's selected count has dropped to zero.
            mAdapter.changeCategoryItemsChecked(categories.get(which));
            updateMenu();
        });
        builder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    // The actions are offered only while some product is selected.
    private void updateMenu() {
        boolean hasSelection = mAdapter.getSelectedItemCount() > 0;
        Menu menu = mToolbar.getMenu();
        menu.findItem(R.id.action_move_to_category).setVisible(hasSelection);
        menu.findItem(R.id.action_delete).setVisible(hasSelection);
    }
}
