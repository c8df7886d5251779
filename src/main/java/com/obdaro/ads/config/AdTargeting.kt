/*
 * Holds the targeting key names for an ad's context and ad type.
 */
package com.obdaro.ads.config

object AdTargeting {
    const val AD_CONTEXT = "AdContext"
    const val AD_TYPE = "AdType"
}
