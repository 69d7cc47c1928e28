/*
 * Abstract adapter for navigation drawer entries. Each row shows an entry's icon and its title
 * string resource, using the layout the subclass returns from getDrawerMenuLayout. That layout
 * must contain drawableImageView and textTextView. Rows are recycled through a ViewHolder kept in
 * the view's tag, and setList swaps the entries and redraws.
 */
package com.calvivel.eventor.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivel.eventor.R;
import com.calvivel.eventor.enums.NavigationDrawerMenu;

import java.util.ArrayList;
import java.util.List;

abstract public class NavigationMenuAdapter extends BaseAdapter {
    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Activity activity;
    protected List<NavigationDrawerMenu> list = new ArrayList<>();

    public NavigationMenuAdapter(Activity activity, List<NavigationDrawerMenu> list) {
        this.activity = activity;
        // The caller's list replaces the initial empty one and is used directly, without a copy.
        this.list = list;
    }

    abstract protected int getDrawerMenuLayout();

    private View inflateView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // With a null root, the layout_ attributes on the layout's root element are not applied at
        // inflation.
        return inflater.inflate(getDrawerMenuLayout(), null);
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
        // The item id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        NavigationDrawerMenu menu = list.get(position);
        // A recycled view without a tag is inflated anew rather than cast, so only tagged views
        // reuse their holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflateView(parent);

            viewHolder.drawableImageView = (ImageView) convertView.findViewById(R.id.drawableImageView);
            viewHolder.textTextView = (TextView) convertView.findViewById(R.id.textTextView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.drawableImageView.setImageResource(menu.getImageResourceId());
        // The title is looked up from the activity's resources on every bind, using the entry's
        // string resource id.
        String titleText = activity.getResources().getString(menu.getTitleResourceId());
        viewHolder.textTextView.setText(titleText);

        return convertView;
    }

    public void setList(List<NavigationDrawerMenu> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    class ViewHolder {
        ImageView drawableImageView;
        TextView textTextView;
    }
}
