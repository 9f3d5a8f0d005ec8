/*
 * Checks sync against a stub server. Two and then three fresh devices of one user exchange lists,
 * categories, items, images, deletions and the profile through pull to refresh, and the refresh
 * shows an update or connection warning from the server check. A device turn during a refresh lets
 * the sync threads end without throwing, and SyncService runs a full sync when bound as the sync
 * framework would bind it. pullToRefresh and pullThenTurn call the swipe layout's listener through
 * reflection. Server settings changed by a test are reset after it, and each test instance uses
 * its own email so server rows stay apart.
 */
package com.bravonor.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.auth.AccountGeneral;
import com.bravonor.fragments.share.CatalogExchangeFragment;
import com.bravonor.fragments.shopping.ShoppingListFragment;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.converter.UserConverter;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.utils.UserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import stubserver.StubServer;

/** Pull to refresh between two devices of one user, the server check's answers, and background sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestSupport {

    /**
     * nanoTime makes the address differ between test instances.
     */
    private final String email = "sync" + System.nanoTime() + "@example.com";

    @After
    public void resetServer() {
        // Restores the defaults that the first two tests change.
        StubServer.setPageSize(50);
        StubServer.setMinAppVersion("0");
    }

    /** Pulls the screen's swipe layout down, as the user's gesture does, and waits for the spinner to stop. */
    private static void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout layout = main.findViewById(R.id.swiperefresh_items);
        // The layout keeps its refresh listener private, and setRefreshing does not call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first so the wait below ends only once the refresh turns it off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitUntil(() -> !layout.isRefreshing());
    }

    /** Taps a view that opens its screen after the app's 350 ms delay. */
    private static void tapDelayed(View view) {
        view.performClick();
        // 400 ms passes the 350 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static Product item(Context context, String name, Category category, byte[] image) {
        // The new product belongs to the category's list; setHide(false) makes it shown on the
        // list.
        Product product = new ProductHelper(context).getProductInit(name, category.getShoppingList());
        product.setHide(false);
        product.setCategory(category);
        product.setImage(image);
        new ProductHelper(context).create(product);
        return product;
    }

    @Test
    public void changesOfOneDeviceReachTheOtherThroughPullToRefresh() throws Exception {
        // One row per page, so the two products and two images need several pages in each
        // direction.
        StubServer.setPageSize(1);
        signIn(email);
        MainActivity main = startApp();
        new ShoppingListHelper(main).createList("Weekly");
        ShoppingList list = new ShoppingListHelper(main).getByName("Weekly");
        Category fruit = new CategoryHelper(main).create("Fruit", list);
        Product apple = item(main, "Apple", fruit, new byte[]{1, 2, 3});
        Product pear = item(main, "Pear", fruit, new byte[]{4, 5});
        UserProfile profile = UserConverter.firebaseUserToObject(main);
        profile.setCurrency("EUR");
        new UserHelper(main).create(profile);
        pullToRefresh(main);
        // Both images were pushed as product_image rows.
        assertEquals(2, server.rows(email, "product_image").size());

        newDevice();
        signIn(email);
        main = startApp();
        pullToRefresh(main);
        RecyclerView lists = main.findViewById(R.id.recycler_view);
        // After one pull, the second device has the list with its category, both items, their
        // image bytes and the EUR currency.
        assertEquals(1, lists.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.text_list_empty_desc_1).getVisibility());
        list = new ShoppingListHelper(main).getByName("Weekly");
        assertEquals("Fruit", new CategoryHelper(main).getCategoryByName("Fruit", list).getName());
        assertEquals(2, new ShoppingListHelper(main).getNumberItems(list));
        assertArrayEquals(new byte[]{1, 2, 3}, DatabaseClient.productImageDao.findByID(apple.getId()).getData());
        assertArrayEquals(new byte[]{4, 5}, DatabaseClient.productImageDao.findByID(pear.getId()).getData());
        profile = new UserHelper(main).getUserByEmail(email);
        assertEquals("EUR", profile.getCurrency());

        // A deletion, synced from the list's screen; a profile change, from its catalogs screen.
        tapDelayed(lists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item));
        // markDeleted keeps a mark so the pull can send the deletion; after the pull the row is
        // gone locally.
        new ProductHelper(main).markDeleted(new ProductHelper(main).getProductByName(list.getId(), "Apple"));
        pullToRefresh(main);
        assertEquals(0, new ProductHelper(main).countById(apple.getId()));
        profile.setCurrency("JPY");
        new UserHelper(main).update(profile);
        // The catalogs screen opens after the delay, and its pull sends the currency change.
        tapDelayed(main.findViewById(R.id.layout_add_from_friend_catalog));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CatalogExchangeFragment);
        pullToRefresh(main);
        assertEquals("JPY", server.rows(email, "user").get(0).getString("currency"));

        newDevice();
        signIn(email);
        main = startApp();
        // A third device receives one item and JPY.
        pullToRefresh(main);
        list = new ShoppingListHelper(main).getByName("Weekly");
        assertEquals(1, new ShoppingListHelper(main).getNumberItems(list));
        assertEquals("JPY", new UserHelper(main).getUserByEmail(email).getCurrency());
    }

    @Test
    public void serverCheckAnswersShowUpdateOrConnectionWarning() throws Exception {
        signIn(email);
        MainActivity main = startApp();
        // A minimum version higher than this app's.
        StubServer.setMinAppVersion("99");
        pullToRefresh(main);
        assertEquals(main.getString(R.string.dialog_msg_need_update_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With no server the check fails, and the connection warning shows instead.
        server.stop();
        pullToRefresh(main);
        assertEquals(main.getString(R.string.dialog_msg_connect_server_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Pulls to refresh, then the device turns before the sync's thread is done; that thread throws nothing. */
    private static void pullThenTurn(ActivityController<MainActivity> screen) throws Exception {
        // Threads alive now, so that below only the threads started by the refresh are waited for.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] thrown = new Throwable[1];
        // Collects an uncaught exception from any thread so that it can fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        SwipeRefreshLayout layout = screen.get().findViewById(R.id.swiperefresh_items);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        screen.recreate();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 15 seconds for each new non-daemon thread.
            if (!before.contains(thread) && !thread.isDaemon()) thread.join(15000);
        }
        // Runs what those threads posted back to the main thread, where a callback to the old
        // screen would run.
        shadowOf(Looper.getMainLooper()).idle();
        // The previous handler is put back before any failure is raised.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        if (thrown[0] != null) throw new AssertionError(thrown[0]);
    }

    @Test
    public void turningTheDeviceWhilePullToRefreshSyncsOnTheListsOrAListIsNoCrash() throws Exception {
        signIn(email);
        startApp();
        // Uses the application context, so the list does not depend on the first activity.
        new ShoppingListHelper(RuntimeEnvironment.getApplication()).createList("Weekly");
        // A second MainActivity under a controller, which pullThenTurn needs in order to recreate
        // it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.container) != null);
        pullThenTurn(screen);
        RecyclerView lists = screen.get().findViewById(R.id.recycler_view);
        // The second pass runs from the list's screen.
        tapDelayed(lists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item));
        assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShoppingListFragment);
        pullThenTurn(screen);
        // The syncs ran to their end.
        assertEquals(1, server.rows(email, "shopping_list").size());
    }

    @Test
    public void backgroundSyncRunsThroughTheSyncFramework() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signIn(email);
        // The account the sync framework runs under; getAccount returns it below.
        AccountGeneral.createSyncAccount(context, email);
        startApp();
        new ShoppingListHelper(context).createList("Synced in the background");
        Account account = AccountGeneral.getAccount();

        SyncBackground.performSync();
        // performSync only asks the content resolver for a sync, which Robolectric records without
        // running it.
        assertEquals(1, ShadowContentResolver.getStatus(account, UserUtils.AUTHORITIES).syncRequests);

        // What the sync framework then does: find the app's sync adapter service for the account
        // type and authority, bind it and start the sync as the system.
        ResolveInfo resolved = context.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(context.getPackageName()), PackageManager.GET_META_DATA).get(0);
        // The service must be declared for the sync-adapter action, with its meta-data.
        assertEquals(SyncService.class.getName(), resolved.serviceInfo.name);
        XmlResourceParser xml = resolved.serviceInfo.loadXmlMetaData(context.getPackageManager(), "android.content.SyncAdapter");
        while (xml.next() != XmlResourceParser.START_TAG) ;
        String android = "http://schemas.android.com/apk/res/android";
        // The authority and account type must match those the sync was requested for.
        assertEquals(UserUtils.AUTHORITIES, xml.getAttributeValue(android, "contentAuthority"));
        assertEquals(account.type, xml.getAttributeValue(android, "accountType"));

        // onBind returns the adapter's binder, which is used through its interface as the
        // framework uses it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // Calls through the binder then appear to come from the system uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The framework is told the sync ended only once its work is done, with its errors.
        SyncResult[] finished = new SyncResult[1];
        int[] storedWhenFinished = new int[1];
        // Heartbeats are ignored; onFinished records the result and the server's list count at
        // that moment.
        ISyncContext sync = new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) {
                storedWhenFinished[0] = server.rows(email, "shopping_list").size();
                finished[0] = result;
            }
        };
        adapter.startSync(sync, UserUtils.AUTHORITIES, account, new Bundle());
        waitUntil(() -> finished[0] != null);
        // A count of 1 at onFinished shows the upload was done before the framework was told.
        assertEquals(1, storedWhenFinished[0]);
        assertFalse(finished[0].hasError());
        assertEquals("Synced in the background", server.rows(email, "shopping_list").get(0).getString("name"));

        // Offline: the sync ends with a soft error, so the framework retries it. The sync just
        // ended may hold the adapter a moment longer, which answers "already in progress".
        server.stop();
        // Starts again while the result says a sync was already in progress; the first other
        // result ends the loop.
        do {
            finished[0] = null;
            adapter.startSync(sync, UserUtils.AUTHORITIES, account, new Bundle());
            waitUntil(() -> finished[0] != null);
        } while (finished[0].syncAlreadyInProgress);
        // A soft error lets the framework retry.
        assertTrue(finished[0].hasSoftError());
    }
}
