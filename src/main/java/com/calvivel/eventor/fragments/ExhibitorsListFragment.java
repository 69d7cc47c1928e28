/*
 * Supplies the exhibitor-specific parts of BaseListFragment: turning Couchbase query rows into
 * exhibitors, the adapter, the title, the search key (name), the analytics category and opening
 * ExhibitorDetailFragment in the detail container. groupBySections turns a flat list into an
 * alphabetical list with a separator row before each first-letter section. It marks real rows as
 * ITEM and synthesises SEPARATOR copies carrying the section title.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;

import com.couchbase.lite.QueryEnumerator;
import com.calvivel.eventor.R;
import com.calvivel.eventor.adapters.BaseListAdapter;
import com.calvivel.eventor.adapters.ExhibitorsAdapter;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.managers.data.ExhibitorManager;
import com.calvivel.eventor.managers.data.LiveDataManager;
import com.calvivel.eventor.model.Exhibitor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExhibitorsListFragment extends BaseListFragment<Exhibitor> implements Sections<Exhibitor> {
    public static final String TAG = ExhibitorsListFragment.class.getSimpleName();

    @Override
    protected String getActivityTitle() {
        return activity.getString(R.string.label_activity_exhibitors);
    }

    @Override
    protected BaseListAdapter<Exhibitor> initializeAdapter() {
        return new ExhibitorsAdapter(activity);
    }

    @Override
    protected void showDetailsFragment(Exhibitor selectedExhibitor) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ExhibitorDetailFragment.ARG_EXHIBITOR, selectedExhibitor);
        ExhibitorDetailFragment fragment = new ExhibitorDetailFragment();
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.detail_container, fragment, ExhibitorDetailFragment.TAG)
                .commit();
    }

    @Override
    protected List<Exhibitor> getItemsByRows(QueryEnumerator rows) {
        return ExhibitorManager.getInstance(activity).getExhibitorsByRow(rows);
    }

    @Override
    public List<Exhibitor> groupBySections(List<Exhibitor> exhibitors) {
        List<Exhibitor> sortedList = new ArrayList<>();

        Map<String, List<Exhibitor>> exhibitorsMap = generatedMapByName(exhibitors);

        for (String key : exhibitorsMap.keySet()) {
            List<Exhibitor> exhibitorsByName = exhibitorsMap.get(key);
            sortedList.addAll(exhibitorsByName);
        }

        return sortedList;
    }

    @Override
    protected LiveDataManager getLiveDataManager() {
        return ExhibitorManager.getInstance(activity);
    }

    @Override
    protected String getStringForSearch(Exhibitor exhibitor) {
        return exhibitor.getName();
    }

    @Override
    protected String getItemCategory() {
        return AnalyticsLogUtil.EventAction.EXHIBITOR.list_action;
    }

    private String generateSectionTitle(Exhibitor exhibitor){
        // A null or blank name gives "". Otherwise the title is the upper-cased first non-space
        // character.
        String name = exhibitor.getName() != null ? exhibitor.getName().trim() : "";
        return !name.isEmpty() ? Character.toString(name.charAt(0)).toUpperCase() : "";
    }

    private Map<String, List<Exhibitor>> generatedMapByName(List<Exhibitor> exhibitors) {
        // TreeMap orders section keys by natural String order, so "" (nameless exhibitors) comes
        // first and digits come before letters.
        Map<String, List<Exhibitor>> exhibitorsMap = new TreeMap<>();

        for (Exhibitor item : exhibitors) {

            String sectionTitle = generateSectionTitle(item);
            // The input objects are modified: every exhibitor is marked as a normal row.
            item.setItemType(ItemType.ITEM);

            if (exhibitorsMap.containsKey(sectionTitle)){
                exhibitorsMap.get(sectionTitle).add(item);

            } else {
                List<Exhibitor> sectionItems = new ArrayList<>();
                // A section's header is built from the first exhibitor that falls into it.
                sectionItems.add(createSectionHeader(item));
                sectionItems.add(item);
                exhibitorsMap.put(sectionTitle, sectionItems);
            }
        }
        return exhibitorsMap;
    }

    private Exhibitor createSectionHeader(Exhibitor exhibitor) {
        // The header copies that exhibitor's revision and properties under the id "separator" plus
        // its id, so it differs from the real row.
        Exhibitor separator = new Exhibitor("separator" + exhibitor.getId(),
                exhibitor.getCurrentRevisionId(), exhibitor.getProperties());

        separator.setItemType(ItemType.SEPARATOR);
        separator.setSectionTitle(generateSectionTitle(exhibitor));

        return separator;
    }
}
