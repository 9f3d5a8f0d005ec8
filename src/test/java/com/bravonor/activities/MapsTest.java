/*
 * Robolectric tests that drive the app against the test server that AppTestSupport starts before
 * each test. setUp fixes the device's GPS fix and posts another user's store row, so that the
 * store search has one result near the device. Each test reaches MapsActivity by a different path,
 * picks the first store through pickStore, and checks through assertPlace both the shown row and
 * the saved ShoppingList. The helpers run in order: open a screen, pick the store, then assert on
 * the lists screen that the pick opens.
 */
package com.bravonor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.share.GGMapAddressListSent;
import com.bravonor.activities.share.ReceiveListSentActivity;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.ShoppingList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** A list's place from the stores near it, directions, and the store of a received list. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest extends AppTestSupport {

    /**
     * Used three times: as the posted store's address, as the text the first search result must
     * contain, and as the address the list must end up with.
     */
    private static final String ADDRESS = "1 Main Street";

    /** The device is at a place where another user's list names a store. */
    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the last known fix are set before any activity is built, so every
        // screen the test opens later sees them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1372);
        location.setLongitude(11.5756);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        post("/api/v4/sync?tableName=shopping_list&userId=other@example.com", new JSONArray().put(new JSONObject()
                .put("id", "s1").put("name", "Corner Market").put("address", ADDRESS)
                .put("latitude", 48.1380).put("longitude", 11.5760)).toString());
    }

    @Test
    public void createListAtStore() {
        MainActivity main = startApp();
        EditText name = openCreateDialog(main).findViewById(R.id.text_name);
        name.setText("Weekly");
        // An ACTION_UP at the name field's right edge (x = getRight(), y = 1) taps the end of the
        // field. The test expects this to start MapsActivity without pressing the dialog's button.
        name.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, name.getRight(), 1, 0));

        // The expected coordinates are the posted store's own values, so picking copies its
        // position onto the list.
        assertPlace(pickStore(shadowOf(main).getNextStartedActivity(), ADDRESS), ADDRESS, 48.1380, 11.5760);
    }

    @Test
    public void addLocationToList() {
        MainActivity main = startApp();
        AlertDialog dialog = openCreateDialog(main);
        ((EditText) dialog.findViewById(R.id.text_name)).setText("Weekly");
        // Saving through the positive button creates the list with no place, which the menu check
        // below relies on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Menu menu = rowMenu(main);
        // A list with no place hides change location and offers add location instead.
        assertFalse(menu.findItem(R.id.action_change_location).isVisible());
        menu.performIdentifierAction(R.id.action_add_location, 0);

        assertPlace(pickStore(shadowOf(main).getNextStartedActivity(), ADDRESS), ADDRESS, 48.1380, 11.5760);
    }

    /** Stores are looked up around the list's own place, not the device; directions go there. */
    @Test
    public void changeLocationThenDirections() throws Exception {
        // This store lies near the list's place (53.551, 9.99), far from the device fix near
        // 48.14, 11.58. It can only come first if the search is centred on the list.
        post("/api/v4/sync?tableName=shopping_list&userId=other@example.com", new JSONArray().put(new JSONObject()
                .put("id", "s2").put("name", "Harbour Shop").put("address", "9 Quay Road")
                .put("latitude", 53.55).put("longitude", 9.993)).toString());
        startApp();
        // The list is made and placed straight in the database, so its place exists before any
        // screen shows it.
        ShoppingListHelper helper = new ShoppingListHelper(RuntimeEnvironment.getApplication());
        helper.createList("Weekly");
        ShoppingList list = helper.getByName("Weekly");
        list.setAddress("Old Road");
        list.setLatitude(53.551);
        list.setLongitude(9.99);
        helper.update(list);
        // A fresh MainActivity is built so that it loads the updated list; the activity from
        // startApp is not reused.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        rowMenu(main).performIdentifierAction(R.id.action_change_location, 0);

        MainActivity back = pickStore(shadowOf(main).getNextStartedActivity(), "9 Quay Road");
        assertPlace(back, "9 Quay Road", 53.55, 9.993);
        rowMenu(back).performIdentifierAction(R.id.action_direction_location, 0);
        Intent directions = shadowOf(back).getNextStartedActivity();
        // The navigation URI is built from the saved position: latitude 53.55 and longitude 9.993
        // give q=53.55,9.993, with mode=d.
        assertEquals("google.navigation:q=53.55,9.993&mode=d", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
    }

    /** The sender's store of a received list is shown by its name, address and position. */
    @Test
    public void sentListShowsSendersStore() throws Exception {
        // The send endpoint answers with JSON holding a code, and AppConfig.getUrlListSent turns
        // that code into the link the device opens.
        String code = new JSONObject(post("/user/lists/L1/send/", new JSONObject().put("user_id", "u1")
                .put("name", "Weekly").put("id_shopping_list", "L1").put("currency", "USD")
                .put("address", "9 Quay Road").put("latitude", 53.55).put("longitude", 9.993)
                .put("items", new JSONArray()).toString())).getString("code");
        startApp();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getUrlListSent(code)));
        // Opened with the link intent, MainActivity is expected to start ReceiveListSentActivity
        // as its next activity.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ReceiveListSentActivity receive = Robolectric.buildActivity(ReceiveListSentActivity.class,
                shadowOf(opened).getNextStartedActivity()).setup().get();
        TextView address = receive.findViewById(R.id.txt_list_address);
        // The address view becomes visible only after the sent list is loaded, so the test runs
        // the main looper until it shows.
        waitUntil(() -> address.getVisibility() == View.VISIBLE);
        address.performClick();

        GGMapAddressListSent store = Robolectric.buildActivity(GGMapAddressListSent.class,
                shadowOf(receive).getNextStartedActivity()).setup().get();
        // texts joins the visible texts one per line, so name, address and "lat, lng" must sit in
        // adjacent views in that order.
        assertTrue(texts(store.getWindow().getDecorView()).contains("Weekly\n9 Quay Road\n53.55, 9.993"));
    }

    private static AlertDialog openCreateDialog(MainActivity main) {
        main.findViewById(R.id.fab_add_item).performClick();
        // The dialog appears only after a delay; advancing the main looper's clock by DELAY_EFFECT
        // lets it show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConfig.DELAY_EFFECT));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Menu rowMenu(MainActivity main) {
        RecyclerView recycler = main.findViewById(R.id.recycler_view);
        // Idling 100 ms lets the recycler lay out its rows. Without it,
        // findViewHolderForAdapterPosition(0) can return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** Picks the store on MapsActivity, and returns the lists screen it opens. */
    private static MainActivity pickStore(Intent intent, String address) {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        ListView stores = maps.findViewById(R.id.list_stores);
        // The store list fills in the background, so the test waits for at least one row before
        // reading row 0.
        waitUntil(() -> stores.getAdapter().getCount() > 0);
        assertTrue(stores.getItemAtPosition(0).toString().contains(address));
        // Clicking the first store saves the place and starts MainActivity, whose intent is read
        // next.
        shadowOf(stores).performItemClick(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(maps).getNextStartedActivity()).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return main;
    }

    private static void assertPlace(MainActivity main, String address, double lat, double lng) {
        // The row must show the address on the line right after the list name.
        assertTrue(texts(main.findViewById(R.id.recycler_view)).contains("Weekly\n" + address));
        ShoppingList list = new ShoppingListHelper(main).getByName("Weekly");
        assertEquals(address, list.getAddress());
        // A tolerance of 1e-9 absorbs only rounding, so the saved values must match the store's to
        // nine decimals.
        assertEquals(lat, list.getLatitude(), 1e-9);
        assertEquals(lng, list.getLongitude(), 1e-9);
    }

    /** A request to the server stand-in, as another user's device makes it. */
    private static String post(String path, String body) throws IOException {
        // A raw connection keeps these requests outside the app's own code; bravonor.host supplies
        // the scheme, host and port.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("bravonor.host") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Any status of 300 or more fails the test before the body is read.
        assertTrue(connection.getResponseCode() < 300);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
