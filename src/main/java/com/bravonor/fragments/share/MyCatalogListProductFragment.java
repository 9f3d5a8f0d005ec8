/*
 * Lists the products of one category within one shopping list, showing name, note and image, with
 * swipe-to-delete and undo. newInstance stores both the list and the category in the arguments,
 * and onActivityCreated reads them back before creating the ProductHelper and wiring the views, so
 * initViews can title the toolbar with the category name and initRecyclerView can query by both
 * ids. The inner ListAdapter renders mData and also serves as the SwipeToDeleteCallback's
 * completion contract: a swipe marks the product deleted in storage and drops it from mData, and a
 * snackbar offers an undo that reverses both. The toolbar icon and the back key lead to a fresh
 * MyCatalogListCategoryFragment for the same list.
 */
package com.bravonor.fragments.share;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.common.callback.SwipeToDeleteCallback;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MyCatalogListProductFragment extends Fragment {
    private static final String TAG = MyCatalogListProductFragment.class.getSimpleName();

    private Toolbar mToolbar;
    /** Objects. */
    private ArrayList<Product> mData = new ArrayList<>();
    /** Objects. */
    private ShoppingList mShoppingList;
    /** Objects. */
    private Category mCategory;
    /** Objects. */
    private ProductHelper mProductHelper;

    /**
     * Used when the system re-creates the fragment; the list and category then come only from the
     * arguments.
     */
    public MyCatalogListProductFragment() {
        // Required empty public constructor
    }

    /**
     * newInstance is the entry point. It also puts the list and category into the arguments, so a
     * fragment the system re-creates through the empty constructor still has them.
     */
    private MyCatalogListProductFragment(ShoppingList shoppingList, Category category) {
        this.mShoppingList = shoppingList;
        this.mCategory = category;
    }

    public static MyCatalogListProductFragment newInstance(ShoppingList shoppingList, Category category) {
        MyCatalogListProductFragment fragment = new MyCatalogListProductFragment(shoppingList, category);
        Bundle args = new Bundle();
        args.putSerializable("SHOPPING_LIST", shoppingList);
        args.putSerializable("CATEGORY", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_catalog_list_product, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mShoppingList = (ShoppingList) requireArguments().getSerializable("SHOPPING_LIST");
        // Both arguments must be present: mCategory is dereferenced in initViews and
        // initRecyclerView.
        mCategory = (Category) requireArguments().getSerializable("CATEGORY");

        mProductHelper = new ProductHelper(getContext());

        initViews();
        initRecyclerView();
        setOnListener();
        onBackPressedListener();
    }

    private void initViews() {
        mToolbar = requireView().findViewById(R.id.toolbar);
        mToolbar.setTitle(mCategory.getName());
    }

    private void initRecyclerView() {
        // Replaces the empty initial list with this category's products for this list, by their
        // ids.
        mData = mProductHelper.getProductByCategoryWithImage(mShoppingList.getId(), mCategory.getId());

        RecyclerView recyclerView = requireView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Kept in a local so the same adapter instance is both the RecyclerView's adapter and the
        // swipe callback's contract, which is how onViewSwiped gets reached.
        ListAdapter listAdapter = new ListAdapter();
        recyclerView.setAdapter(listAdapter);

        // ItemTouchHelper.LEFT is passed as the swipe direction the callback works with.
        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(getContext(), listAdapter, ItemTouchHelper.LEFT);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    private void setOnListener() {
        mToolbar.setNavigationOnClickListener(v -> {
            final Handler handler = new Handler();

            // After 350 ms, unless the screen has been left by then, a new category fragment is
            // built, which re-runs its queries and recounts products.
            handler.postDelayed(() -> {
                if (!isAdded()) return;
                MyCatalogListCategoryFragment myCatalogListCategoryFragment = MyCatalogListCategoryFragment.newInstance(mShoppingList);
                AppUtils.replaceFragment(myCatalogListCategoryFragment, requireActivity());
            }, AppConfig.DELAY_EFFECT);
        });
    }


    private void onBackPressedListener() {
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener((v, keyCode, event) -> {

            // Only the key-up of back is handled; other keys and the down event return false and
            // pass on.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                // An open drawer is closed first, so a second back press is needed to leave the
                // screen.
                if (MainActivity.mDrawerLayout.isDrawerOpen(Gravity.START)){
                    MainActivity.mDrawerLayout.closeDrawer(Gravity.START);

                } else {
                    MyCatalogListCategoryFragment myCatalogListCategoryFragment = MyCatalogListCategoryFragment.newInstance(mShoppingList);
                    AppUtils.replaceFragment(myCatalogListCategoryFragment, requireActivity());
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
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeToDeleteCallback.ActionCompletionContract{

        private ListAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_product_normal, parent, false);

            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            Product product = mData.get(position);

            // set content
            itemHolder.mTextName.setText(mProductHelper.getContentProduct(product));

            // set note
            String note = mProductHelper.getDesProduct(product);
            // An empty note hides the note view; a recycled row otherwise keeps the visibility of
            // whatever it showed before.
            if (!note.equals("")) {
                itemHolder.mTextNote.setVisibility(View.VISIBLE);
                if (note.contains("\n")) {
                    // Only the first line is shown, followed by " […]"; "milk\nlow fat" becomes
                    // "milk […]".
                    String firstLineNote = note.substring(0, note.indexOf("\n")) + " [" + "\u2026" + "]";
                    itemHolder.mTextNote.setText(firstLineNote);

                } else {
                    itemHolder.mTextNote.setText(note);
                }
            } else
                itemHolder.mTextNote.setVisibility(View.GONE);

            // set image
            int lengthImage = product.getImage() != null ? product.getImage().length : 0;
            // A null image counts as length 0, so both null and empty arrays hide the picture
            // view.
            if (lengthImage != 0) {
                itemHolder.mImagePicture.setVisibility(View.VISIBLE);
                // Glide loads the image straight from the product's byte array.
                Glide.with(requireContext()).load(product.getImage()).into(itemHolder.mImagePicture);
                itemHolder.mImagePicture.setOnClickListener(v -> {
                    AppUtils.showPreviewImage(getContext(), getActivity(), product.getImage());
                });

            } else {
                itemHolder.mImagePicture.setVisibility(View.GONE);
            }

            String qtyUnit = mProductHelper.getTxtQtyUnit(product);
            // When the quantity/unit text is non-empty, the name view is passed to
            // customEllipsizeName with an ellipsis prefixed to that text.
            if (StringUtils.isNotEmpty(qtyUnit))
                AppUtils.customEllipsizeName(itemHolder.mTextName, "\u2026" + qtyUnit);

            // This call gets the full note, not the first-line text set above, and an empty
            // callback.
            if (StringUtils.isNotEmpty(note))
                AppUtils.customEllipsizeNote(getContext(), itemHolder.mTextNote, note, () -> {});
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /** Handle remove a product when it is swiped. */
        @Override
        public void onViewSwiped(int position) {
            // Positions outside the current list are ignored, so a stale swipe index cannot throw.
            if ((position < mData.size()) && (position >= 0)) {
                final Product item = mData.get(position);

                // Mark products deleted on db when removeItem from list products.
                mProductHelper.markDeleted(item);
                // The row leaves mData only after the product has been marked deleted, so storage
                // and the list change together.
                removeItem(position);

                // showing snack bar with Undo option
                Snackbar snackbar = Snackbar.make(requireView().findViewById(R.id.layout_main), R.string.snackbar_msg_item_removed, Snackbar.LENGTH_LONG);
                // Undo reinserts at the original position, then clears the deleted flag and
                // persists it through update, and writes the photo back.
                snackbar.setAction(getString(R.string.abc_swipe_lbl_undo), view -> {
                    // The position captured at swipe time is reused; it is still valid only if the
                    // list has not changed since.
                    restoreItem(item, position);
                    item.setDeleted(false);
                    mProductHelper.update(item);
                    mProductHelper.updateImageProduct(item);
                });
                snackbar.show();
            }
        }

        /**
         * notifyItemRemoved, rather than a full refresh, keeps the removal animation and shifts
         * later rows' positions down by one.
         */
        private void removeItem(int position) {
            mData.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Inserting at the same index and calling notifyItemInserted puts the row back exactly
         * where it was swiped away.
         */
        private void restoreItem(Product item, int position) {
            mData.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * The item holder.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {
            // --------------------- Define Views. -------------------.
            private TextView mTextName;
            private TextView mTextNote;
            private ImageView mImagePicture;

            private ItemHolder(View v) {
                super(v);

                // View control.
                mTextName = v.findViewById(R.id.text_content);
                mTextNote = v.findViewById(R.id.text_note);
                // All three views come from item_product_normal and are bound again on every
                // onBindViewHolder call.
                mImagePicture = v.findViewById(R.id.image_picture);
            }
        }
    }
}
