package com.calvivel.eventor.adapters;

import android.app.Activity;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import java.util.List;

/**
 * Drawer menu shown as a list.
 */
public class NavigationMenuListAdapter extends NavigationMenuAdapter {

    public NavigationMenuListAdapter(Activity activity, List<NavigationDrawerMenu> list) {
        super(activity, list);
    }

    @Override
    protected int getDrawerMenuLayout() {
        return R.layout.nav_drawer_list_item;
    }
}
