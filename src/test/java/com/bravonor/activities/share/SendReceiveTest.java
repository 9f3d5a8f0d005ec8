/*
 * Runs a whole share through the app's screens. A sender builds a list with an address,
 * coordinates, categorized items and one image, sends all items but one, and a receiver on a new
 * device opens the returned link and imports them. The first send is answered by a plain
 * HttpServer bound to the StubServer's port, which returns text instead of JSON, so the error path
 * is checked before the StubServer is started again on that port. Two smaller tests cover an
 * unknown share code and which activity resolves incoming links and shared text. later() flushes
 * the screens' delayed posts and is reused by ShareImportTest.
 */
package com.bravonor.activities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.common.PrefManager;
import com.bravonor.fragments.shopping.SendListFragment;
import com.bravonor.fragments.shopping.ShoppingListFragment;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServer;

/** User A sends a list, user B opens its link on another device and imports it. */
@RunWith(RobolectricTestRunner.class)
public class SendReceiveTest extends AppTestSupport {

    @Test
    public void aSendsPickedItemsAndBImportsThemByTheLink() throws Exception {
        signIn("a@example.com");
        MainActivity main = startApp();
        // The helpers write straight to the local database through main's context, so the screens
        // built below find the list already filled.
        ShoppingListHelper lists = new ShoppingListHelper(main);
        lists.createList("Party");
        ShoppingList party = lists.getByName("Party");
        party.setAddress("1 Market St");
        party.setLatitude(10.5);
        party.setLongitude(20.25);
        // Address and coordinates only persist through update; the receiver's map screen later
        // shows them, with the coordinates formatted as "10.5, 20.25".
        lists.update(party);
        CategoryHelper categories = new CategoryHelper(main);
        // addItem creates a category the first time its name appears in the list and reuses it
        // after that, so Chips and Cake share one Snacks category.
        addItem(main, party, "Juice", 2, "l", "Drinks", categories);
        addItem(main, party, "Chips", 3, "bag", "Snacks", categories);
        addItem(main, party, "Cake", 1, "", "Snacks", categories);
        // A null category gives Bread the default category, which the receiver shows under the
        // Uncategorized header.
        Product bread = addItem(main, party, "Bread", 1, "", null, categories);
        bread.setImage(new byte[]{1, 2, 3});
        // The image is saved by a separate update after create; the receiver's check expects the
        // bytes [1, 2, 3] to arrive.
        new ProductHelper(main).updateImageProduct(bread);

        // A opens the list and sends all but the cake.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the lists screen's posted work run before its RecyclerView rows are read.
        later();
        RecyclerView rows = a.findViewById(R.id.recycler_view);
        // Opens the first row, which here is Party, the list created above; the shopping screen
        // only appears after the delay that the next later() covers.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item).performClick();
        later();
        Fragment shopping = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shopping instanceof ShoppingListFragment);
        ((Toolbar) shopping.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send_list, 0);
        later();
        Fragment send = a.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(send instanceof SendListFragment);
        RecyclerView sendRows = send.requireView().findViewById(R.id.recycler_view);
        // Tapping the Cake row takes it out of the items to send; the receiver's count of three
        // items confirms this.
        row(sendRows, "Cake").findViewById(R.id.layout_item).performClick();

