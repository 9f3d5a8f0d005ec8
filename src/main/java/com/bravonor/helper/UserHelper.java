/*
 * Stores and looks up user profiles by email through UserDao, with create and update marking a
 * profile dirty unless an extra option argument is passed.
 */
package com.bravonor.helper;

import android.content.Context;

import com.bravonor.models.dao.UserDao;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.UserProfile;

import java.util.ArrayList;
import java.util.Date;

public class UserHelper extends GenericHelper {
    private UserDao mUserDao;

    public UserHelper(Context context) {
        super(context);
        mUserDao = DatabaseClient.userDao;
    }

    public void create(UserProfile user, boolean... option) {
        if (option.length == 0) {
            user.setDirty(true);
        }
        this.mUserDao.create(user);
    }

    public void update(UserProfile user, boolean... option) {
        // Any option argument, true or false, skips both the dirty flag and the timestamp, so the
        // profile is written exactly as passed.
        if (option.length == 0) {
            user.setDirty(true);
            user.setUpdated(new Date().getTime());
        }
        this.mUserDao.update(user);
    }

    public UserProfile getUserByEmail(String email) {
        return this.mUserDao.findByEmail(email);
    }

    public ArrayList<UserProfile> getRecordDirty() {
        return this.mUserDao.findRecordDirty();
    }

    public int countByEmail(String email) {
        return this.mUserDao.countByEmail(email);
    }
}
