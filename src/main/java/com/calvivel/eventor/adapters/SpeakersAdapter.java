/*
 * Renders speakers as a sectioned list. Separator rows are freshly inflated headers holding the
 * section title, shown as empty text when the title is missing. Speaker rows show a name and an
 * image loaded through the inherited imageUtil. These rows are recycled through a ViewHolder tag
 * that also keeps the last image request.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.model.Speaker;

public class SpeakersAdapter extends BaseSectionListAdapter<Speaker> {

    public SpeakersAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Used only when a speaker row is inflated; a recycled row brings its own holder in its
        // tag.
        ViewHolder holder = new ViewHolder();

        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            // Headers ignore convertView and are inflated on every call.
            rowView = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);

            TextView separatorTextView = (TextView) rowView.findViewById(R.id.separatorTextView);

            String separatorText = getItem(position).getSectionTitle();

            if (separatorText == null) {
                separatorText = "";
            }
            separatorTextView.setText(separatorText);
        } else {
            // View types keep header and speaker rows apart in recycling, so a non-null
            // convertView here carries a ViewHolder tag.
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_speaker_for_adapter, parent, false);

                holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
                holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Speaker item = getItem(position);

            holder.titleTextView.setText(item.getName());

            // loading image
            String imageId = item.getImageId();
            // A pending request from the row's earlier speaker is cancelled so its image can't
            // replace this one.
            if (holder.imageRequest != null) {
                holder.imageRequest.cancel();
            }
            holder.imageRequest = imageUtil.getImage(imageId, holder.imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        }
        return rowView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView titleTextView;
        Request imageRequest;
    }
}
