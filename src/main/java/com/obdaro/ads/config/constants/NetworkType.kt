/*
 * Names the supported ad networks and maps configuration strings onto them regardless of letter
 * case.
 */
package com.obdaro.ads.config.constants

import java.util.Locale

enum class NetworkType {
    DFP,
    ADMOB,
    MLN,
    FACEBOOK,
    VAST,
    NATIVO;

    companion object {
        @JvmStatic
        fun parse(name: String): NetworkType? {
            // Locale.US keeps lowercasing independent of the device locale, so "AdMob" gives
            // ADMOB; any unknown name returns null instead of throwing.
            return when (name.lowercase(Locale.US)) {
                "dfp" -> NetworkType.DFP
                "admob" -> NetworkType.ADMOB
                "mln" -> NetworkType.MLN
                "facebook" -> NetworkType.FACEBOOK
                "vast" -> NetworkType.VAST
                "nativo" -> NetworkType.NATIVO
                else -> null
            }
        }
    }
}
