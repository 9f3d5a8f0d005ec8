package com.bravonor.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bravonor.R;
import com.bravonor.fragments.settings.MainSettingsFragment;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.utils.AppUtils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static, so it is reachable without an activity reference. It is replaced with a new client
     * on every onCreate, made on the application context so that it keeps no activity alive.
     */
    public static DatabaseClient mDatabaseClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_settings);
        // Crash reporting, font scale and language are applied after the layout is set, but before
        // the database opens and the fragment is added.
        userCustomSettings();

        // Open db if need
        mDatabaseClient = new DatabaseClient(getApplicationContext());
        if (!mDatabaseClient.isDatabaseOpen()) {
            mDatabaseClient.openDataBase();
        }
        // Init main settings fragment; after a configuration change the fragment manager has
        // restored the fragments already.
        if (savedInstanceState == null) {
            MainSettingsFragment fragment = new MainSettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment);
            transaction.commit();
        }
    }

    private void userCustomSettings() {
        // set crash reporting
        AppUtils.setCrashReporting();
        // Set font, lang
        AppUtils.setFontScale(this, this);
        AppUtils.setAppLanguage(this, this);
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and closes settings, whichever screen opened this one.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
