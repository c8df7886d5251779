// Stand-in for Facebook Audience Network's com.facebook.ads.AdSettings (process-wide ad settings).
package com.facebook.ads;

public final class AdSettings {
    private static boolean videoAutoplay = true;
    private static boolean videoAutoplayOnMobile = true;

    private AdSettings() {
    }

    /**
     * Only stored in this stub, where nothing reads it; Audience Network applies it to native ad
     * video autoplay.
     */
    public static void setVideoAutoplay(final boolean autoplay) {
        videoAutoplay = autoplay;
    }

    public static void setVideoAutoplayOnMobile(final boolean autoplay) {
        videoAutoplayOnMobile = autoplay;
    }
}
