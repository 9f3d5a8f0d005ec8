/*
 * Supplies ViewPager pages from an array of layout resource ids, one page per id, in array order.
 * instantiateItem inflates the layout for a position, adds it to the container and returns the
 * view itself as the page key. isViewFromObject therefore compares by identity, and destroyItem
 * removes that same view.
 */
package com.bravonor.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

public class WelcomeAdapter extends PagerAdapter {
    private int[] layouts;
    private Context context;
    private Activity mActivity;

    public WelcomeAdapter(int[] layouts, FragmentActivity activity, Context context) {
        this.layouts = layouts;
        this.context = context;
        mActivity = activity;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the next line can add the view itself; inflating with true and
        // then calling addView would add it twice.
        View view = inflater.inflate(layouts[position], container, false);

        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View v, @NonNull Object object) {
        return v == object;
    }
}
