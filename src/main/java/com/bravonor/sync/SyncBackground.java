/*
 * Sync adapter that, for a logged-in user, refreshes the Firebase token and then runs
 * SyncAdapter.executeSync when SyncHelper reports the server connected. onPerformSync blocks on a
 * latch until the worker thread or the error callback releases it, and records failures as I/O
 * exceptions in the SyncResult. performSync asks the system to run this sync immediately for the
 * account from AccountGeneral.
 */
package com.bravonor.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.bravonor.R;
import com.bravonor.auth.AccountGeneral;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.concurrent.CountDownLatch;

public class SyncBackground extends AbstractThreadedSyncAdapter {
    private static final String TAG = SyncBackground.class.getSimpleName();

    /**
     * Opens the database through a DatabaseClient when the adapter is built, before any sync runs.
     */
    SyncBackground(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        DatabaseClient dbClient = new DatabaseClient(getContext());
        dbClient.openDataBase();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, final SyncResult syncResult) {

        // check user sign in or not
        if (!UserUtils.isLogined()) {
            Log.d(TAG, "User not sign in");
            // Returns without touching syncResult, so no error is reported for a signed-out user.
            return;
        }

        // Refesh Token firebase before sync
        final CountDownLatch done = new CountDownLatch(1);
        // The latch starts at 1. The onSuccess path releases it in the worker's finally block, and
        // the onError path releases it directly.
        UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
            @Override
            public void onSuccess() {
                // The work runs on its own thread; onPerformSync waits for it below, so the
                // sync framework sees the sync finished only when it has.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // check is connect to server
                            if (SyncHelper.checkConnectServer(getContext()) == AppUtils.SERVER_CONNECTED) {
                                new SyncAdapter(getContext()).executeSync();
                            } else if (SyncHelper.checkConnectServer(getContext()) == AppUtils.SERVER_DISCONNECT) {
                                syncResult.stats.numIoExceptions++;
                                Log.d(TAG,getContext().getString(R.string.dialog_msg_connect_server_warning));
                            } else {
                                Log.d(TAG, getContext().getString(R.string.dialog_msg_need_update_app));
                            }
                        } catch (Exception ex) {
                            // Any exception during the check or the sync is also recorded as a
                            // soft I/O error.
                            syncResult.stats.numIoExceptions++;
                            ex.printStackTrace();
                            Log.e(TAG, String.format("%s: %s", ex.getClass().getSimpleName(), ex.getMessage()));
                        } finally {
                            // Runs on every exit, including exceptions, so the waiting
                            // onPerformSync is always released once the thread ends.
                            done.countDown();
                        }
                    }
                }).start();
            }

            @Override
            public void onError(String err) {
                // No worker thread is started on this path, so the latch is released here.
                syncResult.stats.numIoExceptions++;
                Log.e(TAG, err);
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // onSyncCanceled interrupts this thread: the sync is reported finished at once.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Does nothing when no user is logged in. The manual flag makes the request ignore sync
     * settings and backoff, and the expedited flag asks for it to start ahead of queued syncs.
     */
    public static void performSync() {
        if (UserUtils.isLogined()) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(AccountGeneral.getAccount(), UserUtils.AUTHORITIES, settingsBundle);
        }
    }
}
