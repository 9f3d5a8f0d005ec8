/*
 * Shows the categories of a catalog that another user shared, lets the user open one category's
 * products, and lets them stop the share. onActivityCreated reads the catalog exchange and
 * shopping list from the arguments, then sets up the toolbar, fills the list from CatalogHelper,
 * and wires the toolbar and back-key listeners. This order matters because each later step reads
 * the fields and views set by the earlier ones. Unsharing takes four steps: a token refresh, a
 * confirmation dialog, a background thread that checks the server, unshares and syncs, and finally
 * a switch back to the catalog exchange screen.
 */
package com.bravonor.fragments.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.CatalogHelper;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.network.NetworkHelper;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.ArrayList;

public class CatalogExchangeListCategoryFragment extends Fragment {
    /**
     * Replaced in initRecyclerView by the helper's result; the adapter reads it by position, so it
     * must not change without notifying the adapter.
     */
    private ArrayList<Category> mData = new ArrayList<>();
    private Toolbar mToolbar;
    private TextView mTxtEmptyWarning;
    private CatalogExchange mCatalogExchange;
    private CatalogHelper mCatalogHelper;

    /**
     * Carried along on every navigation away from this screen, so the next screen works on the
     * same shopping list.
     */
    ShoppingList mShoppingList;

    public CatalogExchangeListCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * onActivityCreated overwrites these fields from the arguments, so callers should go through
     * newInstance; a fragment built here without arguments fails there.
     */
    public CatalogExchangeListCategoryFragment(CatalogExchange catalogExchange, ShoppingList shoppingList) {
        mCatalogExchange = catalogExchange;
        mShoppingList = shoppingList;
    }

    /**
     * Both values also go into the arguments, so a fragment the system re-creates through the
     * empty constructor still has them.
     */
    public static CatalogExchangeListCategoryFragment newInstance(CatalogExchange catalogExchange, ShoppingList shoppingList) {
        CatalogExchangeListCategoryFragment fragment = new CatalogExchangeListCategoryFragment(catalogExchange, shoppingList);
        Bundle bundle = new Bundle();
        bundle.putSerializable("CATALOG_EXCHANGE", catalogExchange);
        bundle.putSerializable("SHOPPING_LIST", shoppingList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalog_list_category, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set.
        mCatalogExchange = (CatalogExchange) requireArguments().getSerializable("CATALOG_EXCHANGE");
        mShoppingList = (ShoppingList) requireArguments().getSerializable("SHOPPING_LIST");
        // The helper needs a context, which exists here but not in the constructors.
        mCatalogHelper = new CatalogHelper(getContext());
        // initViews must run before initRecyclerView and setOnListener, because they use the
        // empty-warning view and the toolbar it looks up.
        initViews();
        initRecyclerView();
        setOnListener();
        onBackPressedListener();
    }

    private void onBackPressedListener() {
        // An OnKeyListener only receives key events while its view has focus, so the root view is
        // made focusable and focused first.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        // Back key closes the drawer if open, otherwise returns to the catalog exchange screen
        requireView().setOnKeyListener((v, keyCode, event) -> {
            // Only the key release is handled, so one press of back acts once; the press itself
            // returns false.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (MainActivity.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        MainActivity.mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                        CatalogExchangeFragment fragment = new CatalogExchangeFragment();
                        fragment.setArguments(bundle);
                        AppUtils.replaceFragment(fragment, requireActivity());
                    }
                    // Returning true consumes the back key, so the activity's own back handling
                    // does not also run.
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        });
    }

    private void initViews() {
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        mToolbar = getView().findViewById(R.id.toolbar);
        mTxtEmptyWarning = getView().findViewById(R.id.txt_empty_warning);
        mTxtEmptyWarning.setVisibility(View.GONE);
        mToolbar.setTitle(mCatalogExchange.getListSrcName());
    }

