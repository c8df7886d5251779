/*
 * Supplies GridLayoutManager span sizes for a StreamAdapter: a cell whose data
 * StreamDataUtils.isWide reports as wide takes maxWidth spans, and any other cell takes one.
 * Wideness is cached in wideSpans, which an observer registered on the adapter keeps aligned with
 * adapter positions. Change events rebuild the whole cache, while range inserts, removes and moves
 * edit it in place. Each update invalidates the span-index cache that the constructor enables.
 */
package com.ixrotor.android.mln.streams.util;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wide cells occupy the full width of the parent; all other cells occupy a single span.
 */
public class CellAdapterSpanLookup extends GridLayoutManager.SpanSizeLookup {
    /**
     * Entry i holds the wideness of the cell at adapter position i.
     */
    private List<Boolean> wideSpans = new ArrayList<>();
    private final RecyclerView.AdapterDataObserver observer;
    @Nullable private StreamAdapter adapter;
    /**
     * Span count given to wide cells and to any position outside the cache.
     */
    private int maxWidth;

    public CellAdapterSpanLookup(int maxWidth, StreamAdapter adapter) {
        this.maxWidth = maxWidth;
        observer = new CellDataObserver();
        setSpanIndexCacheEnabled(true);
        setAdapter(adapter);
    }

    public void setAdapter(@Nullable StreamAdapter adapter) {
        // The old adapter is unregistered first so its later events no longer edit wideSpans.
        // Passing null leaves the cache as it was.
        if (this.adapter != null) {
            clear();
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerAdapterDataObserver(observer);
            syncSpans();
        }
    }

    /**
     * It is the responsibility of the caller to clean up any dependencies on the passed StreamAdapter
     */
    public void clear() {
        // Only detaches the observer; wideSpans keeps its values until a new adapter is synced.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
            this.adapter = null;
        }
    }

    //TODO: readjust cached positions without recalculating everything
    public void setColumns(int maxWidth) {
        // Wide cells now span the new width, so cached span indexes must be recomputed.
        this.maxWidth = maxWidth;
        invalidateSpanIndexCache();
    }

    @Override
    public int getSpanSize(int position) {
        // Example with wideSpans [true, false] and maxWidth 2: position 0 gives 2, position 1
        // gives 1, and position 5 gives 2.
        return position >= 0 && position < wideSpans.size() ?
                wideSpans.get(position) ? maxWidth : 1
                : maxWidth;
    }

    //TODO the better solution here would be to diff what is synced and avoid syncing items not really modified. not sure if this is feasable
    private void syncSpans() {
        // Rebuilds the cache by reading every cell from the adapter.
        Preconditions.checkNotNull(adapter, "syncSpans should always be called from the observer which requires us to hold reference to adapter");
        wideSpans.clear();

        int max = adapter.getItemCount();
        StreamAdapter.Cell cell;
        for (int i = 0; i < max; ++i) {
            cell = adapter.getCell(i);
            wideSpans.add(StreamDataUtils.isWide(cell.getData()));
        }
        invalidateSpanIndexCache();
    }

    /**
     * Observers run after the adapter already holds the new items, so getCell(position + i) reads
     * the inserted cells.
     */
    private void addSpans(int position, int itemCount) {
        Preconditions.checkNotNull(adapter, "addSpans should only ever be called from the observer");
        StreamAdapter.Cell cell;
        for (int i = 0; i < itemCount; ++i) {
            cell = adapter.getCell(position + i);
            wideSpans.add(position + i, StreamDataUtils.isWide(cell.getData()));
        }
        invalidateSpanIndexCache();
    }

    private void removeSpans(int position, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            // the list shifts down after each removal
            wideSpans.remove(position);
        }
        invalidateSpanIndexCache();
    }

    private class CellDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            syncSpans();
        }
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            syncSpans();
        }
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            syncSpans();
        }
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            addSpans(positionStart, itemCount);
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            removeSpans(positionStart, itemCount);
        }
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // The moved entries are re-read from the adapter at their new positions rather than
            // carried over.
            removeSpans(fromPosition, itemCount);
            addSpans(toPosition, itemCount);
        }
    }
}
