/*
 * Robolectric tests of sign-in and sign-out against the test server. signInFromDrawer walks from
 * the drawer through SignInActivity and the picker, then hands the picker's result back by hand.
 * answer waits for a given question and presses one of its buttons. The tests then check three
 * things: which screen starts next, the lists in the database, and the number of sync accounts of
 * the app's type. Some tests call newDevice between two halves, which clears local state but keeps
 * the server's data, so the second half acts as a second device.
 */
package com.bravonor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.converter.UserConverter;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.utils.UserUtils;
import com.firebase.ui.auth.AuthPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Sign in from SignInActivity through the sign-in stand-in's picker; sign out from settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    private static String newEmail(String name) {
        // The nanoTime suffix makes each e-mail unique, even for the two accounts that one test
        // creates.
        return name + System.nanoTime() + "@example.com";
    }

    /** Opens sign-in from the drawer and answers the picker: with the e-mail typed, or Back when it is null. */
    private static SignInActivity signInFromDrawer(MainActivity main, String email) {
        main.findViewById(R.id.text_drawer_sign_in).performClick();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The picker's intent is kept so its result can be delivered to SignInActivity further
        // down.
        ShadowActivity.IntentForResult picker = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).getNextStartedActivity(); // the same picker, from the list of all started
        AuthPickerActivity auth = Robolectric.buildActivity(AuthPickerActivity.class, picker.intent).setup().get();
        if (email == null) {
            auth.onBackPressed();
        } else {
            auth.findViewById(R.id.button_login_email).performClick();
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(email);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Robolectric does not deliver activity results on its own, so the picker's result code
        // and intent are passed back by hand.
        shadowOf(signIn).receiveResult(picker.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return signIn;
    }

    /** Waits for the sign-in screen's question and answers it. */
    private static void answer(int message, int button) {
        // Waiting until the message text matches skips any earlier dialog that may still be the
        // latest one.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && RuntimeEnvironment.getApplication().getString(message)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private static List<String> listNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (ShoppingList list : new ShoppingListHelper(main).getDataForDisplay()) names.add(list.getName());
        return names;
    }

    private static Intent nextStarted(android.app.Activity activity) {
        // The next screen is started after background work finishes, so the test waits until an
        // intent is queued before taking it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int syncAccounts() {
        // Only accounts of the app's own type are counted: one after a sign-in, none after a skip
        // or a sign-out.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(UserUtils.ACCOUNT_TYPE).length;
    }

    @Test
    public void newAccountKeepsOrClearsLocalDataThenShowsLists() throws Exception {
        MainActivity main = startApp();
        new ShoppingListHelper(main).createList("Kept");
        SignInActivity signIn = signInFromDrawer(main, newEmail("keep"));
        // For a new account the question is whether to keep local data; the positive answer keeps
        // "Kept".
        answer(R.string.dialog_msg_confirm_keep_data, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
        assertEquals(1, syncAccounts());
        assertTrue(listNames(main).contains("Kept"));

        // Preferences, sign-in and database are cleared, so the second half starts as a fresh
        // install.
        newDevice();
        main = startApp();
        new ShoppingListHelper(main).createList("Dropped");
        signIn = signInFromDrawer(main, newEmail("clear"));
        // The negative answer clears local data, so "Dropped" is gone afterwards.
        answer(R.string.dialog_msg_confirm_keep_data, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
        assertTrue(listNames(main).isEmpty());
        assertEquals(1, syncAccounts());
    }

    @Test
    public void existingAccountOnSecondDevicePullsAllItsRecords() throws Exception {
        String email = newEmail("existing");
        // Signing in before startApp makes the first device start signed in.
        signIn(email);
        MainActivity first = startApp();
        new ShoppingListHelper(first).createList("From the first device");
        // The sync runs directly here, so the list reaches the server before the device is reset.
        new SyncAdapter(first).executeSync();
        // Dating the account a minute back makes it count as existing, so the second device is
        // asked to confirm sign-in rather than whether to keep data.
        backdateAccount(email);

        newDevice();
        MainActivity main = startApp();
        SignInActivity signIn = signInFromDrawer(main, email);
        answer(R.string.dialog_msg_confirm_sign_in, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
        // The comparison is exact, so the pulled records must be the first device's list and
        // nothing else.
        assertEquals(List.of("From the first device"), listNames(main));
        assertEquals(1, syncAccounts());
    }

    /** The account was made on the first device a minute ago (the stand-in's registry). */
    private static void backdateAccount(String email) throws Exception {
        File file = new File(System.getProperty("bravonor.auth.registry"));
        Properties accounts = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            accounts.load(in);
        }
        // A registry value reads "uid,time". The split keeps the uid, and the time is replaced
        // with now minus 60000 ms.
        String uid = accounts.getProperty(email).split(",")[0];
        accounts.setProperty(email, uid + "," + (System.currentTimeMillis() - 60000));
        try (FileOutputStream out = new FileOutputStream(file)) {
            accounts.store(out, null);
        }
    }

    @Test
    public void skippingSignInGoesToListsSignedOut() {
        MainActivity main = startApp();
        SignInActivity signIn = signInFromDrawer(main, null);
        assertEquals(MainActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
        assertFalse(UserUtils.isLogined());
        assertEquals(0, syncAccounts());
    }

    @Test
    public void signOutUploadsUnsubscribesClearsAndReturnsToSignIn() throws Exception {
        String email = newEmail("out");
        signIn(email);
        String uid = UserUtils.getCurrentUserId();
        // A known ANDROID_ID is set before the app starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MainActivity main = startApp();
        // The test waits until the server has a device for the user, the one that sign-out must
        // remove.
        waitUntil(() -> !server.devices(uid).isEmpty());
        new ShoppingListHelper(main).createList("Not yet synced");
        UserProfile profile = UserConverter.firebaseUserToObject(main);
        profile.setCurrency("EUR");
        // The profile is saved with currency EUR, which the last check expects to survive
        // sign-out.
        new UserHelper(main).create(profile);

        main.findViewById(R.id.text_drawer_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.layout_sign_out).performClick();
        answer(R.string.dialog_msg_confirm_sign_out, AlertDialog.BUTTON_POSITIVE);

        Intent started = nextStarted(settings);
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        // SignInActivity is built as the screen the user lands on before the checks that follow.
        Robolectric.buildActivity(SignInActivity.class, started).setup();
        // The list was never synced, so finding it on the server shows that sign-out uploads it
        // first.
        assertEquals("Not yet synced", server.rows(email, "shopping_list").get(0).getString("name"));
        assertTrue(server.devices(uid).isEmpty());
        assertTrue(listNames(main).isEmpty());
        assertFalse(UserUtils.isLogined());
        assertEquals(0, syncAccounts());
        assertEquals("EUR", UserUtils.getCurrencyCode(main));
    }
}
