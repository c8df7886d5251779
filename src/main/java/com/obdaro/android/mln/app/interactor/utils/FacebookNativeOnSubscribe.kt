/*
 * Wraps one Facebook NativeAd load as an RxJava Observable. Each subscription builds a new ad from
 * the weakly held context, attaches a listener and starts loading. On load the listener emits the
 * ad and completes. On error it only completes. If the context has been collected, the subscriber
 * completes at once. requestNativeAd subscribes on the main thread and drops items under
 * backpressure.
 */
package com.obdaro.android.mln.app.interactor.utils

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber
import timber.log.Timber

class FacebookNativeOnSubscribe(context: Context, private val placementId: String) : Observable.OnSubscribe<NativeAd> {
  /**
   * Held weakly so a pending ad request does not keep the context alive; reads yield null once it
   * is collected.
   */
  private val context: Context? by WeakRef(context)

  override fun call(sub: Subscriber<in NativeAd>) {
    val safeSub = SafeSubscriber(sub)
    // Read once into a local so the null check and the NativeAd construction use the same value.
    val context = context
    val facebookAd = if (context != null) NativeAd(context, placementId) else null
    if (facebookAd == null) {
      safeSub.onCompleted()
    } else {
      facebookAd.setAdListener(object : AdListener {
        override fun onLoggingImpression(ad: Ad?) {}

        override fun onAdClicked(ad: Ad?) {
          Timber.d("Facebook ad was clicked %s", ad)
        }

        override fun onAdLoaded(ad: Ad?) {
          // Throws if the SDK reports an ad other than the instance created for this subscription.
          check(ad == facebookAd) { "Ad Loaded but it wasn't the one we requested" }
          Timber.d("Facebook ad loaded %s", ad)
          safeSub.onNext(facebookAd)
          safeSub.onCompleted()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
          when (adError!!.errorCode) {
            // no fill
            1001 -> Timber.d("No facebook ad fill found")
            else -> Timber.d("Failed to load ad: (code %s) %s", adError.errorCode, adError.errorMessage)
          }
          // Load failures end the stream empty rather than with onError, so subscribers see no ad
          // instead of an error.
          safeSub.onCompleted()
        }
      })

      facebookAd.loadAd()
    }
  }

  companion object {
    @JvmStatic
    fun requestNativeAd(context: Context, placementId: String): Observable<NativeAd> {
      return Observable.create(FacebookNativeOnSubscribe(context, placementId))
        .subscribeOn(AndroidSchedulers.mainThread())
        .onBackpressureDrop()
    }
  }
}
