/*
 * Feeds the shared list screen with sponsors. SponsorManager turns query rows into Sponsor
 * objects, and groupBySections regroups them by their Group, placing a synthetic separator Sponsor
 * titled with the group title before each group's members. The fragment also supplies
 * BaseListFragment with the adapter, the live-data source, the search text and the analytics
 * category, and it opens SponsorDetailFragment for a selected item.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.SponsorsAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.SponsorManager;
import com.calvivel.eventor.model.Group;
import com.calvivel.eventor.model.Sponsor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list fragment representing a list of Sponsors, grouped into sections
 * by sponsor group. Selecting an item shows it in a
 * {@link com.calvivel.eventor.fragments.SponsorDetailFragment}.
 */
public class SponsorListFragment extends BaseListFragment<Sponsor> implements Sections<Sponsor> {

    public static final String TAG = SponsorListFragment.class.getSimpleName();

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_sponsors);
    }

    @Override
    protected BaseListAdapter<Sponsor> initializeAdapter() {
        return new SponsorsAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Sponsor item) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(SponsorDetailFragment.ARG_SPONSOR, item);
        SponsorDetailFragment fragment = new SponsorDetailFragment();
        fragment.setArguments(arguments);
        // Replaced without custom animations and without a back-stack entry, unlike the speaker
        // screens.
        activity.getSupportFragmentManager().beginTransaction()
            .replace(R.id.detail_container, fragment, SponsorDetailFragment.TAG)
            .commit();
    }

    @Override
    protected List<Sponsor> getItemsByRows(QueryEnumerator rows) {
        return SponsorManager.getInstance(activity).getSponsorsByRow(rows);
    }

    @Override
    public List<Sponsor> groupBySections(List<Sponsor> list) {
        // Sections follow the TreeMap order of the Group keys, and members keep their input order.
        // Example: sponsors X (gold), Y (silver) and Z (gold), with gold ordered first, give [gold
        // header, X, Z, silver header, Y].
        List<Sponsor> sortedList = new ArrayList<>();
        Map<Group, List<Sponsor>> sponsorMap = generatedMapByGroup(list);

        for (Group key : sponsorMap.keySet()) {
            List<Sponsor> sponsorsByGroup = sponsorMap.get(key);
            sortedList.addAll(sponsorsByGroup);
        }

        return sortedList;
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return SponsorManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Sponsor item) {
        return item.getName();
    }

    @Override
    protected String getItemCategory(){
        return AnalyticsLogUtil.EventAction.SPONSOR.list_action;
    }

    private Map<Group, List<Sponsor>> generatedMapByGroup(List<Sponsor> list) {
        // Without a comparator the TreeMap relies on Group's natural ordering for both sorting and
        // key equality, so groups that compare as equal share one section.
        Map<Group, List<Sponsor>> sponsorsMap = new TreeMap<>();

        for (Sponsor sponsor : list) {
            Group group = sponsor.getGroup();

            // Each input sponsor is marked ITEM, in contrast to the SEPARATOR headers made below.
            sponsor.setItemType(ItemType.ITEM);

            if (sponsorsMap.containsKey(group)) {
                sponsorsMap.get(group).add(sponsor);
            } else {
                List<Sponsor> sponsors = new ArrayList<>();
                // The first sponsor seen in a group creates the header, so the section title is
                // that sponsor's group title.
                sponsors.add(createSectionHeader(sponsor));
                sponsors.add(sponsor);
                sponsorsMap.put(group, sponsors);
            }
        }

        return sponsorsMap;
    }

    private Sponsor createSectionHeader(Sponsor sponsor) {
        // Same id scheme as for speakers: the sponsor id is prefixed with "separator", and the
        // revision and properties are copied.
        Sponsor separator = new Sponsor("separator" + sponsor.getId(), sponsor.getCurrentRevisionId(), sponsor.getProperties());
        separator.setItemType(ItemType.SEPARATOR);
        separator.setSectionTitle(sponsor.getGroupTitle());
        return separator;
    }
}
