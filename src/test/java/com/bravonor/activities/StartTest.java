/*
 * A Robolectric test of the app's launch path: the first run shows a three-slide intro whose last
 * button opens the lists screen, and a second launch in the same test skips the intro. The printed
 * texts are for reading in the test output only and are not asserted.
 */
package com.bravonor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.bravonor.AppTestSupport;
import com.bravonor.R;
import com.bravonor.fragments.shopping.ManageShoppingListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The intro on the first run, then the lists screen; later launches go straight there. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void firstRunShowsIntroThenListsAndLaterRunsGoStraightToLists() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        Button next = welcome.findViewById(R.id.btn_next);
        System.out.println("== Intro ==\n" + texts(welcome.getWindow().getDecorView()));
        // With three slides, two clicks reach the last one, whose button reads Start; the third
        // click starts MainActivity.
        assertEquals(3, pager.getAdapter().getCount());
        next.performClick();
        next.performClick();
        assertEquals(welcome.getString(R.string.slide_btn_start), next.getText().toString());
        next.performClick();

        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        // The lists screen's container must hold ManageShoppingListFragment once it has loaded.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManageShoppingListFragment);
        System.out.println("== Lists ==\n" + texts(main.getWindow().getDecorView()));

        // The intro has already been finished once, so this launch is expected to start
        // MainActivity at once and to finish itself.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent straight = shadowOf(again).getNextStartedActivity();
        assertNotNull(straight);
        assertEquals(MainActivity.class.getName(), straight.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
