/*
 * Lists talks built from query rows through TalkManager, with search by title and per-day section
 * headers. groupBySections turns the ordered list into rows: a separator talk before each run of
 * talks that share a day title, then the talks themselves. Picking a talk replaces the detail
 * container with TalkDetailsFragment.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.TalksAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;

import java.util.ArrayList;
import java.util.List;

public class TalksListFragment extends BaseListFragment<Talk> implements Sections<Talk> {
    public static final String TAG = TalksListFragment.class.getSimpleName();

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_talks);
    }

    @Override
    protected BaseListAdapter<Talk> initializeAdapter() {
        return new TalksAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Talk talk) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TalkDetailsFragment.ARG_TALK, talk);
        TalkDetailsFragment detailsFragment = new TalkDetailsFragment();
        detailsFragment.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Unlike the speaker navigation in TalkDetailsFragment, this replace is not added to the
        // back stack.
        transaction.replace(R.id.detail_container, detailsFragment, TalkDetailsFragment.TAG)
                .commit();
    }

    @Override
    protected List<Talk> getItemsByRows(QueryEnumerator rows) {
        return TalkManager.getInstance(activity).getNotSystemTalksByRow(rows);
    }

    @Override
    public List<Talk> groupBySections(List<Talk> list) {
        // Grouping depends on the input order: a separator is added only when the title differs
        // from the previous talk's. For days D1, D1, D2 the result is [sep, A, B, sep, C], but D1,
        // D2, D1 gives three separators.
        List<Talk> sortedList = new ArrayList<>();
        String sectionTitle = null;

        for (Talk talk : list) {
            // Insert a separator item whenever the day changes
            if (sectionTitle == null || !sectionTitle.equals(generateSectionTitle(talk))) {
                // The separator reuses the talk's revision and properties under a
                // "separator"-prefixed id, so it stays distinct from the real talk.
                Talk separator = new Talk("separator" + talk.getId(), talk.getCurrentRevisionId(), talk.getProperties());
                sectionTitle = generateSectionTitle(talk);
                separator.setItemType(ItemType.SEPARATOR);
                separator.setSectionTitle(generateSectionTitle(talk));
                sortedList.add(separator);
            }
            // The input talks themselves are marked as items, so the passed list is changed as
            // well as copied.
            talk.setItemType(ItemType.ITEM);
            sortedList.add(talk);
        }

        return sortedList;
    }

    private String generateSectionTitle(Talk talk) {
        // Talks without a start date share the empty title, so consecutive undated talks fall
        // under one separator.
        return (talk.getStartDate() != null) ? FormatterUtil.formatEventDay(getContext(), talk.getStartDate()) : "";
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return TalkManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Talk item) {
        return item.getTitle();
    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.TALK.list_action;
    }
}
