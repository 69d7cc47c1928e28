/*
 * Lists news items. Each row shows a title, the creation date formatted for the local time zone,
 * and an image loaded through the inherited imageUtil. Rows reuse a ViewHolder kept in the view's
 * tag, and the holder keeps the pending image request so it can be cancelled before the next one
 * starts.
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
import com.calvivel.eventor.model.News;
import com.calvivel.eventor.utils.FormatterUtil;

import java.util.Date;

public class NewsAdapter extends BaseListAdapter<News> {

    public NewsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // This holder is used only when a new row is inflated; otherwise the row's tag replaces
        // it.
        ViewHolder holder = new ViewHolder();

        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);

            holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
            holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
            holder.dateTextView = (TextView) rowView.findViewById(R.id.dateTextView);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        News item = getItem(position);
        holder.titleTextView.setText(item.getTitle());

        Date createDate = item.getCreateDate();

        // The date is hidden when this item has none, so a recycled row shows no previous date.
        if (createDate != null) {
            holder.dateTextView.setVisibility(View.VISIBLE);
            holder.dateTextView.setText(FormatterUtil.formatDayWithTimeLocalTimeZone(context, createDate));
        } else {
            holder.dateTextView.setVisibility(View.GONE);
        }

        // loading image
        String imageId = item.getImageId();
        // If the row still has a request pending for another news item, it is cancelled so a late
        // image can't overwrite this one.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancel();
        }
        holder.imageRequest = imageUtil.getImage(imageId, holder.imageView, R.drawable.ic_stub, R.drawable.ic_stub);

        return rowView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView titleTextView;
        TextView dateTextView;
        /**
         * The last image request for this row, null until the row is first bound.
         */
        Request imageRequest;
    }
}
