/*
 * Lists news items by filling the hooks of BaseListFragment for News: the layout and list view,
 * the title, the adapter, how query rows become News objects, which data manager supplies them,
 * the search text and the analytics category. initFragment hands the ListView and saved state to
 * the base class. showDetailsFragment puts the given item into a NewsDetailFragment that replaces
 * the contents of detail_container.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.NewsAdapter;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.NewsManager;
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

import java.util.List;

public class NewsListFragment extends BaseListFragment<News> {
    public static final String TAG = NewsListFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.news_list_view);
        // Hands the list view and saved state to the base class, which drives the list through the
        // hooks below.
        initFragment(listView, savedInstanceState);

        return rootView;
    }

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_news);
    }

    @Override
    protected BaseListAdapter<News> initializeAdapter() {
        return new NewsAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(News item) {
        Bundle arguments = new Bundle();
        // The item goes under NewsDetailFragment.ARG_NEWS, the key that fragment reads in
        // onCreate.
        arguments.putSerializable(NewsDetailFragment.ARG_NEWS, item);

        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(arguments);

        // Replacing the contents of detail_container keeps a single detail fragment there, tagged
        // with NewsDetailFragment.TAG.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, fragment, NewsDetailFragment.TAG)
                .commit();
    }

    @Override
    protected List<News> getItemsByRows(QueryEnumerator rows) {
        // Turning query rows into News objects is left to NewsManager, the same singleton that
        // getLiveDataManager returns.
        return NewsManager.getInstance(activity).getNewsByRow(rows);
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return NewsManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(News item) {
        // The title is the only text offered for search.
        return item.getTitle();
    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.NEWS.list_action;
    }
}
