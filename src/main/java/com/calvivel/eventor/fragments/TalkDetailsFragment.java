/*
 * Shows one talk passed in the fragment arguments and lets the user add it to the agenda, rate it
 * and open its speakers. onCreate reads the talk and gets the talk and agenda managers.
 * onCreateView then binds the talk's fields, the rating bar and the speaker rows. onStart syncs
 * the agenda switch with the stored agenda state, so it relies on the views that onCreateView
 * bound. When the arguments carry no talk, every one of these steps skips its work.
 */
package com.calvivel.eventor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.activities.BaseActivity;
import com.calvivel.eventor.dialogs.FeedbackForTalkDialog;
import com.calvivel.eventor.managers.data.AgendaManager;
import com.calvivel.eventor.managers.data.SpeakerManager;
import com.calvivel.eventor.managers.data.TalkManager;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.AnalyticsLogUtil;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;
import com.calvivel.eventor.utils.TouchLinkUtil;
import com.calvivel.eventor.utils.ViewUtils;
import com.calvivel.eventor.views.scheduler.AddTalkToAgendaListener;

import java.util.Date;
import java.util.List;

public class TalkDetailsFragment extends BaseDetailsFragment {
    public static final String TAG = TalkDetailsFragment.class.getSimpleName();
    public static final String ARG_TALK = "TalkDetailsFragment.talk";

    /**
     * Stays null when the arguments lack ARG_TALK; getShareTitle then returns null and no views
     * are bound.
     */
    private Talk talk;

    private TalkManager talkManager;
    private AgendaManager agendaManager;

    /**
     * Holds the last dialog shown, so openFeedbackForTalkDialog can tell whether one is still
     * visible.
     */
    private FeedbackForTalkDialog feedbackDialog;

    private RatingBar talkRatingBar;
    private SwitchCompat addToAgendaSwitchCompat;

    /**
     * Set only when the host context implements the interface; otherwise it stays null and switch
     * changes only update the agenda.
     */
    private AddTalkToAgendaListener addTalkToAgendaListener;

    @Override
    protected String getDetailTitle() {
        return getActivity().getString(R.string.label_activity_talk);
    }

