package com.obdaro.android.mln;

/**
 * Build constants of this flavour, written by hand (no Gradle build generates them here).
 */
public final class BuildConfig {
    public static final boolean TEST_MODE = false;
    public static final boolean HAS_SPONSORED_SPLASH = false;
    public static final boolean APP_TINT_INVERTED = false;
    public static final boolean HAS_CUSTOM_PUSH_SOUND = false;
    public static final double DEFAULT_LATITUDE = 39.7684;
    public static final double DEFAULT_LONGITUDE = -86.1581;

    private BuildConfig() {
    }
}
