package com.obdaro.android.mln.ads.adagogo;

import java.util.Locale;

/**
 * The MLN ad types; the id is what the ad server is asked for and echoes back in its responses.
 */
public enum MlnAdType {
    RETINA_BANNER(320, 50),
    MOBILE_FRONT_BANNER(320, 50),
    MOBILE_FRONT_BOX(300, 250),
    MEDIUM_RECTANGLE(300, 250),
    FEED(300, 250),
    MOBILE_INTERSTITIAL(320, 480),
    MOBILE_OPEN(320, 480),
    VIDEO_PREROLL(640, 480);

    private final int width;
    private final int height;

    MlnAdType(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public String getId() {
        return name().toLowerCase(Locale.US);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
