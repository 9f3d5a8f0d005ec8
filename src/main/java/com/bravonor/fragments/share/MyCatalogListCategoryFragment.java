/*
 * Shows the categories of one shopping list as a tappable list and routes the user to the
 * neighbouring screens. onActivityCreated reads the list back from the arguments, creates both
 * helpers, then finds the toolbar, fills and binds the RecyclerView, and attaches the toolbar and
 * back-key handlers, in that order because each later step uses fields set by the earlier ones.
 * The inner ListAdapter reads the fragment's mData and mShoppingList directly rather than holding
 * its own copies. Tapping a row opens MyCatalogListProductFragment for that category, while the
 * toolbar icon and the back key both lead to CatalogExchangeFragment carrying the same shopping
 * list.
 */
package com.bravonor.fragments.share;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

public class MyCatalogListCategoryFragment extends Fragment {
    /**
     * Set in initViews, which must run before setOnListener uses it.
     */
    private Toolbar mToolbar;
    /** Objects. */
    private ArrayList<Category> mData = new ArrayList<>();
    /** Objects. */
    private ShoppingList mShoppingList;
    /** Objects. */
    private CategoryHelper mCategoryHelper;
    /** Objects. */
    private ProductHelper mProductHelper;

    /**
     * Used when the system re-creates the fragment; the shopping list then comes only from the
     * arguments.
     */
    public MyCatalogListCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Callers should go through newInstance: onActivityCreated overwrites this field from the
     * arguments through requireArguments, which throws when no arguments were set.
     */
    public MyCatalogListCategoryFragment(ShoppingList shoppingList) {
        this.mShoppingList = shoppingList;
    }

    /**
     * The shopping list also goes into the arguments under "SHOPPING_LIST", so a fragment the
     * system re-creates through the empty constructor still has it.
     */
    public static MyCatalogListCategoryFragment newInstance(ShoppingList shoppingList) {
        MyCatalogListCategoryFragment fragment = new MyCatalogListCategoryFragment(shoppingList);
        Bundle args = new Bundle();
        args.putSerializable("SHOPPING_LIST", shoppingList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_catalog_list_category, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Taking the list from the arguments instead of the constructor value makes a re-created
        // fragment behave the same as a fresh one.
        mShoppingList = (ShoppingList) requireArguments().getSerializable("SHOPPING_LIST");

        mCategoryHelper = new CategoryHelper(getContext());
        mProductHelper = new ProductHelper(getContext());

        initViews();
        initRecyclerView();
        setOnListener();
        onBackPressedListener();
    }

    private void initViews() {
        mToolbar = getView().findViewById(R.id.toolbar);
    }

    private void initRecyclerView() {
        // Replaces the empty initial list, so mData must not be read before this point.
        mData = mCategoryHelper.getCategoryOfShoppingList(mShoppingList);

        // Products in the default category are counted separately. That category is shown only
        // when the count is non-zero, and then as the first row; a count of 3 puts it at index 0,
        // displayed with "(3)" after its name.
        int countProduct = mProductHelper.countByCatgory(mShoppingList.getId(), "ID_DEFAULT_CATEGORY");
        if (countProduct != 0) {
            Category categoryDefault = CategoryHelper.getCategoryDefault();
            categoryDefault.setNumberProducts(countProduct);

            mData.add(0, categoryDefault);
        }

        RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is created once mData is final, because it reads the field on every bind and
        // count.
        recyclerView.setAdapter(new ListAdapter());
    }

    private void setOnListener() {
        // The 350 ms delay lets the click_effect animation play before this fragment is replaced.
        // Nothing is replaced once the screen has been left.
        mToolbar.setNavigationOnClickListener(v -> {
            // A Handler built with no arguments posts to the thread that handles the click, so the
            // delayed replacement runs on the UI thread.
            final Handler handler = new Handler();

            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.click_effect);
            v.startAnimation(anim);

            handler.postDelayed(() -> {
                if (!isAdded()) return;
                Bundle bundle = new Bundle();
                bundle.putSerializable("SHOPPING_LIST", mShoppingList);

                CatalogExchangeFragment catalogExchangeFragment = new CatalogExchangeFragment();
                catalogExchangeFragment.setArguments(bundle);
                AppUtils.replaceFragment(catalogExchangeFragment, requireActivity());
            }, AppConfig.DELAY_EFFECT);
        });
    }

    private void onBackPressedListener() {
        // The root view has to hold focus to receive key events; without this the back key would
        // not reach the listener below.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener((v, keyCode, event) -> {

            // Only the key-up of back is handled; the down event and every other key return false
            // and pass on.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                // An open drawer is closed first, so a second back press is needed to leave the
                // screen.
                if (MainActivity.mDrawerLayout.isDrawerOpen(Gravity.START)){
                    MainActivity.mDrawerLayout.closeDrawer(Gravity.START);

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOPPING_LIST", mShoppingList);

                    CatalogExchangeFragment catalogExchangeFragment = new CatalogExchangeFragment();
                    catalogExchangeFragment.setArguments(bundle);
                    AppUtils.replaceFragment(catalogExchangeFragment, requireActivity());
                }

                // Consuming the event keeps the default back handling from also running.
                return true;
            }

            return false;
        });
    }

    /**
     * The adapter.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ListAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_category, parent, false);

            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            // The row's Category is captured here for the click handler below.
            Category category = mData.get(position);

            // A count is shown only when positive, for example "Dairy (4)"; zero shows the bare
            // name.
            if (category.getNumberProducts() > 0) {
                itemHolder.mNameItem.setText(String.format("%s (%d)", category.getName(), category.getNumberProducts()));

            } else {
                itemHolder.mNameItem.setText(category.getName());
            }

            itemHolder.mNameItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No animation plays for a row tap, but the same delay and isAdded check apply
                    // before the product screen replaces this one.
                    final Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            MyCatalogListProductFragment myCatalogListProductFragment = MyCatalogListProductFragment.newInstance(mShoppingList, category);
                            AppUtils.replaceFragment(myCatalogListProductFragment, getActivity());

                        }
                    }, AppConfig.DELAY_EFFECT);

                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the fragment's mData each time, so its size always matches the list assigned
            // in initRecyclerView.
            return mData.size();
        }

        /**
         * The item holder.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {
            // --------------------- Define Views. -------------------.
            private TextView mNameItem;
            private ImageView mMoveItem;
            private ImageView mDeleteItem;

            private ItemHolder(View v) {
                super(v);

                // View control.
                mNameItem = v.findViewById(R.id.text_name);
                mMoveItem = v.findViewById(R.id.image_move_item);
                mDeleteItem = v.findViewById(R.id.image_delete);
                // The item_category layout's move and delete icons are hidden, so rows here offer
                // only the tap.
                mMoveItem.setVisibility(View.GONE);
                mDeleteItem.setVisibility(View.GONE);
            }
        }
    }
}
