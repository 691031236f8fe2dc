package com.mivorio.dev530485.app487404;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * An empty reference makes computeSpanCount fall back to the given count until a view is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * On large screens this tries span counts from specifiedSpanCount up to specifiedSpanCount +
     * 8. It keeps the one whose column width is nearest the reference width divided by
     * specifiedSpanCount. Example: with a reference width of 1200, a specified count of 2 and a
     * view width of 1600, the target is 600. Two columns miss it by 200, three by 67 and four by
     * 200, so the loop stops and 3 is returned. A specifiedSpanCount of 0 divides by zero here.
     */
    protected final int computeSpanCount(int specifiedSpanCount) {
        int spanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return specifiedSpanCount;

        // Each call made before layout adds another listener, and each one removes itself after
        // its first run.
        if (recyclerView.getWidth() == 0) {
            // RecyclerView isn't laid out yet - recompute once layout has happened.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
            return specifiedSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ThemeUtils.isLargeScreen(context)) {
            // Large screen - pick the span count whose column width is closest to the reference column width
            int viewWidth = recyclerView.getWidth();
            int minWidth = ThemeUtils.getReferenceWidth(context) / specifiedSpanCount;
            int bestSpanCount = specifiedSpanCount;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                spanCount = specifiedSpanCount + i;
                int diff = Math.abs(viewWidth / spanCount - minWidth);
                if (diff < bestDiff) {
                    // This is the best match so far
                    bestSpanCount = spanCount;
                    bestDiff = diff;
                } else if (diff > lastDiff) {
                    // The difference is growing again, so greater span counts
                    //  will not be better.  So we
                    //  might as well terminate the loop right now!
                    break;
                }
                lastDiff = diff;
            }
            spanCount = bestSpanCount;
        } else {
            // Otherwise - return specified span count
            spanCount = specifiedSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recompute the span count for the attached RecyclerView
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recomputations start from this field. They apply their result through
        // super.setSpanCount, so it keeps the count that was asked for.
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once, even though setSpanCount
            // below can trigger another layout pass.
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
