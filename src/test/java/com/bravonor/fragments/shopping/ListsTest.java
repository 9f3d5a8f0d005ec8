/*
 * Robolectric tests on the lists screen: creating lists (refusing empty or duplicate names),
 * opening one, renaming, deleting, the bought count and address on each row, and reordering by a
 * dragged handle. Every helper looks up the shown fragment again, and layout() measures the
 * RecyclerView to a fixed 480 by 800 so rows get bound. drag() sends a finger-like stream of touch
 * events to the row's handle, so the screen's own drag handling moves the row.
 */
package com.bravonor.fragments.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The lists screen (create, open, rename, delete, counts, address) and reordering. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTestSupport {

    /**
     * Set by each test through startApp(); the helpers read screens from it.
     */
    private MainActivity main;

    @Test
    public void createRefuseEmptyOrDuplicateOpenRenameDeleteSeeCountsAndAddress() {
        main = startApp();
        // A tap in the middle of the name field types there, in a dialog 200 pixels in from the
        // screen's edge too; the map opens from the field's icon alone.
        main.findViewById(R.id.fab_add_item).performClick();
        later();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.text_name);
        // The raw x includes a 200 pixel offset, as for a dialog inset from the screen's edge.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 + field.getLeft() + field.getWidth() / 2f, 1, 0);
        // setLocation puts the event's local position in the field's middle, so the local and raw
        // x differ by that offset.
        tap.setLocation(field.getWidth() / 2f, 1);
        field.dispatchTouchEvent(tap);
        assertTrue(dialog.isShowing());
        // No activity started: a tap in the middle of the field does not open the map.
        assertNull(shadowOf(main).getNextStartedActivity());
        dialog.dismiss();
        createList("Market");
        createList("Bakery");
        // A name of spaces alone is refused as empty, so it is trimmed before the check.
        createList("  ");
        assertEquals(main.getString(R.string.toast_msg_name_empty), ShadowToast.getTextOfLatestToast());
        createList("Market");
        assertEquals(main.getString(R.string.toast_msg_name_exists_warning), ShadowToast.getTextOfLatestToast());
        // Lists are shown newest first, so Bakery, created last, comes first.
        assertEquals("Bakery\nMarket\n", names());

        // Two items, one bought, and an address on Market: its row reads 1/2 and the address.
        ShoppingListHelper lists = new ShoppingListHelper(main);
        ShoppingList market = lists.getByName("Market");
        ProductHelper products = new ProductHelper(main);
        products.addItemHistoryToList(products.getProductInit("Milk", market), market);
        Product bread = products.addItemHistoryToList(products.getProductInit("Bread", market), market);
        bread.setCheck(true);
        products.update(bread);
        market.setAddress("1 Main Street");
        lists.update(market);

        // Open Market, then back to the lists.
        row(1).findViewById(R.id.layout_item).performClick();
        later();
        assertEquals("Market", toolbar().getTitle().toString());
        // Back to the lists screen, where Market's row must now show the new data.
        navigateUp(toolbar());
        // The row reads name, address, then bought/total: Bread is bought out of Milk and Bread,
        // so 1/2.
        assertEquals("Market\n1 Main Street\n1/2\n", texts(row(1)));

        // Rename Bakery to Market is refused; to " Cakes " is kept, trimmed.
        popup(0, R.id.action_rename_list);
        enter("Market");
        // The check reads the stored data, not the screen: the refused rename left index 0 named
        // Bakery.
        assertEquals("Bakery", lists.getDataForDisplay().get(0).getName());
        popup(0, R.id.action_rename_list);
        enter(" Cakes ");
        assertEquals("Cakes\nMarket\n", names());

        // Delete Cakes.
        popup(0, R.id.action_delete);
        // android.R.id.button1 is the positive button; it confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        later();
        assertEquals("Market\n", names());
        assertEquals(1, lists.getDataForDisplay().size());

        // Rename Market, moved up by that deletion: its row shows the new name.
        popup(0, R.id.action_rename_list);
        enter("Shop");
        assertEquals("Shop\n", names());
    }

    @Test
    public void dragListsIntoNewOrderAndSave() {
        main = startApp();
        createList("A");
        createList("B");
        createList("C");
        // Newest first: C, B, A.
        assertEquals("C\nB\nA\n", names());

        toolbar().getMenu().performIdentifierAction(R.id.action_change_order, 0);
        later();
        assertTrue(container() instanceof ArrangeListFragment);
        // Dragging A from position 2 to 0 gives A, C, B.
        drag(recycler(), 2, 0);
        assertEquals("A\nC\nB\n", names());

        toolbar().getMenu().performIdentifierAction(R.id.action_save, 0);
        later();
        // Saving returns to the lists screen, which keeps the new order.
        assertTrue(container() instanceof ManageShoppingListFragment);
        assertEquals("A\nC\nB\n", names());
    }

    private void createList(String name) {
        main.findViewById(R.id.fab_add_item).performClick();
        later();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_name)).setText(name);
        // button1 is the positive button, so it submits the name, empty or not.
        dialog.findViewById(android.R.id.button1).performClick();
        later();
    }

    private void popup(int position, int itemId) {
        row(position).findViewById(R.id.image_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen item, as a tap on that item
        // would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        later();
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rename field is found by position: the first child of the custom view's first child,
        // which must be an EditText.
        ViewGroup field = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) field.getChildAt(0)).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
        later();
    }

    /** Drags the row's handle as a finger does. */
    private static void drag(RecyclerView recycler, int from, int to) {
        View item = recycler.findViewHolderForAdapterPosition(from).itemView;
        View handle = item.findViewById(R.id.image_order);
        // The handle's middle in the RecyclerView's coordinates is the row's offset plus the
        // handle's offset within its parent.
        float x = item.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = item.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The target moves (to - from) rows plus a quarter row further, so the row passes the next
        // row's middle. With 100 px rows from 2 to 0: end = y - 200 - 25 = y - 225.
        float end = y + (to - from) * item.getHeight() + Math.signum(to - from) * item.getHeight() / 4f;
        // Moves go in 4 px steps until within 4 px of the end, with a layout pass after each so
        // the list moves the rows between events.
        while (Math.abs(end - y) > 4) {
            y += Math.signum(end - y) * 4;
            recycler.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            layout(recycler);
        }
        // ACTION_UP at the last point ends the drag, and later() runs what the drop posted.
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        later();
    }

    /** Runs what the screens post for 350 ms later. */
    private static void later() {
        // 400 ms is just past the 350 ms the screens post, which is shorter than AddItemsTest's
        // two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void navigateUp(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button is the toolbar's ImageButton child; every ImageButton child is
            // clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        later();
    }

    private Fragment container() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Toolbar toolbar() {
        return container().requireView().findViewById(R.id.toolbar);
    }

    private RecyclerView recycler() {
        RecyclerView recycler = container().requireView().findViewById(R.id.recycler_view);
        layout(recycler);
        return recycler;
    }

    private static void layout(RecyclerView recycler) {
        // EXACTLY specs fix the size at 480 by 800, so each layout pass places the rows the same
        // way.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The list names shown, one a line. */
    private String names() {
        RecyclerView recycler = recycler();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // row(i) measures and lays out the list again on every pass.
            out.append(((TextView) row(i).findViewById(R.id.text_name)).getText()).append('\n');
        }
        return out.toString();
    }
}
