/*
 * Keeps the products of shopping lists and their images, which are stored in their own table, in
 * the local database. Local edits are flagged dirty and timestamped, while calls that pass an
 * extra sync argument store the values unchanged. Products for one list are read in three orders,
 * with unnamed separator products added to head category groups and to end the list. Shared plain
 * text, compressed link JSON and a JSON "items" array are parsed into product lists with the same
 * separators. Parsed items are then merged into a target list by product name, with categories
 * looked up or created. The user's unit names are kept in preferences.
 */
package com.bravonor.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.common.PrefManager;
import com.bravonor.models.dao.ProductDao;
import com.bravonor.models.dao.ProductImageDao;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ProductImage;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps one context and two DAO references, and every query and write below goes
 * through those references.
 */
public class ProductHelper extends GenericHelper {
    private final String TAG = "ProductHelper";
    /**
     * Used to build the Category, ShoppingList and Catalog helpers on demand and to look up the
     * currency symbol.
     */
    private Context mContext;

    /**
     * Product rows are read and written here, while image bytes live in product_image rows keyed
     * by product id and go through mProductImageDao.
     */
    private ProductDao mProductDao;
    private ProductImageDao mProductImageDao;

    /**
     * The DAO references are copied from DatabaseClient's static fields at construction time, so
     * those fields must already be set before a helper is built.
     */
    public ProductHelper(Context context) {
        super(context);
        mProductDao = DatabaseClient.productDao;
        mProductImageDao = DatabaseClient.productImageDao;
        this.mContext = context;
    }

    /**
     * Goes through update without a sync argument, so hiding also marks the row dirty and
     * refreshes its updated time.
     */
    public void hideProductShopping(Product product) {
        product.setHide(true);
        update(product);
    }

    //----------------------------------------------------------------------------------------------
    //Insert
    //----------------------------------------------------------------------------------------------
    public void create(Product product, boolean... isSync) {
        // Only the number of extra arguments is checked, never their value. create(p) counts as a
        // local edit, while create(p, false) counts as a sync write, just like create(p, true).
        if (isSync.length == 0) {
            product.setDirty(true);
            byte[] imgData = product.getImage();
            // Non-zero when the product is already flagged as having an image or carries at least
            // one byte. In that case the current byte array is stored under the product id before
            // the product row itself is created.
            int imageSize = product.isHasImage() ? 1 : (imgData != null ? product.getImage().length : 0);
            if (imageSize != 0) {
                addImage(product.getId(), product.getImage());
                product.setHasImage(true);
            }
        }
        // The product row is written on both paths; on the sync path it is written exactly as
        // received.
        mProductDao.create(product);
    }

    //----------------------------------------------------------------------------------------------
    //Update
    //----------------------------------------------------------------------------------------------
    public void update(Product product, boolean... isSync) {
        // Local edits get the dirty flag and the current time in milliseconds. With any extra
        // argument, the incoming flags and timestamp are kept.
        if (isSync.length == 0) {
            product.setDirty(true);
            product.setUpdated(new Date().getTime());
        }
        mProductDao.update(product);
    }

    //----------------------------------------------------------------------------------------------
    //Delete
    //----------------------------------------------------------------------------------------------
    public void delete(Product product) {
        // Removes the row outright and leaves its image row and the dirty flags untouched, unlike
        // markDeleted, which only flags the row.
        mProductDao.delete(product);
    }

    /**
     * Soft delete: is_deleted is set and update marks the row dirty. The image row, if the product
     * has one, is then flagged deleted as well and its bytes are cleared.
     */
    public void markDeleted(Product product) {
        product.setDeleted(true);
        update(product);
        int imageSize = product.isHasImage() ? 1 : (product.getImage() != null ? product.getImage().length : 0);
        if (imageSize != 0) {
            markDeletedImage(mProductImageDao.findByID(product.getId()));
        }
    }

    /**
     * Brings the image row in line with the product's current bytes. An existing row plus bytes is
     * overwritten, and an existing row with no bytes is marked deleted. With no row, bytes are
     * inserted; with neither, nothing happens.
     */
    public void updateImageProduct(Product product) {
        if (mProductImageDao.countByID(product.getId()) > 0) {
            ProductImage productImage = mProductImageDao.findByID(product.getId());
            int imageSize = product.getImage() != null ? product.getImage().length : 0;
            if (imageSize != 0) {
                updateImage(product.getId(), product.getImage());
            } else {
                markDeletedImage(productImage);
            }
        } else {
            int imageSize = product.getImage() != null ? product.getImage().length : 0;
            if (imageSize != 0) {
                addImage(product.getId(), product.getImage());
            }
        }
    }

    public ArrayList<Product> getAllProducts() {
        return mProductDao.fetchAll();
    }

