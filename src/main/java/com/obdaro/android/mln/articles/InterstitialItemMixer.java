/*
 * Keeps the pager's list of items and mixes full-screen ads in between them. The base list is held
 * as an immutable copy, while a mutable mix list holds what the pager shows; counts, ids,
 * positions and fragments all come from the mix. requestAds asks either DFP or the MLN request
 * path, depending on the ad module's fill option. A received ad becomes the on-deck ad and the
 * callback's onMixUpdated fires. placeOnDeckAd then inserts it after the active position, getItem
 * clears it from the deck once its fragment is built, and swapItems resets both lists while
 * re-announcing any on-deck ad.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequestCallable;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequestCallback;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.interactor.utils.GoogleNativeAdRequestUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Class that handles mixing in ads to be displayed as full screen interstitials.
 */

public class InterstitialItemMixer<T> implements AdAdvisor, MlnAdRequestCallback
{
  /**
   * onMixUpdated is sent each time an ad is put on deck.
   */
  public interface MixUpdateCallback
  {
    void beforeMixUpdate();

    void onMixUpdated();
  }

  private static final String TAG = InterstitialItemMixer.class.getSimpleName();

  private static final String ARG_CAT_ID = TAG + ".ARG_CAT_ID";
  private static final String ARG_SUBCAT_ID = TAG + ".ARG_SUBCAT_ID";
  private static final String ARG_ON_DECK_ID = TAG + ".ARG_ON_DECK_ID";
  /**
   * The ad waiting to be inserted, either an MlnAd or a NativeCustomTemplateAd; null when none is
   * pending.
   */
  private Object mOnDeckAd = null;

  /**
   * Symbols used by dumpDisplayables; e.g. an Article with guid g1 at active position 0 followed
   * by an MlnAd renders as "|0*:R(g1), 1:A, |".
   */
  private static final char AD_PLACE = 'A';
  private static final String ARTICLE_PLACE = "R(%s)";
  private static final String ITEM_SEPERATOR = ", ";
  /**
   * Weak so the mixer keeps neither the callback nor the context alive.
   */
  private WeakReference<MixUpdateCallback> wCallback;
  private WeakReference<Context> wContext;

  /**
   * Index into the mix list, not the base list.
   */
  private int mActivePosition = 0;
  private List<T> mBaseItems = null;
  private List<Object> mItemAdMix = null;

  private Function<Object, Fragment> mArticleFragmentBinder = null;
  private Function<MlnAd, Fragment> mAdFragmentBinder = null;
  private Function<NativeCustomTemplateAd, Fragment> dfpAdFragmentBinder = null;

  private final String mCatId;
  private final String mCatName;
  private final String mSubcatId;
  private final String mSubcatName;

  public InterstitialItemMixer(
      final Context context,
      final String categoryId,
      final String categoryName,
      final String subcategoryId,
      final String subcategoryName,
      final List<T> items,
      final MixUpdateCallback callback,
      final Function<Object, Fragment> articleFragmentBinder,
      final Function<MlnAd, Fragment> adFragmentBinder,
      final Function<NativeCustomTemplateAd, Fragment> dfpAdFragmentBinder)
  {
    this.mCatId = categoryId;
    this.mCatName = categoryName;
    this.mSubcatId = subcategoryId;
    this.mSubcatName = subcategoryName;
    this.dfpAdFragmentBinder = dfpAdFragmentBinder;
    this.register(context, callback);

    // The base list is frozen for index lookups; the mix starts with the same items and grows as
    // ads are inserted.
    this.mBaseItems = ImmutableList.copyOf(items);
    this.mItemAdMix = new ArrayList<>(items);
    this.mArticleFragmentBinder = articleFragmentBinder;
    this.mAdFragmentBinder = adFragmentBinder;
  }

  /**
   * Clears the deck only when the given ad equals the on-deck one.
   */
  public void commitAdToPosition(final Object ad, final int position)
  {
    if (ad.equals(mOnDeckAd)) {
      this.mOnDeckAd = null;
    }
  }

