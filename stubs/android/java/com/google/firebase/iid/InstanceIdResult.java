// Stand-in for com.google.firebase:firebase-iid (needs Google Play services, which no machine here has): the result of FirebaseInstanceId.getInstanceId.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
