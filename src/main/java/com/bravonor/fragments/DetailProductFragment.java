/*
 * Lets the user edit one product of a shopping list (name, quantity, unit, category, unit price,
 * note and picture), then save it, delete it or go back. The list, an optional category and the
 * product arrive as serialized arguments. onActivityCreated reads them, builds the two helpers,
 * fills the views from the product and only then attaches the click handlers. Picture changes
 * alter the in-memory product and set isNeedUpdateImage, while the form fields are copied into the
 * product only by updateProduct when save is tapped. Picking a picture passes through a camera
 * permission request, an image chooser, an optional storage permission request and a crop screen,
 * whose results arrive in onActivityResult and onRequestPermissionsResult.
 */
package com.bravonor.fragments;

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
import com.bravonor.fragments.history.AddItemFromHistoryFragment;
import com.bravonor.fragments.shopping.AddItemFromSearchFragment;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Every tap on the screen goes through onClick, because setOnListener registers this fragment as
 * the listener for all eight clickable views.
 */
public class DetailProductFragment extends Fragment implements View.OnClickListener{
    private Spinner mSpinnerCategory;
    private EditText mTextName, mTextQuantity, mTextUnitPrice, mTextNote;
    private AutoCompleteTextView mTextUnit;
    private ImageView mPictureProduct, mImageDeletePicture;
    private ShoppingList mShoppingList;
    private Product mProduct;
    private Category mCategory;
    private CategoryHelper mCategoryHelper;
    private ProductHelper mProductHelper;
    /**
     * Set to true when a picture is cropped or removed. updateProduct then also writes the image
     * through updateImageProduct, so a save with no picture change skips that write.
     */
    private boolean isNeedUpdateImage = false;
    /**
     * Holds the chosen image while read-storage permission is requested, so the 2001 branch of
     * onRequestPermissionsResult can still start the crop with it.
     */
    private Uri mCropImageUri;
    private static final String TAG = DetailProductFragment.class.getSimpleName();

    /**
     * The system re-creates the fragment through this constructor. The list, category and product
     * come back from the arguments that the other constructors set.
     */
    public DetailProductFragment() {
    }

