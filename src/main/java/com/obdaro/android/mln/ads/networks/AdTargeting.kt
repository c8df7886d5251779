/*
 * Holds the category, subcategory, optional location and extra key-value advice sent with an ad
 * request, with fixed values for app-open and front-page placements.
 */
package com.obdaro.android.mln.ads.networks

import android.location.Location

import com.obdaro.mlndata.content.Subcategory

data class AdTargeting(
        val categoryId: String,
        val categoryName: String,
        val subcategoryId: String,
        val subcategoryName: String,
        val location: Location? = null,
        val advice: Map<String, String> = emptyMap()) {

    companion object {
        /**
         * Fixed placements use id 0 at both levels, with no location and empty advice.
         */
        val APP_OPEN = AdTargeting(
                "0", "App Open",
                "0", "App Open"
        )

        val FRONTPAGE = AdTargeting(
                "0", "Front Page",
                "0", "Front Page"
        )

        @JvmStatic fun fromSubcategory(
                subcategory: Subcategory,
                location: Location? = null,
                advice: Map<String, String> = emptyMap()): AdTargeting {

            // Category fields come from the subcategory's parent, so both levels describe the same
            // branch.
            val category = subcategory.parent

            return AdTargeting(
                    categoryId = category.id,
                    categoryName = category.name,
                    subcategoryId = subcategory.id,
                    subcategoryName = subcategory.name,
                    location = location,
                    advice = advice
            )
        }
    }
}
