package com.obdaro.android.mln.app.ui.stream.data;

import com.ixrotor.android.mln.streams.adapter.StreamData;

/**
 * A generic interface to represent special types of Alert data.
 */
public
interface AlertStreamData extends StreamData, StreamData.Spannable, StreamData.Removable {}
