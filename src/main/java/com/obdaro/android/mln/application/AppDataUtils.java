/*
 * Fills the placeholder tokens in a ModifiableURL with app, device, location and session values.
 * Each replacement targets only the first match of a token, so a URL that repeats a token keeps
 * its later copies. Each method works on its own, so they can be combined on the same URL in any
 * order.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

/**
 * Provides static helper methods for filling in common app data for {@link ModifiableURL} instances.
 */
public class AppDataUtils {
    /**
     * A null context leaves _DEVICE_UUID_ unreplaced while every other token is still filled; test
     * is passed on to UserID.getUuidHash.
     */
    public static void applyAppAndPhoneData(@Nullable Context context, ModifiableURL url, boolean test) {
        Preconditions.checkNotNull(url);
        url.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1");
        url.replaceFirstMatchingValue("_APP_VERSION_", "v4.27.0.7");
        url.replaceFirstMatchingValue("_DEVICE_VERSION_", MobileLocalNews.getOsVersion());
        if (context != null) {
            url.replaceFirstMatchingValue("_DEVICE_UUID_", UserID.getUuidHash(context, test));
        }
        url.replaceFirstMatchingValue("_WS_VERSION_", "4");
        url.replaceFirstMatchingValue("_DEVICE_DESC_", MobileLocalNews.getPhoneModel());
    }

    public static void applyDefaultLocationData(ModifiableURL url) {
        Preconditions.checkNotNull(url);
        // These are the same values that applyLocationData writes when no location has been
        // detected.
        url.replaceFirstMatchingValue("_LATITUDE_", "-999");
        url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
    }

    public static void applyLocationData(ModifiableURL url) {
        Preconditions.checkNotNull(url);
        // May be null before any location is known, and that case falls through to the -999
        // values.
        final Location loc = MobileLocalNews.getDetectedLocation();
        if (loc != null) {
            url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(loc.getLatitude()));
            url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(loc.getLongitude()));
        } else {
            url.replaceFirstMatchingValue("_LATITUDE_", "-999");
            url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
        }
    }

    public static void applyLocationData(ModifiableURL url, Location location) {
        Preconditions.checkNotNull(url);
        // Unlike the one-argument overload, a null location throws NullPointerException instead of
        // falling back.
        Preconditions.checkNotNull(location);
        url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
        url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
    }

    public static void applyRunData(ModifiableURL url, Context context) {
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(context);
        // The run id is the session id of the existing session found for this context.
        url.replaceFirstMatchingValue("_RUN_ID_", MLNSession.getExistingInstance(context).getSessionId());
    }
}
