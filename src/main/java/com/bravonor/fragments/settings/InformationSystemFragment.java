package com.bravonor.fragments.settings;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravonor.AppConfig;
import com.bravonor.BuildConfig;
import com.bravonor.R;
import com.bravonor.utils.AppUtils;

/**
 * Read-only screen of device and app details. Its toolbar back leads to the main settings screen.
 */
public class InformationSystemFragment extends Fragment {

    private Toolbar mToolbar;

    public InformationSystemFragment() { }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_information_system, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    private void initViews() {
        mToolbar = getView().findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Navigation runs 350 ms after the tap, unless the screen has been left by then.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if (!isAdded()) return;
                        InformationSystemFragment.this.activeFragment(new MainSettingsFragment());
                    }
                }, AppConfig.DELAY_EFFECT);
            }
        });

        String deviceId = AppUtils.getDeviceID(getContext());

        TextView textDeviceID = getView().findViewById(R.id.text_device_id);
        TextView textAndroidBuild = getView().findViewById(R.id.text_android_build);
        TextView textManufacturer = getView().findViewById(R.id.text_manufacturer);
        TextView textModel = getView().findViewById(R.id.text_model);
        TextView textVersionName = getView().findViewById(R.id.text_version_name);
        TextView textVersionCode = getView().findViewById(R.id.text_version_code);

        textDeviceID.setText(deviceId);
        textAndroidBuild.setText(Build.VERSION.RELEASE);
        textManufacturer.setText(Build.BRAND);
        textModel.setText(Build.MODEL);
        // The version name and code are BuildConfig's, not read from the package.
        textVersionName.setText(BuildConfig.VERSION_NAME);
        textVersionCode.setText(String.valueOf(BuildConfig.VERSION_CODE));
    }

    /**
     * Takes this screen's own entry off the back stack, then replaces the container and adds the
     * change to the back stack, so system back leaves the new screen for the one before this.
     */
    private void activeFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().popBackStack();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
