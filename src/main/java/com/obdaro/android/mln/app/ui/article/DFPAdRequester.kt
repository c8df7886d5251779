/*
 * Requests a Google publisher banner for one article slot and hands the loaded view, or null, to a
 * callback. A request builder comes from the optional A9 requester or a fresh builder, gets slot
 * targeting, content URL and location added, and is then built and loaded by DFPOnSubscribe on the
 * main thread. The single Subscription in sub links the steps: a new request or clearRequest
 * unsubscribes the previous one, and that unsubscribe destroys any view not yet handed out.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.mediation.admob.AdMobExtras
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior

import java.lang.ref.WeakReference

import rx.Observable
import rx.Single
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add

import timber.log.Timber

class DFPAdRequester(	private val adModule: AdModule,
                       private val dfpAdUnit: String,
                       val a9AdRequester: A9AdRequester?,
                       val contextId: ContextId, val slotId: SlotId, val adSize: AdSize) {

    /**
     * Holds only the latest request; each requestAd call replaces it.
     */
    private var sub: Subscription? = null

    /**
     * Unsubscribing runs the cleanup registered in DFPOnSubscribe, which destroys a view that was
     * never delivered; does nothing when no request has started.
     */
    fun clearRequest() = sub?.unsubscribe()

    fun requestAd( context: Context,
                   category: String, subcategory: String,
                   contentUrl: String?,
                   callback: (adView: PublisherAdView?) -> Unit) {

        //If there was an in-progress request elsewhere, terminate it.
        sub?.unsubscribe()

        // Generate builder from A9 if available and build it with the required fields
        sub = ( a9AdRequester?.request(context)
                ?:Single.just( PublisherAdRequest.Builder()))

                //Continue configuring the builder (the part requiring the ad module)
                .map { b -> setTargeting(b, category, subcategory, contentUrl) }


                // Now that the request is configured (with user and slot info), execute
                // the instruction on the main thread.
                .flatMap { b ->
                    Observable.create<PublisherAdView>(DFPOnSubscribe(context, dfpAdUnit, adSize, b.build()))
                            .subscribeOn( AndroidSchedulers.mainThread())
                            .toSingle()
                }
                .subscribe({ successView ->
                    Timber.d("DFP Ad request successful context=%s slot=%s size=%s a9=%B -- nav=%s/%s link=%s", contextId, slotId, adSize, (a9AdRequester!=null), category, subcategory, contentUrl)
                    // After delivery the view is marked consumed, so the unsubscribe cleanup no
                    // longer destroys it and the caller owns it from here.
                    callback(successView)
                }, { throwable ->
                    Timber.i(throwable, "DFP Ad: %s (context=%s slot=%s size=%s a9=%B -- nav=%s/%s %s)", throwable.message
                            ?: throwable, contextId, slotId, adSize, (a9AdRequester!=null), category, subcategory, contentUrl)
                    // Every failure, whether from A9, targeting or loading, reaches the caller
                    // only as null; the cause is just logged.
                    callback(null)
                })
    }



    /**
     * Mutates and returns the same builder so it can sit inside map; reads the slot configuration
     * for this requester's contextId and slotId.
     */
    private fun setTargeting(b:PublisherAdRequest.Builder, category: String, subcategory: String, contentUrl: String?): PublisherAdRequest.Builder {
        val slotConfig = adModule.adConfiguration.getSlotConfiguration(contextId, slotId)
        // Blank values such as "  " are skipped along with null.
        if( contentUrl != null && contentUrl.isNotBlank())
            b.setContentUrl(contentUrl)

        //Copy the AdMob mediation extras for this slot into custom targeting.
        for (m in GoogleAdRequestUtils.getMediationExtras(adModule.appAdvisor, category, subcategory, slotConfig.targeting)) {
            // Only AdMobExtras entries contribute targeting; other extras types are ignored.
            if (m is AdMobExtras) {
                for (key in m.getExtras().keySet()) {
                    val value = m.getExtras().get(key)
                    // Values that are neither a String nor a List are dropped without notice.
                    when (value) {
                        is String -> b.addCustomTargeting(key, value)
                        is List<*> -> {
                            // The cast is unchecked, so list elements are assumed to be strings.
                            @Suppress("UNCHECKED_CAST")
                            b.addCustomTargeting(key, value as List<String>)
                        }
                    }
                }
            }

        }

        b.setLocation(MobileLocalNews.getDetectedLocation())
        return b
    }


    /**
     * Holding the context weakly means a pending subscription does not keep it reachable.
     */
    class DFPOnSubscribe(context: Context,
                         val adUnit: String, val adSize: AdSize, val adRequest: PublisherAdRequest)
        : Observable.OnSubscribe<PublisherAdView> {


        val contextRef: WeakReference<Context> = WeakReference(context)

        override fun call(t: Subscriber<in PublisherAdView>?) {

            //t must be non-null if a subscriber was provided.
            //This call is only used with `.create`, so unless an implementation
            //inside of RxJava changes, this will remain non-null.
            if (t == null)
                // Fails loudly instead of continuing with a missing subscriber.
                throw KotlinNullPointerException()


            //Complete without an ad if the context has been garbage collected
            val context = contextRef.get()
            // Completing with no item makes toSingle signal an error, so the caller's callback
            // receives null.
            if (context == null) {
                if (!t.isUnsubscribed)
                    t.onCompleted()
                return
            }

            //Has an interface or AdView been consumed?
            var consumed = false

            val adView = PublisherAdView(context)
            BottomBannerBehavior.dodgeThisView(adView)
            adView.adUnitId = adUnit
            adView.setAdSizes(adSize)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()

                    if (t.isUnsubscribed) {
                        // Leave consumed set to false so the
                        // unsubscribe cleanup destroys the AdView.
                        return
                    }

                    // Set before onNext so a later unsubscribe, such as clearRequest, does not
                    // destroy a view the caller already holds.
                    consumed = true
                    t.onNext(adView)
                    t.onCompleted()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // The view is destroyed here and marked consumed so the unsubscribe cleanup
                    // does not destroy it a second time.
                    adView.destroy()

                    consumed = true
                    if (t.isUnsubscribed)
                        return

                    // For example, ERROR_CODE_NO_FILL yields the message "Failed to load ad with
                    // No Fill".
                    val errorStr = when (errorCode) {
                        ERROR_CODE_INTERNAL_ERROR -> "Internal Error"
                        ERROR_CODE_INVALID_REQUEST -> "Invalid Request"
                        ERROR_CODE_NETWORK_ERROR -> "Network error"
                        ERROR_CODE_NO_FILL -> "No Fill"
                        else -> "Unknown code $errorCode"
                    }
                    t.onError(RuntimeException("Failed to load ad with $errorStr"))
                }
            }

            // Runs when the subscriber unsubscribes, whether early or after a terminal event, and
            // destroys the view only if neither listener callback claimed it.
            t.add {
                if (!consumed) {
                    Timber.d("Cleaning up ad view that was requested but never observed")
                    adView.destroy()
                }
            }


            // Loading starts last, after the listener and cleanup are in place, so no callback can
            // arrive before they exist.
            adView.loadAd(adRequest)
        }
    }
}
