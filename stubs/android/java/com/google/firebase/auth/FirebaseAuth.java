// Stand-in for com.google.firebase:firebase-auth (not served): local e-mail accounts, the current user kept in the app's SharedPreferences.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.StandInInitProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

/**
 * The accounts ever signed in (e-mail = uid,creation time) live in a properties file outside the
 * app's data, at the system property bravonor.auth.registry (default: in java.io.tmpdir), so a
 * second install signs in to the same account and sees it as an existing one.
 */
public class FirebaseAuth {

    private static final String PREFS_NAME = "firebase_auth_stand_in";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            return null;
        }
        return new FirebaseUser(uid, prefs.getString("email", null), prefs.getString("display_name", null),
                new FirebaseUserMetadata(prefs.getLong("created", 0), prefs.getLong("last_sign_in", 0)));
    }

    public void signOut() {
        prefs().edit().clear().apply();
    }

    /**
     * Signs the account of this e-mail in, registering it on its first sign-in. A first sign-in
     * has its creation time equal to its last sign-in time. The display name is the part of the
     * e-mail before '@'.
     */
    public FirebaseUser signInWithEmail(String email) throws IOException {
        long now = System.currentTimeMillis();
        String[] account = registerSignIn(email, now);
        prefs().edit()
                .putString("uid", account[0])
                .putString("email", email)
                .putString("display_name", email.substring(0, email.indexOf('@')))
                .putLong("created", Long.parseLong(account[1]))
                .putLong("last_sign_in", now)
                .apply();
        return getCurrentUser();
    }

    void updateEmail(String email) {
        prefs().edit().putString("email", email).apply();
    }

    private static SharedPreferences prefs() {
        return StandInInitProvider.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns {uid, creation time} of the e-mail's account, adding it when it is new. */
    private static synchronized String[] registerSignIn(String email, long now) throws IOException {
        File file = new File(System.getProperty("bravonor.auth.registry",
                new File(System.getProperty("java.io.tmpdir"), "bravonor-auth-registry.properties").getPath()));
        Properties accounts = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                accounts.load(in);
            }
        }
        String account = accounts.getProperty(email);
        if (account == null) {
            String uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            account = uid + "," + now;
            accounts.setProperty(email, account);
            try (OutputStream out = new FileOutputStream(file)) {
                accounts.store(out, "e-mail = uid,creation time");
            }
        }
        return account.split(",");
    }
}
