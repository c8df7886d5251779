/*
 * Supplies Facebook native ads only to the front page and category streams and returns null for
 * every other context. The FACTORY companion builds the network from a Facebook config. Each
 * request then loads through FacebookNativeOnSubscribe with the stored placement id and maps every
 * loaded ad into a box ad.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.data.ads.facebook.NativeFacebookBoxAd
import com.obdaro.android.mln.app.interactor.utils.FacebookNativeOnSubscribe
import com.google.common.base.MoreObjects

import kotlin.jvm.JvmField

import rx.Observable

class FacebookAdNetwork(val placementId: String) : AdNetwork.Stream {

  companion object {
    /**
     * Java callers can read FACTORY as a plain static field instead of going through the Companion
     * accessor.
     */
    @JvmField
    val FACTORY: AdManager.NetworkFactory = object : AdManager.NetworkFactory {
      override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork {
        // Any config other than FacebookConfig throws IllegalStateException, including configs
        // meant for other networks.
        val facebookConfig = networkConfig as? AdNetworkConfig.FacebookConfig
            ?: throw IllegalStateException("Unable to create FacebookAdNetwork from $networkConfig")
        return FacebookAdNetwork(facebookConfig.placement)
      }
    }
  }

  override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? {
    return when (contextId) {
      ContextId.FRONT_PAGE, ContextId.CATEGORY -> NativeAdRequest(placementId)
      else -> null
    }
  }

  override fun toString(): String {
    return MoreObjects.toStringHelper(this).add("placementId", placementId).toString()
  }

  class NativeAdRequest(val placementId: String) : AdRequest.Stream() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<out NativeStreamAd> {
      // The targeting is ignored. Only the placement id drives the load, and each emitted ad maps
      // one-to-one to a NativeFacebookBoxAd.
      return FacebookNativeOnSubscribe.requestNativeAd(context, placementId).map{
        NativeFacebookBoxAd(it)
      }
    }
  }
}