    /**
     * The three objects go into the arguments rather than into fields, so they survive re-creation
     * through the empty constructor. A null category later selects the search screen as the way
     * back.
     */
    public DetailProductFragment(ShoppingList shoppingList, Category category, Product product) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("SHOPPING_LIST", shoppingList);
        bundle.putSerializable("CATEGORY", category);
        bundle.putSerializable("PRODUCT", product);
        setArguments(bundle);
    }

    /**
     * With no category, cancel, save and delete all lead back to the search screen.
     */
    public DetailProductFragment(ShoppingList shoppingList, Product product) {
        this(shoppingList, null, product);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container. initViews and setOnListener
        // later look up children through getView, which only works once this returned view is in
        // place.
        return inflater.inflate(R.layout.fragment_product_detail, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requireArguments throws if the fragment was built without arguments. The product must be
        // present, because initViews reads its fields directly.
        mShoppingList = (ShoppingList) requireArguments().getSerializable("SHOPPING_LIST");
        mCategory = (Category) requireArguments().getSerializable("CATEGORY");
        mProduct = (Product) requireArguments().getSerializable("PRODUCT");
        mCategoryHelper = new CategoryHelper(getContext());
        mProductHelper = new ProductHelper(getContext());
        initViews();
        setOnListener();
        AppUtils.hideKeyboardOpenScreen(requireActivity());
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
        TextView textBarcode = getView().findViewById(R.id.txt_barcode);
        LinearLayout layoutBarcode = getView().findViewById(R.id.layout_barcode);

        mTextName.setText(mProduct.getName());
        mTextQuantity.setText(String.valueOf(mProduct.getQuantity()));
        initAutocompleteUnit();
        initSpinnerCategory();
        // A unit price of 0 leaves the field empty instead of showing a zero. On save, an empty
        // field keeps the stored price.
        if (mProduct.getUnitPrice() != 0) {
            mTextUnitPrice.setText(String.valueOf(mProduct.getUnitPrice()));
        }
        mTextNote.setText(mProduct.getNote());
        setPictureProduct();
        TextView currency = getView().findViewById(R.id.text_currency);
        currency.setText(UserUtils.getCurrencySymbol(getContext()));
        // The barcode row appears only for a product with a non-empty barcode, and its text is set
        // only in that case.
        if (mProduct.getBarcode().isEmpty()) {
            layoutBarcode.setVisibility(View.GONE);
        } else {
            layoutBarcode.setVisibility(View.VISIBLE);
            textBarcode.setText(mProduct.getBarcode());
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

    @Override
    public void onClick(View view) {
        Handler handler = new Handler();
        switch (view.getId()) {
            case R.id.image_cancel:
                // Navigation runs 350 ms after the tap on a Handler bound to the main thread,
                // unless the screen has been left by then. mCategory decides the target: null
                // returns to the search screen, and otherwise to the history screen for that
                // category.
                handler.postDelayed(() -> {
                    if (!isAdded()) return;
                    if (mCategory == null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                        Fragment fragment = new AddItemFromSearchFragment();
                        fragment.setArguments(bundle);
                        AppUtils.replaceFragment(requireActivity(), fragment);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                        bundle.putSerializable("CATEGORY", mCategory);
                        Fragment fragment = new AddItemFromHistoryFragment();
                        fragment.setArguments(bundle);
                        AppUtils.replaceFragment(requireActivity(), fragment);
                    }
                }, AppConfig.DELAY_EFFECT);
                break;
            case R.id.image_save:
                // Save first writes the form into the product and the database, then navigates the
                // same way cancel does. The isAdded check drops both if the screen was left during
                // the delay. With an empty name, updateProduct stores nothing and the screen is
                // still left.
                handler.postDelayed(() -> {
                    if (!isAdded()) return;
                    updateProduct();
                    if (mCategory == null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                        Fragment fragment = new AddItemFromSearchFragment();
                        fragment.setArguments(bundle);
                        AppUtils.replaceFragment(requireActivity(), fragment);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                        bundle.putSerializable("CATEGORY", mCategory);
                        Fragment fragment = new AddItemFromHistoryFragment();
                        fragment.setArguments(bundle);
                        AppUtils.replaceFragment(requireActivity(), fragment);
                    }
                }, AppConfig.DELAY_EFFECT);

                break;
            case R.id.image_delete:
                // Delete asks for confirmation through the dialog. The listener given to it marks
                // the product with markDeleted and then navigates back at once, without the delay
                // that cancel and save use.
                DialogPosNavButton dialog = new DialogPosNavButton(getContext());
                dialog.onCreate(
                        getContext().getString(R.string.dialog_msg_confirm_delete),
                        getContext().getString(R.string.abc_delete),
                        getContext().getString(R.string.abc_cancel));
                dialog.setListener((view1, i) -> {
                    mProductHelper.markDeleted(mProduct);
                    if (mCategory == null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                        Fragment fragment = new AddItemFromSearchFragment();
                        fragment.setArguments(bundle);
                        AppUtils.replaceFragment(requireActivity(), fragment);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SHOPPING_LIST", mShoppingList);
                        bundle.putSerializable("CATEGORY", mCategory);
                        Fragment fragment = new AddItemFromHistoryFragment();
                        fragment.setArguments(bundle);
                        AppUtils.replaceFragment(requireActivity(), fragment);
                    }
                });
                break;
            case R.id.image_decrease_quantity:
                double quantityDecrease;
                AppUtils.hideKeyboardOpenScreen(requireActivity());
                if (!mTextQuantity.getText().toString().equals("")) {
                    // A comma is turned into a dot so "2,5" parses as 2.5. The result is written
                    // back with String.valueOf, so 2 shows as "2.0". A field that holds no number,
                    // such as "." alone, counts as 1.
                    try {
                        quantityDecrease = Double.parseDouble(mTextQuantity.getText().toString().replace(",", "."));
                    } catch (NumberFormatException e) {
                        quantityDecrease = 1;
                    }
                } else {
                    quantityDecrease = 1;
                }
                // A value above 1 drops by one, so 3 becomes 2.0 and 1.5 becomes 0.5. A value of 1
                // or less is written back unchanged, so 0.5 stays 0.5.
                if (quantityDecrease > 1) {
                    quantityDecrease--;
                }
                mTextQuantity.setText(String.valueOf(quantityDecrease));
                break;
            case R.id.image_increase_quantity:
                double quantityIncrease;
                AppUtils.hideKeyboardOpenScreen(requireActivity());
                if (!mTextQuantity.getText().toString().equals("")) {
                    try {
                        quantityIncrease = Double.parseDouble(mTextQuantity.getText().toString().replace(",", "."));
                    } catch (NumberFormatException e) {
                        quantityIncrease = 1;
                    }
                } else {
                    // An empty field, or one that holds no number, counts as 1, so one tap on
                    // increase shows "2.0".
                    quantityIncrease = 1;
                }
                // Parsing follows the decrease branch, so "2,5" becomes 3.5. There is no upper
                // limit.
                quantityIncrease++;
                mTextQuantity.setText(String.valueOf(quantityIncrease));
                break;
            case R.id.image_add_category:
                createNewCategory();
                break;
            case R.id.image_picture_product:
                // Where the camera permission must be granted explicitly, the chooser waits for
                // the 2002 result to report a grant. A denial leaves the picture unchanged.
                if (CropImage.isExplicitCameraPermissionRequired(requireContext())) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);
                } else {
                    // This fragment is passed as the target so the chooser's result comes back to
                    // onActivityResult under PICK_IMAGE_CHOOSER_REQUEST_CODE.
                    CropImage.startPickImageActivity(requireContext(), this);
                }
                break;
            case R.id.image_delete_picture:
                DialogPosNavButton dialogConfirmDeletePicture = new DialogPosNavButton(getContext());
                dialogConfirmDeletePicture.onCreate(
                        getContext().getString(R.string.dialog_msg_confirm_delete),
                        getContext().getString(R.string.abc_delete),
                        getContext().getString(R.string.abc_cancel));
                dialogConfirmDeletePicture.setListener((view1, i) -> {
                    // Removing the picture clears only the in-memory product and the view. The
                    // stored image changes on save, where isNeedUpdateImage triggers
                    // updateImageProduct.
                    mProduct.setImage(null);
                    setPictureProduct();
                    isNeedUpdateImage = true;
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Two steps of the picture flow meet here: the chooser result leads to the crop screen,
        // and the crop result becomes the product's image bytes. Any other result code, such as a
        // cancel, does nothing.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(getContext(), data);
                // Check whether permission to read external storage is still needed.
                if (CropImage.isReadExternalStoragePermissionsRequired(getContext(), imageUri)) {
                    // request permissions and handle the result in onRequestPermissionsResult()
                    mCropImageUri = imageUri;
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2001);
                } else {
                    startCropImageActivity(imageUri);
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked, because the error branch
            // also needs it to show the error message.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                Bitmap bitmap = null;
                try {
                    // startCropImageActivity asked for at most 500 by 500 pixels with
                    // RESIZE_INSIDE, so the bitmap loaded from the cropped file stays within that
                    // size.
                    bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), resultUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The bitmap is compressed as JPEG at quality 100. The bytes live in the in-memory
                // product and are shown at once, but are written to storage only on save.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                mProduct.setImage(byteArray);
                setPictureProduct();
                isNeedUpdateImage = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2001:
                // 2001 is the storage request made in onActivityResult. The crop starts only if
                // the URI saved there is set and the first requested permission was granted.
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                }
                break;
            case 2002:
                // 2002 is the camera request made on the picture tap. Once it is granted, the
                // chooser opens just as if the tap had gone straight through.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(requireContext(), this);
                }
                break;
        }
    }

    private void initAutocompleteUnit() {
        // The unit text is filled only when the product has one, and the drop-down offers all
        // stored units. A threshold of 1 shows suggestions after the first typed character.
        if (!TextUtils.isEmpty(mProduct.getUnit())) {
            mTextUnit.setText(mProduct.getUnit());
        }
        List<String> listData = new ArrayList<>(ProductHelper.getAllUnit(getContext()));
        UnitAdapter adapter = new UnitAdapter(requireContext(), R.layout.spinner_dropdown_item_layout, listData);
        mTextUnit.setAdapter(adapter);
        mTextUnit.setThreshold(1);
    }

    private void initSpinnerCategory() {
        List<String> listStrCategory = new ArrayList<>();
        // The empty first entry stands for no category. Choosing it makes updateProduct assign
        // CategoryHelper.getCategoryDefault.
        listStrCategory.add("");
        for (Category category : mCategoryHelper.getCategoryOfShoppingList(mShoppingList)) {
            listStrCategory.add(category.getName());
        }
        ArrayAdapter dataAdapter = new ArrayAdapter(requireActivity(),
                android.R.layout.simple_spinner_item, listStrCategory);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCategory.setAdapter(dataAdapter);
        // The selection follows the product's category fetched by ID, then located in the adapter
        // by its name. A category with an empty name leaves the spinner on its first, empty entry.
        Category category = mCategoryHelper.getByID(mProduct.getCategory().getId());
        if (!TextUtils.isEmpty(category.getName())) {
            int defaultValue = dataAdapter.getPosition(category.getName());
            mSpinnerCategory.setSelection(defaultValue);
        }
    }

    private void setPictureProduct() {
        // A null array and an empty array both count as no picture. In that case the camera
        // placeholder is shown and the delete icon is hidden.
        int lengthImage = mProduct.getImage() != null ? mProduct.getImage().length : 0;
        if (lengthImage != 0) {
            mPictureProduct.setImageBitmap(BitmapFactory.decodeByteArray(mProduct.getImage(), 0, mProduct.getImage().length));
            mImageDeletePicture.setVisibility(View.VISIBLE);
        } else {
            mImageDeletePicture.setVisibility(View.GONE);
            // Context.getDrawable exists from API 21 onward, so older devices take the drawable
            // from Resources instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPictureProduct.setImageDrawable(requireContext().getDrawable(R.drawable.img_camera));
            } else {
                mPictureProduct.setImageDrawable(requireContext().getResources().getDrawable(R.drawable.img_camera));
            }
        }
    }

    private void updateProduct() {
        String name = mTextName.getText().toString().trim();
        // When the trimmed name is empty, none of the form fields are copied into the product and
        // nothing is written.
        if (!TextUtils.isEmpty(name)) {
            mProduct.setName(name);
            // Handle cases where the user does not enter a quantity.
            String stringQuantity = mTextQuantity.getText().toString();
            stringQuantity = stringQuantity.replace(",", ".");
            if (StringUtils.isNotEmpty(stringQuantity)) {
                try {
                    mProduct.setQuantity(Double.valueOf(stringQuantity));
                } catch (NumberFormatException e) {
                    // the previous quantity stays
                }
                // A quantity of 0 is stored as 1. An empty field, or one that holds no number
                // such as "." alone, leaves the product's previous quantity unchanged.
                if (mProduct.getQuantity() == 0) {
                    mProduct.setQuantity(1.0);
                }
            }
            mProduct.setUnit(mTextUnit.getText().toString());
            // The spinner holds plain name strings. If no category of the list matches the chosen
            // name, the loop finds nothing and the product keeps its previous category.
            String nameCategory = mSpinnerCategory.getSelectedItem().toString();
            if (!TextUtils.isEmpty(nameCategory)) {
                List<Category> categories = mCategoryHelper.getCategoryOfShoppingList(mShoppingList);
                // Categories are matched by name, which relies on names being unique within the
                // list; createNewCategory keeps that rule.
                for (Category category : categories) {
                    if (TextUtils.equals(nameCategory, category.getName())) {
                        mProduct.setCategory(category);
                        break;
                    }
                }
            } else {
                mProduct.setCategory(CategoryHelper.getCategoryDefault());
            }

            //Handle the case when the user does not enter a unit price..
            String stringUnitPrice = mTextUnitPrice.getText().toString();
            stringUnitPrice = stringUnitPrice.replace(",", ".");
            // An empty price field, or one that holds no number, keeps the product's previous
            // unit price rather than clearing it.
            if (StringUtils.isNotEmpty(stringUnitPrice)) {
                try {
                    mProduct.setUnitPrice(Double.valueOf(stringUnitPrice));
                } catch (NumberFormatException e) {
                    // the previous unit price stays
                }
            }
            // The hasImage flag is kept in step with the bytes: a non-empty image sets it to true,
            // and null or empty sets it to false.
            int lengthImage = mProduct.getImage() != null ? mProduct.getImage().length : 0;
            if (lengthImage != 0) {
                mProduct.setHasImage(true);
            } else mProduct.setHasImage(false);
            mProduct.setNote(mTextNote.getText().toString().trim());

            /* Update product */
            mProductHelper.update(mProduct);
            // After the product row is updated, its unit is passed to addUnitProduct together with
            // a fresh copy of the stored units. This runs even when the unit field is empty.
            ArrayList<String> newUnit = new ArrayList<>(ProductHelper.getAllUnit(getContext()));
            ProductHelper.addUnitProduct(mProduct.getUnit(), newUnit, getContext());
            // The image is written separately, and only when the picture was cropped or removed
            // since the screen opened.
            if (isNeedUpdateImage) {
                mProductHelper.updateImageProduct(mProduct);
            }
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // The crop window starts with zero padding, so it covers the whole image. RESIZE_INSIDE
        // scales the output to fit within 500 by 500 while keeping the aspect ratio.
        CropImage.activity(imageUri)
                .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setInitialCropWindowPaddingRatio(0f)
                .start(requireContext(), this);
    }

    private void createNewCategory() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        final LayoutInflater li = LayoutInflater.from(getContext());
        // The layout is inflated with a null parent because the dialog supplies the container
        // through setView.
        final View view = li.inflate(R.layout.dialog_create_category, null);
        TextView textTitle = view.findViewById(R.id.dialog_create_title);
        textTitle.setText(getResources().getString(R.string.dialog_msg_create_category));
        dialogBuilder.setView(view);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.abc_create), (dialogInterface, i) -> {
            final EditText edtName = view.findViewById(R.id.dialog_create_content);
            String nameCategory = edtName.getText().toString().trim();
            // An empty name and a name already used in this list both get the same warning toast,
            // and no category is created.
            if (!TextUtils.isEmpty(nameCategory)
                    && !mCategoryHelper.isExistCategory(nameCategory, mShoppingList)) {
                // The new category is set on the in-memory product and the spinner is rebuilt. The
                // rebuild selects the category by ID, so a later save keeps it as the spinner's
                // choice.
                Category category = mCategoryHelper.create(nameCategory, mShoppingList);
                mProduct.setCategory(category);
                initSpinnerCategory();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.toast_msg_name_exists_warning), Toast.LENGTH_LONG).show();
                AppUtils.hideKeyboardOpenScreen(requireActivity());
            }
            // The dialog is dismissed in both branches, so a rejected name needs a fresh tap on
            // the add-category icon to try again.
            dialogInterface.dismiss();
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.abc_cancel), (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
