/*
 * Converts products between cursor rows, ContentValues and server JSON, with the category and
 * shopping list held as stubs carrying only their ids. Two cursor readers exist: cursorToEntity
 * reads a full product row, including an image blob when the query selects it, and
 * cursorExchangeToEntity reads the shorter row of a product in an exchanged catalog and flags it
 * as exchanged and hidden. The product name is escaped on the way into the database and unescaped
 * on the way out, but travels unchanged in JSON. In JSON the image is only a presence flag, the
 * string "1" or empty; the image bytes are not part of the product payload.
 */
package com.bravonor.models.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.Date;

import org.json.JSONObject;

public class ProductConverter implements DefinitionSchema {

    public static final String TAG = "ProductConverter";

    /**
     * Reads the current row; a null cursor returns a default Product, and any required column
     * missing from the query throws IllegalArgumentException.
     */
    public static Product cursorToEntity(Cursor cursor) {
        Product product = new Product();
        if (cursor != null) {
            product.setId(cursor.getString(cursor
                    .getColumnIndexOrThrow("id")));
            // Names go through AppUtils.unescape on read and AppUtils.escape on write; keep the two
            // paired.
            product.setName(AppUtils.unescape(cursor.getString(cursor
                    .getColumnIndexOrThrow("name"))));
            product.setCreated(cursor.getLong(cursor
                    .getColumnIndexOrThrow("created")));
            product.setNote(cursor.getString(cursor
                    .getColumnIndexOrThrow("note")));
            product.setQuantity(cursor.getDouble(cursor
                    .getColumnIndexOrThrow("quantity")));
            product.setUnit(cursor.getString(cursor
                    .getColumnIndexOrThrow("unit")));
            product.setUnitPrice(cursor.getDouble(cursor
                    .getColumnIndexOrThrow("unit_price")));
            product.setStatus(cursor.getInt(cursor
                    .getColumnIndexOrThrow("status")));
            product.setOrdinal(cursor.getInt(cursor
                    .getColumnIndexOrThrow("ordinal_number")));
            // last_used and number_of_uses are also sent and parsed by the JSON methods, so they
            // survive a round trip through the server.
            product.setLastUsed(cursor.getLong(cursor
                    .getColumnIndexOrThrow("last_used")));
            product.setNumberOfUses(cursor.getInt(cursor
                    .getColumnIndexOrThrow("number_of_uses")));
            product.setListPrice(cursor.getDouble(cursor
                    .getColumnIndexOrThrow("list_price")));
            product.setBarcode(cursor.getString(cursor
                    .getColumnIndexOrThrow("code")));
            // Every flag in this method is read as int > 0.
            product.setHideShare(cursor.getInt(cursor
                    .getColumnIndexOrThrow("hide_share")) > 0);
            // Category and ShoppingList get only their ids; their names and other fields stay at
            // defaults.
            Category category = new Category();
            category.setId(cursor.getString(cursor.getColumnIndexOrThrow("id_category")));
            product.setCategory(category);

            ShoppingList shoppingList = new ShoppingList();
            shoppingList.setId(cursor.getString(cursor.getColumnIndexOrThrow("id_shopping_list")));
            product.setShoppingList(shoppingList);

            product.setHasImage(cursor.getInt(cursor
                    .getColumnIndexOrThrow("has_image")) > 0);
            // image is the one optional column: getColumnIndex returns -1 when the query did not
            // select it, and the image is then left unset, while has_image still records whether
            // one exists.
            if (cursor.getColumnIndex("image") != -1) {
                product.setImage(cursor.getBlob(cursor.getColumnIndexOrThrow("image")));
            }

            product.setUpdated(cursor.getLong(cursor
                    .getColumnIndexOrThrow("updated")));
            product.setDeleted(cursor.getInt(cursor
                    .getColumnIndexOrThrow(("is_deleted"))) > 0);
            product.setDirty(cursor.getInt(cursor
                    .getColumnIndexOrThrow(("is_dirty"))) > 0);
        }
        return product;
    }

    /**
     * Reads a reduced column set: no created, quantity, status, ordinal, usage counts, list price,
     * shopping list, timestamps or dirty flag, so all of those keep their defaults. Each column
     * read here is required.
     */
    public static Product cursorExchangeToEntity(Cursor cursor) {
        Product product = new Product();
        if (cursor != null) {
            product.setId(cursor.getString(cursor
                    .getColumnIndexOrThrow("id")));
            product.setBarcode(cursor.getString(cursor
                    .getColumnIndexOrThrow("code")));
            product.setName(AppUtils.unescape(cursor.getString(cursor
                    .getColumnIndexOrThrow("name"))));
            product.setNote(cursor.getString(cursor
                    .getColumnIndexOrThrow("note")));
            product.setUnit(cursor.getString(cursor
                    .getColumnIndexOrThrow("unit")));
            product.setUnitPrice(cursor.getDouble(cursor
                    .getColumnIndexOrThrow("unit_price")));
            Category category = new Category();
            category.setId(cursor.getString(cursor.getColumnIndexOrThrow("id_category")));
            product.setCategory(category);
            product.setHideShare(cursor.getInt(cursor
                    .getColumnIndexOrThrow("hide_share")) > 0);

            product.setHasImage(cursor.getInt(cursor
                    .getColumnIndexOrThrow("has_image")) > 0);
            // Both flags are set on every product read this way, marking it as exchanged and
            // hidden.
            product.setExchange(true);
            product.setHide(true);
        }
        return product;
    }

