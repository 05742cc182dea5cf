/*
 * Builds one child per adapter position whenever dataChanged is set, then measures each child at
 * the list's height and places them side by side from x = 0. setAdapter and the DataSetObserver
 * set dataChanged and request layout; onLayout clears the flag and rebuilds. The list takes every
 * touch through onInterceptTouchEvent. Its GestureDetector turns drags into calls to the clamping
 * scrollTo, and turns taps into performItemClick by hit-testing child bounds in content
 * coordinates. Child indices equal adapter positions, and selection uses them too.
 */
package com.alterel.xcamera.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * List that lays its adapter's items out in one row, left to right, each at its own width and
 * the list's height. A drag scrolls the row within its bounds; a tap on an item reports it to
 * the OnItemClickListener. All items are built whenever the data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * This is a child index, which equals the adapter position because one child is built for
     * every position.
     */
    private int selectedPosition = INVALID_POSITION;
    /**
     * Set by setAdapter and the observer, and cleared in onLayout once the children are rebuilt.
     */
    private boolean dataChanged;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event lets the detector go on to receive the scroll
                // and tap events that follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so a finger moving left gives a
                // positive value and the content moves with the finger.
                scrollTo(getScrollX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The scroll offset is added to turn a view x into content x, matching the
                // children's left and right. For example, a tap at 100 with scrollX 250 gives 350,
                // which hits a child spanning 300 to 420.
                int x = (int) e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()) {
                        // The child index is passed as the adapter position and used to look up
                        // the id.
                        performItemClick(child, i, adapter.getItemId(i));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so its changes no longer trigger relayouts here.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // With a null adapter, onLayout removes all children and returns before clearing this
        // flag.
        dataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // getChildAt returns null for an index with no child.
        return selectedPosition == INVALID_POSITION ? null : getChildAt(selectedPosition);
    }

    /**
     * Scrolls just enough to show the whole item at position.
     */
    @Override
    public void setSelection(int position) {
        selectedPosition = position;
        View child = getChildAt(position);
        // For example, with scrollX 200 and width 500: a child at 100–250 gives scrollTo(100); a
        // child at 650–800 has a right edge past 700, giving scrollTo(300); a child already fully
        // visible causes no scroll.
        if (child != null && child.getLeft() < getScrollX()) {
            scrollTo(child.getLeft());
        } else if (child != null && child.getRight() > getScrollX() + getWidth()) {
            scrollTo(child.getRight() - getWidth());
        }
    }

    /**
     * Scrolls to x pixels from the row's start, kept within the row.
     */
    public void scrollTo(int x) {
        // Children are laid out from 0 with no gaps, so the last child's right edge is the total
        // content width.
        int contentWidth = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getRight();
        // The scroll is clamped to 0 .. contentWidth − width. With content 1200 and width 500 the
        // range is 0–700; content narrower than the view gives a negative upper bound, so the
        // result stays at 0.
        super.scrollTo(Math.max(0, Math.min(x, contentWidth - getWidth())), 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            removeAllViewsInLayout();
            return;
        }
        if (dataChanged) {
            dataChanged = false;
            // Old item views are handed back to the adapter for reuse.
            View[] old = new View[getChildCount()];
            for (int i = 0; i < old.length; i++) {
                old[i] = getChildAt(i);
            }
            removeAllViewsInLayout();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each old child is offered as the convertView for the same index, whatever its
                // view type.
                View child = adapter.getView(i, i < old.length ? old[i] : null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Without layout params a child wraps its width and fills the list's height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout with preventRequestLayout true adds the child without requesting
                // another layout while this one runs.
                addViewInLayout(child, -1, params, true);
            }
        }
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A positive explicit width is used exactly. WRAP_CONTENT, MATCH_PARENT (both negative
            // constants) and 0 get UNSPECIFIED, so the child picks its own width.
            int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
        // The scroll is clamped again because the content width may have shrunk, for example after
        // items were removed.
        scrollTo(getScrollX());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch reaches here, because onInterceptTouchEvent always takes events away from
        // the children.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Items never get the touch: taps are reported through performItemClick.
        return true;
    }
}
