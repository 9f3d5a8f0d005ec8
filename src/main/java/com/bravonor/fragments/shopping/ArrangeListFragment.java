/*
 * Shows every shopping list in a drag-to-reorder list and saves the chosen order.
 * setupRecyclerView loads the lists into OrderListAdapter and attaches an ItemTouchHelper built
 * from DragAnDropItemCallBack with up and down directions. The adapter also keeps the touch
 * helper. Save writes each list's position as its ordinal and returns to
 * ManageShoppingListFragment, while navigation returns without saving.
 */
package com.bravonor.fragments.shopping;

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
import com.bravonor.adapters.shopping.OrderListAdapter;
import com.bravonor.common.callback.DragAnDropItemCallBack;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

public class ArrangeListFragment extends Fragment {

    private static final String TAG = ArrangeListFragment.class.getSimpleName();
    private OrderListAdapter mAdapter;
    private Toolbar mToolbar;
    private ShoppingListHelper mShoppingListHelper;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_arrange_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper must exist before initComponent, because setupRecyclerView loads the lists
        // through it.
        mShoppingListHelper = new ShoppingListHelper(getContext());
        initComponent();
        setOnListener();
        AppUtils.hideKeyboardOpenScreen(requireActivity());
    }

    private void initComponent() {
        mToolbar = requireView().findViewById(R.id.toolbar);
        setupRecyclerView();
    }

    private void setOnListener() {
        // Leaving through navigation discards any reordering and returns to the manage screen
        // after DELAY_EFFECT.
        mToolbar.setNavigationOnClickListener(view -> new Handler().postDelayed(() ->
                AppUtils.replaceFragment(requireActivity(), new ManageShoppingListFragment()), AppConfig.DELAY_EFFECT));

        mToolbar.setOnMenuItemClickListener(menuItem -> {

            int id = menuItem.getItemId();
            if (id == R.id.action_save) {
                ArrayList<ShoppingList> data = mAdapter.getData();

                // Each list's ordinal becomes its current row index, so a list dragged from third
                // place to the top is saved with ordinal 0. Every list is updated, including ones
                // that did not move.
                for (ShoppingList item : data) {
                    item.setOrdinal(data.indexOf(item));
                    mShoppingListHelper.update(item);
                }

                new Handler().postDelayed(() -> AppUtils.replaceFragment(requireActivity(), new ManageShoppingListFragment()), AppConfig.DELAY_EFFECT);
            }
            return false;
        });
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        ArrayList<ShoppingList> data = mShoppingListHelper.getDataForDisplay();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mAdapter = new OrderListAdapter(getContext(), data);
        recyclerView.setAdapter(mAdapter);

        // The callback receives the adapter together with the UP and DOWN flags. The adapter is
        // handed the touch helper before it is attached to the RecyclerView.
        ItemTouchHelper.Callback callback = new DragAnDropItemCallBack(mAdapter, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        mAdapter.setTouchHelper(touchHelper);
        touchHelper.attachToRecyclerView(recyclerView);
    }

}
