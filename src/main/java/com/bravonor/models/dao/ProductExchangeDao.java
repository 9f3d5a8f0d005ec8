/*
 * Stores and reads product rows in product_exchange and product images in catalog_product_image.
 * Single-row create, update and delete go through the inherited DBContentProvider helpers, using
 * values built by ProductConverter. Counts and lists run raw SQL with bound arguments, and
 * ProductConverter.cursorExchangeToEntity turns each row into a Product. The bulk methods use the
 * SQLiteDatabase kept in a field: each one opens a transaction, compiles a single statement,
 * rebinds it for every item and commits once at the end. An item whose binding or execution throws
 * is logged and skipped, while the other items are still committed. Image data is written as a
 * blob, or as SQL NULL when it is absent.
 */
package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.bravonor.models.converter.ProductConverter;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ProductImage;

import java.util.ArrayList;

/**
 * An object that concentrates all data operations related to
 * {@link Product} records to make transactions with the product documents of
 * the database (CRUD operation).
 */
public class ProductExchangeDao extends DBContentProvider {

    private final String TAG = "ProductExchangeDao";
    private final String TABLE_NAME = "product_exchange";
    private final String[] COLUMNS = DefinitionSchema.COLUMNS_PRODUCT;
    /**
     * Holds only the values from the last setContentValue call, and the whole instance shares
     * them, so create and update set it just before they use it.
     */
    private ContentValues initialValues;

    /**
     * Kept so the bulk methods can call beginTransaction and compileStatement directly on the same
     * database the superclass was given.
     */
    SQLiteDatabase sqLiteDatabase;


    public ProductExchangeDao(SQLiteDatabase database) {
        super(database);
        this.sqLiteDatabase = database;
    }

    @Override
    protected Product cursorToEntity(Cursor cursor) {
        // Uses the exchange-specific conversion, which is also applied to the reduced column lists
        // that findByList and findByListAndCategory select.
        return ProductConverter.cursorExchangeToEntity(cursor);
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
            // Only a positive return from the inherited insert counts as created; any other
            // result, or an exception caught below, leaves false.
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
        // Rows are matched on id alone, and the converter supplies every mapped field, so the
        // stored row is overwritten with the whole product.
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
        // String.valueOf turns a null id into the text "null", which matches no ordinary id, so no
        // row is deleted.
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(product.getId())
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
        int count = 0;
        final String[] selectionArgs = new String[]{
                productID
        };

        // count(*) always returns one row, so reading the first row without a check is fine and
        // gives 0 when the id is unknown.
        String rawQuery = "SELECT count(*) as count FROM product_exchange WHERE id = ? ";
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
        int count = 0;
        // Counts products that match both the list and the category and skips rows flagged
        // is_deleted.
        String rawQuery = "SELECT count(*) as count FROM product_exchange " +
                "WHERE id_shopping_list = ? AND id_category = ?" +
                " AND is_deleted = 0 ";

        final String[] selectionArgs = new String[]{
                listID, categoryID
        };

        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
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
    public int countByCatalog(String listID) {
        int count = 0;
        final String[] selectionArgs = new String[]{
                listID
        };

        // Counts every non-deleted product in the list whatever its status, unlike queries that
        // also filter on status.
        String rawQuery = "SELECT count(*) as count FROM product_exchange WHERE id_shopping_list = ? AND is_deleted = 0 ";
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
        }
        return count;
    }

