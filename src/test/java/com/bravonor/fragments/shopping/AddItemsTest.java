package com.bravonor.fragments.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 5 and 6: add items to a list by typing and by barcode. */
@RunWith(RobolectricTestRunner.class)
public class AddItemsTest extends AppTestSupport {

    /** Lets the screens' delayed steps (350 ms taps, 500 ms search debounce) run. */
    public static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static View row(Fragment fragment, int position) {
        RecyclerView recycler = fragment.requireView().findViewById(R.id.recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String rows(Fragment fragment) {
        RecyclerView recycler = fragment.requireView().findViewById(R.id.recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 5000);
        return texts(recycler);
    }

    /** From the lists screen: creates a list by the add button and opens it. */
    public static MainActivity openNewList(String name) {
        MainActivity main = startApp();
        shown(main).requireView().findViewById(R.id.fab_add_item).performClick();
        later();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        row(shown(main), 0).findViewById(R.id.layout_item).performClick();
        later();
        assertTrue(shown(main) instanceof ShoppingListFragment);
        return main;
    }

    public static AddItemFromSearchFragment openSearch(MainActivity main) {
        shown(main).requireView().findViewById(R.id.action_add_item).performClick();
        later();
        return (AddItemFromSearchFragment) shown(main);
    }

    public static void type(Fragment search, String text) {
        ((EditText) search.requireView().findViewById(R.id.text_search)).setText(text);
        later();
    }

    @Test
    public void typingAddsNewAndKnownItemsWithPlusOneReduceAndEnter() {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        type(search, "Milk");
        assertTrue(rows(search).startsWith("Milk\n"));
        row(search, 0).findViewById(R.id.image_add_item).performClick();   // a new name creates the item
        later();
        row(search, 0).findViewById(R.id.image_add_item).performClick();   // +1
        later();
        assertTrue(rows(search), rows(search).contains("Milk (2)"));
        row(search, 0).findViewById(R.id.image_reduce).performClick();     // reduce
        later();
        type(search, "Bread");
        row(search, 0).findViewById(R.id.image_add_item).performClick();
        later();

        type(search, "mil");   // a new-item row, then the history match, once
        assertEquals("mil\nHistory\nMilk\n", rows(search));
        type(search, "Milk");
        ((EditText) search.requireView().findViewById(R.id.text_search)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        later();

        search.requireView().findViewById(R.id.image_back_screen).performClick();
        later();
        String list = rows(shown(main));
        assertTrue(list, list.contains("Milk (2)") && list.contains("Bread"));

        search = openSearch(main);   // top items
        String top = rows(search);
        assertTrue(top, top.contains("Milk (2)") && top.contains("Bread"));
    }

    @Test
    public void scannedCodeOfAKnownItemAddsItAndAnUnknownOneAsksForAName() {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        search.requireView().findViewById(R.id.img_show_camera_scan_barcode).performClick();
        assertEquals(View.VISIBLE, search.requireView().findViewById(R.id.layout_camera_scan_barcode).getVisibility());

        search.handleResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13));
        later();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("4006381333931", ((TextView) ask.findViewById(R.id.txt_barcode)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.toast_msg_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) ask.findViewById(R.id.txt_name)).setText("Soap");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        assertEquals("Soap\n", rows(search));

        search.handleResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13));   // known now: +1
        later();
        assertEquals("Soap (2)\n", rows(search));

        search.handleResult(new Result("5000112637922", null, null, BarcodeFormat.EAN_13));
        later();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.txt_name)).setText("Soap");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.toast_msg_name_exists_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        later();
    }

    @Test
    public void historyMatchesShowUpToTheirMaximum() {
        AddItemFromSearchFragment search = openSearch(openNewList("Week"));
        for (int i = 0; i <= AppConfig.SEARCH_MAX_ITEM_HISTORY_MAX; i++) {
            type(search, "Tea " + i);
            row(search, 0).findViewById(R.id.image_add_item).performClick();
        }
        type(search, "tea");   // the new-item row, the header, then the capped matches
        RecyclerView recycler = search.requireView().findViewById(R.id.recycler_view);
        assertEquals(AppConfig.SEARCH_MAX_ITEM_HISTORY_MAX + 2, recycler.getAdapter().getItemCount());
    }
}
