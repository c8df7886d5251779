/*
 * Lets hooks observe view holder creation and binding; subclasses implement
 * onHookedCreateViewHolder and onHookedBindViewHolder instead of the final RecyclerView callbacks.
 * The hook list is an immutable list that is replaced on every add or remove, so a loop over it
 * keeps its own snapshot even if a hook changes the list meanwhile. Hooks run in the order they
 * were added.
 */
package com.ixrotor.android.mln.streams.adapter.hookable;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public abstract class HookableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	public interface AdapterHook<VH extends RecyclerView.ViewHolder> {
		void onHookAttached(@NonNull HookableAdapter adapter);
		void onHookRemoved(@NonNull HookableAdapter adapter);
		void onViewHolderCreated(@NonNull HookableAdapter adapter, @NonNull VH viewholder);
		void onBindViewHolder(@NonNull HookableAdapter adapter, @NonNull VH holder, int position);
	}

	// No-op hook; subclasses override only the callbacks they need.
	public static class SimpleHook<VH extends RecyclerView.ViewHolder> implements AdapterHook<VH> {

		@Override
		public void onHookAttached(@NonNull HookableAdapter adapter) {

		}

		@Override
		public void onHookRemoved(@NonNull HookableAdapter adapter) {

		}

		@Override
		public void onViewHolderCreated(@NonNull HookableAdapter adapter, @NonNull VH viewholder) {

		}

		@Override
		public void onBindViewHolder(@NonNull HookableAdapter adapter, @NonNull VH holder, int position) {

		}

	}

	private ImmutableList<AdapterHook<? super VH>> adapterHookList = ImmutableList.of();

	/**
	 * The same hook may be added twice and is then called twice; onHookAttached runs after the new
	 * list is in place.
	 */
	public void addHook(AdapterHook<? super VH> adapterHook) {
		ImmutableList.Builder<AdapterHook<? super VH>> builder = ImmutableList.builder();
		adapterHookList = builder.addAll(adapterHookList).add(adapterHook).build();
		adapterHook.onHookAttached(this);
	}

	/**
	 * Removes only the first occurrence and calls onHookRemoved before the list is replaced; when
	 * the hook is absent it returns false and calls nothing.
	 */
	public boolean removeHook(AdapterHook<? super VH> adapterHook) {
		int index = adapterHookList.indexOf(adapterHook);
		final boolean found = index > -1;
		if (found) {
			List<AdapterHook<? super VH>> mutable = new ArrayList<>(adapterHookList);
			AdapterHook hook = mutable.remove(index);
			hook.onHookRemoved(this);
			adapterHookList = ImmutableList.copyOf(mutable);
		}
		return found;
	}

	/**
	 * Empties the list before notifying, so each removed hook sees an adapter that already has no
	 * hooks.
	 */
	public void clearHooks() {
		List<AdapterHook<? super VH>> removedHooks = ImmutableList.copyOf(adapterHookList);
		adapterHookList = ImmutableList.of();
		for (AdapterHook<? super VH> hook : removedHooks) {
			hook.onHookRemoved(this);
		}
	}

	@Override
	public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
		// Hooks receive the holder only after the subclass has built it.
		VH viewHolder = onHookedCreateViewHolder(parent, viewType);
		for (AdapterHook<? super VH> adapterHook : adapterHookList) {
			adapterHook.onViewHolderCreated(this, viewHolder);
		}
		return viewHolder;
	}

	public abstract VH onHookedCreateViewHolder(ViewGroup parent, int viewType);

	@Override
	public final void onBindViewHolder(VH holder, int position) {
		// Hooks run before the subclass binds, so the bind can overwrite whatever they set.
		for (AdapterHook<? super VH> adapterHook : adapterHookList) {
			adapterHook.onBindViewHolder(this, holder, position);
		}
		onHookedBindViewHolder(holder, position);
	}

	public abstract void onHookedBindViewHolder(VH holder, int position);

}
