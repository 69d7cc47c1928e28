/*
 * Feeds the shared list screen with speakers. SpeakerManager turns query rows into Speaker
 * objects, and groupBySections then reorders them into sections, each opened by a synthetic
 * separator Speaker whose section title is the upper-cased first character of the name. The
 * fragment also gives BaseListFragment the adapter, the live-data source, the name used for search
 * and the analytics category.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.SpeakersAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.managers.data.SpeakerManager;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.utils.AnalyticsLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A list fragment representing a list of Speakers, grouped into sections
 * by the first letter of the speaker name. Selecting an item shows it in a
 * {@link com.calvivel.eventor.fragments.SpeakerDetailFragment}.
 */
public class SpeakerListFragment extends BaseListFragment<Speaker> implements Sections<Speaker> {

    public static final String TAG = SpeakerListFragment.class.getSimpleName();

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_speakers);
    }

    @Override
    protected BaseListAdapter<Speaker> initializeAdapter() {
        return new SpeakersAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Speaker item) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(SpeakerDetailFragment.ARG_SPEAKER, item);
        SpeakerDetailFragment fragment = new SpeakerDetailFragment();
        fragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Animations are set, but the transaction is not added to the back stack, so a new
        // selection simply replaces the previous detail.
        fragmentTransaction.replace(R.id.detail_container, fragment, SpeakerDetailFragment.TAG)
            .commit();
    }

    @Override
    protected List<Speaker> getItemsByRows(QueryEnumerator rows) {
        return SpeakerManager.getInstance(activity).getSpeakersByRow(rows);
    }

    @Override
    public List<Speaker> groupBySections(List<Speaker> list) {
        // Example: names bob, Anna and ben give keys B, A and B, so the result is [A header, Anna,
        // B header, bob, ben]. Within a section the input order is kept, and across sections the
        // TreeMap's string order applies, so speakers with a null or blank name, keyed by "", come
        // first.
        List<Speaker> sortedList = new ArrayList<>();
        Map<String, List<Speaker>> speakersMap = generatedMapByName(list);

        for (String key : speakersMap.keySet()) {
            List<Speaker> speakersByName = speakersMap.get(key);
            sortedList.addAll(speakersByName);
        }

        return sortedList;
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return SpeakerManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Speaker item) {
        return item.getName();
    }

    @Override
    protected String getItemCategory(){
        return AnalyticsLogUtil.EventAction.SPEAKER.list_action;
    }

    /**
     * Upper-cased first non-blank character, e.g. " anna" gives "A"; a null name, or one that is
     * empty after trimming, gives "".
     */
    private String generateSectionTitle(Speaker speaker) {
        return speaker.getName() != null && !speaker.getName().trim().isEmpty() ? Character.toString(speaker.getName()
                .trim().charAt(0)).toUpperCase() : "";
    }

    private Map<String, List<Speaker>> generatedMapByName(List<Speaker> list) {
        Map<String, List<Speaker>> speakersMap = new TreeMap<>();

        for (Speaker speaker : list) {
            String title = generateSectionTitle(speaker);

            // Each input speaker is marked ITEM, in contrast to the SEPARATOR headers made below.
            speaker.setItemType(ItemType.ITEM);

            if (speakersMap.containsKey(title)) {
                speakersMap.get(title).add(speaker);
            } else {
                List<Speaker> speakers = new ArrayList<>();
                // The first speaker of a new section also supplies that section's header, which is
                // placed ahead of it.
                speakers.add(createSectionHeader(speaker));
                speakers.add(speaker);
                speakersMap.put(title, speakers);
            }
        }

        return speakersMap;
    }

    private Speaker createSectionHeader(Speaker speaker) {
        // The separator copies the speaker's revision and properties but gets the id prefixed with
        // "separator", so "s1" becomes "separators1" and stays distinct from the speaker's own id.
        Speaker separator = new Speaker("separator" + speaker.getId(), speaker.getCurrentRevisionId(), speaker.getProperties());
        separator.setItemType(ItemType.SEPARATOR);
        separator.setSectionTitle(generateSectionTitle(speaker));
        return separator;
    }
}
