/*
 * Holds the values that VAST ad tag keys get replaced with: user agent, app name and package id,
 * IP address, advertising id, category and subcategory names, location, and custom parameters. The
 * nested Builder collects these values one at a time and then creates an instance whose fields
 * cannot be reassigned. Each getter wraps its nullable field in a Guava Optional, so a value the
 * builder never set comes back as absent rather than null.
 */
package com.obdaro.android.mln.ads.vast

import android.location.Location
import com.google.common.base.Optional
import com.google.common.collect.ImmutableMap

/**
 * The constructor is private, so instances come only from Builder.build(), and any builder setter
 * that was not called leaves its field null.
 */
class BetterVastTagKeyReplacements private constructor(private val userAgent: String?,
                                                       private val appName: String?,
                                                       private val appPackageId: String?,
                                                       private val ipAddress: String?,
                                                       private val advertisingId: String?,
                                                       // These have "_" substituted for " " in them
                                                       private val categoryName: String?,
                                                       private val subcategoryName: String?,
                                                       private val location: Location?,
                                                       val customParams: Map<String, String>) {

    /**
     * Every Optional getter uses fromNullable, so a null field returns Optional.absent() and a set
     * field returns Optional.of(value).
     */
    fun getUserAgent(): Optional<String> {
        return Optional.fromNullable<String>(userAgent)
    }

    fun getAppName(): Optional<String> {
        return Optional.fromNullable<String>(appName)
    }

    fun getAppPackageId(): Optional<String> {
        return Optional.fromNullable<String>(appPackageId)
    }

    fun getIpAddress(): Optional<String> {
        return Optional.fromNullable<String>(ipAddress)
    }

    fun getAdvertisingId(): Optional<String> {
        return Optional.fromNullable<String>(advertisingId)
    }

    fun getCategoryName(): Optional<String> {
        return Optional.fromNullable<String>(categoryName)
    }

    fun getSubcategoryName(): Optional<String> {
        return Optional.fromNullable<String>(subcategoryName)
    }

    fun getLocation(): Optional<Location> {
        return Optional.fromNullable<Location>(location)
    }


    companion object {
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }

    class Builder {
        private var userAgent: String? = null
        private var appName: String? = null
        private var appPackageId: String? = null
        private var ipAddress: String? = null
        private var advertisingId: String? = null
        private var categoryName: String? = null
        private var subcategoryName: String? = null
        private var location: Location? = null
        /**
         * This starts as an empty immutable map, so customParams is never null even when the
         * customParams setter is not called.
         */
        private var customParams: Map<String, String> = ImmutableMap.of<String, String>()

        fun userAgent(userAgent: String): Builder {
            this.userAgent = userAgent
            return this
        }

        fun appName(appName: String): Builder {
            this.appName = appName
            return this
        }

        fun appPackageId(appPackageId: String): Builder {
            this.appPackageId = appPackageId
            return this
        }

        fun ipAddress(ipAddress: String): Builder {
            this.ipAddress = ipAddress
            return this
        }

        fun advertisingId(advertisingId: String): Builder {
            this.advertisingId = advertisingId
            return this
        }

        /**
         * String.replace swaps every literal space, so "High School Sports" becomes
         * "High_School_Sports". Other whitespace such as tabs is kept.
         */
        fun categoryName(name: String): Builder {
            categoryName = name.replace(" ", "_")
            return this
        }

        fun subcategoryName(name: String): Builder {
            subcategoryName = name.replace(" ", "_")
            return this
        }

        fun location(location: Location): Builder {
            this.location = location
            return this
        }

        /**
         * The map reference is stored as passed, and a later call replaces the earlier map instead
         * of merging with it.
         */
        fun customParams(customParams: Map<String, String>): Builder {
            this.customParams = customParams
            return this
        }

        /**
         * This can be called more than once, and each call returns a new instance built from the
         * builder's current values.
         */
        fun build(): BetterVastTagKeyReplacements {
            return BetterVastTagKeyReplacements(userAgent, appName, appPackageId,
                    ipAddress, advertisingId, categoryName, subcategoryName, location, customParams)
        }
    }

}
