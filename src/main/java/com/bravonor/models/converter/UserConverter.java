/*
 * Converts a UserProfile between a database cursor row, ContentValues, the signed-in Firebase
 * user, and JSON. All methods are static and keep no state. The database forms carry the is_dirty
 * flag. The JSON forms omit it, and jsonToObject always marks the profile as not dirty.
 */
package com.bravonor.models.converter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.firebase.auth.FirebaseUser;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.utils.UserUtils;

import java.util.Date;

import org.json.JSONObject;

public class UserConverter implements DefinitionSchema {

    public static final String TAG = "UserConverter";

    /****
     * Cursor to User Profile
     */
    public static UserProfile cursorToEntity(Cursor cursor){
        // A null cursor gives an empty profile instead of null. A non-null cursor must be on a row
        // that holds every listed column.
        UserProfile object = new UserProfile();

        if(cursor != null) {
            object.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
            object.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow("created")));
            object.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("display_name")));
            object.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
            object.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("currency")));
            object.setUpdated(cursor.getLong(cursor.getColumnIndexOrThrow("updated")));
            // Any stored value above zero reads as dirty.
            object.setDirty(cursor.getInt(cursor.getColumnIndexOrThrow("is_dirty")) > 0);
        }

        return object;
    }

    /****
     * User Profile to Content Values
     */
    public static ContentValues toContentValues(UserProfile userProfile){
        ContentValues contentValues = new ContentValues();

        // The keys match those read by cursorToEntity, so values written here load back field for
        // field.
        contentValues.put("id", userProfile.getId());
        contentValues.put("created", userProfile.getCreated());
        contentValues.put("display_name", userProfile.getDisplayName());
        contentValues.put("email", userProfile.getEmail());
        contentValues.put("currency", userProfile.getCurrency());
        contentValues.put("updated", userProfile.getUpdated());
        contentValues.put("is_dirty", userProfile.isDirty());

        return contentValues;
    }

    /****
     * Firebase User to Object
     */
    public static UserProfile firebaseUserToObject(Context context){
        UserProfile object = new UserProfile();

        // Only when a user is signed in are the display name, uid and email copied. Otherwise an
        // empty profile is returned. Created, currency and updated are never filled here.
        if(UserUtils.isLogined()){
            FirebaseUser user = UserUtils.getCurrentUser();

            object.setDisplayName(user.getDisplayName());
            // The profile id is the Firebase uid, not the email.
            object.setId(user.getUid());
            object.setEmail(user.getEmail());
        }

        return object;
    }

    /****
     * Object to Json
     */
    public static JSONObject objectToJson(UserProfile userProfile, String... originDevice){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", userProfile.getId());
            // login_id is added only when a first vararg is given.
            if(originDevice.length != 0) {
                jsonObject.put("login_id", originDevice[0]);
            }
            jsonObject.put("created", userProfile.getCreated());
            jsonObject.put("display_name", userProfile.getDisplayName());
            jsonObject.put("email", userProfile.getEmail());
            jsonObject.put("currency", userProfile.getCurrency());
            // updated is stamped with the current time at serialisation, not the profile's stored
            // value. A profile updated at 1000 and sent at 5000 goes out with 5000.
            jsonObject.put("updated", new Date().getTime());
        } catch (Exception e) {
            // On an exception only the message is logged, and the partly built JSONObject is still
            // returned.
            Log.e(TAG, String.format("[%s]: %s", "objectToJson", e.getMessage()));
        }

        return jsonObject;
    }

    /****
     * Json to Object
     */
    public static UserProfile jsonToObject(JSONObject jsonObject){
        UserProfile object = new UserProfile();
        // A profile read from JSON is treated as matching the remote copy, so it starts out not
        // dirty.
        object.setDirty(false);

        try{
            // id, created, display_name and email are required, and the first one missing stops
            // parsing. currency and updated are optional and guarded by has(), so their absence
            // leaves the defaults.
            object.setId(jsonObject.getString("id"));
            object.setCreated(jsonObject.getLong("created"));
            object.setDisplayName(jsonObject.getString("display_name"));
            object.setEmail(jsonObject.getString("email"));
            if(jsonObject.has("currency")) {
                object.setCurrency(jsonObject.getString("currency"));
            }
            if(jsonObject.has("updated")) {
                object.setUpdated(jsonObject.getLong("updated"));
            }
        }catch (Exception e){
            // Logs the whole exception and returns the partly filled profile.
            Log.e(TAG, String.format("[%s]: %s", "jsonToObject", e));
        }

        return object;
    }

}