        // A server answer that is not the expected JSON: the progress closes and the error shows.
        int port = server.port();
        // The port is kept so that the app's configured host reaches the replacement server
        // without any other change.
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", exchange -> {
            // Status 201 with a declared length of 2, matching the two bytes of "ok" written next,
            // so the body is complete but is not the JSON the app expects.
            exchange.sendResponseHeaders(201, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        other.start();
        try {
            send.requireView().findViewById(R.id.btn_send_list).performClick();
            // Polls until the latest dialog's text contains the unknown-error string.
            waitUntil(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.fui_error_unknown)));
            // Every dialog shown so far is checked, so a progress dialog left open behind the
            // error dialog also fails the test.
            for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            other.stop(0);
            server = StubServer.start(port);
        }

        // The second send reaches the StubServer and succeeds.
        send.requireView().findViewById(R.id.btn_send_list).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The app starts a chooser; the actual share intent is wrapped in its EXTRA_INTENT, and
        // the link is that intent's EXTRA_TEXT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        // The link itself is the failure message, so a wrong prefix shows the whole link.
        assertTrue(link, link.startsWith(System.getProperty("bravonor.host") + "/share?list="));

        // B, on another device with another currency, opens the link.
        newDevice();
        signIn("b@example.com");
        startApp();
        // EUR differs from the sender's currency, which the import later sets to USD.
        new PrefManager(main).putString("app_currency_code", "EUR");
        // The link arrives as an ACTION_VIEW intent; MainActivity forwards it, and the forwarded
        // intent is what builds the receive screen.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals(ReceiveListSentActivity.class.getName(), open.getComponent().getClassName());
        ReceiveListSentActivity receive = Robolectric.buildActivity(ReceiveListSentActivity.class, open).setup().get();
        TextView name = receive.findViewById(R.id.txt_list_name);
        // The list name only becomes visible once the shared list has loaded.
        waitUntil(() -> name.getVisibility() == View.VISIBLE);
        assertEquals("Party", name.getText().toString());
        // Headers Uncategorized, Drinks, Snacks and the three items sent.
        assertEquals(6, ((RecyclerView) receive.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // The sender's store.
        receive.findViewById(R.id.txt_list_address).performClick();
        // Tapping the address starts the map screen, which is built from the intent the receive
        // screen started.
        GGMapAddressListSent store = Robolectric.buildActivity(GGMapAddressListSent.class,
                shadowOf(receive).getNextStartedActivity()).setup().get();
        assertEquals("1 Market St", ((TextView) store.findViewById(R.id.text_list_address)).getText().toString());
        assertEquals("10.5, 20.25", ((TextView) store.findViewById(R.id.text_list_location)).getText().toString());

        // Currency differs: B takes A's currency, then has no list and creates one.
        receive.findViewById(R.id.checkbox).performClick();
        // The first add asks about the differing currency; the positive button adopts the sender's
        // currency.
        receive.findViewById(R.id.btn_add).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals("USD", new PrefManager(receive).getString("app_currency_code", ""));
        // The second add, confirmed again, opens a dialog for naming a new list, since the
        // receiver has none.
        receive.findViewById(R.id.btn_add).performClick();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.getCurrentFocus()).setText("From A");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later();
        receive.findViewById(R.id.btn_add).performClick();
        // The third add is answered with the neutral button, which leaves for the lists screen.
        clickLatest(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MainActivity.class.getName(), shadowOf(receive).getNextStartedActivity().getComponent().getClassName());

        ShoppingList fromA = new ShoppingListHelper(receive).getByName("From A");
        // The sender's address is copied into the new list.
        assertEquals("1 Market St", fromA.getAddress());
        Map<String, String> got = new TreeMap<>();
        for (Product p : new ProductHelper(receive).getAllItems(fromA)) {
            // Each item's category is looked up again in the receiver's database, so only
            // categories created there give a name.
            got.put(p.getName(), p.getQuantity() + " " + p.getUnit() + " " + new CategoryHelper(receive).getByID(p.getCategory().getId()).getName()
                    + " " + Arrays.toString(p.getImage()));
        }
        // TreeMap keeps the names sorted, and Cake is absent because it was not sent. Bread's "1.0
        // [1, 2, 3]" holds three spaces: an empty unit and an empty name for the default category.
        // Chips and Juice have no image, so Arrays.toString gives "null".
        assertEquals("{Bread=1.0   [1, 2, 3], Chips=3.0 bag Snacks null, Juice=2.0 l Drinks null}", got.toString());
    }

    @Test
    public void anUnknownCodeShowsTheServerWarning() {
        startApp();
        // The share code is passed as the code_share extra directly, without a link.
        ReceiveListSentActivity receive = Robolectric.buildActivity(ReceiveListSentActivity.class,
                new Intent().putExtra("code_share", "NOPE")).setup().get();
        waitUntil(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(receive.getString(R.string.dialog_msg_connect_server_warning)));
        // With nothing loaded, the bottom bar stays hidden.
        assertEquals(View.GONE, receive.findViewById(R.id.layout_bottom).getVisibility());
        // The toolbar's menu with nothing loaded.
        Toolbar toolbar = receive.findViewById(R.id.toolbar);
        // Check all and uncheck all on an empty screen must neither throw nor show the bottom bar.
        toolbar.getMenu().performIdentifierAction(R.id.action_check_all, 0);
        toolbar.getMenu().performIdentifierAction(R.id.action_uncheck_all, 0);
        assertEquals(View.GONE, receive.findViewById(R.id.layout_bottom).getVisibility());
    }

    @Test
    public void linksOfTheAppsHostAndSharedTextOpenTheListsScreen() {
        // Covers both link shapes (share?list= and share/list?data=) on two hosts, and a
        // plain-text share.
        for (Intent intent : new Intent[]{
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/share?list=AB12")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://dev.app.example/share/list?data=H4sI")),
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "+Milk")}) {
            // Resolves each intent against the manifest's intent filters; found.get(0) requires
            // MainActivity to be the first match, and no match at all throws instead of failing
            // the assert.
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            assertEquals(intent.toString(), MainActivity.class.getName(), found.get(0).activityInfo.name);
        }
    }

    /**
     * Stores an item for list with the id name + "-id", so names must be unique within a test, and
     * returns it so the caller can add an image.
     */
    private static Product addItem(MainActivity main, ShoppingList list, String name, double quantity, String unit,
                                   String category, CategoryHelper categories) {
        Product product = new Product();
        product.setId(name + "-id");
        product.setName(name);
        product.setQuantity(quantity);
        product.setUnit(unit);
        // null takes the default category; otherwise the list's category of that name is reused,
        // or created when it doesn't exist yet.
        product.setCategory(category == null ? CategoryHelper.getCategoryDefault() : categories.isExistCategory(category, list)
                ? categories.getCategoryByName(category, list) : categories.create(category, list));
        product.setShoppingList(list);
        new ProductHelper(main).create(product);
        return product;
    }

    /**
     * Finds the first bound row whose text contains text, and fails with that text when none does;
     * rows must already be laid out, because findViewHolderForAdapterPosition gives null for
     * positions without a holder.
     */
    private static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (texts(row).contains(text)) return row;
        }
        throw new AssertionError(text);
    }

    private static void clickLatest(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        later();
    }

    /** Runs what the screens post with a delay (taps open the next screen 350 ms later). */
    static void later() {
        // 400 ms of main-looper time covers the 350 ms delay with a margin and runs whatever
        // became due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
