/*
 * Prepares every stored record for re-upload and then pushes it all to the server; the activity
 * sets no layout and shows only a spinner dialog. It opens the database if needed, then marks each
 * non-deleted shopping list, product and category dirty, and gives each list a new share code.
 * Only after the Firebase token refresh succeeds does a background thread upload everything and
 * hand over to MainActivity. If the refresh fails, only an error dialog appears and no upload
 * starts.
 */
package com.bravonor.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravonor.R;
import com.bravonor.common.callback.MyCallback;
import com.bravonor.helper.CategoryHelper;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.Category;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.sync.SyncAdapter;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.util.List;

public class RestoreDataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Open db if need
        DatabaseClient databaseClient = new DatabaseClient(this);
        if (!databaseClient.isDatabaseOpen()) {
            databaseClient.openDataBase();
        }

        ShoppingListHelper listHelper = new ShoppingListHelper(this);
        ProductHelper productHelper = new ProductHelper(this);
        CategoryHelper categoryHelper = new CategoryHelper(this);
        // Reset id, and set dirty
        List<ShoppingList> shoppingListList = listHelper.getAllList();
        // Deleted rows are skipped, so only live rows are flagged dirty and rewritten.
        for (ShoppingList shoppingList : shoppingListList) {
            if (shoppingList.isDeleted()) continue;
            shoppingList.setDirty(true);
            // Each list gets a fresh 10-character share code from AppUtils.generateId, which
            // replaces its previous one.
            shoppingList.setCodeShared(AppUtils.generateId(10));
            listHelper.update(shoppingList);
        }
        List<Product> productList = productHelper.getAllProducts();
        for (Product product : productList) {
            if (product.isDeleted()) continue;
            product.setDirty(true);
            productHelper.update(product);
        }
        List<Category> categoryList = categoryHelper.getAllCategory();
        for (Category category : categoryList) {
            if (category.isDeleted()) continue;
            category.setDirty(true);
            categoryHelper.update(category);
        }
        //upload record to server
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.dialog_msg_syncing_data));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The dirty flags are already written before this call, so a failed refresh leaves them
        // set locally.
        UserUtils.refeshTokenFirebase(this, new MyCallback() {
            @Override
            public void onSuccess() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // No progress dialog is handed to the adapter here; this thread dismisses
                        // it after uploadAllRecordToServer returns.
                        SyncAdapter syncAdapter = new SyncAdapter(RestoreDataActivity.this, RestoreDataActivity.this, null);
                        syncAdapter.uploadAllRecordToServer();
                        progressDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(RestoreDataActivity.this, MainActivity.class);
                                // Finishing before starting MainActivity keeps this activity off
                                // the back stack, so the restore cannot be re-entered with Back.
                                finish();
                                startActivity(intent);
                            }
                        });
                    }
                }).start();
                // The dialog is shown right after the upload thread starts and stays up until that
                // thread dismisses it.
                progressDialog.show();
            }

            @Override
            public void onError(String e) {
                AppUtils.showDialogRefeshTokenFailed(RestoreDataActivity.this);
            }
        });
    }
}
