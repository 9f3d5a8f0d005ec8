// Stand-in for com.firebaseui:firebase-ui-auth (not served): shows the app's picker layout; either button asks for an e-mail and signs that account in.
package com.firebase.ui.auth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Back leaves with RESULT_CANCELED and no response. A sign-in that cannot be stored leaves with
 * RESULT_CANCELED and a response holding the error.
 */
public class AuthPickerActivity extends AppCompatActivity {

    static final String PROVIDER_GOOGLE = "google.com";
    static final String PROVIDER_EMAIL = "password";
    static final String EXTRA_PROVIDERS = "extra_providers";
    static final String EXTRA_LAYOUT = "extra_layout";
    static final String EXTRA_TOS_URL = "extra_tos_url";
    static final String EXTRA_PRIVACY_POLICY_URL = "extra_privacy_policy_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthMethodPickerLayout pickerLayout = (AuthMethodPickerLayout) getIntent().getSerializableExtra(EXTRA_LAYOUT);
        List<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);
        setContentView(pickerLayout.mainLayout);
        setUpButton(pickerLayout.googleButtonId, providers.contains(PROVIDER_GOOGLE));
        setUpButton(pickerLayout.emailButtonId, providers.contains(PROVIDER_EMAIL));

        String tosUrl = getIntent().getStringExtra(EXTRA_TOS_URL);
        String privacyPolicyUrl = getIntent().getStringExtra(EXTRA_PRIVACY_POLICY_URL);
        if (pickerLayout.tosPpView != 0 && tosUrl != null && privacyPolicyUrl != null) {
            SpannableStringBuilder text = new SpannableStringBuilder("By continuing, you accept our ");
            text.append("Terms of Service", new URLSpan(tosUrl), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(" and ");
            text.append("Privacy Policy", new URLSpan(privacyPolicyUrl), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(".");
            TextView tosPp = findViewById(pickerLayout.tosPpView);
            tosPp.setText(text);
            tosPp.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void setUpButton(int buttonId, boolean available) {
        if (buttonId == 0) {
            return;
        }
        View button = findViewById(buttonId);
        button.setVisibility(available ? View.VISIBLE : View.GONE);
        // Both buttons open the same e-mail dialog, so the Google button never starts a Google
        // sign-in, as it does in FirebaseUI.
        button.setOnClickListener(view -> askEmail());
    }

    private void askEmail() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint("E-mail");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Sign in with e-mail")
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show(), so an invalid address keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String email = input.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                input.setError("Enter a valid e-mail address");
                return;
            }
            dialog.dismiss();
            signIn(email);
        });
    }

    private void signIn(String email) {
        try {
            // Only an e-mail is asked for and no password is checked, unlike FirebaseUI's e-mail
            // flow, which asks for a password before signing in.
            FirebaseAuth.getInstance().signInWithEmail(email);
            setResult(RESULT_OK, new IdpResponse(email, null).toIntent());
        } catch (IOException e) {
            setResult(RESULT_CANCELED,
                    new IdpResponse(null, new FirebaseUiException(ErrorCodes.UNKNOWN_ERROR, e.getMessage())).toIntent());
        }
        finish();
    }
}