    /**
     * Fetches the non-deleted {@link Product}s of a list, ordered by name.
     *
     * @return a list of the products
     */
    public ArrayList<Product> findByList(String listID) {
        ArrayList<Product> products       = new ArrayList<>();
        final String[] selectionArgs       = new String[]{
                listID
        };

        // Fetches only these nine columns, and ORDER BY name returns the list alphabetically.
        String rawQuery = "SELECT id, code, name, note, unit, unit_price, id_category, hide_share, has_image " +
                "FROM product_exchange WHERE id_shopping_list = ? AND is_deleted = 0 ORDER BY name";

        // Query
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (null != cursor) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                products.add(cursorToEntity(cursor));
            }
            cursor.close();
        }
        return products;
    }

    /**
     * Fetches the non-deleted {@link Product}s of a list and category, ordered by name.
     *
     * @return a list of the products
     */
    public ArrayList<Product> findByListAndCategory(String listID, String categoryID) {
        ArrayList<Product> products       = new ArrayList<>();

        String rawQuery = "SELECT id, code, name, note, unit, unit_price, id_category, hide_share, has_image " +
                "FROM product_exchange WHERE id_category = ? AND id_shopping_list = ? " +
                "AND is_deleted = 0 ORDER BY name";

        // The argument order must follow the placeholders in the SQL: the category id comes first,
        // then the list id.
        final String[] selectionArgs       = new String[]{
                categoryID, listID
        };

        // Query
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (null != cursor) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                products.add(cursorToEntity(cursor));
            }
            cursor.close();
        }

        return products;
    }


    public void insertWithTransaction(ArrayList<Product> productList) {
        // One transaction wraps every insert, so they are committed together rather than as
        // separate writes per row.
        sqLiteDatabase.beginTransaction();

        // The 19 placeholders follow the column list in order, so bind index n always fills the
        // nth column named here.
        SQLiteStatement stmt = sqLiteDatabase.compileStatement("INSERT INTO product_exchange" +
                " (id, code, name, note, created, unit, unit_price, id_category, id_shopping_list, " +
                "updated, is_deleted, hide_share, quantity, status, ordinal_number, " +
                "last_used, number_of_uses, is_dirty, has_image) " +
                "values (?, ?, ?, ? ,?, ?, ?, ?, ?, ? ,?, ?, ?, ?, ? ,?, ?, ?, ?);");

        for (Product product : productList) {
            // Wrapping each item in its own try means a product that throws is logged and skipped,
            // while the loop and the transaction carry on. For example, a null name makes
            // bindString throw an IllegalArgumentException.
            try {
                stmt.bindString(1, product.getId());
                stmt.bindString(2, product.getBarcode());
                stmt.bindString(3, product.getName());
                stmt.bindString(4, product.getNote());
                stmt.bindLong(5, product.getCreated());
                stmt.bindString(6, product.getUnit());
                stmt.bindDouble(7, product.getUnitPrice());
                stmt.bindString(8, product.getCategory().getId());
                stmt.bindString(9, product.getShoppingList().getId());
                stmt.bindLong(10, product.getUpdated());
                stmt.bindLong(11, product.isDeleted() ? 1 : 0);
                stmt.bindLong(12, product.isHideShare() ? 1 : 0);
                stmt.bindDouble(13, product.getQuantity());
                stmt.bindLong(14, product.getStatus());
                stmt.bindLong(15, product.getOrdinal());
                stmt.bindLong(16, product.getLastUsed());
                stmt.bindLong(17, product.getNumberOfUses());
                stmt.bindLong(18, product.isDirty() ? 1 : 0);
                stmt.bindLong(19, product.isHasImage() ? 1 : 0);
                stmt.executeInsert();
                // Resets every parameter before the next product, and the next product then
                // rebinds all 19 before it executes.
                stmt.clearBindings();

            }catch (Exception e){
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }

        stmt.close();
        // Marks the transaction so that endTransaction commits it; all rows that inserted
        // successfully are then kept.
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }


    public void upadteWithTransaction(ArrayList<Product> productList) {
        sqLiteDatabase.beginTransaction();

        // Only these twelve columns are rewritten. quantity, status, ordinal_number, last_used,
        // number_of_uses and is_dirty keep their stored values. The id fills the 13th placeholder.
        SQLiteStatement stmt = sqLiteDatabase.compileStatement("UPDATE product_exchange " +
                "SET code = ?, name = ?, note = ?, created = ?, unit = ?, unit_price = ?, " +
                "id_category = ?, id_shopping_list = ?, updated = ?, is_deleted = ?, " +
                "hide_share = ?, has_image = ? " +
                "WHERE id = ? ;");

        for (Product product : productList) {
            try {
                stmt.bindString(1, product.getBarcode());
                stmt.bindString(2, product.getName());
                stmt.bindString(3, product.getNote());
                stmt.bindLong(4, product.getCreated());
                stmt.bindString(5, product.getUnit());
                stmt.bindDouble(6, product.getUnitPrice());
                stmt.bindString(7, product.getCategory().getId());
                stmt.bindString(8, product.getShoppingList().getId());
                stmt.bindLong(9, product.getUpdated());
                stmt.bindLong(10, product.isDeleted() ? 1 : 0);
                stmt.bindLong(11, product.isHideShare() ? 1 : 0);
                stmt.bindLong(12, product.isHasImage() ? 1 : 0);
                stmt.bindString(13, product.getId());
                // The affected-row count is ignored, so a product whose id has no row changes
                // nothing and raises no error.
                stmt.executeUpdateDelete();
                stmt.clearBindings();

            }catch (Exception e){
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        stmt.close();

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }


    /**
     * This function is capable of counting the images stored for a {product} ID.
     *
     * @param productID id of the product whose images are counted
     * @return integer
     */
    public int countImageProductByID(String productID) {
        // Images are matched on product_id, and the count is the number of rows returned by the
        // query.
        final String selection = "product_id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(productID)
        };

        // Query
        Cursor cursor = super.query("catalog_product_image",
                DefinitionSchema.COLUMNS_CATALOG_PRODUCT_IMAGE, selection, selectionArgs, null);


        // The selection has no is_deleted filter, so rows flagged as deleted are counted too.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public void insertImgWithTransaction(ArrayList<ProductImage> productImagesList) {
        sqLiteDatabase.beginTransaction();

        // Each image is written as a new row, so inserting the same product_id twice leaves two
        // rows.
        SQLiteStatement stmt = sqLiteDatabase.compileStatement("INSERT INTO " +
                "catalog_product_image" + " (product_id, data, updated, is_deleted) " +
                "values (?, ?, ?, ?);");

        for (ProductImage productImage : productImagesList) {
            try {
                stmt.bindString(1, productImage.getProductId());

                // bindBlob does not accept null, so missing image data is bound as SQL NULL.
                if(productImage.getData() == null){
                    stmt.bindNull(2);
                }else{
                    stmt.bindBlob(2, productImage.getData());
                }

                stmt.bindLong(3, productImage.getUpdated());
                stmt.bindLong(4, productImage.isDeleted() ? 1 : 0);

                stmt.executeInsert();
                stmt.clearBindings();

            }catch (Exception e){
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        stmt.close();

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }


    public void updateImgWithTransaction(ArrayList<ProductImage> productImagesList) {
        sqLiteDatabase.beginTransaction();

        // Matching on product_id updates every image row of that product, so all of them receive
        // the same data.
        SQLiteStatement stmt = sqLiteDatabase.compileStatement("UPDATE " +
                "catalog_product_image" + " " +
                "SET data = ?, updated = ?, is_deleted = ? " +
                "WHERE product_id = ? ;");

        for (ProductImage productImage : productImagesList) {
            try {
                // A null image clears the stored data to NULL rather than keeping the previous
                // blob.
                if(productImage.getData() == null){
                    stmt.bindNull(1);
                }else {
                    stmt.bindBlob(1, productImage.getData());
                }
                stmt.bindLong(2, productImage.getUpdated());
                stmt.bindLong(3, productImage.isDeleted() ? 1 : 0);
                stmt.bindString(4, productImage.getProductId());
                stmt.executeUpdateDelete();
                stmt.clearBindings();

            }catch (Exception e){
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        stmt.close();

        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }


    /**
     * Returns the data of the first image row found for the product, or null when there is none.
     */
    public byte[] findImageByID(String productID) {
        byte[] bytes                        = null;

        final String selection              = "product_id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(productID)
        };

        // Query
        Cursor cursor = super.query("catalog_product_image",
                DefinitionSchema.COLUMNS_CATALOG_PRODUCT_IMAGE, selection, selectionArgs, null);

        // Both branches close a non-null cursor, whether or not it has rows.
        if(null != cursor && cursor.getCount() > 0){
            cursor.moveToFirst();
            // getBlob returns null when the stored data is SQL NULL, so a row can exist and still
            // give null.
            bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
            cursor.close();
        } else if (null != cursor) {
            cursor.close();
        }

        return bytes;
    }


}
