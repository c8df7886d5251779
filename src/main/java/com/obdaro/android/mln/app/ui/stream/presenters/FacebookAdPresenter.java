/*
 * Presents one Facebook native ad in a stream list. attachView copies the cover image URL, call to
 * action, title, body and social context from the NativeAd held in FacebookAdStreamData into a
 * View, then passes the ad object itself. No view reference is kept, so detach, start and stop
 * have nothing to undo. The Factory picks data by its wide flag.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;

import com.obdaro.android.mln.app.data.ads.facebook.NativeFacebookBoxAd.FacebookAdStreamData;
import com.facebook.ads.NativeAd;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

public class FacebookAdPresenter implements ListPresenter<FacebookAdPresenter.View> {

  private final FacebookAdStreamData data;

  public FacebookAdPresenter(FacebookAdStreamData data) {
    this.data = data;
  }

  @Override
  public void attachView(@NonNull View view) {
    // The text fields are copied first and the ad object is handed over last.
    NativeAd ad = data.getAd();
    view.setImage(ad.getAdCoverImage().getUrl());
    view.setCallToAction(ad.getAdCallToAction());
    view.setHeadline(ad.getAdTitle());
    view.setBody(ad.getAdBody());
    view.setSocialContext(ad.getAdSocialContext());
    view.setNativeAd(ad);
  }

  @Override
  public void detach() {

  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }

  @Override
  public Class<View> getViewType() {
    return View.class;
  }

  public interface View {
    void setImage(String image);
    void setCallToAction(String callToAction);
    void setHeadline(String headline);
    void setBody(String body);
    void setSocialContext(String socialContext);
    void setNativeAd(NativeAd ad);
  }

  @SuppressWarnings("unused")
  public static class Factory implements
    StreamAdapter.PresenterFactory<FacebookAdStreamData, FacebookAdPresenter.View, FacebookAdPresenter> {

    private final boolean wideMode;

    public Factory(boolean wideMode) {
      this.wideMode = wideMode;
    }

    @Override
    public boolean canCreate(@NonNull FacebookAdStreamData data) {
      // Accepts data only when its wide flag matches this factory's flag, so a Factory(false)
      // rejects every wide item.
      return data.isWide() == wideMode;
    }

    @NonNull
    @Override
    public FacebookAdPresenter createPresenter(@NonNull FacebookAdStreamData data) {
      // Builds the presenter directly from the data, with no intermediate helper.
      return new FacebookAdPresenter(data);
    }

  }
}
