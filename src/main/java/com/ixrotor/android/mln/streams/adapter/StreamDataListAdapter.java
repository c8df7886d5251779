/*
 * Keeps cells in an ArrayList edited by index; none of these methods notify RecyclerView of
 * changes, so callers must do it after each edit.
 */
package com.ixrotor.android.mln.streams.adapter;

import java.util.ArrayList;
import java.util.List;

public class StreamDataListAdapter extends StreamAdapter.Mutable {
	// Keeps cells in a list that callers mutate by position.

	private List<Cell> cellList = new ArrayList<>();

	public StreamDataListAdapter(List<Extension> extensions) {
		super(extensions);
	}

	/**
	 * Builds the cell first, so unmatched data throws before the list changes.
	 */
	public void addData(int index, StreamData data) {
		Cell cell = createCell(data);
		cellList.add(index, cell);
	}

	public StreamData removeData(int index) {
		Cell removed = cellList.remove(index);
		return removed.getData();
	}

	@Override
	public void moveData(int fromIndex, int toIndex) {
		Cell cell = cellList.remove(fromIndex);
		cellList.add(toIndex, cell);
	}

	/**
	 * Clears before building, so one failing item leaves the list empty.
	 */
	public void setData(List<StreamData> data) {
		cellList.clear();
		List<Cell> cells = createCellsFromList(data);
		cellList.addAll(cells);
	}

	@Override
	public int getItemCount() {
		return cellList.size();
	}

	@Override
	public Cell getCell(int position) {
		return cellList.get(position);
	}
}
