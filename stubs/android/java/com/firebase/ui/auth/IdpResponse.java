// Stand-in for com.firebaseui:firebase-ui-auth (not served): the outcome of a sign-in, carried in the result Intent.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {

    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private final String email;
    private final FirebaseUiException error;

    IdpResponse(String email, FirebaseUiException error) {
        this.email = email;
        this.error = error;
    }

    /** Null when the sign-in was cancelled: the result Intent then carries no response. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent != null ? (IdpResponse) resultIntent.getSerializableExtra(EXTRA_IDP_RESPONSE) : null;
    }

    public String getEmail() {
        return email;
    }

    public FirebaseUiException getError() {
        return error;
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_IDP_RESPONSE, this);
    }
}
