package com.lorrolia.djlaylaylay;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager with scaleable-size columns
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the layout manager does not keep a detached RecyclerView alive. It is an empty
     * reference rather than null, so get() is always callable.
     */
    protected WeakReference<RecyclerView> recyclerView;
    /**
     * Holds the last count passed to setSpanCount. The computed counts are set through the
     * superclass, so each recompute starts from the given count and not from the previous result.
     */
    protected int spanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
        * Callback method to be invoked when the global layout state or the visibility of views
        * within the view tree changes
        */
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once. removeGlobalOnLayoutListener
            // is the name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // We need to wait for the recylerview to be measured before we know its layout width
            // Once we know its width, we can set the span count
            // If the width is still 0, computeSpanCount registers a fresh listener and returns the
            // count unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);

        // set new span count when view have been attached to its window
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * On large screens, tries the given column count and up to eight more and returns the one
     * whose column width comes closest to the screen width divided by the given column count.
     * The search stops as soon as the difference starts to grow again.
     * Otherwise, or while the RecyclerView is missing or not measured yet, the given count is returned.
     */
    protected final int computeSpanCount(int columns) {
        RecyclerView recyclerView = this.recyclerView.get();
        int rval = columns;

        if (null != recyclerView) {
            if (recyclerView.getWidth() == 0) { // width of recyclerview have not been initialised yet, so have to post a request when ready
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();

                if (DisplayUtils.isLargeScreen(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    // columns must be above 0. Example: screen 800, 4 columns gives 200; a 1000
                    // wide view tries 4→250 (diff 50), 5→200 (diff 0), 6→166 (diff 34, growing),
                    // so 5 is chosen.
                    int desiredColumnWidth = DisplayUtils.getScreenWidth(context) / columns;
                    int smallestColumnDiff = Integer.MAX_VALUE;
                    int previousColumnDiff = Integer.MAX_VALUE;
                    int columnDiff = 0;

                    for (int index = columns; index < columns + 9; ++index) {
                        int newColumnWidth = recyclerViewWidth / index;
                        columnDiff = Math.abs(newColumnWidth - desiredColumnWidth);
                        // Strict comparison keeps the smaller count on a tie.
                        if (columnDiff < smallestColumnDiff) {           // Check of the current column width is more similar to our desired column width
                            smallestColumnDiff = columnDiff;
                            rval = index;
                        } else if (columnDiff > previousColumnDiff) {      // Since column width now is starting to grow further apart from the desired column width,
                            break;                                      // we stop searching
                        }
                        previousColumnDiff = columnDiff;
                    }
                }
            }
        }

        return rval;
    }
}