  /**
   * Marks the active position with '*' and each entry by type: 'A' for MlnAd, R(guid) for Article,
   * 'I' for MediaItem, and nothing for other types.
   */
  void dumpDisplayables(List<Object> objects)
  {
    StringBuffer sb = new StringBuffer();
    sb.append('|');

    for (int i = 0; i < objects.size(); i++) {
      sb.append(i);

      if (i == this.getActivtePosition()) {
        sb.append('*');
      }
      sb.append(':');

      Object o = objects.get(i);
      if (o instanceof MlnAd) {
        sb.append(AD_PLACE);
      } else if (o instanceof Article) {
        String id = ((Article) o).getGuid();
        sb.append(String.format(ARTICLE_PLACE, id));
      } else if (o instanceof MediaItem) {
        sb.append('I');
      }
      sb.append(ITEM_SEPERATOR);
    }
    sb.append('|');
  }

  public int getActivtePosition()
  {
    return this.mActivePosition;
  }

  /**
   * Targeting params for ad requests; ImmutableMap.Builder rejects null values, so each id and
   * name must be non-null.
   */
  @Override
  public final Map<String, String> getAdRequestParams()
  {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put("catId", this.mCatId);
    builder.put("catName", this.mCatName);
    builder.put("feedId", this.mSubcatId);
    builder.put("subcatName", this.mSubcatName);
    return builder.build();
  }

  public int getBaseItemCount()
  {
    return this.mBaseItems.size();
  }

  public int getBaseItemPosition(T item)
  {
    return this.mBaseItems.indexOf(item);
  }

  /**
   * Maps a mix position back to the base list, giving -1 for ads; e.g. base [a,b] and mix [a,ad,b]
   * map position 2 to 1 and position 1 to -1.
   */
  public int getBaseItemPositionAt(int position)
  {
    return this.mBaseItems.indexOf(this.mItemAdMix.get(position));
  }

  @Override
  public final String getContentTag()
  {
    return "default";
  }

  public int getCount()
  {
    return this.mItemAdMix.size();
  }

  /**
   * Dispatches on the item's runtime type, taking an ad off deck as its fragment is built;
   * anything else goes to the article binder, and a ClassCastException there is rethrown with the
   * item's class.
   */
  public Fragment getItem(int position)
  {
    Object o = this.mItemAdMix.get(position);
    Fragment result;

    if (o instanceof MlnAd) {
      MlnAd ad = (MlnAd) o;
      this.commitAdToPosition(ad, position);
      result = this.mAdFragmentBinder.apply(ad);
    } else if (o instanceof NativeCustomTemplateAd) {
      NativeCustomTemplateAd ad = (NativeCustomTemplateAd ) o;
      this.commitAdToPosition(ad, position);
      result = this.dfpAdFragmentBinder.apply(ad);
    } else
      try {
        result = this.mArticleFragmentBinder.apply(o);
      } catch (ClassCastException e) {
        throw new RuntimeException("Cannot create fragment for item of type: " + o.getClass());
      }

    return result;
  }

  /**
   * The item's hashCode is the id, so equal items share an id.
   */
  public long getItemId(int position)
  {
    return this.mItemAdMix.get(position).hashCode();
  }

  /**
   * Objects no longer in the mix report POSITION_NONE, telling FragmentStatePagerAdapter the item
   * is gone.
   */
  public int getItemPosition(final Object object)
  {
    int result = this.mItemAdMix.indexOf(object);
    if (result == -1) {
      result = FragmentStatePagerAdapter.POSITION_NONE;
    }
    return result;
  }

  @Override public Location getLocation()
  {
    return MobileLocalNews.getDetectedLocation();
  }

  /**
   * Accepts only the two ad types; the callback runs on whichever thread calls this, such as the
   * DFP observable's delivery thread or an executor thread after a swap.
   */
  private void prepAd(final Object ad)
  {
    Preconditions.checkArgument(ad instanceof MlnAd || ad instanceof NativeCustomTemplateAd);
    this.mOnDeckAd = ad;
    MixUpdateCallback callback = this.wCallback.get();
    if (callback != null) {
      callback.onMixUpdated();
    }
  }

  @Override
  public void onAdsReceived(final MlnAd ad)
  {
    this.prepAd(ad);
  }

  /**
   * With no ad the deck is left unchanged.
   */
  @Override
  public void onNoAdsReceived()
  {
  }


  /**
   * Inserts right after the active item so the ad is the next page; e.g. active 3 puts it at index
   * 4 and shifts later items up by one.
   */
  public void placeOnDeckAd() {
    int curPos = this.getActivtePosition();
    this.mItemAdMix.add(curPos + 1, this.mOnDeckAd);
  }

