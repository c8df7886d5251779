/*
 * Wide alert item that pairs a caller-chosen id and an optional content URI with a ContentAlert
 * that is set later through setAlert. removeSelf hands this item to the Remover supplied at
 * construction.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.uri.MlnUri;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

public
class ContentAlertStreamData implements AlertStreamData {

  private final Remover remover;
  private final String  id;
  @Nullable
  private final MlnUri contentUri;
  @Nullable
  private ContentAlert alert = null;

  public
  ContentAlertStreamData(Remover remover, String id, @Nullable MlnUri contentUri) {
    this.remover = remover;
    this.id = id;
    this.contentUri = contentUri;
  }

  @Nullable
  public
  MlnUri getContentUri() {
    return contentUri;
  }

  public
  void setAlert(@Nullable ContentAlert alert) {
    this.alert = alert;
  }

  @Nullable
  public
  ContentAlert getAlert() {
    return alert;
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
  String toString() {
    return StreamDataUtils.toStringHelper(this).toString();
  }
}
