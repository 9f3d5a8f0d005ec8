package com.bravonor.fragments.history;

import static com.bravonor.fragments.shopping.AddItemsTest.later;
import static com.bravonor.fragments.shopping.AddItemsTest.openNewList;
import static com.bravonor.fragments.shopping.AddItemsTest.openSearch;
import static com.bravonor.fragments.shopping.AddItemsTest.row;
import static com.bravonor.fragments.shopping.AddItemsTest.rows;
import static com.bravonor.fragments.shopping.AddItemsTest.shown;
import static com.bravonor.fragments.shopping.AddItemsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.fragments.shopping.AddItemFromSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Job 8: my catalog (history) by category; add, reduce, swipe delete and undo. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    /** Swipes a row to the left, as the list's ItemTouchHelper reports it. */
    private static void swipe(RecyclerView recycler, int position) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(recycler.getItemDecorationAt(0)))
                .onSwiped(recycler.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
    }

    @Test
    public void categoriesWithCountsThenAddReduceSwipeDeleteAndUndo() throws Exception {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        for (String name : new String[]{"Milk", "Bread", "Tea"}) {
            type(search, name);
            row(search, 0).findViewById(R.id.image_add_item).performClick();
            later();
        }
        search.requireView().findViewById(R.id.image_back_screen).performClick();
        later();
        RecyclerView items = shown(main).requireView().findViewById(R.id.recycler_view);
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {   // Milk into a new category
            if (texts(row(shown(main), i)).equals("Milk\n")) row(shown(main), i).performClick();
        }
        later();
        shown(main).requireView().findViewById(R.id.image_add_category).performClick();
        later();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.dialog_create_content)).setText("Dairy");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shown(main).requireView().findViewById(R.id.image_save).performClick();
        later();

        shown(main).requireView().findViewById(R.id.layout_add_from_catalog).performClick();
        later();
        assertTrue(shown(main) instanceof HistoryFragment);
        assertEquals(main.getString(R.string.abc_uncategorized) + " (2)\nDairy (1)\n", rows(shown(main)));
        row(shown(main), 0).findViewById(R.id.text_name).performClick();
        later();
        assertTrue(shown(main) instanceof AddItemFromHistoryFragment);
        assertEquals("Bread\nTea\n", rows(shown(main)));
        row(shown(main), 0).findViewById(R.id.image_add_item).performClick();   // +1
        later();
        row(shown(main), 1).findViewById(R.id.image_reduce).performClick();     // reduce: off the list
        later();
        assertEquals("Bread (2)\nTea\n", rows(shown(main)));

        RecyclerView recycler = shown(main).requireView().findViewById(R.id.recycler_view);
        swipe(recycler, 0);
        later();
        assertEquals("Tea\n", rows(shown(main)));
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        later();
        assertEquals("Bread (2)\nTea\n", rows(shown(main)));

        ((Toolbar) shown(main).requireView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_done, 0);
        later();
        String list = rows(shown(main));
        assertTrue(list, list.contains("Bread (2)") && !list.contains("Tea"));
    }
}
