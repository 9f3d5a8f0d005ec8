/*
 * Drives the signed-in paths that reach a server-backed web page or the push service. The
 * delivery-address screen and the order page load their URLs with the stored Firebase token as the
 * authorization header, and the order page's copy, share and view links act on a link returned by
 * the page's script. MyFirebaseMessagingService uploads the device, resends renewed tokens and
 * turns order-status messages into a single notification. The helpers wait for a fragment or URL
 * instead of a fixed delay, and they feed the WebView's client and script callback by hand. Each
 * test signs in through SettingsTest first.
 */
package com.bravonor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.bravonor.AppConfig;
import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.DeliveryAddressActivity;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.SettingsActivity;
import com.bravonor.common.PrefManager;
import com.bravonor.fragments.settings.SettingsTest;
import com.bravonor.fragments.shopping.OrderItemFragment;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Delivery addresses and the order page; push: device subscription and the order-status message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestSupport {

    /**
     * Prefix of the order URLs handed to the page's client; the list id and an action parameter
     * are appended to it.
     */
    private static final String ORDER_LINK = "https://orders.example/share/order/?id=";

    @Before
    public void deviceId() {
        // Every device has one; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9c41d2e07b5a3f18");
    }

    /** Waits for the page the WebView loads and returns its URL. */
    private static String loaded(WebView web) {
        // The URL may be loaded only after the token is fetched, so this polls instead of idling
        // once.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Follows the order page's link of this action; the page's script answers with the order link. */
    private static void tapOrderLink(WebView page, String listId, String action, String link) {
        // Acts as the page following an order link; the client answers by asking the page's script
        // for the link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ORDER_LINK + listId + "&action=" + action);
        // evaluateJavascript hands back a JSON value, so the string link arrives wrapped in
        // quotes.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + link + "\"");
    }

    private static WebView orderPage(MainActivity main) {
        // The order screen may be placed only after later work has run, so this waits for it.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrderItemFragment);
        return main.findViewById(R.id.web_view);
    }

    @Test
    public void deliveryAddressesAndOrderPageOpenWithTheAuthHeader() throws Exception {
        MainActivity main = SettingsTest.signInFromDrawer("addresses@example.com");
        new ShoppingListHelper(main).createList("Week");
        String listId = new ShoppingListHelper(main).getByName("Week").getId();
        SettingsActivity settings = SettingsTest.openSettings(main);
        View row = settings.findViewById(R.id.settings_delivery_address);
        // The row shows only for a signed-in user.
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // The click opens the screen after a delay; 400 ms covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Built from the intent the settings screen started, as the system would build it.
        DeliveryAddressActivity addresses = Robolectric.buildActivity(DeliveryAddressActivity.class,
                SettingsTest.started(DeliveryAddressActivity.class)).setup().get();
        WebView web = addresses.findViewById(R.id.web_view);
        assertTrue(loaded(web).startsWith(AppConfig.URL_UPDATE_DELIVERY_ADDRESS + "?view=stolist"));
        String token = new PrefManager(addresses).getString("firebase_token", "");
        assertFalse(token.isEmpty());
        // The same token goes into the header, not only into the stored preference.
        assertEquals(token, shadowOf(web).getLastAdditionalHttpHeaders().get("authorization"));

        // These extras make MainActivity open the order page of the given list when it starts.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(main, MainActivity.class)
                .putExtra("OPEN_SCREEN_ODERS", true).putExtra("EXTRA_LIST_ID", listId)).setup();
        MainActivity shown = screen.get();
        WebView page = orderPage(shown);
        assertTrue(loaded(page).startsWith(AppConfig.getUrlOrderItems(listId)));
        assertEquals(token, shadowOf(page).getLastAdditionalHttpHeaders().get("authorization"));
        // The page's links to the order: the app reads the link from the page, then acts on it.
        String link = "https://orders.example/o/42";
        // copy puts the link on the clipboard, share wraps a text intent carrying it in a chooser,
        // and view opens it as the data of an intent.
        tapOrderLink(page, listId, "copy", link);
        ClipboardManager clipboard = (ClipboardManager) shown.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tapOrderLink(page, listId, "share", link);
        Intent chooser = shadowOf(shown).getNextStartedActivity();
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        tapOrderLink(page, listId, "view", link);
        assertEquals(Uri.parse(link), shadowOf(shown).getNextStartedActivity().getData());

        // An order page left by Back before its token came back; then the device turned on one.
        AppUtils.replaceFragment(shown, new OrderItemFragment(new ShoppingListHelper(shown).getByID(listId)));
        // Attaches the fragment now so that Back pops it before any token answer arrives.
        shown.getSupportFragmentManager().executePendingTransactions();
        shown.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity keeps its launch intent, so it opens the order page once more.
        screen.recreate();
        assertTrue(loaded(orderPage(screen.get())).startsWith(AppConfig.getUrlOrderItems(listId)));
    }

    @Test
    public void deviceIsSubscribedAndAnOrderMessageOpensTheListsOrderPage() throws Exception {
        MainActivity main = SettingsTest.signInFromDrawer("push@example.com");
        // The server keeps device rows per user id.
        String uid = UserUtils.getCurrentUserId();
        // The flag is written once the server's answer is back.
        waitUntil(() -> server.devices(uid).size() == 1
                && new PrefManager(main).getBoolean("firebase_fcm_uploaded_device", false));

        // A renewed token is sent again.
        main.getSharedPreferences("firebase_iid_stand_in", Context.MODE_PRIVATE).edit().clear().commit();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Called directly, as the messaging library does when the token is renewed; the wait
        // checks that the server stores the new token for this user.
        service.onNewToken(token);
        waitUntil(() -> server.devices(uid).containsValue(token));

        new ShoppingListHelper(main).createList("Week");
        String listId = new ShoppingListHelper(main).getByName("Week").getId();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message for another user id posts nothing.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("user_id", "someone-else")
                .addData("list_id", listId).addData("catalog_name", "Corner shop").addData("order_status", "1").build());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("user_id", uid)
                .addData("list_id", listId).addData("catalog_name", "Corner shop").addData("order_status", "1").build());

        // Order notifications use id 1, and their text names the shop.
        assertTrue(shadowOf(shadowOf(notifications).getNotification(1)).getContentText().toString().contains("Corner shop"));
        // A second order's message, the first one still untapped, replaces it and opens its own list.
        new ShoppingListHelper(main).createList("Party");
        String partyId = new ShoppingListHelper(main).getByName("Party").getId();
        // Uses the same id 1, so it replaces the first notification.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("user_id", uid)
                .addData("list_id", partyId).addData("catalog_name", "Bakery").addData("order_status", "1").build());

        Notification notification = shadowOf(notifications).getNotification(1);
        assertTrue(shadowOf(notification).getContentText().toString().contains("Bakery"));
        // The tap's intent is replayed as a new launch and must open the Party list, not Week.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(loaded(orderPage(shown)).startsWith(AppConfig.getUrlOrderItems(partyId)));
    }
}
