/*
 * Turns ad contexts into DFP ad requests. The app-open context gets a template request only when a
 * template id is set. Front page and category contexts get native content stream requests. Every
 * other context gets null. The nested Factory builds the network from a DFP config, and both
 * request classes load through GoogleNativeAdRequestUtils using the category, subcategory and
 * advice from the targeting.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mediation.AppAdvisor
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpAppOpenAd
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd
import com.obdaro.android.mln.app.interactor.utils.GoogleNativeAdRequestUtils
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.common.base.MoreObjects

import rx.Observable

class DfpAdNetwork(
    val adUnitId: String,
    val templateId: String?,
    val appAdvisor: AppAdvisor
) : AdNetwork.Native, AdNetwork.Stream{
  init {
    // The built request is discarded
    PublisherAdRequest.Builder().build()
  }

  /**
   * Both checks are needed. With no template id configured, app-open returns null, so the null
   * guard in TemplateAdRequest is never reached from here.
   */
  override fun createNativeRequest(contextId: ContextId): AdRequest.Native? {
    return if (contextId == ContextId.APP_OPEN && templateId != null) {
      TemplateAdRequest(adUnitId, templateId, appAdvisor)
    } else null
  }

  override fun createStreamRequest(contextId: ContextId): AdRequest.Stream? {
    // The network implements both Native and Stream. Each context is answered by one of the two
    // methods and gets null from the other.
    return when (contextId) {
      ContextId.FRONT_PAGE, ContextId.CATEGORY -> ContentAdRequest(adUnitId, appAdvisor)
      else -> null
    }
  }

  override fun toString(): String {
    return MoreObjects.toStringHelper(this)
        .add("adUnitId", adUnitId)
        .add("templateId", templateId)
        .toString()
  }

  class Factory(val appAdvisor: AppAdvisor) : AdManager.NetworkFactory {
    override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork {
      // The safe cast turns any config other than DfpConfig into an IllegalStateException rather
      // than a ClassCastException.
      val dfp = networkConfig as? AdNetworkConfig.DfpConfig
          ?: throw IllegalStateException("Unable to create DfpSlotNetwork from $networkConfig")
      return DfpAdNetwork(dfp.adUnitId, dfp.appOpenTemplateId, appAdvisor)
    }
  }

  class TemplateAdRequest(
      val adUnitId: String,
      val templateId: String?,
      val appAdvisor: AppAdvisor
  ) : AdRequest.Native() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<out NativeAd> {
      // TemplateAdRequest is public and takes a nullable id, so a direct caller can still pass
      // null. It fails here, before any load starts.
      if (templateId == null) {
        throw IllegalStateException("Unable to request DFP template ad without a templateId")
      }
      return GoogleNativeAdRequestUtils.loadDfpTemplateAd(
          context, appAdvisor,
          adUnitId, templateId,
          targeting.categoryName, targeting.subcategoryName, targeting.advice
      ).flatMap{
        // Whatever asSet() yields is streamed as-is, so an empty set emits no ad for that load and
        // a one-element set emits exactly one.
        Observable.from(NativeDfpAppOpenAd.create(it).asSet())
      }
    }
  }

  class ContentAdRequest(
      val adUnitId: String,
      val appAdvisor: AppAdvisor
  ) : AdRequest.Stream() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<out NativeStreamAd> {
      return GoogleNativeAdRequestUtils.loadDfpNativeContentAd(
          context, appAdvisor,
          adUnitId, targeting.categoryName, targeting.subcategoryName, targeting.advice
      ).flatMap{
        // The same flatMap pattern as the template request applies here. Each loaded content ad
        // becomes at most one box ad, depending on what asSet() holds.
        Observable.from(NativeDfpBoxAd.create(it).asSet())
      }
    }
  }
}
