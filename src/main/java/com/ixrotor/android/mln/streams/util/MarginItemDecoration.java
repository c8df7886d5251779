/*
 * Supplies RecyclerView item offsets so the outer edges of a list or grid get the start and end
 * margins, while each gap between neighbouring items gets mid from both sides, making the gap
 * twice mid. getItemOffsets picks a grid or linear computation from the layout manager, then
 * caches the resulting Rect in the view's tag. Views the adapter no longer tracks, such as those
 * being animated out, reuse those last offsets. Offsets depend on the adapter's item count, so the
 * observer from createOffsetInvalidator, once registered with the adapter, forces recomputation
 * after insertions.
 */
package com.ixrotor.android.mln.streams.util;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixrotor.android.mln.streams.R;

import timber.log.Timber;

@SuppressWarnings("NullableProblems")
public class MarginItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Left and right offsets come from horizontalSpec and top and bottom from verticalSpec,
     * whatever the scroll orientation.
     */
    private final Spec horizontalSpec;
    private final Spec verticalSpec;

    // Format of Spec fields
    // [______][mmmmm[mmmmm]mmmm][______]
    //    s       (    mid    )      e
    //              (   m/2    )
    public static class Spec {
        public final int start;     // Item margin at the start
        public final int mid;    // Portion of item margin between items, shared by both
        public final int end;       // Item margin at the end

        /**
         * Uses half of pad as mid, so the gap between two items (mid + mid) matches the edge
         * margins: newSpec(16) gives start 16, mid 8, end 16 and a 16-pixel gap. Each value is
         * truncated to int, so newSpec(5) yields mid 2 and a 4-pixel gap.
         */
        public static Spec newSpec (float pad) {
            return new Spec(pad, pad / 2, pad);
        }

        public Spec(float s, float m, float e) {
            this.start = (int) s;
            this.mid = (int) m;
            this.end = (int) e;
        }

        public Spec withStart(float s) {
            return new Spec(s, mid, end);
        }

        /**
         * Takes the full gap and stores half of it as mid, so withMid(20) gives 10 on each side of
         * a 20-pixel gap; the constructor's m argument, by contrast, is stored unhalved.
         */
        public Spec withMid(float m) {
            return new Spec(start, m / 2, end);
        }

        public Spec withEnd(float e) {
            return new Spec((start), mid, e);
        }
    }

    public MarginItemDecoration(MarginItemDecoration.Spec horizontal, MarginItemDecoration.Spec vertical) {
        this.horizontalSpec = horizontal;
        this.verticalSpec = vertical;
    }

    /**
     * Only insertions trigger invalidateItemDecorations; an item that used to be last keeps its
     * end offset until decorations are recomputed after new items follow it.
     */
    public RecyclerView.AdapterDataObserver createOffsetInvalidator(final RecyclerView recyclerView) {
        return new RecyclerView.AdapterDataObserver() {

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                recyclerView.invalidateItemDecorations();
            }
        };
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Don't offset items that are about to be removed by the ItemAnimator.
        // We only give these views attention when they're being removed,
        // all other contexts are an error. Keep using the offsets from before.
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        // NO_POSITION means the view is no longer bound to an adapter position; its cached Rect
        // from the tag stands in, and without one the offsets stay as the super call left them and
        // a warning is logged.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            Rect previousItemDecoration = (Rect) view.getTag(R.id.tag_item_decoration);
            if (previousItemDecoration != null) {
                outRect.set(previousItemDecoration);
            } else {
                Timber.w("Attempting to get offsets for view that is not in the adapter: %s", view);
            }
            return;
        }

        // GridLayoutManager extends LinearLayoutManager, so the grid check must come first or
        // grids would get linear offsets; any other layout manager gets no computed offsets.
        if (layoutManager instanceof GridLayoutManager) {
            computeGridPadding((GridLayoutManager) layoutManager, view, parent, outRect);
        } else if (layoutManager instanceof LinearLayoutManager) {
            computeLinearPadding((LinearLayoutManager) layoutManager, view, parent, outRect);
        }

        // A copy is stored so later changes to outRect do not alter the cached offsets.
        view.setTag(R.id.tag_item_decoration, new Rect(outRect));
    }

    private void computeGridPadding(GridLayoutManager layoutManager,
                                    View view,
                                    RecyclerView parent,
                                    Rect outRect) {
       int position = parent.getChildAdapterPosition(view);
       RecyclerView.Adapter adapter = parent.getAdapter();
       int spanCount = layoutManager.getSpanCount();
       GridLayoutManager.SpanSizeLookup sizeLookup = layoutManager.getSpanSizeLookup();

       // For a vertical grid the span group is the row and the span index the column;
       // lastSpanGroup is the group of the final adapter item, used to spot items in the last row.
       int spanGroupIndex = sizeLookup.getSpanGroupIndex(position, spanCount);
       int spanIndex = sizeLookup.getSpanIndex(position, spanCount);
       int lastSpanGroup = sizeLookup.getSpanGroupIndex(adapter.getItemCount() - 1, spanCount);

       // Apply start padding for items on the leftmost column
       if (spanIndex == 0) {
           outRect.left = horizontalSpec.start;
       } else {
           outRect.left = horizontalSpec.mid;
       }

       // Apply start padding for items on the topmost row
       if (spanGroupIndex == 0) {
           outRect.top = verticalSpec.start;
       } else {
           outRect.top = verticalSpec.mid;
       }

       // Apply end padding for items on the rightmost or bottommost end of the stack
       int spanSize = sizeLookup.getSpanSize(position);
       // An item ends its row when its span range reaches spanCount: with spanCount 3, an item at
       // spanIndex 1 with span size 2 ends at 3 and gets the end margin.
       if (spanIndex + spanSize == spanCount) {
           outRect.right = horizontalSpec.end;
       } else {
           outRect.right = horizontalSpec.mid;
       }

       if (spanGroupIndex == lastSpanGroup) {
           outRect.bottom = verticalSpec.end;
       } else {
           outRect.bottom = verticalSpec.mid;
       }
    }

    private void computeLinearPadding(LinearLayoutManager layoutManager,
                                      View view,
                                      RecyclerView parent,
                                      Rect outRect) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // first and last are both true for a single-item adapter, giving start and end on both
        // sides of the scroll axis.
        boolean first = position == 0;
        boolean last = position == adapter.getItemCount() -1;
        
        if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
        }

        // Along the scroll axis only the first and last items get start and end; the cross axis
        // always gets the full start and end margins.
        if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
            outRect.left = first ? horizontalSpec.start : horizontalSpec.mid;
            outRect.top = verticalSpec.start;
            outRect.right = last ? horizontalSpec.end : horizontalSpec.mid;
            outRect.bottom = verticalSpec.end;
        } else {
            outRect.left = horizontalSpec.start;
            outRect.top = first ? verticalSpec.start : verticalSpec.mid;
            outRect.right = horizontalSpec.end;
            outRect.bottom = last ? verticalSpec.end : verticalSpec.mid;
        }
    }
}
