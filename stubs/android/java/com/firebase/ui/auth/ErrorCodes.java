// Stand-in for com.firebaseui:firebase-ui-auth (not served): the error codes of a failed sign-in.
package com.firebase.ui.auth;

public final class ErrorCodes {

    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
