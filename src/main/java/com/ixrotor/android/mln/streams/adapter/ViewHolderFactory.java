/*
 * Builds holders of one class and reports that class so cells can check holders before binding.
 */
package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface ViewHolderFactory<VH extends RecyclerView.ViewHolder> {

	@NonNull
	Class<VH> getViewHolderType();

	@NonNull
	VH createViewHolder(@NonNull ViewGroup parent);

}
