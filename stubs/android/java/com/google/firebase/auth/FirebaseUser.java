// Stand-in for com.google.firebase:firebase-auth (not served): the signed-in account of the stand-in FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private String email;
    private final String displayName;
    private final FirebaseUserMetadata metadata;

    FirebaseUser(String uid, String email, String displayName, FirebaseUserMetadata metadata) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.metadata = metadata;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }

    /** The token is opaque: the server stand-in identifies the user by the request's e-mail. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("token-" + uid));
    }

    public Task<Void> updateEmail(String email) {
        this.email = email;
        FirebaseAuth.getInstance().updateEmail(email);
        return Tasks.forResult(null);
    }
}
