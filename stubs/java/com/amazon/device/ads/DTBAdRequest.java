// Stand-in for Amazon APS's com.amazon.device.ads.DTBAdRequest: plain, every request ends in no fill
// (reported on the main thread).
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DTBAdRequest {
    private List<DTBAdSize> sizes = Collections.emptyList();

    public DTBAdRequest() {
    }

    public DTBAdRequest(final Context context) {
    }

    public void setSizes(final DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(
                new AdError(AdError.ErrorCode.NO_FILL, "No ad for " + sizes.size() + " size(s)")));
    }
}
