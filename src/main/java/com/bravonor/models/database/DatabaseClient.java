/*
 * Opens and upgrades the app's SQLite database, hands the open handle to DAOs held in static
 * fields, and offers whole-database maintenance: wiping tables, copying a bundled database asset
 * into place, and backing the file up to external storage. Callers construct the helper with a
 * Context and call openDataBase before using the DAOs or getMyDatabase. Opening runs
 * SQLiteOpenHelper's version check, which calls onUpgrade; onUpgrade runs the asset scripts
 * through readAndExecuteSQLScript and executeSQLScript, then convertProductImage.
 */
package com.bravonor.models.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bravonor.models.converter.ProductConverter;
import com.bravonor.models.converter.ProductImageConvert;
import com.bravonor.models.dao.CatalogExchangeDao;
import com.bravonor.models.dao.CategoryDao;
import com.bravonor.models.dao.CategoryExchangeDao;
import com.bravonor.models.dao.ProductDao;
import com.bravonor.models.dao.ProductExchangeDao;
import com.bravonor.models.dao.ProductImageDao;
import com.bravonor.models.dao.ShoppingListDao;
import com.bravonor.models.dao.UserDao;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ProductImage;
import com.bravonor.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public class DatabaseClient extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseClient";

    /**
     * Shared by every DatabaseClient instance; they stay null until the first successful
     * openDataBase and are replaced with new instances bound to the new handle on each reopen.
     */
    public static ShoppingListDao shoppingListDao;
    public static CategoryDao categoryDao;
    public static ProductDao productDao;
    public static ProductImageDao productImageDao;
    public static UserDao userDao;
    public static CatalogExchangeDao catalogExchangeDao;
    public static CategoryExchangeDao categoryExchangeDao;
    public static ProductExchangeDao productExchangeDao;

    private static final String DB_NAME = "data.db";
    /**
     * SQLiteOpenHelper compares this with the file's stored version; raising it to N makes
     * onUpgrade look for scripts up to from_(N-1)_to_N.sql.
     */
    private static final int DB_VERSION = 6;

    /**
     * Kept for asset access inside onUpgrade, which receives no Context of its own.
     */
    private Context mContext;
    private SQLiteDatabase myDatabase;

    public DatabaseClient(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.mContext = context;
    }

    /**
     * getWritableDatabase may run onUpgrade before returning, so a failed migration surfaces here
     * as an SQLException and the DAOs are not rebuilt. A call while the handle is already open
     * only logs and keeps the existing DAOs.
     */
    public synchronized void openDataBase() throws SQLException {

        if (!isDatabaseOpen()) {
            Log.d(TAG, "Open database");

            myDatabase = getWritableDatabase();

            shoppingListDao = new ShoppingListDao(myDatabase);
            categoryDao = new CategoryDao(myDatabase);
            productDao = new ProductDao(myDatabase);
            productImageDao = new ProductImageDao(myDatabase);
            userDao = new UserDao(myDatabase);
            catalogExchangeDao = new CatalogExchangeDao(myDatabase);
            categoryExchangeDao = new CategoryExchangeDao(myDatabase);
            productExchangeDao = new ProductExchangeDao(myDatabase);

        } else {
            Log.d(TAG, "DB is opening. Cannot open !");
        }
    }

    public boolean isDatabaseOpen() {
        if (myDatabase != null)
            return myDatabase.isOpen();
        return false;
    }

    /**
     * Closes only the handle from openDataBase; afterwards isDatabaseOpen is false and the next
     * openDataBase builds a new handle and new DAOs.
     */
    @Override
    public synchronized void close() {
        if (myDatabase == null || !myDatabase.isOpen()) {
            Log.d(TAG, "Database Client is null");
        } else {
            myDatabase.close();
            Log.d(TAG, "Database closed");
        }
    }

    /**
     * Requires openDataBase to have run first, since myDatabase is null until then and the loop
     * would throw a NullPointerException.
     */
    public SQLiteDatabase getMyDatabase() {
        // Busy-wait until no other thread holds the database lock
        while (myDatabase.isDbLockedByOtherThreads()) {

        }
        return myDatabase;
    }

    /**
     * Creates no tables; in this class the schema comes only from the asset copied by initTables
     * or from the upgrade scripts.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate sqlite");
    }

    /**
     * Runs one asset script per version step, in order: from 3 to 6 it reads from_3_to_4.sql,
     * from_4_to_5.sql and from_5_to_6.sql, then moves images because 3 < 6. A missing script is
     * only logged by readAndExecuteSQLScript, so the loop continues, while a failing statement
     * throws into the catch below.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade sqlite: oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        try {
            for (int i = oldVersion; i < newVersion; i++) {
                String scriptName = String.format("from_%s_to_%s.sql", i, i + 1);
                Log.d(TAG, "Looking for migration file: " + scriptName);
                readAndExecuteSQLScript(db, mContext, scriptName);
            }
            if (oldVersion < 6) {
                convertProductImage(db);
            }

        } catch (Exception exception) {
            // The exception stops the remaining steps and is thrown on, so SQLiteOpenHelper rolls
            // the upgrade back and keeps oldVersion; the next open tries it again.
            Log.e(TAG, "Exception running upgrade script: ", exception);
            throw new SQLException("Upgrade failed", exception);
        }
    }

    /**
     * Copies each non-null product image into product_image under the product's id, with its
     * deleted and dirty flags and the current time in milliseconds, then clears the image and sets
     * has_image. A failing row is logged and skipped; a failing query is logged without
     * rethrowing, so the upgrade carries on.
     */
    private void convertProductImage(SQLiteDatabase db) {

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM product WHERE image IS NOT NULL", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        Product product = ProductConverter.cursorToEntity(cursor);

                        db.insert(DefinitionSchema.TABLE_PRODUCT_IMAGE, null,
                                ProductImageConvert.toContentValues(new ProductImage(
                                        product.getId(), product.getImage(), product.isDeleted(), new Date().getTime(), product.isDirty()
                                )));

                        product.setImage(null);
                        product.setHasImage(true);
                        product.setUpdated(new Date().getTime());
                        // toContentValues leaves image out (version 6 has no such column), so it is
                        // cleared here.
                        ContentValues values = ProductConverter.toContentValues(product);
                        values.putNull("image");
                        db.update(DefinitionSchema.TABLE_PRODUCT,
                                values,
                                DefinitionSchema.COLUMN_ID + " = ?",
                                new String[]{product.getId()});

                    } catch (Exception exception) {
                        Log.e(TAG, "ConvertProductImage ", exception);
                    }
                    // Advance even when a row fails, so the loop always ends
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception exception) {
            Log.e(TAG, "ConvertProductImage ", exception);
        }
    }

    /**
     * Opens the script as an asset. An empty name returns at once, and a missing or unreadable
     * asset is logged rather than thrown, so onUpgrade treats that step as having nothing to run.
     */
    private void readAndExecuteSQLScript(SQLiteDatabase database, Context cntx, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            Log.d(TAG, "SQL script file name is empty");
            return;
        }

        Log.d(TAG, "Script found. Executing...");
        AssetManager am = cntx.getAssets();
        InputStream inputStream;
        BufferedReader reader = null;

        try {
            inputStream = am.open(fileName);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            executeSQLScript(database, reader);
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException:", e);
                }
            }
        }
    }

    /**
     * Splits the script into statements at lines ending in ';', keeping line breaks: the lines
     * "CREATE TABLE t (" and "id TEXT);" become one execSQL call. A semicolon followed by trailing
     * spaces does not end a statement, and text after the last terminating line is never executed.
     */
    private void executeSQLScript(SQLiteDatabase database, BufferedReader reader) throws IOException {
        String line;
        StringBuilder statement = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            statement.append(line);
            statement.append("\n");
            if (line.endsWith(";")) {
                database.execSQL(statement.toString());
                Log.d(TAG, "query: " + statement);
                statement = new StringBuilder();
            }
        }
    }

    /**
     * Deletes every row from the nine listed tables, since a null where clause matches all rows,
     * and leaves their schema in place.
     */
    public static void clearAllData(SQLiteDatabase db) {
        db.delete(DefinitionSchema.TABLE_CATEGORY, null, null);
        db.delete(DefinitionSchema.TABLE_SHOPPING_LIST, null, null);
        db.delete(DefinitionSchema.TABLE_PRODUCT, null, null);
        db.delete(DefinitionSchema.TABLE_PRODUCT_IMAGE, null, null);
        db.delete(DefinitionSchema.TABLE_USER, null, null);
        db.delete(DefinitionSchema.TABLE_CATALOG_EXCHANGE, null, null);
        db.delete(DefinitionSchema.TABLE_PRODUCT_EXCHANGE, null, null);
        db.delete(DefinitionSchema.TABLE_CATEGORY_EXCHANGE, null, null);
        db.delete(DefinitionSchema.TABLE_CATALOG_PRODUCT_IMAGE, null, null);
    }

    /**
     * Copies the bundled data.db asset, 1024 bytes at a time, over the file SQLiteOpenHelper
     * opens, replacing any existing content. Failures such as a missing asset are only logged.
     */
    public void initTables(Context context) {
        try {
            Log.d(TAG, "init tables");

            AssetManager assetManager = context.getAssets();
            InputStream in = assetManager.open(DB_NAME);
            String destDirectory = context.getDatabasePath(DB_NAME).getParent();

            OutputStream out = new FileOutputStream(destDirectory
                    + File.separator
                    + DB_NAME);
            byte[] buff = new byte[1024];
            int read;
            // read on a non-empty buffer returns at least one byte or -1, so the loop ends only at
            // the end of the stream.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.flush();
            out.close();

            in.close();

        } catch (Exception e) {
            Log.e(TAG, "Error " + e);
        }
    }

    /**
     * Copies the database file to the backup folder under the external storage root as backupName
     * plus ".db", so "weekly" gives weekly.db. Nothing is copied when the root is not writable,
     * and any error is shown as a long Toast.
     */
    public static void backupBD(Context context, String backupName) {
        try {
            //define path for creating application folder
            File appFolder = new File(Environment.getExternalStorageDirectory() + AppUtils.getPathFolderBackup(context));
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }

            //define paths to main database and backup database
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                File currentDB = context.getDatabasePath(DB_NAME);
                File backupDB = new File(Environment.getExternalStorageDirectory() + AppUtils.getPathFolderBackup(context) + File.separator + backupName + ".db");

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }

        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
