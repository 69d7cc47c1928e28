/*
 * Shows one news item: its title and, when present, its link, an HTML description with tappable
 * links, and an image. onCreate reads the News from the arguments and logs an analytics view
 * event. onCreateView then fills the layout from it, making each optional view visible only when
 * its field is set. The share title and detail title are supplied to BaseDetailsFragment through
 * its overridden hooks.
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
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

public class NewsDetailFragment extends BaseDetailsFragment {
    public static final String TAG = NewsDetailFragment.class.getSimpleName();

    /**
     * Argument key for the serialized News; onCreate calls getArguments() without a null check, so
     * the arguments must be set before the fragment is created.
     */
    public static final String ARG_NEWS = "NewsDetailFragment.news";

    private News news;

    @Nullable
    @Override
    public String getShareTitle() {
        // Returns null when no News was passed, so there is no title to share.
        return news != null ? news.getTitle() : null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_news);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey(ARG_NEWS)) {
            news = (News) getArguments().getSerializable(ARG_NEWS);
            AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.NEWS.item_action, news.getEventId(), news.getTitle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_news_detail, container, false);
        // Without a news item, the layout is returned with its inflated defaults.
        if (news != null) {
            ((TextView) rootView.findViewById(R.id.titleTextView)).setText(news.getTitle());

            if (news.getUrl() != null) {
                TextView linkTextView = (TextView) rootView.findViewById(R.id.linkTextView);
                linkTextView.setText(news.getUrl());
                linkTextView.setVisibility(View.VISIBLE);
            }

            if (news.getDescription() != null) {
                TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);
                // The description is parsed as HTML, and the link movement method makes the links
                // in it respond to touch.
                descriptionTextView.setText(Html.fromHtml(news.getDescription()));
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity());
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            String imageId = news.getImageId();

            if (imageId != null) {
                ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);
                ImageUtil imageUtil = ImageUtil.getInstance(getActivity().getApplicationContext());
                // The ic_stub drawable is passed for both drawable arguments of getImage.
                imageUtil.getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);
            }
        }

        return rootView;
    }
}
