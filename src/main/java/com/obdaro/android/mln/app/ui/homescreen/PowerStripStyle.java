/*
 * Builds the power-strip stream: one tile per category in order, each built with a true flag, plus
 * an optional weather card at slot 2. A supplied front-page ad is only logged at debug level and
 * never added to the list. An empty category list returns an empty list.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PowerStripStyle implements SelectorStyle {
  private int getWeatherSlot() {
    return 2;
  }

  private StreamData getContentData(int position, Category category) {
    return CategoryTileData.fromCategory(category, true);
  }

  private StreamData getWeatherData(MlnUri wxUri) {
    return new WeatherStreamData(wxUri, null, null);
  }

  @Override
  public List<StreamData> getStreamList(
    List<Category> categoryList,
    Optional<NativeStreamAd> nativeBoxAd,
    boolean showWeather,
    MlnUri wxUri,
    StreamData.Remover remover
  ) {
    List<StreamData> buildList = new ArrayList<>();
    if (!categoryList.isEmpty()) {
      int index = 0;
      for (Category category : categoryList) {
        buildList.add(getContentData(index, category));
        index++;
      }
      if (nativeBoxAd.isPresent()) {
        Timber.d("Though front page ad was present, powerstrip style does not support so it will not be displayed");
      }
      // With one category the slot is past the end, so weather is appended: [T0] becomes [T0, W].
      // With three categories, [T0, T1, T2] becomes [T0, T1, W, T2].
      if (showWeather) {
        StreamData weatherStreamData = getWeatherData(wxUri);
        int wxIndex = getWeatherSlot();
        StyleUtils.insertOrAppendStreamData(buildList, weatherStreamData, wxIndex);
      }
    }
    return buildList;
  }
}
