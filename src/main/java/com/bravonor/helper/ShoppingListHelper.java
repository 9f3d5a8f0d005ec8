/*
 * Creates, edits and queries the user's shopping lists through ShoppingListDao, and merges
 * products shared from another list into a destination list. Writes go through create or update,
 * which flag the list dirty unless an extra option argument is passed; markDeleted carries the
 * deletion on to the list's categories and products through CategoryHelper and ProductHelper.
 * Display and location queries return lists not flagged deleted, by ordinal and then newest first.
 * addItemShareToList resolves each product's category before merging it into a same-named product
 * or adding it.
 */
package com.bravonor.helper;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.bravonor.AppConfig;
import com.bravonor.models.dao.ShoppingListDao;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class ShoppingListHelper extends GenericHelper {
    private ShoppingListDao mShoppingListDao;
    private Context mContext;

    public ShoppingListHelper(Context c) {
        super(c);
        mContext = c;
        mShoppingListDao = DatabaseClient.shoppingListDao;
    }

    public void createList(String name) {
        ShoppingList shoppingList = new ShoppingList();
        // The id is a random UUID, and because create is called without an option the new list is
        // saved with the dirty flag set.
        shoppingList.setId(this.generateId());
        shoppingList.setName(name);
        // The new list starts sorted by category. Ordinal is left at the entity's default.
        shoppingList.setTypeSort(VALUE_SORT_BY_CATEGORY);
        this.create(shoppingList);
    }

    public void create(ShoppingList shoppingList, boolean... option) {
        if (option.length == 0) {
            shoppingList.setDirty(true);
        }
        mShoppingListDao.create(shoppingList);
    }

    public void update(ShoppingList shoppingList, boolean... option) {
        if (option.length == 0) {
            shoppingList.setDirty(true);
            shoppingList.setUpdated(new Date().getTime());
        }
        mShoppingListDao.update(shoppingList);
    }

    public void delete(ShoppingList shoppingList) {
        mShoppingListDao.delete(shoppingList);
    }

    public void markDeleted(ShoppingList shoppingList) {
        // The list is flagged and saved first, then its categories are flagged through
        // CategoryHelper and its products handled through ProductHelper.
        shoppingList.setDeleted(true);
        this.update(shoppingList);
        CategoryHelper categoryHelper = new CategoryHelper(mContext);
        categoryHelper.deleteAllCategoryOfList(shoppingList);
        ProductHelper productHelper = new ProductHelper(mContext);
        productHelper.deleteAllProductOfList(shoppingList);
    }

    public ArrayList<ShoppingList> getDataForDisplay() {
        // Lists with equal ordinal_number are ordered newest created first.
        String query = "SELECT * FROM shopping_list WHERE is_deleted = 0 ORDER BY ordinal_number " +
                "asc,created desc";
        return mShoppingListDao.findByQuery(query);
    }

    public boolean isListNameFree(String name) {
        // The name goes through AppUtils.escape before it is placed inside the quoted literal; the
        // result is true when no list that is not deleted uses the name.
        String query = String.format("SELECT * FROM shopping_list WHERE name = '%s' AND " +
                "is_deleted = 0", AppUtils.escape(name));

        ArrayList<ShoppingList> list_res = mShoppingListDao.findByQuery(query);
        return list_res.size() == 0;
    }

    public ShoppingList getByName(String name) {
        // The name is escaped before the DAO lookup; the first match is returned, or null when
        // there is none, so callers must check for null.
        String nameEscape = AppUtils.escape(name);
        ArrayList<ShoppingList> list_res = mShoppingListDao.findByName(nameEscape);
        if (list_res.size() == 0) {
            return null;
        }
        return list_res.get(0);
    }

    public ArrayList<ShoppingList> getRecordDirty() {
        return this.mShoppingListDao.findRecordDirty();
    }

    public int countById(String shoppingListId) {
        return this.mShoppingListDao.countByID(shoppingListId);
    }

    public ArrayList<ShoppingList> getAllList() {
        return this.mShoppingListDao.fetchAll();
    }

    public int getNumberItems(ShoppingList shoppingList) {
        // Counts go straight to the product DAO on DatabaseClient rather than through
        // ProductHelper.
        return DatabaseClient.productDao.countByList(shoppingList.getId());
    }

    public int getNumberItemsUncheck(ShoppingList shoppingList) {
        return DatabaseClient.productDao.countUncheckByList(shoppingList.getId());
    }

    public ShoppingList getByID(String id) {
        return this.mShoppingListDao.findByID(id);
    }

    public ArrayList<ShoppingList> getListMatchingLocation(double latitude, double longitude) {
        ArrayList<ShoppingList> resultList = new ArrayList<>();
        String query = "SELECT * FROM shopping_list WHERE is_deleted = 0 ORDER BY ordinal_number " +
                "asc,created desc";
        ArrayList<ShoppingList> list = mShoppingListDao.findByQuery(query);
        for (ShoppingList item : list) {
            // A list with both coordinates at 0, or with no address, has no usable location and is
            // always kept; any other is kept only if its distance from the given point, in metres
            // from Location.distanceBetween, is at most AppConfig.CATALOG_MAX_DISTANCE_STORE. The
            // query order is kept.
            if ((item.getLatitude() == 0 && item.getLongitude() == 0) || TextUtils.isEmpty(item.getAddress())) {
                resultList.add(item);
            } else {
                float[] results = new float[1];
                Location.distanceBetween(item.getLatitude(), item.getLongitude(),
                        latitude, longitude, results);
                if (results[0] <= AppConfig.CATALOG_MAX_DISTANCE_STORE) {
                    resultList.add(item);
                }
            }
        }
        return resultList;
    }

    public void addItemShareToList(
            ShoppingList destinator,
            ShoppingList listSrc,
            ArrayList<Product> data) {
        ProductHelper productHelper = new ProductHelper(mContext);
        CategoryHelper categoryHelper = new CategoryHelper(mContext);
        Category category;
        // With a source list, its address and coordinates are copied onto the destination and
        // saved, so the destination then takes part in getListMatchingLocation with the source's
        // location.
        if (listSrc != null) {
            destinator.setAddress(listSrc.getAddress());
            destinator.setLongitude(listSrc.getLongitude());
            destinator.setLatitude(listSrc.getLatitude());
            this.update(destinator);
        }
        for (Product item : data) {
            String nameCategory = item.getCategory().getName();
            // A product keeps a named category only when the name is non-empty and the ordinal is
            // not -1; that name is matched in the destination or created there last, and all other
            // products get the default category.
            if (!TextUtils.isEmpty(nameCategory) && item.getCategory().getOrdinal() != -1) {
                if (categoryHelper.isExistCategory(nameCategory, destinator)) {
                    category = categoryHelper.getCategoryByName(nameCategory, destinator);
                } else {
                    category = categoryHelper.create(nameCategory, destinator);
                }
            } else category = CategoryHelper.getCategoryDefault();

            if (productHelper.isExistProduct(destinator.getId(), item.getName())) {
                Product productExist = productHelper.getProductByName(destinator.getId(), item.getName());
                // 0 and 1 count as not set: an incoming quantity of 3 replaces an existing 5,
                // while an incoming 1 leaves the 5; unit price follows the same rule, and unit and
                // note are copied only when non-empty.
                if (item.getQuantity() != 0 && item.getQuantity() != 1) {
                    productExist.setQuantity(item.getQuantity());
                }
                if (!TextUtils.isEmpty(item.getUnit())) {
                    productExist.setUnit(item.getUnit());
                }
                if (item.getUnitPrice().doubleValue() != 0 && item.getUnitPrice().doubleValue() != 1) {
                    productExist.setUnitPrice(item.getUnitPrice());
                }
                if (!TextUtils.isEmpty(item.getNote())) {
                    productExist.setNote(item.getNote());
                }
                // A merged product is always unchecked again and moved to the resolved category,
                // even when no other field changed.
                productExist.setUncheck(true);
                productExist.setCategory(category);
                productHelper.update(productExist);
            } else {
                // The caller's Product object itself gets a new id and the destination list, and
                // is saved as the new row.
                item.setId(this.generateId());
                item.setCategory(category);
                item.setUncheck(true);
                item.setShoppingList(destinator);
                productHelper.create(item);
            }
        }
    }

}
