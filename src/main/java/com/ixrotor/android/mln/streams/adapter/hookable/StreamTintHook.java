/*
 * While attached, applies one tint color to each bound holder that implements Tintable; setTint
 * affects only later binds, not holders already bound.
 */
package com.ixrotor.android.mln.streams.adapter.hookable;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

public class StreamTintHook extends HookableAdapter.SimpleHook<RecyclerView.ViewHolder> {

	@ColorInt
	private int tint;

	public StreamTintHook(@ColorInt int tint) {
		this.tint = tint;
	}

	public void setTint(@ColorInt int tint) {
		this.tint = tint;
	}

	@Override
	public void onBindViewHolder(@NonNull HookableAdapter adapter, @NonNull RecyclerView.ViewHolder holder, int position) {
		// Holders that are not Tintable are skipped without error.
		if (holder instanceof Tintable) {
			((Tintable) holder).setTint(tint);
		}
	}

	public interface Tintable {
		void setTint(@ColorInt int tint);
	}
}
