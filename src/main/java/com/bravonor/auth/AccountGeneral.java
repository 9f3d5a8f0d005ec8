package com.bravonor.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.bravonor.AppConfig;
import com.bravonor.utils.UserUtils;

/**
 * The device account that the sync framework runs SyncService for: one account of type
 * UserUtils.ACCOUNT_TYPE named by the signed-in user's email, syncing authority
 * UserUtils.AUTHORITIES.
 */
public class AccountGeneral {

    /**
     * Adds the account for this email and turns on its automatic and periodic sync (every
     * AppConfig.SYNC_FREQUENCY seconds). An account that already exists is left as it is.
     */
    public static void createSyncAccount(Context context, String email) {
        Account account = new Account(email, UserUtils.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(context);
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, UserUtils.AUTHORITIES, 1);
            ContentResolver.setSyncAutomatically(account, UserUtils.AUTHORITIES, true);
            ContentResolver.addPeriodicSync(account, UserUtils.AUTHORITIES, new Bundle(), AppConfig.SYNC_FREQUENCY);
        }
    }

    /**
     * The account of the signed-in user; call it only while a user is signed in.
     */
    public static Account getAccount() {
        return new Account(UserUtils.getCurrentUserEmail(), UserUtils.ACCOUNT_TYPE);
    }

    /**
     * Removes every account of the app's type, which also ends its syncs.
     */
    public static void removeAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(UserUtils.ACCOUNT_TYPE)) {
            accountManager.removeAccount(account, null, null);
        }
    }
}
