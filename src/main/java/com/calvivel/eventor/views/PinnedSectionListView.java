/*
 * Installs its own scroll listener and forwards each callback to any listener a caller sets. On
 * every scroll it finds the nearest pinned row at or above the first visible position, builds a
 * detached copy of it from the adapter and measures it to the list's inner width. dispatchDraw
 * paints that copy after the children, shifted up while the next header overlaps it. The cached
 * copy is dropped when the adapter's data changes, the adapter is replaced or the size changes,
 * and it is built again the next time the list reports a scroll.
 */
package com.calvivel.eventor.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the section at the top drawn over the top of the list while
 * it scrolls; the next header pushes it up. Headers are the rows whose view type the adapter
 * reports as pinned. The pinned copy is only drawn, so touches go to the rows beneath it.
 */
public class PinnedSectionListView extends ListView {

    /**
     * The adapter must implement this for any row to pin; the instanceof check means a plain
     * ListAdapter pins nothing.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * A detached copy that is never added as a child; null when nothing is pinned or the copy must
     * be rebuilt.
     */
    private View pinnedView;
    /**
     * The adapter position pinnedView was built from, or -1; each scroll compares against it to
     * decide whether the copy can be reused.
     */
    private int pinnedPosition = -1;
    /**
     * The vertical shift of the drawn copy, either zero or negative, as set by the overlap check
     * in updatePinnedSection.
     */
    private int pinnedOffset;

    /**
     * The listener callers set through setOnScrollListener; it gets each scroll callback before
     * the pinned section is updated.
     */
    private OnScrollListener delegateOnScrollListener;
    /**
     * The adapter the data set observer is registered on, kept so the observer can be unregistered
     * when the adapter is replaced.
     */
    private ListAdapter observedAdapter;

    private final OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (delegateOnScrollListener != null) {
                delegateOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinnedSection(firstVisibleItem, visibleItemCount);
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Section titles may have changed; the next layout builds the pinned view anew.
            clearPinnedSection();
        }

        @Override
        public void onInvalidated() {
            clearPinnedSection();
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // This must go through super, because the overridden setOnScrollListener only stores a
        // delegate and would never install the internal listener.
        super.setOnScrollListener(onScrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(onScrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Does not call super, so the internal listener stays installed and forwards to this one.
        delegateOnScrollListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering from the old adapter stops its data changes from clearing the pin that
        // belongs to the new one.
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // Cleared because pinnedPosition and the cached copy refer to the old adapter's rows.
        clearPinnedSection();
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pinned view was measured for the old width.
        clearPinnedSection();
    }

    private void clearPinnedSection() {
        pinnedView = null;
        pinnedPosition = -1;
        pinnedOffset = 0;
    }

    private void updatePinnedSection(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        // Nothing pins when the adapter can't mark pinned types, is empty, shows no rows, or
        // reports a first position past its end. invalidate erases a copy that was already drawn.
        if (!(adapter instanceof PinnedSectionListAdapter) || adapter.getCount() == 0
                || visibleItemCount == 0 || firstVisibleItem >= adapter.getCount()) {
            clearPinnedSection();
            invalidate();
            return;
        }
        PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;

        // Walks back from the first visible row to the header of its section. For example, with
        // headers at 0 and 5 and first visible row 7, this gives 5. With no header at or above it,
        // nothing pins.
        int sectionPosition = firstVisibleItem;
        while (sectionPosition >= 0 && !isPinned(pinnedAdapter, sectionPosition)) {
            sectionPosition--;
        }
        if (sectionPosition < 0) {
            clearPinnedSection();
            invalidate();
            return;
        }

        // Rebuilds only when the section changed or the copy was cleared, so one measured copy is
        // reused across scrolls within a section.
        if (sectionPosition != pinnedPosition || pinnedView == null) {
            pinnedView = createPinnedView(pinnedAdapter, sectionPosition);
            // A failed build leaves -1, so the next scroll tries again.
            pinnedPosition = pinnedView != null ? sectionPosition : -1;
        }
        // createPinnedView returns null before the list has a width, so the list stays unpinned
        // until a later scroll.
        if (pinnedView == null) {
            return;
        }

        // The next visible header pushes the pinned one up as it reaches it.
        pinnedOffset = 0;
        int lastVisible = Math.min(firstVisibleItem + visibleItemCount, adapter.getCount());
        for (int position = firstVisibleItem + 1; position < lastVisible; position++) {
            if (isPinned(pinnedAdapter, position)) {
                // Children start at the first visible row, so the child index is the position
                // minus firstVisibleItem.
                View child = getChildAt(position - firstVisibleItem);
                if (child != null) {
                    // This is negative once the next header's top, measured below the top padding,
                    // comes within the pinned height. For example, top 30, padding 0 and height 48
                    // give -18, so the copy is drawn 18 px higher.
                    int overlap = child.getTop() - getPaddingTop() - pinnedView.getHeight();
                    if (overlap < 0) {
                        pinnedOffset = overlap;
                    }
                }
                // Only the first header below the top row is checked.
                break;
            }
        }
        invalidate();
    }

    private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
        return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private View createPinnedView(PinnedSectionListAdapter adapter, int position) {
        // The same inner width as the rows; it is zero or less before the list has been laid out.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return null;
        }
        // Passing a null convertView makes the adapter build a fresh view instead of reusing a row
        // on screen.
        View view = adapter.getView(position, null, this);
        if (view == null) {
            return null;
        }

        int heightSpec;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A fixed positive layout height is kept exactly; match_parent, wrap_content or no params
        // measure with no height limit.
        if (layoutParams != null && layoutParams.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin because it has no parent; dispatchDraw moves the canvas to place
        // it.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the copy lands on top of them.
        super.dispatchDraw(canvas);

        View view = pinnedView;
        // Skips a copy that was never measured to a visible size.
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            int saveCount = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            // The clip keeps the copy from painting outside its own bounds.
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            view.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
}
