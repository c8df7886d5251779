/*
 * Adapts an MlnAd into the app's NativeAd forms: an app-open ad and a stream ad. Both share one
 * behaviour: an impression is passed to the ad's shown call, and a click starts the
 * LauncherActivity intent built for that ad. The stream form chooses one of two stream data
 * classes by ad type, and each data object holds this wrapper so the stream can later report
 * impressions and clicks through it.
 */
package com.obdaro.android.mln.app.data.ads.mlnads

import android.content.Context

import com.obdaro.android.mln.ads.adagogo.LauncherActivity
import com.obdaro.android.mln.ads.adagogo.MlnAd
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.ads.adagogo.creatives.TextAdCreative
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData
import com.squareup.picasso.Picasso

sealed class MlnNativeAd(protected val ad: MlnAd) : NativeAd {

    override fun recordImpression(context: Context) {
        ad.shown(context)
    }

    override fun handleClick(context: Context, clickedComponent: String?) {
        val intent = LauncherActivity.newIntent(context, ad)
        context.startActivity(intent)
    }

    internal class AppOpenAd(ad: MlnAd) : MlnNativeAd(ad), AppOpenNativeAd {
        override fun getCallToAction(): String = ad.callToActionDescription
        override fun getImageUrl(): String = ad.imageUrl

        override fun onPrefetchAdContent(context: Context) {
            // Fetching with no target only warms Picasso's cache for the ad's image URL, so
            // showing the app-open ad later can skip the download.
            Picasso.with().load(imageUrl).fetch()
        }
    }

    internal class StreamAd(ad: MlnAd) : MlnNativeAd(ad), NativeStreamAd {
        /**
         * Only the MOBILE_FRONT_BOX and FEED types are supported; any other type throws.
         */
        override fun getStreamData(useWideLayout: Boolean) = when (ad.type) {
            MlnAdType.MOBILE_FRONT_BOX -> BoxAdStreamData(ad.id, this, ad.imageUrl)
            MlnAdType.FEED -> {
                // A FEED ad must carry a TextAdCreative, because the inline layout takes its
                // image, title and text from that creative rather than from the ad.
                val creative = ad.creative as? TextAdCreative
                        ?: throw IllegalStateException("Unable to find TextCreative on ad $ad")
                // The row id adds the ad object's hashCode to its id, as in "42-918273", so two ad
                // objects with the same id but different hash codes get distinct stream ids.
                InlineAdStreamData(
                        "${ad.id}-${ad.hashCode()}",
                        this,
                        creative.imageUrl, creative.title, creative.content)

            }
            else -> throw IllegalStateException("Unable to get stream data for ad type ${ad.type}")
        }
    }

    class InlineAdStreamData(
            id: String,
            val ad: NativeAd,
            val imageUrl: String,
            val title: String,
            val content: String) : BaseAdStreamData(id, false)


    internal class BoxAdStreamData(id: String,
                                   val ad: NativeAd,
                                   val imageUrl: String) : BaseAdStreamData(id, false)
}