    private void initRecyclerView() {
        mData = mCatalogHelper.getCategoryByCatalog(mCatalogExchange);
        // When the catalog has no categories, only the warning is shown, and the recycler view
        // gets no layout manager or adapter.
        if (mData.size() == 0) {
            mTxtEmptyWarning.setVisibility(View.VISIBLE);
        } else {
            mTxtEmptyWarning.setVisibility(View.GONE);
            RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
            // Tells the recycler view that its own size does not depend on the adapter's contents.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            ListAdapter adapter = new ListAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    private void setOnListener() {
        mToolbar.setNavigationOnClickListener(v -> {
            // The click-effect animation plays first. The return to the shopping list is posted
            // 350 ms later so the animation stays visible, and is dropped if the screen has been
            // left by then.
            final Handler handler = new Handler();
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.click_effect);
            v.startAnimation(animation);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    AppUtils.activeShoppingListFragment(requireActivity(), mShoppingList);
                }
            }, AppConfig.DELAY_EFFECT);
        });

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the unshare item is handled here; returning false for other items leaves
                // them to other handlers.
                if (item.getItemId() == R.id.action_unshare) {
                    // The network is checked before asking for confirmation; when offline, a
                    // one-button dialog shows the no-internet message and nothing else happens.
                    if (NetworkHelper.isConnectedToNetwork(requireContext())) {
                        showDialogWarningUnshare();
                    } else {
                        DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                        dialogNeutralButton.show(getString(R.string.fui_no_internet));
                        dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void showDialogWarningUnshare() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The warning text is formatted with the catalog author's name.
        builder.setMessage(getString(R.string.catalog_dialog_msg_unshare_warning, mCatalogExchange.getAuthorName()));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The confirmation dialog closes before the unshare flow starts its own token
                // refresh and progress dialog.
                performUnshare();
            }
        });
        builder.setNegativeButton(getString(R.string.abc_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void performUnshare() {
        // The Firebase token is refreshed before anything is unshared; if that fails, only the
        // refresh-failed dialog is shown and the catalog stays shared.
        UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
            @Override
            public void onSuccess() {
                // Built on the main thread inside the success callback; it cannot be cancelled, so
                // the user cannot interact while the unshare and sync run.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.dialog_msg_processing));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A server check result of 1 means proceed, 0 shows the connect-server
                        // warning, and any other value shows the update-app message. The else-if
                        // calls checkConnectServer a second time rather than reusing the first
                        // result.
                        if (SyncHelper.checkConnectServer(getContext()) == 1) {
                            // The local unshare runs first, then executeSync on the same
                            // background thread, so the sync works from the already-unshared state
                            // and drives the progress dialog.
                            mCatalogHelper.unshare(mCatalogExchange);
                            new SyncAdapter(getActivity(), getContext(), progressDialog).executeSync();
                            progressDialog.dismiss();
                            // The screen change has to run on the main thread, so it is posted
                            // there from the worker thread.
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                                    CatalogExchangeFragment fragment = new CatalogExchangeFragment();
                                    fragment.setArguments(bundle);
                                    AppUtils.replaceFragment(fragment, getActivity());
                                }
                            });
                        } else if (SyncHelper.checkConnectServer(getContext()) == 0) {
                            progressDialog.dismiss();
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getActivity());
                                    String warning = getString(R.string.dialog_msg_connect_server_warning);
                                    dialogNeutralButton.show(warning);
                                    dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        } else {
                            progressDialog.dismiss();
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getActivity());
                                    String warning = getString(R.string.dialog_msg_need_update_app);
                                    dialogNeutralButton.show(warning);
                                    dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
                // The worker thread is started before the progress dialog is shown on the main
                // thread.
                thread.start();
                progressDialog.show();
            }

            @Override
            public void onError(String errorMessage) {
                // The callback's error message is not shown; a fixed refresh-failed dialog appears
                // instead.
                AppUtils.showDialogRefeshTokenFailed(getContext());
            }
        });
    }

    /**
     * An inner class, so it reads the fragment's mData, catalog exchange and shopping list
     * directly; it is created only when mData is non-empty.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ListAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            final Category category = mData.get(position);
            // The product count is appended only when it is positive: a category named Fruit with
            // 3 products reads "Fruit (3)", and with 0 just "Fruit".
            if (category.getNumberProducts() > 0) {
                itemHolder.mNameItem.setText(String.format("%s (%d)", category.getName(), category.getNumberProducts()));
            } else {
                itemHolder.mNameItem.setText(category.getName());
            }

            // Each bind sets a new listener that captures this position's category, so a recycled
            // holder opens the category it now shows.
            itemHolder.mNameItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the toolbar button, this click plays no animation and only waits
                    // AppConfig.DELAY_EFFECT. The isAdded check drops the navigation if the
                    // fragment has been detached during the wait.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            // The product screen receives the catalog, the shopping list and the
                            // chosen category, so it can list that category's products and still
                            // lead back.
                            AppUtils.replaceFragment(CatalogExchangeListProductFragment.newInstance(mCatalogExchange, mShoppingList, category), getActivity());
                        }
                    }, AppConfig.DELAY_EFFECT);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            private TextView mNameItem;
            private ImageView mMoveItem;
            private ImageView mDeleteItem;

            private ItemHolder(View itemView) {
                super(itemView);
                mNameItem = itemView.findViewById(R.id.text_name);
                mMoveItem = itemView.findViewById(R.id.image_move_item);
                mDeleteItem = itemView.findViewById(R.id.image_delete);
                // The shared item layout has move and delete icons, but this list offers neither
                // action, so both are hidden once when the holder is created.
                mMoveItem.setVisibility(View.GONE);
                mDeleteItem.setVisibility(View.GONE);
            }
        }
    }
}
