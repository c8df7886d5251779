/*
 * Stream adapter whose visible items are only the cells that have finished preparing. Incoming
 * data is turned into cells by createCell and handed to a PrepareCellList. That list calls back
 * through the Adapter methods to insert or remove cells in cellList and to send RecyclerView
 * notifications. getItemCount and getCell(int) read only cellList, while positions given to
 * addData, changeData and removeData refer to the full master list, including cells still
 * preparing.
 */
package com.ixrotor.android.mln.streams.adapter.preparable;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.ArrayList;
import java.util.List;

public class PreparingStreamDataAdapter
        extends StreamAdapter
        implements PrepareCellList.Adapter<PreparingStreamDataAdapter.CellContainer> {

    /**
     * A cell is treated as preparable when its presenter implements Preparable; that presenter
     * then does the preparing.
     */
    public static class CellContainer implements PrepareCellList.PrepCell {
        final Cell cell;
        public CellContainer(Cell cell) {
            this.cell = cell;
        }
        public Optional<Preparable> getPreparable() {
            Optional<Preparable> op;
            if (cell.getPresenter() instanceof  Preparable) {
                op = Optional.of(((Preparable) cell.getPresenter()));
            } else {
                op = Optional.absent();
            }
            return op;
        }
    }

    private final List<Cell> cellList = new ArrayList<>();
    private final PrepareCellList<CellContainer> prepareList;

    public PreparingStreamDataAdapter(List<Extension> extensions) {
        super(extensions);
        // PrepareCellList's constructor calls clearCells on this adapter, which works because
        // cellList is already initialised by its field initializer.
        prepareList = new PrepareCellList<>(this);
    }

    public void addData(final int position, StreamData data) {
        final Cell cell = createCell(data);
        prepareList.add(position, new CellContainer(cell));
    }

    public void changeData(final int position, StreamData data) {
        final Cell cell = createCell(data);
        prepareList.changeData(position, new CellContainer(cell));
    }

    public void removeData(final int position) {
        prepareList.remove(position);
    }

    public void setData(final List<StreamData> dataList) {
        final ImmutableList.Builder<CellContainer> builder = ImmutableList.builder();
        for (Cell cell : createCellsFromList(dataList)) {
            builder.add(new CellContainer(cell));
        }

        prepareList.setCells(builder.build());
    }

    /**
     * With visibleOnly the position indexes the shown cells; otherwise it indexes the master list,
     * so the same position can name different cells while some are still preparing.
     */
    public Cell getCell(int position, boolean visibleOnly) {
        Cell cell;
        if (visibleOnly) {
            cell = cellList.get(position);
        } else {
            cell = prepareList.getCell(position).cell;
        }

        return cell;
    }

    //region * PrepareCellList.Adapter overrides
    @Override
    public void clearCells() {
        // Called by PrepareCellList before it fills or refills the master list, so the shown list
        // restarts empty.
        cellList.clear();
    }

    @Override
    public void showCell(int pos, CellContainer data) {
        // pos is computed by PrepareCellList from the number of shown cells ahead of this one,
        // keeping cellList in master order.
        cellList.add(pos, data.cell);
    }

    @Override
    public void hideCell(int pos) {
        cellList.remove(pos);
    }

    @Override
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyInserted(int pos) {
        notifyItemInserted(pos);
    }

    @Override
    public void notifyRemoved(int pos) {
        notifyItemRemoved(pos);
    }
    //endregion

    //region * StreamAdapter overrides
    @Override
    public int getItemCount() {
        return cellList.size();
    }

    @Override
    public Cell getCell(int position) {
        return cellList.get(position);
    }
    //endregion
}
