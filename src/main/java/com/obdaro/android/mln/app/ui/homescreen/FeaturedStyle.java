/*
 * Builds the stream for the featured-stories layout: the first category becomes a featured story
 * card and each later category a plain tile, in list order. An optional front-page ad and an
 * optional weather card are then inserted at fixed slots. The ad goes in first, so the weather
 * slot already counts it, and the ad's width picks both slots. An empty category list gives an
 * empty result, with no ad or weather.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public class FeaturedStyle implements SelectorStyle {
  private final boolean useWideScreenLayout;

  public FeaturedStyle(boolean useWideScreenLayout) {
    this.useWideScreenLayout = useWideScreenLayout;
  }

  /**
   * Position 0 yields the featured card; any later position yields a tile built with a false flag.
   */
  private StreamData getContentData(int position, Category category) {
    StreamData data;
    if (position > 0) {
      data = CategoryTileData.fromCategory(category, false);
    } else {
      Subcategory featuredSubcat = findFeaturedSubcat(category);
      if (featuredSubcat == null) {
        // No article subcategory found, fall back to the first one.
        featuredSubcat = category.getSubcategories().get(0);
      }
      data = FeaturedStreamData.Builder.fromSubcategory(featuredSubcat).build();
    }
    return data;
  }

  /**
   * Returns the first subcategory whose type is ARTICLE_STREAM or ARTICLE, or null when none
   * match. It throws IllegalArgumentException for a category with no subcategories, which also
   * guards the get(0) fallback in getContentData.
   */
  @Nullable
  private Subcategory findFeaturedSubcat(Category category) {
    List<Subcategory> subcategories = category.getSubcategories();
    Preconditions.checkArgument(!subcategories.isEmpty(), "Category must have at least one subcategory");
    Func1<Subcategory, Boolean>
      typeFilter =
      Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM, SubcategoryType.ARTICLE);
    return FluentIterable.from(subcategories).filter(RxDataUtils.filterAsPredicate(typeFilter)).first().orNull();
  }

  private StreamData getWeatherData(MlnUri wxUri) {
    return new WeatherStreamData(wxUri, null, null);
  }

  /**
   * Passes the inverse of the wide-screen flag to the ad; the ad's isWide() result then picks the
   * slots below.
   */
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
      // Without an ad, weather lands directly after the featured card.
      int wxIndex = 1;
      if (nativeBoxAd.isPresent()) {
        BaseAdStreamData adStreamData = getFrontPageAd(nativeBoxAd.get());
        // A wide ad sits right after the featured card, with weather after it; otherwise the ad
        // follows the second item. Example with three categories and a narrow ad: [F, T1, T2]
        // becomes [F, T1, Ad, T2], then weather at 3 gives [F, T1, Ad, W, T2].
        if (adStreamData.isWide()) {
          adIndex = 1;
          wxIndex = 2;
        } else {
          adIndex = 2;
          wxIndex = 3;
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
