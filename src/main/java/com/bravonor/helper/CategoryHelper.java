/*
 * Manages the categories of the user's own shopping lists through CategoryDao and supplies the
 * default category that stands for products without one. Every constructor call overwrites the
 * static mContext, which getCategoryDefault reads to localize the default name and markDeleted
 * uses to build a ProductHelper. Deleting flags the category, renumbers the remaining ones and
 * moves its products to the default. Sharing maps an incoming category onto a same-named one in
 * the destination list or creates it last.
 */
package com.bravonor.helper;

import android.content.Context;
import android.text.TextUtils;

import com.bravonor.R;
import com.bravonor.models.dao.CategoryDao;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;

import java.util.ArrayList;
import java.util.Date;

public class CategoryHelper extends GenericHelper {
    private CategoryDao mCategoryDao;
    /**
     * Shared by all instances: the most recently constructed helper's context wins, and static
     * callers such as CatalogHelper see null until one exists.
     */
    public static Context mContext;

    public CategoryHelper(Context context) {
        super(context);
        mCategoryDao = DatabaseClient.categoryDao;
        mContext = context;
    }

    public Category create(String name, ShoppingList listDest) {
        ArrayList<Category> listCategory = getCategoryOfShoppingList(listDest);
        Category category = new Category();
        category.setId(this.generateId());
        category.setName(name);
        category.setShoppingList(listDest);
        // The current count becomes the ordinal, placing the new category last; with three
        // categories at 0–2 it gets 3.
        category.setOrdinal(listCategory.size());
        this.create(category);
        return category;
    }

    public void create(Category category, boolean... option) {
        if (option.length == 0) {
            category.setDirty(true);
        }
        this.mCategoryDao.create(category);
    }

    public void update(Category category, boolean... option) {
        if (option.length == 0) {
            category.setDirty(true);
            category.setUpdated(new Date().getTime());
        }
        this.mCategoryDao.update(category);
    }

    public void delete(Category category) {
        this.mCategoryDao.delete(category);
    }

    public void markDeleted(Category category, ShoppingList list) {
        ProductHelper productHelper = new ProductHelper(mContext);
        category.setDeleted(true);
        this.update(category);

        // The fetched categories are renumbered by their position in the list, 0 to n-1, and each
        // goes through update, so every one is marked dirty and re-stamped.
        ArrayList<Category> listCategory = this.getCategoryOfShoppingList(list);
        for (Category item : listCategory) {
            item.setOrdinal(listCategory.indexOf(item));
            this.update(item);
        }
        // Products of the removed category are reassigned to the default category object with id
        // ID_DEFAULT_CATEGORY.
        ArrayList<Product> products = productHelper.getProductByCategory(list.getId(), category.getId());
        Category defaultCategory = getCategoryDefault();
        for (Product product : products) {
            product.setCategory(defaultCategory);
            productHelper.update(product);
        }
    }

    public Category getByID(String id) {
        return this.mCategoryDao.findByID(id);
    }

    /**
     * fetch all category by list id
     *
     * @param list list
     * @return list of Category
     */
    public ArrayList<Category> getCategoryOfShoppingList(ShoppingList list) {
        return this.mCategoryDao.findByList(list.getId());
    }

    /**
     * fetch  category by field name
     *
     * @param name name
     * @return bolean
     */
    public boolean isExistCategory(String name, ShoppingList listDest) {
        return this.mCategoryDao.findByNameAndList(listDest.getId(), name).size() != 0;
    }

    /**
     * fetch the first category with the given name in the list
     *
     * @param listDest list
     * @return the category found, or an empty Category
     */
    public Category getCategoryByName(String nameCategory, ShoppingList listDest) {
        // Callers always get a non-null Category; the fallback is a fresh entity with no id set
        // here, so processCatagoryShare tests isExistCategory first.
        ArrayList<Category> list_res = this.mCategoryDao.findByNameAndList(listDest.getId(), nameCategory);
        if (list_res.size() > 0) {
            return list_res.get(0);
        }
        return new Category();
    }

    public static Category getCategoryDefault() {
        // A new object on every call, so a caller may change it, as CatalogHelper does with the
        // product count, without affecting others; the name falls back to fixed English text while
        // mContext is null.
        Category defaultCategory = new Category();
        defaultCategory.setId("ID_DEFAULT_CATEGORY");

        if (mContext == null)
            defaultCategory.setName("Uncategorized");
        else defaultCategory.setName(mContext.getString(R.string.abc_uncategorized));
        return defaultCategory;
    }

    public void deleteAllCategoryOfList(ShoppingList list) {
        // Only the categories are flagged here; products and ordinals are left untouched.
        ArrayList<Category> listCategory = this.getCategoryOfShoppingList(list);
        for (Category category : listCategory) {
            category.setDeleted(true);
            this.update(category);
        }
    }

    public ArrayList<Category> getAllCategory() {
        return this.mCategoryDao.fetchAll();
    }

    public Category processCatagoryShare(Category category, ShoppingList listDest) {
        // The default id is tested first so it maps to the default object rather than to a stored
        // category of the same name; after that a name match in listDest is reused, and only an
        // unknown name creates a category.
        if (TextUtils.equals(category.getId(), "ID_DEFAULT_CATEGORY")) {
            return getCategoryDefault();
        }
        if (this.isExistCategory(category.getName(), listDest)) {
            return this.getCategoryByName(category.getName(), listDest);
        }
        return this.create(category.getName(), listDest);
    }

    public ArrayList<Category> getRecordDirty() {
        return this.mCategoryDao.findRecordDirty();
    }

    public int countById(String categoryId) {
        return this.mCategoryDao.countByID(categoryId);
    }


}
