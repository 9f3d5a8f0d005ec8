/*
 * Converts a ShoppingList between three forms: a database cursor row, ContentValues for writing
 * the same columns back, and a JSON object for exchange. All methods are static and keep no state.
 * A round trip through the database escapes and unescapes the name. The JSON path sends the name
 * as it is, adds the signed-in user's email as user_id, and leaves out is_dirty. jsonToObject
 * always marks the result as not dirty.
 */
package com.bravonor.models.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import org.json.JSONObject;

public class ShoppingListConverter implements DefinitionSchema {

    /**
     * Log tag used by the two JSON methods when they catch an exception.
     */
    private static final String TAG = "ShoppingListConverter";
    /****
     * Cursor to Shopping List
     */
    public static ShoppingList cursorToEntity(Cursor cursor){
        // A null cursor yields a blank ShoppingList with default fields, never null. Otherwise the
        // cursor must already sit on a row, and every listed column must be in its projection, or
        // getColumnIndexOrThrow throws.
        ShoppingList object = new ShoppingList();

        if(cursor != null) {
            object.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            // The name is read through AppUtils.unescape, and toContentValues writes it through
            // AppUtils.escape. A name that goes to the database and back passes through both.
            object.setName(AppUtils.unescape(cursor.getString(cursor.getColumnIndexOrThrow("name"))));
            object.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow("created")));
            object.setTypeSort(cursor.getInt(cursor.getColumnIndexOrThrow("sort_type")));
            object.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
            object.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
            object.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
            object.setStoreMap(cursor.getBlob(cursor.getColumnIndexOrThrow("store_map")));
            object.setOrdinal(cursor.getInt(cursor.getColumnIndexOrThrow("ordinal_number")));
            object.setCodeShared(cursor.getString(cursor.getColumnIndexOrThrow("code_shared")));
            object.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("updated")));
            // Flags are stored as integers, and any value above zero reads as true, so 1 gives
            // true and 0 gives false.
            object.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("is_deleted")) > 0);
            object.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow("is_dirty")) > 0);
        }

        return object;
    }

    /****
     * Shopping List to Content Values
     */
    public static ContentValues toContentValues(ShoppingList shoppingList){
        // The keys match the columns cursorToEntity reads, including id, so the same values can
        // feed an insert or an update.
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", shoppingList.getId());
        contentValues.put("name", AppUtils.escape(shoppingList.getName()));
        contentValues.put("created", shoppingList.getCreated());
        contentValues.put("sort_type", shoppingList.getTypeSort());
        contentValues.put("ordinal_number", shoppingList.getOrdinal());
        // A null address is stored as an empty string, so after a round trip through the database
        // it reads back as "" rather than null.
        if(shoppingList.getAddress() == null){
            contentValues.put("address", "");
        }else {
            contentValues.put("address", shoppingList.getAddress());
        }
        contentValues.put("latitude", shoppingList.getLatitude());
        contentValues.put("longitude", shoppingList.getLongitude());
        contentValues.put("store_map", shoppingList.getStoreMap());
        contentValues.put("code_shared", shoppingList.getCodeShared());
        contentValues.put("updated", shoppingList.getUpdated());
        // Booleans are bound as 1 or 0, which cursorToEntity turns back into true or false through
        // its "> 0" test.
        contentValues.put("is_deleted", shoppingList.isDeleted());
        contentValues.put("is_dirty", shoppingList.isDirty());

        return contentValues;
    }

    /****
     * Shopping List to Json
     */
    public static JSONObject objectToJson(ShoppingList shoppingList, String... originDevice){
        // Any exception while filling the object is caught below, so the caller can get a partly
        // filled JSONObject rather than an error.
        JSONObject jsonObject = new JSONObject();

        try {
            // user_id comes from the current user's email, not from the list itself.
            jsonObject.put("user_id", UserUtils.getCurrentUserEmail());
            // Only the first vararg is used. With no argument, the login_id key is left out
            // entirely.
            if(originDevice.length != 0) {
                jsonObject.put("login_id", originDevice[0]);
            }
            jsonObject.put("id", shoppingList.getId());
            // The name goes out unescaped, unlike the database path, which passes it through
            // AppUtils.escape.
            jsonObject.put("name", shoppingList.getName());
            jsonObject.put("created", shoppingList.getCreated());
            jsonObject.put("sort_type", shoppingList.getTypeSort());
            jsonObject.put("ordinal_number", shoppingList.getOrdinal());
            if(shoppingList.getAddress() == null){
                jsonObject.put("address", "");
            }else {
                jsonObject.put("address", shoppingList.getAddress());
            }
            jsonObject.put("latitude", shoppingList.getLatitude());
            jsonObject.put("longitude", shoppingList.getLongitude());
            // lengthPhoto is 0 both for a null map and for an empty array. Both are sent as "",
            // which jsonToObject turns back into a null map.
            int lengthPhoto = (shoppingList.getStoreMap() != null ? shoppingList.getStoreMap().length : 0);
            if(lengthPhoto != 0){
                jsonObject.put("store_map", AppUtils.convertBytesToString(shoppingList.getStoreMap()));
            }else{
                jsonObject.put("store_map", "");
            }
            // A null sharing code is sent as "", so jsonToObject always finds the key.
            if(shoppingList.getCodeShared() == null){
                jsonObject.put("code_shared", "");
            }else{
                jsonObject.put("code_shared", shoppingList.getCodeShared());
            }
            jsonObject.put("updated", shoppingList.getUpdated());
            // is_dirty is never sent, because dirtiness is local state that the receiving side
            // sets itself.
            jsonObject.put("is_deleted", shoppingList.isDeleted());

        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "objectToJson", e.getMessage()));
        }

        return jsonObject;
    }

    /****
     * Json to Shopping List
     */
    public static ShoppingList jsonToObject(JSONObject jsonObject){
        ShoppingList object = new ShoppingList();
        // An object built from JSON mirrors the remote copy, so it starts out not dirty and will
        // not be picked up as pending local changes.
        object.setDirty(false);

        // Every key is read with a get method, which throws when the key is missing or has the
        // wrong type. The first such key stops parsing, and the later fields keep their defaults
        // while the object is still returned.
        try{
            object.setId(jsonObject.getString("id"));
            object.setName(jsonObject.getString("name"));
            object.setCreated(jsonObject.getLong("created"));
            object.setTypeSort(jsonObject.getInt("sort_type"));
            object.setOrdinal(jsonObject.getInt("ordinal_number"));
            object.setAddress(jsonObject.getString("address"));
            object.setLatitude(jsonObject.getDouble("latitude"));
            object.setLongitude(jsonObject.getDouble("longitude"));
            // An empty or absent-valued store_map string becomes a null map, mirroring how
            // objectToJson writes null or empty maps.
            if(TextUtils.isEmpty(jsonObject.getString("store_map"))) {
                object.setStoreMap(null);
            }else {
                object.setStoreMap(AppUtils.convertStringToBytes(jsonObject.getString("store_map")));
            }

            object.setCodeShared(jsonObject.getString("code_shared"));
            object.setUpdated(jsonObject.getLong("updated"));
            // is_deleted is read as an integer, and any value above zero means deleted.
            object.setDeleted(jsonObject.getInt("is_deleted") > 0);
        }catch (Exception e){
            // Logs the whole exception, not just its message, then falls through to return the
            // partly filled object.
            Log.e(TAG, String.format("[%s]: %s", "jsonToObject", e));
        }

        return object;
    }

}
