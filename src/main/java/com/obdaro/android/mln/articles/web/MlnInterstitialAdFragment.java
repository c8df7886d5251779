/*
 * Shows an MlnAd page in the article pager. The ad travels as a Serializable fragment argument, so
 * it is restored with the fragment, is drawn by an MlnInterstitialAdView, and is marked shown each
 * time the page becomes visible.
 */
package com.obdaro.android.mln.articles.web;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnInterstitialAdView;

public class MlnInterstitialAdFragment extends Fragment {

  /**
   * Prefixed with the class name so it cannot clash with other argument keys.
   */
  private static final String AD_ARG = MlnInterstitialAdFragment.class.getCanonicalName() +  ".AD_ARG";

  public static MlnInterstitialAdFragment newInstance(MlnAd ad) {
    MlnInterstitialAdFragment f = new MlnInterstitialAdFragment();

    Bundle bundle = new Bundle();
    bundle.putSerializable(AD_ARG, ad);
    f.setArguments(bundle);

    return f;
  }

  /**
   * The pager adapter uses this to match the page to its ad in the mix.
   */
  public MlnAd getAd() {
    return (MlnAd) getArguments().getSerializable(AD_ARG);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    MlnInterstitialAdView v = new MlnInterstitialAdView(container.getContext());
    v.setAd((MlnAd) getArguments().getSerializable(AD_ARG));
    return v;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    if (isVisibleToUser) {
      // Runs on every visible hint, so the ad is marked shown again each time the page returns.
      getAd().shown(getActivity());
    }
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    //note: a hack to work around Android bug 19917
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }
}
