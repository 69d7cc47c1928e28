/*
 * Renders sponsors as a sectioned list. Separator rows are freshly inflated headers with the
 * section title. Sponsor rows show a name and an image loaded through the inherited imageUtil,
 * using the same item layout as the exhibitor list. Sponsor rows are recycled through a ViewHolder
 * tag that also holds the last image request.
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
import com.calvivel.eventor.model.Sponsor;

public class SponsorsAdapter extends BaseSectionListAdapter<Sponsor> {

    public SponsorsAdapter(Context context) {
        super(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // This holder is used only when a row is inflated; otherwise the recycled row's tag
        // replaces it.
        ViewHolder holder = new ViewHolder();

        if (getItemViewType(position) == ItemType.SEPARATOR.getTypeCode()) {
            // Headers are always inflated anew, whatever convertView is.
            rowView = LayoutInflater.from(context).inflate(R.layout.item_header, parent, false);

            TextView separatorTextView = (TextView) rowView.findViewById(R.id.separatorTextView);

            String separatorText = getItem(position).getSectionTitle();

            separatorTextView.setText(separatorText);
        } else {
            // Recycling is by view type, so a non-null convertView here is a sponsor row with a
            // ViewHolder tag.
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.item_sponsor, parent, false);

                holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
                holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);

                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Sponsor item = getItem(position);

            holder.titleTextView.setText(item.getName());

            // loading image
            String imageId = item.getImageId();
            // Cancelling the row's earlier request keeps another sponsor's image from arriving
            // late in this row.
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
