/*
 * Robolectric tests open an item's detail screen, from the list by a tap or from search by a long
 * press, change every field, save, check the rows, then delete the item. They use AddItemsTest's
 * statically imported helpers to open a list, add items and read rows. A photo is attached through
 * two activity results fed back by hand: first the chooser's picked file, then the result of a
 * real CropImageActivity built from the crop request.
 */
package com.bravonor.fragments.shopping;

import static com.bravonor.fragments.shopping.AddItemsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.adapters.UnitAdapter;
import com.bravonor.fragments.DetailProductFragment;
import com.bravonor.helper.ProductHelper;
import com.canhub.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Edit an item from the list (tap) and from the search screen (long press). */
@RunWith(RobolectricTestRunner.class)
public class EditItemTest extends AppTestSupport {

    /**
     * Unlike type(), this does not idle the looper; the click that saves runs later().
     */
    private static void set(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void confirm() {
        // ShadowAlertDialog tracks framework android.app.AlertDialog instances, not the androidx
        // ones answer() handles; the confirmations for deleting the picture and the item are
        // answered through it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        later();
    }

    /** Picks a photo through the chooser, then lets the cropper stand-in crop it. */
    private static void attachPhoto(MainActivity main, View screen) throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(screen, R.id.image_picture_product);
        // getNextStartedActivityForResult takes the picker request off the queue, so the next call
        // returns the crop request.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File photo = new File(main.getCacheDir(), "photo.png");
        // ImageIO writes a real 800 by 600 PNG on the JVM, so the screen decodes an actual image
        // file.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Returning RESULT_OK with the file's URI to the pick request makes the screen start the
        // crop request.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() takes the cropper through create, start and resume; the result code and intent
        // it sets are then passed back to the crop request.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        later();
    }

    @Test
    public void tapAnItemToEditEveryFieldAndPhotoThenDeleteIt() throws Exception {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        // The scan creates Milk with this barcode, which the detail screen must show.
        scan(search, "4006381333931");
        answer(R.id.txt_name, "Milk");
        click(search.requireView(), R.id.image_back_screen);

        click(row(shown(main), 0), R.id.layout_item);
        View screen = shown(main).requireView();
        assertTrue(shown(main) instanceof DetailProductShoppingFragment);
        assertEquals("4006381333931", ((TextView) screen.findViewById(R.id.txt_barcode)).getText().toString());
        set(screen, R.id.text_name, "Whole milk");
        set(screen, R.id.text_quantity, ".");   // no number: counts as 1
        // Starting from 1 ("." is not a number), +1 +1 -1 gives 2, the quantity in the saved row.
        click(screen, R.id.image_increase_quantity);
        click(screen, R.id.image_increase_quantity);
        click(screen, R.id.image_decrease_quantity);
        set(screen, R.id.text_unit, "jar");
        // The add-category dialog creates Dairy and selects it in the spinner.
        click(screen, R.id.image_add_category);
        answer(R.id.dialog_create_content, "Dairy");
        assertEquals("Dairy", ((Spinner) screen.findViewById(R.id.spinner_category)).getSelectedItem());
        set(screen, R.id.text_unit_price, "1.5");
        set(screen, R.id.text_note, "cold");
        attachPhoto(main, screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_delete_picture).getVisibility());
        click(screen, R.id.image_save);
        String list = rows(shown(main));
        // The Dairy category header comes first, then the item with quantity and unit, and the
        // note shows on the row.
        assertTrue(list, list.startsWith("Dairy\nWhole milk (2 jar)\n") && list.contains("cold"));
        assertEquals(View.VISIBLE, row(shown(main), 1).findViewById(R.id.img_picture).getVisibility());
        // Saving adds "jar" to the shared unit list that the unit field suggests.
        assertTrue(ProductHelper.getAllUnit(main).contains("jar"));

        click(row(shown(main), 1), R.id.layout_item);   // remove the photo and the saved unit
        screen = shown(main).requireView();
        click(screen, R.id.image_delete_picture);
        confirm();
        // The unit field's adapter filters on another thread, so waitUntil waits for the single
        // match, "jar", before its row view is built.
        UnitAdapter units = (UnitAdapter) ((AutoCompleteTextView) screen.findViewById(R.id.text_unit)).getAdapter();
        units.getFilter().filter("ja");
        waitUntil(() -> units.getCount() == 1);
        // The row view is built with a throwaway parent just to reach its delete image.
        units.getView(0, null, new FrameLayout(main)).findViewById(R.id.image_delete).performClick();
        assertFalse(ProductHelper.getAllUnit(main).contains("jar"));
        set(screen, R.id.text_quantity, ".");   // no number: quantity and price stay
        set(screen, R.id.text_unit_price, ",");
        click(screen, R.id.image_save);
        assertEquals(View.GONE, row(shown(main), 1).findViewById(R.id.img_picture).getVisibility());
        // "$3" is the quantity 2 times the unit price 1.5; both stay because "." and "," are not
        // numbers.
        assertTrue(rows(shown(main)), rows(shown(main)).contains("Whole milk (2 jar)\n") && rows(shown(main)).contains("$3"));

        click(row(shown(main), 1), R.id.layout_item);
        click(shown(main).requireView(), R.id.image_delete);
        confirm();
        // Once the only item is deleted, no rows are left, not even the category header.
        assertEquals("", rows(shown(main)));
    }

    @Test
    public void longPressInSearchEditsTheItemAndDeletesIt() {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        type(search, "Tea");
        click(row(search, 0), R.id.image_add_item);
        // A long press on a search row opens DetailProductFragment, not the list's
        // DetailProductShoppingFragment.
        row(search, 0).findViewById(R.id.layout_item).performLongClick();
        later();
        View screen = shown(main).requireView();
        assertTrue(shown(main) instanceof DetailProductFragment);
        set(screen, R.id.text_name, "Green tea");
        set(screen, R.id.text_note, "loose");
        set(screen, R.id.text_quantity, ".");   // no number: counts as 1, then stays on save
        // +1 then -1 leaves the quantity at 1.
        click(screen, R.id.image_increase_quantity);
        click(screen, R.id.image_decrease_quantity);
        set(screen, R.id.text_quantity, ".");
        set(screen, R.id.text_unit_price, ",");
        click(screen, R.id.image_save);
        // With an empty query the search screen shows the popular label, then the item; quantity 1
        // shows no count, and the note is on its own line.
        assertEquals(main.getString(R.string.layout_lbl_popular) + "\nGreen tea\nloose\n", rows(shown(main)));

        // Row 1, because row 0 is the popular header.
        row(shown(main), 1).findViewById(R.id.layout_item).performLongClick();
        later();
        click(shown(main).requireView(), R.id.image_delete);
        confirm();
        assertEquals("", rows(shown(main)));

        // Turned while an item is edited, just after a tap on cancel: the screen comes back.
        type(shown(main), "Jam");
        click(row(shown(main), 0), R.id.image_add_item);
        row(shown(main), 0).findViewById(R.id.layout_item).performLongClick();
        later();
        shown(main).requireView().findViewById(R.id.image_cancel).performClick();
        // No assertion follows: the test passes if recreating the activity and running its posted
        // work throws nothing.
        main.recreate();
        later();
    }
}
