/*
 * Presents one native content ad in a stream list. attachView reads the NativeContentAd out of
 * DfpAdStreamData, copies its headline, body, image URL, call to action and advertiser into the
 * view, and then hands the view the ad object itself. A Factory selects data by its wide flag. The
 * view is kept only weakly, from attachView until detach.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd.DfpAdStreamData;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public class DfpBoxAdPresenter implements ListPresenter<DfpBoxAdPresenter.View> {

  private WeakReference<View> viewRef = new WeakReference<>(null);
  private final DfpAdStreamData adStreamData;

  @SuppressWarnings("unused")
  public static class Factory implements
    StreamAdapter.PresenterFactory<DfpAdStreamData, View, DfpBoxAdPresenter> {

    /**
     * canCreate accepts data only when its wide flag equals this flag, so a wide factory and a
     * narrow factory never both claim the same item.
     */
    private final boolean wideMode;

    public Factory(boolean wideMode) {
      this.wideMode = wideMode;
    }

    @Override
    public boolean canCreate(@NonNull DfpAdStreamData data) {
      return data.isWide() == wideMode;
    }

    @NonNull
    @Override
    public DfpBoxAdPresenter createPresenter(@NonNull DfpAdStreamData data) {
      return fromData(data);
    }

  }

  public static DfpBoxAdPresenter fromData(DfpAdStreamData data) {
    return new DfpBoxAdPresenter(data);
  }

  public DfpBoxAdPresenter(DfpAdStreamData adStreamData) {
    this.adStreamData = adStreamData;
  }

  @Override
  public void attachView(@NonNull View view) {
    // The ad is read from the stream data on every attach, so a recycled view always shows the ad
    // belonging to this item.
    NativeContentAd dfpAd = adStreamData.getAd();
    view.setHeadline(dfpAd.getHeadline());
    view.setBody(dfpAd.getBody());
    // orNull turns an absent image URL into null, which the view's @Nullable setImage accepts.
    view.setImage(NativeDfpBoxAd.getImageUrl(dfpAd).orNull());
    view.setCallToAction(dfpAd.getCallToAction());
    view.setAdvertiser(dfpAd.getAdvertiser());
    view.setNativeAd(dfpAd);
    viewRef = new WeakReference<>(view);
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
  public Class<View> getViewType() {
    return View.class;
  }

  public interface View {
    void setAdvertiser(@Nullable CharSequence advertiser);
    void setBody(@Nullable CharSequence body);
    void setCallToAction(@Nullable CharSequence callToAction);
    void setHeadline(@Nullable CharSequence headline);
    void setImage(@Nullable String imageUrl);

    /**
     * Unlike the text setters, this one requires a non-null ad.
     */
    void setNativeAd(@NotNull NativeContentAd nativeAd);
  }
}
