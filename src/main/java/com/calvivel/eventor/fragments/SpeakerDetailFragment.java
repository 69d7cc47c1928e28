/*
 * Shows one speaker passed in through the fragment arguments. onCreate unpacks the serialized
 * Speaker and logs a view event. onCreateView then fills the name, the optional title, country,
 * HTML description and photo, and lists the speaker's talks. Talks come from TalkManager, and each
 * becomes an inflated row whose speaker line is either a generic multi-speaker message or, for a
 * single speaker, a name read straight from the database. Tapping a row opens TalkDetailsFragment
 * in the detail container unless the talk has since been deleted. The speaker field is set in
 * onCreate and read in onCreateView, so the arguments must be in place before the fragment is
 * created.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;

import java.util.Date;
import java.util.List;

public class SpeakerDetailFragment extends BaseDetailsFragment {
    public static final String ARG_SPEAKER = "SpeakerDetailFragment.speaker";
    public static final String TAG = SpeakerDetailFragment.class.getSimpleName();

    /**
     * Set only in onCreate when the arguments carry ARG_SPEAKER; otherwise it stays null,
     * onCreateView returns the bare layout and getShareTitle returns null.
     */
    private Speaker speaker;

    @Nullable
    @Override
    public String getShareTitle() {
        return speaker != null ? speaker.getName() : null;
    }

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_speaker);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key the speaker stays null and no analytics event is logged.
        if (getArguments().containsKey(ARG_SPEAKER)) {
            // Load the item content specified by the fragment arguments.
            speaker = (Speaker)getArguments().getSerializable(ARG_SPEAKER);

            String eventId = speaker.getEventId();

            // Logs a view-item event tagged with the speaker action, the speaker's event id and
            // the speaker's name.
            AnalyticsLogUtil.logViewItemEvent(
                    AnalyticsLogUtil.EventAction.SPEAKER.item_action, eventId, speaker.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speaker_detail, container, false);

        if (speaker != null) {
            ((TextView) rootView.findViewById(R.id.nameTextView)).setText(speaker.getName());

            // Optional fields are filled and made visible only when non-null; a null field keeps
            // the visibility it was inflated with.
            if (speaker.getTitle() != null) {
                TextView titleTextView = (TextView)rootView.findViewById(R.id.titleTextView);
                titleTextView.setText(speaker.getTitle());
                titleTextView.setVisibility(View.VISIBLE);
            }

            if (speaker.getCountry() != null) {
                TextView countryTextView = (TextView)rootView.findViewById(R.id.countryTextView);
                countryTextView.setText(speaker.getCountry());
                countryTextView.setVisibility(View.VISIBLE);
            }

            if (speaker.getDescription() != null) {
                TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);
                // The description is parsed as HTML into styled text before display, and the view
                // is then handed to TouchLinkUtil together with the activity.
                descriptionTextView.setText(Html.fromHtml(speaker.getDescription()));
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity());
                descriptionTextView.setVisibility(View.VISIBLE);
            }

            String imageId = speaker.getImageId();

            if (imageId != null) {
                ImageView imageView = (ImageView)rootView.findViewById(R.id.imageView);
                imageView.setVisibility(View.VISIBLE);

                // ImageUtil is obtained with the application context rather than the activity, and
                // the stub drawable is passed for both drawable arguments of getImage.
                ImageUtil imageUtil = ImageUtil.getInstance(getContext().getApplicationContext());
                imageUtil.getImage(imageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);
            }

            // Runs after the header fields are bound and is reached only with a non-null speaker.
            setTalkList(speaker, (LinearLayout)rootView.findViewById(R.id.talk_list_container));
        }

        return rootView;
    }

    /**
     * This replacement is added to the back stack under the talk tag, unlike the speaker list's
     * navigation, so Back returns from the talk to this speaker.
     */
    public void showDetailsFragment(Talk talk) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(TalkDetailsFragment.ARG_TALK, talk);
        TalkDetailsFragment fragment = new TalkDetailsFragment();
        fragment.setArguments(arguments);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.replace(R.id.detail_container, fragment, TalkDetailsFragment.TAG)
            .addToBackStack(TalkDetailsFragment.TAG)
            .commit();
    }

    private void setTalkList(Speaker speaker, LinearLayout talksContainer) {
        // Cleared first so that building the list again does not stack duplicate rows.
        talksContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)getActivity().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        List<Talk> talks = TalkManager.getInstance(getActivity()).getTalksListBySpeaker(speaker);

        // With no talks the container gets no children and its visibility is left unchanged.
        // Otherwise a divider goes before the first row and after every row, so two talks give
        // five children: divider, talk, divider, talk, divider.
        if (!talks.isEmpty()) {
            inflater.inflate(R.layout.custom_divider, talksContainer, true);
            talksContainer.setVisibility(View.VISIBLE);

            for (final Talk talk : talks) {
                View talkView = getTalkView(talk);
                talkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion is checked when the row is tapped, not when it was built, so a
                        // talk removed in the meantime shows the deleted-item dialog instead of
                        // opening.
                        if (!isItemDeleted(talk)) {
                            showDetailsFragment(talk);
                        } else {
                            ((BaseActivity)getActivity()).showItemDeletedDialog();
                        }
                    }
                });
                talksContainer.addView(talkView);
                inflater.inflate(R.layout.custom_divider, talksContainer, true);
            }
        }
    }

    private View getTalkView(Talk talk) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated detached from any parent; setTalkList adds it to the container afterwards.
        View talkView = layoutInflater.inflate(R.layout.item_talk, null, false);

        TextView titleTextView = (TextView) talkView.findViewById(R.id.titleTextView);
        TextView speakersTextView = (TextView) talkView.findViewById(R.id.speakersTextView);
        TextView datesTextView = (TextView) talkView.findViewById(R.id.datesTextView);
        View stageColorView = talkView.findViewById(R.id.stageColorView);

        titleTextView.setText(talk.getTitle());

        // Null speaker ids or an empty id list leave the speakers line untouched.
        if (talk.getSpeakersIds() != null) {
            int speakersNumber = talk.getSpeakersIds().size();

            // Two or more speakers show one generic message instead of names.
            if (speakersNumber > 1) {
                speakersTextView.setText(getActivity().getString(R.string.text_message_multiple_speakers));

                speakersTextView.setVisibility(View.VISIBLE);
            } else if (speakersNumber == 1) {
                // For exactly one speaker, the name is read by loading that speaker's document
                // from the database and wrapping it in a Speaker.
                Database db = ApplicationHelper.getDatabaseHelper().getDatabase();
                Document doc = db.getDocument(talk.getSpeakersIds().get(0));
                Speaker speaker = new Speaker(doc);

                speakersTextView.setText(speaker.getName());

                speakersTextView.setVisibility(View.VISIBLE);
            }
        }

        Stage stage = talk.getStage();

        // Without a stage the colour strip keeps its inflated background.
        if (stage != null) {
            stageColorView.setBackground(stage.getStageBackground());
        }

        Date startDate = talk.getStartDate();
        Integer duration = talk.getDuration();

        // The date range is shown only when a start date exists; the duration is passed as-is and
        // may be null.
        if (startDate != null) {
            datesTextView.setVisibility(View.VISIBLE);
            datesTextView.setText(FormatterUtil.formatDateTimeRange(getContext(), startDate, duration));
        }

        return talkView;
    }

}
