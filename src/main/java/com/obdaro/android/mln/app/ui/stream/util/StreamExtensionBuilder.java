/*
 * Collects StreamAdapter extensions, each pairing a stream-data class with a presenter factory and
 * a view-holder factory, into one immutable list. Every adding method appends one or more
 * extensions and returns this so calls chain, and createExtensions builds the list in call order.
 * Several methods register more than one extension for the same data class, differing only in
 * flags or factories (category widths, box-ad spans, article variants, gallery formats). Nothing
 * is deduplicated, so calling a method twice, or calling both boxAd and streamAds, adds
 * overlapping entries for the same data class.
 */
package com.obdaro.android.mln.app.ui.stream.util;

import android.content.SharedPreferences;

import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd;
import com.obdaro.android.mln.app.data.ads.facebook.NativeFacebookBoxAd;
import com.obdaro.android.mln.app.data.ads.mlnads.MlnNativeAd;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.ads.dfp.DfpStreamAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.ads.facebook.FacebookStreamAdPresenter;
import com.obdaro.android.mln.app.ui.stream.ads.facebook.FacebookStreamAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.ads.mlnads.MlnStreamAdPresenter;
import com.obdaro.android.mln.app.ui.stream.ads.mlnads.MlnStreamAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.ads.nativo.NativoStreamAdPresenter;
import com.obdaro.android.mln.app.ui.stream.ads.nativo.NativoStreamAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.article.ArticleTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeasePresenter;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData;
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseViewHolder;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellData;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellPresenter;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryHeaderCellViewHolder;
import com.obdaro.android.mln.app.ui.stream.gallery.GalleryImageData;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.DfpBoxAdPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.FacebookAdPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.MlnBoxAdPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.ContentAlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.LiveTilePresenter;
import com.obdaro.android.mln.app.ui.stream.video.VideoData;
import com.obdaro.android.mln.app.ui.stream.video.VideoPresenter;
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.AppAlertViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.CategoryViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.DfpBoxAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.FacebookAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.FeaturedFeedViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.MlnBoxAdViewHolder;
import com.obdaro.android.mln.app.ui.stream.viewholders.WeatherViewHolder;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.util.List;

import rx.Observable;

public class StreamExtensionBuilder {
  /**
   * Guava's builder keeps insertion order, and build() can be called repeatedly, each time
   * returning everything added so far.
   */
  private ImmutableList.Builder<StreamAdapter.Extension> builder = new ImmutableList.Builder<>();

  public StreamExtensionBuilder() {
  }

  /**
   * Content alerts share AppAlertViewHolder.FACTORY with live tiles; the service, refresher and
   * preferences go only to the presenter factory.
   */
  public StreamExtensionBuilder contentAlert(ContentAlertService service, Observable<String> refresher, SharedPreferences prefs) {
    builder.add(new StreamAdapter.Extension<>(ContentAlertStreamData.class,
                                    new ContentAlertPresenter.Factory(service, refresher, prefs),
                                    AppAlertViewHolder.FACTORY));
    return this;
  }

  /**
   * Each presenter from this factory subscribes to refresher on attach and fetches a new alert per
   * emission, so the caller controls how often live tiles refresh.
   */
  public StreamExtensionBuilder liveTileAlert(AppAlertService service, Observable<String> refresher) {
    builder.add(new StreamAdapter.Extension<>(LiveTileStreamData.class,
                                    new LiveTilePresenter.Factory(service, refresher),
                                    AppAlertViewHolder.FACTORY));
    return this;
  }

  /**
   * Adds the wide variant (true) and then the narrow one (false) for the same CategoryTileData
   * class.
   */
  public StreamExtensionBuilder categoryTile() {
    return categoryTile(true)
        .categoryTile(false);
  }

  /**
   * wideMode reaches only the presenter factory; both variants use the same
   * CategoryViewHolder.FACTORY.
   */
  public StreamExtensionBuilder categoryTile(boolean wideMode) {
    builder.add(new StreamAdapter.Extension<>(CategoryTileData.class,
                                    new CategoryTilePresenter.Factory(wideMode),
                                    CategoryViewHolder.FACTORY));
    return this;
  }

  /**
   * One extension for weather items; the module is handed to the presenter factory.
   */
  public StreamExtensionBuilder weatherTile(WeatherModule weatherModule) {
    builder.add(new StreamAdapter.Extension<>(WeatherStreamData.class,
                                    new WeatherStreamPresenter.Factory(weatherModule),
                                    WeatherViewHolder.FACTORY));
    return this;
  }

  /**
   * The content retriever is handed to the featured-feed presenter factory.
   */
  public StreamExtensionBuilder featured(ContentRetriever contentRetriever) {
    builder.add(new StreamAdapter.Extension<>(FeaturedStreamData.class,
                                    new FeaturedFeedPresenter.Factory(contentRetriever),
                                    FeaturedFeedViewHolder.FACTORY));
    return this;
  }

