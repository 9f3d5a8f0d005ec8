/*
 * Tests items arriving from outside the app, as shared plain text or as a link carrying compressed
 * JSON. In both cases MainActivity shows a dialog where items are ticked and a target list is
 * picked from a spinner, and the positive button imports them. items() then reads the list back
 * from the database into one sorted string, so each test checks quantities, units, prices, notes,
 * categories and states in a single assertion. Delayed work is flushed with SendReceiveTest.later.
 */
package com.bravonor.activities.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.common.PrefManager;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.TreeMap;

/** Items shared as text, or as a data link, imported into a list the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ShareImportTest extends AppTestSupport {

    @Test
    public void sharedTextAddsPickedItemsToTheChosenList() {
        MainActivity main = startApp();
        ShoppingListHelper lists = new ShoppingListHelper(main);
        lists.createList("Work");
        lists.createList("Home");
        // Milk already sits checked in Home, so the import meets an existing item of that name.
        Product milk = new Product();
        milk.setId("milk-id");
        milk.setName("Milk");
        milk.setCheck(true);
        milk.setCategory(CategoryHelper.getCategoryDefault());
        milk.setShoppingList(lists.getByName("Home"));
        new ProductHelper(main).create(milk);

        // Lines starting with "+" are items and a bare line is a category. A quantity and unit go
        // in parentheses, a price after "$" and a note in brackets. Everything after
        // TEXT_SEPARATOR is left out, as the count of 4 shows: Bread, the Dairy heading, Milk and
        // Butter.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "+Bread\nDairy\n+Milk (2 l) $3 [low fat]\n+Butter $2\n" + AppUtils.TEXT_SEPARATOR + "\n+Ignored\n");
        Robolectric.buildActivity(MainActivity.class, send).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView rows = dialog.findViewById(R.id.recycler_view);
        assertEquals(4, rows.getAdapter().getItemCount());
        // Positions count the Dairy heading, so Milk is at 2 and Butter at 3.
        tick(rows, 3); // Butter off
        tick(rows, 2); // Milk off
        tick(rows, 2); // and on again
        pickList(dialog, "Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SendReceiveTest.later();

        // Bread gets quantity 1.0, an empty unit and note, and unit price 0.0. Milk's 1.5 is the
        // $3 over a quantity of 2, and it ends up unchecked although the existing Milk was
        // checked. Butter is missing because it was unticked.
        assertEquals("{Bread=1.0  0.0  default unchecked, Milk=2.0 l 1.5 low fat Dairy unchecked}",
                items(main, lists.getByName("Home")));
    }

    @Test
    public void dataLinkAddsItemsToTheListsCatalogUnlessLinkImportIsOff() {
        MainActivity main = startApp();
        new ShoppingListHelper(main).createList("Home");
        // The JSON's first element names a category, and the item after it falls under that
        // category.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.URL_SHARE_DATA + AppUtils.compress(
                "[{\"category\":\"Fruit\"},{\"name\":\"Apple\",\"quantity\":4,\"unit\":\"kg\",\"price\":2.5,\"note\":\"green\"}]")));

        new PrefManager(main).putBoolean("is_have_link_import", false);
        Robolectric.buildActivity(MainActivity.class, link).setup();
        // With link import off, no dialog is shown at all; this relies on no dialog having been
        // shown earlier in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        new PrefManager(main).putBoolean("is_have_link_import", true);
        Robolectric.buildActivity(MainActivity.class, link).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        pickList(dialog, "Home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SendReceiveTest.later();

        // An item imported by data link ends up hidden, rather than unchecked like the text-share
        // items.
        assertEquals("{Apple=4.0 kg 2.5 green Fruit hidden}", items(main, new ShoppingListHelper(main).getByName("Home")));
    }

    private static void tick(RecyclerView rows, int position) {
        // Flushes after each tap, because the dialog's list updates through posted work.
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.checkbox).performClick();
        SendReceiveTest.later();
    }

    private static void pickList(AlertDialog dialog, String name) {
        Spinner spinner = dialog.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects every entry equal to name; if there is none, the assert below fails with the
            // expected name.
            if (name.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        assertEquals(name, spinner.getSelectedItem());
    }

    /** The list's items as name=quantity unit unit-price note category state. */
    private static String items(MainActivity main, ShoppingList list) {
        Map<String, String> got = new TreeMap<>();
        // Keys by name in a TreeMap, so the string is sorted and a second item with the same name
        // would replace the first.
        for (Product p : new ProductHelper(main).getAllItems(list)) {
            String id = p.getCategory().getId();
            got.put(p.getName(), p.getQuantity() + " " + p.getUnit() + " " + p.getUnitPrice() + " " + p.getNote() + " "
                    + ("ID_DEFAULT_CATEGORY".equals(id) ? "default" : new CategoryHelper(main).getByID(id).getName())
                    + (p.isHide() ? " hidden" : p.isUnCheck() ? " unchecked" : " checked"));
        }
        // An empty list fails here, with the map printed, instead of failing with a less telling
        // string mismatch.
        assertTrue(got.toString(), !got.isEmpty());
        return got.toString();
    }
}
