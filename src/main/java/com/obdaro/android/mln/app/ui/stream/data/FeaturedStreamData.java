/*
 * Wide stream item for a featured feed: the fixed descriptive fields come from the Builder, while
 * the header and story list are filled in afterwards through setters. The Builder's constructor
 * takes the id, feed provider, parent category and navigation URI, and name, title and thumbnail
 * are optional chained setters. fromSubcategory fills all of these from one Subcategory. Story and
 * Header are small immutable holders for the content shown inside the item.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.Collections;
import java.util.List;

public
class FeaturedStreamData implements StreamData, StreamData.Spannable {

  private final String            id;
  private final FeedPathProvider  provider;
  private final Category          baseCategory;
  /**
   * Package-private, so classes in this package can read or assign it directly; null until
   * setHeader runs.
   */
  @Nullable
  Header          header     = null;
  /**
   * Starts as an empty list, and setStoryList only ever stores an empty or immutable list, so
   * readers going through the setter never see null.
   */
  @NonNull
  List<Story>     storyList  = Collections.emptyList();
  @Nullable
  private final String            name;
  @Nullable
  private final String            title;
  @Nullable
  private final String            thumbnail;
  private final MlnUri            uri;

  /**
   * Constructs a FeaturedStreamData object using {@link FeaturedStreamData.Builder}
   */
  public
  FeaturedStreamData(Builder builder) {
    // Copies every builder value; header and story list keep their defaults until their setters
    // run.
    this.id = builder.id;
    this.provider = builder.feedProvider;
    this.baseCategory = builder.category;
    this.uri = builder.navUri;
    this.name = builder.name;
    this.title = builder.title;
    this.thumbnail = builder.thumbnail;
  }

  public
  void setHeader(@Nullable Header header) {
    this.header = header;
  }

  public
  void setStoryList(@Nullable List<Story> storyList) {
    // A null argument becomes an empty list; otherwise the list is copied, so later changes to the
    // caller's list do not show here, and a null element makes ImmutableList.copyOf throw
    // NullPointerException.
    if (storyList == null) {
      this.storyList = Collections.emptyList();
    } else {
      this.storyList = ImmutableList.copyOf(storyList);
    }
  }

  @Nullable
  public
  Header getHeader() {
    return header;
  }

  @NonNull
  public
  List<Story> getStoryList() {
    return storyList;
  }

  @Override
  public
  String getId() {
    return id;
  }

  @Override
  public
  boolean isWide() {
    return true;
  }

  @Nullable
  public
  String getName() {
    return name;
  }

  @Nullable
  public
  String getTitle() {
    return title;
  }

  @Nullable
  public
  String getThumbnail() {
    return thumbnail;
  }

  public
  Category getBaseCategory() {
    return baseCategory;
  }

  public
  FeedPathProvider getProvider() {
    return provider;
  }

  public
  MlnUri getUri() {
    return uri;
  }

  public static
  class Builder {

    private String           id;
    private FeedPathProvider feedProvider;
    private Category         category;
    private MlnUri           navUri;
    @Nullable
    private String           name;
    @Nullable
    private String           title;
    @Nullable
    private String           thumbnail;


    /**
     * These four arguments are the required values; name, title and thumbnail stay null unless
     * their setters are called.
     */
    public
    Builder(String id, FeedPathProvider provider, Category parent, MlnUri navUri) {
      this.id = id;
      this.feedProvider = provider;
      this.category = parent;
      this.navUri = navUri;
    }

    public static
    Builder fromSubcategory(Subcategory subcategory) {
      // The subcategory itself serves as the feed path provider, and its description becomes the
      // title.
      return new Builder(subcategory.getId(),
                         subcategory,
                         subcategory.getParent(),
                         Subcategories.getUri(subcategory))
                      .setName(subcategory.getName())
                      .setTitle(subcategory.getDescription())
                      .setThumbnail(subcategory.getImageUrl());
    }

    public
    Builder setName(@Nullable String name) {
      this.name = name;
      return this;
    }

    public
    Builder setTitle(@Nullable String title) {
      this.title = title;
      return this;
    }

    public
    Builder setThumbnail(@Nullable String thumbnailUrl) {
      this.thumbnail = thumbnailUrl;
      return this;
    }

    public
    FeaturedStreamData build() {
      return new FeaturedStreamData(this);
    }
  }

  /**
   * Immutable story entry with a title and target URI, plus a body and image URL that may be null.
   */
  public static
  class Story {

    public final String title;
    public final MlnUri uri;
    @Nullable
    public final String body;
    @Nullable
    public final String imageUrl;

    public
    Story(String title, MlnUri uri, @Nullable String body, @Nullable String imageUrl) {
      this.title = title;
      this.uri = uri;
      this.body = body;
      this.imageUrl = imageUrl;
    }

  }

  /**
   * Immutable header holding a URI, title and background image URL, each possibly null; the
   * constructor's bgUrl becomes backgroundUrl.
   */
  public static
  class Header {

    @Nullable
    public final MlnUri uri;
    @Nullable
    public final String title;
    @Nullable
    public final String backgroundUrl;

    public
    Header(MlnUri uri, @Nullable String title, @Nullable String bgUrl) {
      this.uri = uri;
      this.title = title;
      this.backgroundUrl = bgUrl;
    }

  }

}
