/*
 * Reads and writes rows of the catalog_exchange table through the insert, update, delete, query
 * and rawQuery methods of DBContentProvider, plus one count on product_exchange. Each write first
 * turns the entity into ContentValues through CatalogConverter, keeps them in the shared
 * initialValues field, and hands them to the base class. Errors on writes are logged and not
 * passed on. Rows are matched on the three columns author_email, list_src_id and list_dest. The
 * read queries filter in different ways on is_deleted and is_accepted.
 */
package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravonor.models.converter.CatalogConverter;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.CatalogExchange;

import java.util.ArrayList;

public class CatalogExchangeDao extends DBContentProvider implements DefinitionSchema {

    /**
     * Holds the values of the entity most recently passed to create or update. Each write sets it
     * immediately before reading it.
     */
    private ContentValues initialValues;
    /**
     * The log tag is the runtime class's simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /****
     * Constructor Method
     */
    public CatalogExchangeDao(SQLiteDatabase database) {
        super(database);
    }

    /****
     * Cursor to Catalog Exchange Object
     */
    @Override
    protected CatalogExchange cursorToEntity(Cursor cursor) {

        // Row mapping is delegated to CatalogConverter, so the field mapping for this table lives
        // in one place.
        return CatalogConverter.cursorToEntity(cursor);
    }

    /****
     * Convert to Content Values
     */
    private void setContentValue(CatalogExchange catalogExchange){
        this.initialValues = CatalogConverter.toContentValues(catalogExchange);
    }

    /****
     * Get the Content Values.
     */
    private ContentValues getContentValue(){
        return this.initialValues;
    }

