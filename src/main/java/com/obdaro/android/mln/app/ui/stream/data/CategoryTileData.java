/*
 * Stream tile for a category, holding a title, an optional description, an image URL and a
 * navigation target. It reports itself as flexible, and its wide flag can be switched at any time
 * through setWide. fromCategory builds one from a Category, using the category id as the
 * navigation target.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

public
class CategoryTileData implements StreamData, StreamData.Flexible {

  private final String  title;
  private final String imageUrl;
  @Nullable
  private final String description;
  private final MlnUri targetUri;
  private       boolean wideMode;

  /**
   * Passes the description before the image URL to match the constructor's parameter order.
   */
  public static
  CategoryTileData fromCategory(Category category, boolean wideMode) {
    return new CategoryTileData(category.getName(),
                                category.getDescription(),
                                category.getImageUrl(),
                                new MlnNavUri(category.getId()),
                                wideMode);
  }

  public
  CategoryTileData(String title, String description, String imageUrl, MlnUri targetUri,
                   boolean wideMode) {
    this.title = title;
    this.imageUrl = imageUrl;
    this.description = description;
    this.targetUri = targetUri;
    this.wideMode = wideMode;
  }

  @Override
  public
  String getId() {
    // The id is the target URI string followed by the wide flag, e.g. a target whose string is X
    // gives "Xtrue" when wide, so calling setWide changes the id.
    return targetUri.toString() + wideMode;
  }

  @Override
  public
  boolean isWide() {
    return wideMode;
  }

  @Override
  public
  boolean isFlexible() {
    return true;
  }

  @Override
  public
  void setWide(boolean wideMode) {
    this.wideMode = wideMode;
  }

  public
  String getTitle() {
    return title;
  }

  @Nullable
  public
  String getDescription() {
    return description;
  }

  public
  String getImageUrl() {
    return imageUrl;
  }

  public
  MlnUri getTargetUri() {
    return targetUri;
  }

  @Override
  public
  String toString() {
    // Only title and target are printed; description, image URL and the wide flag are left out.
    return StreamDataUtils.toStringHelper(this)
                  .add("title", getTitle())
                  .add("target", getTargetUri())
                  .toString();
  }
}
