/*
 * Acts as a content provider whose only work happens at startup: onCreate builds a DatabaseClient
 * and, when the database file named by AppConfig.DATABASE_NAME is absent, has that client create
 * the database and fill its tables. The query, insert, update, delete and getType overrides return
 * fixed values and do not touch the database.
 */
package com.bravonor.models.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.bravonor.AppConfig;
import com.bravonor.models.database.DatabaseClient;

import java.io.File;

public class AppProvider extends ContentProvider {

    private static final String AUTHORITY = "com.bravonor";
    private final String TAG = "AppProvider";
    /**
     * Set once in onCreate and kept for the provider's lifetime.
     */
    private DatabaseClient mDatabaseClient;

    public AppProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate");
        mDatabaseClient = new DatabaseClient(getContext());

        // check if need init database
        initDatabase(mDatabaseClient);
        // Returning true tells Android the provider loaded successfully.
        return true;
    }

    /**
     * The file's existence is the only first-run test. If a file is left behind by a run whose
     * initTables failed, later starts take the else branch and never initialise it again.
     */
    private void initDatabase(DatabaseClient databaseClient) {
        File dbFile = getContext().getDatabasePath(AppConfig.DATABASE_NAME);

        if (!dbFile.exists()) {
            // The database is opened and closed before initTables, which receives only the
            // context.
            SQLiteDatabase db = databaseClient.getWritableDatabase();
            db.close();
            Log.d(TAG, "File data.sql not exist ");
            databaseClient.initTables(getContext());
        } else {
            Log.d(TAG, "File data.sql exist");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