    /****
     * Create one Catalog Exchange instance in the database
     */
    public void create(CatalogExchange catalogExchange){
        // The result of insert is ignored, and a failure only shows in the log.
        setContentValue(catalogExchange);

        try{
            super.insert("catalog_exchange", getContentValue());
        }catch (Exception e){
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /****
     * Update one Catalog Exchange instance in the database
     */
    public void update(CatalogExchange catalogExchange){
        // Rows are identified by author, source list and destination list together. The update
        // writes every converted column, including those three.
        String where = "author_email = ? AND list_src_id = ? AND list_dest = ?";
        String[] whereArgs = new String[] { catalogExchange.getAuthorEmail(), catalogExchange.getListSrcId(), catalogExchange.getListDest() };

        setContentValue(catalogExchange);

        try{
            super.update("catalog_exchange", getContentValue(), where, whereArgs);
        }catch (Exception e){
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /****
     * Delete one Catalog Exchange in the database
     */
    public void delete(CatalogExchange catalogExchange){
        // Uses the same three-column key as update, so every row matching all three is affected.
        String where = "author_email = ? AND list_src_id = ? AND list_dest = ?";
        String[] whereArgs = new String[] { catalogExchange.getAuthorEmail(), catalogExchange.getListSrcId(), catalogExchange.getListDest() };

        try{
            super.delete("catalog_exchange", where, whereArgs);
        }catch (Exception e){
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /****
     * Get the emails of the authors with accepted catalogs for the destination list
     */
    public ArrayList<String> getUserExchangedByList(String listDest) {
        // GROUP BY returns each author once. Two accepted, non-deleted rows from the same author
        // for this list give one email.
        String mReturnQuery = "SELECT author_email FROM catalog_exchange"
                + " WHERE list_dest = ?"
                + " AND is_deleted = 0"
                + " AND is_accepted = 1"
                + " GROUP BY author_email";
        ArrayList<String> authorEmails = new ArrayList<>();

        // String.valueOf turns a null listDest into the text "null", which is then matched as a
        // literal value.
        Cursor mCursor = super.rawQuery(mReturnQuery, new String[]{ String.valueOf(listDest) });
        if(mCursor != null) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // does not run and an empty list is returned.
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                authorEmails.add(mCursor.getString(mCursor.getColumnIndexOrThrow("author_email")));
                mCursor.moveToNext();
            }
            mCursor.close();
        }

        return authorEmails;
    }

    /****
     * Count the catalog exchanges of an author, source list and destination list
     */
    public int countByID(String authorEmail, String listSrcId, String listDest) {
        // Stays 0 when rawQuery returns null.
        int count = 0;
        // This count ignores is_deleted and is_accepted, so a soft-deleted row with the same key
        // still counts.
        String mReturnQuery = "SELECT count(*) as count FROM catalog_exchange"
                + " WHERE author_email = ? AND "
                + "list_src_id = ? AND "
                + "list_dest = ?";
        String[] columnsArgs = new String[]{ authorEmail, listSrcId, listDest };

        Cursor mCursor = super.rawQuery(mReturnQuery, columnsArgs);
        if(mCursor != null) {
            mCursor.moveToFirst();
            count = mCursor.getInt(mCursor.getColumnIndexOrThrow("count"));
            mCursor.close();
        }

        return count;
    }

    /****
     * Count the exchanged products of a source list
     */
    public int countItemByListSrc(String listSrcId) {
        int count = 0;
        // Counts rows in product_exchange, not catalog_exchange, keyed by the source list id in
        // id_shopping_list.
        String mReturnQuery = "SELECT count(*) as count FROM product_exchange"
                + " WHERE id_shopping_list = ? ";
        String[] filterColumns = new String[]{ listSrcId};

        Cursor mCursor = super.rawQuery(mReturnQuery, filterColumns);
        if(mCursor != null) {
            mCursor.moveToFirst();
            count = mCursor.getInt(mCursor.getColumnIndexOrThrow("count"));
            mCursor.close();
        }

        return count;
    }

    /****
     * Count the catalog exchanges not deleted
     */
    public int count() {
        int count = 0;
        // Only the is_deleted flag filters this count, so both accepted and unaccepted rows are
        // included.
        String mReturnQuery = "SELECT count(*) as count FROM catalog_exchange"
                + " WHERE is_deleted = 0 ";

        Cursor mCursor = super.rawQuery(mReturnQuery, null);
        if(mCursor != null) {
            mCursor.moveToFirst();
            count = mCursor.getInt(mCursor.getColumnIndexOrThrow("count"));
            mCursor.close();
        }

        return count;
    }

    /****
     * Get all catalogs by listDest
     */
    public ArrayList<CatalogExchange> findCatalogByListDest(String listDest){
        // Drops only rows that are both deleted and not accepted. A deleted but accepted row (1,
        // 1) and a live unaccepted row (0, 0) are both returned. Only (1, 0) is left out.
        String mReturnQuery = "SELECT * FROM catalog_exchange"
                + " WHERE list_dest = ?"
                + " AND NOT (is_deleted = 1"
                + " AND is_accepted = 0)"
                + " ORDER BY created DESC";
        ArrayList<CatalogExchange> lists = new ArrayList<>();

        Cursor mCursor = super.rawQuery(mReturnQuery, new String[]{ String.valueOf(listDest) });
        if(mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                lists.add(CatalogConverter.cursorToEntity(mCursor));
                mCursor.moveToNext();
            }
            mCursor.close();
        }

        return lists;
    }


    /****
     * Get the source list IDs of accepted catalogs by author and listDest
     */
    public ArrayList<String> findListSrcByAuthorAndListDest(String authorEmail, String listDest){
        String[] columnsArgs = new String[] { authorEmail, listDest };
        ArrayList<String> listSrc = new ArrayList<>();

        // Selects every column but reads only list_src_id, newest first.
        String mReturnQuery = "SELECT * FROM catalog_exchange"
                + " WHERE author_email = ? "
                + "AND list_dest = ? "
                + "AND is_deleted = 0"
                + " AND is_accepted = 1"
                + " ORDER BY created DESC";

        Cursor mCursor = super.rawQuery(mReturnQuery, columnsArgs);
        if(mCursor != null) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                listSrc.add(mCursor.getString(mCursor.getColumnIndexOrThrow("list_src_id")));
                mCursor.moveToNext();
            }
            mCursor.close();
        }

        return listSrc;
    }


    /****
     * Get Author Name by Email
     */
    public String findAuthorNameByEmail(String authorEmail){
        String mReturnQuery = "SELECT author_name FROM catalog_exchange"
                +" WHERE author_email = ?"
                +" AND is_deleted = 0"
                +" AND is_accepted = 1 ";

        // Stays "" when the author has no accepted, non-deleted row.
        String authorName = "";

        Cursor mCursor = super.rawQuery(mReturnQuery, new String[]{ String.valueOf(authorEmail) });
        if(mCursor != null) {
            // Only the first matching row is read. With no ORDER BY, if an author's rows differ in
            // name, which one is returned is up to SQLite.
            if (mCursor.moveToFirst())
                authorName = mCursor.getString(mCursor.getColumnIndexOrThrow("author_name"));
            mCursor.close();
        }

        return authorName;
    }

    /****
     * Find all records with the status dirty
     */
    public ArrayList<CatalogExchange> findRecordDirty(){
        ArrayList<CatalogExchange> lists = new ArrayList<>();

        // The only filter is is_dirty = 1, so rows marked deleted are returned too. The projection
        // comes from DefinitionSchema.
        Cursor mCursor = super.query("catalog_exchange", DefinitionSchema.COLUMNS_CATALOG_EXCHANGE, "is_dirty = 1", null, null);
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
