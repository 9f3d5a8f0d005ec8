package com.bravonor.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.activities.share.CatalogExchangeOpenLinkActivity;
import com.bravonor.activities.share.ReceiveListSentActivity;
import com.bravonor.adapters.ReceiveDataShareAdapter;
import com.bravonor.common.PrefManager;
import com.bravonor.fragments.settings.InformationSystemFragment;
import com.bravonor.fragments.share.CatalogExchangeFragment;
import com.bravonor.fragments.shopping.ManageShoppingListFragment;
import com.bravonor.fragments.shopping.OrderItemFragment;
import com.bravonor.helper.ProductHelper;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.entity.Product;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.network.NetworkHelper;
import com.bravonor.notification.DeviceHelper;
import com.bravonor.utils.AppUtils;
import com.bravonor.utils.UserUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Hosts every main screen in R.id.container, with the lists as home, and a drawer for settings,
 * sign-in and device information. It also takes the links and shared text Android delivers.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so fragments can open and close the drawer. It is replaced on every onCreate.
     */
    public static DrawerLayout mDrawerLayout;

    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        userCustomSettings();
        prefManager = new PrefManager(this);

        // Open db if need
        DatabaseClient databaseClient = new DatabaseClient(this);
        if (!databaseClient.isDatabaseOpen()) {
            databaseClient.openDataBase();
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);
        setupDrawer();
        showHome();

        autoBackup();
        subscribeDevice();
        handleIntent(getIntent());
    }

    private void userCustomSettings() {
        // set crash reporting
        AppUtils.setCrashReporting();
        // Set font, lang
        AppUtils.setFontScale(this, this);
        AppUtils.setAppLanguage(this, this);
    }

    private void setupDrawer() {
        View signIn = findViewById(R.id.text_drawer_sign_in);
        // Sign in is offered only while signed out.
        signIn.setVisibility(UserUtils.isLogined() ? View.GONE : View.VISIBLE);
        signIn.setOnClickListener(v -> {
            // SignInActivity opens MainActivity again when it is done.
            startActivity(new Intent(this, SignInActivity.class));
            finish();
        });
        findViewById(R.id.text_drawer_settings).setOnClickListener(v -> {
            // SettingsActivity opens MainActivity again on back.
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        });
        findViewById(R.id.text_drawer_information).setOnClickListener(v -> {
            mDrawerLayout.closeDrawer(GravityCompat.START);
            AppUtils.replaceFragment(this, new InformationSystemFragment());
        });
    }

    private void showHome() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, new ManageShoppingListFragment());
        transaction.commit();
    }

    /**
     * Copies the database to a file named by today's date, as the manual backup in settings does,
     * at most once a day and never over a backup file of that name, so a manual backup stays as
     * it was made. Settings shows auto backup off without storage permission, so none is made then.
     */
    private void autoBackup() {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String date = day.format(new Date());
        File backup = new File(Environment.getExternalStorageDirectory() + AppUtils.getPathFolderBackup(this), date + ".db");
        if (prefManager.getBoolean("app_is_auto_backup", true)
                && AppUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !date.equals(day.format(new Date(prefManager.getLong("app_last_auto_backup", 0))))
                && !backup.exists()) {
            DatabaseClient.backupBD(this, date);
            prefManager.putLong("app_last_auto_backup", new Date().getTime());
        }
    }

    /**
     * Sends this device's messaging token to the server until an upload has succeeded.
     */
    private void subscribeDevice() {
        if (UserUtils.isLogined() && !prefManager.getBoolean("firebase_fcm_uploaded_device", false)
                && NetworkHelper.isConnectedToNetwork(this)) {
            new DeviceHelper(getApplicationContext()).subcribeDevice();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(AppUtils.EXTRA_OPEN_VIEW_CATALOG, false)) {
            ShoppingList shoppingList = new ShoppingListHelper(this).getByID(intent.getStringExtra(AppUtils.EXTRA_LIST_ID));
            Bundle bundle = new Bundle();
            bundle.putSerializable(AppUtils.BUNDLE_KEY_SHOPPING_LIST, shoppingList);
            CatalogExchangeFragment catalogExchangeFragment = new CatalogExchangeFragment();
            catalogExchangeFragment.setArguments(bundle);
            AppUtils.replaceFragment(this, catalogExchangeFragment);
        } else if (intent.getBooleanExtra(AppUtils.EXTRA_OPEN_SCRREN_ODERS, false)) {
            ShoppingList shoppingList = new ShoppingListHelper(this).getByID(intent.getStringExtra(AppUtils.EXTRA_LIST_ID));
            AppUtils.replaceFragment(this, new OrderItemFragment(shoppingList));
        } else if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
            showDialogReceiveDataShare(new ProductHelper(this).readDataShareViaText(intent), true);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openLink(intent, intent.getData());
        }
    }

    private void openLink(Intent intent, Uri data) {
        String link = data.toString();
        if (link.startsWith(AppConfig.URL_SHARE_CATALOG)) {
            openShareActivity(new Intent(this, CatalogExchangeOpenLinkActivity.class),
                    link.replace(AppConfig.URL_SHARE_CATALOG, ""));
        } else if (link.startsWith(AppConfig.getUrlListSent(""))) {
            openShareActivity(new Intent(this, ReceiveListSentActivity.class),
                    link.replace(AppConfig.getUrlListSent(""), ""));
        } else if (link.startsWith(AppConfig.URL_SHARE_DATA)) {
            // The link import switch in settings turns these links off.
            if (prefManager.getBoolean("is_have_link_import", true)) {
                showDialogReceiveDataShare(new ProductHelper(this).readDataOpenLink(intent), false);
            }
        }
    }

    /**
     * Both share screens open MainActivity again when they are done.
     */
    private void openShareActivity(Intent intent, String codeShare) {
        intent.putExtra("code_share", codeShare);
        startActivity(intent);
        finish();
    }

    /**
     * Lets the user pick received items and the list they go into.
     */
    private void showDialogReceiveDataShare(ArrayList<Product> products, boolean isText) {
        View view = getLayoutInflater().inflate(R.layout.dialog_receive_data_share, null);

        ArrayList<String> shoppingListNames = new ArrayList<>();
        for (ShoppingList shoppingList : new ShoppingListHelper(this).getDataForDisplay()) {
            shoppingListNames.add(shoppingList.getName());
        }
        Spinner spinner = view.findViewById(R.id.spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout_sent_list, shoppingListNames);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
        spinner.setAdapter(spinnerAdapter);

        ReceiveDataShareAdapter adapter = new ReceiveDataShareAdapter(this, this, products);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.main_dialog_til_receive_data_share));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.main_btn_add), (dialog, which) -> {
            if (spinner.getSelectedItem() != null) {
                new ProductHelper(this).addItemToListFromShare(adapter.getDataSelected(), spinner.getSelectedItem().toString(), isText);
                Toast.makeText(this, getString(R.string.dialog_msg_import_success), Toast.LENGTH_LONG).show();
                // Reload the lists so their counts include the new items.
                showHome();
            } else {
                Toast.makeText(this, getString(R.string.main_msg_no_list_warning), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.abc_cancel), (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.color_negative));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }
}
