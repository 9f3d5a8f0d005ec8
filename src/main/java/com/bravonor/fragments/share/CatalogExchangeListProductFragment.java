/*
 * Lists the products of one category from a catalog exchange and lets the user add them to a
 * shopping list or change their quantities. onActivityCreated reads the catalog, list and category
 * from the arguments, queries the category's products through CatalogHelper into mData, and hands
 * that list to the inner ListAdapter, which replaces entries in it as rows are tapped. Add,
 * increase and reduce actions save through ProductHelper and rebind the row; two position fields
 * in the adapter mark a row that plays a short added or removed banner on its next bind. Back,
 * toolbar navigation and the done action leave the screen.
 */
package com.bravonor.fragments.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.CatalogHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class CatalogExchangeListProductFragment extends Fragment {

  /**
   * Category being shown: its name becomes the toolbar title and its id selects the products.
   */
  private Category mCategory;
  /**
   * Rows backing the adapter, indexed by adapter position; the adapter's actions replace entries
   * in place, so its order must not change while rows are bound.
   */
  private ArrayList<Product> mData;
  private ListAdapter mAdapter;
  private Toolbar mToolbar;
  private TextView mTextEmpty;
  private ProductHelper mProductHelper;
  /**
   * getListSrcId of this exchange chooses the source the products come from; it is also passed
   * back when returning to the category screen.
   */
  CatalogExchange mCatalogExchange;
  /**
   * List that added products go into; also the list opened by the done action.
   */
  ShoppingList mShoppingList;
  private CatalogHelper mCatalogHelper;

  public CatalogExchangeListProductFragment() {
    // Required empty public constructor
  }

  /**
   * newInstance also puts catalog, list and category into the arguments, so a fragment the system
   * re-creates through the empty constructor still has them.
   */
  public CatalogExchangeListProductFragment(CatalogExchange catalogExchange, ShoppingList shoppingList, Category category) {
    this.mCatalogExchange = catalogExchange;
    this.mShoppingList = shoppingList;
    this.mCategory = category;
  }

  /**
   * The constructor fills the fields, but onActivityCreated overwrites them from these arguments,
   * so the three keys here must match the ones read there.
   */
  public static CatalogExchangeListProductFragment newInstance(CatalogExchange catalogExchange, ShoppingList shoppingList, Category category) {
    CatalogExchangeListProductFragment fragment = new CatalogExchangeListProductFragment(catalogExchange, shoppingList, category);
    Bundle args = new Bundle();
    args.putSerializable("CATALOG_EXCHANGE", catalogExchange);
    args.putSerializable("SHOPPING_LIST", shoppingList);
    args.putSerializable("CATEGORY", category);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Used only by the debug log in showAnimationTextDeleted.
   */
  private static final String TAG = CatalogExchangeListProductFragment.class.getSimpleName();

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    return inflater.inflate(R.layout.fragment_catalog_list_product, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Arguments are read before the calls below because initViews needs mCategory and
    // setupRecyclerView needs mCatalogExchange and both helpers.
    mCatalogExchange = (CatalogExchange) requireArguments().getSerializable("CATALOG_EXCHANGE");
    mShoppingList = (ShoppingList) requireArguments().getSerializable("SHOPPING_LIST");
    mCategory = (Category) requireArguments().getSerializable("CATEGORY");
    mCatalogHelper = new CatalogHelper(getContext());
    mProductHelper = new ProductHelper(getContext());
    // Placeholder only; setupRecyclerView replaces it with the query result.
    mData = new ArrayList<>();
    // initViews must run before setupRecyclerView, which toggles mTextEmpty.
    initViews();
    setupRecyclerView();
    setOnListener();
    // Runs last, once the view exists, since it calls requireView.
    onBackPressedListener();
  }

  private void initViews() {
    // getView is non-null here because onActivityCreated follows onCreateView returning the
    // inflated layout.
    mToolbar = getView().findViewById(R.id.toolbar);
    mToolbar.setTitle(mCategory.getName());
    mTextEmpty = getView().findViewById(R.id.text_empty_data);
  }

  private void setupRecyclerView() {
    mData = mCatalogHelper.getProductByCategory(mCatalogExchange.getListSrcId(), mCategory.getId());
    // With no products only the empty text is shown and no adapter is created, so mAdapter stays
    // null and the recycler view stays empty.
    if (mData.size() == 0) {
      mTextEmpty.setVisibility(View.VISIBLE);
    } else {
      mTextEmpty.setVisibility(View.GONE);
      RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
      recyclerView.setHasFixedSize(true); // kich thuoc cua no khong thay doi khi adapter content

      // Keeps this many off-screen rows cached so scrolling back does not rebind them.
      recyclerView.setItemViewCacheSize(AppConfig.ITEM_CACHE_LIST);
      //hien thi hinh anh khong bi lag
      recyclerView.setDrawingCacheEnabled(true);
      recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
      recyclerView.setLayoutManager(layoutManager);
      mAdapter = new ListAdapter();
      recyclerView.setAdapter(mAdapter);
    }
  }

  private void setOnListener() {
    // Both toolbar actions wait 350 ms before switching screens, and do nothing if the screen has
    // been left by then.
    mToolbar.setNavigationOnClickListener(v -> {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isAdded()) return;
          // Returns to the category list of the same catalog and shopping list.
          AppUtils.replaceFragment(CatalogExchangeListCategoryFragment.newInstance(mCatalogExchange, mShoppingList), getActivity());
        }
      }, AppConfig.DELAY_EFFECT);
    });
    mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Only action_done is handled; any other item does nothing.
        if (id == R.id.action_done) {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              if (!isAdded()) return;
              AppUtils.activeShoppingListFragmentWithAnimation(requireActivity(), mShoppingList);
            }
          }, AppConfig.DELAY_EFFECT);
        }
        // The click is reported as not consumed, even after scheduling the done action.
        return false;
      }
    });
  }

  private void onBackPressedListener() {
    // The root view must be focusable and focused to receive key events; without this the listener
    // below never fires.
    requireView().setFocusableInTouchMode(true);
    requireView().requestFocus();
    requireView().setOnKeyListener((v, keyCode, event) -> {
      // Acts on the key release only, so a single press triggers one screen change; returning true
      // consumes that release.
      if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
        // An open drawer is closed first, and the screen is left only on a back press made while
        // the drawer is closed.
        if (MainActivity.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
          MainActivity.mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
          AppUtils.replaceFragment(CatalogExchangeListCategoryFragment.newInstance(mCatalogExchange, mShoppingList), requireActivity());
        }
        return true;
      }
      return false;
    });
  }

  /**
   * Binds rows from the fragment's mData and writes every change back into it, keeping list and
   * rows in step.
   */
  public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * -1 means no row; a click sets it just before notifyItemChanged, and the banner method resets
     * it on that bind so the banner plays once.
     */
    private int mCurrentPositionAdded = -1;
    private int mCurrentPositionDeleted = -1;

    /**
     * Caches the views of one item_product_add_to_list row.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
      private ConstraintLayout layoutContent;
      private TextView itemTxtName;
      private TextView itemTextDescription;
      private ImageView itemProductImage;
      private ImageView itemReduceQuantity;
      private ImageView imageAdd;
      private TextView mTextAddedDeleted;

      ItemHolder(View itemView) {
        super(itemView);
        itemTxtName = itemView.findViewById(R.id.txt_name);
        imageAdd = itemView.findViewById(R.id.image_add_item);
        itemTextDescription = itemView.findViewById(R.id.text_note);
        layoutContent = itemView.findViewById(R.id.layout_content);
        itemProductImage = itemView.findViewById(R.id.image_picture);
        itemReduceQuantity = itemView.findViewById(R.id.image_reduce);
        mTextAddedDeleted = itemView.findViewById(R.id.text_action_added_deleted);
      }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product_add_to_list, parent, false);
      return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      // Safe cast, since onCreateViewHolder only ever creates ItemHolder.
      final ItemHolder itemHolder = (ItemHolder) holder;
      Product product = mData.get(position);
      String contentProduct = mProductHelper.getContentProduct(product);
      itemHolder.itemTxtName.setText(contentProduct);

      ////////// ===================== DESCRIPLTION ===== ||=// /////////
      String desProduct = mProductHelper.getDesProduct(product);
      // isNotEmpty is false for both null and "", so either hides the description.
      if (StringUtils.isNotEmpty(desProduct)) {
        itemHolder.itemTextDescription.setVisibility(View.VISIBLE);
        itemHolder.itemTextDescription.setText(desProduct);
      } else {
        itemHolder.itemTextDescription.setVisibility(View.GONE);
      }

      // Example: tapping add on row 3 sets mCurrentPositionAdded to 3 and rebinds row 3, which
      // takes this branch; showAnimationTextAdded resets it to -1, so later binds of row 3 take
      // the normal branch. If both fields held the same row, the added banner wins.
      if (mCurrentPositionAdded == position) {
        itemHolder.imageAdd.setImageResource(R.drawable.ic_add_circle_active);
        showAnimationTextAdded(itemHolder, product);
      } else if (position == mCurrentPositionDeleted) {
        itemHolder.imageAdd.setImageResource(R.drawable.ic_add_circle_no_active);
        showAnimationTextDeleted(itemHolder, product);
      } else {
        /////////// ===================== IMAGE =========== ||=// /////////
        if (product.isExchange()) {
          product.setImage(mCatalogHelper.getImageProduct(product.getId()));
          mData.set(position, product);
        }

        // A null image counts as length 0. Bytes present: show them with a preview on tap; no
        // bytes but isHasImage: show the default picture and offer a sync on tap; otherwise hide
        // the image.
        int lengthImage = (product.getImage() != null) ? product.getImage().length : 0;
        if (lengthImage != 0) {
          itemHolder.itemProductImage.setVisibility(View.VISIBLE);
          Glide.with(requireContext())
            .load(product.getImage())
            .into(itemHolder.itemProductImage);
          itemHolder.itemProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AppUtils.showPreviewImage(getContext(), getActivity(), product.getImage());
            }
          });
        } else if (product.isHasImage()) {
          itemHolder.itemProductImage.setVisibility(View.VISIBLE);
          Glide.with(requireContext())
            .load(R.drawable.img_product_default)
            .into(itemHolder.itemProductImage);

          itemHolder.itemProductImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showDialogSync();
            }
          });
        } else {
          itemHolder.itemProductImage.setVisibility(View.GONE);
        }
        /////////// ===================== END IMAGE === ||=// /////////

        if (product.isUnCheck()) {
          itemHolder.imageAdd.setImageResource(R.drawable.ic_add_circle_active);
          itemHolder.itemReduceQuantity.setVisibility(View.VISIBLE);
        } else {
          itemHolder.imageAdd.setImageResource(R.drawable.ic_add_circle_no_active);
          itemHolder.itemTextDescription.setTextColor(getResources().getColor(R.color.colorTextHint));
          itemHolder.itemReduceQuantity.setVisibility(View.GONE);
        }

        String txtQtyUnit = mProductHelper.getTxtQtyUnit(product);
        if (StringUtils.isNotEmpty(txtQtyUnit)) {
          // The quantity and unit text, prefixed with an ellipsis, goes to
          // AppUtils.customEllipsizeName for the name view.
          AppUtils.customEllipsizeName(itemHolder.itemTxtName, "…" + txtQtyUnit);
        }
        if (StringUtils.isNotEmpty(desProduct)) {
          AppUtils.customEllipsizeNote(getContext(), itemHolder.itemTextDescription, desProduct, () -> {
          });
        }
      }

      /////////// ===================== ACTION ======== ||=// /////////
      itemHolder.imageAdd.setOnClickListener(v -> {
        if (product.isChecked() || product.isHide()) {
          mCurrentPositionAdded = position;
          Product productClone = mProductHelper.addItemCatalogToList(product, mShoppingList);
          mData.set(position, productClone);
          // The adapter does not override the payload form of onBindViewHolder, so this rebinds
          // the row in full and reaches the banner branch.
          notifyItemChanged(position, productClone);
        } else {
          increaseQty(product, position);
        }
      });
      itemHolder.itemReduceQuantity.setOnClickListener(v -> reduceQuantity(product, position));
    }

    @Override
    public int getItemCount() {
      return mData.size();
    }

    /**
     * Example: quantity 2 becomes 3, is saved through the helper, and the row rebinds through the
     * normal branch.
     */
    private void increaseQty(Product product, int position) {
      double quantity = product.getQuantity();
      product.setQuantity(quantity + 1);
      mProductHelper.update(product);
      mData.set(position, product);
      notifyItemChanged(position, product);

    }

    /**
     * Example: quantity 1 gives 0, so the product is hidden, its quantity reset to 1 and the
     * removed banner queued; quantity 2.5 simply becomes 1.5. A hidden product goes back through
     * the add path on the next add tap.
     */
    private void reduceQuantity(Product product, int position) {
      double quantity = product.getQuantity() - 1;
      if (quantity <= 0) {
        product.setHide(true);
        product.setQuantity(1);
        mCurrentPositionDeleted = position;
      } else {
        product.setQuantity(quantity);
      }
      mProductHelper.update(product);
      mData.set(position, product);
      notifyItemChanged(position);
    }

    /**
     * Hides image and reduce button and slides in the added text; after 300 ms the text slides
     * out, and 1000 ms later the row is restored if it still shows this product. The position is
     * reset first so a rebind during the banner does not replay it.
     */
    private void showAnimationTextAdded(ItemHolder holder, Product product) {
      mCurrentPositionAdded = -1;
      holder.itemProductImage.setVisibility(View.GONE);
      holder.itemReduceQuantity.setVisibility(View.GONE);
      holder.mTextAddedDeleted.setVisibility(View.VISIBLE);
      holder.mTextAddedDeleted.setTextColor(getResources().getColor(R.color.quantum_googgreen));
      holder.mTextAddedDeleted.setText(getString(R.string.abc_added));
      holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_right));
      // One handler, made on the main thread during binding, posts both delayed steps there.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // A detached fragment has no context, so the steps stop here.
          if (!isAdded()) return;
          holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_pos_to_right));
          holder.mTextAddedDeleted.setVisibility(View.GONE);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Nothing is restored once the screen is gone or the holder shows another row.
              int current = holder.getAdapterPosition();
              if (!isAdded() || current == RecyclerView.NO_POSITION || mData.get(current) != product) return;
              int lengthImage = (product.getImage() != null) ? product.getImage().length : 0;
              if (lengthImage != 0) {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(requireContext())
                  .load(product.getImage())
                  .into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    AppUtils.showPreviewImage(getContext(), getActivity(), product.getImage());
                  }
                });
              } else if (product.isHasImage()) {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(requireContext())
                  .load(R.drawable.img_product_default)
                  .into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    showDialogSync();
                  }
                });
              }
              // After an add the reduce button always comes back, and the note uses
              // getDesProductForShopping rather than the bind-time description.
              holder.itemReduceQuantity.setVisibility(View.VISIBLE);
              String txtQtyUnit = mProductHelper.getTxtQtyUnit(product);
              if (StringUtils.isNotEmpty(txtQtyUnit)) {
                AppUtils.customEllipsizeName(holder.itemTxtName, "…" + txtQtyUnit);
              }
              String desProductForShopping = mProductHelper.getDesProductForShopping(product);
              if (StringUtils.isNotEmpty(desProductForShopping)) {
                AppUtils.customEllipsizeNote(getContext(), holder.itemTextDescription, desProductForShopping, () -> {
                });
              }
            }
          }, 1000);
        }
      }, 300);
    }

    /**
     * Same timing as the added banner but with red removal text; the reduce button comes back only
     * if the product is still unchecked.
     */
    private void showAnimationTextDeleted(ItemHolder holder, Product product) {
      Log.d(TAG, "showAnimationTextDeleted");
      mCurrentPositionDeleted = -1;
      holder.itemProductImage.setVisibility(View.GONE);
      holder.itemReduceQuantity.setVisibility(View.GONE);
      holder.mTextAddedDeleted.setVisibility(View.VISIBLE);
      holder.mTextAddedDeleted.setTextColor(Color.parseColor("#FF0000"));
      holder.mTextAddedDeleted.setText(getString(R.string.abc_removed));
      holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_right));
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isAdded()) return;
          holder.mTextAddedDeleted.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_pos_to_right));
          holder.mTextAddedDeleted.setVisibility(View.GONE);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Nothing is restored once the screen is gone or the holder shows another row.
              int current = holder.getAdapterPosition();
              if (!isAdded() || current == RecyclerView.NO_POSITION || mData.get(current) != product) return;
              int lengthImage = (product.getImage() != null) ? product.getImage().length : 0;
              if (lengthImage != 0) {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(requireContext())
                  .load(product.getImage())
                  .into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    AppUtils.showPreviewImage(getContext(), getActivity(), product.getImage());
                  }
                });
              } else if (product.isHasImage()) {
                holder.itemProductImage.setVisibility(View.VISIBLE);
                Glide.with(requireContext())
                  .load(R.drawable.img_product_default)
                  .into(holder.itemProductImage);
                holder.itemProductImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    showDialogSync();
                  }
                });
              }

              if (product.isUnCheck()) {
                holder.itemReduceQuantity.setVisibility(View.VISIBLE);
              }

              String txtQtyUnit = mProductHelper.getTxtQtyUnit(product);
              if (StringUtils.isNotEmpty(txtQtyUnit)) {
                AppUtils.customEllipsizeName(holder.itemTxtName, "…" + txtQtyUnit);
              }
              String desProductForShopping = mProductHelper.getDesProductForShopping(product);
              if (StringUtils.isNotEmpty(desProductForShopping)) {
                AppUtils.customEllipsizeNote(getContext(), holder.itemTextDescription, desProductForShopping, () -> {
                });
              }
            }
          }, 1000);
        }
      }, 300);
    }

    /**
     * OK starts performSync; Cancel only closes the dialog.
     */
    private void showDialogSync() {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
      dialogBuilder.setMessage(getString(R.string.catalog_dialog_msg_img_need_sync));
      dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          performSync();
        }
      });
      dialogBuilder.setNegativeButton(getString(R.string.abc_cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });
      AlertDialog alertDialog = dialogBuilder.create();
      alertDialog.show();
    }

    /**
     * Refreshes the Firebase token first, and syncs only if that succeeds. The progress dialog is
     * built on the main thread, the server check and sync run on a new thread, and the dialog is
     * shown right after that thread starts.
     */
    private void performSync() {
      UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
        @Override
        public void onSuccess() {
          final ProgressDialog pDialog = new ProgressDialog(getContext());
          pDialog.setMessage(getString(R.string.dialog_msg_syncing_data));
          pDialog.setCancelable(false);
          pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          new Thread(new Runnable() {
            @Override
            public void run() {
              // 1: server reachable, 0: connection warning, otherwise the app needs an update
              if (SyncHelper.checkConnectServer(getContext()) == 1) {
                SyncAdapter syncAdapter = new SyncAdapter(getActivity(), getContext(), pDialog);
                // The sync receives the progress dialog and runs on this worker thread; its item
                // count is read only after executeSync returns.
                syncAdapter.executeSync();
                pDialog.dismiss();
                // Dialogs must be created on the UI thread, so every result message is posted
                // there.
                getActivity().runOnUiThread(new Runnable() { //ui thread
                  public void run() {
                    // Example: a count of 0 gives the no-items message; a count of 5 fills 5 into
                    // the have-items message.
                    String message = (syncAdapter.getCountItemSync() == 0)
                      ? getString(R.string.dialog_msg_sync_no_items)
                      : getString(R.string.dialog_msg_sync_have_items, syncAdapter.getCountItemSync());
                    DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                    dialog.show(message);
                    dialog.setListener(new DialogNeutralButton.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog) {
                        // Closing the result rebinds every row, and exchange products re-read
                        // their images through getImageProduct.
                        notifyDataSetChanged();
                      }
                    });
                  }
                });
              } else if (SyncHelper.checkConnectServer(getContext()) == 0) {
                pDialog.dismiss();
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                    dialog.show(getString(R.string.dialog_msg_connect_server_warning));
                    dialog.setListener(new DialogNeutralButton.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                      }
                    });
                  }
                });
              } else {
                pDialog.dismiss();
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    DialogNeutralButton dialog = new DialogNeutralButton(getContext());
                    dialog.show(getString(R.string.dialog_msg_need_update_app));
                    dialog.setListener(new DialogNeutralButton.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                      }
                    });
                  }
                });
              }
            }
          }).start();
          pDialog.show();
        }

        @Override
        public void onError(String message) {
          // A failed token refresh shows an error dialog and no sync starts.
          AppUtils.showDialogRefeshTokenFailed(getContext());
        }
      });
    }

    /**
     * Returns mData itself, not a copy, so changes made through it affect the bound rows.
     */
    public ArrayList<Product> getData() {
      return mData;
    }
  }
}
