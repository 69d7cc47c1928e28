/*
 * Base for sectioned lists whose items carry an ItemType: a row's view type is its item's type
 * code, separator rows can't be clicked, and PinnedSectionListView pins only separators.
 * Subclasses supply getView.
 */
package com.calvivel.eventor.adapters;

import android.content.Context;

import com.calvivel.eventor.enums.ItemType;
import com.calvivel.eventor.model.PinnedSectionHeader;
import com.calvivel.eventor.views.PinnedSectionListView;

abstract public class BaseSectionListAdapter<T extends PinnedSectionHeader> extends BaseListAdapter<T> implements PinnedSectionListView.PinnedSectionListAdapter {

    public BaseSectionListAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every type code to fall between 0 and this count minus one.
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        return item.getItemType().getTypeCode();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != ItemType.SEPARATOR.getTypeCode();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == ItemType.SEPARATOR.getTypeCode();
    }

}
