/*
 * Pager adapter that keeps parallel lists of fragments and tab titles, filled in order through
 * addFragment. On tablets in landscape, each page is limited to 480 dp of width.
 * removeAllFragments removes every held fragment from the given FragmentManager in one synchronous
 * transaction, then empties both lists.
 */
package com.belvatix.gamemaster5.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.belvatix.gamemaster5.AppManager;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;
    private final ArrayList<String> titles;

    public TabPagerAdapter(FragmentManager manager) {
        super(manager);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public float getPageWidth(int position) {
        if (AppManager.isTablet() && AppManager.isLandscape()) {
            DisplayMetrics dm = AppManager.getAppContext().getResources().getDisplayMetrics();
            // The result is a fraction of the pager's width. For example, with density 2 and a
            // width of 2400 pixels, 2 * 480 / 2400 gives 0.4 of the width per page.
            return dm.density * 480.0f / dm.widthPixels;
        }
        return 1.0f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        // Stores the fragment the manager actually returns, which may be a restored instance
        // rather than the one that was added. The position must already exist in the list, or set
        // throws.
        this.fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int i) {
        return this.fragments.get(i);
    }

    public void addFragment(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    public void removeAllFragments(FragmentManager fm) {
        if (this.fragments.size() > 0) {
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment fragment : this.fragments) {
                ft.remove(fragment);
            }
            ft.commitNow();
            this.fragments.clear();
            this.titles.clear();
        }
    }

}
