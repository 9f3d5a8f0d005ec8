/*
 * Robolectric tests on an opened list: copying ticked items into another list, and taking,
 * cropping, saving and showing a store map photo. openMarket seeds the database through the
 * helpers, then builds a MainActivity controller and taps into Market. The fields keep that
 * controller, activity, helper and list for the test methods and helpers. Here later() idles only
 * 400 ms, just past the 350 ms the screens post.
 */
package com.bravonor.fragments.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Copy items to another list; a list's store map photo. */
@RunWith(RobolectricTestRunner.class)
public class ListToolsTest extends AppTestSupport {

    /**
     * The controller is kept so a test can recreate the activity through it.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private ShoppingListHelper lists;
    private ShoppingList market;

    @Test
    public void copyTickedItemsIntoAnotherList() {
        openMarket("");
        menu(R.id.action_copy_items);
        assertTrue(container() instanceof CopyItemsFragment);
        // Bakery, the only list besides Market, is the target chosen in the spinner.
        assertEquals("Bakery", ((Spinner) main.findViewById(R.id.spinner)).getSelectedItem());

        // Milk and Cheese (to buy) come ticked, Bread (bought) not; untick Milk.
        tapRow(R.id.txt_name, "Milk");
        main.findViewById(R.id.button_copy).performClick();
        later();
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(texts(done.getWindow().getDecorView()).contains(main.getString(R.string.copy_items_msg_copy_success)));
        // android.R.id.button3 is the dialog's neutral button; it closes the success dialog and
        // returns to Market's screen.
        done.findViewById(android.R.id.button3).performClick();
        later();
        assertEquals(market.getName(), toolbar().getTitle().toString());

        ShoppingList bakery = lists.getByName("Bakery");
        ArrayList<Product> copied = new ProductHelper(main).getAllItems(bakery);
        // Cheese alone, in a Dairy category made for Bakery; Market keeps its three.
        assertEquals(1, copied.size());
        assertEquals("Cheese", copied.get(0).getName());
        // The category is loaded again by id to check the stored name and the list it belongs to.
        Category category = new CategoryHelper(main).getByID(copied.get(0).getCategory().getId());
        assertEquals("Dairy", category.getName());
        assertEquals(bakery.getId(), category.getShoppingList().getId());
        // Copying does not move items: Market still has Milk, Cheese and Bread.
        assertEquals(3, new ProductHelper(main).getAllItems(market).size());

        // The device turned on the copy screen: the system makes the screen anew.
        menu(R.id.action_copy_items);
        // No assertion follows: recreating on the copy screen must only not throw.
        screen.recreate();
        later();
    }

    @Test
    public void takeCropSaveAndShowStoreMap() throws Exception {
        openMarket("1 Main Street");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(R.id.action_add_store_map);
        // The store map option opens a framework AlertDialog with a list; item 0 starts the
        // chooser that the check below expects.
        ListView options = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a view, so one is built from the adapter for position 0.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        later();

        // The picker returns a 300x200 photo; the cropper stand-in crops it.
        File photo = new File(main.getCacheDir(), "store.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is written through Android's Bitmap (run by Robolectric) as a lossless PNG
            // at quality 100.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // getNextStartedActivityForResult takes the chooser off the queue, so the next call gets
        // the crop request.
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        later();
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The cropper's recorded result goes back to the crop request, and the screen then saves
        // the cropped bytes.
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        later();

        // The map is stored as bytes on the list's row in the database; a non-empty array means it
        // was saved.
        assertTrue(lists.getByID(market.getId()).getStoreMap().length > 0);
        // The menu item that shows the map becomes visible once a map exists.
        assertTrue(toolbar().getMenu().findItem(R.id.action_show_store_map).isVisible());

        // Shown in the PhotoView (Robolectric's legacy graphics, the only mode on every machine,
        // decode MediaStore bitmaps at a stand-in size, so the picture's turn is not checked).
        menu(R.id.action_show_store_map);
        assertNotNull(((PhotoView) ShadowDialog.getLatestDialog().findViewById(R.id.imageView)).getDrawable());
    }

    /** Lists Bakery and Market (Milk; Cheese in Dairy; Bread, bought), then Market opened. */
    private void openMarket(String address) {
        startApp();
        Context app = RuntimeEnvironment.getApplication();
        lists = new ShoppingListHelper(app);
        lists.createList("Bakery");
        lists.createList("Market");
        market = lists.getByName("Market");
        market.setAddress(address);
        lists.update(market);
        ProductHelper products = new ProductHelper(app);
        // addItemHistoryToList returns the stored product; Bread's is kept below so it can be
        // ticked.
        products.addItemHistoryToList(products.getProductInit("Milk", market), market);
        Product cheese = products.getProductInit("Cheese", market);
        // The Dairy category belongs to Market, and it is set on Cheese before Cheese is added.
        cheese.setCategory(new CategoryHelper(app).create("Dairy", market));
        products.addItemHistoryToList(cheese, market);
        Product bread = products.addItemHistoryToList(products.getProductInit("Bread", market), market);
        // A checked item counts as bought; update() saves the flag.
        bread.setCheck(true);
        products.update(bread);

        // A new activity is built after the data exists, so its screens load the seeded lists.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // waitUntil polls until the first screen is in the container.
        waitUntil(() -> container() != null);
        tapRow(R.id.text_name, "Market");
        assertTrue(container() instanceof ShoppingListFragment);
    }

    private void tapRow(int textId, String text) {
        // The holders must be bound already; a null holder here throws NullPointerException.
        RecyclerView recycler = container().requireView().findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            // This is a prefix match, and every matching row is tapped, not only the first.
            if (((TextView) row.findViewById(textId)).getText().toString().startsWith(text)) {
                row.findViewById(R.id.layout_item).performClick();
            }
        }
        later();
    }

    private void menu(int itemId) {
        // performIdentifierAction runs the menu item's handler as a tap on it would.
        toolbar().getMenu().performIdentifierAction(itemId, 0);
        later();
    }

    private Toolbar toolbar() {
        return container().requireView().findViewById(R.id.toolbar);
    }

    private Fragment container() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs what the screens post for 350 ms later. */
    private static void later() {
        // 400 ms covers the 350 ms delay and is shorter than AddItemsTest's two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
