/*
 * Shows a list fragment, whose class comes from the launching intent, alongside or instead of a
 * details area. It keeps the action bar title, the search item and the share item in step with
 * which container is visible. onCreate builds or recovers the list fragment and decides two-pane
 * mode from the inflated layout, and onStart then hides one container in single-pane mode.
 * Selection state, both titles and the search text are held in fields that survive recreation
 * through the saved-instance bundle. Every visibility change goes through setListFragmentVisible
 * and setDetailFragmentVisible, which also save or restore the search query and toggle the
 * empty-details message.
 */
package com.calvivel.eventor.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.fragments.BaseDetailsFragment;
import com.calvivel.eventor.fragments.BaseListFragment;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.AnalyticsLogUtil.EventAction;
import com.calvivel.eventor.utils.LogUtil;

/**
 * Universal Activity for list screens with details.
 * Can work in two mode depending on the attribute twoPane:
 * twoPane = true – when the layout contains the landscape container,
 * twoPane = false – for other cases.
 * <p/>
 * Two-pane mode:
 * list_container contains ListFragment,
 * detail_container contains DetailsFragment.
 * <p/>
 * Single-pane mode:
 * list_container/detail_container share one area on screen.
 * In one mode detail_container is hiding, in another list_container.
 * If item not selected ListFragment is showing.
 * At the moment when any item is selected ListFragment is hidden and replaced
 * by DetailsFragment.
 */

public class UniversalActivity extends NavigationActivity implements ListWithDetailsActivity {

    public static final String TAG = UniversalActivity.class.getSimpleName();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    public static String EXTRA_KEY_IS_ITEM_SELECTED = "UniversalActivity.is_item_selected";
    public static String EXTRA_KEY_DETAIL_TITLE = "UniversalActivity.detail_title";
    public static String EXTRA_KEY_MAIN_TITLE = "UniversalActivity.main_title";
    public static String EXTRA_KEY_SAVED_SEARCH_QUERY = "UniversalActivity.saved_search_query";

    private Fragment fragmentList;
    private View listContainer;
    private ViewGroup detailContainer;
    private boolean twoPane = false;
    /**
     * True while details for a chosen item are shown; reset to false whenever the detail container
     * is hidden.
     */
    private boolean isItemSelected = false;

    private String detailsTitle;
    private String mainTitle;
    /**
     * Text of the expanded search view, captured before the list is hidden or state is saved and
     * put back when the list reappears; set to "" when the user collapses search.
     */
    private String savedSearchQuery;

    private MenuItem searchMenuItem;
    private MenuItem shareMenuItem;

