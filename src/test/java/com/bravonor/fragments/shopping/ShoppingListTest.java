/*
 * Drives a shopping list's screen in MainActivity under Robolectric the way a user would. The
 * helpers create a list through the add dialog, put priced items on it through ProductHelper, open
 * it from the lists screen, and then read its rows and footer back from its RecyclerView. Each UI
 * step is followed by tick so that posted and delayed work settles before the next assertion. One
 * test covers grouping, checking, totals, swipe with undo and the two delete actions; the other
 * covers the sort dialog and a manual drag, checked against the stored order. The static helpers
 * take the activity as a parameter, while sortBy uses the main field.
 */
package com.bravonor.fragments.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A list's items by category / A-Z / manual, check, totals, swipe with undo, deletes. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest extends AppTestSupport {

    /**
     * Activity of the running test; sortBy reads its toolbar, so each test sets this before
     * sorting.
     */
    private MainActivity main;

    @Test
    public void itemsByCategoryCheckTotalsSwipeUndoAndDeletes() throws Exception {
        main = startApp();
        ShoppingList list = newList(main, "Week");
        addItem(main, list, "Bread", null, 1.25);
        addItem(main, list, "Milk", "Dairy", 2.5);
        RecyclerView rows = openList(main);
        // Items without a category come first, then each category's header and its items: Bread,
        // then Dairy and Milk. The footer sums 1.25 + 2.5 = 3.75.
        assertEquals("[Bread, Dairy, Milk]", rowTexts(rows).toString());
        assertTrue(footer(rows).contains("Total: $3.75"));
        ItemTouchHelper.SimpleCallback swipes = (ItemTouchHelper.SimpleCallback) touchCallback(rows);
        // Only item rows can be swiped: position 0 is Bread, 1 is the Dairy header and 3 is the
        // footer below Milk.
        assertEquals(ItemTouchHelper.LEFT, swipes.getSwipeDirs(rows, rows.findViewHolderForAdapterPosition(0)));
        assertEquals(0, swipes.getSwipeDirs(rows, rows.findViewHolderForAdapterPosition(1)));
        assertEquals(0, swipes.getSwipeDirs(rows, rows.findViewHolderForAdapterPosition(3)));

        // Checking Bread moves it below the unchecked items and into the bought sum; unchecking it
        // at its new position 2 puts it back first and drops the bought line.
        row(rows, 0).findViewById(R.id.checkbox).performClick();
        tick();
        assertEquals("[Dairy, Milk, Bread]", rowTexts(rows).toString());
        assertTrue(footer(rows).contains("Bought: $1.25"));
        row(rows, 2).findViewById(R.id.checkbox).performClick();
        tick();
        assertEquals("[Bread, Dairy, Milk]", rowTexts(rows).toString());
        assertTrue(!footer(rows).contains("Bought"));

        // Position 2 is Milk; once it is gone the Dairy header stays and the total is 1.25 alone.
        // The snackbar's action puts Milk back.
        touchCallback(rows).onSwiped(rows.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
        tick();
        assertEquals("[Bread, Dairy]", rowTexts(rows).toString());
        assertTrue(footer(rows).contains("Total: $1.25"));
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        tick();
        assertEquals("[Bread, Dairy, Milk]", rowTexts(rows).toString());
        assertTrue(footer(rows).contains("Total: $3.75"));
        // The stored display data has one entry more than the three rows above the footer, as the
        // adapter has.
        assertEquals(3, new ProductHelper(main).getDataDisplayShopping(list).size() - 1);

        // Milk is now checked, so deleting purchased items leaves Bread and drops the emptied
        // Dairy header.
        row(rows, 2).findViewById(R.id.checkbox).performClick();
        tick();
        confirm(main, R.id.action_delete_purchased_items);
        assertEquals("[Bread]", rowTexts(rows).toString());

        confirm(main, R.id.action_delete_all);
        // Deleting all leaves no row at all, not even the footer, and the empty-list text shows.
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_list_empty_desc_1).getVisibility());

        // An item added behind the open screen shows only after Back and reopening, which also
        // hides the empty text; deleting it as purchased shows the text again.
        addItem(main, list, "Tea", null, 1);
        main.getSupportFragmentManager().popBackStackImmediate();
        tick();
        rows = openList(main);
        assertEquals(View.GONE, main.findViewById(R.id.text_list_empty_desc_1).getVisibility());
        row(rows, 0).findViewById(R.id.checkbox).performClick();
        tick();
        confirm(main, R.id.action_delete_purchased_items);
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_list_empty_desc_1).getVisibility());

        // A list screen opened without its list warns, and can still pause and resume.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // ShoppingListFragment built without a list.
        AppUtils.replaceFragment(screen.get(), new ShoppingListFragment());
        tick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // Must not throw while the warning is still up.
        screen.pause().resume();
    }

    @Test
    public void sortModesAndManualDrag() throws Exception {
        main = startApp();
        ShoppingList list = newList(main, "Week");
        addItem(main, list, "Milk", "Dairy", 0);
        addItem(main, list, "Bread", null, 0);
        addItem(main, list, "Apple", "Fruit", 0);
        RecyclerView rows = openList(main);
        // All prices are 0 here; grouping puts the uncategorized Bread before the Dairy and Fruit
        // groups.
        assertEquals("[Bread, Dairy, Milk, Fruit, Apple]", rowTexts(rows).toString());

        // Item 1 of the sort dialog lists names A to Z without headers; item 2 is the manual
        // order, whose rows show a drag handle.
        sortBy(1);
        assertEquals("[Apple, Bread, Milk]", rowTexts(rows).toString());
        sortBy(2);
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.img_move_item).getVisibility());
        List<String> before = rowTexts(rows);
        RecyclerView.ViewHolder first = rows.findViewHolderForAdapterPosition(0);
        // Moving row 0 onto row 1 swaps them, and the list is then saved with sort type 2.
        touchCallback(rows).onMove(rows, first, rows.findViewHolderForAdapterPosition(1));
        tick();
        ShoppingList saved = new ShoppingListHelper(main).getByName("Week");
        assertEquals(2, saved.getTypeSort());
        List<String> names = new ArrayList<>();
        for (Product p : new ProductHelper(main).getDataDisplayShopping(saved)) names.add(p.getName());
        // The last stored entry has no row above the footer, so it is dropped before comparing;
        // the row that was first before the drag is now second.
        names.remove(names.size() - 1);
        assertEquals(rowTexts(rows), names);
        assertEquals(before.get(0), names.get(1));
    }

    public static ShoppingList newList(MainActivity main, String name) {
        // The button opens a dialog with a name field, and its positive button stores the list.
        // The list is read back by name, so names must be unique for this to return the new list.
        main.findViewById(R.id.fab_add_item).performClick();
        tick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick();
        return new ShoppingListHelper(main).getByName(name);
    }

    /** Puts an item on the list as the search screen adds a new name, then files it and prices it. */
    public static void addItem(MainActivity main, ShoppingList list, String name, String category, double price) {
        ProductHelper helper = new ProductHelper(main);
        // Adds the item as a history entry first. The category, created within this list, and the
        // price are then set on the returned product and saved in one update; a null category
        // leaves the item unfiled.
        Product product = helper.addItemHistoryToList(helper.getProductInit(name, list), list);
        if (category != null) product.setCategory(new CategoryHelper(main).create(category, list));
        product.setUnitPrice(price);
        helper.update(product);
    }

    public static RecyclerView openList(MainActivity main) {
        RecyclerView lists = main.findViewById(R.id.recycler_view);
        // Opens the list at position 0 of the lists screen, so callers keep the wanted list first.
        // The recycler view is looked up again after the swap because the list screen has its own
        // view with the same id.
        lists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_item).performClick();
        tick();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ShoppingListFragment);
        return main.findViewById(R.id.recycler_view);
    }

    private void sortBy(int which) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_sorting, 0);
        // which is the index of the dialog item to tap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        tick();
    }

    /** Runs the toolbar action and presses the positive button of the dialog it shows. */
    public static void confirm(MainActivity main, int action) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick();
    }

    public static ItemTouchHelper.Callback touchCallback(RecyclerView recycler) throws Exception {
        // Reads the private callback of the ItemTouchHelper, which the RecyclerView holds as its
        // first item decoration, so swipes and moves can be called directly.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(recycler.getItemDecorationAt(0));
    }

    public static String footer(RecyclerView recycler) {
        // The footer is the adapter's last row; an empty adapter has none.
        return texts(row(recycler, recycler.getAdapter().getItemCount() - 1));
    }

    public static View row(RecyclerView recycler, int position) {
        // Only rows laid out on screen have a view holder.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first text of each row but the footer: an item's name or a category's header. */
    public static List<String> rowTexts(RecyclerView recycler) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount() - 1; i++) {
            // Keeps the part before the first line break of the row's texts, which is the item
            // name or the header.
            out.add(texts(row(recycler, i)).split("\n")[0]);
        }
        return out;
    }

    public static void tick() {
        // Three steps of 400 ms advance 1200 ms of looper time, so work posted with a delay, or
        // posted by other posted work, runs too.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
