/*
 * Recalculates a grid's column count each time it is attached to a RecyclerView. On devices
 * DisplayUtils reports as tablets, it picks the count whose column width is nearest to screen
 * width divided by the stored count; elsewhere the stored count is kept. When the view has no
 * width yet, a one-shot global layout listener retries after layout.
 */
package com.synevo.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; cleared on detach, after which
     * computeSpanCount returns its default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last value passed to setSpanCount, and each recomputation starts from it as the
     * default.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int defaultValue) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultValue;
        } else {
            final int width = recyclerView.getWidth();
            int spanCount;
            // A width of 0 means the view is not laid out yet; the default is used now and the
            // listener recomputes after layout.
            if (width == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
                spanCount = defaultValue;
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isTablet(context)) {
                    // pick the span count whose column width is closest to the
                    // screen width divided by the default span count
                    spanCount = defaultValue;
                    int previousDifference = Integer.MAX_VALUE;
                    int prevSpanCount = defaultValue;
                    final int screenWidth = DisplayUtils.getScreenWidth(context);
                    int difference;
                    // Tries up to nine counts from defaultValue upward and stops at the first
                    // whose difference grows. Example: defaultValue 2, width 1600, screen 1200,
                    // target 600: count 2 gives 200, count 3 gives 67, count 4 gives 200, so 3 is
                    // returned. A tie keeps the earlier count and continues.
                    for (int i = 0; i < 9; previousDifference = difference) {
                        spanCount = defaultValue + i;
                        difference = Math.abs(width / spanCount - screenWidth / defaultValue);
                        if (difference >= previousDifference) {
                            if (difference > previousDifference) {
                                return prevSpanCount;
                            }

                            spanCount = prevSpanCount;
                        } else {
                            prevSpanCount = spanCount;
                        }

                        ++i;
                    }
                } else {
                    spanCount = defaultValue;
                }
            }

            return spanCount;
        }
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed before recomputing so the listener fires only once; the removal method has a
            // different name before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
