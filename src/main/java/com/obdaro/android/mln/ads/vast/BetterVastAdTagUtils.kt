package com.obdaro.android.mln.ads.vast

import android.location.Location
import timber.log.Timber
import java.net.URLEncoder

/**
 * Provides functions for working with ad tag URLs
 */
class BetterVastAdTagUtils {

    companion object {
        private var USER_AGENT_TOKEN = "\\[DEVICE_UA\\]"
        var APP_NAME_TOKEN = "\\[APP_NAME\\]"
        var APP_PACKAGE_TOKEN = "\\[APP_BUNDLE\\]"
        var IP_ADDRESS_TOKEN = "\\[IP_ADDR\\]"
        var ADVERTISING_ID_TOKEN = "\\[AD_IDFA\\]"
        var CATEGORY_NAME_TOKEN = "\\[CATEGORY\\]"
        var SUBCATEGORY_NAME_TOKEN = "\\[SUBCATEGORY\\]"
        var LATITUDE_TOKEN = "\\[LATITUDE\\]"
        var LONGITUDE_TOKEN = "\\[LONGITUDE\\]"
        var CUSTOM_PARAMS = "&cust_params="
        var AMAZON_PRICE = "amznslots"
        var AMAZON_HOST = "amzn_h"
        var AMAZON_BID = "amzn_vid"

        private fun getReplacementValue(replacement: String): String {
            val encoded = URLEncoder.encode(replacement, "utf-8")
            return encoded.replace("\\+".toRegex(), "%20")
        }

        /**
         * Adds Amazon custom parameters to ad tag
         * @param vastTag ad tag
         *
         * @param amazonTargeting The encoded amazon custom parameters.
         * @return The VAST ad tag with Amazon targeting appended.
         */
        @JvmStatic
        fun addAmazonTags(vastTag : String, amazonTargeting : String): String {
            var resultTag = vastTag

            if (amazonTargeting.isNotBlank() &&
                    !resultTag.contains(AMAZON_PRICE) &&
                    !resultTag.contains(AMAZON_HOST) &&
                    !resultTag.contains(AMAZON_BID)) {
                if (resultTag.contains(CUSTOM_PARAMS)) {
                    val i = resultTag.indexOf(CUSTOM_PARAMS) + CUSTOM_PARAMS.length
                    val prefix = resultTag.substring(0, i)
                    val suffix = resultTag.substring(i, resultTag.length)
                    resultTag = prefix + amazonTargeting + suffix
                } else {
                    resultTag = resultTag + CUSTOM_PARAMS + amazonTargeting
                }
            }

            return resultTag
        }

        /**
         * replace keys in the VAST tag with the actual device data needed
         *
         * @param vastTag         The VAST tag with placeholder values
         * @param replacements    key replacements to make
         * @return The VAST tag with keys replaced
         */
        @JvmStatic
        fun replaceTags(vastTag: String, replacements: BetterVastTagKeyReplacements): String {
            var resultTag = vastTag
            try {
                // process the tag if it isn't blank
                if (resultTag.isNotBlank()) {

                    // AdManager tokens are encoded - so need to unencode those.
                    // Then re-encode at the end.
                    // NB: this logic is only needed because DFP Tokens look like this `[APP_BUNDLE]` and are encoded.
                    resultTag = resultTag.replace("%5B", "[")
                    resultTag = resultTag.replace("%5D", "]")

                    if (replacements.getAdvertisingId().isPresent) {
                        val advertisingId = getReplacementValue(replacements.getAdvertisingId().get())
                        resultTag = resultTag.replace(ADVERTISING_ID_TOKEN.toRegex(), advertisingId)
                    }

                    if (replacements.getAppName().isPresent) {
                        val appName = getReplacementValue(replacements.getAppName().get())
                        resultTag = resultTag.replace(APP_NAME_TOKEN.toRegex(), appName)
                    }

                    if (replacements.getAppPackageId().isPresent) {
                        val appPackageId = getReplacementValue(replacements.getAppPackageId().get())
                        resultTag = resultTag.replace(APP_PACKAGE_TOKEN.toRegex(), appPackageId)
                    }

                    if (replacements.getIpAddress().isPresent) {
                        val ipAddress = getReplacementValue(replacements.getIpAddress().get())
                        resultTag = resultTag.replace(IP_ADDRESS_TOKEN.toRegex(), ipAddress)
                    }

                    if (replacements.getUserAgent().isPresent) {
                        val userAgent = getReplacementValue(replacements.getUserAgent().get())
                        resultTag = resultTag.replace(USER_AGENT_TOKEN.toRegex(), userAgent)
                    }

                    if (replacements.getCategoryName().isPresent) {
                        val categoryName = getReplacementValue(replacements.getCategoryName().get())
                        resultTag = resultTag.replace(CATEGORY_NAME_TOKEN.toRegex(), categoryName)
                    }

                    if (replacements.getSubcategoryName().isPresent) {
                        val subcategoryName = getReplacementValue(replacements.getSubcategoryName().get())
                        resultTag = resultTag.replace(SUBCATEGORY_NAME_TOKEN.toRegex(), subcategoryName)
                    }

                    val location: Location? = replacements.getLocation().orNull()
                    if (location != null) {
                        val latitude = getReplacementValue(location.latitude.toString())
                        resultTag = resultTag.replace(LATITUDE_TOKEN.toRegex(), latitude)

                        val longitude = getReplacementValue(location.longitude.toString())
                        resultTag = resultTag.replace(LONGITUDE_TOKEN.toRegex(), longitude)
                    }
                }
            } catch (e: Exception) {
                Timber.d(e, "Exception encoding url query param value")
            }

            // re-encode the brackets of the tokens
            resultTag = resultTag.replace("[", "%5B")
            return resultTag.replace("]", "%5D")
        }
    }
}
