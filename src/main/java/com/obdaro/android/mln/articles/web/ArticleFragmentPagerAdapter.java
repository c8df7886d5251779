/*
 * Backs a view pager whose pages are articles interleaved with ads. The InterstitialItemMixer owns
 * the order of article GUIDs and ad items and builds each page through the three binder functions
 * given to it, while this adapter forwards count, item, id and position queries to it. When the
 * mixer reports a change, the adapter posts to its handler to place the on-deck ad and refresh the
 * pager. Ads are requested only after the pager first shows the start position, and from then on
 * the mixer's active position follows the primary page.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpArticleSwipeAd;
import com.obdaro.android.mln.app.ui.article.ArticlePageFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Fragment pager adapter which supports mixed ads
 */
public class ArticleFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter implements InterstitialItemMixer.MixUpdateCallback {

  private InterstitialItemMixer<String> mMix;

  private Handler mHandler;
  // set once the pager first reaches the start position and ads have been requested
  private boolean mDoneGettingToStartPos = false;
  /**
   * Pager index that must become the primary item before ads are requested.
   */
  private int mStartPosition;

  public ArticleFragmentPagerAdapter(FragmentManager fm,
                                     Context context,
                                     Category category,
                                     Subcategory subcategory,
                                     List<Article> items,
                                     int startingPosition) {
    super(fm);
    // Articles are tracked by GUID, so the mixer finds article pages by string id.
    List<String> ids = getGuidsForArticleList(items);
    Function<Object, Fragment> articleFragmentBinder = new Function<Object, Fragment>() {
      @Override
      public Fragment apply(@Nullable Object input) {
        // The cast assumes the mixer passes back one of the String GUIDs supplied above.
        return ArticlePageFragment.create((String) input);
      }
    };

    Function<MlnAd, Fragment> adFragmentBinder = new Function<MlnAd, Fragment>() {
      @Nullable
      @Override
      public Fragment apply(@Nullable MlnAd input) {
        return MlnInterstitialAdFragment.newInstance(input);
      }
    };

    Function<NativeCustomTemplateAd, Fragment> dfpFragmentBinder = new Function<NativeCustomTemplateAd, Fragment>() {
      @Override
      public Fragment apply(NativeCustomTemplateAd input) {
        Optional<NativeDfpArticleSwipeAd> ad = NativeDfpArticleSwipeAd.create(input);
        // Throws IllegalArgumentException when the native ad cannot become an article swipe ad, so
        // a bad creative fails while its page is built.
        Preconditions.checkArgument(ad.isPresent(), "Must have valid article swipe ad");
        // The ad reaches the fragment through the shared ad module, not through fragment
        // arguments.
        return DfpInterstitialAdFragment.newInstance(MobileLocalNews.getAdModule(),
                                              ad.orNull());
      }
    };

    mMix = new InterstitialItemMixer<>(context,
                                       category.getId(),
                                       category.getName(),
                                       subcategory.getId(),
                                       subcategory.getName(),
                                       ids,
                                       this,
                                       articleFragmentBinder,
                                       adFragmentBinder,
                                       dfpFragmentBinder);
    // Bound to the constructing thread's looper, so posted mix updates run on that thread.
    mHandler = new Handler();
    mStartPosition = startingPosition;
    super.init();
  }

  private List<String> getGuidsForArticleList(List<Article> items) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    for (Article article : items) {
      builder.add(article.getGuid());
    }
    return builder.build();
  }

  /**
   * Nothing is needed before a mix change; the refresh happens in onMixUpdated.
   */
  @Override
  public void beforeMixUpdate() {

  }

  @Override
  public int getCount() {
    int result = mMix.getCount();
    return result;
  }

  @Override
  public Fragment getItem(int position) {
    return mMix.getItem(position);
  }

  /**
   * Maps a pager position, which counts ad pages, to the index in the article list.
   */
  public int getArticleIndex(int position) {
    return mMix.getBaseItemPositionAt(position);
  }

  @Override
  public long getItemId(int position) {
    return mMix.getItemId(position);
  }

  /**
   * Lets notifyDataSetChanged keep, move or drop existing fragments: each kind is looked up in the
   * mixer by its article id or ad object, and any other object stays POSITION_NONE and is removed.
   */
  @Override
  public int getItemPosition(Object object) {
    int result = POSITION_NONE;

    if (object instanceof ArticlePageFragment) {
      String id = ((ArticlePageFragment) object).getArticleId();
      result = mMix.getItemPosition(id);
    } else if (object instanceof MlnInterstitialAdFragment) {
      MlnAd ad = ((MlnInterstitialAdFragment) object).getAd();
      result = mMix.getItemPosition(ad);
    } else if (object instanceof DfpInterstitialAdFragment) {
      NativeDfpArticleSwipeAd ad = ((DfpInterstitialAdFragment) object).getAd();
      // DFP pages are matched by the wrapped native ad, the same object type the mixer's DFP
      // binder receives.
      NativeCustomTemplateAd nativeAd = ad.getNativeAd();
      result = mMix.getItemPosition(nativeAd);
    }
    return result;
  }

  @Override
  public void onMixUpdated() {
    // Posted rather than run inline, so placing the ad and refreshing the pager happen after the
    // callback returns, on the handler's thread.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        mMix.placeOnDeckAd();
        notifyDataSetChanged();
      }
    });
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    super.setPrimaryItem(container, position, object);
    // Before the start position has been primary, other positions are ignored; with mStartPosition
    // 5, a primary item at 0 changes nothing, and ads are first requested once position 5 is
    // primary.
    if (!mDoneGettingToStartPos) {
      if (position == mStartPosition) {
        mDoneGettingToStartPos = true;
        mMix.setActivtePosition(position);
        // The ad request is delayed 500 ms through the container's message queue instead of
        // running at once.
        container.postDelayed(new Runnable() {
          @Override
          public void run() {
            mMix.requestAds();
          }
        }, 500);
      }
    } else {
      // The mixer is updated only when the primary page changes, since setPrimaryItem can repeat
      // for the same page.
      if (position != mMix.getActivtePosition()) {
        mMix.setActivtePosition(position);
      }
    }
  }

  /**
   * Replaces the article list by GUID and refreshes, after which getItemPosition repositions or
   * removes existing fragments.
   */
  public void swapArticles(List<Article> articles) {
    mMix.swapItems(getGuidsForArticleList(articles));
    notifyDataSetChanged();
  }
}
