/*
 * Shows a DFP native swipe ad as a full-page image that records an impression when the page
 * becomes visible and forwards taps as a click. The ad is handed over through the shared AdModule,
 * not fragment arguments: newInstance stores it in the module, and onCreateView takes it and
 * clears the slot, so the ad goes to whichever fragment next creates its view.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpArticleSwipeAd;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

public class DfpInterstitialAdFragment extends Fragment implements View.OnClickListener {
  /**
   * Null until onCreateView receives an ad; impressions and clicks are skipped while it is null.
   */
  private NativeDfpArticleSwipeAd swipeAd;

  public static DfpInterstitialAdFragment newInstance(AdModule module, NativeDfpArticleSwipeAd ad) {
    DfpInterstitialAdFragment f = new DfpInterstitialAdFragment();

    Timber.d("NFC: newInstance %s", f.toString());

    Preconditions.checkNotNull(ad);
    // The new fragment keeps no reference; the ad waits in the module until a view is created.
    module.setArticleSwipeNativeAd(ad);

    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    container.getContext();

    View view = inflater.inflate(R.layout.dfp_article_interstitial, container, false);

    AdModule module = MobileLocalNews.getAdModule();

    ArticleSwipeNativeAd nativeAd = module.getArticleSwipeNativeAd().orNull();
    if(nativeAd != null && nativeAd instanceof NativeDfpArticleSwipeAd) {
      swipeAd = (NativeDfpArticleSwipeAd) nativeAd;
      // Clears the slot so the same ad is not bound to another page.
      module.setArticleSwipeNativeAd(null);

      Timber.d("NFC: onCreateView %s", this.toString());

      ImageView creativeImageView = (ImageView) view.findViewById(R.id.creativeImageView);
      // If the layout lacks the image view, the ad is still kept but nothing is shown or
      // clickable.
      if(creativeImageView != null) {
        Picasso.with().load(swipeAd.getImageUri().toString()).into(creativeImageView);
        creativeImageView.setOnClickListener(this);
      }
    }

    return view;
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    Context context = getActivity();

    Timber.d("NFC: setUserVisibleHint %s, %b", this.toString(), isVisibleToUser);

    // Each call with true while an activity is attached and an ad is bound records another
    // impression, so a page shown again counts again.
    if(isVisibleToUser && (context != null) && (swipeAd != null)) {
      swipeAd.recordImpression(context);
    }

    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Timber.d("NFC: onSaveInstanceState %s", this.toString());

    //note: a hack to work around Android bug 19917
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

    super.onSaveInstanceState(outState);
  }

  @Override public void onClick(View v) {
    if(swipeAd != null) {
      Timber.d("NFC: onClick %s", this.toString());

      Context context = v.getContext();
      swipeAd.handleClick(context, "Image");
    }
  }

  public NativeDfpArticleSwipeAd getAd(){
    return swipeAd;
  }
}