    /**
     * Merges parsed items into the list with the given name. If there is no such list, the call
     * only logs. Each item's category becomes the default one when its name is empty or its id is
     * the default id. Otherwise it becomes the list's category of that name, which is created if
     * missing.
     */
    public void addItemToListFromShare(ArrayList<Product> products, String nameList, boolean isText) {
        ShoppingListHelper shoppingListHelper = new ShoppingListHelper(mContext);
        CategoryHelper categoryHelper = new CategoryHelper(mContext);

        ShoppingList shoppingList = shoppingListHelper.getByName(nameList);
        if (shoppingList != null) {
            String nameCategory;
            Category category;
            for (Product item : products) {
                nameCategory = item.getCategory().getName();
                if (TextUtils.isEmpty(nameCategory) || TextUtils.equals(item.getCategory().getId(), "ID_DEFAULT_CATEGORY")) {
                    category = CategoryHelper.getCategoryDefault();
                } else {
                    if (categoryHelper.isExistCategory(nameCategory, shoppingList)) {
                        category = categoryHelper.getCategoryByName(nameCategory, shoppingList);
                    } else {
                        category = categoryHelper.create(nameCategory, shoppingList);
                    }
                }

                // Items whose name already exists in the list update the stored row instead of
                // adding a second one.
                if (isExistProduct(shoppingList.getId(), item.getName())) {
                    Product productOld = mProductDao.findByName(shoppingList.getId(), item.getName());
                    // A shared quantity of 0 or 1 counts as "not given" and keeps the stored
                    // value. For example, shared 3 replaces a stored 5, but shared 1 leaves 5.
                    if (item.getQuantity() == 0 || item.getQuantity() == 1) {
                    } else {
                        productOld.setQuantity(item.getQuantity());
                    }

                    if (TextUtils.isEmpty(item.getUnit())) {
                    } else {
                        productOld.setUnit(item.getUnit());
                    }

                    // The same rule applies to unit price: 0 or 1 leaves the stored price, and
                    // empty unit or note strings above and below also keep the stored text.
                    if (item.getUnitPrice() == 0 || item.getUnitPrice() == 1) {
                    } else {
                        productOld.setUnitPrice(item.getUnitPrice());
                    }

                    if (TextUtils.isEmpty(item.getNote())) {
                    } else {
                        productOld.setNote(item.getNote());
                    }

                    // Text shares clear the check flag so the item shows up again. Other shares
                    // leave the stored check state alone.
                    if (isText) {
                        productOld.setCheck(false);
                    }
                    productOld.setCategory(category);
                    update(productOld);
                } else {
                    // New items get a fresh id. They are visible for text shares and hidden
                    // otherwise, and create marks them dirty.
                    item.setId(generateId());
                    item.setCategory(category);
                    if (isText) {
                        item.setHide(false);
                    } else {
                        item.setHide(true);
                    }

                    item.setShoppingList(shoppingList);
                    create(item);
                }
            }
        } else {
            Log.e(TAG, "No find shopping list");
        }
    }

    /**
     * Picks the ordering from the list's sort type; any unrecognised value falls back to the
     * category ordering.
     */
    public ArrayList<Product> getDataDisplayShopping(ShoppingList shoppingList) {
        int typeData = shoppingList.getTypeSort();
        switch (typeData) {
            case VALUE_SORT_BY_CATEGORY:
                return dataSortByCategory(shoppingList);
            case VALUE_SORT_BY_ABC:
                return dataSortByABC(shoppingList);
            case VALUE_SORT_BY_MANUALLY:
                return dataSortByManually(shoppingList);
            default:
                return dataSortByCategory(shoppingList);
        }
    }

    /**
     * The subquery attaches the bytes of the product's non-deleted image as an image column, which
     * is NULL when there is none. Only rows not flagged deleted are returned, ordered by name.
     */
    public ArrayList<Product> getAllItems(ShoppingList shoppingList) {
        String strQuery = "SELECT *, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE id_shopping_list = '" + shoppingList.getId() + "' AND is_deleted = 0 " +
                "ORDER BY name";
        return mProductDao.findByQuery(strQuery);
    }

    /**
     * Returns at most 20 live rows, most used first, with ties broken by the most recently
     * updated.
     */
    public ArrayList<Product> getTopItems(ShoppingList shoppingList) {
        String strQuery = "SELECT *, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE product.id_shopping_list = '" + shoppingList.getId() + "' AND product.is_deleted = 0 ORDER BY number_of_uses desc, updated desc LIMIT 20";
        return mProductDao.findByQuery(strQuery);
    }

    /**
     * Rows with status 0 come first, by ordinal_number and then newest last_used. Rows with status
     * 1 follow, ordered by name.
     */
    private ArrayList<Product> dataSortByManually(ShoppingList shoppingList) {
        ArrayList<Product> data = new ArrayList<>();
        String id = shoppingList.getId();

        String queryData = "SELECT *, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE status = 0 AND id_shopping_list = '" + id +
                "' AND is_deleted = 0 " +
                "ORDER BY ordinal_number asc, last_used desc";
        ArrayList<Product> uncheckedProduct = mProductDao.findByQuery(queryData);


        queryData = "SELECT *, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE status = 1 AND id_shopping_list = '" + id +
                "' AND is_deleted = 0 " +
                "ORDER BY product.name asc";
        ArrayList<Product> checkedProduct = mProductDao.findByQuery(queryData);

        data.addAll(uncheckedProduct);
        data.addAll(checkedProduct);

        // A non-empty result always ends with an unnamed product that is checked and has a null
        // category, marking the end of the list. An empty result gets no marker.
        if (data.size() > 0) {
            Product itemSeparator = new Product();
            itemSeparator.setCheck(true);
            itemSeparator.setCategory(null);
            data.add(itemSeparator);
        }

        return data;
    }

