/*
 * Reads and writes the category table through the base DBContentProvider, converting rows with
 * CategoryConverter. Writes go through the shared initialValues field, set just before each use.
 * create reports success, while update and delete only log errors. findByList adds to each
 * category a live count of its products taken from the product table.
 */
package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravonor.models.converter.CategoryConverter;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.Category;

import java.util.ArrayList;

public class CategoryDao extends DBContentProvider {

    /**
     * Holds the values of the category most recently passed to create or update, set right before
     * the base call reads it.
     */
    private ContentValues initialValues;
    private final String TAG = "CategoryDao";
    private final String TABLE_NAME = "category";
    /**
     * The column projection used by every query in this class.
     */
    private final String[] COLUMNS = DefinitionSchema.COLUMNS_CATEGORY;

    /****
     * Constructor Method
     */
    public CategoryDao(SQLiteDatabase database) {
        super(database);
    }

    /****
     * Cursor to Category Object
     */
    @Override
    protected Category cursorToEntity(Cursor cursor) {

        return CategoryConverter.cursorToEntity(cursor);
    }

    /****
     * Convert to Content Values
     */
    private void setContentValue(Category category){
        this.initialValues = CategoryConverter.toContentValues(category);
    }

    /****
     * Get the Content Values.
     */
    private ContentValues getContentValue(){
        return this.initialValues;
    }

    /****
     * Create one Category instance in the database
     */
    public boolean create(Category category){
        long insert;
        setContentValue(category);

        try{
            // insert is set to -1 on an exception. The method returns true only when the base
            // insert gives a positive value.
            insert = super.insert(TABLE_NAME, getContentValue());
        }catch (Exception e){
            Log.e(TAG, String.format("[%s]: %s", "create", e.getMessage()));
            insert = -1;
        }

        return (insert > 0);
    }

    /****
     * Update one Category instance in the database
     */
    public void update(Category category){
        String where = "id = ?";
        // String.valueOf turns a null id into the text "null".
        String[] whereArgs = new String[] { String.valueOf(category.getId()) };

        setContentValue(category);

        try{
            super.update(TABLE_NAME, getContentValue(), where, whereArgs);
        }catch (Exception e){
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /****
     * Delete one Category by ID in the database
     */
    public void delete(Category category){
        String where = "id = ?";
        String[] whereArgs = new String[] { category.getId() };

        try{
            super.delete(TABLE_NAME, where, whereArgs);
        }catch (Exception e){
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /****
     * Find a category by ID
     */
    public Category findByID(String Id){
        String where = "id = ?";
        String[] columnsArgs = new String[]{ String.valueOf(Id) };
        // The result starts as an empty Category, so a missing id returns that blank object rather
        // than null. If several rows match, the last one read wins.
        Category category = new Category();

        Cursor mCursor = super.query(TABLE_NAME, COLUMNS, where, columnsArgs, null);
        if(mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                category = cursorToEntity(mCursor);
                mCursor.moveToNext();
            }

            mCursor.close();
        }

        return category;
    }

    /****
     * Count the categories with the ID
     */
    public int countByID(String Id){
        int count = 0;
        // Counts every row with this id, whether or not it is deleted.
        String mReturnQuery = "SELECT count(*) as count FROM " + TABLE_NAME + " WHERE id = ?";
        String[] columnsArgs = new String[]{ String.valueOf(Id) };

        Cursor mCursor = super.rawQuery(mReturnQuery, columnsArgs);
        if(mCursor != null) {
            mCursor.moveToFirst();
            count = mCursor.getInt(mCursor.getColumnIndexOrThrow("count"));

            mCursor.close();
        }

        return count;
    }

    /****
     * Get category records on the list
     */
    public ArrayList<Category> findByList(String id){
        ArrayList<Category> list = new ArrayList<>();

        // numProducts counts non-deleted products in the same list and category. The unqualified
        // is_deleted resolves to the product table inside the subquery. The outer query leaves
        // deleted categories out, ordered by ordinal and then newest first.
        String mReturnQuery = "SELECT *, IFNULL((SELECT COUNT(1) FROM product as product WHERE product.id_shopping_list = category.id_shopping_list"
                + " AND product.id_category = category.id"
                + " AND is_deleted = 0), 0) as numProducts FROM " + TABLE_NAME + " WHERE id_shopping_list = ? AND is_deleted = 0 ORDER by ordinal_number ASC, created DESC";

        Cursor mCursor = super.rawQuery(mReturnQuery, new String[]{ id });
        if(mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                Category object = cursorToEntity(mCursor);
                // numProducts is not a column of the category table, so it is set after the
                // converter builds the entity. IFNULL makes it 0 when there are no products.
                object.setNumberProducts(mCursor.getInt(mCursor.getColumnIndexOrThrow(("numProducts"))));
                list.add(object);
                mCursor.moveToNext();
            }
            mCursor.close();
        }

        return list;
    }

    /****
     * Get all Category
     */
    public ArrayList<Category> fetchAll() {
        ArrayList<Category> list = new ArrayList<>();

        // Deleted rows are left out, and the rest come from all lists in ascending order of
        // created.
        Cursor mCursor = super.query(TABLE_NAME, COLUMNS, "is_deleted = 0", null, "created");
        if(mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                list.add(cursorToEntity(mCursor));
                mCursor.moveToNext();
            }
            mCursor.close();
        }

        return list;
    }

    /****
     * Search the category by name and list ID
     *
     * @param id list ID
     * @param name category name
     */
    public ArrayList<Category> findByNameAndList(String id, String name) {
        ArrayList<Category> list = new ArrayList<>();

        // The name must match exactly, within one list, and only among categories that are not
        // deleted. An empty list means there is no such live category.
        String where = "id_shopping_list = ? AND name = ? AND is_deleted = 0";
        String[] whereArgs = new String[] { id, name };

        Cursor mCursor = super.query(TABLE_NAME, COLUMNS, where, whereArgs, null);
        if(mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                list.add(cursorToEntity(mCursor));
                mCursor.moveToNext();
            }
            mCursor.close();
        }

        return list;
    }

    /****
     * Find all records with the status dirty
     */
    public ArrayList<Category> findRecordDirty(){
        ArrayList<Category> lists = new ArrayList<>();

        // Selects on is_dirty alone, so deleted categories with pending changes are returned as
        // well.
        Cursor mCursor = super.query(TABLE_NAME, COLUMNS, "is_dirty = 1", null, null);
        if(mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                lists.add(cursorToEntity(mCursor));
                mCursor.moveToNext();
            }
            mCursor.close();
        }

        return lists;
    }

}
