/*
 * Settings screen for language, font size, currency, database backup and restore, automatic
 * backup, link import, delivery address and sign-out. The layout is inflated in onCreateView, then
 * onActivityCreated loads preferences, fills the views in initViews and wires clicks in
 * setOnListener, with most rows handled by the single onClick switch. Choices are kept in
 * PrefManager keys that initViews reads back when the screen is rebuilt. Backup, restore and auto
 * backup share one storage permission request, and actionAfterStoragePermissionGranted records
 * which of them asked so onRequestPermissionsResult can resume it. Sign-out runs its server upload
 * and local data wipe on a background thread and returns to the UI thread for dialogs.
 */
package com.bravonor.fragments.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.DeliveryAddressActivity;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.SettingsActivity;
import com.bravonor.common.PrefManager;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.common.dialog.DialogNeutralButton;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.network.NetworkHelper;
import com.bravonor.notification.DeviceHelper;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.sync.SyncBackground;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Rows handled here go through the one onClick method it implements; the toolbar, link import
 * switch and delivery address row have their own lambda listeners and bypass it.
 */
public class MainSettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MainSettingsFragment.class.getSimpleName();
    /**
     * Taken from SettingsActivity's static field rather than opened here; signOut clears and
     * closes it.
     */
    private DatabaseClient databaseClient;
    private PrefManager prefManager;

    private SwitchCompat mSwitchAutoBackup;
    private SwitchCompat mSwitchLinkImport;
    private ConstraintLayout mSettingLanguage;
    private ConstraintLayout mSettingsBackup,mLayoutDeliveryAddress;
    private ConstraintLayout mSettingsRestore, mLayoutSignOut;
    private TextView twBackup;
    private ConstraintLayout mSettingFontSize;
    private ConstraintLayout mSettingsCurrency;
    private TextView textCurrency;
    private Toolbar mToolbar;

    /**
     * In-memory copy of the auto backup choice; changeAutoBackup flips it together with the switch
     * and app_is_auto_backup, and initViews forces it false when storage permission is missing.
     */
    private Boolean mAutobackup;
    // Action to run once storage permission is granted: 1 = backup, 2 = restore, 3 = auto backup
    private int actionAfterStoragePermissionGranted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_settings, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created first because initViews, and setTextLastBackup called from it, read several
        // preferences through it.
        prefManager = new PrefManager(requireContext());
        databaseClient = SettingsActivity.mDatabaseClient;
        mAutobackup = prefManager.getBoolean("app_is_auto_backup", true);
        // With no tap recorded yet, a granted permission result would run backupData.
        actionAfterStoragePermissionGranted = 1;

        // initViews must run before setOnListener because the listeners attach to the views it
        // looks up; it also sets the switches' starting states before their listeners exist, so
        // loading the link import value does not write it back.
        initViews();
        setOnListener();
    }

    private void initViews(){
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mToolbar = getView().findViewById(R.id.toolbar);
        mSettingLanguage = getView().findViewById(R.id.setting_language_layout);
        mSettingsBackup = getView().findViewById(R.id.layout_backup);
        mSettingsRestore = getView().findViewById(R.id.settings_restore_layout);
        twBackup = getView().findViewById(R.id.settings_backup_last_backup);
        // Called only after twBackup is found, since it writes to that view.
        setTextLastBackup();
        mSwitchAutoBackup = getView().findViewById(R.id.switch_auto_backup);

        // Without storage permission the switch shows off, even though app_is_auto_backup defaults
        // to true, and the screen takes auto backup as off, so a tap on the switch turns it on.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mSwitchAutoBackup.setChecked(false);
            mAutobackup = false;
        } else {
            if (mAutobackup) {
                mSwitchAutoBackup.setChecked(true);
            } else {
                mSwitchAutoBackup.setChecked(false);
            }
        }

        mSettingFontSize = getView().findViewById(R.id.settings_font_size);
        TextView fontSizeText = getView().findViewById(R.id.text_font_size);
        // Any stored value other than FONT_LARGE or FONT_SMALL, including the default, shows the
        // normal label.
        String fontSize = prefManager.getString("app_font_size", "FONT_NORMAL");
        if (fontSize.equals("FONT_LARGE")) {
            fontSizeText.setText(getString(R.string.abc_large));
        } else if (fontSize.equals("FONT_SMALL")) {
            fontSizeText.setText(getString(R.string.abc_small));
        } else {
            fontSizeText.setText(getString(R.string.abc_normal));
        }

        //Set up currency
        mSettingsCurrency = getView().findViewById(R.id.settings_currency);
        textCurrency = getView().findViewById(R.id.text_currency);
        textCurrency.setText(UserUtils.getCurrencyCode(getContext()));

        mSwitchLinkImport = getView().findViewById(R.id.switch_add_link_import);
        // Defaults to on when the key has never been written.
        boolean isHaveLinkImport = prefManager.getBoolean("is_have_link_import", true);
        mSwitchLinkImport.setChecked(isHaveLinkImport);

        //Setting sign in/sign out
        mLayoutSignOut = getView().findViewById(R.id.layout_sign_out);
        mLayoutDeliveryAddress = getView().findViewById(R.id.settings_delivery_address);
        // The sign-out and delivery address rows are shown only to a logged-in user.
        if(UserUtils.isLogined()) {
            mLayoutSignOut.setVisibility(View.VISIBLE);
            mLayoutDeliveryAddress.setVisibility(View.VISIBLE);
        } else {
            mLayoutSignOut.setVisibility(View.GONE);
            mLayoutDeliveryAddress.setVisibility(View.GONE);
        }
    }

    private void setTextLastBackup(){
        try {
            // Both timestamps are epoch milliseconds, and 0 means that kind of backup has never
            // happened.
            long appLastBackup = prefManager.getLong("app_last_backup", 0);
            long appLastAutoBackup = prefManager.getLong("app_last_auto_backup", 0);

            // Shows the later of the two: with a manual backup at 1000 and an auto backup at 5000,
            // the label uses 5000.
            if(appLastAutoBackup > appLastBackup)
                appLastBackup = appLastAutoBackup;

            // The label stays hidden only when neither timestamp was ever set.
            if(appLastBackup == 0)
                twBackup.setVisibility(View.GONE);
            else {
                twBackup.setVisibility(View.VISIBLE);
                twBackup.setText(convertMilliSecondsToFormattedDate(appLastBackup));
            }
        } catch (Exception e) {
            // Any failure leaves the label as it was and is only logged.
            Log.e(TAG, "Set value text last backup");
        }

    }

    private void setOnListener(){
        mSettingLanguage.setOnClickListener(this);
        mSettingsBackup.setOnClickListener(this);
        mSettingsRestore.setOnClickListener(this);
        // A click listener rather than a checked-change listener, so changeAutoBackup decides the
        // final state and can undo the toggle when permission is missing.
        mSwitchAutoBackup.setOnClickListener(this);
        mSettingFontSize.setOnClickListener(this);
        mSettingsCurrency.setOnClickListener(this);
        // The back arrow opens MainActivity and finishes the settings activity after the shared
        // effect delay, instead of popping the back stack.
        mToolbar.setNavigationOnClickListener(v -> new Handler().postDelayed(() -> {
            startActivity(new Intent(getActivity(), MainActivity.class));
            requireActivity().finish();
        }, AppConfig.DELAY_EFFECT));
        mLayoutSignOut.setOnClickListener(this);
        // Every change writes the new state straight to is_have_link_import; no permission or
        // network is needed.
        mSwitchLinkImport.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSwitchLinkImport.setChecked(isChecked);
            prefManager.putBoolean("is_have_link_import", isChecked);
        });
        mLayoutDeliveryAddress.setOnClickListener(v -> {
            // Connectivity is checked at tap time; when connected, the delivery address screen
            // opens after the delay and the settings activity finishes.
            if(NetworkHelper.isConnectedToNetwork(requireContext())) {
                new Handler().postDelayed(() -> {
                    startActivity(new Intent(getActivity(), DeliveryAddressActivity.class));
                    requireActivity().finish();
                }, AppConfig.DELAY_EFFECT);
            } else {
                showDialogRequireInternet();
            }
        });
    }

    /**
     * Message-only dialog whose OK button just closes it; setCancelable(false) means Back or an
     * outside tap cannot dismiss it.
     */
    private void showDialogRequireInternet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.fui_no_internet));
        builder.setCancelable(false);
        builder.setNeutralButton("OK", (dialog, which) -> {

        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        final  Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.color_negative));
        final  Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    @Override
    public void onClick(final View view) {
        // Created on the main thread for each click and used only by the restore branch to delay
        // its check.
        Handler handler = new Handler();
        switch (view.getId()) {
            case R.id.setting_language_layout:
                // The name and code arrays are matched by index: the tapped name's position picks
                // the code passed to setLocale.
                final String[] appLanguagesCode = getResources().getStringArray(R.array.app_languages_code);
                final String[] appLanguages = getResources().getStringArray(R.array.app_languages);
                AlertDialog.Builder builderLanguage = new AlertDialog.Builder(getActivity());
                builderLanguage.setTitle(R.string.dialog_til_select_language)
                        .setItems(appLanguages, (dialog, which) -> setLocale(appLanguagesCode[which]));
                AlertDialog dialogLanguage = builderLanguage.create();
                dialogLanguage.show();
                break;
            case R.id.layout_backup:
                // Set before the permission check, since isStoragePermissionGranted may start the
                // request and the result callback reads this value; after a grant there, the
                // backup runs without this confirmation dialog.
                actionAfterStoragePermissionGranted = 1;
                if (isStoragePermissionGranted()) {
                    AlertDialog.Builder builderBackup = new AlertDialog.Builder(getActivity());
                    builderBackup.setMessage(getString(R.string.dialog_msg_confirm_backup_data));
                    // Continue runs backupData; the dialog closes on either button.
                    builderBackup.setPositiveButton(getString(R.string.abc_continue), (dialog, which) -> backupData());
                    builderBackup.setNegativeButton(getResources().getString(R.string.abc_cancel), (dialog, which) -> dialog.dismiss());
                    AlertDialog dialog = builderBackup.create();
                    dialog.show();

                    final  Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnNegative.setTextColor(getResources().getColor(R.color.color_negative));
                    final  Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPositive.setTextColor(getResources().getColor(R.color.colorAccent));
                }
                break;
            case R.id.settings_restore_layout:
                // After 350 ms, unless the screen has been left by then, the permission is
                // checked, and the restore screen opens only if it is already held. Otherwise the
                // request result opens it.
                actionAfterStoragePermissionGranted = 2;
                handler.postDelayed(() -> {
                    if (isAdded() && isStoragePermissionGranted()) {
                        activeFragment(new RestoreDatabaseFragment());
                    }
                }, AppConfig.DELAY_EFFECT);
                break;
            case R.id.switch_auto_backup:
                // If this tap starts a permission request, changeAutoBackup runs again from
                // onRequestPermissionsResult once permission is granted.
                actionAfterStoragePermissionGranted = 3;
                changeAutoBackup();
                break;
            case R.id.settings_font_size:
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflated with a null parent because the dialog supplies its own container.
                View dialogLayout = inflater.inflate(R.layout.dialog_select_font_size, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setView(dialogLayout);
                builder.setNegativeButton(getString(R.string.abc_cancel), (dialogInterface, which) -> dialogInterface.dismiss());
                final AlertDialog alert = builder.create();
                alert.show();
                final Button btnCancel = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnCancel.setTextColor(getResources().getColor(R.color.colorAccent));
                View buttonFontLarge = dialogLayout.findViewById(R.id.text_label_large);
                // Each size option stores its key, closes the dialog and recreates the host
                // activity from its own intent, so this screen is rebuilt and initViews shows the
                // new label.
                buttonFontLarge.setOnClickListener(v -> {
                    prefManager.putString("app_font_size", "FONT_LARGE");
                    alert.dismiss();
                    Intent intent = getActivity().getIntent();
                    getActivity().finish();
                    startActivity(intent);
                });
                View buttonFontNormal = dialogLayout.findViewById(R.id.text_label_normal);
                buttonFontNormal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefManager.putString("app_font_size", "FONT_NORMAL");
                        alert.dismiss();
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                    }
                });
                View buttonFontSmall = dialogLayout.findViewById(R.id.text_label_small);
                buttonFontSmall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefManager.putString("app_font_size", "FONT_SMALL");
                        alert.dismiss();
                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        startActivity(intent);
                    }
                });
                break;
            case R.id.settings_currency:
                changeCurrency();
                break;
            case R.id.layout_sign_out:
                // Sign-out needs a connection from the start because signOut refreshes the token
                // and talks to the server; offline, the user only gets a dismissible notice.
                if(NetworkHelper.isConnectedToNetwork(getContext())) {
                    signOut();
                } else {
                    AlertDialog.Builder builderNoInternet = new AlertDialog.Builder(getContext());
                    builderNoInternet.setMessage(R.string.fui_no_internet);
                    builderNoInternet.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialogNoInternet = builderNoInternet.create();
                    dialogNoInternet.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirms, refreshes the Firebase token, then on a worker thread uploads local records,
     * unsubscribes the device and wipes local data before handing off to UserUtils.signOut. Each
     * stage starts only after the previous callback succeeds.
     */
    private void signOut(){
        // A user who is not logged in sees the login-failed dialog instead of the confirmation.
        if(UserUtils.isLogined()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getResources().getString(R.string.dialog_msg_confirm_sign_out));
            builder.setPositiveButton(getString(R.string.abc_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserUtils.refeshTokenFirebase(getContext(), new MyCallback() {
                        @Override
                        public void onSuccess() {
                            // Not cancelable, so the user cannot leave while the upload and wipe
                            // run.
                            ProgressDialog progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage(getString(R.string.dialog_msg_signing_out));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // Server and database work runs off the main thread; every dialog
                            // change below goes back through runOnUiThread.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A result of 1 lets sign-out proceed, 2 shows the update-app
                                    // message, and anything else shows the server warning.
                                    if (SyncHelper.checkConnectServer(getContext()) == 1) {
                                        //Send local records to server
                                        SyncAdapter syncAdapter = new SyncAdapter(getActivity(), getContext(), progressDialog);
                                        // Called before the device is unsubscribed and before the
                                        // local tables are cleared.
                                        syncAdapter.uploadAllRecordToServer();

                                        DeviceHelper deviceHelper = new DeviceHelper(getContext());
                                        deviceHelper.unsubcribeDevice(new MyCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // The currency code is read and stored before the
                                                // profile is cleared, so the chosen currency stays
                                                // in preferences after sign-out.
                                                prefManager.putString("app_currency_code", UserUtils.getCurrencyCode(getContext()));
                                                // The tables are cleared through the client's
                                                // writable database before the client is closed.
                                                DatabaseClient.clearAllData(databaseClient.getWritableDatabase());
                                                databaseClient.close();

                                                SyncHelper syncHelper = new SyncHelper(getContext());
                                                // Sync timestamps are reset and the FCM upload flag,
                                                // token and LOGIN_ID are blanked, so none of this
                                                // account's values remain in these preferences.
                                                syncHelper.resetLastUpdated();
                                                prefManager.putBoolean("firebase_fcm_uploaded_device", false);
                                                prefManager.putString("firebase_token", "");
                                                prefManager.putString("LOGIN_ID", "");

                                                requireActivity().runOnUiThread(() -> {
                                                    progressDialog.dismiss();
                                                    // Runs last, on the UI thread, after the progress
                                                    // dialog is gone.
                                                    UserUtils.signOut(getActivity(), getContext());
                                                });
                                            }

                                            @Override
                                            public void onError(String message) {
                                                // When unsubscribing fails, no local data has been
                                                // cleared yet and the user only sees a generic
                                                // error.
                                                getActivity().runOnUiThread(() -> {
                                                    progressDialog.dismiss();

                                                    DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                                                    dialogNeutralButton.show(getString(R.string.dialog_msg_error));
                                                    dialogNeutralButton.setListener((dialog) ->  {
                                                        dialog.dismiss();
                                                    });
                                                });
                                            }
                                        });
                                    } else if (SyncHelper.checkConnectServer(getContext()) == 2) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();

                                                DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                                                dialogNeutralButton.show(getString(R.string.dialog_msg_need_update_app));
                                                dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressDialog.dismiss();

                                                DialogNeutralButton dialogNeutralButton = new DialogNeutralButton(getContext());
                                                dialogNeutralButton.show(getString(R.string.dialog_msg_connect_server_warning));
                                                dialogNeutralButton.setListener(new DialogNeutralButton.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                            progressDialog.show();
                        }

                        @Override
                        public void onError(String message) {
                            // A failed token refresh ends sign-out before any progress dialog,
                            // upload or data change.
                            Log.e(TAG, message);
                            AppUtils.showDialogRefeshTokenFailed(getContext());
                        }
                    });
                }
            });
            builder.setNegativeButton(getString(R.string.abc_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            AppUtils.showDialogLoginFailed(getContext());
        }
    }

    /**
     * Lists each currency as its code followed by its symbol in parentheses, for example code EUR
     * with symbol € gives EUR(€); both arrays are read by the same index, so currency_symbol needs
     * at least as many entries as currency_code.
     */
    private void changeCurrency(){
        final String[] currencyCode = getResources().getStringArray(R.array.currency_code);
        final String[] currencySymbol = getResources().getStringArray(R.array.currency_symbol);
        final String[] currency = new String[currencyCode.length];
        for(int i=0; i < currencyCode.length; i++) {
            currency[i] = currencyCode[i] + "(" + currencySymbol[i] + ")";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.abc_currency)
                .setItems(currency, (dialog, which) -> {
                    // which is the tapped position, mapped back to the bare code without the
                    // symbol.
                    String selectedCurrency = currencyCode[which];
                    prefManager.putString("app_currency_code", selectedCurrency);
                    textCurrency.setText(selectedCurrency);

                    // Logged-in users also get the currency saved on the profile found by their
                    // email; guests only keep the preference.
                    if(UserUtils.isLogined()) {
                        UserHelper userHelper = new UserHelper(getContext());
                        UserProfile userProfile = userHelper.getUserByEmail(UserUtils.getCurrentUserEmail());
                        userProfile.setCurrency(selectedCurrency);
                        userHelper.update(userProfile);
                    }

                    // A sync is started whether or not the user is logged in.
                    SyncBackground.performSync();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void backupData() {
        // Today's date as year-month-day, formatted in the default locale, is passed to backupBD
        // along with the context.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        DatabaseClient.backupBD(getContext(), date);

        Date currentTime = new Date();
        // The manual timestamp is written before setTextLastBackup reads it, so the label updates
        // at once.
        prefManager.putLong("app_last_backup", currentTime.getTime());
        setTextLastBackup();

        Toast.makeText(getContext(), getString(R.string.toast_msg_backup_data_success), Toast.LENGTH_LONG).show();
    }

    /**
     * With permission held, flips mAutobackup, the switch and app_is_auto_backup together. Without
     * it, the click has already toggled the widget, so it is forced back off while the request
     * started inside isStoragePermissionGranted is pending; on a grant, onRequestPermissionsResult
     * calls this again and the toggle then takes effect.
     */
    private void changeAutoBackup() {
        if(isStoragePermissionGranted())
        if (mAutobackup) {
            mAutobackup = false;
            mSwitchAutoBackup.setChecked(false);
            prefManager.putBoolean("app_is_auto_backup", false);
        } else {
            mAutobackup = true;
            mSwitchAutoBackup.setChecked(true);
            prefManager.putBoolean("app_is_auto_backup", true);
        }
        else
            mSwitchAutoBackup.setChecked(false);
    }

    private void setLocale(String lang) {
        // Applies the language to the activity's resources and saves the code in
        // app_language_code, then restarts so the views are inflated with the new strings.
        Locale myLocale = new Locale(lang);
        Resources res = getActivity().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(myLocale);
        res.updateConfiguration(conf, dm);
        prefManager.putString("app_language_code", lang);
        restartActivity();
    }

    /**
     * Reuses the activity's own intent; the no-animation flag and the zero transitions around
     * finish and start make the relaunch look like an in-place refresh.
     */
    private void restartActivity() {
        Intent intent = getActivity().getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Replaces whatever is in R.id.container and adds the change to the back stack, so Back
     * returns to this settings screen.
     */
    private void activeFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Returns the text from AppUtils.formatDateSystem, or an empty string if formatting throws.
     */
    public String convertMilliSecondsToFormattedDate(long milliseconds) {
        String result = "";
        try {
            Date date = new Date(milliseconds);
            result = AppUtils.formatDateSystem(date);
        } catch (Exception e) {
            Log.e("Error", "Read file backup: " + e.getMessage());
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request made by isStoragePermissionGranted uses code 2001; a denial or
        // an empty result array does nothing.
        if (requestCode == 2001 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Resumes the action recorded at tap time: 1 backs up at once without the confirmation
            // dialog, 2 opens the restore screen, and any other value toggles auto backup.
            if (actionAfterStoragePermissionGranted == 1)
                backupData();
            else if (actionAfterStoragePermissionGranted == 2)
                activeFragment(new RestoreDatabaseFragment());
            else
                changeAutoBackup();
        }
    }

    /**
     * Also starts the request: on API 23 and above, a missing permission triggers
     * requestPermissions and returns false, with the answer delivered to
     * onRequestPermissionsResult. Below API 23, permissions are granted at install, so it returns
     * true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001);
                return false;
            }
        } else {
            return true;
        }
    }
}
