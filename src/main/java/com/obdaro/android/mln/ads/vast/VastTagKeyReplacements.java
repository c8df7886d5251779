/*
 * Carries the optional values that VastAdTagUtils.replaceTags puts into a VAST tag. Instances are
 * made only through the nested Builder, whose setters store each value and return the builder for
 * chaining; build passes the current builder fields to a new object. Getters wrap nullable fields
 * in Optional so replaceTags can skip tokens that were never set.
 */
package com.obdaro.android.mln.ads.vast;

import android.location.Location;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class VastTagKeyReplacements {
    private String userAgent;
    private String appName;
    private String appPackageId;
    private String ipAddress;
    private String advertisingId;
    private String categoryName;
    private String subcategoryName;
    private Location location;
    /**
     * The builder defaults this to an empty immutable map; it is null only if customParams(null)
     * was called.
     */
    private Map<String, String> customParams;

    /**
     * Absent when the builder setter was never called or was given null.
     */
    public Optional<String> getUserAgent() {
        return Optional.fromNullable(userAgent);
    }

    public Optional<String> getAppName() {
        return Optional.fromNullable(appName);
    }

    public Optional<String> getAppPackageId() {
        return Optional.fromNullable(appPackageId);
    }

    public Optional<String> getIpAddress() {
        return Optional.fromNullable(ipAddress);
    }

    public Optional<String> getAdvertisingId() {
        return Optional.fromNullable(advertisingId);
    }

    public Optional<String> getCategoryName() {
        return Optional.fromNullable(categoryName);
    }

    public Optional<String> getSubcategoryName() {
        return Optional.fromNullable(subcategoryName);
    }

    public Optional<Location> getLocation() {
        return Optional.fromNullable(location);
    }

    /**
     * Not wrapped in Optional. replaceTags calls size on it, so a null map would throw there and
     * be caught and logged.
     */
    public Map<String, String> getCustomParams() {
        return customParams;
    }

    /**
     * Private so that construction goes through Builder; the fields are stored as given, with no
     * copying or checks.
     */
    private VastTagKeyReplacements(String userAgent,
                                   String appName,
                                   String appPackageId,
                                   String ipAddress,
                                   String advertisingId,
                                   String categoryName,
                                   String subcategoryName,
                                   Location location,
                                   Map<String, String> customParams) {
        this.userAgent = userAgent;
        this.appName = appName;
        this.appPackageId = appPackageId;
        this.ipAddress = ipAddress;
        this.advertisingId = advertisingId;
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
        this.location = location;
        this.customParams = customParams;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Build may be called more than once. Later setter calls do not change objects already built,
     * except through a customParams map that they share by reference.
     */
    public static class Builder {
        private String userAgent;
        private String appName;
        private String appPackageId;
        private String ipAddress;
        private String advertisingId;
        private String categoryName;
        private String subcategoryName;
        private Location location;
        private Map<String, String> customParams = ImmutableMap.of();

        public Builder() {
        }

        public Builder userAgent(final String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder appName(final String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appPackageId(final String appPackageId) {
            this.appPackageId = appPackageId;
            return this;
        }

        public Builder ipAddress(final String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder advertisingId(final String advertisingId) {
            this.advertisingId = advertisingId;
            return this;
        }

        public Builder categoryName(final String categoryName) {
            // Spaces become underscores, so "High School" is stored as "High_School" and later
            // needs no %20 encoding. Unlike most setters here, a null argument throws
            // NullPointerException.
            this.categoryName = categoryName.replace(" ", "_");
            return this;
        }

        public Builder subcategoryName(final String subcategoryName) {
            this.subcategoryName = subcategoryName.replace(" ", "_");
            return this;
        }

        public Builder location(final Location location) {
            this.location = location;
            return this;
        }

        /**
         * Stored by reference; replaceTags only checks whether the map is non-empty.
         */
        public Builder customParams(final Map<String, String> customParams) {
            this.customParams = customParams;
            return this;
        }


        public VastTagKeyReplacements build() {
            return new VastTagKeyReplacements(userAgent, appName, appPackageId, ipAddress, advertisingId, categoryName, subcategoryName, location, customParams);
        }
    }
}
