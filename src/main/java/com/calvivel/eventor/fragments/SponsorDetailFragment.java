/*
 * Shows one sponsor passed in through the fragment arguments. onCreate unpacks the serialized
 * Sponsor and logs a view event, then onCreateView binds its name, plus its URL, HTML description
 * and image only when each is present. The sponsor field links the two calls, so the arguments
 * must be set before creation; without ARG_SPONSOR the field stays null and the bare layout is
 * shown.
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
import com.calvivel.eventor.model.Sponsor;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

public class SponsorDetailFragment extends BaseDetailsFragment {
    public static final String ARG_SPONSOR = "SponsorDetailFragment.sponsor";
    public static final String TAG = SponsorDetailFragment.class.getSimpleName();

    /**
     * Null until onCreate has read a sponsor from the arguments.
     */
    private Sponsor sponsor;

    @Nullable
    @Override
    public String getShareTitle() {
        return sponsor != null ? sponsor.getName() : null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_sponsor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key nothing is loaded and no analytics event is logged.
        if (getArguments().containsKey(ARG_SPONSOR)) {
            // Load the item content specified by the fragment arguments.
            sponsor = (Sponsor)getArguments().getSerializable(ARG_SPONSOR);

            String eventId = sponsor.getEventId();

            // Tagged with the sponsor action, the sponsor's event id and the sponsor's name.
            AnalyticsLogUtil.logViewItemEvent(
                AnalyticsLogUtil.EventAction.SPONSOR.item_action, eventId, sponsor.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sponsor_detail, container, false);

        if (sponsor != null) {
            ((TextView) rootView.findViewById(R.id.titleTextView)).setText(sponsor.getName());

            if (sponsor.getUrl() != null) {
                TextView linkTextView = (TextView) rootView.findViewById(R.id.linkTextView);
                // The URL is set as plain text; only the description goes through the HTML parser
                // and TouchLinkUtil.
                linkTextView.setText(sponsor.getUrl());
                linkTextView.setVisibility(View.VISIBLE);
            }

            if (sponsor.getDescription() != null) {
                TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
                descriptionTextView.setText(Html.fromHtml(sponsor.getDescription()));
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity());
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            String imageId = sponsor.getImageId();

            if (imageId != null) {
                ImageView imageView = (ImageView)rootView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);

                // The stub drawable is passed for both drawable arguments while the image named by
                // imageId is fetched.
                ImageUtil imageUtil = ImageUtil.getInstance(getActivity().getApplicationContext());
                imageUtil.getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);
            }
        }

        return rootView;
    }
}
