package com.calvivel.eventor.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab pages, each a fragment created from its class and arguments. The live fragment of each page
 * is kept, so callers can reach it through getRegisteredFragment.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    private final List<TabInfo> tabs = new ArrayList<>();
    /**
     * Fragments by page position, from instantiateItem until destroyItem.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

    static final class TabInfo {
        private final Class<? extends Fragment> clss;
        private final Bundle args;
        private final String title;

        TabInfo(Class<? extends Fragment> clss, Bundle args, String title) {
            this.clss = clss;
            this.args = args;
            this.title = title;
        }
    }

    public PagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
    }

    /**
     * Pages appear in the order they are added.
     */
    public void addTab(Class<? extends Fragment> clss, Bundle args, String title) {
        tabs.add(new TabInfo(clss, args, title));
        notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        return Fragment.instantiate(context, info.clss.getName(), info.args);
    }

    /**
     * Also covers fragments that the fragment manager restored after recreation, since the
     * superclass returns those instead of calling getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null when the page's fragment does not exist now.
     */
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
