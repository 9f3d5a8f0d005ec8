/*
 * Drives two accounts through friend catalog sharing. Ann signs up, stores a list, shares its
 * catalog and syncs. The device is then reset and Bob signs up, opens Ann's link, imports the
 * catalog and works with it: accepting, browsing, adding items, dismissing revoked shares, search
 * suggestions, picture sync and merging a third user's catalog. Each test starts from openLink or
 * openLinkAndImport, which leave Bob on the friend catalogs screen. The link field carries Ann's
 * share link from openLink to the tests that need its code.
 */
package com.bravonor.fragments.share;

import static com.bravonor.fragments.share.CatalogShareTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.SignInActivity;
import com.bravonor.activities.share.CatalogExchangeOpenLinkActivity;
import com.bravonor.fragments.shopping.AddItemFromSearchFragment;
import com.bravonor.fragments.shopping.AddItemsTest;
import com.bravonor.helper.CatalogHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.helper.UserHelper;
import com.bravonor.models.entity.CatalogExchange;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.entity.UserProfile;
import com.bravonor.sync.SyncHelper;
import com.bravonor.utils.UserUtils;
import com.firebase.ui.auth.AuthPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Ann shares her list's catalog; Bob opens the link on his device, imports and browses it, and gets its items as suggestions in search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogExchangeTest extends AppTestSupport {

    /** New accounts each run: the sign-in stand-in keeps its accounts in a file. */
    private final String ann = "ann" + System.nanoTime() + "@example.com";
    /**
     * Both addresses use their own nanoTime call, so the two accounts always differ from each
     * other and from earlier runs.
     */
    private final String bob = "bob" + System.nanoTime() + "@example.com";
    /**
     * Set by openLink on every run. It is read afterwards to cut the share code out of the link.
     */
    private String link;

    @Test
    public void openFriendsLinkImportsItIntoANewListAndShowsIt() throws Exception {
        // Bob's catalogs screen must show the list name and "2 ". Row 0 must offer the OK action,
        // because an import leaves the share waiting for Bob to accept it.
        MainActivity main = openLinkAndImport();
        assertEquals("1 Main St", new ShoppingListHelper(main).getByName("Corner shop").getAddress());
        String shown = texts(shown(main).requireView());
        assertTrue(shown, shown.contains("Corner shop") && shown.contains("2 "));
        assertTrue(row(main, 0).findViewById(R.id.txt_action_ok).isShown());
    }

    @Test
    public void acceptBrowseAddItemsAndStopReceiving() throws Exception {
        MainActivity main = openLinkAndImport();
        ShoppingList mine = new ShoppingListHelper(main).getByName("Corner shop");
        // Accepting the share comes first; without it the catalog's categories are not browsed
        // here.
        click(row(main, 0).findViewById(R.id.txt_action_ok));
        clickText(shown(main).requireView(), "Corner shop");
        later();
        // The toolbar is kept from the category screen so its unshare item can still be used after
        // the item list opens.
        Toolbar categories = shown(main).requireView().findViewById(R.id.toolbar);
        clickText(shown(main).requireView(), "Fruit (2)");
        later();
        View apple = row(main, 0);
        assertTrue(texts(apple).startsWith("Apple"));
        assertTrue(apple.findViewById(R.id.image_picture).isShown());
        click(apple.findViewById(R.id.image_add_item));
        // Tapping add on Apple's row must create Apple in Bob's list, unchecked.
        assertTrue(new ProductHelper(main).getProductByName(mine.getId(), "Apple").isUnCheck());

        // Unsharing asks for confirmation. Once it is confirmed, the screen returns to the
        // catalogs list with no rows, and the server marks Bob's catalog row as deleted
        // (is_deleted 1).
        categories.getMenu().performIdentifierAction(R.id.action_unshare, 0);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> shown(main) instanceof CatalogExchangeFragment);
        assertEquals(0, rows(main));
        assertEquals(1, server.rows(bob, "catalog").get(0).getInt("is_deleted"));
    }

    @Test
    public void aShareTheAuthorRevokedIsShownAndDismissed() throws Exception {
        MainActivity main = openLinkAndImport();
        click(row(main, 0).findViewById(R.id.txt_action_ok));
        pullToRefresh(shown(main));
        // The share code is whatever follows "id=" in the link. For a link ending "id=K7", indexOf
        // gives the position of "id=", and adding 3 skips past it to leave "K7".
        String code = link.substring(link.indexOf("id=") + 3);
        // Ann deletes the share through the API. After the next refresh, Bob's row offers revoke,
        // and tapping it clears the list.
        assertEquals(200, http("DELETE", "/api/v4/share/users/" + ann + "/share_catalogs/" + code));
        pullToRefresh(shown(main));
        click(row(main, 0).findViewById(R.id.txt_action_revoke));
        assertEquals(0, rows(main));
    }

    @Test
    public void aDifferentCurrencyIsTakenOnAndAListWithoutPlaceTakesTheCatalogsPlace() throws Exception {
        // Before the link is opened, Bob's setup adds a list named Home and sets his currency to
        // EUR. Both differ from Ann's catalog.
        CatalogExchangeOpenLinkActivity activity = openLink(() -> {
            Context app = RuntimeEnvironment.getApplication();
            new ShoppingListHelper(app).createList("Home");
            UserHelper users = new UserHelper(app);
            UserProfile me = users.getUserByEmail(bob);
            me.setCurrency("EUR");
            users.update(me);
        });
        // The positive answers before and after the list picker let the import go on. At the end,
        // Bob's currency is expected to be USD, not the EUR set up above.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = pick.findViewById(R.id.spinner);
        // Selects Home by matching each spinner entry's text, instead of keeping the default new
        // list.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals("Home")) spinner.setSelection(i);
        later();
        assertEquals("Home", spinner.getSelectedItem());
        click(pick.getButton(DialogInterface.BUTTON_POSITIVE));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        MainActivity main = imported(activity);
        ShoppingList home = new ShoppingListHelper(main).getByName("Home");
        // Home had no address, so it takes the catalog's address. Exactly one exchanged catalog
        // must point at Home.
        assertEquals("1 Main St", home.getAddress());
        assertEquals("USD", UserUtils.getCurrencyCode(main));
        assertEquals(1, new CatalogHelper(main).getCatalogExchanged(home).size());
    }

    @Test
    public void acceptedCatalogItemsAreSuggestedInSearchAndAdded() throws Exception {
        MainActivity main = openLinkAndImport();
        click(row(main, 0).findViewById(R.id.txt_action_ok));
        // A fresh MainActivity is built after accepting, and the test opens Corner shop from it to
        // reach search.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickText(shown(main).requireView(), "Corner shop");
        later();
        AddItemFromSearchFragment search = AddItemsTest.openSearch(main);
        AddItemsTest.type(search, "pea");
        assertEquals("pea\nCatalog\n" + ann.substring(0, ann.indexOf('@')) + "\nPear\n", AddItemsTest.rows(search));
        click(AddItemsTest.row(search, 3).findViewById(R.id.image_add_item));
        ShoppingList mine = new ShoppingListHelper(main).getByName("Corner shop");
        assertTrue(new ProductHelper(main).getProductByName(mine.getId(), "Pear").isUnCheck());
    }

    @Test
    public void aFriendsItemPictureMissingHereIsFetchedBySync() throws Exception {
        MainActivity main = openLinkAndImport();
        CatalogHelper catalogs = new CatalogHelper(main);
        CatalogExchange catalog = catalogs.getCatalogExchanged(new ShoppingListHelper(main).getByName("Corner shop")).get(0);
        // Apple's product id is found in Bob's copy of the catalog: first category, then its first
        // product.
        String apple = catalogs.getProductByCategory(catalog.getListSrcId(), catalogs.getCategoryByCatalog(catalog).get(0).getId()).get(0).getId();
        // as a broken-off image pull leaves it: no picture row, the images' watermark not moved
        main.openOrCreateDatabase("data.db", 0, null).delete("catalog_product_image", null, null);
        // Nothing in the local table and the image watermark written as 0 make the picture look
        // missing, so tapping it asks for a sync.
        new SyncHelper(main).writeLastUpdated("SYNC_IMAGE_CATALOG_LAST_UPDATED", 0L);
        click(row(main, 0).findViewById(R.id.txt_action_ok));
        clickText(shown(main).requireView(), "Corner shop");
        later();
        clickText(shown(main).requireView(), "Fruit (2)");
        later();
        click(row(main, 0).findViewById(R.id.image_picture));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.catalog_dialog_msg_img_need_sync), shadowOf(ask).getMessage());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // The wait ends once a dialog other than the question is showing and it is not a progress
        // dialog, which is the sync's result. Its neutral button closes it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        // After that sync, Apple's picture must exist locally again.
        assertTrue(catalogs.getImageProduct(apple) != null);

        // Turned while the items are shown, just after an add: they and the categories come back.
        click(row(main, 0).findViewById(R.id.image_add_item));
        main.recreate();
        AddItemsTest.later();
    }

    @Test
    public void rowsBelowADismissedShareDismissAndAcceptTheirOwnShare() throws Exception {
        startApp();
        ShoppingList list = storeList();
        CatalogHelper catalogs = new CatalogHelper(RuntimeEnvironment.getApplication());
        // created counts down 3, 2, 1. Rows 0 and 1 are accepted and deleted; row 2 is neither.
        for (int i = 0; i < 3; i++) {   // newest first: two shares their authors revoked, then a new one
            CatalogExchange share = new CatalogExchange();
            share.setAuthorEmail(ann);
            share.setListSrcId("list" + i);
            share.setListSrcName("Shop " + i);
            share.setListDest(list.getId());
            share.setCreated(3 - i);
            share.setAccepted(i < 2);
            share.setDeleted(i < 2);
            catalogs.create(share);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openFriendCatalogs(main);
        // Each dismissal moves the next share up to row 0. So two revoke taps clear both revoked
        // shares, and the OK tap then accepts Shop 2 on the same position.
        click(row(main, 0).findViewById(R.id.txt_action_revoke));
        click(row(main, 0).findViewById(R.id.txt_action_revoke));
        click(row(main, 0).findViewById(R.id.txt_action_ok));
        assertEquals(1, rows(main));
        CatalogExchange left = catalogs.getCatalogExchanged(list).get(0);
        assertTrue(left.getListSrcName().equals("Shop 2") && left.isAccepted());
    }

    @Test
    public void aNewFriendsCatalogLeavesTheOtherCatalogsNewerItemsToTheSync() throws Exception {
        MainActivity main = openLinkAndImport();
        CatalogHelper catalogs = new CatalogHelper(main);
        CatalogExchange catalog = catalogs.getCatalogExchanged(new ShoppingListHelper(main).getByName("Corner shop")).get(0);
        String src = catalog.getListSrcId();
        String fruit = catalogs.getCategoryByCatalog(catalog).get(0).getId();
        String apple = catalogs.getProductByCategory(src, fruit).get(0).getId();
        // Since Bob's sync: Ann's new photo of Apple and her new item Plum, then Carl's list shared with Bob.
        post("/sync?tableName=product_image&userId=" + ann, "[{product_id:'" + apple + "',data:'AQID'}]");
        post("/sync?tableName=product&userId=" + ann, "[{id:'plum',name:'Plum',id_category:'" + fruit + "',id_shopping_list:'" + src + "'}]");
        post("/sync?tableName=product&userId=carl@example.com", "[{id:'milk',name:'Milk',id_shopping_list:'dairy'}]");
        post("/sync?tableName=product_image&userId=carl@example.com", "[{product_id:'milk',data:'BAU='}]");
        post("/share/users/" + bob + "/catalog_exchange",
                "{userId:'" + bob + "',listId:'" + catalog.getListDest() + "',authorEmail:'carl@example.com',authorListId:'dairy'}");
        // One refresh must fetch Carl's new catalog with its picture and still bring in Ann's
        // newer Apple picture and Plum. The asserts expect the posted picture data back, and three
        // Fruit items: Apple, Pear and Plum.
        pullToRefresh(shown(main));
        assertArrayEquals(new byte[]{4, 5}, catalogs.getImageProduct("milk"));
        assertArrayEquals(new byte[]{1, 2, 3}, catalogs.getImageProduct(apple));
        assertEquals(3, catalogs.getProductByCategory(src, fruit).size());
    }

    /** Posts a JSON body to the server stand-in's API, as another user's device does. */
    private static void post(String path, String body) throws Exception {
        // The host comes from the bravonor.host system property, and "/api/v4" is put before the
        // path. Any status below 300 counts as accepted.
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("bravonor.host") + "/api/v4" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertTrue(conn.getResponseCode() < 300);
    }

    /** Bob imports Ann's catalog into a new list. */
    private MainActivity openLinkAndImport() throws Exception {
        CatalogExchangeOpenLinkActivity activity = openLink(() -> { });
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's default choice must be a new list named after the catalog, "Corner shop".
        assertEquals(activity.getString(R.string.catalog_lbl_new_list, "Corner shop"),
                ((Spinner) pick.findViewById(R.id.spinner)).getSelectedItem());
        click(pick.getButton(DialogInterface.BUTTON_POSITIVE));
        return imported(activity);
    }

    /** Ann shares Corner shop; Bob, on a new device set up as given, opens the link and taps add. */
    private CatalogExchangeOpenLinkActivity openLink(Runnable bobsSetUp) throws Exception {
        startApp();
        signUp(ann);
        storeList();
        Fragment catalogs = openFriendCatalogs(Robolectric.buildActivity(MainActivity.class).setup().get());
        link = shareLink(catalogs.requireView().findViewById(R.id.toolbar));
        // Ann's device refreshes and syncs before the device is switched for Bob.
        pullToRefresh(catalogs);

        newDevice();
        startApp();
        signUp(bob);
        bobsSetUp.run();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent open = shadowOf(main).getNextStartedActivity();
        // MainActivity only passes the link on; it must start CatalogExchangeOpenLinkActivity with
        // that intent.
        assertEquals(CatalogExchangeOpenLinkActivity.class.getName(), open.getComponent().getClassName());
        CatalogExchangeOpenLinkActivity activity = Robolectric.buildActivity(CatalogExchangeOpenLinkActivity.class, open).setup().get();
        // Add is clicked again on every check. The wait ends on the first latest dialog that
        // exists and is not a ProgressDialog; that dialog is left for the caller.
        waitUntil(() -> {
            activity.findViewById(R.id.btn_add).performClick();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != null && !(shown instanceof ProgressDialog);
        });
        return activity;
    }

    /** Waits for the import's sync to end and opens the screen it starts. */
    private static MainActivity imported(CatalogExchangeOpenLinkActivity activity) {
        // A one-element array lets the lambda store the intent it finds, since a captured local
        // must stay effectively final.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        later();
        // The started MainActivity must open on the friend catalogs screen.
        assertTrue(shown(main) instanceof CatalogExchangeFragment);
        return main;
    }

    /** Signs a new account up through SignInActivity and the picker stand-in, keeping local data. */
    private static void signUp(String email) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // SignInActivity launches the sign-in picker for a result. Its intent is read here, so the
        // picker can be built from it and its result handed back.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        AuthPickerActivity picker = Robolectric.buildActivity(AuthPickerActivity.class, pick).setup().get();
        click(picker.findViewById(R.id.button_login_email));
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(ask.getWindow().getDecorView(), v -> v instanceof EditText)).setText(email);
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // The latest dialog is kept, so the wait below can tell when sign-in shows a new one. Its
        // positive button is then tapped.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static View row(MainActivity main, int position) {
        // Only holders already laid out are found. A position with no bound view holder gives
        // null.
        return recycler(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(MainActivity main) {
        return recycler(main).getAdapter().getItemCount();
    }

    private static RecyclerView recycler(MainActivity main) {
        return shown(main).requireView().findViewById(R.id.recycler_view);
    }
}
