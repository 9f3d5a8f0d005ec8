// Stand-in for com.firebaseui:firebase-ui-auth (not served): a plain e-mail sign-in on the app's own picker layout.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandInInitProvider;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // The returned Task has already succeeded, while FirebaseUI's completes only after its
        // providers have signed out.
        return Tasks.forResult(null);
    }

    public static class IdpConfig {

        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(AuthPickerActivity.PROVIDER_GOOGLE);
            }
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig(AuthPickerActivity.PROVIDER_EMAIL);
            }
        }
    }

    public class SignInIntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();
        private String tosUrl;
        private String privacyPolicyUrl;
        private AuthMethodPickerLayout pickerLayout;

        /** The stand-in has no Smart Lock, so there is nothing to switch. */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.providerId);
            }
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout pickerLayout) {
            this.pickerLayout = pickerLayout;
            return this;
        }

        /**
         * An empty provider list stays empty here, so the picker hides both buttons; FirebaseUI
         * instead falls back to e-mail sign-in.
         */
        public Intent build() {
            return new Intent(StandInInitProvider.getAppContext(), AuthPickerActivity.class)
                    .putStringArrayListExtra(AuthPickerActivity.EXTRA_PROVIDERS, providers)
                    .putExtra(AuthPickerActivity.EXTRA_LAYOUT, pickerLayout)
                    .putExtra(AuthPickerActivity.EXTRA_TOS_URL, tosUrl)
                    .putExtra(AuthPickerActivity.EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl);
        }
    }
}
