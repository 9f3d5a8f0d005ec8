/*
 * Drives Firebase UI sign-in and, on success, sets up the local data for the signed-in account.
 * When the user is already logged in, onCreate forwards straight to MainActivity; otherwise it
 * opens the local database, keeps its handle in mDB, and launches the Google and email picker with
 * a custom layout and localized, theme-aware terms and privacy links. onActivityResult checks the
 * returned email, refreshes the token, and tests the server on a background thread. If the server
 * is reachable it resets lastUpdated and branches to signUp, which creates a local profile and
 * asks whether to keep local data, or to signIn, which confirms and then processAfterSignIn clears
 * local data and downloads all server records. Failed or unreachable paths show dialogs that sign
 * out or relaunch this activity.
 */
package com.bravonor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.AuthMethodPickerLayout;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.FirebaseUser;
import com.bravonor.R;
import com.bravonor.auth.AccountGeneral;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.converter.UserConverter;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SignInActivity extends AppCompatActivity {

    private static final String TAG = SignInActivity.class.getSimpleName();
    // Activity results
    private static final int RC_SIGN_IN = 1000;
    /**
     * Both hold this activity; the anonymous classes and lambdas below use them for dialogs,
     * sign-out and database helpers.
     */
    private Activity mActivity;
    private Context mContext;
    private PrefManager prefManager;
    private SQLiteDatabase mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        prefManager = new PrefManager(this);
        if (UserUtils.isLogined()) {
            startActivity(new Intent(SignInActivity.this, MainActivity.class));
            finish();
        } else {
            // Set status upload FCM token for device
            prefManager.putBoolean("firebase_fcm_uploaded_device", false);
            DatabaseClient databaseClient = new DatabaseClient(mContext);
            // mDB is kept so processAfterSignIn can clear local data before downloading.
            databaseClient.openDataBase();
            mDB = databaseClient.getMyDatabase();

            // choose authentication providers
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.GoogleBuilder().build(),
                    new AuthUI.IdpConfig.EmailBuilder().build());

            // Create and launch sign-in intent
            AuthMethodPickerLayout customLayout = new AuthMethodPickerLayout
                    .Builder(R.layout.activity_sign_in)
                    .setGoogleButtonId(R.id.button_login_google)
                    .setEmailButtonId(R.id.button_login_email)
                    .setTosAndPrivacyPolicyId(R.id.txt_privacy_terms)
                    .build();

            // The stored app language wins; when it is empty the device locale is used, so an
            // empty preference on a device set to "fr" puts "fr" into both links.
            String languageCode = prefManager.getString("app_language_code", "");
            String url_termString = "";
            String url_privacyString = "";
            if (TextUtils.isEmpty(languageCode)) {
                languageCode = Locale.getDefault().getLanguage();
            }
            // The mask keeps only the night bits of uiMode; any value other than
            // UI_MODE_NIGHT_YES, including undefined, takes the light links.
            int currentMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            if (currentMode == Configuration.UI_MODE_NIGHT_YES) {
                url_privacyString = String.format("https://legal.example/privacy?view=bravonor&lang=%s&dark_mode=true", languageCode);
                url_termString = String.format("https://legal.example/terms?view=bravonor&lang=%s&dark_mode=true", languageCode);
            } else {
                url_privacyString = String.format("https://legal.example/privacy?view=bravonor&lang=%s&dark_mode=false", languageCode);
                url_termString = String.format("https://legal.example/terms?view=bravonor&lang=%s&dark_mode=false", languageCode);
            }

            // The result comes back to onActivityResult under RC_SIGN_IN.
            startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder()
                            .setIsSmartLockEnabled(false)
                            .setAvailableProviders(providers)
                            .setTosAndPrivacyPolicyUrls(url_termString, url_privacyString)
                            .setAuthMethodPickerLayout(customLayout)
                            .build(),
                    RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RC_SIGN_IN is the request code
        if (requestCode == RC_SIGN_IN) {
            // The response may be null; the failure branch below treats that as the user
            // cancelling.
            IdpResponse response = IdpResponse.fromResultIntent(data);
            // Successfully signed in
            if (resultCode == RESULT_OK) {
                String newEmail = null;
                if (response != null) {
                    newEmail = response.getEmail();
                }
                // A successful result without an email is handled as a failed verification: the
                // user is signed out and the activity relaunches.
                if (TextUtils.isEmpty(newEmail))
                    showAuthFailed();
                else {
                    FirebaseUser firebaseUser = UserUtils.getCurrentUser();
                    // The Firebase user's email is filled from the provider response only when it
                    // has none of its own.
                    if (TextUtils.isEmpty(firebaseUser.getEmail()))
                        firebaseUser.updateEmail(newEmail);

                    // The login state is checked again before any server work; if it does not
                    // hold, the same failure dialog as a missing email is shown.
                    if (UserUtils.isLogined()) {
                        UserUtils.refeshTokenFirebase(this, new MyCallback() {
                            @Override
                            public void onSuccess() {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The server check runs on this background thread, and
                                        // every dialog or navigation it leads to is posted back
                                        // with runOnUiThread. The disconnected branch calls
                                        // checkConnectServer again, so it compares against a
                                        // second result.
                                        if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_CONNECTED) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    //Clear lastUpdated
                                                    SyncHelper helper = new SyncHelper(mContext);
                                                    // lastUpdated is reset before both sign-up and
                                                    // sign-in, ahead of any dialog.
                                                    helper.resetLastUpdated();
                                                    if (UserUtils.isSignUp()) {
                                                        Log.d(TAG, "Sign up");
                                                        signUp();
                                                    } else {
                                                        Log.d(TAG, "Sign in");
                                                        signIn();
                                                    }
                                                }
                                            });
                                        } else if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_DISCONNECT) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                    builder.setMessage(R.string.dialog_msg_connect_server_warning);
                                                    builder.setCancelable(false);
                                                    builder.setNeutralButton(
                                                            "OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    // Dismissing the server warning signs the user out,
                                                                    // which is the only way out of this non-cancelable
                                                                    // dialog.
                                                                    UserUtils.signOut(mActivity, mContext);
                                                                }
                                                            });

                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                            });

                                        } else {
                                            // Any status other than connected or disconnected is
                                            // shown as needing an app update, and OK also signs
                                            // out.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                    builder.setMessage(R.string.dialog_msg_need_update_app);
                                                    builder.setCancelable(false);
                                                    builder.setNeutralButton(
                                                            "OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    UserUtils.signOut(mActivity, mContext);
                                                                }
                                                            });
                                                    AlertDialog alertDialog = builder.create();
                                                    alertDialog.show();
                                                }
                                            });
                                        }
                                    }
                                }).start();

                            }

                            @Override
                            public void onError(String e) {
                                Log.e(TAG, e);
                                // A failed token refresh only logs and shows a dialog; no server
                                // check or local change happens.
                                AppUtils.showDialogRefeshTokenFailed(mContext);
                            }
                        });
                    } else showAuthFailed();
                }

                // Sign in failed. If response is null the user canceled the
                // sign-in flow using the back button. Otherwise check
                // response.getError().getErrorCode() and handle the error.
            } else {
                // A null response (cancelled with Back) goes to MainActivity without signing in.
                if (response == null) {
                    startActivity(new Intent(SignInActivity.this, MainActivity.class));
                    finish();
                } else {
                    String msg = "Unknown sign in response";
                    // Only NO_NETWORK and UNKNOWN_ERROR get their own message; every other error
                    // code keeps the generic text.
                    if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                        msg = getString(R.string.fui_no_internet);
                    } else if (response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
                        msg = "Unkown Error";
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(msg);
                    builder.setCancelable(false);
                    builder.setNeutralButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Relaunching with the same intent runs onCreate again, which
                                    // restarts the sign-in flow while the user is not logged in.
                                    Intent intent = getIntent();
                                    finish();
                                    startActivity(intent);
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        } else {
            Log.d(TAG, "onActivityResult unknown");
        }
    }

    /**
     * A profile whose email comes back empty counts as not found, so a local profile is created
     * from the Firebase user, with the currency from UserUtils.getCurrencyCode, only when none
     * exists. Both answers create the sync account and go to MainActivity; "No" also wipes all
     * local data first.
     */
    private void signUp() {
        UserHelper userHelper = new UserHelper(mContext);
        UserProfile userFromLocal = userHelper.getUserByEmail(UserUtils.getCurrentUserEmail());
        if (StringUtils.isEmpty(userFromLocal.getEmail())) {
            Log.d(TAG, "Create user");
            UserProfile userProfile = UserConverter.firebaseUserToObject(mContext);
            String currencyCode = UserUtils.getCurrencyCode(mContext);
            userProfile.setCurrency(currencyCode);
            userHelper.create(userProfile);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.dialog_msg_confirm_keep_data));
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", (dialog, id) -> {
            AccountGeneral.createSyncAccount(mContext, UserUtils.getCurrentUserEmail());
            startActivity(new Intent(SignInActivity.this, MainActivity.class));
            finish();
        });

        builder.setNegativeButton("No", (dialog, id) -> {
            AccountGeneral.createSyncAccount(mContext, UserUtils.getCurrentUserEmail());
            // delete local data
            DatabaseClient databaseClient = new DatabaseClient(mContext);
            // This clear runs on the UI thread through a new writable database, not through mDB.
            DatabaseClient.clearAllData(databaseClient.getWritableDatabase());
            startActivity(new Intent(SignInActivity.this, MainActivity.class));
            finish();
        });
        AlertDialog alertDialog = builder.create();
        // The button colours are set after show(), because AlertDialog creates its buttons only
        // when it is shown.
        alertDialog.show();
        // Negative button text color
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.color_negative));
        // Positive button text color
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Continue leads to processAfterSignIn, which replaces local data with the server copy; Cancel
     * signs out.
     */
    private void signIn() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.dialog_msg_confirm_sign_in));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.abc_continue),
                (dialog, id) -> processAfterSignIn());
        builder.setNegativeButton(getString(R.string.abc_cancel),
                (dialog, id) -> UserUtils.signOut(mActivity, mContext));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Negative button text color
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.color_negative));
        // Positive button text color
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * On a background thread, local data is cleared through mDB before the server is checked, so
     * it is already gone even when the server turns out unreachable. When connected, all records
     * are downloaded with the progress dialog handed to the adapter. The sync account is then
     * created and MainActivity started on the UI thread.
     */
    private void processAfterSignIn() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_syncing_data));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        Thread syncThread = new Thread(() -> {
            // Clearing first means the downloaded records are the only data left.
            DatabaseClient.clearAllData(mDB);
            if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_CONNECTED) {
                SyncAdapter syncAdapter = new SyncAdapter(mActivity, mContext, progressDialog);
                syncAdapter.getAllRecordFromServer();
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    AccountGeneral.createSyncAccount(mContext, UserUtils.getCurrentUserEmail());
                    startActivity(new Intent(SignInActivity.this, MainActivity.class));
                    finish();
                });
            } else if (SyncHelper.checkConnectServer(mContext) == AppUtils.SERVER_DISCONNECT) {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    DialogNeutralButton dialogNeutralButton
                            = new DialogNeutralButton(mContext);
                    dialogNeutralButton.show(getString(R.string.dialog_msg_connect_server_warning));
                    dialogNeutralButton.setListener((dialogInterface -> {
                        UserUtils.signOut(mActivity, mContext);
                        // Re-launch
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }));
                });

            } else {
                progressDialog.dismiss();
                runOnUiThread(() -> {
                    DialogNeutralButton dialogNeutralButton
                            = new DialogNeutralButton(mContext);
                    dialogNeutralButton.show(getString(R.string.dialog_msg_need_update_app));
                    dialogNeutralButton.setListener((dialogInterface -> {
                        UserUtils.signOut(mActivity, mContext);
                        // Re-launch
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    }));
                });
            }
        });
        syncThread.start();
        // The spinner is shown after the thread starts; each branch of the thread dismisses it.
        progressDialog.show();
    }

    /**
     * Signs out of Firebase UI first, so relaunching from the dialog starts a fresh sign-in
     * instead of forwarding a half-verified user.
     */
    private void showAuthFailed() {
        AuthUI.getInstance().signOut(mContext);
        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Account verification failed. Try again !!!");
        builder.setCancelable(false);
        builder.setNeutralButton(
                "OK",
                (dialog, id) -> {
                    // Re-launch
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                });
        // Create the alert dialog using alert dialog builder
        AlertDialog dialog = builder.create();

        // Finally, display the dialog
        dialog.show();
    }
}
