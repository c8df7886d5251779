package com.obdaro.android.mln.app.ui.homescreen;

import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.List;

/**
 * A selector style that provides categories split into available selector areas.
 */
public interface SelectorStyle {
  /**
   * Gets the list of stream data based on the provided category list.
   * @param categoryList The category list to base the stream data from.
   * @param nativeBoxAd The native box ad to load in append in the list.
   * @param showWeather A boolean representing weather to display weather data or not within the stream data.
   * @param wxUri The {@link MlnUri} used to navigate to the weather stream.
   * @return The stream data list for the selector styles determined placement data layout.
   */
  List<StreamData> getStreamList(
    List<Category> categoryList,
    Optional<NativeStreamAd> nativeBoxAd,
    boolean showWeather,
    MlnUri wxUri,
    StreamData.Remover streamDataRemover);
}
