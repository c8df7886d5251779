package com.ixrotor.android.mln.streams.adapter;

import android.support.annotation.NonNull;

public interface ListPresenter<VIEW> {

	void attachView(@NonNull VIEW view);

	void detach();

	void start();

	void stop();

	// Runtime type of the view this presenter can attach to.
	Class<VIEW> getViewType();

}
