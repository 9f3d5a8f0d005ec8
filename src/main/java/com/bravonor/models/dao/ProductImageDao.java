/*
 * Reads and writes product_image rows, keyed by product_id. Lookups go through the inherited query
 * helpers, and ProductImageConvert turns each row into a ProductImage. The batch writers compile
 * one SQLiteStatement on the handle kept here and bind each list item into it in turn, all inside
 * one transaction.
 */
package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.bravonor.models.converter.ProductImageConvert;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.ProductImage;

import java.util.ArrayList;

public class ProductImageDao extends DBContentProvider {
    private final String TAG = "ProductImageDao";
    private final String TABLE_NAME = "product_image";
    private final String[] COLUMNS = DefinitionSchema.COLUMNS_PRODUCT_IMAGE;
    private ContentValues initialValues;
    /**
     * Held so the batch writers can compile statements and open transactions on the same handle
     * given to the parent.
     */
    private SQLiteDatabase sqLiteDatabase;

    public ProductImageDao(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
        this.sqLiteDatabase = sqLiteDatabase;
    }

    @Override
    protected ProductImage cursorToEntity(Cursor cursor) {
        return ProductImageConvert.cursorToEntity(cursor);
    }

    private void setContentValue(ProductImage productImage) {
        initialValues = ProductImageConvert.toContentValues(productImage);
    }

    private ContentValues getContentValue() {
        return initialValues;
    }

    /**
     * count(*) always yields exactly one row, read through its "count" alias. Zero comes back both
     * when no row has this id and when the cursor is null.
     */
    public int countByID(String product_id) {
        String sql = "SELECT count(*) as count FROM " + TABLE_NAME + " WHERE "
                + "product_id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(product_id)};
        Cursor cursor = super.rawQuery(sql, selectionArgs);
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Each item's values are bound, the insert runs, and clearBindings empties the slots for the
     * next item. An item that throws is logged and skipped, but the transaction is still marked
     * successful. For three items where the second throws, rows one and three are committed.
     */
    public void insertImgWithTransaction(ArrayList<ProductImage> listImage) {
        String sql = "INSERT INTO product_image (product_id, data, updated, is_deleted, is_dirty) values (?, ?, ?, ?, ?);";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        sqLiteDatabase.beginTransaction();
        for (ProductImage productImage : listImage) {
            try {
                statement.bindString(1, productImage.getProductId());
                // bindBlob rejects a null array, so missing image data is stored as SQL NULL
                // instead.
                if (productImage.getData() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, productImage.getData());
                }
                statement.bindLong(3, productImage.getUpdated());
                // Booleans are stored as 1 or 0, which matches the is_dirty = 1 test in
                // findRecordDirty.
                statement.bindLong(4, productImage.isDeleted() ? 1 : 0);
                statement.bindLong(5, productImage.isDirty() ? 1 : 0);
                statement.executeInsert();
                statement.clearBindings();
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        statement.close();
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    /**
     * Overwrites every row with the item's product_id. Failure handling matches the insert batch:
     * items that throw are logged and skipped, and the rest still commit.
     */
    public void updateImgWithTransaction(ArrayList<ProductImage> listImage) {
        String sql = "UPDATE product_image SET data = ?, updated = ?, is_deleted = ?, is_dirty = ? WHERE product_id = ? ;";
        SQLiteStatement statement = sqLiteDatabase.compileStatement(sql);
        sqLiteDatabase.beginTransaction();
        for (ProductImage productImage : listImage) {
            try {

                if (productImage.getData() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindBlob(1, productImage.getData());
                }
                statement.bindLong(2, productImage.getUpdated());
                statement.bindLong(3, productImage.isDeleted() ? 1 : 0);
                statement.bindLong(4, productImage.isDirty() ? 1 : 0);
                // The product_id placeholder comes last in the SQL, after the four SET values, so
                // it is bound at index 5.
                statement.bindString(5, productImage.getProductId());

                statement.executeUpdateDelete();
                statement.clearBindings();

            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
        statement.close();
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    /**
     * Returns null when no row has the id. If several rows do, only the first is read.
     */
    public ProductImage findByID(String product_id) {
        ProductImage productImage = null;
        String selection = "product_id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(product_id)};
        Cursor cursor = query(TABLE_NAME, COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                productImage = ProductImageConvert.cursorToEntity(cursor);
            }
            cursor.close();
        }
        return productImage;
    }

    /**
     * With no dirty rows the cursor is empty and isAfterLast is already true, so an empty list
     * comes back. Deleted rows are not filtered out here.
     */
    public ArrayList<ProductImage> findRecordDirty() {
        ArrayList<ProductImage> listImages = new ArrayList<>();
        String selection = "is_dirty" + " = 1";
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ProductImage productImage = cursorToEntity(cursor);
                listImages.add(productImage);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return listImages;
    }
}
