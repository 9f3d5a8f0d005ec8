/*
 * Stores, updates, deletes and reads category rows in the category_exchange table through the
 * inherited DBContentProvider helpers, with CategoryConverter turning Category objects into
 * ContentValues and cursor rows back into Category objects. Writes first call setContentValue,
 * which keeps the converted values in an instance field that create and update then read. Each
 * lookup matches rows by binding the id or list id as a query argument. findByID falls back to the
 * default category from CategoryHelper when nothing matches. findByListSrc also attaches to each
 * category the number of non-deleted product_exchange rows that belong to it.
 */
package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravonor.helper.CategoryHelper;
import com.bravonor.models.converter.CategoryConverter;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.Category;

import java.util.ArrayList;

public class CategoryExchangeDao extends DBContentProvider {

    private final String TAG = "CategoryExchangeDao";
    private final String TABLE_NAME = "category_exchange";
    private final String[] COLUMNS = DefinitionSchema.COLUMNS_CATEGORY;
    /**
     * Holds only the values from the most recent setContentValue call, and the whole instance
     * shares them, so create and update must set it immediately before they read it.
     */
    private ContentValues initialValues;

    public CategoryExchangeDao(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected Category cursorToEntity(Cursor cursor) {
        return CategoryConverter.cursorToEntity(cursor);
    }

    /**
     * Converts the whole category on each call, so the write that follows sends every field the
     * converter maps, not just the fields that changed.
     */
    private void setContentValue(Category category) {
        this.initialValues = CategoryConverter.toContentValues(category);
    }

    private ContentValues getContentValue() {
        return this.initialValues;
    }

    /**
     * Create a category and set it into the Datastore.
     *
     * @param category that will be stored
     * @return true if the category was created
     */
    public boolean create(Category category) {
        boolean isCreate = false;
        setContentValue(category);

        try {
            // The write counts as created only when the inherited insert returns a positive value;
            // any other result, or an exception caught below, leaves false.
            isCreate = super.insert(TABLE_NAME, getContentValue()) > 0;
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "create", e.getMessage()));
        }
        return isCreate;
    }

    /**
     * Update a {@code category} in the Datastore.
     *
     * @param category that will be updated
     */
    public void update(Category category) {
        // The id is passed as a bound argument, never written into the SQL, and String.valueOf
        // turns a null id into the text "null".
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(category.getId())
        };
        setContentValue(category);

        try {
            // Exceptions are logged and not rethrown, and the number of affected rows is
            // discarded, so the caller cannot tell whether a row matched.
            super.update(TABLE_NAME, getContentValue(), selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /**
     * Delete a {category} from the Datastore.
     * @param category that will be deleted
     */
    public void delete(Category category) {
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(category.getId())
        };
        try {
            super.delete(TABLE_NAME, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /**
     * Find a {@category} from the Datastore.
     *
     * @param categoryID id of the category to find
     * @return the category found, or the default category
     */
    public Category findByID(String categoryID) {
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(categoryID)
        };

        // Starting from the default category means a lookup with no matching row, or a null
        // cursor, returns the default and never null.
        Category category = CategoryHelper.getCategoryDefault();

        // Query
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null);

        if (null != cursor) {
            // Each matching row overwrites the previous result, so if two rows share an id the
            // second one read is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                category = cursorToEntity(cursor);
            }
            cursor.close();
        }
        return category;
    }

    /**
     * This function is capable of counting the total of an {category} ID from the Datastore.
     *
     * @param categoryID id of the category to count
     * @return integer
     */
    public int countByID(String categoryID) {
        final String selection = "id = ?";
        final String[] selectionArgs = new String[]{
                String.valueOf(categoryID)
        };

        int count = 0;
        // Only the fixed selection text is formatted into the SQL, and the id stays a bound "?"
        // argument.
        String rawQuery = String.format("SELECT count(*) as count FROM category_exchange WHERE %s", selection);
        Cursor cursor = super.rawQuery(rawQuery, selectionArgs);

        if (cursor != null) {
            // count(*) with no GROUP BY always yields exactly one row, even when nothing matches,
            // so the first row can be read without a check and gives 0 for an unknown id.
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            cursor.close();
        }

        return count;
    }

    public ArrayList<Category> findByListSrc(String listID) {
        ArrayList<Category> categories = new ArrayList<>();

        // The correlated subquery counts the non-deleted products that share this category's list
        // and category id, and IFNULL turns a missing result into 0. Rows are ordered by
        // ordinal_number ascending, and ties put the newest created first.
        final String query = "SELECT *, IFNULL((SELECT COUNT(1) FROM product_exchange as product " +
                "WHERE product.id_shopping_list = category_exchange.id_shopping_list " +
                "AND product.id_category = category_exchange.id AND is_deleted = 0), 0) as numProducts " +
                "FROM category_exchange WHERE id_shopping_list = ? AND is_deleted = 0 ORDER by ordinal_number ASC, created DESC";

        final String[] selectionArgs = new String[]{
                listID
        };
        Cursor cursor = super.rawQuery(query, selectionArgs);

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Category category = cursorToEntity(cursor);
                // numProducts is the alias from the subquery, so it is read by name and copied
                // onto each converted category before the category is added to the list.
                category.setNumberProducts(cursor.getInt(cursor.getColumnIndexOrThrow("numProducts")));
                categories.add(category);
            }
            cursor.close();
        }

        return categories;
    }

}
