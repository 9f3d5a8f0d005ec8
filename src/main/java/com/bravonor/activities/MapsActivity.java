/*
 * Reads the action, list id and list name from the intent, then picks a search centre: the list's
 * saved coordinates, or else the newest last known device fix once location permission is held.
 * searchStores starts two independent requests, and each answer is posted to the UI thread and
 * appended to the one shared adapter. A tap on a row goes to saveStore, which creates or updates
 * the list and then replaces this screen with MainActivity. The back key and the toolbar arrow
 * also lead to MainActivity, the arrow after a short delay.
 */
package com.bravonor.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.helper.ShoppingListHelper;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.models.database.DefinitionSchema;
import com.bravonor.models.entity.ShoppingList;
import com.bravonor.models.maps.GoogleStore;
import com.bravonor.models.maps.MapDataProvider;
import com.bravonor.models.maps.UserStore;
import com.bravonor.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the stores near the list's own place, or near the device's last known location, and saves
 * the picked one as the place of a new list (CREATE_LIST) or of the list given by EXTRA_LIST_ID
 * (ADD_LOCATION, CHANGE_LOCATION). It then opens MainActivity, since every caller has finished
 * its own activity.
 */
public class MapsActivity extends AppCompatActivity {

    private static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request made
     * in onCreate.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 3001;

    /**
     * Chooses between creating a new list and updating the existing one in saveStore, and whether
     * onCreate looks up the list's saved place first.
     */
    private String mAction;
    /**
     * Read only when the action is not ACTION_CREATE_LIST, because a list that is still being
     * created has no id yet.
     */
    private String mListId;
    private String mListName;

    private ShoppingListHelper mShoppingListHelper;
    private MapDataProvider mMapDataProvider;

    private TextView mTextMessage;
    /**
     * Both searches append to this adapter and nothing removes entries, so it holds the stores
     * from every answer received so far.
     */
    private ArrayAdapter<Store> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Open db if need
        DatabaseClient databaseClient = new DatabaseClient(this);
        if (!databaseClient.isDatabaseOpen()) {
            databaseClient.openDataBase();
        }
        mShoppingListHelper = new ShoppingListHelper(this);
        mMapDataProvider = new MapDataProvider(this);

        mAction = getIntent().getStringExtra(AppUtils.EXTRA_ACTION);
        mListId = getIntent().getStringExtra(AppUtils.EXTRA_LIST_ID);
        mListName = getIntent().getStringExtra(AppUtils.EXTRA_LIST_NAME);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(mListName);
        // Goes to the same place as the back key, but only after AppConfig.DELAY_EFFECT
        // milliseconds.
        toolbar.setNavigationOnClickListener(v -> new Handler().postDelayed(this::openMainActivity, AppConfig.DELAY_EFFECT));

        mTextMessage = findViewById(R.id.text_message);
        ListView listView = findViewById(R.id.list_stores);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(mAdapter);
        // Saving happens on the first tap, with no confirmation, and then the screen closes.
        listView.setOnItemClickListener((parent, view, position, id) -> saveStore(mAdapter.getItem(position)));

