/*
 * Renders exhibitors as a sectioned list. Separator rows get a freshly inflated header holding the
 * section title. Exhibitor rows show a name and an image loaded through the inherited imageUtil.
 * Exhibitor rows are recycled through a ViewHolder tag that also holds the last image request.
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
import com.calvivel.eventor.model.Exhibitor;

public class ExhibitorsAdapter extends BaseSectionListAdapter<Exhibitor> {

    public ExhibitorsAdapter(Context context) {
        super(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // This new holder is used only when a row is inflated; a recycled row replaces it with its
        // tag.
        ViewHolder holder = new ViewHolder();

        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            // Headers ignore convertView and are inflated on every call.
            rowView = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);

            TextView separatorTextView = (TextView) rowView.findViewById(R.id.separatorTextView);

            String separatorText = getItem(position).getSectionTitle();

            separatorTextView.setText(separatorText);
        } else {
            // ListView recycles views by view type, so a non-null convertView here is an exhibitor
            // row tagged with a ViewHolder.
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_sponsor, parent, false);

                holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
                holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Exhibitor item = getItem(position);

            holder.titleTextView.setText(item.getName());

            // loading image
            String imageId = item.getImageId();
            // The earlier request of a recycled row is cancelled so its image can't land in this
            // row.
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