    private SearchView searchView;
    private Class<? extends Fragment> fragmentClass;
    private TextView emptyDetailsTextView;
    /**
     * Set just before search is collapsed programmatically so the collapse listener keeps
     * savedSearchQuery; the listener resets it to false.
     */
    private boolean isActiveSearch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal);

        int leftMenuPosition = getIntent().getIntExtra(LEFT_MENU_POSITION_EXTRA_KEY, 0);
        // Unchecked cast: the extra must name a Fragment subclass with an accessible no-argument
        // constructor, because createFragmentList instantiates it by reflection and isAgendaScreen
        // and the analytics lookups call methods on it.
        fragmentClass = (Class<? extends Fragment>) getIntent().getSerializableExtra(FRAGMENT_CLASS_EXTRA_KEY);

        super.setupNavigationView(leftMenuPosition);

        detailContainer = (ViewGroup) findViewById(R.id.detail_container);
        listContainer = findViewById(R.id.list_container);
        emptyDetailsTextView = (TextView) findViewById(R.id.emptyDetailTextView);

        // Two-pane mode depends only on whether the inflated layout variant contains
        // landscapeContainer.
        twoPane = findViewById(R.id.landscapeContainer) != null;

        if (twoPane && isAgendaScreen()) {
            setAgendaScreenDimension();
        }

        // On recreation the fragment manager has already restored the list fragment into
        // list_container, so it is looked up rather than instantiated anew.
        if (savedInstanceState != null) {
            isItemSelected = savedInstanceState.getBoolean(EXTRA_KEY_IS_ITEM_SELECTED);
            detailsTitle = savedInstanceState.getString(EXTRA_KEY_DETAIL_TITLE);
            mainTitle = savedInstanceState.getString(EXTRA_KEY_MAIN_TITLE);
            savedSearchQuery = savedInstanceState.getString(EXTRA_KEY_SAVED_SEARCH_QUERY);

            fragmentList = getSupportFragmentManager().findFragmentById(R.id.list_container);
        } else {
            createFragmentList();

            // If reflection failed, fragmentList stays null and the list container is left empty.
            if (fragmentList != null) {
                initListFragment(fragmentList);
            }
        }
    }

    private void setAgendaScreenDimension() {
        // Widths are 0 so the LinearLayout splits the row by weight alone; for example, weights 2
        // for details and 1 for the list give details two thirds of the width.
        int agendaDetailWeight = getResources().getInteger(R.integer.universal_activity_agenda_detail_weight);
        int agendaListWeight = getResources().getInteger(R.integer.universal_activity_agenda_list_weight);

        LinearLayout.LayoutParams layoutParamsDetail = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, agendaDetailWeight);
        LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, agendaListWeight);

        // This container may be absent from a layout, in which case only the list weight is
        // applied.
        ViewGroup globalDetailContainer = (ViewGroup) findViewById(R.id.detail_global_container);

        if (globalDetailContainer != null) {
            globalDetailContainer.setLayoutParams(layoutParamsDetail);
        }

        listContainer.setLayoutParams(layoutParamsList);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Single-pane mode reapplies visibility from isItemSelected on every start: a selection
        // hides the list, otherwise hiding details also removes any detail fragment.
        if (!twoPane) {
            if (isItemSelected()) {
                setListFragmentVisible(false);
            } else {
                setDetailFragmentVisible(false);
            }
        }
        setActivityTitle();
    }


    @Override
    public void onBackPressed() {
        // In single-pane mode, with the list hidden and an empty back stack, Back returns to the
        // list instead of leaving. The details are removed, the list is shown and the list's
        // selection is cleared; any other case gets the default behaviour.
        if (!twoPane &&
                getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                listContainer != null &&
                !isFragmentListVisible()) {
            setDetailFragmentVisible(false);
            setListFragmentVisible(true);
            // Selection is cleared for either list type that supports it.
            if (fragmentList instanceof BaseListFragment) {
                ((BaseListFragment) fragmentList).cleanSelectedItem();
            }
            if (fragmentList instanceof AgendaFragment) {
                ((AgendaFragment) fragmentList).cleanSelectedItem();
            }
        } else {
            super.onBackPressed();
        }
    }

    private boolean isFragmentListVisible() {
        return listContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The details title wins only while the list container is hidden; otherwise the main title is
     * used. A null choice leaves the title unchanged, so a hidden list with detailsTitle null and
     * mainTitle "Events" still shows "Events".
     */
    private void setActivityTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isFragmentListVisible() && detailsTitle != null) {
                actionBar.setTitle(detailsTitle);
            } else if (mainTitle != null) {
                actionBar.setTitle(mainTitle);
            }
        }
    }


    /***
     * Set Title for the detail fragment.
     * Shown in the ActionBar while the list is hidden
     * on the one-pane mode.
     * @param title Detail title
     */
    public void setDetailTitle(String title) {
        this.detailsTitle = title;
        setActivityTitle();
    }

    public void setMainTitle(String title) {
        this.mainTitle = title;
        setActivityTitle();
    }

    /**
     * The detail container is shown even when false is passed; only a true value hides the list,
     * and only in single-pane mode.
     */
    public void setItemSelected(boolean isItemSelected) {
        this.isItemSelected = isItemSelected;
        setDetailFragmentVisible(true);

        if (!twoPane && isItemSelected) {
            setListFragmentVisible(false);
        }
    }

    public boolean isTwoPane() {
        return twoPane;
    }

    public boolean isItemSelected() {
        return isItemSelected;
    }


    private void setListFragmentVisible(boolean isVisible) {
        if (listContainer != null) {
            listContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            setActivityTitle();
        }

        // The query is saved before setSearchVisible collapses the search view, because a
        // collapsed view is no longer read by saveSearchQuery.
        if (!isVisible) {
            saveSearchQuery();
        }

        setSearchVisible(isVisible);
    }

    /**
     * Only a non-empty saved query is restored, and only after the menu has created the search
     * item and view; the item is expanded first so the text appears in the open field.
     */
    private void restoreSearchViewWithQuery() {
        if (savedSearchQuery != null && !savedSearchQuery.isEmpty() &&
                searchView != null && searchMenuItem != null) {
            searchMenuItem.expandActionView();
            searchView.setQuery(savedSearchQuery, false);
        }
    }

    private void closeSearchView() {
        if (searchMenuItem != null) {
            // Marks this collapse as programmatic so onMenuItemActionCollapse keeps
            // savedSearchQuery.
            isActiveSearch = true;
            searchMenuItem.collapseActionView();
        }
    }


    /**
     * Only an expanded view's text is captured; a collapsed one leaves the previous saved value in
     * place.
     */
    private void saveSearchQuery() {
        if (searchView != null && searchMenuItem != null
                && searchMenuItem.isActionViewExpanded()) {
            savedSearchQuery = searchView.getQuery().toString();
        }
    }

    private boolean isAgendaScreen() {
        return fragmentClass.equals(AgendaFragment.class);
    }

    private void setSearchVisible(boolean isVisible) {
        if (searchMenuItem != null) {

            // On the agenda screen search visibility is never changed here.
            if (isAgendaScreen()) return;

            searchMenuItem.setVisible(isVisible);
            if (isVisible) {
                restoreSearchViewWithQuery();
            } else {
                closeSearchView();
            }
        }
    }

    private void setShareIconVisible(boolean isVisible) {
        if (shareMenuItem != null) {
            shareMenuItem.setVisible(isVisible);
        }
    }

    private void setDetailFragmentVisible(boolean isVisible) {
        if (detailContainer != null) {

            // Hiding uses INVISIBLE rather than GONE, so the container keeps its layout space.
            detailContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

            setActivityTitle();

            // Hiding also removes the detail fragment and any leftover child views and clears the
            // selection flag.
            if (!isVisible) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);

                if (fragment != null) {
                    // The commit is scheduled, not immediate, so removeAllViews below clears the
                    // container's views right away.
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
                detailContainer.removeAllViews();
                isItemSelected = false;
            }
        }

        // These run even without a detail container: the empty message shows exactly when details
        // are hidden, and the share icon exactly when they are shown.
        setVisibleMessageForEmptyDetails(!isVisible);

        setShareIconVisible(isVisible);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_KEY_IS_ITEM_SELECTED, isItemSelected);
        outState.putString(EXTRA_KEY_DETAIL_TITLE, detailsTitle);
        outState.putString(EXTRA_KEY_MAIN_TITLE, mainTitle);

        // The query is refreshed only while search is open; otherwise the last saved value,
        // possibly "" after a user collapse, is stored.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            saveSearchQuery();
        }

        outState.putString(EXTRA_KEY_SAVED_SEARCH_QUERY, savedSearchQuery);
    }

    /**
     * Insert the list fragment into the list container
     *
     * @param fragment list fragment to show
     */
    private void initListFragment(Fragment fragment) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is tagged with its class's simple name.
        fragmentManager.beginTransaction().replace(R.id.list_container, fragment, fragmentClass.getSimpleName()).commit();
    }

    /**
     * On failure the error is only logged and fragmentList stays null, which later skips the
     * search wiring.
     */
    private void createFragmentList() {
        try {
            fragmentList = fragmentClass.newInstance();
        } catch (InstantiationException e) {
            LogUtil.logError(TAG, "initListFragment", e);
        } catch (IllegalAccessException e) {
            LogUtil.logError(TAG, "initListFragment", e);
        }
    }

    /**
     * Initialize SearchView
     */
    private void initSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Search wiring needs both the menu's search view and a list fragment; without a list
        // fragment no listeners are attached and the search item keeps its menu-inflated action
        // view.
        if (searchView != null && fragmentList != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // The display width is the maximum width, so the expanded search view can span the
            // screen.
            searchView.setMaxWidth(getDisplayWidth());

            // Both submit and every text change filter the list. Submit also hides the keyboard
            // and clears focus, which fires the focus listener below and logs the search.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    hideKeyboard();
                    searchView.clearFocus();
                    return true;
                }

                public boolean onQueryTextChange(String newText) {
                    return search(newText);
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String searchTerm = searchView.getQuery().toString().trim();
                    // Analytics is logged only when focus leaves with a non-blank trimmed term;
                    // the action comes from the fragment class's simple name.
                    if (!hasFocus && (!searchTerm.isEmpty())) {
                        String listAction = EventAction.findByFragmentClass(fragmentClass.getSimpleName()).list_action;
                        AnalyticsLogUtil.logSearchEvent(listAction, searchTerm);
                    }
                }
            });

            if (searchMenuItem != null) {
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // A user collapse, with the flag false, forgets the saved query so it is
                        // not restored later; a collapse from closeSearchView keeps it.
                        if (!isActiveSearch) {
                            savedSearchQuery = "";
                        }
                        isActiveSearch = false;
                        return true;
                    }
                });

                MenuItemCompat.setActionView(searchMenuItem, searchView);
            }
        }
    }

    /**
     * Search items in the list fragment by the given text
     *
     * @param searchText text to search for
     * @return result of the list fragment search, false if the list fragment does not support search
     */
    private boolean search(String searchText) {
        // Lists that are not BaseListFragment report false, so onQueryTextChange leaves the change
        // to the SearchView's default handling.
        boolean isSearchPerformed = false;
        if (fragmentList instanceof BaseListFragment) {
            isSearchPerformed = ((BaseListFragment) fragmentList).searchByText(searchText);
        }

        return isSearchPerformed;
    }

    /**
     * Return searchText
     *
     * @return trimmed search query, or null if there is none
     */
    public String getSearchText() {
        // A query that is empty or only whitespace yields null.
        if (searchView != null && !searchView.getQuery().toString().trim().isEmpty()) {
            return searchView.getQuery().toString().trim();
        }
        return null;
    }

    // ListWithDetailsActivity Interface

    @Override
    public void closeDetails() {
        // Unlike Back, this also pops every back stack entry, and it clears the selection only for
        // AgendaFragment.
        setDetailFragmentVisible(false);
        setListFragmentVisible(true);
        detailContainer.removeAllViews();
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (fragmentList instanceof AgendaFragment) {
            ((AgendaFragment)fragmentList).cleanSelectedItem();
        }
    }

    /**
     * Shows or hides the message displayed while no details are shown
     *
     * @param isVisible whether the message is visible
     */
    private void setVisibleMessageForEmptyDetails(boolean isVisible) {
        if (emptyDetailsTextView != null) {
            emptyDetailsTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the share title of the shown details fragment
     *
     * @return share title, or null if no details fragment is shown
     */
    private String getShareIntentTitle() {
        // The share title is read from whatever fragment currently occupies detail_container.
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.detail_container);

        if (detailFragment instanceof BaseDetailsFragment) {
            return ((BaseDetailsFragment) detailFragment).getShareTitle();
        }
        return null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The menu may not contain a search item, in which case the search view and its listeners
        // are left unset.
        searchMenuItem = menu.findItem(R.id.action_search);

        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
            initSearchView();

            // Search is shown always in two-pane mode, and in single-pane mode only when no item
            // is selected.
            setSearchVisible(twoPane || !isItemSelected);
        }

        shareMenuItem = menu.findItem(R.id.action_share);
        // Share visibility mirrors the detail container, so it is hidden when the details are
        // INVISIBLE.
        setShareIconVisible(detailContainer.getVisibility() == View.VISIBLE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // The search item is consumed here; its expansion is handled by the action view.
            return true;
        } else if (id == R.id.action_share ) {
            // A BaseDetailsFragment in the detail container supplies a title for the share intent;
            // otherwise the overload without a title is used.
            String title = getShareIntentTitle();
            Intent shareIntent;

            if (title != null) {
                shareIntent = getShareIntent(title);
            } else {
                shareIntent = getShareIntent();
            }

            // A null intent falls through to the superclass handling without logging a share
            // event.
            if (shareIntent != null) {
                String itemAction = EventAction.findByFragmentClass(fragmentClass.getSimpleName()).item_action;
                AnalyticsLogUtil.logShareEvent(itemAction);

                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.text_share_with)));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
