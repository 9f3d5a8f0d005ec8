package com.bravonor.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the system bind the Authenticator of the sync account type.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
