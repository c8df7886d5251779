/*
 * Abstract stream item that keeps an id and a wide flag, both fixed at construction, and returns
 * them for StreamData and Spannable.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import com.ixrotor.android.mln.streams.adapter.StreamData;

public abstract
class BaseAdStreamData implements StreamData, StreamData.Spannable {

  private final String id;
  private boolean     isWide;

  public
  BaseAdStreamData(String id, boolean isWide) {
    this.id = id;
    this.isWide = isWide;
  }

  @Override
  public
  String getId() {
    return id;
  }

  @Override
  public
  boolean isWide() {
    return isWide;
  }
}
