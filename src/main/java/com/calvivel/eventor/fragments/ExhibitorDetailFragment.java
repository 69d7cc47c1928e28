/*
 * Shows one exhibitor in a detail pane: its name, plus an optional link, HTML description and
 * image. The exhibitor arrives serialized in the fragment arguments under ARG_EXHIBITOR and is
 * read in onCreate, which also logs an analytics view. onCreateView then fills only the views
 * whose data is present. The name doubles as the share title for BaseDetailsFragment.
 */
package com.calvivel.eventor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.model.Exhibitor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

public class ExhibitorDetailFragment extends BaseDetailsFragment {
    public static final String TAG = ExhibitorDetailFragment.class.getSimpleName();

    /**
     * The fragment argument holding the exhibitor that this fragment
     * represents.
     */
    public static final String ARG_EXHIBITOR = "ExhibitorDetailFragment.exhibitor";

    /**
     * Stays null when the arguments lack ARG_EXHIBITOR. Every later use checks for this.
     */
    private Exhibitor exhibitor;

    @Nullable
    @Override
    public String getShareTitle() {
        // Null when no exhibitor was supplied.
        return exhibitor != null ? exhibitor.getName() : null;
    }


    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_exhibitor);
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ExhibitorDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null. The view is logged with the exhibitor's event id and
        // name.
        if (getArguments().containsKey(ARG_EXHIBITOR)) {
            exhibitor = (Exhibitor) getArguments().getSerializable(ARG_EXHIBITOR);
            AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.EXHIBITOR.item_action, exhibitor.getEventId(), exhibitor.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exhibitor_detail,
                container, false);

        // Without an exhibitor, the bare layout is returned.
        if (exhibitor != null) {
            TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
            titleTextView.setText(exhibitor.getName());


            // Link, description and image views are made visible only when their value is
            // non-null. Otherwise they keep the layout's own visibility.
            if (exhibitor.getUrl() != null) {
                TextView urlTextView = (TextView) rootView.findViewById(R.id.linkTextView);
                urlTextView.setText(exhibitor.getUrl());
                urlTextView.setVisibility(View.VISIBLE);
            }

            if (exhibitor.getDescription() != null) {
                TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
                // The description is parsed as HTML, and TouchLinkUtil makes its links respond to
                // taps.
                descriptionTextView.setText(Html.fromHtml(exhibitor.getDescription()));
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity());
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            String imageId = exhibitor.getImageId();
            if (imageId != null) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);
                ImageUtil imageUtil = ImageUtil.getInstance(getActivity().getApplicationContext());
                // The image is fetched by id, with the stub drawable passed for both fallback
                // resources.
                imageUtil.getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);

            }
        }

        return rootView;
    }


}
