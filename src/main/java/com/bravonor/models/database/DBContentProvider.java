package com.bravonor.models.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs: thin wrappers over one open SQLiteDatabase. Each DAO turns a row of its table
 * into its entity through cursorToEntity.
 */
public abstract class DBContentProvider {

    protected SQLiteDatabase mDb;

    public DBContentProvider(SQLiteDatabase database) {
        this.mDb = database;
    }

    protected abstract Object cursorToEntity(Cursor cursor);

    /**
     * Returns the new row id, or -1 when the row was not inserted.
     */
    protected long insert(String tableName, ContentValues values) {
        return mDb.insert(tableName, null, values);
    }

    /**
     * Returns the number of rows changed.
     */
    protected int update(String tableName, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(tableName, values, selection, selectionArgs);
    }

    /**
     * Returns the number of rows removed.
     */
    protected int delete(String tableName, String selection, String[] selectionArgs) {
        return mDb.delete(tableName, selection, selectionArgs);
    }

    protected Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(tableName, columns, selection, selectionArgs, null, null, sortOrder);
    }

    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }
}
