/*
 * Requests one native ad for either the app-open or the front-page slot and wraps it in a
 * LoadingResult that the loading screen applies later. create maps an MlnAdType to a ContextId,
 * requestAd builds the matching AdMediator with location targeting, and createApplier turns the
 * returned ad into an Applier that prefetches content and stores it on the AdModule. create always
 * yields one result: an empty, timed-out or failed request becomes a tagged failure result.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import android.location.Location
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.ads.networks.AdMediator
import com.obdaro.android.mln.ads.networks.AdTargeting
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber

class NativeAdRequestLoader(context: Context,
                            val contextId: ContextId,
                            val adModule: AdModule) {

    /**
     * Read through the WeakRef delegate; when it yields null, requestAd returns an empty
     * Observable.
     */
    private val context: Context? by WeakRef(context)

    fun requestAd(location: Location?): Observable<LoadingResult.Applier> {
        context?.let { context ->
            val adRequest: AdMediator<out NativeAd> = when (contextId) {
                ContextId.FRONT_PAGE -> adModule.adManager.createStreamMediator(
                        contextId, AdTargeting.FRONTPAGE.copy(location = location))
                ContextId.APP_OPEN -> adModule.adManager.createNativeMediator(
                        contextId, AdTargeting.APP_OPEN.copy(location = location))
                else -> throw IllegalStateException("Unable to request ad for unsupported ContextId $contextId")
            }
            return adRequest.request(context).map(::createApplier)
        }
        return Observable.empty()
    }

    /**
     * Chosen by runtime type. An AppOpenNativeAd is always prefetched, while a NativeStreamAd is
     * prefetched only if it also implements NativeAd.Prefetchable. A null or other ad throws
     * inside map, and create turns that error into a failure result.
     */
    private fun createApplier(nativeAd: NativeAd?) = when (nativeAd) {
        is AppOpenNativeAd -> object : LoadingResult.Applier {
            // Nothing is prefetched or stored until the loading activity calls applyLoadingResult.
            override fun applyLoadingResult(context: AppLoadingActivity) {
                nativeAd.onPrefetchAdContent(context)
                adModule.setAppOpenNativeAd(nativeAd)
            }
        }
        is NativeStreamAd -> object : LoadingResult.Applier {
            override fun applyLoadingResult(context: AppLoadingActivity) {
                (nativeAd as? NativeAd.Prefetchable)?.onPrefetchAdContent(context)
                adModule.setFrontPageBoxNativeAd(nativeAd)
            }
        }
        else -> throw IllegalStateException("Unknown native ad type " + nativeAd)
    }

    companion object {
        /**
         * Create an observable that's only responsibility is to load an ad of the specified type
         *
         * @return an observable that will always emit a single value, though failures cause it to fail
         * silently.
         */
        @JvmStatic
        fun create(context: Context, location: Location, positionType: MlnAdType): Observable<LoadingResult> {
            val appModule = MobileLocalNews.getAdModule()
            val innerTag = "$TAG-${positionType.name}"
            // Taken when the observable is built, not when it is subscribed.
            val startMs: Long = AppLoadingActivity.getElapsedMs()
            val id = when (positionType) {
                MlnAdType.MOBILE_OPEN -> ContextId.APP_OPEN
                MlnAdType.MOBILE_FRONT_BOX -> ContextId.FRONT_PAGE
                else -> throw IllegalStateException("Unknown position type " + positionType.name)
            }
            val appOpenAdBuilder = NativeAdRequestLoader(context, id, appModule).requestAd(location)
            // switchIfEmpty covers the missing-context case, and the timeout spans the whole
            // request. onErrorReturn catches the timeout and any other error, so subscribers never
            // get onError; for MOBILE_OPEN a failed request gets the tag
            // "NativeAdRequestLoader-MOBILE_OPEN ad requestError".
            return appOpenAdBuilder
                    .map { LoadingResult(innerTag, startMs, it) }
                    .switchIfEmpty(Observable.just(LoadingResult(innerTag + " failed to find ad", startMs)))
                    .subscribeOn(Schedulers.io())
                    .timeout(10, TimeUnit.SECONDS)
                    .onErrorReturn {
                        // Timeouts are logged at info level, while other errors are logged at warn
                        // level with the throwable.
                        if (it is TimeoutException)
                            Timber.i("Timed out while requesting ad for %s", positionType.name)
                        else
                            Timber.w(it, "Hit error while at tempting to request ad for %s", positionType.name)
                        LoadingResult(innerTag + " ad requestError", startMs)
                    }
         }

        /**
         * Static tag for logging
         */
        @JvmField
        val TAG: String = NativeAdRequestLoader::class.java.simpleName
    }
}
