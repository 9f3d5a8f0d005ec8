/*
 * Helpers shared with CatalogExchangeTest, plus one test of sharing and previewing Ann's own
 * catalog. storeList makes the fixed list that both test classes expect: Corner shop with Fruit
 * holding Apple and Pear. openFriendCatalogs, shareLink and pullToRefresh move through the screens
 * in that order. The static click, find, later and field helpers drive the views directly and run
 * the main looper, so the effects can be checked right after each call.
 */
package com.bravonor.fragments.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravonor.AppConfig;
import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.Predicate;

/** Share my catalog with a code, copy, send and delete it; preview my catalog with swipe delete and undo. */
@RunWith(RobolectricTestRunner.class)
public class CatalogShareTest extends AppTestSupport {

    @Test
    public void shareCodeCopySendDeleteThenPreviewWithSwipeDeleteAndUndo() throws Exception {
        signIn("ann@example.com");
        startApp();
        ShoppingList list = storeList();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        Fragment catalogs = openFriendCatalogs(main);
        Toolbar toolbar = catalogs.requireView().findViewById(R.id.toolbar);

        String link = shareLink(toolbar);
        pullToRefresh(catalogs);
        // The share code is read back from the stored list after the refresh. The link must be
        // AppConfig.URL_SHARE_CATALOG followed by that code.
        String code = new ShoppingListHelper(main).getByID(list.getId()).getCodeShared();
        assertEquals(AppConfig.URL_SHARE_CATALOG + code, link);
        // The server answers 200 for the code's info while the share exists. After the revoke
        // below, it answers 204.
        assertEquals(200, http("GET", "/api/v4/share/catalogs/" + code + "/info"));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_copy));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(link, shareLink(toolbar));
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and the link is that inner intent's
        // EXTRA_TEXT.
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        shareLink(toolbar);
        click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_revoke));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Revoking empties the list's stored share code, so the wait ends once that is saved.
        waitUntil(() -> new ShoppingListHelper(main).getByID(list.getId()).getCodeShared().isEmpty());
        assertEquals(204, http("GET", "/api/v4/share/catalogs/" + code + "/info"));

        toolbar.getMenu().performIdentifierAction(R.id.action_my_items, 0);
        later();
        clickText(shown(main).requireView(), "Fruit (2)");
        later();
        RecyclerView items = shown(main).requireView().findViewById(R.id.recycler_view);
        ProductHelper products = new ProductHelper(main);
        String fruit = new CategoryHelper(main).getCategoryOfShoppingList(list).get(0).getId();
        // The swipe removes the row and the product at once: one row and one product are left.
        // Undo restores both, and the first product with an image still has its picture.
        swipe(items, 0);
        assertEquals(1, items.getAdapter().getItemCount());
        assertEquals(1, products.getProductByCategory(list.getId(), fruit).size());
        clickText(main.getWindow().getDecorView(), main.getString(R.string.abc_swipe_lbl_undo));
        assertEquals(2, items.getAdapter().getItemCount());
        assertEquals(2, products.getProductByCategory(list.getId(), fruit).size());
        assertNotNull(products.getProductByCategoryWithImage(list.getId(), fruit).get(0).getImage());

        // Turned while the preview is shown, just after a tap on back: it comes back.
        tapNavigation(shown(main).requireView().findViewById(R.id.toolbar));
        screen.recreate();
        later();
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        ((Toolbar) openFriendCatalogs(again.get()).requireView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_my_items, 0);
        later();
        tapNavigation(shown(again.get()).requireView().findViewById(R.id.toolbar));
        again.recreate();
        later();
    }

    /** A list at a store with the category Fruit holding Apple (with a photo) and Pear. */
    static ShoppingList storeList() {
        Context context = RuntimeEnvironment.getApplication();
        ShoppingListHelper lists = new ShoppingListHelper(context);
        ShoppingList list = new ShoppingList();
        list.setId(lists.generateId());
        list.setName("Corner shop");
        list.setAddress("1 Main St");
        list.setLatitude(10.5);
        list.setLongitude(106.5);
        lists.create(list);
        Category fruit = new CategoryHelper(context).create("Fruit", list);
        ProductHelper products = new ProductHelper(context);
        for (String name : new String[]{"Apple", "Pear"}) {
            Product product = products.getProductInit(name, list);
            product.setCategory(fruit);
            product.setUncheck(true);
            if (name.equals("Apple")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Apple's photo is a 4×4 ARGB bitmap compressed to PNG at quality 100. Pear gets
                // no image.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                product.setImage(png.toByteArray());
            }
            products.create(product);
        }
        return list;
    }

    /** From the lists screen: open the list Corner shop, then its friends' catalogs. */
    static Fragment openFriendCatalogs(MainActivity main) {
        clickText(shown(main).requireView(), "Corner shop");
        later();
        click(shown(main).requireView().findViewById(R.id.layout_add_from_friend_catalog));
        later();
        assertTrue(shown(main) instanceof CatalogExchangeFragment);
        return shown(main);
    }

    /** Taps add friends and returns the link that the share dialog shows. */
    static String shareLink(Toolbar toolbar) {
        toolbar.getMenu().performIdentifierAction(R.id.action_add_friends, 0);
        // Waits for a dialog with txt_link, since the share dialog may show only after the code is
        // obtained.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_link) != null);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_link)).getText().toString();
    }

    /** Pulls the screen's swiperefresh_items down and waits for its sync to end. */
    static void pullToRefresh(Fragment fragment) throws Exception {
        SwipeRefreshLayout layout = fragment.requireView().findViewById(R.id.swiperefresh_items);
        // Setting refreshing first matters, because calling the listener does not set it. Without
        // this, the wait would end at once. The wait ends when the screen clears the flag after
        // its sync.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener", layout)).onRefresh();
        waitUntil(() -> !layout.isRefreshing());
    }

    /** Swipes a row away as the list's ItemTouchHelper does. */
    static void swipe(RecyclerView recycler, int position) throws Exception {
        ((ItemTouchHelper.Callback) field(ItemTouchHelper.class, "mCallback", recycler.getItemDecorationAt(0)))
                .onSwiped(recycler.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        // Runs the work the swipe posted, such as the removal and the undo bar.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets a private field be read. Any reflection failure is thrown to the
        // caller.
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Taps the toolbar's navigation icon. */
    public static void tapNavigation(Toolbar toolbar) {
        // Clicks every ImageButton child, not just the first.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    static Fragment shown(FragmentActivity activity) {
        // The screen shown is whatever fragment the container holds. That is null if none is
        // attached.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper past the screens' 350 ms delays. */
    static void later() {
        // 400 ms covers a 350 ms delay with room to spare. All main-looper tasks due in that time
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void click(View view) {
        // performClick returns true only when a click listener ran, so tapping a view with no
        // listener fails the test.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the nearest clickable view around a visible text that starts with text. */
    static void clickText(View root, String text) {
        View view = find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        click(view);
    }

    static View find(View view, Predicate<View> test) {
        // Search is depth-first in child order and returns the first match. A view that is not
        // VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /** The status of a plain request to the server stand-in. */
    static int http(String method, String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("bravonor.host") + path).openConnection();
        conn.setRequestMethod(method);
        // Only the status is read; the response body is never opened.
        return conn.getResponseCode();
    }
}