    /**
     * Writes the escaped name and every scalar column; the image blob is never written here, only
     * the has_image flag.
     */
    public static ContentValues toContentValues(Product product) {
        ContentValues values = new ContentValues();
        values.put("id", product.getId());
        values.put("name", AppUtils.escape(product.getName()));
        values.put("created", product.getCreated());
        // Null note and unit are stored as empty strings, so these columns never receive null from
        // this method.
        if (product.getNote() == null) {
            values.put("note", "");
        } else {
            values.put("note", product.getNote());
        }
        values.put("quantity", product.getQuantity());
        if (product.getUnit() == null) {
            values.put("unit", "");
        } else {
            values.put("unit", product.getUnit());
        }
        values.put("unit_price", product.getUnitPrice());
        values.put("status", product.getStatus());
        values.put("ordinal_number", product.getOrdinal());
        values.put("last_used", product.getLastUsed());
        values.put("number_of_uses", product.getNumberOfUses());
        values.put("list_price", product.getListPrice());
        // Foreign keys are put only when the stub exists, so a null category or list leaves the
        // stored column unchanged on update.
        if (product.getCategory() != null) {
            values.put("id_category", product.getCategory().getId());
        }
        if (product.getShoppingList() != null) {
            values.put("id_shopping_list", product.getShoppingList().getId());
        }
        values.put("code", product.getBarcode());
        values.put("hide_share", product.isHideShare());
        values.put("has_image", product.isHasImage());
        values.put("updated", product.getUpdated());
        values.put("is_deleted", product.isDeleted());
        values.put("is_dirty", product.isDirty());
        return values;
    }

    /**
     * Only the first originDevice element is used, as login_id. An exception is logged, and the
     * fields put so far are returned.
     */
    public static JSONObject objectToJson(Product product, String... originDevice) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", UserUtils.getCurrentUserEmail());
            if (originDevice.length != 0) {
                json.put("login_id", originDevice[0]);
            }
            json.put("id", product.getId());
            // The name goes out unescaped, as held in the entity.
            json.put("name", product.getName());
            json.put("created", product.getCreated());
            if (product.getNote() == null) {
                json.put("note", "");
            } else {
                json.put("note", product.getNote());
            }
            json.put("quantity", product.getQuantity());
            if (product.getUnit() == null) {
                json.put("unit", "");
            } else {
                json.put("unit", product.getUnit());
            }
            json.put("unit_price", product.getUnitPrice());
            json.put("status", product.getStatus());
            json.put("ordinal_number", product.getOrdinal());
            // The image itself is not sent; "1" marks that the product has one and an empty string
            // that it does not, matching the check in jsonToObject.
            json.put("image", product.isHasImage() ? "1" : "");
            json.put("last_used", product.getLastUsed());
            json.put("number_of_uses", product.getNumberOfUses());
            json.put("list_price", product.getListPrice());
            // Category and shopping list must be non-null here; a null one throws, which the catch
            // logs, leaving that key and every later one out of the payload. A null id is sent as
            // an empty string.
            if (product.getCategory().getId() == null) {
                json.put("id_category", "");
            } else {
                json.put("id_category", product.getCategory().getId());
            }
            if (product.getShoppingList().getId() == null) {
                json.put("id_shopping_list", "");
            } else {
                json.put("id_shopping_list", product.getShoppingList().getId());
            }
            json.put("code", product.getBarcode());
            json.put("hide_share", product.isHideShare());

            // Stamped with the current time, not product.getUpdated().
            json.put("updated", new Date().getTime());
            json.put("is_deleted", product.isDeleted());
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "objectToJson", e.getMessage()));
        }
        return json;
    }

    /**
     * Every key except list_price is required; a missing one is logged and the product is returned
     * with that field and all following ones at defaults. The result is marked clean before
     * parsing starts.
     */
    public static Product jsonToObject(JSONObject json) {
        Product product = new Product();
        product.setDirty(false);
        try {
            product.setId(json.getString("id"));
            product.setName(json.getString("name"));
            product.setCreated(json.getLong("created"));
            product.setNote(json.getString("note"));
            product.setQuantity(json.getDouble("quantity"));
            product.setUnit(json.getString("unit"));
            product.setUnitPrice(json.getDouble("unit_price"));
            product.setStatus(json.getInt("status"));
            product.setOrdinal(json.getInt("ordinal_number"));
            // Only the exact string "1" sets hasImage; an empty string or any other value clears
            // it. For example, "1" gives true and "0" gives false.
            if (TextUtils.equals(json.getString("image"), "1")) {
                product.setHasImage(true);
            } else {
                product.setHasImage(false);
            }
            product.setLastUsed(json.getLong("last_used"));
            product.setNumberOfUses(json.getInt("number_of_uses"));
            Category category = new Category();
            category.setId(json.getString("id_category"));
            product.setCategory(category);
            ShoppingList shoppingList = new ShoppingList();
            shoppingList.setId(json.getString("id_shopping_list"));
            product.setShoppingList(shoppingList);
            // list_price is optional and keeps its default when absent.
            if (json.has("list_price")) {
                product.setListPrice(json.getDouble("list_price"));
            }
            product.setBarcode(json.getString("code"));
            product.setHideShare(json.getInt("hide_share") > 0);

            product.setUpdated(json.getLong("updated"));
            product.setDeleted(json.getInt("is_deleted") > 0);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "jsonToObject", e));
        }
        return product;
    }
}
