package com.bravonor.fragments.share;

import static com.bravonor.fragments.share.CatalogShareTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.activities.SignInActivity;
import com.firebase.ui.auth.AuthPickerActivity;
import com.bravonor.activities.share.CatalogExchangeOpenLinkActivity;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.ShoppingList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 18 and 19: Ann shares her list's catalog; Bob opens the link on his device, imports and browses it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogExchangeTest extends AppTestSupport {

    /** New accounts each run: the sign-in stand-in keeps its accounts in a file. */
    private final String ann = "ann" + System.nanoTime() + "@example.com";
    private final String bob = "bob" + System.nanoTime() + "@example.com";
    private String link;

    @Test
    public void openFriendsLinkImportsItIntoANewListAndShowsIt() throws Exception {
        MainActivity main = openLinkAndImport();
        ShoppingList imported = new ShoppingListHelper(main).getByName("Corner shop");
        assertEquals("1 Main St", imported.getAddress());
        assertTrue(shown(main) instanceof CatalogExchangeFragment);
        String shown = texts(shown(main).requireView());
        assertTrue(shown, shown.contains("Corner shop") && shown.contains("2 "));
        assertTrue(row(main, 0).findViewById(R.id.txt_action_ok).isShown());
    }

    @Test
    public void acceptBrowseAddItemsFetchImagesAndStopReceiving() throws Exception {
        MainActivity main = openLinkAndImport();
        ShoppingList mine = new ShoppingListHelper(main).getByName("Corner shop");
        click(row(main, 0).findViewById(R.id.txt_action_ok));
        clickText(shown(main).requireView(), "Corner shop");
        later();
        assertTrue(shown(main) instanceof CatalogExchangeListCategoryFragment);
        Toolbar categories = shown(main).requireView().findViewById(R.id.toolbar);
        clickText(shown(main).requireView(), "Fruit (2)");
        later();
        assertTrue(shown(main) instanceof CatalogExchangeListProductFragment);
        View apple = row(main, 0);
        assertTrue(texts(apple).startsWith("Apple"));
        assertTrue(apple.findViewById(R.id.image_picture).isShown());
        click(apple.findViewById(R.id.image_add_item));
        assertTrue(new ProductHelper(main).getProductByName(mine.getId(), "Apple").isUnCheck());

        categories.getMenu().performIdentifierAction(R.id.action_unshare, 0);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitUntil(() -> shown(main) instanceof CatalogExchangeFragment);
        assertEquals(0, ((RecyclerView) shown(main).requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        JSONObject row = server.rows(bob, "catalog").get(0);
        assertEquals(1, row.getInt("is_deleted"));
    }

    @Test
    public void aShareTheAuthorRevokedIsShownAndDismissed() throws Exception {
        MainActivity main = openLinkAndImport();
        click(row(main, 0).findViewById(R.id.txt_action_ok));
        pullToRefresh(shown(main));
        String code = link.substring(link.indexOf("id=") + 3);
        assertEquals(200, http("DELETE", "/api/v4/share/users/" + ann + "/share_catalogs/" + code));
        pullToRefresh(shown(main));
        click(row(main, 0).findViewById(R.id.txt_action_revoke));
        assertEquals(0, ((RecyclerView) shown(main).requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** Ann shares Corner shop; Bob, on a new device, opens the link and imports it into a new list. */
    private MainActivity openLinkAndImport() throws Exception {
        startApp();
        signUp(ann);
        storeList();
        MainActivity ann = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment catalogs = openFriendCatalogs(ann);
        link = shareLink(catalogs.requireView().findViewById(R.id.toolbar));
        pullToRefresh(catalogs);

        newDevice();
        startApp();
        signUp(bob);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogExchangeOpenLinkActivity.class.getName(), open.getComponent().getClassName());
        CatalogExchangeOpenLinkActivity activity = Robolectric.buildActivity(CatalogExchangeOpenLinkActivity.class, open).setup().get();
        waitUntil(() -> {
            activity.findViewById(R.id.btn_add).performClick();
            return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.spinner) != null;
        });
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.catalog_lbl_new_list, "Corner shop"),
                ((Spinner) pick.findViewById(R.id.spinner)).getSelectedItem());
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        click(pick.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shown;
    }

    /** Signs a new account up through SignInActivity and the picker stand-in, keeping local data. */
    private static void signUp(String email) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        AuthPickerActivity picker = Robolectric.buildActivity(AuthPickerActivity.class, pick).setup().get();
        click(picker.findViewById(R.id.button_login_email));
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(ask.getWindow().getDecorView()).setText(email);
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View row(MainActivity main, int position) {
        RecyclerView recycler = shown(main).requireView().findViewById(R.id.recycler_view);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
