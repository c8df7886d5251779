/*
 * Keeps a master list of cells and mirrors into an Adapter only the cells that have been shown, in
 * master order. A cursor walks the master list from the front: a cell without a Preparable is
 * shown at once, while a cell with one is prepared and the walk stops there until that prepare
 * completes or is backgrounded. A cell behind the cursor that finishes later is inserted at its
 * place among the shown cells. Adapter positions are found by counting SHOWN cells before a master
 * index. Each show or hide sends a per-item notification unless notifying is switched off for a
 * batch that ends with one notifyChanged.
 */
package com.ixrotor.android.mln.streams.adapter.preparable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class PrepareCellList<C extends PrepareCellList.PrepCell> {
    /**
     * A cell whose Preparable is absent counts as prepared from the moment it is wrapped.
     */
    public interface PrepCell {
        Optional<Preparable> getPreparable();
    }

    /**
     * Receives only the visible subset; every position passed to showCell, hideCell and the notify
     * methods is an adapter position, not a master-list index.
     */
    public interface Adapter<C extends PrepCell> {
        void clearCells();

        int getItemCount();
        void showCell(int pos, C data);
        void hideCell(int pos);

        void notifyChanged();
        void notifyInserted(int pos);
        void notifyRemoved(int pos);
    }

    /**
     * Returned by getAdapterPosition when the count of shown cells reaches the adapter's item
     * count; also matches what List.indexOf returns for a missing state.
     */
    private static final int NOT_IN_ADAPTER = -1;
    /**
     * Lifecycle WAITING_FOR_PREPARE -> PREPARING -> PREPARED -> SHOWN; cancelling drops back to
     * WAITING_FOR_PREPARE, and hiding re-derives the state through resetState.
     */
    private static class CellState<C extends PrepCell> {
        static final int WAITING_FOR_PREPARE = 0;
        static final int PREPARING = 1;
        static final int PREPARED = 2;
        static final int SHOWN = 3;

        int state;
        final C cell;

        public CellState(C cell) {
            this.cell = cell;
            resetState();
        }

        /**
         * A cell with no Preparable goes straight to PREPARED, so updateCursor shows it without
         * calling prepare.
         */
        void resetState() {
            final Optional<Preparable> op = cell.getPreparable();
            if (op.isPresent()) {
                state = WAITING_FOR_PREPARE;
            } else {
                state = PREPARED;
            }
        }
    }

    private final Adapter<C> adapter;
    /**
     * When false, showCell and hideCell change the adapter without per-item notifications, and the
     * caller sends one notifyChanged afterwards.
     */
    private boolean notifyOnChange = true;
    private final List<CellState<C>> masterList = new ArrayList<>();

    /**
     * Master index of the next cell to advance; cells below it have been shown or have had their
     * preparation started.
     */
    private int cursorPosition = 0;

    public PrepareCellList(Adapter<C> adapter) {
        // Empties the adapter so it starts in step with the empty master list.
        adapter.clearCells();
        this.adapter = adapter;
    }

    /**
     * Replaces all cells with the given content
     */
    public void setCells(List<C> cellList) {
        adapter.clearCells();
        // Cancelling sets an in-flight cell back to WAITING_FOR_PREPARE, so a late onPrepComplete
        // from it returns early instead of showing a dropped cell.
        for (CellState<C> oldState : masterList) {
            if (oldState.state == CellState.PREPARING) {
                cancelPrepare(oldState);
            }
        }
        masterList.clear();
        cursorPosition = 0;

        for (C cell : cellList) {
            CellState<C> state = new CellState<>(cell);
            masterList.add(state);
        }

        // The initial walk inserts cells silently; the single notifyChanged below covers all of
        // them.
        setNotifying(false);
        updateCursor();
        setNotifying(true);
        adapter.notifyChanged();
    }

    /**
     * updateCursor never revisits a position below the cursor, so a cell inserted there is
     * prepared or shown here. A cell at or past the cursor is left for updateCursor. Example:
     * cursor 3, add at 1 with no Preparable, and the cell is shown at once.
     */
    public void add(int position, C cell) {
        CellState<C> state = new CellState<>(cell);
        masterList.add(position, state);

        if (position < cursorPosition) {
            if (cell.getPreparable().isPresent()) {
                prepareCell(state);
            } else {
                showCell(position);
            }
        }

        updateCursor();
    }

    public void changeData(int position, C cell) {
        // Per-item notifications are off for the whole swap; afterwards one notifyChanged is sent
        // only if the old cell was hidden or the new cell ended up SHOWN.
        setNotifying(false);

        CellState<C> oldState = masterList.get(position);
        int oldStatus = oldState.state;

        boolean notify = false;
        if (oldStatus == CellState.PREPARING) {
            cancelPrepare(oldState);
        } else if (oldStatus == CellState.SHOWN) {
            hideCell(position);
            notify = true;
        }

        masterList.remove(position);
        add(position, cell);

        setNotifying(true);
        // masterList.get(position) is now the replacement cell added just above.
        if (notify || masterList.get(position).state == CellState.SHOWN) {
            adapter.notifyChanged();
        }
    }

    public void remove(int position) {
        // The old cell is hidden or cancelled while it is still in the master list, because
        // hideCell counts shown cells before its index to find the adapter position.
        CellState target = masterList.get(position);

        if (CellState.SHOWN == target.state) {
            hideCell(position);
        } else if (CellState.PREPARING == target.state) {
            cancelPrepare(target);
        }

        masterList.remove(position);
        // Keeps the cursor on the same cell after the shift: cursor 4, remove 2, cursor becomes 3.
        if (position < cursorPosition) {
            cursorPosition--;
        }
        updateCursor();
    }

    public C getCell(int position) {
        return masterList.get(position).cell;
    }

    protected int getCursorPosition() { return cursorPosition; }

    /**
     * Called when a prepare is backgrounded. The walk steps past the cell only when it is the one
     * blocking the cursor. The cell stays PREPARING, so a later onPrepComplete still shows it
     * behind the cursor.
     */
    private void skipCellPrep(final CellState cellState) {
        final int skipIndex = masterList.indexOf(cellState);
        Preconditions.checkState(skipIndex > NOT_IN_ADAPTER,
                "Cell asked to be skipped but isn't in the master list");
        if (skipIndex == cursorPosition) {
            cursorPosition++;
            updateCursor();
        }
    }

    /**
     * If the cursor has already passed this cell because it was backgrounded, it is inserted in
     * place. Otherwise it sits at the cursor, and updateCursor shows it and keeps walking.
     */
    private void completePrepare(final CellState cellState) {
        final int preparedIndex = masterList.indexOf(cellState);
        Preconditions.checkState(preparedIndex > NOT_IN_ADAPTER,
                "Cell was marked prepared but isn't in the master list");
        cellState.state = CellState.PREPARED;
        if (preparedIndex < cursorPosition) {
            showCell(preparedIndex);
        } else {
            updateCursor();
        }
    }

    private void setNotifying(boolean shouldNotify) {
        notifyOnChange = shouldNotify;
    }

    /**
     * Advances until it reaches the end or a cell left PREPARING. Example: states [PREPARED,
     * WAITING_FOR_PREPARE, PREPARED] with cursor 0: cell 0 is shown and the cursor moves to 1;
     * cell 1 is prepared, and if that does not complete at once the loop stops with the cursor
     * still at 1.
     */
    private void updateCursor() {
        while (cursorPosition < masterList.size()) {
            final CellState searchCell = masterList.get(cursorPosition);
            switch (searchCell.state) {
                case CellState.WAITING_FOR_PREPARE:
                    prepareCell(searchCell);
                    break;

                case CellState.PREPARED:
                    showCell(cursorPosition);
                    break;

                case CellState.SHOWN:
                    // nothing to do here
                    break;
            }

            // a prepare that completes right away moves the cursor, which might push us over here
            CellState checkCell;
            if (cursorPosition < masterList.size()) {
                checkCell = masterList.get(cursorPosition);
            } else {
                checkCell = null;
            }
            if (checkCell == null || checkCell.state == CellState.PREPARING) {
                // Just prepped a cell - we're in an async mode now, don't hop in any more
                break;
            }

            // Reached only when the cell at the cursor is no longer PREPARING, so it is safe to
            // move past it.
            cursorPosition++;
        }
    }

    /**
     * Called only for cells whose Preparable is present; Optional.get throws on an absent value.
     */
    private void prepareCell(final CellState cellState) {
        final Preparable preparable = cellState.cell.getPreparable()
                .get();

        // The state is set before prepare() because a synchronous onPrepComplete checks for
        // PREPARING and would otherwise be ignored.
        cellState.state = CellState.PREPARING;
        preparable.prepare(
                new Preparable.PrepListener() {
                    @Override
                    public void onPrepComplete() {
                        // Ignores completion after a cancel, after a hide, or after the cell was
                        // already shown.
                        if (cellState.state != CellState.PREPARING) {
                            return;
                        }
                        completePrepare(cellState);
                    }

                    @Override
                    public void onPrepBackgrounded() {
                        skipCellPrep(cellState);
                    }
                });
    }

    private void cancelPrepare(final CellState cellState) {
        final Preparable preparable = cellState.cell.getPreparable()
                .get();

        // Back to WAITING_FOR_PREPARE, so updateCursor will prepare the cell again if it reaches
        // it, and a stale completion callback is ignored.
        cellState.state = CellState.WAITING_FOR_PREPARE;
        preparable.cancelPrepare();
    }

    /**
     * The target's adapter index equals the number of SHOWN cells before it. Example: master
     * [SHOWN, PREPARING, SHOWN, target]: two shown, so the index is 2. That equals the item count,
     * so getAdapterPosition returns -1 and the cell is appended at getItemCount(), which is also
     * 2.
     */
    private void showCell(int masterIndex) {
        final CellState<C> cellState = masterList.get(masterIndex);
        Preconditions.checkState(CellState.PREPARED == cellState.state,
                "Unable to show cell that isn't already prepared");

        // Find the insertion point in adapter land
        int adapterIndex = getAdapterPosition(masterIndex);
        if (adapterIndex == NOT_IN_ADAPTER) {
            // Past the adapter's current range: append at the end
            adapterIndex = adapter.getItemCount();
        }

        cellState.state = CellState.SHOWN;
        adapter.showCell(adapterIndex, cellState.cell);

        if (notifyOnChange) {
            adapter.notifyInserted(adapterIndex);
        }
    }

    private void hideCell(int masterIndex) {
        final CellState cellState = masterList.get(masterIndex);
        Preconditions.checkState(CellState.SHOWN == cellState.state,
            "Unable to hide a cell that isn't already in the adapter");

        int adapterIndex = getAdapterPosition(masterIndex);
        Preconditions.checkState(adapterIndex != NOT_IN_ADAPTER,
                "Unable to hide a cell that isn't in the adapter");

        // Hiding re-derives the state (WAITING_FOR_PREPARE or PREPARED), so a hidden cell has to
        // go through the cursor again to reappear.
        cellState.resetState();

        adapter.hideCell(adapterIndex);

        if (notifyOnChange) {
            adapter.notifyRemoved(adapterIndex);
        }
    }

    /**
     * Counts SHOWN cells before masterPosition. A count at or beyond the adapter's size means the
     * position is at the end and is reported as NOT_IN_ADAPTER.
     */
    private int getAdapterPosition(int masterPosition) {
        int adapterPosition = 0;
        for (int i = 0; i < masterPosition; i++) {
            final CellState searchCell = masterList.get(i);
            if (CellState.SHOWN == searchCell.state) {
                adapterPosition++;
            }
        }

        if (adapterPosition >= adapter.getItemCount()) {
            adapterPosition = NOT_IN_ADAPTER;
        }
        return adapterPosition;
    }
}
