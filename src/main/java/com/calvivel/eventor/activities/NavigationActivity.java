/*
 * Builds the left navigation drawer shared by screens that extend this activity. A subclass calls
 * setupNavigationView with its own menu position after setting its layout; that call binds the
 * toolbar and drawer, fills the header from the stored event document, and builds a list or grid
 * menu depending on screen height. The menu items are filtered by what the current event holds. A
 * click either opens the event's hashtag in Twitter or starts the item's activity. When a sync
 * stops, the menu and header are rebuilt, and leftMenuPosition is re-checked on every start.
 */
package com.calvivel.eventor.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.NavigationMenuAdapter;
import com.calvivel.eventor.adapters.NavigationMenuGridAdapter;
import com.calvivel.eventor.adapters.NavigationMenuListAdapter;
import com.calvivel.eventor.enums.NavigationDrawerMenu;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.RelatedObjects;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.HttpUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends BaseActivity {
    private static final String TAG = NavigationActivity.class.getName();

    public static final String FRAGMENT_CLASS_EXTRA_KEY = "NavigationActivity.fragment_class";
    public static final  String LEFT_MENU_POSITION_EXTRA_KEY = "NavigationActivity.left_menu_position";

    /**
     * Height threshold in dp. isScreenHeightSmall divides pixels by density before comparing, so a
     * 1280 px tall screen at density 2.0 is 640 dp, which is not small and gets the grid menu.
     */
    private static final int MIN_SCREEN_HEIGHT_FOR_GRID_MENU_DISPLAYING = 640;

    /**
     * Holds the header views once initNavHeader has found them, so setNavHeader can refresh them
     * later. It stays null when the layout has no drawer, because initNavHeader runs only when a
     * drawer exists.
     */
    class DrawerHolder {
        TextView titleTextView;
        ImageView eventImageView;
    }

    private DrawerLayout drawer;
    private AbsListView menuListView;
    private DrawerHolder drawerHolder;
    private NavigationMenuAdapter navigationMenuAdapter;
    /**
     * Position of this screen's own menu item. A click on the same position does not relaunch
     * anything, and setNavMenuItemChecked re-marks this position as checked.
     */
    private int leftMenuPosition;

    /**
     * Must run after the subclass has set its content view, because every view here is looked up
     * by id. leftMenuPosition is stored first so the click listener below can compare against it.
     */
    public void setupNavigationView(int selectedMenuItem) {
        leftMenuPosition = selectedMenuItem;

        Event event = getEvent();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
        }

        // build nav drawer menu
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is created even when drawer is null; it is only synced when there is a drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Hides the keyboard as soon as the drawer starts moving, so it does not cover the
                // drawer.
                hideKeyboard();
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        if (drawer != null){
            drawer.addDrawerListener(toggle);
            initNavHeader(drawer);
            // Called after the listener is added, so the toolbar icon matches the drawer's current
            // open or closed state.
            toggle.syncState();
        }

        // Runs before the click listener is attached, because this call is what assigns
        // menuListView.
        selectNavMenuView(event);

        if (menuListView != null){
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the current screen's item only closes the drawer.
                    if (NavigationActivity.this.leftMenuPosition != position) {
                        // position indexes the adapter's filtered list, so it matches an enum
                        // constant only through getItem and not through its ordinal.
                        NavigationDrawerMenu navigationDrawerMenu = (NavigationDrawerMenu) menuListView.getAdapter().getItem(position);

                        if (navigationDrawerMenu.equals(NavigationDrawerMenu.TWITTER)) {
                            Event event = getEvent();

                            if (event != null && event.getTwitterTag() != null && !event.getTwitterTag().isEmpty()) {
                                openTwitterAppWithTag(event.getTwitterTag());
                                AnalyticsLogUtil.logTwitterEvent(event.getId(), event.getName());
                            }

                            // Twitter opens outside this screen, so the check mark is put back on
                            // this screen's own item.
                            setNavMenuItemChecked();
                        } else {
                            startActivityByMenuItem(navigationDrawerMenu, position);
                        }
                    }

                    // Runs for every click, including taps on the current item.
                    if (drawer != null){
                        drawer.closeDrawer(GravityCompat.START);
                    }
                }

            });
        }
    }

    public void openTwitterAppWithTag(String twitterTag){
        // Every '#' is removed, so "#Conf" becomes "Conf" before it is URL-encoded into the
        // hashtag path.
        twitterTag = twitterTag.replace("#","");
        String url = String.format("https://twitter.com/hashtag/%s?src=tweets", HttpUtil.urlEncode(twitterTag));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        //Retrieve all activities that can match the given intent
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);

        //Prefer the Twitter app if it is installed
        for (ResolveInfo resolveInfo : resInfo) {
            // Any resolving package whose name starts with com.twitter pins the intent to that
            // app; if several match, the last one wins. If none match, the intent stays implicit
            // and the system picks a handler such as a browser.
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(resolveInfo.activityInfo.packageName);
            }
        }

        startActivity(intent);
    }

    /**
     * Reads the subscribed event id from preferences and loads that document. The header is filled
     * only when the document exists, is not deleted and has properties. Otherwise a multi-event
     * app shows the deleted-event dialog, while a single-event app keeps the header as the layout
     * defines it.
     */
    private void initNavHeader(DrawerLayout drawer) {
        String eventID = PreferencesUtil.getCurrentSubscribedEventID(this);
        Document doc = ApplicationHelper.getDatabaseHelper().getDatabase().getExistingDocument(eventID);
        drawerHolder = new DrawerHolder();
        drawerHolder.eventImageView = (ImageView) drawer.findViewById(R.id.eventImageView);
        drawerHolder.titleTextView = (TextView) drawer.findViewById(R.id.navTitleTextView);

        if (doc != null && !doc.isDeleted() && doc.getProperties() != null && !doc.getProperties().isEmpty()){
            Event event = new Event(doc);
            setNavHeader(event);
        }
        else {

            if (!ApplicationHelper.isSingleEventApp()) {
                showEventDeletedDialog(eventID);
            }

        }
    }


    /**
     * Does nothing while drawerHolder is null. That is the case when there is no drawer, for
     * example when updateNavigationView calls this on a layout without one.
     */
    private void setNavHeader(Event event){
        if (drawerHolder != null) {
            drawerHolder.titleTextView.setText(event.getName());

            String imageId = event.getImageId();

            //Load event image
            ImageUtil imageUtil = ImageUtil.getInstance(getApplicationContext());
            // The stub drawable is passed for both drawable arguments while the image is loaded by
            // id.
            imageUtil.getImage(imageId, drawerHolder.eventImageView, R.drawable.ic_stub, R.drawable.ic_stub);

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView!=null){
                // Asks the navigation view to redraw after the header has changed.
                navigationView.invalidate();
            }

        }
    }

    private boolean isScreenHeightSmall() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float heightDp = metrics.heightPixels / metrics.density;
        return heightDp < MIN_SCREEN_HEIGHT_FOR_GRID_MENU_DISPLAYING;
    }

    /**
     * If the layout has no menuContainer, menuListView and navigationMenuAdapter stay null. The
     * click listener, setNavMenuItemChecked and updateNavigationView then do nothing. The menu is
     * inflated without attaching it and is added to the container explicitly.
     */
    private void selectNavMenuView(Event event) {
        ViewGroup menuItemsContainer = (ViewGroup) findViewById(R.id.menuContainer);
        if (menuItemsContainer != null){
            List<NavigationDrawerMenu> menuList = getActiveMenuItems(event);
            if (isScreenHeightSmall()) {
                menuListView =  (ListView)LayoutInflater.from(this).inflate(R.layout.nav_drawer_list_menu, menuItemsContainer, false);
                navigationMenuAdapter = new NavigationMenuListAdapter(this, menuList);
            } else {
                menuListView  = (GridView)LayoutInflater.from(this).inflate(R.layout.nav_drawer_grid_menu, menuItemsContainer, false);
                navigationMenuAdapter = new NavigationMenuGridAdapter(this, menuList);
            }
            menuListView.setAdapter(navigationMenuAdapter);
            menuItemsContainer.addView(menuListView);
        }
    }

    @Override
    public void syncStopped() {
        super.syncStopped();
        // A finished sync may change the event's related objects, so the menu and header are
        // rebuilt.
        updateNavigationView();
    }

    public void updateNavigationView() {
        Event event = getEvent();
        // Returns when there is no event or no menu was built, because there is nothing to
        // refresh.
        if (event == null || navigationMenuAdapter == null) return;

        List<NavigationDrawerMenu> list = getActiveMenuItems(event);
        // Replaces the adapter's items in place, so the existing view and click listener are kept.
        navigationMenuAdapter.setList(list);
        setNavHeader(event);
    }

    /**
     * Walks the enum in declaration order and keeps the items the event has content for. Example:
     * a multi-event app whose event has talks and speakers but no map or hashtag gets SCHEDULE,
     * AGENDA, TALKS and SPEAKERS, plus any constants the switch does not list. A null event or
     * null related objects gives SCHEDULE alone.
     */
    private List<NavigationDrawerMenu> getActiveMenuItems(Event event) {
        List<NavigationDrawerMenu> listMenuItems = new ArrayList<>();


        RelatedObjects relatedObjects = null;
        if (event != null) {
            relatedObjects = event.getRelatedObjects();
        }

        if (relatedObjects == null) {
            // if relatedObjects not initialized, leave only the schedule menu item enabled.
            listMenuItems.add(NavigationDrawerMenu.SCHEDULE);
        } else {
            for (int  i = 0; i < NavigationDrawerMenu.values().length; i++) {
                NavigationDrawerMenu menuItem = NavigationDrawerMenu.values()[i];

                switch (menuItem) {
                    case SCHEDULE:
                        // single event app always shows the schedule,
                        // multi-event app shows it only when the related objects contain talks

                    if (ApplicationHelper.isSingleEventApp() || relatedObjects.isTalk()) {
                        listMenuItems.add(menuItem);
                    }
                    break;
                    case AGENDA:
                        if (relatedObjects.isTalk()) {
                            listMenuItems.add(menuItem);
                        }
                        break;
                    case TALKS:
                        if (relatedObjects.isTalk()) {
                            listMenuItems.add(menuItem);
                        }
                        break;
                    case SPEAKERS:
                        if (relatedObjects.isSpeaker()) {
                            listMenuItems.add(menuItem);
                        }
                        break;

                    case SPONSORS:
                        if (relatedObjects.isSponsor()) {
                            listMenuItems.add(menuItem);
                        }
                        break;
                    case EXHIBITORS:
                        if (relatedObjects.isExhibitor()) {
                            listMenuItems.add(menuItem);
                        }
                        break;
                    case MAP:
                       // event is non-null here, because relatedObjects can only be non-null when
                       // event was.
                       if (event.getMap() != null && event.getMap().isMapScreenAvailable()) {
                            listMenuItems.add(menuItem);
                       }
                        break;
                    case TWITTER:
                        if (event.getTwitterTag() !=null && !event.getTwitterTag().isEmpty()) {
                            listMenuItems.add(menuItem);
                        }
                        break;
                    case NEWS:
                        if (relatedObjects.isNewsFeed()) {
                            listMenuItems.add(menuItem);
                        }
                        break;
                    // Constants without their own case are always shown.
                    default:
                        listMenuItems.add(menuItem);
                        break;
                }
            }
        }

        return listMenuItems;
    }


    /**
     * Does nothing when setupNavigationView found no menu container, because menuListView stays
     * null.
     */
    public void setNavMenuItemChecked(){
        if (menuListView != null) {
            menuListView.setItemChecked(leftMenuPosition, true);
        }
    }

    /**
     * The fragment class and the clicked position go in as extras under this class's keys. The
     * launch goes through the public doStartActivity.
     */
    public void startActivityByMenuItem(NavigationDrawerMenu navigationDrawerMenu, int position){
        Intent intent = new Intent(this, navigationDrawerMenu.getActivityClass());

        intent.putExtra(FRAGMENT_CLASS_EXTRA_KEY, navigationDrawerMenu.getFragmentClass());
        intent.putExtra(LEFT_MENU_POSITION_EXTRA_KEY, position);

        doStartActivity(intent);
    }

    private boolean isCurrentEventDeleted(){
        String eventId = PreferencesUtil.getCurrentSubscribedEventID(this);
        return EventManager.getInstance(this).isEventDeleted(eventId);
    }

    @Override
    public void onBackPressed() {
        // Looks the drawer up again instead of using the field, and falls back to the default back
        // behaviour when the drawer is missing or closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        // Re-marks this screen's item whenever the activity starts again, for example on returning
        // from a screen opened through the menu.
        setNavMenuItemChecked();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Closes an open drawer on stop, so the screen comes back with the drawer shut.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        super.onStop();
    }

    public void doStartActivity(Intent intent){
        startActivity(intent);
    }
}
