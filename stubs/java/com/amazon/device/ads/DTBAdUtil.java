// Stand-in for Amazon APS's com.amazon.device.ads.DTBAdUtil: turns a bid's targeting into ad request parameters.
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DTBAdUtil {
    public static final DTBAdUtil INSTANCE = new DTBAdUtil();

    private DTBAdUtil() {
    }

    public static PublisherAdRequest.Builder createPublisherAdRequestBuilder(final DTBAdResponse response) {
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        for (final Map.Entry<String, String> entry : response.targeting.entrySet()) {
            builder.addCustomTargeting(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    public static Map<String, String> getVideoAdsRequestCustomParams(final DTBAdResponse response) {
        return new LinkedHashMap<>(response.targeting);
    }
}
