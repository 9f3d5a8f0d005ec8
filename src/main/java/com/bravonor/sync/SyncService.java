package com.bravonor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncService extends Service {
    //Logging TAG
    private static final String TAG = "SyncService";
    // Storage for an instance of the sync adapter
    private static SyncBackground syncBackground = null;
    // Object to use as a thread-safe lock
    private static final Object syncAdapterLock = new Object();

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (syncAdapterLock) {
            if (syncBackground == null) {
                // The application context is passed instead of the service, so the static instance
                // does not keep a destroyed service alive.
                syncBackground = new SyncBackground(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so syncBackground is already set here.
        return syncBackground.getSyncAdapterBinder();
    }
}
