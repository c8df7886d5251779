/*
 * Builds the highlighter-layout stream: one tile per category in order, with only the first built
 * with a true flag. An optional ad and an optional weather card are then inserted at fixed slots.
 * The ad goes in before weather, and the weather slot is chosen to fall just after the ad. An
 * empty category list gives an empty result.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.ArrayList;
import java.util.List;

public class HighlighterStyle implements SelectorStyle {
  private final boolean useWideScreenLayout;

  public HighlighterStyle(boolean useWideScreenLayout) {
    this.useWideScreenLayout = useWideScreenLayout;
  }

  /**
   * A wide ad goes after the third item, a narrow one after the second.
   */
  private int getAdSlot(boolean wide) {
    return wide ? 3 : 2;
  }

  private StreamData getContentData(int position, Category category) {
    return CategoryTileData.fromCategory(category, position == 0);
  }

  private StreamData getWeatherData(MlnUri wxUri) {
    return new WeatherStreamData(wxUri, null, null);
  }

  private BaseAdStreamData getFrontPageAd(NativeStreamAd nativeBoxAd) {
    Preconditions.checkNotNull(nativeBoxAd);
    return nativeBoxAd.getStreamData(!useWideScreenLayout);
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
      int adIndex;
      // Weather sits at 3, which is just after a narrow ad and is also used when there is no ad; a
      // wide ad at 3 pushes it to 4. Example with two categories and a narrow ad: [T0, T1] becomes
      // [T0, T1, Ad] by appending, and weather at 3 is appended too.
      int wxIndex = 3;
      if (nativeBoxAd.isPresent()) {
        BaseAdStreamData adStreamData = getFrontPageAd(nativeBoxAd.get());
        adIndex = getAdSlot(adStreamData.isWide());
        if (adStreamData.isWide()) {
          wxIndex = 4;
        }
        StyleUtils.insertOrAppendStreamData(buildList, adStreamData, adIndex);
      }
      if (showWeather) {
        StreamData weatherStreamData = getWeatherData(wxUri);
        StyleUtils.insertOrAppendStreamData(buildList, weatherStreamData, wxIndex);
      }
    }
    return buildList;
  }
}
