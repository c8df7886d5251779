/*
 * Presents one category tile in a stream list. A Factory turns CategoryTileData into a presenter
 * by copying its title, description, image URL, wide flag and target URI. attachView pushes those
 * values into a TileView, and launchNavigation later asks that same view to open the target. The
 * view is held only through a weak reference that detach clears.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.mlndata.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;

public class CategoryTilePresenter implements ListPresenter<CategoryTilePresenter.TileView> {

  private final String title;
  private final String description;
  private final String imageUrl;
  private final boolean wide;
  private final MlnUri targetUri;
  /**
   * Starts as an empty reference, so launchNavigation before attachView does nothing instead of
   * failing. Holding the view weakly keeps this presenter from keeping a view alive on its own.
   */
  private WeakReference<TileView> viewRef = new WeakReference<>(null);

  @SuppressWarnings("unused")
  public static class Factory implements
    StreamAdapter.PresenterFactory<CategoryTileData, TileView, CategoryTilePresenter> {

    /**
     * canCreate accepts data only when its wide flag equals this flag. Factory(true) takes only
     * wide tiles and Factory(false) only narrow ones, so a given item fits exactly one of the two.
     */
    private final boolean wideMode;

    public Factory(boolean wideMode) {
      this.wideMode = wideMode;
    }

    @Override
    public boolean canCreate(@NonNull CategoryTileData data) {
      return data.isWide() == wideMode;
    }

    @NonNull
    @Override
    public CategoryTilePresenter createPresenter(@NonNull CategoryTileData data) {
      return fromData(data);
    }

  }

  /**
   * Snapshots the data's values at creation, so later reassignments inside the data object are not
   * seen by this presenter.
   */
  public static CategoryTilePresenter fromData(CategoryTileData data) {
    return new CategoryTilePresenter(
      data.getTitle(),
      data.getDescription(),
      data.getImageUrl(),
      data.isWide(),
      data.getTargetUri()
    );
  }

  public CategoryTilePresenter(String title, String description, String imageUrl, boolean wide, MlnUri targetUri) {
    this.title = title;
    this.description = description;
    this.imageUrl = imageUrl;
    this.wide = wide;
    this.targetUri = targetUri;
  }

  /**
   * Does nothing when no view is attached or the weakly held view has been collected.
   */
  public void launchNavigation() {
    TileView view = viewRef.get();
    if (view != null) {
      view.navigateToCategory(targetUri);
    }
  }

  @Override
  public void attachView(@NonNull TileView tileView) {
    // Stores the view first and then sets every field, so re-attaching a recycled view overwrites
    // whatever an earlier tile left in it.
    viewRef = new WeakReference<>(tileView);
    tileView.setTitle(title);
    tileView.setImage(imageUrl);
    tileView.setWide(wide);
    tileView.setDescription(description);
  }

  @Override
  public void detach() {
    viewRef = new WeakReference<>(null);
  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }

  @Override
  public Class<TileView> getViewType() {
    return TileView.class;
  }

  public interface TileView {
    void navigateToCategory(MlnUri uri);
    void setDescription(@Nullable String description);
    void setImage(@Nullable String imageUrl);
    void setTitle(@Nullable String title);
    void setWide(boolean isWide);
  }
}
