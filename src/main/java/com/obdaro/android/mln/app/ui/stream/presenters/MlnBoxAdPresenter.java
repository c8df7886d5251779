/*
 * Presents one box ad in a stream list. attachView shows the ad's image and keeps the view weakly.
 * start reports an impression through that view, and launchAd asks the view to open the ad. The
 * shared FACTORY accepts every BoxAdStreamData with no wide-mode check, so one instance serves all
 * items.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;

import com.obdaro.android.mln.app.data.ads.NativeAd;
import com.obdaro.android.mln.app.data.ads.mlnads.MlnNativeAd.BoxAdStreamData;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;

public class MlnBoxAdPresenter implements ListPresenter<MlnBoxAdPresenter.View> {

  public static final StreamAdapter.PresenterFactory<BoxAdStreamData, View, MlnBoxAdPresenter> FACTORY
    = new StreamAdapter.PresenterFactory<BoxAdStreamData, View, MlnBoxAdPresenter>() {

    @Override
    public boolean canCreate(@NonNull BoxAdStreamData data) {
      return true;
    }

    @NonNull
    @Override
    public MlnBoxAdPresenter createPresenter(@NonNull BoxAdStreamData data) {
      return fromData(data);
    }
  };

  /**
   * Empty until attachView, so start and launchAd are no-ops before a view is attached or after
   * detach.
   */
  private WeakReference<View> viewRef = new WeakReference<>(null);
  private final BoxAdStreamData adStreamData;

  public static MlnBoxAdPresenter fromData(BoxAdStreamData data) {
    return new MlnBoxAdPresenter(data);
  }

  public MlnBoxAdPresenter(BoxAdStreamData adStreamData) {
    this.adStreamData = adStreamData;
  }

  /**
   * Does nothing if no view is attached or the view has been collected.
   */
  public void launchAd() {
    View view = viewRef.get();
    if (view != null) {
      view.openAd(adStreamData.getAd());
    }
  }

  @Override
  public void attachView(@NonNull View view) {
    view.setImage(adStreamData.getImageUrl());
    // The view is stored after its image is set. start relies on this reference, so it must follow
    // attachView to report an impression.
    viewRef = new WeakReference<>(view);

  }

  @Override
  public void detach() {
    viewRef = new WeakReference<>(null);
  }

  /**
   * If start runs before attachView or after detach, no impression is fired for that call.
   */
  @Override
  public void start() {
    View view = viewRef.get();
    if (view != null) {
      view.fireImpression(adStreamData.getAd());
    }
  }

  @Override
  public void stop() {

  }

  @Override
  public Class<View> getViewType() {
    return View.class;
  }

  public interface View {
    void fireImpression(NativeAd ad);
    void openAd(NativeAd ad);
    void setImage(String image);
  }

}
