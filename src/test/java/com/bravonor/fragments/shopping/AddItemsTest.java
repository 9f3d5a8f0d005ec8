/*
 * Robolectric tests drive the app's real screens from MainActivity. They open a new list and its
 * search screen, add items by typing or by a scanned result, and check the text of the rows shown.
 * The static helpers build each step, and each action (click, answer, type, scan) ends by
 * advancing the main looper so that posted and debounced work has run before the next assertion.
 * They are public and static because EditItemTest imports them. All state lives in the running
 * app: its database and the fragment in R.id.container, which the helpers look up again after
 * every step.
 */
package com.bravonor.fragments.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Product;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Add items to a list by typing and by barcode. */
@RunWith(RobolectricTestRunner.class)
public class AddItemsTest extends AppTestSupport {

    /** Lets the screens' delayed steps (350 ms taps, 500 ms search debounce) run. */
    public static void later() {
        // idleFor moves the paused main looper's clock forward and runs each task that falls due
        // in that span, so anything posted up to two seconds ahead has run when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void click(View root, int id) {
        // performClick calls the listener at once; later() then runs whatever that listener
        // posted, such as navigation or a dialog.
        root.findViewById(id).performClick();
        later();
    }

    public static Fragment shown(MainActivity main) {
        // The shown screen changes with every navigation, so callers look it up again instead of
        // keeping an old reference.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static RecyclerView list(Fragment fragment) {
        RecyclerView recycler = fragment.requireView().findViewById(R.id.recycler_view);
        // Without a measure and layout pass no view holders are bound, and
        // findViewHolderForAdapterPosition returns null; the fixed 1080 by 5000 box gives room for
        // the rows the tests read.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        return recycler;
    }

    public static View row(Fragment fragment, int position) {
        // Positions count header rows too: in the popular view, position 0 is the "Popular items"
        // header and position 1 the first item.
        return list(fragment).findViewHolderForAdapterPosition(position).itemView;
    }

    public static String rows(Fragment fragment) {
        // As the assertions show, the result has one line per text shown in the list, each ending
        // in a newline.
        return texts(list(fragment));
    }

    /** Types into the latest dialog's field and presses its positive button. */
    public static AlertDialog answer(int field, String text) {
        // The cast needs the latest dialog to be an androidx AlertDialog; the dialog is returned
        // so a caller can check it stays open after a refused answer.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        return dialog;
    }

    /** From the lists screen: creates a list by the add button and opens it. */
    public static MainActivity openNewList(String name) {
        MainActivity main = startApp();
        // Tapping the lists screen's add button opens the name dialog, and answer() creates the
        // list.
        click(shown(main).requireView(), R.id.fab_add_item);
        answer(R.id.text_name, name);
        // The new list is at row 0 because the lists screen shows the newest list first, as
        // ListsTest's C, B, A order shows.
        click(row(shown(main), 0), R.id.layout_item);
        assertTrue(shown(main) instanceof ShoppingListFragment);
        return main;
    }

    public static AddItemFromSearchFragment openSearch(MainActivity main) {
        // The cast fails with ClassCastException if the tap opened any screen other than the
        // search screen.
        click(shown(main).requireView(), R.id.action_add_item);
        return (AddItemFromSearchFragment) shown(main);
    }

    public static void type(Fragment search, String text) {
        ((EditText) search.requireView().findViewById(R.id.text_search)).setText(text);
        // setText fires the search field's watcher; two seconds of idling covers the 500 ms
        // debounce, so the rows are the results for this text.
        later();
    }

    public static void scan(AddItemFromSearchFragment search, String code) {
        // Calling the scanner callback directly with an EAN_13 Result (no raw bytes, no points)
        // skips the camera, so these calls need no camera permission.
        search.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
        later();
    }