    @Nullable
    @Override
    public String getShareTitle() {
        return (talk != null) ? talk.getTitle() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AddTalkToAgendaListener) {
            addTalkToAgendaListener = (AddTalkToAgendaListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers are fetched only in this branch, so updateRatingBarState and onStart must
        // not run without a talk.
        if (getArguments().containsKey(ARG_TALK)) {
            talk = (Talk) getArguments().getSerializable(ARG_TALK);

            talkManager = TalkManager.getInstance(getActivity());
            agendaManager = AgendaManager.getInstance(getActivity());

            AnalyticsLogUtil.logViewItemEvent(AnalyticsLogUtil.EventAction.TALK.item_action, talk.getEventId(), talk.getTitle());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a talk nothing was bound, so there is no switch.
        if (talk == null) {
            return;
        }

        // The switch state is set while no listener is attached, so restoring it on each start
        // does not write to the agenda or notify the host.
        addToAgendaSwitchCompat.setOnCheckedChangeListener(null);
        addToAgendaSwitchCompat.setChecked(agendaManager.getAgendaTalkState(talk));

        addToAgendaSwitchCompat.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If isItemDeleted reports the talk as deleted, the agenda is not written. The
                // switch is forced off and disabled so it cannot be toggled again, and the host's
                // deleted-item dialog is shown.
                if (!isItemDeleted(talk)) {
                    agendaManager.updateOrCreateAgendaTalk(talk, isChecked);
                    if (addTalkToAgendaListener != null) {
                        addTalkToAgendaListener.onAddTalkToAgenda(isChecked);
                    }
                } else {
                    addToAgendaSwitchCompat.setChecked(false);
                    addToAgendaSwitchCompat.setEnabled(false);
                    ((BaseActivity) getActivity()).showItemDeletedDialog();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_talk_details, container, false);

        if (talk != null) {
            TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            TextView stageTitleTextView = (TextView) view.findViewById(R.id.stageTitleTextView);
            TextView datesTextView = (TextView) view.findViewById(R.id.datesTextView);

            LinearLayout speakersContainer = (LinearLayout) view.findViewById(R.id.speakersContainer);
            TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);

            talkRatingBar = (RatingBar) view.findViewById(R.id.talkRatingBar);
            addToAgendaSwitchCompat = (SwitchCompat) view.findViewById(R.id.addToAgendaSwitchCompat);
            // Called before the listener is attached; the fromUser check below also keeps
            // programmatic rating changes from opening the feedback dialog.
            updateRatingBarState();

            talkRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        openFeedbackForTalkDialog(rating);
                    }
                }
            });

            titleTextView.setText(talk.getTitle());

            Stage stage = talk.getStage();
            ViewUtils.setViewTextOrHide(stageTitleTextView, (stage != null) ? stage.getTitle() : null);

            Date startDate = talk.getStartDate();
            Integer duration = talk.getDuration();

            // The range is formatted only when a start date exists; a null string makes
            // setViewTextOrHide handle the view, as for a missing stage.
            String dateTimeString = (startDate != null) ? FormatterUtil.formatDateTimeRange(getActivity().getApplicationContext(), startDate, duration) : null;
            ViewUtils.setViewTextOrHide(datesTextView, dateTimeString);

            // A blank or whitespace-only description leaves the view at its inflated visibility.
            // Otherwise the text is rendered as HTML with touchable links.
            if (talk.getDescription() != null && !talk.getDescription().trim().isEmpty()) {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(Html.fromHtml(talk.getDescription()));
                TouchLinkUtil.setLinkMovementMethod(descriptionTextView, getActivity());
            }

            setSpeakersList(talk, speakersContainer);
        }

        return view;
    }

    /**
     * A stored rate of 0 leaves the bar interactive. Any other value, e.g. 3.5, is shown with the
     * bar set as an indicator, so the user cannot rate again. It needs talkManager and
     * talkRatingBar, which exist only once a talk was bound.
     */
    public void updateRatingBarState() {
        float rate = talkManager.getRateByTalk(talk);
        talkRatingBar.setRating(rate);
        talkRatingBar.setIsIndicator(rate != 0);
    }

    private void setSpeakersList(Talk talk, LinearLayout speakersContainer) {
        // Existing rows are cleared first, so calling this again does not duplicate speakers.
        speakersContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SpeakerManager speakerManager = SpeakerManager.getInstance(getActivity());
        List<Speaker> speakers = speakerManager.getSpeakersListByTalk(talk);

        if (!speakers.isEmpty()) {
            for (final Speaker speaker : speakers) {
                // The first speaker makes the container visible and adds a leading divider. Each
                // speaker is then followed by a divider, so two speakers give divider, speaker,
                // divider, speaker, divider. With no speakers the container is left as inflated.
                if (speakersContainer.getVisibility() != View.VISIBLE) {
                    speakersContainer.setVisibility(View.VISIBLE);
                    inflater.inflate(R.layout.custom_divider, speakersContainer, true);
                }
                View speakerView = getSpeakerView(speaker);
                speakerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isItemDeleted(speaker)) {
                            showDetailsFragment(speaker);
                        } else {
                            ((BaseActivity) getActivity()).showItemDeletedDialog();
                        }
                    }
                });
                speakersContainer.addView(speakerView);
                inflater.inflate(R.layout.custom_divider, speakersContainer, true);
            }
        }
    }

    /**
     * Replaces the detail container with the speaker's details and adds the change to the back
     * stack, so Back returns to this talk.
     */
    public void showDetailsFragment(Speaker speaker) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(SpeakerDetailFragment.ARG_SPEAKER, speaker);
        SpeakerDetailFragment detailsFragment = new SpeakerDetailFragment();
        detailsFragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.replace(R.id.detail_container, detailsFragment, SpeakerDetailFragment.TAG);
        transaction.addToBackStack(SpeakerDetailFragment.TAG);
        transaction.commit();
    }

    private View getSpeakerView(Speaker speaker) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the row gets its layout params when addView places it in
        // the container.
        View view = inflater.inflate(R.layout.item_speaker_for_group_layout, null, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        titleTextView.setText(speaker.getName());

        String speakerImageId = speaker.getImageId();

        ImageUtil imageUtil = ImageUtil.getInstance(getActivity().getApplicationContext());
        // The stub drawable is passed for both image arguments.
        imageUtil.getImage(speakerImageId, imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        return view;
    }

    private void openFeedbackForTalkDialog(float rate) {
        // A new dialog is built only when none was shown yet or the previous one is no longer
        // visible. Repeated rating changes while it is open therefore do not stack dialogs.
        if (feedbackDialog == null || !feedbackDialog.isVisible()) {
            feedbackDialog = new FeedbackForTalkDialog();

            Bundle args = new Bundle();
            args.putSerializable(FeedbackForTalkDialog.EXTRA_KEY_TALK, talk);
            args.putFloat(FeedbackForTalkDialog.EXTRA_KEY_RATE, rate);
            feedbackDialog.setArguments(args);

            feedbackDialog.setRetainInstance(false);
            // Shown through the activity's framework fragment manager, with the talk and the
            // chosen rate in its arguments.
            feedbackDialog.show(getActivity().getFragmentManager(), FeedbackForTalkDialog.TAG);
        }
    }
}
