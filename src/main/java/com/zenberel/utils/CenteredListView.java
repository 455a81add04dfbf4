/*
 * A vertical picker that keeps one cell centred. It is built on a ScrollView that holds a
 * 100000-px RelativeLayout, where cell i sits at CONTAINER_MIDDLE + i * cellHeight, so negative
 * indices above the middle are available for the infinite, wrapping mode. onScrollChanged creates
 * adapter views for the cells in view and recycles the rest. Flings run a Scroller posted on the
 * main-thread handler, and when motion ends, scrollToCenterIndex snaps to the nearest cell and
 * reports its adapter index. setAdapter, setSelectedIndex and the first layout pass all scroll to
 * the selected cell with the same centring formula.
 */
package com.zenberel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CenteredListView extends ScrollView {
    private Adapter adapter;

    /**
     * Cell height in pixels and the divisor in every index calculation; if it is still 0 at first
     * layout, it becomes the view's own height, giving one cell per screen.
     */
    private int cellHeight; //Height of cell
    /**
     * A view-coordinate index set only by setAdapter and setSelectedIndex; user scrolling does not
     * update it, so it can differ from the last index passed to the listener.
     */
    private int selectedIndex; //cell in the center of list

    /**
     * Views scrolled out of range wait here until getView can reuse them as its convertView.
     */
    private LinkedList<View> viewsToReuse = new LinkedList<View>();
    /**
     * Keys are view-coordinate indices, which can be negative, not adapter positions.
     */
    private Map<Integer, View> visibleViews = new HashMap<Integer, View>();

    private OnItemSelectedListener listener;

    private boolean infinite;
    /**
     * Keeps onScrollChanged from building views before the first layout has fixed cellHeight and
     * the starting scroll.
     */
    private boolean layoutFinished = false;

    private Scroller scroller;
    private Runnable scrollerTask;

    private Handler mainLoopHandler;

    private RelativeLayout container;

    private static final int CONTAINER_SIZE = 100000;
    /**
     * Index 0 starts here, halfway down the container, leaving room for negative indices above it.
     */
    private static final int CONTAINER_MIDDLE = 50000;

    public interface OnItemSelectedListener {
        void onItemSelected(CenteredListView listView, int index);
    }

    public CenteredListView(Context context) {
        this(context, null /* attrs */);
    }

    public CenteredListView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        
        if (!this.isInEditMode())
            mainLoopHandler = new Handler(Looper.getMainLooper());

        setVerticalFadingEdgeEnabled(false);
        setVerticalScrollBarEnabled(false);
        setClickable(false);
        setFocusable(false);

        container = new RelativeLayout(context);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTAINER_SIZE);
        container.setLayoutParams(params);

        addView(container);

        // Runs once, after the first layout, to fill in cellHeight and centre selectedIndex;
        // scrolling before this would use a zero height.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (cellHeight == 0)
                    cellHeight = getHeight();

                layoutFinished = true;

                // Worked example of the centring formula: with height 150, cellHeight 50 and index
                // 2, y = 50000 + 100 - 50 = 50050, so the cell's top at 50100 sits 50 px down with
                // 50 px left below it.
                scrollTo(0, CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight) / 2);

                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        scroller = new Scroller(getContext());
        scrollerTask = new Runnable() {
            public void run() {
                // Advances the fling by one step per run, and the task reposts itself until the
                // scroller finishes.
                scroller.computeScrollOffset();
                scrollTo(0, scroller.getCurrY());

                if (!infinite) {
                    int centerIndex;
                    int currentY = getScrollY();

                    // Java division truncates toward zero, so above the middle one is subtracted
                    // to round down: with cellHeight 50, an offset of -30 gives -30/50 = 0, then
                    // -1.
                    if (getHeight() / 2 + currentY >= CONTAINER_MIDDLE)
                        centerIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
                    else
                        centerIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight - 1;


                    // In bounded mode the fling stops once the centre passes the first or last
                    // cell, and the snap then clamps it back into range.
                    if (centerIndex < 0)
                        scroller.forceFinished(true);

                    if (adapter == null || centerIndex >= adapter.getCount())
                        scroller.forceFinished(true);

                }

                if (!scroller.isFinished())
                    mainLoopHandler.post(this);
                else
                    scrollToCenterIndex();
            }
        };
    }

    /**
     * Snaps to the cell at the centre and notifies the listener; with a missing or empty adapter
     * it does nothing, because indexInAdapter would divide by a zero count.
     */
    private void scrollToCenterIndex() {

        if (adapter == null)
            return;

        if (adapter.getCount() == 0)
            return;

        int middleVisibleIndex = currentMiddleIndex();

        // smoothScrollTo animates through ScrollView, so onScrollChanged keeps filling cells
        // during the snap.
        smoothScrollTo(0, CONTAINER_MIDDLE + cellHeight * middleVisibleIndex - (getHeight() - cellHeight) / 2);

        // The listener fires when the snap starts and reports the target cell, not after the
        // animation ends.
        if (listener != null)
            listener.onItemSelected(this, indexInAdapter(middleVisibleIndex));

    }

    /**
     * Uses the same round-down division as the fling task; in bounded mode the result is clamped
     * to 0..count-1, which needs a non-null adapter.
     */
    private int currentMiddleIndex() {
        int middleVisibleIndex;
        int currentY = getScrollY();

        if (getHeight() / 2 + currentY >= CONTAINER_MIDDLE)
            middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
        else
            middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight - 1;

        if (!infinite) {
            if (middleVisibleIndex < 0)
                middleVisibleIndex = 0;

            if (middleVisibleIndex >= adapter.getCount())
                middleVisibleIndex = adapter.getCount() - 1;
        }
        return middleVisibleIndex;
    }

    /**
     * Wraps a view index into 0..count-1, including negative indices: with 5 items, 12 gives 2, -7
     * gives 5 - 2 = 3, and -5 gives 0.
     */
    private int indexInAdapter(int indexInView) {
        int indexInAdapter;
        if (indexInView >= 0) {
            indexInAdapter = indexInView % adapter.getCount();
        } else {
            int rem = -indexInView % adapter.getCount();
            if (rem == 0) {
                indexInAdapter = 0;
            } else {
                indexInAdapter = adapter.getCount() - rem;
            }
        }
        return indexInAdapter;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        if (layoutFinished && adapter != null && adapter.getCount() != 0) {
            int firstVisibleIndex;
            int lastVisibleIndex;

            // The first and last visible indices use the top t and the bottom t + height with the
            // same round-down rule, so a partly visible cell at either edge is included.
            if (t >= CONTAINER_MIDDLE)
                firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight;
            else
                firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight - 1;

            if (getHeight() + t >= CONTAINER_MIDDLE)
                lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight;
            else
                lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight - 1;

            // Iterates over a copy of the keys because entries are removed from visibleViews
            // inside the loop.
            Set<Integer> visibleIndexes = new TreeSet<Integer>(visibleViews.keySet());

            for (Integer index : visibleIndexes) {
                if (!(index >= firstVisibleIndex && index <= lastVisibleIndex)) {
                    View viewToRemove = visibleViews.get(index);

                    container.removeView(viewToRemove);

                    visibleViews.remove(index);

                    viewsToReuse.add(viewToRemove);
                }
            }

            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                if (visibleViews.get(i) == null) {
                    // Bounded mode leaves indices outside the adapter empty, so blank space shows
                    // above the first item and below the last.
                    if (infinite || (i >= 0 && i < adapter.getCount())) {
                        int indexInAdapter = indexInAdapter(i);
                        // poll returns null when the pool is empty, which lets the adapter create
                        // a fresh view.
                        View newView = adapter.getView(indexInAdapter, viewsToReuse.poll(), container);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
                        // Placement follows the same layout rule from CONTAINER_MIDDLE, so a
                        // recycled view lands in its new slot.
                        params.topMargin = CONTAINER_MIDDLE + cellHeight * i;

                        newView.setLayoutParams(params);

                        container.addView(newView);

                        visibleViews.put(i, newView);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean eventConsumed = super.onTouchEvent(ev);

        if (eventConsumed) {
            // On release with no custom fling running, the view snaps at once; after a fling, the
            // fling task snaps when it finishes.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (scroller.isFinished()) {
                    scrollToCenterIndex();
                }
            } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // A new touch cancels any running fling so that the posted task does not fight the
                // finger.
                mainLoopHandler.removeCallbacks(scrollerTask);
                scroller.forceFinished(true);
            }
        }

        return eventConsumed;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;

        // Removes the old cells without pooling them, since they came from the previous adapter.
        Set<Integer> visibleIndexes = new TreeSet<Integer>(visibleViews.keySet());

        for (Integer index : visibleIndexes) {
            View viewToRemove = visibleViews.get(index);

            container.removeView(viewToRemove);

            visibleViews.remove(index);
        }

        // Views built by the previous adapter may use a different layout, so none are reused.
        viewsToReuse.clear();

        selectedIndex = 0;

        final int y = CONTAINER_MIDDLE + selectedIndex * cellHeight
                - (getHeight() - cellHeight) / 2;

        // scrollTo the current position reports no scroll change, so the fill is triggered
        // directly to build the new adapter's views.
        if (y == getScrollY()) {
            onScrollChanged(0, y, 0, 0);
        } else {
            scrollTo(0, y);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void fling(int velocityY) {
        // Replaces ScrollView's own fling with the shared Scroller, bounded by the container
        // height, so the fling task can stop it and snap.
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
        mainLoopHandler.post(scrollerTask);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return listener;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public boolean isInfinite() {
        return this.infinite;
    }

    /**
     * Ignored while there is no adapter or it is empty; the position is in view coordinates, and
     * bounded mode does not clamp it here.
     */
    public void setSelectedIndex(int position) {
        if (adapter != null && adapter.getCount() != 0) {
            selectedIndex = position;
            final int y = CONTAINER_MIDDLE + selectedIndex * cellHeight
                    - (getHeight() - cellHeight) / 2;
            if (y == getScrollY()) {
                onScrollChanged(0, y, 0, 0);
            } else {
                scrollTo(0, y);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
