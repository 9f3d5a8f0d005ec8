/*
 * Covers settings, backup and restore, and the device-information screen by walking through real
 * screens under Robolectric. The public static helpers serve other test classes too. They chain
 * screens by reading the intent the previous screen started and building the next activity from
 * it, and they run a requested sync through SyncService's binder the way the framework would.
 * Tests check both the stored preference or database value and what a freshly built screen shows,
 * and, for sync, the rows the StubServer received.
 */
package com.bravonor.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.RestoreDataActivity;
import com.bravonor.activities.SettingsActivity;
import com.bravonor.activities.SignInActivity;
import com.bravonor.auth.AccountGeneral;
import com.bravonor.common.PrefManager;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.helper.UserHelper;
import com.bravonor.sync.SyncService;
import com.bravonor.utils.AppUtils;
import com.firebase.ui.auth.AuthPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Settings, backup and restore, and device information. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /** The activity started last, which must be of this class. */
    public static Intent started(Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity, and a call when none was started gives null and throws here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the positive button of the latest dialog; its handler runs on the main looper. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler's posted work before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new account in from the drawer, keeping local data; returns the lists screen it opens. */
    public static MainActivity signInFromDrawer(String email) {
        MainActivity main = startApp();
        main.findViewById(R.id.text_drawer_sign_in).performClick();
        // The drawer's sign-in tap starts SignInActivity, which in turn starts FirebaseUI's picker
        // for a result.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started(SignInActivity.class)).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(signIn).getNextStartedActivityForResult();
        AuthPickerActivity picker = Robolectric.buildActivity(AuthPickerActivity.class, pick.intent).setup().get();
        picker.findViewById(R.id.button_login_email).performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(email);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's result is handed back to the sign-in screen by hand, because the two
        // activities are built separately.
        shadowOf(signIn).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Waits for the dialog that confirm() accepts, which keeps local data, as this helper's
        // doc says.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        confirm();
        // Accepting it starts the lists screen, built here from that intent.
        return Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
    }

    /** Opens settings from the drawer of the lists screen. */
    public static SettingsActivity openSettings(MainActivity main) {
        main.findViewById(R.id.text_drawer_settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
    }

    /** The screen that a setting's restart starts. */
    private static SettingsActivity restarted(Activity settings) {
        // A setting that needs a restart finishes this screen and starts a new one, which is built
        // from the started intent.
        assertTrue(settings.isFinishing());
        return Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
    }

    /** Runs the sync the app requested, as Android's sync framework does: through SyncService's binder. */
    public static void runRequestedSync() throws Exception {
        Account account = AccountGeneral.getAccount();
        // Fails unless the app has asked for a sync of this account and authority.
        assertTrue(ShadowContentResolver.getStatus(account, "com.bravonor").syncRequests > 0);
        // Sets the binder's calling uid to the system uid, the caller a framework-started sync
        // would have.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")))
                .startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                    }
                }, "com.bravonor", account, new Bundle());
    }

    private static void grantStorage() {
        // Grants storage writes to the application, which backups need.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void settingsChangedFromTheDrawerSurviveARestart() throws Exception {
        grantStorage();
        String email = "currency@example.com";
        SettingsActivity settings = openSettings(signInFromDrawer(email));

        settings.findViewById(R.id.setting_language_layout).performClick();
        // Picks the fourth language entry; the assert expects it to be French after the restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        settings = restarted(settings);
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());

        settings.findViewById(R.id.settings_font_size).performClick();
        // The large label gives a font scale of 1.2.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_label_large).performClick();
        settings = restarted(settings);
        assertEquals(1.2f, settings.getResources().getConfiguration().fontScale, 0.001);

        settings.findViewById(R.id.settings_currency).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // The fourth currency entry is saved on the user as NOK straight away, before any sync.
        assertEquals("NOK", new UserHelper(settings).getUserByEmail(email).getCurrency());
        runRequestedSync();
        // The change reaches the StubServer only through the sync run above.
        waitUntil(() -> server.rows(email, "user").stream().anyMatch(row -> "NOK".equals(row.optString("currency"))));

        SwitchCompat autoBackup = settings.findViewById(R.id.switch_auto_backup);
        SwitchCompat linkImport = settings.findViewById(R.id.switch_add_link_import);
        // Both switches start on in this setup, with storage granted and an account signed in.
        assertTrue(autoBackup.isChecked() && linkImport.isChecked());
        autoBackup.performClick();
        linkImport.performClick();

        // A fresh settings screen, built without an intent, reads everything from the saved
        // values.
        ActivityController<SettingsActivity> reopened = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = reopened.get();
        assertEquals(settings.getString(R.string.abc_large), ((TextView) settings.findViewById(R.id.text_font_size)).getText().toString());
        assertEquals("NOK", ((TextView) settings.findViewById(R.id.text_currency)).getText().toString());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_auto_backup)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_add_link_import)).isChecked());
        // A rotation keeps one settings screen.
        assertEquals(1, ((ViewGroup) reopened.recreate().get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void autoBackupSwitchedOnWhileStorageIsAskedForTurnsOnWhenGranted() {
        SettingsActivity settings = openSettings(startApp());
        SwitchCompat autoBackup = settings.findViewById(R.id.switch_auto_backup);
        // Storage isn't granted yet, so the switch starts off.
        assertFalse(autoBackup.isChecked());
        autoBackup.performClick();
        grantStorage();
        // The request code is read from the last permission request, so it matches the code the
        // screen checks.
        settings.onRequestPermissionsResult(shadowOf(settings).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(autoBackup.isChecked());
        // The grant both turns the switch on and stores the preference.
        assertTrue(new PrefManager(settings).getBoolean("app_is_auto_backup", false));
    }

    @Test
    public void backupThenRestoreBringsTheListsBackAndUploadsThem() throws Exception {
        grantStorage();
        String email = "backup@example.com";
        MainActivity main = signInFromDrawer(email);
        new ShoppingListHelper(main).createList("Week");
        SettingsActivity settings = openSettings(main);
        // MainActivity's start made an automatic backup, which settings shows as the last one.
        assertEquals(AppUtils.formatDateSystem(new Date()),
                ((TextView) settings.findViewById(R.id.settings_backup_last_backup)).getText().toString());

        settings.findViewById(R.id.layout_backup).performClick();
        confirm();
        // The manual backup is written to the external storage's backup folder, named after
        // today's date with a .db suffix.
        File backup = new File(Environment.getExternalStorageDirectory() + AppUtils.getPathFolderBackup(settings),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".db");
        assertTrue(backup.exists());

        // A list added after the backup, then the lists screen again: its automatic backup
        // leaves the manual one as it was.
        ShoppingListHelper lists = new ShoppingListHelper(settings);
        lists.createList("Added after backup");
        Robolectric.buildActivity(MainActivity.class).setup();
        lists.delete(lists.getByName("Week"));
        // The server holds no list rows for this account before the restore, so the row checked at
        // the end comes from the restore's upload.
        assertTrue(server.rows(email, "shopping_list").isEmpty());
        // Written in the afternoon: the list shows its time on the 24-hour clock.
        String day = backup.getName().replace(".db", "");
        // Sets the file's time to 15:04 on its own day; the restore list shows it as 15:04:00.
        backup.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day + " 15:04").getTime());
        settings.findViewById(R.id.settings_restore_layout).performClick();
        // The restore screen fills its file list through delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView files = settings.findViewById(R.id.recycler_view);
        assertTrue(((TextView) files.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_file_backup_path)).getText().toString().endsWith(backup.getName()));
        assertEquals(day + " 15:04:00", ((TextView) files.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_file_backup_name)).getText().toString());
        // Tapping the first file and confirming starts RestoreDataActivity.
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm();

        RestoreDataActivity restoring = Robolectric.buildActivity(RestoreDataActivity.class, started(RestoreDataActivity.class)).setup().get();
        // The restore finishes by itself and then starts the lists screen, which started() checks.
        waitUntil(restoring::isFinishing);
        started(MainActivity.class);
        assertEquals("Week", new ShoppingListHelper(restoring).getByName("Week").getName());
        // The list made after the backup is gone, because the database is replaced by the
        // backed-up one.
        assertNull(new ShoppingListHelper(restoring).getByName("Added after backup"));
        assertEquals("Week", server.rows(email, "shopping_list").get(0).getString("name"));
    }

    @Test
    public void informationFromTheDrawerShowsThisDevice() {
        // A fixed ANDROID_ID is set so the information screen has a known value to show.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d2a7b3c4d6");
        MainActivity main = startApp();
        main.findViewById(R.id.text_drawer_information).performClick();
        // The information screen replaces the container's fragment asynchronously, so the test
        // waits for it.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InformationSystemFragment);
        assertEquals("5e1f00d2a7b3c4d6", ((TextView) main.findViewById(R.id.text_device_id)).getText().toString());
        // The model shown is Robolectric's Build.MODEL.
        assertEquals(Build.MODEL, ((TextView) main.findViewById(R.id.text_model)).getText().toString());
    }
}
