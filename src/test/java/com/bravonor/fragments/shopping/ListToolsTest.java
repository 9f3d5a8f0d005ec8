package com.bravonor.fragments.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.canhub.cropper.CropImageActivity;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs 11 and 12: copy items to another list; a list's store map photo. */
@RunWith(RobolectricTestRunner.class)
public class ListToolsTest extends AppTestSupport {

    private MainActivity main;
    private ShoppingListHelper lists;
    private ShoppingList market;

    @Test
    public void copyTickedItemsIntoAnotherList() {
        openMarket("");
        menu(R.id.action_copy_items);
        assertTrue(container() instanceof CopyItemsFragment);
        Spinner spinner = main.findViewById(R.id.spinner);
        assertEquals(1, spinner.getCount());
        assertEquals("Bakery", spinner.getSelectedItem());

        // Milk and Cheese (to buy) come ticked, Bread (bought) not; untick Milk.
        RecyclerView recycler = container().requireView().findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(i);
            if (((TextView) row.itemView.findViewById(R.id.txt_name)).getText().toString().startsWith("Milk")) {
                row.itemView.findViewById(R.id.layout_item).performClick();
            }
        }
        main.findViewById(R.id.button_copy).performClick();
        later();
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(texts(done.getWindow().getDecorView()).contains(main.getString(R.string.copy_items_msg_copy_success)));
        done.findViewById(android.R.id.button3).performClick();
        later();
        assertTrue(container() instanceof ShoppingListFragment);

        ShoppingList bakery = lists.getByName("Bakery");
        ArrayList<Product> copied = new ProductHelper(main).getAllItems(bakery);
        assertEquals(1, copied.size());
        assertEquals("Cheese", copied.get(0).getName());
        Category category = new CategoryHelper(main).getByID(copied.get(0).getCategory().getId());
        assertEquals("Dairy", category.getName());
        assertEquals(bakery.getId(), category.getShoppingList().getId());
        assertEquals(3, new ProductHelper(main).getAllItems(market).size());
    }

    @Test
    public void takeCropSaveAndShowStoreMap() throws Exception {
        openMarket("1 Main Street");
        menu(R.id.action_add_store_map);
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        later();

        // The picker returns a 300x200 photo; the cropper stand-in crops it.
        File photo = new File(main.getCacheDir(), "store.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        later();
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        later();

        assertTrue(lists.getByID(market.getId()).getStoreMap().length > 0);
        Toolbar toolbar = container().requireView().findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_add_store_map).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_show_store_map).isVisible());

        // Shown in the PhotoView (Robolectric's legacy graphics, the only mode on every machine,
        // decode MediaStore bitmaps at a stand-in size, so the picture's turn is not checked).
        menu(R.id.action_show_store_map);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.imageView) instanceof PhotoView);
        assertNotNull(((PhotoView) ShadowDialog.getLatestDialog().findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void storeMapNeedsTheListsLocationFirst() {
        openMarket("");
        menu(R.id.action_add_store_map);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.dialog_msg_require_location)));
    }

    /**
     * From the app's start: lists Bakery and Market (Milk; Cheese in Dairy; Bread, bought) with
     * the address given; then the lists screen again, and a tap on Market.
     */
    private void openMarket(String address) {
        startApp();
        lists = new ShoppingListHelper(RuntimeEnvironment.getApplication());
        lists.createList("Bakery");
        lists.createList("Market");
        market = lists.getByName("Market");
        market.setAddress(address);
        lists.update(market);
        ProductHelper products = new ProductHelper(RuntimeEnvironment.getApplication());
        products.addItemHistoryToList(products.getProductInit("Milk", market), market);
        Product cheese = products.getProductInit("Cheese", market);
        cheese.setCategory(new CategoryHelper(RuntimeEnvironment.getApplication()).create("Dairy", market));
        products.addItemHistoryToList(cheese, market);
        Product bread = products.addItemHistoryToList(products.getProductInit("Bread", market), market);
        bread.setCheck(true);
        products.update(bread);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> container() != null);
        RecyclerView recycler = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(i);
            if (((TextView) row.itemView.findViewById(R.id.text_name)).getText().toString().equals("Market")) {
                row.itemView.findViewById(R.id.layout_item).performClick();
            }
        }
        later();
        assertTrue(container() instanceof ShoppingListFragment);
    }

    private void menu(int itemId) {
        Toolbar toolbar = container().requireView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        later();
    }

    private Fragment container() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs what the screens post for later (they wait 350 ms before they move on). */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
