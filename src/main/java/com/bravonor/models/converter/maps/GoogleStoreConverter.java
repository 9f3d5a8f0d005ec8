/*
 * Reads one place entry from a JSON result into a GoogleStore: its id, name, icon, nearby address
 * and coordinates. Any missing or mistyped key makes it return null instead of a partial object.
 */
package com.bravonor.models.converter.maps;

import android.util.Log;

import com.bravonor.models.maps.GoogleStore;

import org.json.JSONObject;

public class GoogleStoreConverter {

    private static final String TAG = "GoogleStoreConverter";

    /****
     * Json to Object; null when the Json can't be read
     */
    public static GoogleStore jsonToObject(JSONObject jsonObject){
        try{
            GoogleStore object = new GoogleStore();

            // The coordinates are nested under geometry.location. If either level is missing, an
            // exception is thrown and the method returns null.
            JSONObject location = jsonObject.getJSONObject("geometry").getJSONObject("location");

            object.setId(jsonObject.getString("place_id"));
            object.setName(jsonObject.getString("name"));
            object.setIconReference(jsonObject.getString("icon"));
            // The vicinity field serves as the store address.
            object.setAddress(jsonObject.getString("vicinity"));
            object.setLat(location.getDouble("lat"));
            object.setLng(location.getDouble("lng"));

            return object;
        }catch (Exception e){
            // Every failure is logged and returns null, so callers must check the result for null.
            Log.e(TAG, String.format("[%s]: %s", "objectToJson", e.getMessage()));
            return null;
        }
    }



}
