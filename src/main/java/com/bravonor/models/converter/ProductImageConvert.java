/*
 * Converts stored product images between cursor rows, ContentValues and server JSON, keyed by
 * product id. The image bytes are a BLOB in the database and an encoded string in JSON, produced
 * by AppUtils.convertBytesToString and read back by AppUtils.convertStringToBytes. Empty or
 * missing image data becomes an empty string in JSON and null when parsed.
 */
package com.bravonor.models.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.ProductImage;
import com.bravonor.utils.AppUtils;

import org.json.JSONObject;

public class ProductImageConvert implements DefinitionSchema {

    public static final String TAG = "ProductImageConvert";

    /**
     * A null cursor returns a default ProductImage; each of the five columns is required.
     */
    public static ProductImage cursorToEntity(Cursor cursor) {
        ProductImage image = new ProductImage();
        if (cursor != null) {
            image.setProductId(cursor.getString(cursor.getColumnIndexOrThrow("product_id")));
            image.setData(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
            image.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("updated")));
            image.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(("is_deleted"))) > 0);
            image.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(("is_dirty"))) > 0);
        }
        return image;
    }

    /**
     * Writes the raw bytes as the data BLOB along with the sync flags.
     */
    public static ContentValues toContentValues(ProductImage image) {
        ContentValues values = new ContentValues();
        values.put("product_id", image.getProductId());
        values.put("data", image.getData());
        values.put("updated", image.getUpdated());
        values.put("is_deleted", image.isDeleted());
        values.put("is_dirty", image.isDirty());
        return values;
    }

    /**
     * Unlike the other converters, no user_id is sent, only login_id from the first originDevice
     * element.
     */
    public static JSONObject objectToJson(ProductImage image, String... originDevice) {
        JSONObject json = new JSONObject();
        try {
            if (originDevice.length != 0) {
                json.put("login_id", originDevice[0]);
            }
            json.put("product_id", image.getProductId());
            // A null array and a zero-length one both count as no data and are sent as an empty
            // string.
            int length = 0;
            if (image.getData() != null) {
                length = image.getData().length;
            }
            if (length != 0) {
                json.put("data", AppUtils.convertBytesToString(image.getData()));
            } else {
                json.put("data", "");
            }
            // Unlike the other converters, updated is the stored value, not the current time.
            json.put("updated", image.getUpdated());
            json.put("is_deleted", image.isDeleted());
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "objectToJson", e.getMessage()));
        }
        return json;
    }

    /**
     * Returns null on any failure, including a missing key, instead of a partly filled object, so
     * callers must check for null.
     */
    public static ProductImage jsonToObject(JSONObject json) {
        try {
            ProductImage image = new ProductImage();
            image.setDirty(false);
            image.setProductId(json.getString("product_id"));
            // An empty string maps back to null, so an empty byte array does not survive a round
            // trip.
            if (TextUtils.isEmpty(json.getString("data"))) {
                image.setData(null);
            } else {
                image.setData(AppUtils.convertStringToBytes(json.getString("data")));
            }
            image.setUpdated(json.getLong("updated"));
            image.setDeleted(json.getInt("is_deleted") > 0);

            return image;
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "jsonToObject", e));
            return null;
        }
    }
}
