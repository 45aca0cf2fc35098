/*
 * Grid layout manager that, on wide screens, raises the column count above a minimum so each
 * column comes out near a target width. The RecyclerView is held weakly from attach to detach. If
 * the view has no width yet, a one-shot global layout listener recomputes and applies the span
 * count after layout.
 */
package com.pelmetec.family;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columns;
    /**
     * Weak so the manager does not keep a detached view alive; it is empty outside attach, which
     * makes computeSpanCount return the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        this.columns = columns;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; below API 16 only the older
            // method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // If the width is still zero here, computeSpanCount registers another listener and
            // returns the minimum.
            layoutManager.setSpanCount(computeSpanCount(columns));
        }
    }

    /**
     * Tries up to nine counts from minColumns upward and stops once the gap to the target starts
     * growing; ties keep the smaller count. Example: width 1200, base width 600 and minimum 2 give
     * a target of 300. Two columns give 600 (gap 300), 3 give 400 (gap 100), 4 give 300 (gap 0),
     * and 5 give 240 (gap 60, which is larger than before), so 4 is chosen. minColumns must not be
     * zero.
     */
    protected final int computeSpanCount(int minColumns) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minColumns;
        }

        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recompute once the width is known
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new SpanCountUpdater(recyclerView));
            return minColumns;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isWideScreen(context)) {
            int totalWidth = recyclerView.getWidth();
            int targetWidth =
                    ScreenUtils.getBaseWidth(context) / minColumns;

            int span = minColumns;

            int smallestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            final int MAX_CANDIDATES = 9;

            // pick the column count whose width is closest to the target width
            for (int extraColumns = 0;
                 extraColumns < MAX_CANDIDATES;
                 extraColumns++) {
                int candidate = minColumns + extraColumns;
                int columnWidth = totalWidth / candidate;
                int difference = Math.abs(columnWidth - targetWidth);

                if (difference < smallestDifference) {
                    span = candidate;
                    smallestDifference = difference;
                } else if (difference > previousDifference) {
                    break;
                }
                previousDifference = difference;
            }
            return span;
        } else {
            return minColumns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }
}
