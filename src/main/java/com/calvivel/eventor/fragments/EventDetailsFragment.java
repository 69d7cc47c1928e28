/*
 * Shows one event's title, address, dates, description and image, with a floating button to
 * subscribe to or unsubscribe from it. The event comes from the arguments on first creation and
 * from saved state afterwards, along with flags recording a pending subscribe or unsubscribe tap.
 * A tap updates the button at once, and EventManager is asked to change the subscription once the
 * snackbar is shown. The resulting profile change arrives in onProfileUpdated, which is registered
 * between onStart and onStop. That method either navigates to MainActivity or re-enables the
 * button.
 */
package com.calvivel.eventor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AboutActivity;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.activities.MainActivity;
import com.calvivel.eventor.activities.MapsActivity;
import com.calvivel.eventor.managers.data.EventManager;
import com.calvivel.eventor.managers.data.ProfileChangesListener;
import com.calvivel.eventor.managers.data.ProfileManager;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.model.Profile;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.LogUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

import java.util.Date;

public class EventDetailsFragment extends Fragment implements ProfileChangesListener {
    public static final String TAG = EventDetailsFragment.class.getSimpleName();

    public static final String EVENT_PARAM = "EventDetailsFragment.event";
    public static final String SAVED_DISPLAYING_EVENT = "EventDetailsFragment.displaying_event";
    public static final String EVENT_SUBSCRIBED_ACTION = "EventDetailsFragment.is_event_subscribed_action";
    public static final String EVENT_UNSUBSCRIBED_ACTION = "EventDetailsFragment.is_event_unsubscribed_action";

    /**
     * Set by a tap and kept across recreation. onProfileUpdated reads these flags to decide
     * whether to navigate, and clears them only when it navigates.
     */
    private boolean eventSubscribedAction = false;
    private boolean eventUnsubscribedAction = false;

    Event event;

    private Profile profile;
    private Map map;

    private FloatingActionButton subscribeButton;
    private TextView titleView;
    private TextView addressView;
    private TextView datesView;
    private ImageView logoView;
    private TextView descriptionTextView;

    private ImageUtil imageUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - onCreate");

        imageUtil = ImageUtil.getInstance(getContext().getApplicationContext());

        // Saved state takes priority over the arguments, so a recreated fragment keeps its event
        // and any pending flags. An event must be set by the end of this method, because the
        // analytics call and onCreateView read it.
        if(savedInstanceState != null){
            event = (Event) savedInstanceState.getSerializable(SAVED_DISPLAYING_EVENT);
            eventSubscribedAction = savedInstanceState.getBoolean(EVENT_SUBSCRIBED_ACTION, false);
            eventUnsubscribedAction = savedInstanceState.getBoolean(EVENT_UNSUBSCRIBED_ACTION, false);
        } else {
            if (getArguments() != null) {
                event = (Event) getArguments().getSerializable(EVENT_PARAM);
            }
        }

        AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.EVENT.item_action, event.getId(), event.getName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_event_details, container, false);

        // The profile is read when the view is built; its subscribed event ids decide the button's
        // starting state.
        profile = ProfileManager.getInstance(getActivity().getApplication()).getProfile(true);
        map = event.getMap();

        updateContent(rootView);

        return rootView;
    }

    private void updateContent(View rootView) {
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - updateContent");

        titleView = (TextView) rootView.findViewById(R.id.titleTextView);
        addressView = (TextView) rootView.findViewById(R.id.addressTextView);
        datesView = (TextView) rootView.findViewById(R.id.datesTextView);
        descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
        logoView = (ImageView) rootView.findViewById(R.id.eventImageView);
        subscribeButton = (FloatingActionButton) rootView.findViewById(R.id.subscribeActionButton);

        // The address is coloured as a link only when tapping it can open a location, meaning the
        // map has coordinates or a plan image.
        if (isMapAvailable()) {
            addressView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_blue));
        }

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationView();
            }
        });

        titleView.setText(event.getName());

        // The address and dates views are made visible only when their data is present; otherwise
        // they keep the visibility set by the layout.
        if(event.getAddress() != null) {
            addressView.setText(event.getAddress());
            addressView.setVisibility(View.VISIBLE);
        }

        Date startDate = event.getStartDate();
        Date endDate = event.getEndDate();

        // The description is parsed as HTML, and TouchLinkUtil makes the links in it tappable.
        descriptionTextView.setText(Html.fromHtml(event.getDescription()));
        TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity());

        if (startDate != null && endDate != null) {
            datesView.setVisibility(View.VISIBLE);
            datesView.setText(FormatterUtil.formatDateRange(getContext(), startDate, endDate));
        }

        String imageId  = event.getImageId();
        // Loads the event image into the logo view, passing ic_stub for both drawable arguments.
        imageUtil.getImage(imageId, logoView, R.drawable.ic_stub, R.drawable.ic_stub);

        // The activated state comes from the profile, while enabled is the negation of
        // eventSubscribedAction. For example, a subscribe tap still pending across recreation
        // leaves the button disabled.
        setSubscribedBtnStatus(profile.getSubscribedEvents().contains(event.getId()), !eventSubscribedAction);

        subscribeButton.setBackgroundTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.green)));
        subscribeButton.setRippleColor(getActivity().getResources().getColor(R.color.light_yellow));

        subscribeButton = (FloatingActionButton) rootView.findViewById(R.id.subscribeActionButton);

        // In single-event builds the button is hidden and gets no click handler.
        if (ApplicationHelper.isSingleEventApp()) {
            subscribeButton.setVisibility(View.GONE);
        } else {
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A deleted event cannot be toggled; the activity shows the deletion dialog
                    // instead.
                    if (EventManager.getInstance(getActivity()).isEventDeleted(event.getId())) {
                        ((BaseActivity) getActivity()).showEventDeletedDialog(event.getId());
                    } else {
                        // The new state is the opposite of the activated flag. For example,
                        // tapping an activated button gives false, so the event is unsubscribed.
                        // The button stays disabled until onProfileUpdated re-enables it or
                        // navigates away.
                        boolean subscribed = !subscribeButton.isActivated();

                        setSubscribedBtnStatus(subscribed, false);

                        if (subscribed) {
                            subscribeEvent(view);
                        } else {
                            unSubscribeEvent(view);
                        }
                    }
                }
            });
        }

        // Adds the height of the synchronisation progress to the button's bottom margin.
        setBottomMarginForSubscribeButton(((BaseActivity) getActivity()).getHeightOfSynchronisationProgress());
    }

    /**
     * Sets the flag that makes onProfileUpdated navigate to MainActivity. The subscription is
     * requested only in the snackbar's onShown callback.
     */
    public void subscribeEvent(View view) {
        AnalyticsLogUtil.logSubscribeEvent(event.getId(), event.getName());
        eventSubscribedAction = true;

        subscribeButton.setEnabled(false);

        Snackbar snackbar = Snackbar
                .make(view, R.string.subscribed_text, Snackbar.LENGTH_SHORT)
                .setAction("Action", null);

        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                EventManager.getInstance(getActivity().getApplication()).subscribeEvent(event.getId());
            }
        });

        snackbar.show();
    }

    /**
     * Follows the same flow as subscribeEvent. The extra disable here is applied only when the
     * host is AboutActivity.
     */
    public void unSubscribeEvent(View view) {
        AnalyticsLogUtil.logUnSubscribeEvent(event.getId(), event.getName());
        eventUnsubscribedAction = true;

        Activity activity = getActivity();
        if (activity != null) {

            if (activity instanceof AboutActivity) {
                subscribeButton.setEnabled(false);
            }
        }

        Snackbar snackbar = Snackbar
                .make(view, R.string.unsubscribed_text, Snackbar.LENGTH_SHORT)
                .setAction("Action", null);

        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar sb) {
                EventManager.getInstance(getActivity().getApplication()).unsubscribeEvent(event.getId());
            }
        });

        snackbar.show();
    }

    /**
     * Does nothing without a usable map. In AllEventsActivity the location replaces the detail
     * pane; elsewhere MapsActivity is started with no extras.
     */
    public void openLocationView() {
        if (isMapAvailable()) {
            if (getActivity() instanceof AllEventsActivity) {
                showLocationFragment(event);
            } else {
                Intent intent = new Intent(getActivity(), MapsActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Ignored while subscribeButton is null, which is the case before onCreateView. For example, a
     * 16px default margin and 48px of progress give a 64px bottom margin.
     */
    public void setBottomMarginForSubscribeButton(int bottomMargin) {
        if (subscribeButton != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) subscribeButton.getLayoutParams();
            int defaultMargin = (int) getResources().getDimension(R.dimen.action_button_margin);

            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, defaultMargin + bottomMargin);
            subscribeButton.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onStart() {
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - onStart");
        super.onStart();
        Activity activity = getActivity();

        // On the all-events screen this also sets the detail pane title.
        if (activity instanceof AllEventsActivity) {
            ((AllEventsActivity) getActivity()).setDetailTitle(getActivity().getString(R.string.label_activity_event));
        }

        // Paired with the removal in onStop, so profile updates reach the fragment only while it
        // is started.
        ProfileManager.getInstance(getActivity().getApplicationContext()).registerProfileListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ProfileManager.getInstance(getActivity().getApplicationContext()).removeProfileListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_DISPLAYING_EVENT, event);
        outState.putSerializable(EVENT_SUBSCRIBED_ACTION, eventSubscribedAction);
        outState.putSerializable(EVENT_UNSUBSCRIBED_ACTION, eventUnsubscribedAction);
    }

    /**
     * A map is usable when it has coordinates or a plan image id.
     */
    private boolean isMapAvailable() {
        return map != null && (map.isCoordinatesAvailable() || map.getPlanImageId() != null);
    }

    /**
     * The click handler reads the activated state as the current subscription. The subscribed icon
     * is a delete icon under AboutActivity and an unsubscribe icon elsewhere.
     */
    private void setSubscribedBtnStatus(boolean subscribed, boolean btnEnabled) {
        subscribeButton.setActivated(subscribed);
        subscribeButton.setEnabled(btnEnabled);

        if (subscribed) {
            subscribeButton.setImageResource(getActivity() instanceof AboutActivity ? R.drawable.ic_delete_white_24dp : R.drawable.ic_unsubscribe_white_24dp);
        } else {
            subscribeButton.setImageResource(R.drawable.ic_subscribe_white_24dp);
        }
    }

    /**
     * Replaces the detail container with a LocationFragment for this event. Because the
     * transaction is added to the back stack, Back returns to these details.
     */
    private void showLocationFragment(Event event) {
        LogUtil.logDebug(TAG, getActivity().getClass().getSimpleName() + " - showLocationFragment");
        Bundle args = new Bundle();
        args.putSerializable(LocationFragment.EVENT_EXTRA_KEY, event);


        LocationFragment locationFragment = new LocationFragment();
        locationFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.detail_container, locationFragment, LocationFragment.TAG);
        fragmentTransaction.addToBackStack(LocationFragment.TAG);
        fragmentTransaction.commit();
    }

    /**
     * Called for each profile change while the fragment is started, and ignored once it is
     * detached from the activity. After a subscribe tap it opens MainActivity with the event under
     * the extra "MainActivity.subscribed_event". After an unsubscribe tap in AboutActivity it
     * opens MainActivity with FLAG_ACTIVITY_NEW_TASK.
     */
    @Override
    public void onProfileUpdated(Profile profile) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);

            if (eventSubscribedAction) {
                intent.putExtra("MainActivity.subscribed_event", event);

            } else if (activity instanceof AboutActivity && eventUnsubscribedAction) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } else {
                // Without navigation the screen stays, so the button disabled by the tap is
                // enabled again.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        subscribeButton.setEnabled(true);
                    }
                });
                return;
            }

            // Each action navigates once; later profile updates, such as from a sync, do not.
            eventSubscribedAction = false;
            eventUnsubscribedAction = false;
            startActivity(intent);
        }
    }
}
