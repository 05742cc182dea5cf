/*
 * Wraps the caller's adapter in HeaderAdapter so the first headers.size() × columns cells of the
 * grid belong to headers. Each header's FrameLayout fills the first cell of its row, and the other
 * cells of that row get blank filler views that copy the header's measured height. Positions after
 * the header cells are shifted down by the header cell count and passed to the wrapped adapter. A
 * DataSetObserver registered on the wrapped adapter passes its change notices on to the grid.
 */
package com.alterel.xcamera.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with header rows above its items. Each header fills a whole row: it sits in the first
 * cell and stretches over the row, while the other cells of that row stay empty at its height.
 */
public class HeaderFooterGridView extends GridView {
    /**
     * Order here is row order: header i owns row i, cells i × columns up to (i + 1) × columns − 1.
     */
    private List<Header> headers = new ArrayList<Header>();

    private static class Header {
        FrameLayout container;
        Object data;
        boolean selectable;
    }

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Add headers before setAdapter; the adapter is wrapped only when headers exist then.
     */
    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        // The width is forced to the grid's inner width, so the container spans the whole row
        // rather than one column; for example, a grid 1080 px wide with 24 px padding on each side
        // gives an exact width of 1032. The height spec given by the grid is passed through
        // unchanged.
        header.container = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = HeaderFooterGridView.this.getMeasuredWidth()
                        - HeaderFooterGridView.this.getPaddingLeft() - HeaderFooterGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        header.container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        header.data = data;
        header.selectable = isSelectable;
        headers.add(header);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old wrapper's observer is removed from its inner adapter, so that adapter no longer
        // forwards notices to a wrapper the grid has dropped.
        ListAdapter old = getAdapter();
        if (old instanceof HeaderAdapter) {
            HeaderAdapter oldHeaderAdapter = (HeaderAdapter) old;
            oldHeaderAdapter.adapter.unregisterDataSetObserver(oldHeaderAdapter.observer);
        }
        // With no headers, or a null adapter, the adapter is passed through unwrapped.
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private class HeaderAdapter extends BaseAdapter {
        private ListAdapter adapter;
        private DataSetObserver observer;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // The observer is kept in a field so that setAdapter can unregister it later.
            adapter.registerDataSetObserver(observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int columns() {
            // The column count is clamped to at least 1, so the division and modulo used on
            // positions never work with zero or a negative count.
            return Math.max(getNumColumns(), 1);
        }

        private int headerCells() {
            // For example, 2 headers in a 3-column grid take 6 cells, and item 0 of the wrapped
            // adapter sits at position 6.
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // Only the first cell of a header row carries the header's data. With 3 columns,
                // position 3 returns headers.get(1).data, while position 4 (4 % 3 = 1) returns
                // null.
                return position % columns() == 0 ? headers.get(position / columns()).data : null;
            }
            return adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            // All header and filler cells report id −1.
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // This is false because filler cells, and headers that are not selectable, are
            // disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // Filler cells are never enabled; the header's own cell follows its selectable
                // flag.
                return position % columns() == 0 && headers.get(position / columns()).selectable;
            }
            return adapter.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // No extra view type is added for headers, because header cells report
            // IGNORE_ITEM_VIEW_TYPE.
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Header cells are never recycled into item cells.
            return position < headerCells() ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // The same container object is returned each time for its row's first cell.
            final FrameLayout container = headers.get(position / columns()).container;
            if (position % columns() == 0) {
                return container;
            }
            // A new filler view is made on each call. Its width comes from the grid's spec, and
            // its height is the container's last measured height, so the row matches the header's
            // height.
            return new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), container.getMeasuredHeight());
                }
            };
        }
    }
}
