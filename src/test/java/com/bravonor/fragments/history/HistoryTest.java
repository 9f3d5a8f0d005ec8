/*
 * Exercises the catalog screens of a list. HistoryFragment shows categories with item counts, and
 * AddItemFromHistoryFragment shows one category's items with add and reduce buttons,
 * swipe-to-delete and a snackbar undo. Navigation, typing and reading rows go through
 * AddItemsTest's static helpers, and CatalogShareTest.tapNavigation presses the toolbar's
 * navigation. The second test checks that recycled rows, scrolled in while the "added" label is
 * still showing, display their own product's picture state.
 */
package com.bravonor.fragments.history;

import static com.bravonor.fragments.share.CatalogShareTest.tapNavigation;
import static com.bravonor.fragments.shopping.AddItemsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.fragments.shopping.AddItemFromSearchFragment;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** My catalog (history) by category; add, reduce, swipe delete and undo. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    /** Swipes a row to the left, as the list's ItemTouchHelper reports it. */
    private static void swipe(RecyclerView recycler, int position) throws Exception {
        // ItemTouchHelper keeps its callback in the private field mCallback; the helper is found
        // as the RecyclerView's first item decoration, which is how it attaches itself.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(recycler.getItemDecorationAt(0)))
                .onSwiped(recycler.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        later();
    }

    @Test
    public void categoriesWithCountsThenAddReduceSwipeDeleteAndUndo() throws Exception {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        // Each name is typed into the search, and its first result's add button puts it on the
        // list.
        for (String name : new String[]{"Milk", "Bread", "Tea"}) {
            type(search, name);
            click(row(search, 0), R.id.image_add_item);
        }
        click(search.requireView(), R.id.image_back_screen);
        int milk = 0;
        while (!texts(row(shown(main), milk)).equals("Milk\n")) milk++;
        click(row(shown(main), milk), R.id.layout_item);   // Milk into a new category
        click(shown(main).requireView(), R.id.image_add_category);
        answer(R.id.dialog_create_content, "Dairy");
        // Saving files Milk under the new Dairy category, leaving Bread and Tea uncategorized.
        click(shown(main).requireView(), R.id.image_save);

        ProductHelper helper = new ProductHelper(main);
        String week = new ShoppingListHelper(main).getByName("Week").getId();
        Product bread = helper.getProductByName(week, "Bread");
        bread.setImage(new byte[]{1, 2, 3});
        // Bread's image is checked after the undo below, to show a delete and undo keep it.
        helper.updateImageProduct(bread);
        click(shown(main).requireView(), R.id.layout_add_from_catalog);
        assertTrue(shown(main) instanceof HistoryFragment);
        // Uncategorized counts 2 (Bread and Tea) and Dairy counts 1 (Milk).
        assertEquals(main.getString(R.string.abc_uncategorized) + " (2)\nDairy (1)\n", rows(shown(main)));
        click(row(shown(main), 0), R.id.text_name);
        assertTrue(shown(main) instanceof AddItemFromHistoryFragment);
        assertEquals("Bread\nTea\n", rows(shown(main)));
        click(row(shown(main), 0), R.id.image_add_item);   // +1
        click(row(shown(main), 1), R.id.image_reduce);     // reduce: off the list
        assertEquals("Bread (2)\nTea\n", rows(shown(main)));

        // Swiping Bread away leaves only Tea.
        swipe(list(shown(main)), 0);
        assertEquals("Tea\n", rows(shown(main)));
        click(main.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_action);
        assertEquals("Bread (2)\nTea\n", rows(shown(main)));
        // The undone Bread keeps its count of 2 and its image in the database.
        assertNotNull(helper.getProductByCategoryWithImage(week, bread.getCategory().getId()).get(0).getImage());

        ((Toolbar) shown(main).requireView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_done, 0);
        later();
        String items = rows(shown(main));
        // Back on the list, Bread has quantity 2 and Tea, reduced off the list, is gone.
        assertTrue(items, items.contains("Bread (2)") && !items.contains("Tea"));

        // Back and done tapped, then the screen turned before their 350 ms steps.
        click(shown(main).requireView(), R.id.layout_add_from_catalog);
        click(row(shown(main), 0), R.id.text_name);
        Toolbar toolbar = shown(main).requireView().findViewById(R.id.toolbar);
        tapNavigation(toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_done, 0);
        // The test passes if the pending 350 ms steps run after recreate() without throwing.
        main.recreate();
        later();
    }

    @Test
    public void rowsScrolledInRightAfterAnAddShowTheirOwnProduct() {
        MainActivity main = openNewList("Week");
        ProductHelper helper = new ProductHelper(main);
        ShoppingList week = new ShoppingListHelper(main).getByName("Week");
        for (int i = 0; i < 55; i++) {   // more rows than the list keeps bound off screen
            Product product = new Product();
            product.setId("p" + i);
            // %02d pads to two digits, so the names sort as numbers and Item 00 comes first.
            product.setName(String.format("Item %02d", i));
            product.setCategory(CategoryHelper.getCategoryDefault());
            product.setShoppingList(week);
            // Hidden items like these are not on the list, only in the catalog.
            product.setHide(true);
            helper.create(product);
        }
        Product first = helper.getProductByName(week.getId(), "Item 00");
        // Only Item 00 has an image, so any other product showing a picture means a row kept stale
        // content.
        first.setImage(new byte[]{1, 2, 3});
        helper.updateImageProduct(first);
        click(shown(main).requireView(), R.id.layout_add_from_catalog);
        click(row(shown(main), 0), R.id.text_name);
        RecyclerView recycler = shown(main).requireView().findViewById(R.id.recycler_view);
        // Adding Item 00 starts its "added" label.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_add_item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < 20; i++) {   // to the end, within the second that the "added" label lasts
            // Twenty scrolls of 200 pixels each push Item 00 off screen and bind later items into
            // the recycled holders.
            recycler.scrollBy(0, 200);
        }
        later();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Every row then on screen belongs to a product without an image, so each picture must
            // be hidden.
            assertEquals(View.GONE, recycler.getChildAt(i).findViewById(R.id.image_picture).getVisibility());
        }
    }
}
