/*
 * Enumerates the app's navigation destinations. Each entry pairs a string id with the activity to
 * launch, a drawable and a string resource for its icon and title, and optionally a fragment
 * class. Entries that launch UniversalActivity carry a fragment class; entries with their own
 * activity carry null. findById maps a string id back to its entry.
 */
package com.calvivel.eventor.enums;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.MapsActivity;
import com.calvivel.eventor.activities.SchedulerActivity;
import com.calvivel.eventor.activities.UniversalActivity;
import com.calvivel.eventor.fragments.AgendaFragment;
import com.calvivel.eventor.fragments.ExhibitorsListFragment;
import com.calvivel.eventor.fragments.NewsListFragment;
import com.calvivel.eventor.fragments.SpeakerListFragment;
import com.calvivel.eventor.fragments.SponsorListFragment;
import com.calvivel.eventor.fragments.TalksListFragment;

public enum NavigationDrawerMenu {
    SCHEDULE("Scheduler", SchedulerActivity.class, R.drawable.ic_dashboard_schedule, R.string.button_dashboard_title_schedule, null),
    AGENDA("Agenda", UniversalActivity.class, R.drawable.ic_dashboard_agenda, R.string.button_dashboard_title_agenda, AgendaFragment.class),
    TALKS("Talks", UniversalActivity.class, R.drawable.ic_dashboard_talks, R.string.button_dashboard_title_talks, TalksListFragment.class),
    SPEAKERS("Speakers", UniversalActivity.class, R.drawable.ic_dashboard_speakers, R.string.button_dashboard_title_speakers, SpeakerListFragment.class),
    SPONSORS("Sponsors", UniversalActivity.class, R.drawable.ic_dashboard_sponsors, R.string.button_dashboard_title_sponsors, SponsorListFragment.class),
    EXHIBITORS("Exhibitors", UniversalActivity.class, R.drawable.ic_dashboard_exhibitors, R.string.button_dashboard_title_exhibitors, ExhibitorsListFragment.class),
    MAP("Map", MapsActivity.class, R.drawable.ic_dashboard_map, R.string.button_dashboard_title_map, null),
    TWITTER("Twitter", AllEventsActivity.class, R.drawable.ic_dashboard_twitter, R.string.button_dashboard_title_twitter, null),
    NEWS("News", UniversalActivity.class, R.drawable.ic_dashboard_news, R.string.button_dashboard_title_news, NewsListFragment.class),
    /**
     * Declaration order is the order of values() and the order findById checks ids in.
     */
    ABOUT("About", AboutActivity.class, R.drawable.ic_dashboard_about, R.string.button_dashboard_title_about, null);

    /**
     * Compared with String.equals in findById, so matching is exact and case-sensitive.
     */
    private String id;
    private Class<? extends Activity>  activityClass;
    private int imageResourceId;
    private int titleResourceId;
    /**
     * Null for SCHEDULE, MAP, TWITTER and ABOUT, which open their own activities; it is set for
     * every UniversalActivity entry.
     */
    private Class<? extends Fragment> fragmentClass;

    NavigationDrawerMenu(String id,  Class<? extends Activity>  activityClass, int imageResourceId, int titleResourceId,
                         Class<? extends Fragment> fragmentClass) {
        this.id = id;
        this.activityClass = activityClass;
        this.imageResourceId = imageResourceId;
        this.titleResourceId = titleResourceId;
        this.fragmentClass = fragmentClass;
    }

    public int getTitleResourceId() {
        return titleResourceId;
    }

    /**
     * Returns the field widened to Class<?>, so callers lose the Activity bound unless they cast.
     */
    public Class<?> getActivityClass() {
        return activityClass;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    /**
     * May return null for SCHEDULE, MAP, TWITTER and ABOUT, so anything that instantiates the
     * fragment must check first.
     */
    public Class<? extends Fragment> getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Instance method that only reads the constants, so it can be called on any entry with the
     * same result. Any id that matches no entry falls through to ABOUT instead of throwing.
     * Because the comparison is exact, "map" returns ABOUT, not MAP. A null id also returns ABOUT,
     * because SCHEDULE.id.equals(null) is false rather than an error.
     */
    public NavigationDrawerMenu findById(String id){
        return  SCHEDULE.id.equals(id) ? SCHEDULE :
                AGENDA.id.equals(id) ? AGENDA :
                        TALKS.id.equals(id) ? TALKS :
                                SPEAKERS.id.equals(id) ? SPEAKERS :
                                        SPONSORS.id.equals(id) ? SPONSORS :
                                                EXHIBITORS.id.equals(id) ? EXHIBITORS :
                                                        MAP.id.equals(id) ? MAP :
                                                                TWITTER.id.equals(id) ? TWITTER :
                                                                        NEWS.id.equals(id) ? NEWS :
                                                                                ABOUT;
    }

}
