/*
 * Watches a RecyclerView adapter and tells a listener whether it has zero items. setAdapter moves
 * the registration from any previous adapter and reports the current state at once. Later data
 * events report only when emptiness flips. The listener and the adapter are held through weak
 * references, so the watcher alone does not keep them alive.
 */
package com.ixrotor.android.mln.streams.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class EmptyRecyclerViewWatcher extends RecyclerView.AdapterDataObserver {

    public interface OnEmptyStatusListener {
        void onEmpty(boolean isEmpty);
    }

    private WeakReference<OnEmptyStatusListener> wOnEmptyStatusListener = new WeakReference<>(null);
    private WeakReference<RecyclerView.Adapter> wAdapter = new WeakReference<>(null);
    /**
     * Last emptiness seen; starts true, so a first adapter with items counts as a change.
     */
    private boolean isEmpty = true;

    public EmptyRecyclerViewWatcher(@NonNull OnEmptyStatusListener onEmptyStatusListener) {
        this.wOnEmptyStatusListener = new WeakReference<>(onEmptyStatusListener);
    }

    public void setAdapter(@NonNull RecyclerView.Adapter adapter) {
        // Unregisters from the previous adapter so its events stop affecting the reported state.
        RecyclerView.Adapter oldAdapter = wAdapter.get();
        if(oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this);
        }

        wAdapter = new WeakReference<>(adapter);
        adapter.registerAdapterDataObserver(this);
        // Forced, so the listener learns the new adapter's state even if it matches the old one.
        checkEmpty(true);
    }

    /**
     * Example: after being empty, an insert makes the count 3, so false differs from isEmpty and
     * onEmpty(false) is sent; a second insert sends nothing.
     */
    private void checkEmpty(boolean forceSend) {
        RecyclerView.Adapter adapter = wAdapter.get();
        boolean isNewlyEmpty = adapter.getItemCount() == 0;
        if(forceSend || isNewlyEmpty != isEmpty) {
            // only notify when the status changes, or when forced
            OnEmptyStatusListener listener = wOnEmptyStatusListener.get();
            if (listener != null) {
                listener.onEmpty(isNewlyEmpty);
            }
        }
        // Recorded even when the listener has been collected, so the next change is still judged
        // against the true previous state.
        isEmpty = isNewlyEmpty;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // Every data event, including range changes and moves that cannot alter the count, goes
        // through the same unforced check.
        checkEmpty(false);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        checkEmpty(false);
    }
}
