package com.bravonor.fragments.shopping;

import static com.bravonor.fragments.shopping.AddItemsTest.later;
import static com.bravonor.fragments.shopping.AddItemsTest.openNewList;
import static com.bravonor.fragments.shopping.AddItemsTest.openSearch;
import static com.bravonor.fragments.shopping.AddItemsTest.row;
import static com.bravonor.fragments.shopping.AddItemsTest.rows;
import static com.bravonor.fragments.shopping.AddItemsTest.shown;
import static com.bravonor.fragments.shopping.AddItemsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.activities.MainActivity;
import com.bravonor.adapters.UnitAdapter;
import com.bravonor.fragments.DetailProductFragment;
import com.bravonor.helper.ProductHelper;
import com.canhub.cropper.CropImageActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Job 7: edit an item from the list (tap) and from the search screen (long press). */
@RunWith(RobolectricTestRunner.class)
public class EditItemTest extends AppTestSupport {

    private static void set(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        later();
    }

    /** Picks a photo through the chooser, then lets the cropper stand-in crop it. */
    private static void attachPhoto(MainActivity main, View screen) throws Exception {
        screen.findViewById(R.id.image_picture_product).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File photo = new File(main.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        later();
    }

    @Test
    public void tapAnItemToEditEveryFieldAndPhotoThenDeleteIt() throws Exception {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        search.handleResult(new Result("4006381333931", null, null, BarcodeFormat.EAN_13));
        later();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.txt_name)).setText("Milk");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        search.requireView().findViewById(R.id.image_back_screen).performClick();
        later();

        row(shown(main), 0).performClick();
        later();
        View screen = shown(main).requireView();
        assertTrue(shown(main) instanceof DetailProductShoppingFragment);
        assertEquals("4006381333931", text(screen, R.id.txt_barcode));
        set(screen, R.id.text_name, "Whole milk");
        screen.findViewById(R.id.image_increase_quantity).performClick();
        screen.findViewById(R.id.image_increase_quantity).performClick();
        screen.findViewById(R.id.image_decrease_quantity).performClick();
        assertEquals("2.0", text(screen, R.id.text_quantity));
        set(screen, R.id.text_unit, "jar");
        screen.findViewById(R.id.image_add_category).performClick();
        later();
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.dialog_create_content)).setText("Dairy");
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later();
        assertEquals("Dairy", ((Spinner) screen.findViewById(R.id.spinner_category)).getSelectedItem());
        set(screen, R.id.text_unit_price, "1.5");
        set(screen, R.id.text_note, "cold");
        attachPhoto(main, screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.image_delete_picture).getVisibility());
        screen.findViewById(R.id.image_save).performClick();
        later();
        String list = rows(shown(main));
        assertTrue(list, list.startsWith("Dairy\nWhole milk (2 jar)\n") && list.contains("cold"));
        assertEquals(View.VISIBLE, row(shown(main), 1).findViewById(R.id.img_picture).getVisibility());
        assertTrue(ProductHelper.getAllUnit(main).contains("jar"));

        row(shown(main), 1).performClick();   // remove the photo and the saved unit
        later();
        screen = shown(main).requireView();
        screen.findViewById(R.id.image_delete_picture).performClick();
        confirm();
        UnitAdapter units = (UnitAdapter) ((AutoCompleteTextView) screen.findViewById(R.id.text_unit)).getAdapter();
        units.getFilter().filter("ja");
        waitUntil(() -> units.getCount() == 1);
        units.getView(0, null, new FrameLayout(main)).findViewById(R.id.image_delete).performClick();
        assertFalse(ProductHelper.getAllUnit(main).contains("jar"));
        screen.findViewById(R.id.image_save).performClick();
        later();
        assertEquals(View.GONE, row(shown(main), 1).findViewById(R.id.img_picture).getVisibility());

        row(shown(main), 1).performClick();
        later();
        shown(main).requireView().findViewById(R.id.image_delete).performClick();
        confirm();
        assertEquals("", rows(shown(main)));
    }

    @Test
    public void longPressInSearchEditsTheItemAndDeletesIt() {
        MainActivity main = openNewList("Week");
        AddItemFromSearchFragment search = openSearch(main);
        type(search, "Tea");
        row(search, 0).findViewById(R.id.image_add_item).performClick();
        later();
        row(search, 0).findViewById(R.id.layout_item).performLongClick();
        later();
        View screen = shown(main).requireView();
        assertTrue(shown(main) instanceof DetailProductFragment);
        set(screen, R.id.text_name, "Green tea");
        set(screen, R.id.text_note, "loose");
        screen.findViewById(R.id.image_save).performClick();
        later();
        assertEquals(main.getString(R.string.layout_lbl_popular) + "\nGreen tea\nloose\n", rows(shown(main)));

        row(shown(main), 1).findViewById(R.id.layout_item).performLongClick();
        later();
        shown(main).requireView().findViewById(R.id.image_delete).performClick();
        confirm();
        assertEquals("", rows(shown(main)));
    }
}
