// Stand-in for Amazon APS's com.amazon.device.ads.AdRegistration (plain: settings are kept, no network).
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;
    private static boolean geoLocation;
    private static boolean logging;
    private static boolean testing;

    private final String appKey;

    private AdRegistration(final String appKey) {
        this.appKey = appKey;
    }

    /**
     * Only keeps the key and ignores context, while the SDK's getInstance also initializes the
     * library.
     */
    public static synchronized AdRegistration getInstance(final String appKey, final Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    public static void useGeoLocation(final boolean enabled) {
        geoLocation = enabled;
    }

    public static void enableLogging(final boolean enabled) {
        logging = enabled;
    }

    public static void enableTesting(final boolean enabled) {
        testing = enabled;
    }
}
