/*
 * Holds at most one presenter for each view holder and keeps its lifecycle in step with
 * visibility. Swapping presenters stops the old one if the holder is visible, detaches it,
 * attaches the new one and starts it when visible. The visible flag is kept even while no
 * presenter is set.
 */
package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Preconditions;

/** ViewHolder that must be bound to a presenter to render. */
public class PresentableViewHolder<PV, P extends ListPresenter<PV>> extends RecyclerView.ViewHolder {

	private P presenter;
	private boolean visible = false;

	public PresentableViewHolder(View itemView) {
		super(itemView);
	}

	public void setPresenter(P newPresenter) {
		if (presenter != null) {
			if (visible) {
				presenter.stop();
			}
			presenter.detach();
		}
		presenter = newPresenter;

		Class<PV> targetViewType = newPresenter.getViewType();

		// Throws IllegalStateException unless this holder is an instance of the presenter's view
		// type.
		Preconditions.checkState(targetViewType.isInstance(this), "Unable to set presenter on unsupported view");

		presenter.attachView(targetViewType.cast(this));

		if (visible) {
			presenter.start();
		}
	}

	public void unsetPresenter() {
		if (presenter != null) {
			if (visible) {
				presenter.stop();
			}
			presenter.detach();
			presenter = null;
		}
	}

	/**
	 * A presenter must be set first, otherwise this throws NullPointerException.
	 */
	public void onVisibilityChange(boolean visible) {
		this.visible = visible;
		if (visible) {
			presenter.start();
		} else {
			presenter.stop();
		}
	}

	protected @Nullable P getPresenter() {
		return presenter;
	}

}