    @Test
    public void typingAddsNewAndKnownItemsWithPlusOneReduceAndEnter() {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        type(search, "Milk");
        click(row(search, 0), R.id.image_add_item);   // a new name creates the item
        click(row(search, 0), R.id.image_add_item);   // +1
        // The rows are passed as the assertion message, so a failure prints what the screen
        // showed.
        assertTrue(rows(search), rows(search).contains("Milk (2)"));
        // Milk goes from 2 down to 1 here; the editor action further on brings it back to 2, which
        // the list check after going back expects.
        click(row(search, 0), R.id.image_reduce);
        type(search, "Bread");
        click(row(search, 0), R.id.image_add_item);

        type(search, "mil");   // a new-item row, then the history match, once
        // The typed text is offered as a new-item row, then a History header, then Milk once,
        // although Milk was added twice.
        assertEquals("mil\nHistory\nMilk\n", rows(search));
        EditText field = search.requireView().findViewById(R.id.text_search);
        field.setText("milk");   // and back within the debounce: the results stay those of "mil"
        type(search, "mil");
        assertEquals("mil\nHistory\nMilk\n", rows(search));
        type(search, "");   // cleared at once: the popular items
        assertTrue(rows(search), rows(search).startsWith("Popular items\n"));
        type(search, "Milk");
        ((EditText) search.requireView().findViewById(R.id.text_search)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // IME_ACTION_NEXT on "Milk" adds one to the existing item: 1 becomes 2.
        later();

        // The back image returns to the list screen, whose rows must hold both items.
        click(search.requireView(), R.id.image_back_screen);
        String items = rows(shown(main));
        assertTrue(items, items.contains("Milk (2)") && items.contains("Bread"));
        AddItemFromSearchFragment again = openSearch(main);
        // With an empty query, a reopened search starts on the popular items: Milk with its
        // quantity of 2, then Bread, which shows no count.
        assertEquals("Popular items\nMilk (2)\nBread\n", rows(again));

        // +1 on the popular Milk; the typed suggestion is the same item.
        click(row(again, 1), R.id.image_add_item);
        type(again, "mil");
        // After the +1 on the popular row, the suggestion for "mil" shows the same item at 3, not
        // an older copy at 2.
        assertEquals("mil\nHistory\nMilk (3)\n", rows(again));
    }

    @Test
    public void aRowReusedRightAfterAnAddShowsItsOwnProduct() {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        for (String name : new String[]{"Milk", "Mint"}) {
            type(search, name);
            click(row(search, 0), R.id.image_add_item);
        }
        // Milk is changed straight in the database: it gets a barcode and is hidden, so the next
        // add brings it back to the list.
        ProductHelper helper = new ProductHelper(main);
        Product milk = helper.getProductByName(new ShoppingListHelper(main).getByName("Week").getId(), "Milk");
        milk.setBarcode("4006381333931");
        milk.setHide(true);
        helper.update(milk);
        click(search.requireView(), R.id.image_back_screen);
        search = openSearch(main);
        type(search, "Milk");
        // No later() follows this click, so the add's pending work and the debounced "Mint" search
        // both run inside the next type() call.
        row(search, 1).findViewById(R.id.image_add_item).performClick();   // back on the list: "added"
        type(search, "Mint");   // within the second that the "added" label lasts
        assertEquals("History\nMint\n", rows(search));
        // Row 1's view is reused from Milk's row; Mint has no barcode, so the barcode icon must be
        // gone, not left over from Milk.
        assertEquals(View.GONE, row(search, 1).findViewById(R.id.img_barcode).getVisibility());
    }

    @Test
    public void historyMatchesShowUpToTheirMaximum() {
        AddItemFromSearchFragment search = openSearch(openNewList("Week"));
        // The loop runs from 0 through the maximum inclusive, so it adds one item more than the
        // cap (cap + 1 items named "Tea 0" and up).
        for (int i = 0; i <= AppConfig.SEARCH_MAX_ITEM_HISTORY_MAX; i++) {
            type(search, "Tea " + i);
            click(row(search, 0), R.id.image_add_item);
        }
        type(search, "tea");   // the new-item row, the header, then the capped matches
        // Expected count: 1 new-item row + 1 header + cap matches; the extra added item must be
        // cut off.
        assertEquals(AppConfig.SEARCH_MAX_ITEM_HISTORY_MAX + 2, list(search).getAdapter().getItemCount());
    }

    @Test
    public void scannedCodeOfAKnownItemAddsItAndAnUnknownOneAsksForAName() throws Exception {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        // Camera permission is granted before the scan icon is tapped, so the camera layout can
        // open.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(search.requireView(), R.id.img_show_camera_scan_barcode);
        assertEquals(View.VISIBLE, search.requireView().findViewById(R.id.layout_camera_scan_barcode).getVisibility());

        scan(search, "4006381333931");
        // An empty name is refused with a toast; the dialog shows the scanned code.
        AlertDialog ask = answer(R.id.txt_name, "");
        assertEquals("4006381333931", ((TextView) ask.findViewById(R.id.txt_barcode)).getText().toString());
        assertEquals(main.getString(R.string.toast_msg_name_empty), ShadowToast.getTextOfLatestToast());
        answer(R.id.txt_name, "Soap");
        // After the name is given, the search list shows only the new item, with no count.
        assertEquals("Soap\n", rows(search));
        scan(search, "4006381333931");   // known now: +1
        assertEquals("Soap (2)\n", rows(search));

        scan(search, "5000112637922");
        // A second unknown code named like an existing item is refused, and the dialog stays open.
        ask = answer(R.id.txt_name, "Soap");
        assertEquals(main.getString(R.string.toast_msg_name_exists_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());

        // Leaving by the back image with the scanner open releases the camera.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        // The camera is captured before leaving, because the scanner view is gone once the screen
        // changes.
        Camera camera = ((CameraWrapper) wrapper.get(search.requireView().findViewById(R.id.scanner_view))).mCamera;
        click(search.requireView(), R.id.image_back_screen);
        // The shadow camera records release(), so this proves that leaving the screen released the
        // camera.
        assertTrue(shadowOf(camera).isReleased());
    }
}