    /**
     * Same layout as the manual order, but both the status 0 and status 1 groups are ordered by
     * name.
     */
    private ArrayList<Product> dataSortByABC(ShoppingList shoppingList) {
        ArrayList<Product> data = new ArrayList<>();
        String id = shoppingList.getId();
        String queryData = "SELECT *, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE status = 0 AND id_shopping_list = '" + id +
                "' AND is_deleted = 0 " +
                "ORDER BY name asc";
        ArrayList<Product> uncheckedProduct = mProductDao.findByQuery(queryData);

        queryData = "SELECT *, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE status = 1 AND id_shopping_list = '" + id +
                "' AND is_deleted = 0 " +
                "ORDER BY name asc";
        ArrayList<Product> checkedProduct = mProductDao.findByQuery(queryData);

        data.addAll(uncheckedProduct);
        data.addAll(checkedProduct);

        if (data.size() > 0) {
            Product itemSeparator = new Product();
            itemSeparator.setCheck(true);
            itemSeparator.setCategory(null);
            data.add(itemSeparator);
        }

        return data;
    }

    /**
     * Builds one list from three queries. Status 0 rows in the default category come first, newest
     * last_used first. Next come status 0 rows joined to their category, ordered by category
     * ordinal, newer category, then product name. Last come status 1 rows, most recently updated
     * first.
     */
    private ArrayList<Product> dataSortByCategory(ShoppingList shoppingList) {
        ArrayList<Product> datafinal = new ArrayList<>();
        ArrayList<Product> data = new ArrayList<>();

        String id = shoppingList.getId();
        // Starting from the default id means the default-category group at the top gets no header.
        // A header appears only when the category id changes.
        String idCategoryCurrent = "ID_DEFAULT_CATEGORY";
        String strQuery = "SELECT product.*, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE product.status = 0 AND product.id_shopping_list = '" + id + "' AND product.id_category = 'ID_DEFAULT_CATEGORY' " +
                "AND product.is_deleted = 0 ORDER BY product.last_used desc";
        ArrayList<Product> productDefaultCategory = mProductDao.findByQuery(strQuery);

        // The inner join keeps only products whose category row exists, so default-category
        // products appear here only if a category row carries that id.
        strQuery = "SELECT product.*," +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product INNER JOIN category ON category.id = product.id_category " +
                "WHERE product.id_shopping_list = '" + id + "'  AND product.status = 0 AND product.is_deleted = 0 " +
                "ORDER BY category.ordinal_number ASC,category.created DESC, product.name ASC";
        ArrayList<Product> uncheckedproduct = mProductDao.findByQuery(strQuery);

        strQuery = "SELECT product.*, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product " +
                "WHERE product.status = 1 AND product.id_shopping_list = '" + id + "' AND product.is_deleted = 0 ORDER BY product.updated desc";
        ArrayList<Product> checkedproduct = mProductDao.findByQuery(strQuery);


        data.addAll(productDefaultCategory);
        data.addAll(uncheckedproduct);
        data.addAll(checkedproduct);

        // A header is added before each run of a new category id among items that have a category
        // and for which isUnCheck holds. The header holds only the category id. Example: default
        // A, default B, fruit C, fruit D, dairy E gives A, B, [fruit], C, D, [dairy], E.
        for (Product item : data) {
            if (item.getCategory() != null && item.isUnCheck()) {
                if (!item.getCategory().getId().equals(idCategoryCurrent)) {
                    Product itemSeparator = new Product();
                    Category category = new Category();
                    category.setId(item.getCategory().getId());
                    itemSeparator.setCategory(category);
                    datafinal.add(itemSeparator);
                    idCategoryCurrent = item.getCategory().getId();
                }
            }
            datafinal.add(item);
        }

        // Same end marker as in the other two orders, added only when something was listed.
        if (datafinal.size() > 0) {
            Product itemSeparator = new Product();
            itemSeparator.setCheck(true);
            itemSeparator.setCategory(null);
            datafinal.add(itemSeparator);
        }

        return datafinal;
    }

    public Product getProductByName(String idShoppingList, String nameProduct) {
        return mProductDao.findByName(idShoppingList, nameProduct);
    }

