/*
 * Drives two screens opened from a list's toolbar: managing the list's categories (rename, drag to
 * reorder, delete) and managing its uncategorized items (select, move to a category, delete).
 * Lists and items are made, and the list is opened, by ShoppingListTest's static helpers. Each
 * change is checked three times: in the screen's rows, in the database through CategoryHelper or
 * ProductHelper, and, after back(), in the list screen's rows. back() and type() drive the toolbar
 * and the rename dialog through their view trees.
 */
package com.bravonor.fragments.category;

import static com.bravonor.fragments.shopping.ShoppingListTest.addItem;
import static com.bravonor.fragments.shopping.ShoppingListTest.confirm;
import static com.bravonor.fragments.shopping.ShoppingListTest.newList;
import static com.bravonor.fragments.shopping.ShoppingListTest.openList;
import static com.bravonor.fragments.shopping.ShoppingListTest.row;
import static com.bravonor.fragments.shopping.ShoppingListTest.rowTexts;
import static com.bravonor.fragments.shopping.ShoppingListTest.tick;
import static com.bravonor.fragments.shopping.ShoppingListTest.touchCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.ShoppingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Manage a list's categories, and its uncategorized items. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestSupport {

    @Test
    public void renameReorderAndDeleteCategories() throws Exception {
        MainActivity main = startApp();
        ShoppingList list = newList(main, "Week");
        addItem(main, list, "Milk", "Dairy", 0);
        addItem(main, list, "Apple", "Fruit", 0);
        openList(main);
        RecyclerView rows = manageCategories(main);
        // Categories appear in the list's saved order, here Dairy before Fruit.
        assertEquals("[Dairy, Fruit]", names(rows).toString());
        row(rows, 0).findViewById(R.id.text_name).performClick();
        // Renaming Dairy to Fruit, a name already taken, leaves both names unchanged.
        type("Fruit");
        assertEquals("[Dairy, Fruit]", names(rows).toString());

        // Calls the drag callback's onMove directly, swapping the first two rows as a drag from 0
        // to 1 would.
        touchCallback(rows).onMove(rows, rows.findViewHolderForAdapterPosition(0), rows.findViewHolderForAdapterPosition(1));
        tick();
        // After the move, Dairy is at position 1, so this renames Dairy, not Fruit.
        row(rows, 1).findViewById(R.id.text_name).performClick();
        type("Drinks");
        assertEquals("[Fruit, Drinks]", names(rows).toString());
        // The reordered and renamed categories are saved in the same order the screen shows.
        assertEquals("[Fruit, Drinks]", saved(main, list).toString());
        back(main);
        // The list screen shows each category's header followed by its items, in the new category
        // order.
        assertEquals("[Fruit, Apple, Drinks, Milk]", rowTexts(main.findViewById(R.id.recycler_view)).toString());

        rows = manageCategories(main);
        row(rows, 0).findViewById(R.id.image_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick();
        assertEquals("[Drinks]", names(rows).toString());
        assertEquals("[Drinks]", saved(main, list).toString());
        back(main);
        // Apple survives the delete; it is listed without a header, before the Drinks section.
        assertEquals("[Apple, Drinks, Milk]", rowTexts(main.findViewById(R.id.recycler_view)).toString());
    }

    @Test
    public void moveSelectedUncategorizedItemsToACategoryAndDeleteOthers() throws Exception {
        MainActivity main = startApp();
        ShoppingList list = newList(main, "Week");
        new CategoryHelper(main).create("Dairy", list);
        // The three items get no category, so all of them belong on the uncategorized screen.
        for (String name : new String[]{"Milk", "Bread", "Cheese"}) addItem(main, list, name, null, 0);
        openList(main);
        menu(main).performIdentifierAction(R.id.action_manage_uncategorized_items, 0);
        tick();
        RecyclerView rows = main.findViewById(R.id.recycler_view);
        // Rows come sorted by name, not in the order the items were added.
        assertEquals("[Bread, Cheese, Milk]", names(rows).toString());
        // The move action stays hidden until an item is selected.
        assertFalse(menu(main).findItem(R.id.action_move_to_category).isVisible());

        // Selects Cheese and Milk, at positions 1 and 2.
        row(rows, 1).findViewById(R.id.layout_item).performClick();
        row(rows, 2).findViewById(R.id.layout_item).performClick();
        tick();
        assertTrue(menu(main).findItem(R.id.action_move_to_category).isVisible());
        menu(main).performIdentifierAction(R.id.action_move_to_category, 0);
        // Dairy is the list's only category, so it is the chooser's first item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tick();
        assertEquals("[Bread]", names(rows).toString());
        Category dairy = new CategoryHelper(main).getCategoryByName("Dairy", list);
        // Both moved items are counted under Dairy in the database.
        assertEquals(2, new ProductHelper(main).countByCatgory(list.getId(), dairy.getId()));

        row(rows, 0).findViewById(R.id.layout_item).performClick();
        confirm(main, R.id.action_delete);
        assertEquals(0, rows.getAdapter().getItemCount());
        // Once the screen is empty, the delete action is hidden as well.
        assertFalse(menu(main).findItem(R.id.action_delete).isVisible());
        back(main);
        // Cheese and Milk now sit under Dairy, and Bread, deleted, is gone.
        assertEquals("[Dairy, Cheese, Milk]", rowTexts(main.findViewById(R.id.recycler_view)).toString());
    }

    private static RecyclerView manageCategories(MainActivity main) {
        // The screen opens through the toolbar's menu action; the returned RecyclerView is looked
        // up only after tick().
        menu(main).performIdentifierAction(R.id.action_manage_category, 0);
        tick();
        return main.findViewById(R.id.recycler_view);
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the toolbar's up arrow, back to the list. */
    private static void back(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar, the up arrow among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        tick();
    }

    /** Types a name into the open rename dialog and saves it. */
    private static void type(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The EditText is the first child of the first child of the dialog's custom frame, so this
        // depends on that layout.
        ViewGroup custom = dialog.findViewById(android.R.id.custom);
        ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tick();
    }

    private static List<String> names(RecyclerView rows) {
        List<String> out = new ArrayList<>();
        // Text is trimmed, so surrounding whitespace in a row doesn't affect the comparison.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) out.add(texts(row(rows, i)).trim());
        return out;
    }

    private static List<String> saved(MainActivity main, ShoppingList list) {
        List<String> out = new ArrayList<>();
        // Keeps the database's order, which is how the reorder is checked against the screen.
        for (Category c : new CategoryHelper(main).getCategoryOfShoppingList(list)) out.add(c.getName());
        return out;
    }
}
