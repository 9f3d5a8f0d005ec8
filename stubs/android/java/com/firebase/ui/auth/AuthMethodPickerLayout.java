// Stand-in for com.firebaseui:firebase-ui-auth (not served): the app's own picker layout and the ids of its buttons.
package com.firebase.ui.auth;

import java.io.Serializable;

/**
 * This stub is Serializable, while FirebaseUI's AuthMethodPickerLayout is Parcelable and maps each
 * provider to its button id.
 */
public class AuthMethodPickerLayout implements Serializable {

    final int mainLayout;
    final int googleButtonId;
    final int emailButtonId;
    final int tosPpView;

    private AuthMethodPickerLayout(Builder builder) {
        mainLayout = builder.mainLayout;
        googleButtonId = builder.googleButtonId;
        emailButtonId = builder.emailButtonId;
        tosPpView = builder.tosPpView;
    }

    public static class Builder {

        private final int mainLayout;
        private int googleButtonId;
        private int emailButtonId;
        private int tosPpView;

        public Builder(int mainLayout) {
            this.mainLayout = mainLayout;
        }

        public Builder setGoogleButtonId(int googleButtonId) {
            this.googleButtonId = googleButtonId;
            return this;
        }

        public Builder setEmailButtonId(int emailButtonId) {
            this.emailButtonId = emailButtonId;
            return this;
        }

        public Builder setTosAndPrivacyPolicyId(int tosPpView) {
            this.tosPpView = tosPpView;
            return this;
        }

        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout(this);
        }
    }
}
