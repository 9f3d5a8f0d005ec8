package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravonor.models.converter.ProductConverter;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.Product;

import java.util.ArrayList;

/**
 * An object that concentrates all data operations related to
 * {@link Product} records to make transactions with the product documents of
 * the database (CRUD operation).
 */
public class ProductDao extends DBContentProvider {

    private final String TAG = "ProductDao";
    /**
     * Works on the product table, while ProductExchangeDao uses product_exchange with the same
     * column list.
     */
    private final String TABLE_NAME = "product";
    private final String[] COLUMNS = DefinitionSchema.COLUMNS_PRODUCT;
    /**
     * Values for the write in progress; create and update each refill it from their argument
     * before writing.
     */
    private ContentValues initialValues;

    public ProductDao(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected Product cursorToEntity(Cursor cursor) {
        return ProductConverter.cursorToEntity(cursor);
    }

    private void setContentValue(Product product) {
        this.initialValues = ProductConverter.toContentValues(product);
    }

    private ContentValues getContentValue() {
        return this.initialValues;
    }

    /**
     * Create a product and set it into the Datastore.
     *
     * @param product that will be stored
     * @return true if the product was created
     */
    public boolean create(Product product) {
        boolean isCreate = false;
        setContentValue(product);

        try {
            // insert yields the new row id; above zero counts as created, and an exception is
            // logged and returned as false.
            isCreate = super.insert(TABLE_NAME, getContentValue()) > 0;
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "create", e.getMessage()));
        }
        return isCreate;
    }

    /**
     * Update a {@code product} in the Datastore.
     *
     * @param product that will be updated
     */
    public void update(Product product) {
        // Matches on id alone; an id with no row changes nothing.
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                product.getId()
        };
        setContentValue(product);

        try {
            super.update(TABLE_NAME, getContentValue(), selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /**
     * Delete a {product} from the Datastore.
     * @param product that will be deleted
     */
    public void delete(Product product) {
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                product.getId()
        };
        try {
            super.delete(TABLE_NAME, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /**
     * This function is capable of counting the total of an {product} ID from the Datastore.
     *
     * @param productID id of the product to count
     * @return integer
     */
    public int countByID(String productID) {
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(productID)
        };

        int count = 0;
        String rawQuery = String.format("SELECT count(*) as count FROM product WHERE %s", selection);
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            // count(*) always returns one row, so moveToFirst succeeds even when nothing matches
            // and the count is 0.
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
        }
        return count;
    }

    /**
     * This function is capable of counting the all {product} ID from a shoppingList{id}.
     *
     * @param listID that will be count itens
     * @return integer
     */
    public int countByList(String listID) {
        // Leaves out deleted rows and rows with status -1. Example: a list of 5 products where one
        // has status -1 and another has is_deleted = 1 counts 3.
        final String selection = "id_shopping_list = ? AND " +
                " status != -1 AND is_deleted = 0";
        final String[] selectionArgs = new String[]{
                listID
        };

        int count = 0;
        String rawQuery = String.format("SELECT count(*) as count FROM product WHERE %s", selection);
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
        }
        return count;
    }

    /**
     * This function is capable of counting the all {product} ID from a cateogory{id}.
     *
     * @param listID that will be count itens
     * @return integer
     */
    public int countByCategory(String listID, String categoryID) {
        // Counts only rows matching both list and category; products with status -1 are included
        // here, unlike countByList.
        final String selection = "id_shopping_list = ? AND " +
                "id_category = ? AND is_deleted = 0";
        final String[] selectionArgs = new String[]{
                listID, categoryID
        };

        int count = 0;
        String rawQuery = String.format("SELECT count(*) as count FROM product WHERE %s", selection);
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
        }
        return count;
    }

    public int countUncheckByList(String listID) {
        // Counts non-deleted products of the list whose status is exactly 0; any other status, -1
        // included, is left out.
        final String selection = "id_shopping_list = ? AND " +
                " status = 0 AND is_deleted = 0";
        final String[] selectionArgs = new String[]{
                listID
        };

        int count = 0;
        String rawQuery = String.format("SELECT count(*) as count FROM product WHERE %s", selection);
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
        }
        return count;
    }

    /**
     * This function is capable of counting the all {product} with a given name from a list {id}.
     *
     * @param listID that will be count itens
     * @param name   name of product
     * @return integer
     */
    public int countByName(String listID, String name) {
        // Counts non-deleted rows of the list with this name; deleted rows with the same name do
        // not count.
        final String selection = "id_shopping_list = ? AND " +
                "name = ? AND is_deleted = 0";
        final String[] selectionArgs = new String[]{
                listID, name
        };

        int count = 0;
        String rawQuery = String.format("SELECT count(*) as count FROM product WHERE %s", selection);
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
        }
        return count;
    }

    /**
     * This function is capable of find a product by name from a list {id}.
     *
     * @param listID that will be count itens
     * @param name   name of product
     * @return the product found, or an empty Product
     */
    public Product findByName(String listID, String name) {
        // Same filter as countByName, so both agree on which rows exist.
        final String selection = "id_shopping_list = ? AND " +
                "name = ? AND is_deleted = 0";
        final String[] selectionArgs = new String[]{
                listID, name
        };

        Product product     = null;
        Cursor cursor       = super.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null);
        boolean isValidate  = null != cursor & cursor.getCount() > 0 ;

        // Only the first matching row is used; with no match a new, empty Product is returned
        // rather than null.
        if (isValidate) {
            cursor.moveToFirst();
            product = ProductConverter.cursorToEntity(cursor);
        }else{
            product = new Product();
        }
        cursor.close();

        return product;
    }

    /**
     * This function is capable of find a list of product
     *
     * @return ArrayList<Product>
     */
    public ArrayList<Product> findByQuery(String rawQuery) {
        // Runs the given SQL as is with no bound arguments; its result columns must be ones
        // ProductConverter.cursorToEntity can read.
        ArrayList<Product> products = new ArrayList<>();

        // Query
        Cursor cursor = super.rawQuery(rawQuery, null);

        if (null != cursor) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                products.add(cursorToEntity(cursor));
            }
            cursor.close();
        }

        return products;
    }


    /**
     * Fetches all non-deleted {@link Product}s from the Datastore.
     *
     * @return a list of the products, ordered by creation
     */
    public ArrayList<Product> fetchAll() {
        ArrayList<Product> products = new ArrayList<>();
        // Soft-deleted rows (is_deleted = 1) are left out.
        final String selection = "is_deleted = 0";
        // Query
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, null, "created");

        if (null != cursor) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                products.add(cursorToEntity(cursor));
            }
            cursor.close();
        }

        return products;
    }


    /**
     * Returns every row flagged is_dirty = 1, soft-deleted ones included, since is_deleted is not
     * filtered here.
     */
    public ArrayList<Product> findRecordDirty() {
        ArrayList<Product> products = new ArrayList<>();

        final String selection = "is_dirty = 1";
        // Query
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, null, null);

        if (null != cursor) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                products.add(cursorToEntity(cursor));
            }
            cursor.close();
        }

        return products;
    }

}
