/*
 * Edit screen for one product of a shopping list, taken with its list from the "SHOPPING_LIST" and
 * "product" arguments. initViews fills the name, quantity, unit, category, price, note, barcode
 * and picture fields; initAutocompleteUnit offers saved units, and initSpinnerCategory offers the
 * list's categories after a blank entry. Save runs updateProduct and then replaces this screen
 * with ShoppingListFragment; cancel returns without saving; delete marks the product hidden. A new
 * picture passes through permission requests, the picker, then the cropper; onActivityResult
 * stores the cropped JPEG bytes in mProduct. Those bytes are written to storage only when save
 * runs, guided by isNeedUpdateImage.
 */
package com.bravonor.fragments.shopping;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.adapters.UnitAdapter;
import com.bravonor.common.dialog.DialogPosNavButton;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DetailProductShoppingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "DetailProductShoppingFragment";
    private EditText
            mTextName,
            mTextQuantity,
            mTextUnitPrice,
            mTextNote;
    private AutoCompleteTextView mTextUnit;
    private Spinner mSpinnerCategory;
    private ImageView mPictureProduct, mImageDeletePicture;

    private ShoppingList mShoppingList;
    private Product mProduct;

    private CategoryHelper mCategoryHelper;
    private ProductHelper mProductHelper;

    /**
     * Holds the picked source URI between the picker result and the storage permission result;
     * startCropImageActivity then replaces it with the crop output file.
     */
    private Uri mCropImageUri;
    /**
     * Set when a picture is cropped in or deleted, so updateProduct also writes the image; cancel
     * discards the change because it never calls updateProduct.
     */
    private boolean isNeedUpdateImage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        Serializable shoppingList = null;
        Serializable product = null;
        if (bundle != null) {
            shoppingList = bundle.getSerializable("SHOPPING_LIST");
        }
        if (bundle != null) {
            product = bundle.getSerializable("product");
        }

        // Both arguments must have the right types; otherwise only the warning dialog is shown.
        if (shoppingList instanceof ShoppingList && product instanceof Product) {
            mShoppingList = (ShoppingList) shoppingList;
            mProduct = (Product) product;

            // The helpers must exist before initViews, because initSpinnerCategory reads
            // categories through mCategoryHelper.
            mCategoryHelper = new CategoryHelper(getContext());
            mProductHelper = new ProductHelper(getContext());
            initViews();
            setOnListener();

            AppUtils.hideKeyboardOpenScreen(requireActivity());
        } else {
            AppUtils.showDialogDisplayFragmentWarning(requireActivity(), requireContext());
        }
    }

    private void initViews() {
        mTextName = getView().findViewById(R.id.text_name);
        mTextQuantity = getView().findViewById(R.id.text_quantity);
        mTextUnit = getView().findViewById(R.id.text_unit);
        mSpinnerCategory = getView().findViewById(R.id.spinner_category);
        mTextUnitPrice = getView().findViewById(R.id.text_unit_price);
        mTextNote = getView().findViewById(R.id.text_note);
        mPictureProduct = getView().findViewById(R.id.image_picture_product);
        mImageDeletePicture = getView().findViewById(R.id.image_delete_picture);
        TextView txtBarcode = getView().findViewById(R.id.txt_barcode);
        LinearLayout layoutDetailBarcode = getView().findViewById(R.id.layout_barcode);

        //hiển thị name
        mTextName.setText(mProduct.getName());
        //số lượng
        mTextQuantity.setText(String.valueOf(mProduct.getQuantity()));
        //autocomplte đơn vị tính
        initAutocompleteUnit();
        //spinner category
        initSpinnerCategory();
        //giá sản phẩm
        if (mProduct.getUnitPrice() != 0) {
            mTextUnitPrice.setText(String.valueOf(mProduct.getUnitPrice()));
        }
        //ghi chú
        mTextNote.setText(mProduct.getNote());
        //hình ảnh
        setPictureProduct();
        //hiệu thị đơn vị tiền tệ
        ((TextView) getView().findViewById(R.id.text_currency)).setText(UserUtils.getCurrencySymbol(getContext()));
        //mã vạch
        if (mProduct.getBarcode().isEmpty()) {
            layoutDetailBarcode.setVisibility(View.GONE);
        } else {
            layoutDetailBarcode.setVisibility(View.VISIBLE);
            txtBarcode.setText(mProduct.getBarcode());
        }
    }

    private void setOnListener() {
        getView().findViewById(R.id.image_cancel).setOnClickListener(this);
        getView().findViewById(R.id.image_save).setOnClickListener(this);
        getView().findViewById(R.id.image_delete).setOnClickListener(this);
        getView().findViewById(R.id.image_decrease_quantity).setOnClickListener(this);
        getView().findViewById(R.id.image_increase_quantity).setOnClickListener(this);
        getView().findViewById(R.id.image_add_category).setOnClickListener(this);
        mPictureProduct.setOnClickListener(this);
        mImageDeletePicture.setOnClickListener(this);
    }
    /**
     * Copies the form back into mProduct and saves it. If the trimmed name is empty, nothing at
     * all is changed or saved, yet the save click still leaves the screen.
     */
    private void updateProduct() {
        String name = mTextName.getText().toString().trim();
        if (!TextUtils.isEmpty(name)) {
            mProduct.setName(name);
            // số lượng
            String quantity = mTextQuantity.getText().toString().replace(",", ".");
            // Commas were turned into dots so "1,5" parses as 1.5. An empty field, or one that
            // holds no number such as "." alone, keeps the previous quantity, and a parsed 0 is
            // stored as 1.0.
            if (StringUtils.isNotEmpty(quantity)) {
                try {
                    mProduct.setQuantity(Double.valueOf(quantity));
                } catch (NumberFormatException e) {
                    // the previous quantity stays
                }
                if (mProduct.getQuantity() == 0) {
                    mProduct.setQuantity(1.0);
                }
            }
            // đơn vị tính
            mProduct.setUnit(mTextUnit.getText().toString());

            // set danh mục hàng hóa
            String nameCategory = mSpinnerCategory.getSelectedItem().toString();
            if (!TextUtils.isEmpty(nameCategory)) {
                for (Category category : mCategoryHelper.getCategoryOfShoppingList(mShoppingList)) {
                    if (TextUtils.equals(nameCategory, category.getName())) {
                        mProduct.setCategory(category);
                        break;
                    }
                }
            } else {
                mProduct.setCategory(CategoryHelper.getCategoryDefault());
            }

            // đơn giá
            String unitPrice = mTextUnitPrice.getText().toString().replace(",", ".");
            // Same comma handling as quantity. An empty field, or one that holds no number, keeps
            // the previous unit price.
            if (StringUtils.isNotEmpty(unitPrice)) {
                try {
                    mProduct.setUnitPrice(Double.valueOf(unitPrice));
                } catch (NumberFormatException e) {
                    // the previous unit price stays
                }
            }

            // ghi chú
            mProduct.setNote(mTextNote.getText().toString().trim());

            // có hình ảnh hay không
            if ((mProduct.getImage() != null ? mProduct.getImage().length : 0) != 0) {
                mProduct.setHasImage(true);
            } else {
                mProduct.setHasImage(false);
            }

            //update lại thông tin product
            mProductHelper.update(mProduct);

            //lưu đơn vị tính product của user
            ArrayList<String> unitOfUser = new ArrayList<>(ProductHelper.getAllUnit(getContext()));
            ProductHelper.addUnitProduct(mProduct.getUnit(), unitOfUser,getContext());

            //lưu hình ảnh
            if (isNeedUpdateImage) mProductHelper.updateImageProduct(mProduct);
        }
    }



    @Override
    public void onClick(View v) {
        // A new handler is made on every click; only cancel and save use it, to delay by
        // AppConfig.DELAY_EFFECT.
        Handler handler = new Handler();
        switch (v.getId()) {
            case R.id.image_add_category:
                // thêm category
                createNewCategory();
                break;
            case R.id.image_cancel:
                // Leaves without saving; setRestoreStateList is called on the new
                // ShoppingListFragment before it replaces this one.
                handler.postDelayed(() -> {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                    ShoppingListFragment shoppingListFragment = new ShoppingListFragment();
                    shoppingListFragment.setArguments(bundle);
                    shoppingListFragment.setRestoreStateList();
                    AppUtils.replaceFragment(requireActivity(), shoppingListFragment);
                }, AppConfig.DELAY_EFFECT);
                break;
            case R.id.image_save:
                // updateProduct runs inside the delayed task, so the form is read only after the
                // delay, just before the screen is replaced.
                handler.postDelayed(() -> {
                    updateProduct();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                    ShoppingListFragment shoppingListFragment = new ShoppingListFragment();
                    shoppingListFragment.setArguments(bundle);
                    shoppingListFragment.setRestoreStateList();
                    AppUtils.replaceFragment(requireActivity(), shoppingListFragment);
                }, AppConfig.DELAY_EFFECT);
                break;
            case R.id.image_delete:
                // Deleting only sets the hidden flag and saves the product; it then returns to the
                // list once the user confirms.
                final DialogPosNavButton dialogPosNavButton = new DialogPosNavButton(getContext());
                dialogPosNavButton.onCreate(getContext().getString(R.string.dialog_msg_confirm_delete),
                        getContext().getString(R.string.abc_delete),
                        getContext().getString(R.string.abc_cancel));
                dialogPosNavButton.setListener((dialogInterface, i) -> {
                    mProduct.setHide(true);
                    mProductHelper.update(mProduct);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                    ShoppingListFragment shoppingListFragment = new ShoppingListFragment();
                    shoppingListFragment.setArguments(bundle);
                    shoppingListFragment.setRestoreStateList();
                    AppUtils.replaceFragment(requireActivity(), shoppingListFragment);
                });
                break;
            case R.id.image_decrease_quantity: {
                // giảm số lượng
                AppUtils.hideKeyboardOpenScreen(requireActivity());
                // An empty field, or one that holds no number such as "." alone, counts as 1. The
                // value drops by one only while above 1, so 3.0 becomes 2.0 and 1.0 stays 1.0. The
                // field then shows the double form, such as "2.0".
                double quantity;
                try {
                    quantity = !mTextQuantity.getText().toString().equals("") ? Double.parseDouble(mTextQuantity.getText().toString().replace(",", ".")) : 1;
                } catch (NumberFormatException e) {
                    quantity = 1;
                }
                if (quantity > 1) {
                    --quantity;
                }
                mTextQuantity.setText(String.valueOf(quantity));
                break;
            }
            case R.id.image_increase_quantity: {
                // tăng số lượng
                AppUtils.hideKeyboardOpenScreen(requireActivity());
                // An empty field, or one that holds no number, counts as 1, so the first press
                // shows "2.0".
                double quantity;
                try {
                    quantity = !mTextQuantity.getText().toString().equals("") ? Double.parseDouble(mTextQuantity.getText().toString().replace(",", ".")) : 1;
                } catch (NumberFormatException e) {
                    quantity = 1;
                }
                ++quantity;
                mTextQuantity.setText(String.valueOf(quantity));
                break;
            }
            case R.id.image_picture_product:
                // REQUEST_CODE_CAPTURE_IMAGE_PERMISSION is for the camera permission.
                // onRequestPermissionsResult opens the picker once it is granted.
                if (CropImage.isExplicitCameraPermissionRequired(requireContext())) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, ShoppingListFragment.REQUEST_CODE_CAPTURE_IMAGE_PERMISSION);
                } else {
                    CropImage.startPickImageActivity(requireActivity(), this);
                }
                break;
            case R.id.image_delete_picture:
                // Clears the image in memory only and flags it, so the removal reaches storage
                // only if the product is then saved.
                final DialogPosNavButton negativePositiveButton = new DialogPosNavButton(getContext());
                negativePositiveButton.onCreate(getContext().getString(R.string.dialog_msg_confirm_delete),
                        getContext().getString(R.string.abc_delete),
                        getContext().getString(R.string.abc_cancel));
                negativePositiveButton.setListener((dialogInterface, i) -> {
                    mProduct.setImage(null);
                    setPictureProduct();
                    isNeedUpdateImage = true;
                });
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the picker started from image_picture_product or from the camera permission
        // result.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(requireContext(), data);
                // The picked URI is kept so the crop can start once the storage permission prompt
                // (REQUEST_CODE_CROP_IMAGE_PERMISSION) returns.
                mCropImageUri = imageUri;

                // cho người dùng cấp quyền cho bộ nhớ
                if (CropImage.isReadExternalStoragePermissionsRequired(requireContext(), imageUri)) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            ShoppingListFragment.REQUEST_CODE_CROP_IMAGE_PERMISSION);
                } else {
                    // no permissions required or already granted, can start crop image activity
                    startCropImageActivity(imageUri);
                }
            }
        }

        // The cropped file is read back as a bitmap and re-encoded as JPEG at quality 100. Those
        // bytes become the product image, and the preview is refreshed.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();

                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), resultUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] bytes = stream.toByteArray();

                    mProduct.setImage(bytes);
                    setPictureProduct();
                    isNeedUpdateImage = true;
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The cropper's error message is shown as is.
                Exception error = result.getError();
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ShoppingListFragment.REQUEST_CODE_CROP_IMAGE_PERMISSION:
                // The storage grant resumes the crop with the URI kept by onActivityResult; a
                // denial leaves the picture unchanged.
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                }
                break;
            case ShoppingListFragment.REQUEST_CODE_CAPTURE_IMAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The camera grant opens the picker that the click could not open earlier.
                    CropImage.startPickImageActivity(requireContext(), this);
                }
                break;
        }
    }

    private void initAutocompleteUnit() {
        // An empty unit leaves the field blank. Suggestions come from all saved units and appear
        // after one typed character.
        if (!TextUtils.isEmpty(mProduct.getUnit())) {
            mTextUnit.setText(mProduct.getUnit());
        }
        ArrayList<String> unitOfUser = new ArrayList<>(ProductHelper.getAllUnit(getContext()));
        final UnitAdapter unitAdapter = new UnitAdapter(requireContext(), R.layout.spinner_dropdown_item_layout, unitOfUser);
        mTextUnit.setAdapter(unitAdapter);
        mTextUnit.setThreshold(1);
    }

    // khởi tạo spinner
    private void initSpinnerCategory() {
        final ArrayList<String> categoryNames = new ArrayList<>();
        // The blank entry sits at position 0 and stands for the default category in updateProduct.
        categoryNames.add(""); // thêm vào category bỏ trống làm mặc định
        for (Category category : mCategoryHelper.getCategoryOfShoppingList(mShoppingList)) {
            categoryNames.add(category.getName());
        }

        ArrayAdapter<String> adapterSpinnerCategory = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, categoryNames);
        adapterSpinnerCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCategory.setAdapter(adapterSpinnerCategory);

        // The product's category is reloaded by id, and the spinner is set to its name; if that
        // name is empty, the selection stays on the blank entry.
        Category value = mCategoryHelper.getByID(mProduct.getCategory().getId());
        if (!TextUtils.isEmpty(value.getName())) {
            int spinnerPosition = adapterSpinnerCategory.getPosition(value.getName());
            mSpinnerCategory.setSelection(spinnerPosition);
        }
    }

    private void setPictureProduct() {
        // Non-empty bytes are decoded and shown with the delete icon; otherwise the camera
        // drawable is shown and the delete icon is hidden.
        int sizeBitmapProduct = mProduct.getImage() != null ? mProduct.getImage().length : 0;
        if (sizeBitmapProduct != 0) {
            mPictureProduct.setImageBitmap(BitmapFactory.decodeByteArray(mProduct.getImage(), 0, mProduct.getImage().length));
            mImageDeletePicture.setVisibility(View.VISIBLE);
        } else {
            mImageDeletePicture.setVisibility(View.GONE);

            // Context.getDrawable exists only from Lollipop; older devices go through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPictureProduct.setImageDrawable(requireContext().getDrawable(R.drawable.img_camera));
            } else {
                mPictureProduct.setImageDrawable(requireContext().getResources().getDrawable(R.drawable.img_camera));
            }
        }
    }


    private void startCropImageActivity(Uri imageUri) {
        // Every crop writes to the same "image.jpeg" in the external cache, replacing the previous
        // one. The output is scaled to fit inside 500 by 500, and a padding ratio of 0 starts the
        // crop window over the whole image.
        Uri destinationUri = Uri.fromFile(new File(requireContext().getExternalCacheDir(), "image.jpeg"));
        mCropImageUri = destinationUri;
        CropImage.activity(imageUri)
                .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setInitialCropWindowPaddingRatio(0)
                .setOutputUri(destinationUri)
                .start(requireContext(), this);
    }

    // tạo category

    private void createNewCategory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_category, null);
        //hiển thị title
        ((TextView) dialogView.findViewById(R.id.dialog_create_title)).setText(getResources().getString(R.string.dialog_msg_create_category));

        builder.setView(dialogView);

        //Action for the alert dialog create button
        builder.setPositiveButton(getResources().getString(R.string.abc_create),
                (dialogInterface, i) -> {
                    EditText editTextnewItem = dialogView.findViewById(R.id.dialog_create_content);
                    String name = editTextnewItem.getText().toString().trim();
                    // A trimmed name must be non-empty and new within this list. On success, the
                    // product takes the new category and the spinner is rebuilt, which selects it
                    // through the product's category id. An empty name gets the same name-exists
                    // toast as a duplicate.
                    if (!TextUtils.isEmpty(name) && !mCategoryHelper.isExistCategory(name, mShoppingList)) {
                        Category category = mCategoryHelper.create(name, mShoppingList);
                        mProduct.setCategory(category);
                        initSpinnerCategory();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.toast_msg_name_exists_warning), Toast.LENGTH_LONG).show();
                        AppUtils.hideKeyboardOpenScreen(getActivity());
                    }
                    dialogInterface.dismiss();
                });
        //Action for the alert dialog cancel button
        builder.setNegativeButton(getResources().getString(R.string.abc_cancel),
                (dialogInterface, i) -> {
                    //User cancelled the dialog
                    dialogInterface.dismiss();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
