/*
 * Wide alert item with a caller-chosen id and a LiveTileAlert that is supplied later through
 * setAlert. removeSelf hands this item to the Remover given at construction.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

public
class LiveTileStreamData implements AlertStreamData {

  private final Remover remover;
  private final String  id;
  /**
   * Null until setAlert is called, and setAlert(null) clears it again, so readers must check for
   * null.
   */
  @Nullable
  private       LiveTileAlert alert;

  public
  LiveTileStreamData(Remover remover, String id) {
    this.remover = remover;
    this.id = id;
  }

  @Nullable
  public
  LiveTileAlert getAlert() {
    return alert;
  }

  public
  void setAlert(@Nullable LiveTileAlert alert) {
    this.alert = alert;
  }

  @Override
  public
  String getId() {
    return id;
  }

  @Override
  public
  boolean isWide() {
    return true;
  }

  @Override
  public
  void removeSelf() {
    remover.remove(this);
  }

  @Override
  public
  String toString() { return StreamDataUtils.toStringHelper(this).toString(); }
}
