package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData
import com.squareup.picasso.Picasso
import net.sydalor.sdk.NativoAdData

/**
 * Stream ad data for nativo
 */
class NativoStreamAd(val nativoAd : NativoAdData) : NativeStreamAd , NativeAd.Prefetchable {


    override fun getStreamData(useWideLayout: Boolean): BaseAdStreamData =
            NativoStreamData(nativoAd, useWideLayout)


    override fun onPrefetchAdContent(context: Context) {
        Picasso.with().load(nativoAd.authorImg).fetch() // fetch the asset
    }

    override fun recordImpression(context: Context) {
        // no impression is recorded for nativo ads
    }

    /**
     * Builds the landing intent for the ad, whatever component was clicked.
     */
    override fun handleClick(context: Context, clickedComponent: String?) {
        context.startActivity(NativoLandingActivity.newIntent(context, nativoAd))
    }


}
