/*
 * Shows events as rows with a title, an address, a date range and a logo loaded through ImageUtil.
 * Rows are recycled with a ViewHolder stored in the view's tag. The holder also keeps the row's
 * image request, so the request can be cancelled when the row is bound to another event. setList
 * replaces the backing list and redraws.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.calvivel.eventor.R;
import com.calvivel.eventor.model.Event;
import com.calvivel.eventor.utils.FormatterUtil;
import com.calvivel.eventor.utils.ImageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsAdapter extends BaseAdapter {
    private static final String TAG = EventsAdapter.class.getSimpleName();
    private Context context;
    private ImageUtil imageUtil;

    /**
     * An empty list makes getCount return 0 until setList is called.
     */
    private List<Event> list = new ArrayList<>();

    public EventsAdapter(Context context) {
        this.context = context;
        // The shared ImageUtil is given the application context rather than the caller's context.
        imageUtil = ImageUtil.getInstance(context.getApplicationContext());
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Passing the parent with attachToRoot false keeps the layout's size attributes, while
            // ListView adds the row itself.
            convertView = inflater.inflate(R.layout.item_event, parent, false);
            holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.addressView = (TextView) convertView.findViewById(R.id.addressTextView);
            holder.datesView = (TextView) convertView.findViewById(R.id.datesTextView);
            holder.logoView = (ImageView) convertView.findViewById(R.id.eventImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Event item = list.get(position);

        holder.titleView.setText(item.getName());
        holder.addressView.setText(item.getAddress());

        Date startDate = item.getStartDate();
        Date endDate = item.getEndDate();

        // The dates are hidden when either date is null, so a recycled row shows no old dates.
        if (startDate != null && endDate != null) {
            holder.datesView.setVisibility(View.VISIBLE);
            holder.datesView.setText(FormatterUtil.formatDateRange(context, startDate, endDate));
        } else {
            holder.datesView.setVisibility(View.GONE);
        }

        // loading image
        String imageId = item.getImageId();
        // A recycled row may still have a request pending for an earlier event. Cancelling it
        // stops that logo from being delivered into this row.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancel();
        }
        holder.imageRequest = imageUtil.getImage(imageId, holder.logoView, R.drawable.ic_stub, R.drawable.ic_stub);

        return convertView;
    }

    public void setList(List<Event> list) {
        // The given list is kept by reference, so later changes to it show after the next notify.
        this.list = list;
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView titleView;
        TextView addressView;
        TextView datesView;
        ImageView logoView;
        /**
         * The request last started for this row; it stays null until the row is first bound.
         */
        Request imageRequest;
    }
}