  public void register(final Context context, final MixUpdateCallback callback)
  {
    this.wContext = new WeakReference<Context>(context);
    this.wCallback = new WeakReference<MixUpdateCallback>(callback);
  }

  /**
   * The slot configuration is read before the context check; when the context is gone no request
   * is made.
   */
  public void requestAds() {
    Context context = this.wContext.get();
    AdModule adModule = MobileLocalNews.getAdModule();
    AdNetworkFillOption adNetworkFillOption = adModule.getAdNetworkFillOption();
    AdConfiguration adConfiguration = adModule.getAdConfiguration();
    SlotConfiguration slotConfiguration = adConfiguration.getSlotConfiguration(
            ContextId.ARTICLE,
            SlotId.NATIVE
    );
    if (context != null) {
      // The DFP path needs both an ad unit and a template id, otherwise nothing is requested.
      if (AdNetworkFillOption.DFP_ONLY.equals(adNetworkFillOption)) {

        final Optional<String> dfpAdUnit = adModule.getDfpAdUnit();
        final Optional<String> dfpCustomTemplateId = adModule.getDfpCustomTemplateId(MlnAdType.MOBILE_INTERSTITIAL);

        if (dfpAdUnit.isPresent() && dfpCustomTemplateId.isPresent()) {

          Map<String, String> advice;
          // Without a slot configuration the DFP request gets empty targeting.
          if (slotConfiguration != null) {
            advice = slotConfiguration.getTargeting();
          } else {
            advice = ImmutableMap.of();
          }
          final Observable<NativeCustomTemplateAd> nativeCustomTemplateAdObservable = GoogleNativeAdRequestUtils.loadDfpTemplateAd(context, adModule.getAppAdvisor(), dfpAdUnit.get(), dfpCustomTemplateId.get(), mCatName, mSubcatName, advice);
          nativeCustomTemplateAdObservable
                  .subscribeOn(Schedulers.io())
                  .subscribe(new Action1<NativeCustomTemplateAd>() {
                               @Override
                               public void call(NativeCustomTemplateAd nativeCustomTemplateAd) {
                                 prepAd(nativeCustomTemplateAd);
                               }
                             },
                             new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                 Timber.e(throwable, "Ad request failed");
                               }
                             });
        }
      } else if (AdNetworkFillOption.ADAGOGO_AND_BFILL.equals(adNetworkFillOption)
              || AdNetworkFillOption.ADAGOGO_ONLY.equals(adNetworkFillOption)) {
        // This mixer acts as both advisor and callback, so the result comes back through
        // onAdsReceived or onNoAdsReceived; other fill options request nothing.
        MlnAdRequestCallable callable = new MlnAdRequestCallable(context, this, MlnAdType.MOBILE_INTERSTITIAL, this);
        ExecutorService execServ = MobileLocalNews.getExecutorService();
        execServ.submit(callable);
        Timber.d("Submitted MLN interstitial ad request!");
      }
    }
  }

  public void setActivtePosition(int position)
  {
    // checkPositionIndex accepts the size itself, so for a mix of 5 any value from 0 to 5 passes.
    Preconditions.checkPositionIndex(position
        , this.mItemAdMix.size()
        , "ItemAdMix position outside of bounds: " + position + " of " + this.mItemAdMix.size()
    );
    this.mActivePosition = position;

    this.dumpDisplayables(this.mItemAdMix);
  }

  /**
   * Replacing both lists drops ads already inserted; a pending on-deck ad is announced again so
   * the callback can place it.
   */
  public void swapItems(final List<T> items) {

    this.mBaseItems = ImmutableList.copyOf(items);
    this.mItemAdMix = new ArrayList<>(items);

    Context context = this.wContext.get();
    if (this.mOnDeckAd != null && context != null) {
      // If there is an ad ready to inject
      Runnable r = new Runnable() {
        @Override
        public void run()
        {
          // Runs on the executor, so the callback fires off the caller's thread.
          InterstitialItemMixer.this.prepAd(InterstitialItemMixer.this.mOnDeckAd);
        }
      };
      ExecutorService execServ = MobileLocalNews.getExecutorService();
      execServ.submit(r);
    }
  }
}