        // A list that already has a place is searched around it; otherwise around the device.
        if (!TextUtils.equals(mAction, AppUtils.ACTION_CREATE_LIST)) {
            ShoppingList shoppingList = mShoppingListHelper.getByID(mListId);
            // A latitude and longitude of 0 and 0 mean the list has no place yet; any other pair
            // is searched around directly, and the permission request is skipped.
            if (shoppingList.getLatitude() != 0 || shoppingList.getLongitude() != 0) {
                searchStores(new LatLng(shoppingList.getLatitude(), shoppingList.getLongitude()));
                return;
            }
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            searchNearDevice();
        } else {
            // The user's answer arrives in onRequestPermissionsResult, which carries on with the
            // device search or shows the no-location message.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // The arrays are empty when the request is interrupted, so this case is handled the
            // same way as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                searchNearDevice();
            } else {
                showMessage(getString(R.string.maps_msg_no_location));
            }
        }
    }

    @Override
    public void onBackPressed() {
        openMainActivity();
    }

    /**
     * Both callers reach this method only after ACCESS_FINE_LOCATION has been found granted.
     */
    @SuppressLint("MissingPermission")
    private void searchNearDevice() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The newest of the last known locations of the enabled providers.
        Location location = null;
        // getProviders(true) returns only the enabled providers, so a provider that is switched
        // off gives no fix.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            // Fixes are compared by their time, so an old GPS fix loses to a newer network fix.
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        // When there is no cached fix from any provider, no search starts and only the message is
        // shown.
        if (location == null) {
            showMessage(getString(R.string.maps_msg_no_location));
        } else {
            searchStores(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Asks the server for the stores users saved inside a box of MAPS_RADIUS metres around the
     * place, and Google Places for the stores near it. Each answer adds its stores to the list.
     */
    private void searchStores(LatLng location) {
        // One degree of latitude is about 111320 metres. For example, a radius of 1000 m gives
        // 1000 / 111320 ≈ 0.00898°.
        double deltaLat = AppConfig.MAPS_RADIUS / 111320d;
        // Degrees of longitude shrink with cos(latitude). At 60° the cosine is 0.5, so deltaLng is
        // twice deltaLat for the same radius.
        double deltaLng = AppConfig.MAPS_RADIUS / (111320d * Math.cos(Math.toRadians(location.latitude)));

        // The bounds are passed as minimum latitude, maximum latitude, minimum longitude, maximum
        // longitude.
        mMapDataProvider.fetchUserStore(location.latitude - deltaLat, location.latitude + deltaLat,
                location.longitude - deltaLng, location.longitude + deltaLng, stores -> {
                    ArrayList<Store> data = new ArrayList<>();
                    for (UserStore store : stores) {
                        data.add(new Store(store.getName(), store.getAddress(), store.getLat(), store.getLng()));
                    }
                    // The adapter and its views may only be changed on the UI thread, so each
                    // answer is posted there.
                    runOnUiThread(() -> addStores(data));
                });

        // Runs at the same time as the server request, so the two answers can reach addStores in
        // either order.
        mMapDataProvider.searchStoreNearLocation(location, stores -> {
            ArrayList<Store> data = new ArrayList<>();
            for (GoogleStore store : stores) {
                data.add(new Store(store.getName(), store.getAddress(), store.getLat(), store.getLng()));
            }
            runOnUiThread(() -> addStores(data));
        });
    }

    private void addStores(ArrayList<Store> stores) {
        mAdapter.addAll(stores);
        // The count covers both answers so far. If the first answer is empty, the "no store"
        // message shows, and a later answer with stores hides it again.
        if (mAdapter.getCount() == 0) {
            showMessage(getString(R.string.maps_msg_no_store));
        } else {
            mTextMessage.setVisibility(View.GONE);
        }
    }

    private void showMessage(String message) {
        mTextMessage.setText(message);
        mTextMessage.setVisibility(View.VISIBLE);
    }

    /**
     * When creating a list, a new one is built with a generated id, the passed name and category
     * sorting. Otherwise the existing list gets the store's address and coordinates.
     */
    private void saveStore(Store store) {
        if (TextUtils.equals(mAction, AppUtils.ACTION_CREATE_LIST)) {
            ShoppingList shoppingList = new ShoppingList();
            shoppingList.setId(mShoppingListHelper.generateId());
            shoppingList.setName(mListName);
            shoppingList.setTypeSort(DefinitionSchema.VALUE_SORT_BY_CATEGORY);
            shoppingList.setAddress(store.address);
            shoppingList.setLatitude(store.lat);
            shoppingList.setLongitude(store.lng);
            mShoppingListHelper.create(shoppingList);
        } else {
            ShoppingList shoppingList = mShoppingListHelper.getByID(mListId);
            shoppingList.setAddress(store.address);
            shoppingList.setLatitude(store.lat);
            shoppingList.setLongitude(store.lng);
            mShoppingListHelper.update(shoppingList);
        }
        // Whichever branch ran, the screen is left at once.
        openMainActivity();
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * A store from the server or from Google Places, shown by its name and address.
     */
    private static class Store {
        private final String name;
        private final String address;
        private final double lat;
        private final double lng;

        private Store(String name, String address, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows toString() in simple_list_item_1, so each row shows the name with
            // the address on a second line.
            return name + "\n" + address;
        }
    }
}
