/*
 * Renders talks as a sectioned list. Separator rows are freshly inflated headers with the section
 * title. Talk rows show the title, a speaker line, a stage color strip and a time range, all
 * rebound on every call. When a talk has exactly one speaker id, the speaker line reads that
 * speaker's document from the database held by ApplicationHelper, on the thread that calls
 * getView. Talk rows are recycled through a ViewHolder kept in the view's tag, and no images are
 * loaded.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.calvivel.eventor.ApplicationHelper;
import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.model.Speaker;
import com.calvivel.eventor.model.Stage;
import com.calvivel.eventor.model.Talk;
import com.calvivel.eventor.utils.FormatterUtil;

import java.util.Date;
import java.util.List;

public class TalksAdapter extends BaseSectionListAdapter<Talk> {

    public TalksAdapter(Context context) {
        super(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // This holder is used only when a talk row is inflated; a recycled row supplies its own
        // through the tag.
        ViewHolder holder = new ViewHolder();

        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            // Headers ignore convertView and are inflated on every call.
            rowView = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);

            TextView separatorTextView = (TextView) rowView.findViewById(R.id.separatorTextView);

            String separatorText = getItem(position).getSectionTitle();

            separatorTextView.setText(separatorText);
        } else {
            // ListView recycles views by type, so a non-null convertView here is a talk row with a
            // ViewHolder tag.
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_talk, parent, false);

                holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
                holder.speakersTextView = (TextView) rowView.findViewById(R.id.speakersTextView);
                holder.datesTextView = (TextView) rowView.findViewById(R.id.datesTextView);
                holder.stageColorView = rowView.findViewById(R.id.stageColorView);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Talk item = getItem(position);

            holder.titleTextView.setText(item.getTitle());

            // Speakers are bound from the speaker ids; stage and dates are bound for every talk,
            // so a recycled row keeps no old value.
            List speakersIds = item.getSpeakersIds();

            // A null list or an empty list hides the line. Two or more ids show a fixed text
            // without any lookup; for example, ids "a" and "b" give a count of 2 and the
            // multiple-speakers string. Exactly one id looks up that speaker's name.
            if(speakersIds != null) {

                int count = speakersIds.size();

                if(count > 1) {
                    holder.speakersTextView.setText(context.getString(R.string.text_message_multiple_speakers));
                    holder.speakersTextView.setVisibility(View.VISIBLE);
                }
                else if(count == 1) {
                    Database database = ApplicationHelper.getDatabaseHelper().getDatabase();
                    // The raw List holds plain Objects, so the first id is turned into the
                    // document key with toString.
                    Document speakerDoc = database.getDocument(speakersIds.get(0).toString());
                    // A deleted speaker document hides the speaker text.
                    if(!speakerDoc.isDeleted()) {
                        Speaker speaker = new Speaker(speakerDoc);
                        holder.speakersTextView.setText(speaker.getName());
                        holder.speakersTextView.setVisibility(View.VISIBLE);
                    } else {
                        holder.speakersTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    holder.speakersTextView.setVisibility(View.GONE);
                }
            } else {
                holder.speakersTextView.setVisibility(View.GONE);
            }

            Stage stage = item.getStage();
            if(stage != null) {
                // The drawable for the strip comes from the stage itself.
                holder.stageColorView.setBackground(stage.getStageBackground());
            } else {
                // Without a stage the row shows the layout's plain background, not another talk's
                // stage color.
                holder.stageColorView.setBackgroundResource(R.color.light_gray);
            }

            Date startDate = item.getStartDate();
            // The duration may be null and is passed on as it is; only a missing start date hides
            // the time range.
            Integer duration = item.getDuration();

            if (startDate != null) {
                holder.datesTextView.setVisibility(View.VISIBLE);
                holder.datesTextView.setText(FormatterUtil.formatDateTimeRange(context, startDate, duration));
            }
            else {
                holder.datesTextView.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    class ViewHolder {
        TextView titleTextView;
        TextView speakersTextView;
        TextView datesTextView;
        /**
         * A plain View whose only job is to show the stage background.
         */
        View stageColorView;
    }
}
