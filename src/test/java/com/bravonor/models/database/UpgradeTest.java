/*
 * Rebuilds the app's bundled data.db as an installed version-5 database, with images stored on
 * product rows and no product_image table or has_image column. It then starts the app the usual
 * way and opens the file again to check that it reports version 6 and that the images have moved.
 * The static helper inserts the old-style product rows; the test does setup, launch and checks in
 * that order.
 */
package com.bravonor.models.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravonor.AppConfig;
import com.bravonor.AppTestSupport;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.WelcomeActivity;
import com.bravonor.common.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** An installed version-5 database is upgraded when the new app opens it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppTestSupport {

    /**
     * The id doubles as the name; a null image is stored as SQL NULL.
     */
    private static void product(SQLiteDatabase db, String id, byte[] image) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("name", id);
        row.put("image", image);
        row.put("updated", 1L);
        db.insert("product", null, row);
    }

    @Test
    public void version5ProductImagesMoveToProductImageOnTheNextStart() throws Exception {
        // An installed version 5: no product_image table, no has_image, and its product rows
        // still hold their image.
        Context context = RuntimeEnvironment.getApplication();
        File path = context.getDatabasePath(AppConfig.DATABASE_NAME);
        try (InputStream in = context.getAssets().open("data.db")) {
            // Copies the asset over any existing file so each run starts from the same schema.
            Files.copy(in, path.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE product_image");
        old.execSQL("ALTER TABLE product DROP COLUMN has_image");
        old.execSQL("ALTER TABLE product ADD COLUMN image BLOB");
        product(old, "milk", new byte[]{1, 2, 3});
        product(old, "salt", null);
        // Stamping version 5 is what makes the app's next open run its upgrade from 5.
        old.setVersion(5);
        old.close();
        // Past the first launch, WelcomeActivity goes on to MainActivity, whose start opens and
        // upgrades the database.
        new PrefManager(context).setFirstTimeLaunch(false);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(6, db.getVersion());
        try (Cursor image = db.rawQuery("SELECT data FROM product_image WHERE product_id = ?", new String[]{"milk"})) {
            assertTrue(image.moveToFirst());
            assertArrayEquals(new byte[]{1, 2, 3}, image.getBlob(0));
        }
        // image IS NULL gives 1 for a cleared column. Milk's bytes moved and its has_image is 1,
        // while salt had no image and gets 0.
        try (Cursor products = db.rawQuery("SELECT id, has_image, image IS NULL FROM product ORDER BY id", null)) {
            products.moveToFirst();
            assertEquals("milk 1 1", products.getString(0) + " " + products.getInt(1) + " " + products.getInt(2));
            products.moveToNext();
            assertEquals("salt 0 1", products.getString(0) + " " + products.getInt(1) + " " + products.getInt(2));
        }
        db.close();
    }
}
