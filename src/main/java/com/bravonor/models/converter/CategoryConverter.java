/*
 * Converts shopping-list categories between cursor rows, ContentValues and server JSON. The
 * category name is unescaped when read from the database and escaped when written to it, but goes
 * to and from JSON as is. The owning shopping list is kept as a ShoppingList stub carrying only
 * its id. objectToJson fills blanks for a missing name or list id and stamps the current time, and
 * the two JSON parsers read most keys only when present, logging any failure and returning what
 * was parsed.
 */
package com.bravonor.models.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.Date;

import org.json.JSONObject;

public class CategoryConverter implements DefinitionSchema {

    public static final String TAG = "CategoryConverter";

    /**
     * Reads the current row; a null cursor returns a default Category. Flags use > 0, so only
     * positive stored values count as true.
     */
    public static Category cursorToEntity(Cursor cursor) {
        Category category = new Category();
        if (cursor != null) {
            category.setId(cursor.getString(cursor
                    .getColumnIndexOrThrow("id")));
            // Names are read through AppUtils.unescape here and written through AppUtils.escape in
            // toContentValues, so change both together.
            category.setName(AppUtils.unescape(cursor.getString(cursor.getColumnIndexOrThrow("name"))));
            category.setCreated(cursor.getLong(cursor
                    .getColumnIndexOrThrow("created")));
            category.setOrdinal(cursor.getInt(cursor
                    .getColumnIndexOrThrow("ordinal_number")));
            // Only the id is set; the list's other fields keep their defaults.
            ShoppingList shoppingList = new ShoppingList();
            shoppingList.setId(cursor.getString(cursor
                    .getColumnIndexOrThrow("id_shopping_list")));
            category.setShoppingList(shoppingList);
            category.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("updated")));
            category.setDeleted(cursor.getInt(cursor
                    .getColumnIndexOrThrow(("is_deleted"))) > 0);
            category.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow(("is_dirty")))
                    > 0);
        }
        return category;
    }

    /**
     * Puts the escaped name, which cursorToEntity unescapes on the way back. The category must not
     * be null.
     */
    public static ContentValues toContentValues(Category category) {
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("name", AppUtils.escape(category.getName()));
        values.put("created", category.getCreated());
        values.put("ordinal_number", category.getOrdinal());
        // Without a shopping list the column is left out entirely, so an update keeps the stored
        // value and an insert gets the column default.
        if (null != category.getShoppingList()) {
            values.put("id_shopping_list", category.getShoppingList().getId());
        }
        values.put("updated", category.getUpdated());
        values.put("is_deleted", category.isDeleted());
        values.put("is_dirty", category.isDirty());
        return values;
    }

    /**
     * Only the first originDevice element is used, as login_id; further elements are ignored.
     */
    public static JSONObject objectToJson(Category category, String... originDevice) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", UserUtils.getCurrentUserEmail());
            if (originDevice.length != 0) {
                json.put("login_id", originDevice[0]);
            }
            json.put("id", category.getId());
            // A null name, and a null list or list id below, become empty strings, so the payload
            // carries these keys rather than dropping them.
            if (category.getName() == null) {
                json.put("name", "");
            } else {
                json.put("name", category.getName());
            }
            json.put("created", category.getCreated());
            if (category.getShoppingList() == null || category.getShoppingList().getId() == null) {
                json.put("id_shopping_list", "");
            } else {
                json.put("id_shopping_list", category.getShoppingList().getId());
            }
            json.put("ordinal_number", category.getOrdinal());
            // Sent as the current time rather than category.getUpdated().
            json.put("updated", new Date().getTime());
            json.put("is_deleted", category.isDeleted());
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "objectToJson", e.getMessage()));
        }
        return json;
    }

    /**
     * Most keys are optional and leave defaults when absent, but updated and is_deleted are
     * required; if either is missing the exception is logged and the category is returned without
     * it.
     */
    public static Category jsonToObject(JSONObject json) {
        Category category = new Category();
        category.setDirty(false);
        try {
            if (json.has("id")) {
                category.setId(json.getString("id"));
            }
            if (json.has("name")) {
                category.setName(json.getString("name"));
            }
            if (json.has("created")) {
                category.setCreated(json.getLong("created"));
            }
            if (json.has("id_shopping_list")) {
                ShoppingList shoppingList = new ShoppingList();
                shoppingList.setId(json.getString("id_shopping_list"));
                category.setShoppingList(shoppingList);
            }
            if (json.has("ordinal_number")) {
                category.setOrdinal(json.getInt("ordinal_number"));
            }
            // A missing itemCount sets the product count to 0 explicitly.
            if (json.has("itemCount")) {
                category.setNumberProducts(json.getInt("itemCount"));
            } else {
                category.setNumberProducts(0);
            }
            category.setUpdated(json.getLong("updated"));
            category.setDeleted(json.getInt("is_deleted") > 0);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "jsonToObject", e));
        }
        return category;
    }

    /**
     * Parses the shortened share form: only id, name and itemCount, each optional. Unlike
     * jsonToObject, the dirty flag is not set and an absent itemCount leaves the count at its
     * default.
     */
    public static Category jsonShareToObject(JSONObject json) {
        Category category = new Category();
        try {
            if (json.has("id")) {
                category.setId(json.getString("id"));
            }
            if (json.has("name")) {
                category.setName(json.getString("name"));
            }
            if (json.has("itemCount")) {
                category.setNumberProducts(json.getInt("itemCount"));
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "jsonToObject", e));
        }
        return category;
    }
}
