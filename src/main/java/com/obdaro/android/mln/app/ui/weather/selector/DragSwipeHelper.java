/*
 * Tells the list's touch helper what each row may do and passes moves and swipes back to the rows.
 * Rows that implement DragSwipeHolder decide for themselves whether they can be dragged up or down
 * or swiped right. Any other row gets no movement at all, and a drag starts after a long press.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.HapticFeedbackConstants;

import com.google.common.base.Preconditions;

import timber.log.Timber;

/**
 * Callback for handling drag and swipe of {@link DragSwipeHolder} rows.
 */
public class DragSwipeHelper extends ItemTouchHelper.Callback {

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                  int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Gives haptic feedback only when a drag begins, not when a swipe begins.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            viewHolder.itemView.performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        int dragFlags;
        int swipeFlags;
        if (viewHolder instanceof DragSwipeHolder) {
            DragSwipeHolder holder = (DragSwipeHolder) viewHolder;
            dragFlags = 0x0;
            swipeFlags = 0x0;
            // Only rightward swipes and vertical drags are allowed. For example, a swipeable but
            // not draggable row gets RIGHT swipe flags and no drag flags.
            if (holder.isSwipeable()) {
                swipeFlags |= ItemTouchHelper.RIGHT;
            }
            if (holder.isDragable()) {
                dragFlags |= ItemTouchHelper.UP
                        | ItemTouchHelper.DOWN;
            }
        } else {
            dragFlags = 0x0;
            swipeFlags = 0x0;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
        boolean wasMoveHandled = false;
        if (viewHolder instanceof DragSwipeHolder
                && target instanceof DragSwipeHolder) {

            DragSwipeHolder srcHolder = (DragSwipeHolder) viewHolder;
            DragSwipeHolder targetHolder = (DragSwipeHolder) target;

            // The target must also be draggable, so fixed rows cannot be displaced by a dragged
            // one. The holder's result decides whether the helper treats the item as moved.
            if (targetHolder.isDragable()) {
                wasMoveHandled = srcHolder.onDrag(targetHolder);
            }
        }
        Timber.d("onMove called and holder.onDrag returned " + wasMoveHandled);
        return wasMoveHandled;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getMovementFlags gives other holder types no swipe flags, so a swipe should only reach
        // DragSwipeHolder rows; anything else throws IllegalStateException.
        Preconditions.checkState(
                viewHolder instanceof DragSwipeHolder,
                "Swipe shouldn't happen if we don't grok this ViewHolder type"
        );
        ((DragSwipeHolder) viewHolder).onSwiped();
        Timber.d("onSwiped called");
    }
}
