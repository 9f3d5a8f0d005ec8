/*
 * Reads one user-defined store from JSON into a UserStore, including the id of its author. Any
 * missing or mistyped key makes it return null rather than a partly filled store.
 */
package com.bravonor.models.converter.maps;

import android.util.Log;

import com.bravonor.models.maps.UserStore;

import org.json.JSONObject;

public class UserStoreConverter {

    private static final String TAG = "UserStoreConverter";

    /****
     * Json to Object; null when the Json can't be read
     */
    public static UserStore jsonToObject(JSONObject jsonObject){
        try{
            UserStore object = new UserStore();

            // The user_id key becomes the author id.
            object.setAuthorId(jsonObject.getString("user_id"));
            object.setId(jsonObject.getString("id"));
            object.setName(jsonObject.getString("name"));
            object.setAddress(jsonObject.getString("address"));
            // The coordinates are flat latitude and longitude keys, not nested as in the Google
            // place format.
            object.setLat(jsonObject.getDouble("latitude"));
            object.setLng(jsonObject.getDouble("longitude"));

            return object;
        }catch (Exception e){
            // Any failure is logged and returns null, so callers must check for null.
            Log.e(TAG, String.format("[%s]: %s", "objectToJson", e.getMessage()));
            return null;
        }
    }
}
