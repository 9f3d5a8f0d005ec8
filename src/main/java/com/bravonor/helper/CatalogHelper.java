/*
 * Reads and writes data that other users shared into a local shopping list: the catalog exchange
 * rows linking an author and source list to a destination list, plus the categories, products and
 * product images of those source lists. Each method forwards to one of three DAOs copied from
 * DatabaseClient at construction. Read paths start from the destination list, find the exchanged
 * source lists, then load categories and products by source list id. Write methods taking
 * boolean... option flag the record dirty only when no option is passed.
 */
package com.bravonor.helper;

import android.content.Context;
import android.text.TextUtils;

import com.bravonor.models.dao.CatalogExchangeDao;
import com.bravonor.models.dao.CategoryExchangeDao;
import com.bravonor.models.dao.ProductExchangeDao;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ProductImage;
import com.bravonor.models.entity.ShoppingList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogHelper extends GenericHelper {
    private CatalogExchangeDao mCatalogExchangeDao;
    private CategoryExchangeDao mCategoryExDao;
    private ProductExchangeDao mProductExDao;

    public CatalogHelper(Context context) {
        super(context);
        // The DAOs are read from static fields once, here, so a helper built before DatabaseClient
        // assigns them keeps nulls.
        mCatalogExchangeDao = DatabaseClient.catalogExchangeDao;
        mCategoryExDao = DatabaseClient.categoryExchangeDao;
        mProductExDao = DatabaseClient.productExchangeDao;
    }

    public void create(CatalogExchange catalog) {
        this.mCatalogExchangeDao.create(catalog);
    }

    public void update(CatalogExchange catalog, boolean... option) {
        // Only whether an argument is passed matters, not its value: update(c) sets dirty and
        // stamps the current time, while update(c, false) or update(c, true) writes the entity as
        // it is.
        if (option.length == 0) {
            catalog.setDirty(true);
            catalog.setUpdated(new Date().getTime());
        }
        this.mCatalogExchangeDao.update(catalog);
    }

    public void delete(CatalogExchange catalog) {
        this.mCatalogExchangeDao.delete(catalog);
    }

    /**
     * lấy tất dữ liệu catalog của user theo email nhiều người dùng
     *
     * @param listDest danh sanh muc
     * @return products grouped by author
     */
    public Map<String, ArrayList<Product>> getDataForSearchSuggest(ShoppingList listDest) {
        // Maps each author who shared into listDest to the products of every source list that
        // author shared there; an author sharing L1 with 2 products and L2 with none gets 2
        // products, and an author whose lists are all empty gets no entry.
        Map<String, ArrayList<Product>> listProduct = new HashMap<>();
        List<String> result = this.mCatalogExchangeDao.getUserExchangedByList(listDest.getId());
        for (String author : result) {
            ArrayList<Product> productResluts = new ArrayList<>();
            List<String> listIds = this.mCatalogExchangeDao.findListSrcByAuthorAndListDest(author, listDest.getId());
            for (String listSrcId : listIds) {
                ArrayList<Product> productList = this.mProductExDao.findByList(listSrcId);
                if (productList.size() != 0) {
                    productResluts.addAll(productList);
                }
            }
            if (productResluts.size() != 0)
                listProduct.put(author, productResluts);
        }
        return listProduct;
    }

    /**
     * lấy tất dữ liệu catalog của user
     *
     * @param listDest danh sanh muc
     * @return list of CatalogExchange
     */
    public ArrayList<CatalogExchange> getCatalogExchanged(ShoppingList listDest) {
        return this.mCatalogExchangeDao.findCatalogByListDest(listDest.getId());
    }

    public void unshare(CatalogExchange catalogExchange) {
        // Unsharing keeps the row, flagged deleted and not accepted; update is called without an
        // option, so the row is also marked dirty with a fresh timestamp.
        catalogExchange.setDeleted(true);
        catalogExchange.setAccepted(false);
        this.update(catalogExchange);
    }

    public String getAuthorNameByEmail(String userEmail) {
        return this.mCatalogExchangeDao.findAuthorNameByEmail(userEmail);
    }

    public ArrayList<CatalogExchange> getRecordDirty() {
        return this.mCatalogExchangeDao.findRecordDirty();
    }

    public int countCatalogByID(String catalogID, String listSrcId, String listDestId) {
        return this.mCatalogExchangeDao.countByID(catalogID, listSrcId, listDestId);
    }

    public int getNumCatalog() {
        return this.mCatalogExchangeDao.count();
    }

    public int getNumItems(String mListSrcId) {
        return this.mCatalogExchangeDao.countItemByListSrc(mListSrcId);
    }

    public void createCategory(Category category, boolean... option) {
        // Unlike update, create only sets the dirty flag and leaves the updated timestamp as the
        // entity holds it.
        if (option.length == 0) {
            category.setDirty(true);
        }
        this.mCategoryExDao.create(category);
    }

    public void updateCategory(Category category, boolean... option) {
        if (option.length == 0) {
            category.setDirty(true);
            category.setUpdated(new Date().getTime());
        }
        this.mCategoryExDao.update(category);
    }

    public void deleteCategory(Category category) {
        this.mCategoryExDao.delete(category);
    }

    /**
     *
     * @param catalog catalog
     * @return category exchange vs default category
     */
    public ArrayList<Category> getCategoryByCatalog(CatalogExchange catalog) {
        // Categories come from the source list, not the destination. Products filed under
        // ID_DEFAULT_CATEGORY have no category of their own here, so when there are any, a default
        // category carrying their count is put first: 4 such products give [Default(4), stored
        // categories…], while 0 leaves the DAO result unchanged.
        ArrayList<Category> list = this.mCategoryExDao.findByListSrc(catalog.getListSrcId());
        int num = this.mProductExDao.countByCategory(catalog.getListSrcId(), "ID_DEFAULT_CATEGORY");
        if (num > 0) {
            Category defaultCategory = CategoryHelper.getCategoryDefault();
            defaultCategory.setNumberProducts(num);
            list.add(0, defaultCategory);
        }
        return list;
    }

    public Category getCategoryByID(String id) {
        // The default id never goes to the DAO; it is answered with a new default object, whose
        // name depends on whether a CategoryHelper has supplied a context.
        if (TextUtils.equals(id, "ID_DEFAULT_CATEGORY")) {
            return CategoryHelper.getCategoryDefault();
        }
        return this.mCategoryExDao.findByID(id);
    }

    public int countCategoryByID(String id) {
        return this.mCategoryExDao.countByID(id);
    }


    public void updateProducts(ArrayList<Product> products) {
        // Products are split by whether their id already exists, then each non-empty group is
        // written in one batch call, inserts before updates.
        ArrayList<Product> productInsert = new ArrayList<>();
        ArrayList<Product> productUpdate = new ArrayList<>();
        for (Product product : products) {
            if (this.mProductExDao.countByID(product.getId()) != 0) {
                productUpdate.add(product);
            } else productInsert.add(product);
        }
        if (productInsert.size() > 0) {
            this.mProductExDao.insertWithTransaction(productInsert);
        }
        if (productUpdate.size() > 0) {
            this.mProductExDao.upadteWithTransaction(productUpdate);
        }
    }

    /**
     * Counts products by the catalog's source list id through the product DAO, whereas getNumItems
     * counts through the exchange DAO.
     */
    public int getNumProductCatalog(CatalogExchange catalog) {
        return this.mProductExDao.countByCatalog(catalog.getListSrcId());
    }

    public ArrayList<Product> getProductByCategory(String catalogId, String categoryId) {
        return this.mProductExDao.findByListAndCategory(catalogId, categoryId);
    }


    public void updateImages(ArrayList<ProductImage> images, long catalogId) {
        ArrayList<ProductImage> imageInsert = new ArrayList<>();
        ArrayList<ProductImage> imageUpdate = new ArrayList<>();
        for (ProductImage image : images) {
            // Same split as updateProducts, except that an image counts as existing when
            // countImageProductByID returns nonzero for its product id.
            if (this.mProductExDao.countImageProductByID(image.getProductId()) != 0) {
                imageUpdate.add(image);
            } else imageInsert.add(image);
        }
        if (imageInsert.size() > 0) {
            this.mProductExDao.insertImgWithTransaction(imageInsert);
        }
        if (imageUpdate.size() > 0) {
            this.mProductExDao.updateImgWithTransaction(imageUpdate);
        }
    }

    public byte[] getImageProduct(String productId) {
        return this.mProductExDao.findImageByID(productId);
    }

}