  /**
   * Adds five extensions: DFP and Facebook each get a tile pair (flag false with TILE_FACTORY) and
   * a full-span pair (flag true with FULL_SPAN_FACTORY), plus one Mln box ad. The true/false flag
   * must stay matched to its view-holder factory.
   */
  public StreamExtensionBuilder boxAd() {
    builder.add(new StreamAdapter.Extension<>(NativeDfpBoxAd.DfpAdStreamData.class,
                                    new DfpBoxAdPresenter.Factory(false),
                                    DfpBoxAdViewHolder.TILE_FACTORY));
    builder.add(new StreamAdapter.Extension<>(NativeDfpBoxAd.DfpAdStreamData.class,
                                    new DfpBoxAdPresenter.Factory(true),
                                    DfpBoxAdViewHolder.FULL_SPAN_FACTORY));
    builder.add(new StreamAdapter.Extension<>(MlnNativeAd.BoxAdStreamData.class,
                                    MlnBoxAdPresenter.FACTORY,
                                    MlnBoxAdViewHolder.FACTORY));
    builder.add(new StreamAdapter.Extension<>(NativeFacebookBoxAd.FacebookAdStreamData.class,
                                    new FacebookAdPresenter.Factory(false),
                                    FacebookAdViewHolder.TILE_FACTORY));
    builder.add(new StreamAdapter.Extension<>(NativeFacebookBoxAd.FacebookAdStreamData.class,
                                    new FacebookAdPresenter.Factory(true),
                                    FacebookAdViewHolder.FULL_SPAN_FACTORY));
    return this;
  }

  /**
   * darkBackground only changes the view-holder factories; presenters are the same either way. The
   * DFP entry reuses the full-span presenter flag (true) with an inline view holder, so this and
   * boxAd together give three DFP extensions.
   */
  public StreamExtensionBuilder streamAds(boolean darkBackground) {
    builder.add(new StreamAdapter.Extension<>(MlnNativeAd.InlineAdStreamData.class,
                                    MlnStreamAdPresenter.FACTORY,
                                    MlnStreamAdViewHolder.factory(darkBackground)));
    builder.add(new StreamAdapter.Extension<>(NativeDfpBoxAd.DfpAdStreamData.class,
                                    new DfpBoxAdPresenter.Factory(true),
                                    DfpStreamAdViewHolder.factory(darkBackground)));
    builder.add(new StreamAdapter.Extension<>(NativeFacebookBoxAd.FacebookAdStreamData.class,
                                    FacebookStreamAdPresenter.FACTORY,
                                    FacebookStreamAdViewHolder.factory(darkBackground)));
    builder.add(new StreamAdapter.Extension<>(NativoStreamData.class,
                                    NativoStreamAdPresenter.FACTORY,
                                    NativoStreamAdViewHolder.factory(darkBackground)));
    return this;
  }

  public StreamExtensionBuilder imageTeaseCells() {
    // Adds one extension per DisplayFormat constant, in declaration order, by delegating to
    // imageTeaseCell.
    for (GalleryTeaseStreamData.DisplayFormat cellDisplayFormat : GalleryTeaseStreamData.DisplayFormat.values()) {
      imageTeaseCell(cellDisplayFormat);
    }
    return this;
  }

  /**
   * The same format goes to both factories so the presenter and the view holder of each extension
   * agree.
   */
  public StreamExtensionBuilder imageTeaseCell(GalleryTeaseStreamData.DisplayFormat displayFormat) {
    builder.add(new StreamAdapter.Extension<>(GalleryTeaseStreamData.class,
                                    new GalleryTeasePresenter.Factory(displayFormat),
                                    GalleryTeaseViewHolder.factory(displayFormat)));
    return this;
  }

  /**
   * Covers all four condensed/audio combinations in the order (true,true), (true,false),
   * (false,true), (false,false), all for ArticleStreamData.
   */
  public StreamExtensionBuilder articleCells() {
    return articleTease(true, true)
        .articleTease(true, false)
        .articleTease(false, true)
        .articleTease(false, false);
  }

  /**
   * Both flags are passed identically to the presenter and view-holder factories; a mismatch would
   * pair a presenter with a layout of another variant.
   */
  public StreamExtensionBuilder articleTease(boolean condensed, boolean audio) {
    builder.add(new StreamAdapter.Extension<>(ArticleStreamData.class,
                                    new ArticleTeasePresenter.Factory(condensed, audio),
                                    new ArticleTeaseViewHolder.Factory(condensed, audio)));
    return this;
  }

  /**
   * Each call creates a fresh presenter factory but reuses the shared
   * GalleryCellViewHolder.FACTORY.
   */
  public StreamExtensionBuilder imageCell() {
    builder.add(new StreamAdapter.Extension<>(GalleryImageData.class,
                                    new GalleryCellPresenter.Factory(),
                                    GalleryCellViewHolder.FACTORY));
    return this;
  }

  /**
   * Same pattern for gallery header cells: new presenter factory, shared view-holder factory.
   */
  public StreamExtensionBuilder headerCell() {
    builder.add(new StreamAdapter.Extension<>(GalleryHeaderCellData.class,
                                    new GalleryHeaderCellPresenter.Factory(),
                                    GalleryHeaderCellViewHolder.FACTORY));
    return this;
  }

  /**
   * The view-holder factory is read through an accessor rather than a field.
   */
  public StreamExtensionBuilder videoCell() {
    builder.add(new StreamAdapter.Extension<>(VideoData.class,
                                    new VideoPresenter.Factory(),
                                    VideoViewHolder.getFACTORY()));
    return this;
  }

  /**
   * The builder keeps its entries, so adding more after this call and calling again yields a list
   * that also contains the earlier extensions.
   */
  public List<StreamAdapter.Extension> createExtensions() {
    return builder.build();
  }
}
