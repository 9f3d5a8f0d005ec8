/*
 * Stores and reads ShoppingList entities in the shopping_list table, matching single rows by id.
 * Each write first converts the entity to ContentValues through ShoppingListConverter into the
 * initialValues field, then passes that field to the inherited insert or update. Any exception is
 * logged and swallowed, so callers see no failure. fetchAll and findByName skip rows whose
 * is_deleted is not 0, while the id lookups, raw queries and the dirty scan do not.
 */
package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravonor.models.converter.ShoppingListConverter;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.ShoppingList;

import java.util.ArrayList;

public class ShoppingListDao extends DBContentProvider {
    private final String TAG = "ShoppingListDao";
    private final String TABLE_NAME = "shopping_list";
    private final String[] COLUMNS = DefinitionSchema.COLUMNS_SHOPPING_LIST;
    /**
     * Holds the ContentValues of whichever entity was converted last. Each write sets it and reads
     * it back within the same call, so those two steps must stay in that order.
     */
    private ContentValues initialValues;

    public ShoppingListDao(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }

    @Override
    protected ShoppingList cursorToEntity(Cursor cursor) {
        return ShoppingListConverter.cursorToEntity(cursor);
    }

    private void setContentValue(ShoppingList shoppingList) {
        initialValues = ShoppingListConverter.toContentValues(shoppingList);
    }

    private ContentValues getContentValue() {
        return initialValues;
    }

    public void create(ShoppingList shoppingList) {
        setContentValue(shoppingList);
        try {
            super.insert(TABLE_NAME, getContentValue());
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "create", e.getMessage()));
        }
    }

    /**
     * The row is matched by id, with the id turned into text for the selection argument.
     */
    public void update(ShoppingList shoppingList) {
        String selection = "id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(shoppingList.getId())};
        setContentValue(shoppingList);
        try {
            super.update(TABLE_NAME, getContentValue(), selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    // Writes the entity's current values back; the row itself is not removed.
    public void delete(ShoppingList shoppingList) {
        String selection = "id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(shoppingList.getId())};
        setContentValue(shoppingList);
        try {
            super.update(TABLE_NAME, getContentValue(), selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /**
     * Returns a new empty ShoppingList, not null, when no row has the id. If several rows match,
     * the loop keeps overwriting, so the last one wins. Rows marked deleted are still returned.
     */
    public ShoppingList findByID(String id) {
        String selection = "id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        ShoppingList shoppingList = new ShoppingList();
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                shoppingList = ShoppingListConverter.cursorToEntity(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return shoppingList;
    }

    /**
     * One count(*) row always comes back, read through its "count" alias. Zero means no row has
     * this id, whether or not a row is marked deleted.
     */
    public int countByID(String id) {
        String sql = "SELECT count(*) as count FROM " + TABLE_NAME + " WHERE " + "id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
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
     * String.valueOf turns a null name into the text "null". A null argument therefore matches
     * only rows whose name is literally that text, rather than failing.
     */
    public ArrayList<ShoppingList> findByName(String name) {
        ArrayList<ShoppingList> shoppingLists = new ArrayList<>();

        String selection = "name" + " = ? AND "
                + "is_deleted" + " = 0";
        String[] selectionArgs = new String[]{String.valueOf(name)};
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ShoppingList shopping = cursorToEntity(cursor);
                shoppingLists.add(shopping);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return shoppingLists;
    }

    /**
     * Runs the given SQL unchanged, with no bound arguments, and converts every result row. The
     * query alone decides the filtering, including whether deleted rows appear.
     */
    public ArrayList<ShoppingList> findByQuery(String query) {
        ArrayList<ShoppingList> shoppingLists = new ArrayList<>();
        Cursor cursor = super.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ShoppingList shoppingList = ShoppingListConverter.cursorToEntity(cursor);
                shoppingLists.add(shoppingList);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return shoppingLists;
    }

    /**
     * Returns only rows whose is_deleted is 0. An empty table, or a table where every row is
     * deleted, gives an empty list.
     */
    public ArrayList<ShoppingList> fetchAll() {
        ArrayList<ShoppingList> shoppingList = new ArrayList<>();
        String selection = "is_deleted" + " = 0";
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ShoppingList entity = cursorToEntity(cursor);
                shoppingList.add(entity);
                cursor.moveToNext();
            }
            cursor.close();
        }

        return shoppingList;
    }

    /**
     * Returns every row with is_dirty = 1, including rows marked deleted, so a deletion that has
     * not yet been cleared still shows up here.
     */
    public ArrayList<ShoppingList> findRecordDirty() {
        ArrayList<ShoppingList> shoppingLists = new ArrayList<>();
        String selection = "is_dirty" + " = 1";
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ShoppingList shoppingList = cursorToEntity(cursor);
                shoppingLists.add(shoppingList);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return shoppingLists;
    }
}
