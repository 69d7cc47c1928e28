package com.calvivel.eventor.adapters;

import android.app.Activity;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import java.util.List;

/**
 * Drawer menu shown as a grid.
 */
public class NavigationMenuGridAdapter extends NavigationMenuAdapter {

    public NavigationMenuGridAdapter(Activity activity, List<NavigationDrawerMenu> list) {
        super(activity, list);
    }

    @Override
    protected int getDrawerMenuLayout() {
        return R.layout.nav_drawer_grid_item;
    }
}
