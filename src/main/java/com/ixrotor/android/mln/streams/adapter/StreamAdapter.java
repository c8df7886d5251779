/*
 * Turns each StreamData item into a Cell through a list of Extensions, exactly one of which must
 * claim the item, and serves RecyclerView from those cells. The claiming extension's index in the
 * list becomes the cell's view type, so onHookedCreateViewHolder can find that extension again to
 * build a holder. Binding hands the cell's presenter to the holder. The recycle and window
 * callbacks detach, start or stop that presenter. Subclasses supply the cell storage through
 * getCell and getItemCount.
 */
package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base class for generic RecyclerView.Adapter responsible for mapping StreamData -> View and Presenter */
public abstract class StreamAdapter extends HookableAdapter<PresentableViewHolder> {

	/**
	 * Adds editing by position; subclasses decide how the cells are stored.
	 */
	public static abstract class Mutable extends StreamAdapter {

		public Mutable(List<Extension> extensions) {
			super(extensions);
		}

		public abstract void addData(int index, StreamData data);

		public abstract StreamData removeData(int index);

		public abstract void moveData(int fromIndex, int toIndex);

		public abstract void setData(List<StreamData> data);

	}

	/**
	 * Pairs one data item with the presenter built for it, its stable id and its view type.
	 */
	public static class Cell<V, P extends ListPresenter<V>, VH extends PresentableViewHolder<V, P>> {

		final long id; // Unique identifier
		final Class<VH> viewHolderType; // The type of ViewHolder this is supposed to bind
		final P presenter;
		final int viewType; // Granular view type for a given view holder type
		final StreamData data;

		public Cell(long id, P presenter, Class<VH> viewHolderType, int viewType, StreamData data) {
			this.id = id;
			this.viewHolderType = viewHolderType;
			this.presenter = presenter;
			this.viewType = viewType;
			this.data = data;
		}

		/**
		 * Throws IllegalArgumentException when the holder is not of viewHolderType, then attaches
		 * the presenter to it.
		 */
		public void bind(PresentableViewHolder viewHolder) {
			Preconditions.checkArgument(viewHolderType.isInstance(viewHolder));
			@SuppressWarnings("unchecked")
			final VH typedVH = viewHolderType.cast(viewHolder);

			typedVH.setPresenter(presenter);
		}

		public P getPresenter() {
			return presenter;
		}

		public StreamData getData() {
			return data;
		}
	}

	/**
	 * Claims items of one data type that its presenter factory accepts, and builds cells and
	 * holders for them; dataIds numbers each distinct data id in the order it is first seen.
	 */
	public static class Extension<D extends StreamData, V, P extends ListPresenter<V>, VH extends PresentableViewHolder<V, P>, PF extends PresenterFactory<D, V, P>, VHF extends ViewHolderFactory<VH>> implements Extendable {

		final Class<D> dataType;
		final PF presenterFactory;
		final VHF viewHolderFactory;
		private final Map<Object, Long> dataIds = new HashMap<>();

		public Extension(Class<D> dataType, PF presenterFactory, VHF viewHolderFactory) {
			this.dataType = dataType;
			this.presenterFactory = presenterFactory;
			this.viewHolderFactory = viewHolderFactory;
		}

		public boolean shouldExtend(StreamData data) {
			return dataType.isInstance(data) && presenterFactory.canCreate(dataType.cast(data));
		}

		public Cell<V, P, VH> createCell(StreamData data, int viewType) {
			D parsedData = dataType.cast(data);
			P presenter = presenterFactory.createPresenter(parsedData);
			// Packs the view type into the high 32 bits and the local id into the low bits, so
			// view type 2 with local id 5 gives (2 << 32) | 5 = 8589934597.
			long id = ((long) viewType << 32) | localId(data.getId());
			// Assumes correct behaviour from developer
			return new Cell<>(id, presenter, viewHolderFactory.getViewHolderType(), viewType, data);
		}

		public VH createViewHolder(ViewGroup parent) {
			return viewHolderFactory.createViewHolder(parent);
		}

		/**
		 * A known id returns its stored number, and an unseen id gets the current map size, so
		 * numbers count up from zero and repeat ids keep theirs; synchronized so concurrent
		 * callers cannot get the same number.
		 */
		private synchronized long localId(Object dataId) {
			Long local = dataIds.get(dataId);
			if (local == null) {
				local = (long) dataIds.size();
				dataIds.put(dataId, local);
			}
			return local;
		}
	}

	private final @NonNull ImmutableList<Extension> extensions;

	public StreamAdapter(List<StreamAdapter.Extension> extensions) {
		this.extensions = ImmutableList.copyOf(extensions);
		// Stable ids let RecyclerView match items across data changes by getItemId.
		this.setHasStableIds(true);
	}

	private Function<StreamData, Cell> STREAM_DATA_CELL_FUNCTION = new Function<StreamData, Cell>() {
		@Override
		public Cell apply(StreamData data) {
			return createCell(data);
		}
	};

	public Cell createCell(StreamData data) {

		Extension matching = null;
		int viewType = -1;

		int size = extensions.size();
		// Scans every extension so that a second match is caught; no match or several matches
		// throw IllegalArgumentException.
		for (int i = 0; i < size; i++) {
			if (extensions.get(i).shouldExtend(data)) {
				if (matching != null) {
					// Multiple extensions
					throw new IllegalArgumentException("Found multiple extensions for StreamData " + data);
				}
				matching = extensions.get(i);
				viewType = i;
			}
		}

		Preconditions.checkArgument(matching != null, "Unable to find an extension for StreamData " + data);

		return matching.createCell(data, viewType);
	}

	/**
	 * Builds all cells eagerly into an immutable list; one item without a single matching
	 * extension makes the whole call throw.
	 */
	public List<Cell> createCellsFromList(List<StreamData> input) {
		return FluentIterable.from(input).transform(STREAM_DATA_CELL_FUNCTION).toList();
	}

	// HookableAdapter implementation
	// ======================================================================================

	@Override
	public PresentableViewHolder onHookedCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the extension's index, as assigned in createCell.
		return extensions.get(viewType).createViewHolder(parent);
	}

	@Override
	public void onHookedBindViewHolder(PresentableViewHolder holder, int position) {
		getCell(position).bind(holder);
	}

	public abstract Cell getCell(int position);

	@Override
	public long getItemId(int position) {
		return getCell(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		return getCell(position).viewType;
	}

	// Presenter hooks
	// ======================================================================================
	// Recycled view holders release their presenter; attaching to and detaching from
	// the window starts and stops it.

	@Override
	public void onViewRecycled(PresentableViewHolder holder) {
		holder.unsetPresenter();
	}

	@Override
	public boolean onFailedToRecycleView(PresentableViewHolder holder) {
		holder.unsetPresenter();
		// Indicates that the holder should be recycled anyway.
		return true;
	}

	@Override
	public void onViewAttachedToWindow(PresentableViewHolder holder) {
		holder.onVisibilityChange(true);
	}

	@Override
	public void onViewDetachedFromWindow(PresentableViewHolder holder) {
		holder.onVisibilityChange(false);
	}

	public interface Extendable {
		boolean shouldExtend(StreamData data);
	}

	public interface PresenterFactory<D extends StreamData, V, P extends ListPresenter<V>> {
		boolean canCreate(@NonNull D data);

		@NonNull
		P createPresenter(@NonNull D data);
	}

}