    /**
     * Unlike the WithImage variant below, this query has no image column, so the returned products
     * carry no bytes.
     */
    public ArrayList<Product> getProductByCategory(String idShoppingList, String idCategory) {
        String strQuery = "SELECT * FROM product WHERE id_category = '" + idCategory + "' AND id_shopping_list = '" + idShoppingList + "' AND is_deleted = 0 ORDER BY name";
        return mProductDao.findByQuery(strQuery);
    }

    public ArrayList<Product> getProductByCategoryWithImage(String idShoppingList, String idCategory) {
        String strQuery = "SELECT *, " +
                "IFNULL((SELECT data FROM product_image WHERE product_image.product_id = product.id AND product_image.is_deleted = 0), NULL) as image " +
                "FROM product WHERE id_category = '" + idCategory + "' AND id_shopping_list = '" + idShoppingList + "' AND is_deleted = 0 ORDER BY name";
        return mProductDao.findByQuery(strQuery);
    }

    public int countByCatgory(String idShoppingList, String idCategory) {
        return mProductDao.countByCategory(idShoppingList, idCategory);
    }

    /**
     * "0.#" keeps at most one decimal, so 2.5 gives "2.5" and 3.0 gives "3". With a unit, a
     * quantity that formats as "0" or "1" shows as "(1 kg)"; 0.04 formats as "0" and takes this
     * branch. With no unit, those values fall through to return null. Other quantities show as
     * "(2.5 kg)" or "(2.5)".
     */
    public String getTxtQtyUnit(Product product) {
        try {
            DecimalFormat decimalFormat = new DecimalFormat("0.#");
            String quantity = decimalFormat.format(product.getQuantity());
            if (!TextUtils.isEmpty(product.getUnit())) {
                if (TextUtils.equals(quantity, "0") || TextUtils.equals(quantity, "1")) {
                    return "(1 " + product.getUnit() + ")";
                } else {
                    return "(" + quantity + " " + product.getUnit() +
                            ")";
                }

            } else {
                if (TextUtils.equals(quantity, "0") || TextUtils.equals(quantity, "1")) {
                } else {
                    return "(" + quantity + ")";
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "[getTxtQtyUnit]: " + ex.getMessage());
        }
        return null;
    }

    /**
     * The name is trimmed and its newlines become spaces, then the quantity and unit suffix is
     * added by the same rules as getTxtQtyUnit. The name stays bare when there is no unit and the
     * quantity formats as 0 or 1. Example: Milk with quantity 2 and unit l gives "Milk (2 l)".
     */
    public String getContentProduct(Product product) {
        String contentProduct = product.getName().trim().replace("\n", " ");
        try {
            DecimalFormat decimalFormat = new DecimalFormat("0.#");
            String quantity = decimalFormat.format(product.getQuantity());
            if (TextUtils.isEmpty(product.getUnit())) {
                if (TextUtils.equals(quantity, "0") || TextUtils.equals(quantity, "1")) {
                } else {
                    contentProduct += " (" + quantity + ")";
                }
            } else {
                if (TextUtils.equals(quantity, "0") || TextUtils.equals(quantity, "1")) {
                    contentProduct += " (1 " + product.getUnit() + ")";
                } else {
                    contentProduct += " (" + quantity + " " +
                            product.getUnit() +
                            ")";
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "[getProductContent]: " + ex.getMessage());
        }
        return contentProduct;
    }

    /**
     * Uses the total price rather than the unit price. The result is the currency symbol and the
     * formatted price, then the note after " - ", or the note alone when the price is 0. Any
     * exception yields an empty string.
     */
    public String getDesProductForShopping(Product product) {
        String des = "";
        try {
            if (product.getPrice() != 0) {
                des = UserUtils.getCurrencySymbol(mContext) + AppUtils.doubleToStringFormat(product.getPrice());
            }
            if (!TextUtils.isEmpty(product.getNote())) {
                if (TextUtils.isEmpty(des)) {
                    des += product.getNote();
                } else {
                    des += " - " + product.getNote();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "[getProductDescription]: " + ex.getMessage());
            des = "";
        }
        return des;
    }

    /**
     * Like the shopping description, but shows the unit price with "/unit" when a unit is set.
     * Example: unit price 1.5, unit kg, note ripe gives the symbol, the AppUtils formatting of
     * 1.5, "/kg - ripe".
     */
    public String getDesProduct(Product product) {
        String des = "";
        try {
            if (product.getUnitPrice() != 0) {
                if (TextUtils.isEmpty(product.getUnit())) {
                    des = UserUtils.getCurrencySymbol(mContext) + AppUtils.doubleToStringFormat(product.getUnitPrice());
                } else {
                    des = UserUtils.getCurrencySymbol(mContext) + AppUtils.doubleToStringFormat(product.getUnitPrice()) + "/" + product.getUnit();
                }
            }
            if (!TextUtils.isEmpty(product.getNote())) {
                if (TextUtils.isEmpty(des)) {
                    des += product.getNote();
                } else {
                    des += " - " + product.getNote();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "[getProductDescription]: " + ex.getMessage());
            des = "";
        }
        return des;
    }

    /**
     * Checks by name within one list, using the DAO's count for that name.
     */
    public boolean isExistProduct(String idShopingList, String name) {
        return mProductDao.countByName(idShopingList, name) != 0;
    }

    /**
     * Splits the shared text into lines. Blank lines are skipped, and a line equal to
     * AppUtils.TEXT_SEPARATOR ends parsing and returns what was read so far. A line starting with
     * "+" becomes an item under the current category. Any other line starts a new category and
     * adds a separator carrying only that name. Example: "Fruit", "+Apple" gives [separator Fruit,
     * Apple].
     */
    public ArrayList<Product> readDataShareViaText(Intent intent) {
        CategoryHelper categoryHelper = new CategoryHelper(mContext);

        ArrayList<Product> data = new ArrayList<>();
        String valShare = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(valShare)) {
            return data;
        }
        String[] lineSplit = valShare.split("\n");
        // Items that come before any heading line belong to the default category.
        Category category = CategoryHelper.getCategoryDefault();
        for (int i = 0; i < lineSplit.length; i++) {
            try {
                String txtSplit = lineSplit[i].trim();
                if (TextUtils.isEmpty(txtSplit)) {
                    continue;
                } else if (txtSplit.equals(AppUtils.TEXT_SEPARATOR)) {
                    return data;
                } else if (txtSplit.startsWith("+")) {
                    Product item = new Product();

                    item.setId(generateId());
                    Map map = readLineItemTextShare(txtSplit);
                    String name = map.get("name").toString();
                    // Any "+" left is dropped and each "-" becomes a space, so "Semi-skimmed" is
                    // stored as "Semi skimmed".
                    name = name.replace("+", "").replace("-", " ");
                    item.setName(name.trim());

                    // The map holds strings on success and Integer defaults on failure; toString
                    // covers both before parsing. A line that still fails is logged and skipped.
                    item.setUnitPrice(Double.valueOf(map.get("unitPrice").toString()));
                    item.setUnit(map.get("unit").toString());
                    item.setQuantity(Double.valueOf(map.get("quantity").toString()));
                    item.setNote(map.get("note").toString());
                    item.setCategory(category);
                    data.add(item);

                } else {
                    Product item = new Product();
                    category = new Category();
                    category.setName(txtSplit);
                    item.setCategory(category);
                    data.add(item);
                }
            } catch (Exception ex) {
                Log.e("Error", "text_share_to_list" + ex.getMessage());
            }
        }
        return data;
    }

    /**
     * Reads the "items" array after sortJSONArray orders it by category_ordinal. Each element
     * needs name, quantity, unit, unit_price, note, image, category and category_ordinal. If any
     * is missing, getX throws and that one item is skipped. Quantity is read as an int, and the
     * image string is turned into bytes by AppUtils.
     */
    public ArrayList<Product> readItemsDataSent(JSONObject jsonObjectData) {
        ArrayList<Product> dataItems = new ArrayList<>();
        try {
            JSONArray jsonArrayListItem = jsonObjectData.getJSONArray("items");

            jsonArrayListItem = sortJSONArray(jsonArrayListItem, "category_ordinal");
            Product item;
            JSONObject jsonObjectItem;
            String nameCategory = "";


            for (int j = 0; j < jsonArrayListItem.length(); j++) {
                try {
                    jsonObjectItem = jsonArrayListItem.getJSONObject(j);

                    item = new Product();
                    item.setName(jsonObjectItem.getString("name"));
                    item.setQuantity(jsonObjectItem.getInt("quantity"));
                    item.setUnit(jsonObjectItem.getString("unit"));
                    item.setUnitPrice(jsonObjectItem.getDouble("unit_price"));
                    item.setNote(jsonObjectItem.getString("note"));
                    item.setImage(AppUtils.convertStringToBytes(jsonObjectItem.getString("image")));

                    Category category = new Category();
                    category.setName(jsonObjectItem.getString("category"));
                    category.setOrdinal(jsonObjectItem.getInt("category_ordinal"));

                    item.setCategory(category);
                    // nameCategory starts empty, so the first item gets a separator unless its
                    // category name is empty. After that, a separator is added whenever the name
                    // differs from the previous item's.
                    if (item.getCategory().getName().equals(nameCategory)) {
                        dataItems.add(item);
                    } else {
                        Product itemSeparator = new Product();
                        itemSeparator.setCategory(item.getCategory());
                        dataItems.add(itemSeparator);
                        dataItems.add(item);
                        nameCategory = itemSeparator.getCategory().getName();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataItems;

    }

    /**
     * Strips AppConfig.URL_SHARE_DATA from the link, decompresses the rest and parses it as a JSON
     * array. Entries with "category" add a separator and become the current category. Entries with
     * "name" become items with a fresh id. Entries with neither are ignored. On any failure, such
     * as a missing URI or bad data, the error is logged and the items read so far are returned.
     */
    public ArrayList<Product> readDataOpenLink(Intent intent) {
        CategoryHelper categoryHelper = new CategoryHelper(mContext);
        JSONArray jsonArray;
        ArrayList<Product> dataProduct = new ArrayList<>();
        try {
            Uri data = intent.getData();

            String dataCompress = data.toString();
            dataCompress = dataCompress.replace(AppConfig.URL_SHARE_DATA, "");

            String dataDecompress = AppUtils.decompress(dataCompress);
            jsonArray = new JSONArray(dataDecompress);
            Category category = CategoryHelper.getCategoryDefault();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Catagory
                if (jsonObject.has("category")) {
                    Product itemSeparator = new Product();
                    category = new Category();
                    category.setName(jsonObject.getString("category"));
                    itemSeparator.setCategory(category);
                    dataProduct.add(itemSeparator);
                    continue;
                }
                // Item
                if (jsonObject.has("name")) {
                    Product itemProduct = new Product();
                    itemProduct.setId(generateId());
                    itemProduct.setName(jsonObject.getString("name"));

                    if (jsonObject.has("quantity")) {
                        itemProduct.setQuantity(jsonObject.getDouble("quantity"));
                    }

                    if (jsonObject.has("unit")) {
                        itemProduct.setUnit(jsonObject.getString("unit"));
                    }

                    // The link's "price" is stored as the unit price; quantity, unit and note are
                    // set only when present.
                    if (jsonObject.has("price")) {
                        itemProduct.setUnitPrice(jsonObject.getDouble("price"));
                    }

                    if (jsonObject.has("note")) {
                        itemProduct.setNote(jsonObject.getString("note"));
                    }
                    itemProduct.setCategory(category);

                    dataProduct.add(itemProduct);
                }
            }
            Log.d(TAG, "ouput: " + dataDecompress);
            return dataProduct;
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "readDataOpenLink", e.getMessage()));
        }
        return dataProduct;
    }

    /**
     * Parses one "+" line of shared text into name, unit, quantity, unitPrice and note, which the
     * caller reads back by those keys. Defaults are quantity 1, price 0 and empty strings.
     */
    private Map readLineItemTextShare(String item) {
        double quantity = 1;
        double price = 0;
        String unit = "";
        String note = "", type = "", name = "";
        String priceToken = "";
        Map map = new HashMap();
        try {
            // The text between the last "(" and the last ")" supplies the quantity, through
            // regexDouble, and the unit, through regexString. For example, "(3 kg)" gives the text
            // "3 kg".
            if (item.contains("(") && item.contains(")")) {
                type = item.substring(item.lastIndexOf("(") + 1, item.lastIndexOf(")"));
                type = type.trim();
                if (!TextUtils.isEmpty(type)) {
                    quantity = regexDouble(type);
                    unit = regexString(type);
                }
                Log.d("AAA", type + " ," +
                        "quanity: " +
                        quantity + " ," +
                        "unit: " + unit);

            }
            // The text between the last "[" and the last "]" becomes the trimmed note.
            if (item.contains("[") && item.contains("]")) {
                note = item.substring(item.lastIndexOf("[") + 1, item.lastIndexOf("]"));
                note = note.trim();
            }

            // First word carrying the currency symbol is the price
            for (String priceStr : item.split(" ")) {
                // The symbol is removed and the remaining text is parsed by
                // AppUtils.stringToDoubleFormat. With "$" as the symbol, the word "$6" gives a
                // price of 6.
                if (priceStr.contains(UserUtils.getCurrencySymbol(mContext))) {
                    priceToken = priceStr;
                    priceStr = priceStr.replace(UserUtils.getCurrencySymbol(mContext), "");
                    price = AppUtils.stringToDoubleFormat(priceStr);
                    break;
                }
            }

            // The end of the name depends on what was found. If a quantity other than 1 was found,
            // the name stops at the first "(". Otherwise it stops at the price word, else at
            // "[note]", else it runs to the end of the line. Index 1 skips the leading "+".
            if (quantity != 1) {
                name = item.substring(1, item.indexOf("("));
            } else if (!priceToken.equals("")) {
                name = item.substring(1, item.indexOf(priceToken));
            } else if (!note.equals("")) {
                name = item.substring(1, item.indexOf("[" + note + "]"));
            } else {
                name = item.substring(1);
            }

            name = name.replace("  ", " ").replace("+", "");
            map.put("name", name);
            map.put("unit", unit);
            map.put("quantity", String.valueOf(quantity));
            // The price is treated as a line total, so it is divided by the quantity. For example,
            // "+Apples (3 kg) $6", with 3 read from "3 kg", gives a unit price of 2. A parsed
            // quantity of 0 makes this Infinity, or NaN when the price is 0.
            price = price / quantity;
            map.put("unitPrice", price);
            map.put("note", note);


            return map;
        } catch (Exception ex) {
            // On any parsing error, the whole line, "+" included, becomes the name and the
            // defaults are stored as Integers, which the caller parses through toString.
            map.put("name", item);
            map.put("unit", "");
            map.put("quantity", 1);
            map.put("unitPrice", 0);
            map.put("note", "");
            Log.e(TAG, "parser_line_item: " + ex.getMessage());
        }
        return map;
    }

    /**
     * Soft-deletes every live product of the list one by one through update, so each row becomes
     * dirty. Image rows are left unchanged.
     */
    public void deleteAllProductOfList(ShoppingList shoppingList) {
        ArrayList<Product> arrayList = getProductByList(shoppingList);
        for (Product product : arrayList) {
            product.setDeleted(true);
            update(product);
        }
    }

    private ArrayList<Product> getProductByList(ShoppingList shoppingList) {
        String strQuery = "SELECT * FROM product WHERE id_shopping_list = '" + shoppingList.getId() + "' AND is_deleted = 0";
        return mProductDao.findByQuery(strQuery);
    }

    /**
     * Returns the stored unit names, sorted. On the first call, while the saved flag is still
     * false, the units in R.array.ingredient_unit are added to both the returned list and the
     * stored set and the flag is set. That way the defaults are seeded only once, and defaults
     * deleted later stay deleted.
     */
    public static ArrayList<String> getAllUnit(Context context) {
        PrefManager prefManager = new PrefManager(context);
        Set<String> units = prefManager.getStringSet("product_unit", new HashSet<>());
        ArrayList<String> data = new ArrayList<>(units);
        boolean isUnitWrittenToDB = prefManager.getBoolean("product_unit_save_db", false);
        if (!isUnitWrittenToDB) {
            String[] dataDefault = context.getResources().getStringArray(R.array.ingredient_unit);
            ArrayList<String> list = new ArrayList<>(Arrays.asList(dataDefault));
            data.addAll(list);
            units.addAll(list);
            prefManager.putStringSet("product_unit", units);
            prefManager.putBoolean("product_unit_save_db", true);
        }
        Collections.sort(data);
        return data;
    }

    /**
     * Does nothing when the unit is already in the list. Otherwise it writes the list plus the new
     * unit as the whole stored set and leaves the caller's list unchanged.
     */
    public static void addUnitProduct(String unit, ArrayList<String> list, Context context) {
        if (!list.contains(unit)) {
            Set<String> unitSet = new HashSet<>();
            unitSet.add(unit);
            unitSet.addAll(list);
            PrefManager prefManager = new PrefManager(context);
            prefManager.putStringSet("product_unit",
                    unitSet);
        }
    }

    /**
     * Reloads through getAllUnit, which can seed the defaults first. It then removes one entry and
     * overwrites the stored set with what remains.
     */
    public static void deleteUnitProduct(String unit, Context context) {
        ArrayList<String> list = getAllUnit(context);
        if (list.contains(unit)) {
            list.remove(unit);
            Set<String> unitSet = new HashSet<>(list);
            PrefManager prefManager = new PrefManager(context);
            prefManager.putStringSet("product_unit",
                    unitSet);
        }
    }

    /**
     * Copies items into another list and changes the given objects in place. Items without a name,
     * such as separators, are skipped. A non-default category is found by id and then mapped to
     * the target list's category of the same name, which is created if missing.
     */
    public void copyItems(ShoppingList shoppingList, ArrayList<Product> dataItems) {
        CategoryHelper categoryHelper = new CategoryHelper(mContext);
        for (Product item : dataItems) {
            if (TextUtils.isEmpty(item.getName())) {
                continue;
            }
            item.setShoppingList(shoppingList);

            String idCategory = item.getCategory().getId();
            if (!TextUtils.equals(idCategory, "ID_DEFAULT_CATEGORY")) {
                Category category = categoryHelper.getByID(idCategory);
                if (categoryHelper.isExistCategory(category.getName(), shoppingList)) {
                    category = categoryHelper.getCategoryByName(category.getName(), shoppingList);
                } else {
                    category = categoryHelper.create(category.getName(), shoppingList);
                }
                item.setCategory(category);
            }
            // On a name match, the incoming item takes the stored id and replaces the stored row
            // through update. A new item starts with one use, current timestamps and a fresh id.
            if (isExistProduct(shoppingList.getId(), item.getName())) {
                Product productOld = mProductDao.findByName(shoppingList.getId(), item.getName());
                item.setId(productOld.getId());
                update(item);
            } else {
                item.setNumberOfUses(1);
                item.setCreated(new Date().getTime());
                item.setLastUsed(new Date().getTime());
                item.setUpdated(new Date().getTime());
                item.setId(generateId());
                create(item);
            }
        }
    }

    /**
     * Builds an unsaved, hidden product in the default category with a fresh id. Only the first
     * barcode argument is used, and any extra arguments are ignored.
     */
    public Product getProductInit(String contentProduct, ShoppingList shoppingList, String... barcode) {
        Product product = new Product();
        product.setId(generateId());
        product.setName(contentProduct);
        product.setShoppingList(shoppingList);
        product.setCategory(CategoryHelper.getCategoryDefault());
        product.setHide(true);
        if (barcode.length > 0) {
            product.setBarcode(barcode[0]);
        }
        return product;
    }

    /**
     * If the name exists in the list, a hidden or checked item is brought back unchecked, with
     * last used set to now and its use count raised by one. An item that is already active instead
     * has its quantity raised, for example from 2 to 3. The item is written back as given, so it
     * is expected to be the stored row.
     */
    public Product addItemHistoryToList(Product item, ShoppingList shoppingListSeledted) {
        if (isExistProduct(shoppingListSeledted.getId(), item.getName())) {
            if (item.isHide() || item.isChecked()) {
                item.setUncheck(true);
                item.setLastUsed(new Date().getTime());
                item.setNumberOfUses(item.getNumberOfUses() + 1);
            } else {
                item.setQuantity(item.getQuantity() + 1);
            }
            update(item);
        } else {
            // Items not yet in the list start at quantity 1, unchecked, and are created with
            // whatever id they already carry.
            item.setQuantity(1);
            item.setUncheck(true);
            create(item);
        }

        return item;
    }

    /**
     * The catalog category is turned into the target list's own category by processCatagoryShare
     * before the item is saved.
     */
    public Product addItemCatalogToList(Product item, ShoppingList shoppingList) {
        CatalogHelper catalogHelper = new CatalogHelper(mContext);
        CategoryHelper categoryHelper = new CategoryHelper(mContext);
        Category category = categoryHelper.processCatagoryShare(catalogHelper.getCategoryByID(item.getCategory().getId()), shoppingList);

        item.setShoppingList(shoppingList);
        item.setCategory(category);
        item.setUncheck(true);
        item.setExchange(false);

        // On a name match, the stored id, last used time, use count and ordinal are kept, while
        // all other fields come from the catalog item.
        if (isExistProduct(shoppingList.getId(), item.getName())) {
            Product product = mProductDao.findByName(shoppingList.getId(), item.getName());
            item.setId(product.getId());
            item.setLastUsed(product.getLastUsed());
            item.setNumberOfUses(product.getNumberOfUses());
            item.setOrdinal(product.getOrdinal());
            update(item);
        } else {
            item.setCreated(new Date().getTime());
            item.setId(generateId());
            create(item);
        }
        return item;
    }

    public ArrayList<Product> getRecordDirty() {
        return mProductDao.findRecordDirty();
    }

    public int countById(String productID) {
        return mProductDao.countByID(productID);
    }

    /**
     * Sorts incoming images by whether a row already exists for the product id, then writes each
     * group in one DAO transaction. The dirty and deleted flags are stored exactly as given.
     */
    public void updateImages(ArrayList<ProductImage> productImages) {
        ArrayList<ProductImage> dataInsert = new ArrayList<>();
        ArrayList<ProductImage> dataUpdate = new ArrayList<>();

        for (ProductImage productImage : productImages) {
            if (mProductImageDao.countByID(productImage.getProductId()) == 0) {
                dataInsert.add(productImage);
            } else {
                dataUpdate.add(productImage);
            }
        }

        if (dataInsert.size() > 0) {
            mProductImageDao.insertImgWithTransaction(dataInsert);
        }

        if (dataUpdate.size() > 0) {
            mProductImageDao.updateImgWithTransaction(dataUpdate);
        }

    }

    public ArrayList<ProductImage> getImageDirty() {
        return mProductImageDao.findRecordDirty();
    }

    /**
     * A new image row is marked dirty and not deleted, with the current time, and is inserted as a
     * batch of one.
     */
    private void addImage(String productId, byte[] byteArray) {
        ProductImage productImage = new ProductImage();
        productImage.setProductId(productId);
        productImage.setData(byteArray);
        productImage.setUpdated(new Date().getTime());
        productImage.setDeleted(false);
        productImage.setDirty(true);
        ArrayList<ProductImage> data = new ArrayList<>();
        data.add(productImage);
        mProductImageDao.insertImgWithTransaction(data);
    }

    /**
     * A new object is built rather than the stored row being loaded, so any ProductImage fields
     * not set here keep their defaults when the row is overwritten.
     */
    private void updateImage(String productId, byte[] byteArray) {
        ProductImage productImage = new ProductImage();
        productImage.setProductId(productId);
        productImage.setData(byteArray);
        productImage.setUpdated(new Date().getTime());
        productImage.setDeleted(false);
        productImage.setDirty(true);
        ArrayList<ProductImage> data = new ArrayList<>();
        data.add(productImage);
        mProductImageDao.updateImgWithTransaction(data);
    }

    /**
     * Clears the bytes and flags the row deleted and dirty. The image subqueries above filter on
     * is_deleted = 0, so they stop returning it.
     */
    private void markDeletedImage(ProductImage productImage) {
        productImage.setData(null);
        productImage.setUpdated(new Date().getTime());
        productImage.setDeleted(true);
        productImage.setDirty(true);
        ArrayList<ProductImage> data = new ArrayList<>();
        data.add(productImage);
        mProductImageDao.updateImgWithTransaction(data);


    }
}
