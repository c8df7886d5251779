package com.obdaro.android.mln.ads.networks.nativo

import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData
import net.sydalor.sdk.NativoAdData

/**
 * Stream data for nativo
 */
class NativoStreamData(val nativoAd : NativoAdData, isWide : Boolean) : BaseAdStreamData(nativoAd.hashCode().toString(), isWide)
