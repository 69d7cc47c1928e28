/*
 * Shows where an event takes place, switching one container between a Google map and a plan image
 * of the venue. onCreate takes the event's Map from the saved state, or else from the Event in the
 * arguments. onCreateView then picks which child fragment to show, restores the two toggle buttons
 * after rotation, and wires them so a click activates one button and deactivates the other.
 * Choosing the map puts a SupportMapFragment in the container; its onMapReady callback stores the
 * GoogleMap, reveals the map-type spinner and places a marker. Choosing the plan puts a
 * PlanFragment there and hides the spinner.
 */
package com.calvivel.eventor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.AllEventsActivity;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.model.Map;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.LogUtil;

public class LocationFragment extends Fragment implements OnMapReadyCallback {
    public static final String TAG = LocationFragment.class.getSimpleName();

    /**
     * Zoom level passed to newLatLngZoom when the camera is centred on the event marker.
     */
    private static final float GOOGLE_MAP_ZOOM = 14;

    public static final String EVENT_EXTRA_KEY = "LocationFragment.event";
    /**
     * Key for the Map saved across recreation, so a rotated fragment rebuilds its state without
     * re-reading the Event argument.
     */
    public static final String MAP_SAVED_STATE_KEY = "LocationFragment.map_saved";
    /**
     * Saved activation states of the two toggle buttons, read back in onCreateView to restore
     * which view was shown before rotation.
     */
    public static final String PARAM_MAP_BUTTON_STATE = "LocationFragment.map_button_state";
    public static final String PARAM_PLAN_BUTTON_STATE = "LocationFragment.plan_button_state";

    private Button mapButton;
    private Button planButton;
    private SupportMapFragment supportMapFragment;
    /**
     * Set only in onMapReady, so it stays null until the asynchronous map load finishes; the
     * spinner listener checks it for that reason.
     */
    private GoogleMap googleMap;
    /**
     * Location data for the event; it stays null when neither saved state nor an Event argument
     * supplies it, and then onCreateView leaves the buttons without listeners.
     */
    private Map map = null;
    private Spinner mapTypeSpinner;
    private ViewGroup spinnerContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug(TAG, "onCreate");

        Bundle args = getArguments();

        // Saved state takes priority over arguments, so after rotation the Map written in
        // onSaveInstanceState is used.
        if (savedInstanceState != null) {
            map = (Map) savedInstanceState.getSerializable(MAP_SAVED_STATE_KEY);
        } else if (args != null) {
            Event event = (Event) args.getSerializable(EVENT_EXTRA_KEY);

            if (event != null) {
                map = event.getMap();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LogUtil.logDebug(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_location, container, false);
        mapButton = (Button) rootView.findViewById(R.id.mapButton);
        planButton = (Button) rootView.findViewById(R.id.planButton);
        spinnerContainer = (ViewGroup) rootView.findViewById(R.id.spinnerContainer);
        mapTypeSpinner = (Spinner) rootView.findViewById(R.id.mapTypeSpinner);

        // All button logic depends on map, so without it the inflated layout is returned as is.
        if (mapButton != null && planButton != null && map != null) {
            // On first creation a default view is chosen; on recreation only the map is shown
            // again, which creates a new map fragment and makes onMapReady run on this new
            // instance.
            if (savedInstanceState == null) {
                setActiveFragment();
            } else {
                mapButton.setActivated(savedInstanceState.getBoolean(PARAM_MAP_BUTTON_STATE));
                planButton.setActivated(savedInstanceState.getBoolean(PARAM_PLAN_BUTTON_STATE));

                // show map if it was activated before screen rotation
                if (mapButton.isActivated()) {
                    showSupportMapFragment();
                }
            }

            setButtonVisibility();
            initSpinner();

            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the already active button does nothing, so the container is not
                    // replaced a second time.
                    if (!mapButton.isActivated()) {
                        planButton.setActivated(false);
                        mapButton.setActivated(true);
                        // The newly created map starts with the normal type, so the spinner is
                        // reset to its first item to match.
                        setDefaultSpinnerItem();
                        showSupportMapFragment();
                    }
                }
            });

            planButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!planButton.isActivated()) {
                        mapButton.setActivated(false);
                        planButton.setActivated(true);
                        showPlanFragment(map);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * set the first map type item (as initial state)
     */
    private void setDefaultSpinnerItem() {
        mapTypeSpinner.setSelection(0);
    }

    @Override
    public void onStart() {
        LogUtil.logDebug(TAG, "onStart");
        super.onStart();

        // The title is set only when the host is AllEventsActivity; any other host keeps its own
        // title.
        Activity activity = getActivity();
        if (activity instanceof AllEventsActivity) {
            ((AllEventsActivity) getActivity()).setDetailTitle(getActivity().getString(R.string.label_activity_map));
        }
    }

    private void setActiveFragment() {
        LogUtil.logDebug(TAG, "setActiveFragment");

        // A plan image takes priority: when both a plan and coordinates exist, the plan is shown.
        // When neither exists, nothing is placed in the container and neither button is activated.
        if (map.getPlanImageId() != null) {
            showPlanFragment(map);
            planButton.setActivated(true);
        } else if (map.isCoordinatesAvailable()) {
            showSupportMapFragment();
            mapButton.setActivated(true);
        }
    }

    private void setButtonVisibility() {
        // A button is made visible when its data exists; otherwise it is disabled instead.
        if (map.getPlanImageId() != null) {
            planButton.setVisibility(View.VISIBLE);
        } else {
            planButton.setEnabled(false);
        }

        if (map.isCoordinatesAvailable()) {
            mapButton.setVisibility(View.VISIBLE);
        } else {
            mapButton.setEnabled(false);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The buttons are null if onCreateView never ran, so their states are written only when
        // they exist; map is written in every case, possibly as null.
        if (mapButton != null && planButton != null) {
            outState.putBoolean(PARAM_MAP_BUTTON_STATE, mapButton.isActivated());
            outState.putBoolean(PARAM_PLAN_BUTTON_STATE, planButton.isActivated());
        }
        outState.putSerializable(MAP_SAVED_STATE_KEY, map);
    }

    private void initSpinner() {
        // The order of the map_types array must match the positions handled below: 0 normal, 1
        // satellite, 2 hybrid.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.map_types,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (mapTypeSpinner != null)
            mapTypeSpinner.setAdapter(adapter);

        if (mapTypeSpinner != null) {
            mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // change map type
                    if (googleMap != null) {
                        // A position outside 0 to 2 leaves the current map type unchanged.
                        switch (position) {
                            case 0:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;
                            case 1:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            case 2:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    if (googleMap != null)
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called after getMapAsync(this); every new map fragment leads to another call that
        // replaces this reference.
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // The spinner is revealed only once there is a map for it to act on; showPlanFragment
        // hides it again.
        spinnerContainer.setVisibility(View.VISIBLE);

        if (map != null && map.isCoordinatesAvailable()) {
            // Any exception while building the position, marker or camera move is only logged,
            // leaving the map without a marker and at its default camera.
            try {
                double latitude = Double.valueOf(map.getLatitude());
                double longitude = Double.valueOf(map.getLongitude());

                LatLng eventPosition = new LatLng(latitude, longitude);
                this.googleMap.addMarker(new MarkerOptions()
                        .position(eventPosition)
                        .title(map.getAddress()));

                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(eventPosition, GOOGLE_MAP_ZOOM));
            } catch (Exception e) {
                LogUtil.logError(TAG, "onMapReady", e);
            }
        }
    }


    private void showPlanFragment(Map map) {
        // Logs an analytics view event for the plan, using the map's event id, before the
        // container is replaced.
        AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.PLAN.item_action, map.getEventId(), "plan");
        Bundle args = new Bundle();
        args.putSerializable(PlanFragment.MAP_EXTRA_KEY, map);
        Fragment planFragment = new PlanFragment();
        planFragment.setArguments(args);

        // Uses the activity's fragment manager to replace whatever occupies
        // locationFragmentsContainer, so getActivity must be non-null when this runs.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.locationFragmentsContainer, planFragment);
        fragmentTransaction.commit();
        spinnerContainer.setVisibility(View.GONE);
    }

    private void showSupportMapFragment() {
        AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.MAP.item_action, map.getEventId(), "map");
        // A fresh map fragment is created on each call, and getMapAsync(this) makes onMapReady run
        // again for it.
        supportMapFragment = SupportMapFragment.newInstance();
        supportMapFragment.getMapAsync(this);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.locationFragmentsContainer, supportMapFragment, "MAP_FRAGMENT_TAG");
        fragmentTransaction.commit();
    }
}
