/*
 * Reads the list name, address and coordinates from the intent extras and puts them into three
 * text views. The toolbar arrow closes the screen after a short delay.
 */
package com.bravonor.activities.share;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravonor.AppConfig;
import com.bravonor.R;
import com.bravonor.utils.AppUtils;

/**
 * Shows the name, store address and position of a list someone sent, as passed by
 * ReceiveListSentActivity.
 */
public class GGMapAddressListSent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gg_map_address_list_sent);

        String name = getIntent().getStringExtra(AppUtils.EXTRA_LIST_NAME);
        String address = getIntent().getStringExtra(AppUtils.EXTRA_LIST_ADDRESS);
        // A missing coordinate defaults to 0.
        double lat = getIntent().getDoubleExtra(AppUtils.EXTRA_LIST_LAT, 0);
        double lng = getIntent().getDoubleExtra(AppUtils.EXTRA_LIST_LNG, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Waits AppConfig.DELAY_EFFECT milliseconds before closing.
        toolbar.setNavigationOnClickListener(view -> new Handler().postDelayed(this::finish, AppConfig.DELAY_EFFECT));

        TextView textName = findViewById(R.id.text_list_name);
        TextView textAddress = findViewById(R.id.text_list_address);
        TextView textLocation = findViewById(R.id.text_list_location);
        textName.setText(name);
        textAddress.setText(address);
        // Uses Java's default conversion of a double to text. For example, 10.5 and 106.7 show as
        // "10.5, 106.7".
        textLocation.setText(lat + ", " + lng);
    }
}
