/*
 * Keeps UserProfile rows in the user table, using email as the key for every lookup, update and
 * delete. Writes convert the profile to ContentValues through UserConverter into the initialValues
 * field and hand it to the inherited insert or update. Any exception is logged and swallowed.
 * delete removes matching rows rather than writing values back.
 */
package com.bravonor.models.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravonor.models.converter.UserConverter;
import com.bravonor.models.database.DBContentProvider;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.UserProfile;

import java.util.ArrayList;

public class UserDao extends DBContentProvider {
    private final String TAG = "UserDao";
    private final String TABLE_NAME = "user";
    private final String[] COLUMNS = DefinitionSchema.COLUMNS_USER;
    private ContentValues initialValues;

    public UserDao(SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }

    @Override
    public UserProfile cursorToEntity(Cursor cursor) {
        return UserConverter.cursorToEntity(cursor);
    }

    private void setContentValue(UserProfile userProfile) {
        initialValues = UserConverter.toContentValues(userProfile);
    }

    private ContentValues getContentValue() {
        return initialValues;
    }

    public void create(UserProfile userProfile) {
        setContentValue(userProfile);
        try {
            super.insert(TABLE_NAME, getContentValue());
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "create", e.getMessage()));
        }
    }

    /**
     * Every row whose email equals the profile's email is overwritten with the profile's values. A
     * null email becomes the text "null" through String.valueOf.
     */
    public void update (UserProfile userProfile) {
        String selection = "email" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(userProfile.getEmail())};
        setContentValue(userProfile);
        try {
            super.update(TABLE_NAME, getContentValue(), selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "update", e.getMessage()));
        }
    }

    /**
     * The email is passed as is, without String.valueOf, and every row with that email is removed.
     */
    public void delete (UserProfile userProfile) {
        String selection = "email" + " = ?";
        String[] selectionArgs = new String[]{userProfile.getEmail()};
        try {
            super.delete(TABLE_NAME, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, String.format("[%s]: %s", "Delete", e.getMessage()));
        }
    }

    /**
     * Returns a new empty UserProfile, not null, when no row matches. With several matches, the
     * last one read is kept.
     */
    public UserProfile findByEmail(String email) {
        String selection = "email" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(email)};
        UserProfile userProfile = new UserProfile();
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                userProfile = UserConverter.cursorToEntity(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return userProfile;
    }

    /**
     * Counts by fetching the matching rows with all columns and reading getCount, rather than
     * running a count(*) query. The result is the number of rows with this email.
     */
    public int countByEmail (String email) {
        String selection = "email" + " = ?";
        String[] selectionArgs = new String[] {String.valueOf(email)};
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns every row with is_dirty = 1, or an empty list when none are flagged.
     */
    public ArrayList<UserProfile> findRecordDirty () {
        ArrayList<UserProfile> userProfiles = new ArrayList<>();
        String selection = "is_dirty" + " = 1";
        Cursor cursor = super.query(TABLE_NAME, COLUMNS, selection, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UserProfile userProfile = cursorToEntity(cursor);
                userProfiles.add(userProfile);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return userProfiles;
    }
}
