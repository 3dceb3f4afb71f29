package com.belvatix.gamemaster5.util;

import a.k.a.h;
import a.k.a.l;
import a.k.a.n;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.belvatix.gamemaster5.AppManager;

import java.util.ArrayList;

public class TabPagerAdapter extends l {
    private final ArrayList<a.k.a.c> fragments;
    private final ArrayList<String> titles;

    public TabPagerAdapter(h manager) {
        super(manager);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
    }

    @Override
    public int c() {
        return fragments.size();
    }

    @Override
    public CharSequence e(int position) {
        return titles.get(position);
    }

    @Override
    public float f(int position) {
        if (AppManager.isTablet() && AppManager.isLandscape()) {
            DisplayMetrics dm = AppManager.getAppContext().getResources().getDisplayMetrics();
            return dm.density * 480.0f / dm.widthPixels;
        }
        return 1.0f;
    }

    @Override
    public Object g(ViewGroup container, int position) {
        a.k.a.c fragment = (a.k.a.c)super.g(container, position);
        this.fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public a.k.a.c p(int i) {
        return this.fragments.get(i);
    }

    public void addFragment(a.k.a.c fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    public void removeAllFragments(h fm) {
        if (this.fragments.size() > 0) {
            n ft = fm.a();
            for (a.k.a.c fragment : this.fragments) {
                ft.j(fragment);
            }
            ft.g();
            this.fragments.clear();
            this.titles.clear();
        }
    }

}
