package com.melnolia.typingsound.touchtones.keypresssounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 *
 * GridLayoutManager for use with RecyclerView.
 * SpanCount argument passed into constructor is only a guide.
 */
public class ColumnGridLayoutManager  extends GridLayoutManager {
    /**
     * Mirrors the last value given to setSpanCount. It is the base count that every recomputation
     * starts from.
     */
    protected int spanCount;
    /**
     * Weak, so the layout manager never keeps a detached RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the given count unchanged until the view is attached and measured.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = this.recyclerViewRef.get();
        if (rv == null) {
            return spanCount;
        }

        // RecyclerView's width is 0 in onAttachedToWindow.
        // So this adds layout listener.
        if (rv.getWidth() == 0) {
            // The listener removes itself after the first layout and recomputes once the width is
            // known.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(rv));
            return spanCount;
        }

        Context context = rv.getContext();

        // this optimizes the grid to select the best spanCount
        int optimalSpanCount = spanCount;
        if (ScreenUtils.hasScreenWidth(context)) {
            int viewWidth = rv.getWidth();
            // The target column width is the screen width divided by the base count. Example: a
            // 1080 px screen with 3 columns gives 360.
            int minColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
            int minDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            int newSpanCount = 0;

            // the following is a bit of a brute force approach. but when we know the screen width
            // and preferred column width it works nicely to determine the job of the
            // closest fit on the number of columns to choose
            int upperBound = spanCount + 9;
            // Tries spanCount to spanCount+8 columns and stops once the difference starts growing.
            // Example: a 1440 px view with a target of 360 gives diffs of 120, 0 and 72 for 3, 4
            // and 5 columns, so 4 wins. The result is never below spanCount.
            for (newSpanCount = spanCount; newSpanCount < upperBound; newSpanCount++) {
                int diff = Math.abs(viewWidth / newSpanCount - minColumnWidth);

                if (diff < minDiff) {
                    minDiff = diff;
                    optimalSpanCount = newSpanCount;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
        }

        return optimalSpanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        // the observer it was added to; a detached view returns another one
        private ViewTreeObserver observer;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            this.observer = recyclerView.getViewTreeObserver();
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // remove listener
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Uses the outer spanCount field, so the base count and not the current grid width
            // drives the result.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);

        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView view,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
