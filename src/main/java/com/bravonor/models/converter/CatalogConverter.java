/*
 * Converts share-exchange catalog records between three forms: a SQLite cursor row, ContentValues
 * for insert or update, and org.json objects for the server. cursorToEntity and toContentValues
 * map the same fourteen columns, with boolean flags stored as integers and read back as
 * nonzero-is-true. objectToJson sends only the keys the server needs, stamped with the current
 * user and the current time, while jsonToObject rebuilds a full record and marks it clean.
 * jsonToProductEx parses a product carried inside an exchange into a Product whose category and
 * list hold only their ids. Every JSON method logs a failure and returns a partly filled object
 * rather than throwing.
 */
package com.bravonor.models.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.Date;

import org.json.JSONObject;

public class CatalogConverter implements DefinitionSchema {
    /**
     * Log tag, the simple class name, used by the error logs of the JSON methods.
     */
    public static final String TAG = CatalogConverter.class.getSimpleName();

    public CatalogConverter() {
    }

    /**
     * Reads the row the cursor currently points at; positioning the cursor is the caller's job. A
     * null cursor yields a CatalogExchange with default field values instead of throwing, but a
     * column missing from the query throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    public static CatalogExchange cursorToEntity(Cursor cursor) {
        CatalogExchange catalog = new CatalogExchange();
        if (cursor != null) {
            catalog.setAuthorEmail(cursor.getString(cursor.getColumnIndexOrThrow("author_email")));
            catalog.setAuthorName(cursor.getString(cursor.getColumnIndexOrThrow("author_name")));
            catalog.setAuthorCurrency(cursor.getString(cursor.getColumnIndexOrThrow("author_currency")));
            catalog.setListSrcId(cursor.getString(cursor.getColumnIndexOrThrow("list_src_id")));
            catalog.setListSrcName(cursor.getString(cursor.getColumnIndexOrThrow("list_src_name")));
            catalog.setListSrcAddress(cursor.getString(cursor.getColumnIndexOrThrow("list_src_address")));
            catalog.setListSrcMap(cursor.getBlob(cursor.getColumnIndexOrThrow("list_src_map")));
            catalog.setListDest(cursor.getString(cursor.getColumnIndexOrThrow("list_dest")));
            catalog.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow("created")));
            // Integer flags become booleans by != 0, so 1 and any other nonzero value read as
            // true.
            catalog.setActivated(cursor.getInt(cursor.getColumnIndexOrThrow("is_activated")) != 0);
            catalog.setAccepted(cursor.getInt(cursor.getColumnIndexOrThrow("is_accepted")) != 0);
            catalog.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow(("is_deleted"))) != 0);
            catalog.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("updated")));
            catalog.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(("is_dirty"))) != 0);
        }
        return catalog;
    }

    /**
     * Maps every field to its column, including the map blob and the dirty flag; the argument must
     * not be null. Booleans go in through the Boolean overload of ContentValues.put.
     */
    public static ContentValues toContentValues(CatalogExchange catalog) {
        ContentValues values = new ContentValues();
        values.put("author_email", catalog.getAuthorEmail());
        values.put("author_name", catalog.getAuthorName());
        values.put("author_currency", catalog.getAuthorCurrency());
        values.put("list_src_id", catalog.getListSrcId());
        values.put("list_src_name", catalog.getListSrcName());
        values.put("list_src_address", catalog.getListSrcAddress());
        values.put("list_src_map", catalog.getListSrcMap());
        values.put("list_dest", catalog.getListDest());
        values.put("created", catalog.getCreated());
        values.put("is_activated", catalog.isActivated());
        values.put("is_accepted", catalog.isAccepted());
        values.put("is_deleted", catalog.isDeleted());
        values.put("updated", catalog.getUpdated());
        values.put("is_dirty", catalog.isDirty());
        return values;
    }

    /**
     * Builds the upload payload from a subset of fields: author name, currency, source name,
     * address, map and created are not sent.
     */
    public static JSONObject objectToJson(CatalogExchange catalog) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", UserUtils.getCurrentUserEmail());
            json.put("author_email", catalog.getAuthorEmail());
            json.put("list_src_id", catalog.getListSrcId());
            json.put("list_dest", catalog.getListDest());
            json.put("is_activated", catalog.isActivated());
            json.put("is_accepted", catalog.isAccepted());
            // updated is the moment of serialisation, not the stored catalog.getUpdated() value.
            json.put("updated", new Date().getTime());
            json.put("is_deleted", catalog.isDeleted());
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "objectToJson", e.getMessage()));
        }
        return json;
    }

    public static CatalogExchange jsonToObject(JSONObject json) {
        CatalogExchange catalog = new CatalogExchange();
        // Set before parsing, so the result is clean even if parsing stops partway.
        catalog.setDirty(false);
        try {
            // Each key is required: getString throws on a missing key, the catch logs it, and
            // every field after the failing one keeps its default.
            catalog.setAuthorEmail(json.getString("author_email"));
            catalog.setAuthorName(json.getString("author_name"));
            catalog.setAuthorCurrency(json.getString("author_currency"));
            catalog.setListSrcId(json.getString("list_src_id"));
            catalog.setListSrcName(json.getString("list_src_name"));
            catalog.setListSrcAddress(json.getString("list_src_address"));
            // An empty encoded map becomes null rather than an empty array; otherwise
            // AppUtils.convertStringToBytes decodes it.
            if (TextUtils.isEmpty(json.getString("list_src_map"))) {
                catalog.setListSrcMap(null);
            } else {
                catalog.setListSrcMap(AppUtils.convertStringToBytes(json.getString("list_src_map")));
            }
            catalog.setListDest(json.getString("list_dest"));
            catalog.setCreated(json.getLong("created"));
            catalog.setAccepted(json.getInt("is_accepted") != 0);
            catalog.setActivated(json.getInt("is_activated") != 0);
            catalog.setUpdated(json.getLong("updated"));
            catalog.setDeleted(json.getInt("is_deleted") != 0);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "jsonToObject", e));
        }
        return catalog;
    }

    /**
     * Unlike ProductConverter.jsonToObject, this reads no quantity, status, ordinal or usage
     * fields and leaves the dirty flag untouched; every key read here is required.
     */
    public static Product jsonToProductEx(JSONObject json) {
        Product product = new Product();
        try {
            product.setId(json.getString("id"));
            product.setName(json.getString("name"));
            product.setCreated(json.getLong("created"));
            product.setNote(json.getString("note"));
            product.setUnit(json.getString("unit"));
            product.setUnitPrice(json.getDouble("unit_price"));
            // Category and ShoppingList are stubs holding only the id; their other fields keep
            // their defaults.
            Category category = new Category();
            category.setId(json.getString("id_category"));
            product.setCategory(category);
            ShoppingList list = new ShoppingList();
            list.setId(json.getString("id_shopping_list"));
            product.setShoppingList(list);
            product.setBarcode(json.getString("code"));
            // Flags are read as int > 0 here, unlike the != 0 test above, so a negative value
            // reads as false.
            product.setHideShare(json.getInt("hide_share") > 0);
            product.setHasImage(json.getInt("has_image") > 0);
            product.setUpdated(json.getLong("updated"));
            product.setDeleted(json.getInt("is_deleted") > 0);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "jsonToObject", e));
        }
        return product;
    }
}
