/*
 * Parses the two server JSON shapes for shared lists into CodeShare objects. Both fill the same
 * fields but under different keys: the friend form uses userId, userDisplayName, listAddress,
 * productTotal, categoryTotal and lastUpdated, the public form authorId, authorName, address,
 * itemCount, categoryCount and lastUpdate.
 */
package com.bravonor.models.converter;

import android.util.Log;

import com.bravonor.models.entity.CodeShare;

import org.json.JSONObject;

public class CodeShareConverter {

    public static final String TAG = "CodeShareConverter";

    /**
     * Every key is required; the first missing one is logged and the CodeShare is returned with
     * that field and all later ones at defaults.
     */
    public static CodeShare dataShareFriendToObject(JSONObject json) {
        CodeShare code = new CodeShare();
        try {
            code.setListId(json.getString("listId"));
            code.setListName(json.getString("listName"));
            code.setAuthorId(json.getString("userId"));
            code.setAuthorName(json.getString("userDisplayName"));
            code.setAddress(json.getString("listAddress"));
            code.setItemCount(json.getInt("productTotal"));
            code.setCategoryCount(json.getInt("categoryTotal"));
            code.setLastUpdate(json.getLong("lastUpdated"));
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "dataShareFriendToObject", e.getMessage()));
        }
        return code;
    }

    /**
     * Here lastUpdate is read before the counts, so a missing lastUpdate also leaves both counts
     * unset.
     */
    public static CodeShare dataSharePublicToObject(JSONObject json) {
        CodeShare code = new CodeShare();
        try {
            code.setListId(json.getString("listId"));
            code.setListName(json.getString("listName"));
            code.setAuthorId(json.getString("authorId"));
            code.setAuthorName(json.getString("authorName"));
            code.setAddress(json.getString("address"));
            code.setLastUpdate(json.getLong("lastUpdate"));
            code.setItemCount(json.getInt("itemCount"));
            code.setCategoryCount(json.getInt("categoryCount"));
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s",
                    "dataSharePublicToObject", e.getMessage()));
        }
        return code;
    }
}
