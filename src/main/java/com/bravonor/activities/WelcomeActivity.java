/*
 * Runs the first-launch onboarding or forwards to MainActivity. On first launch it clears the
 * flag, stores the currency code, install time and version code, and creates the database only if
 * its file is missing. It then shows a three-slide ViewPager with dot indicators and a Next button
 * that turns into Start on the last slide. On later launches it only increments a launch counter
 * and moves on.
 */
package com.bravonor.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bravonor.BuildConfig;
import com.bravonor.R;
import com.bravonor.adapters.WelcomeAdapter;
import com.bravonor.common.PrefManager;
import com.bravonor.models.database.DatabaseClient;
import com.bravonor.utils.UserUtils;

import java.util.Date;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = WelcomeActivity.class.getSimpleName();

    private ViewPager viewPager;
    private Button btnNext;
    private LinearLayout dotsLayout;

    private int[] layouts;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking for first time launch - before calling setContentView()
        prefManager = new PrefManager(this);

        // The flag is cleared at once, so every later launch takes the else branch even if this
        // walkthrough is left unfinished.
        if (prefManager.isFirstTimeLaunch()) {
            Log.d(TAG, "First time launch");
            prefManager.setFirstTimeLaunch(false);
            prefManager.putString("app_currency_code", UserUtils.getCurrencyCode(this));
            // Save install info and init database
            saveInfoApp();
            initDatabase();
            // The layout is drawn under the status bar, which changeStatusBarColor then makes
            // transparent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            setContentView(R.layout.welcome_layout);
            initViews();
            WelcomeAdapter welcomeAdapter = new WelcomeAdapter(layouts, this, this);
            viewPager.setAdapter(welcomeAdapter);
            viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

            btnNext.setOnClickListener(this);
        } else {
            // Increase times by 1
            int time = prefManager.getInt("app_launch_times", 1);
            time = time + 1;
            prefManager.putInt("app_launch_times", time);
            Log.d(TAG, "times: " + time);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    //  viewpager change listener
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
            // changing the next button text
            if (position == layouts.length - 1) {
                // last page
                btnNext.setText(getString(R.string.slide_btn_start));
            } else {
                btnNext.setText(getString(R.string.slide_btn_next));
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private void initViews() {
        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        btnNext = findViewById(R.id.btn_next);
        layouts = new int[]{
                R.layout.welcome_slide_1,
                R.layout.welcome_slide_2,
                R.layout.welcome_slide_3};

        addBottomDots(0);
        changeStatusBarColor();
    }

    /**
     * Rebuilds every dot on each call. All dots take the inactive colour at index currentPage and
     * the current dot takes the active colour at the same index, so both colour arrays need at
     * least one entry per slide. For example, page 1 colours all dots with colorsInactive[1], then
     * dot 1 with colorsActive[1].
     */
    private void addBottomDots(int currentPage) {
        TextView[] dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    /**
     * Returns the page offset from the current one; onClick passes 1 to get the next page.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    private void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View v) {
        int current;
        switch (v.getId()) {
            case R.id.btn_next:
                // On the last page (index 2) this gives 3, which is not less than 3, so
                // MainActivity is started instead of paging.
                current = getItem(1);
                if (current < layouts.length) {
                    viewPager.setCurrentItem(current);
                } else {
                    startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                }
            default:
                break;
        }
    }

    private void initDatabase() {
        DatabaseClient databaseClient = new DatabaseClient(this);
        // The check is on the "data.db" file itself: getWritableDatabase creates it, the handle is
        // closed, and only then are the tables set up. An existing file is left untouched.
        if (!getApplicationContext().getDatabasePath("data.db").exists()) {
            //create db in specific path
            SQLiteDatabase db = databaseClient.getWritableDatabase();
            db.close();
            databaseClient.initTables(this);
        } else {
            Log.d(TAG, "File data.sql exitst");
        }
    }

    private void saveInfoApp() {
        // A failure while saving only logs; onboarding continues either way.
        try {
            prefManager.putLong("first_install", new Date().getTime());
            prefManager.putInt("app_last_version_code", BuildConfig.VERSION_CODE);
        } catch (Exception e) {
            Log.d("Error", "save user version_app: " + e.getMessage());
        }
    }
}
