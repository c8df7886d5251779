package com.obdaro.android.mln.app.data.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * NativeAd interface that ad providers should implement.
 */
public interface NativeAd {

    /**
     * Handle when a user clicks in an ad.
     * @param context A Context object
     * @param actualClickTarget The click target, if any.
     */
    public void handleClick(
            @NonNull Context context,
            @Nullable String actualClickTarget);

    /**
     * Indicate an impression of the ad so the impression is recorded.
     * @param context A Context object
     */
    public void recordImpression(@NonNull Context context);

    /**
     * Interface for ads whose content can be prefetched.
     */
    public interface Prefetchable {
        /**
         * Called to prefetch the ad's content.
         */
        void onPrefetchAdContent(@NonNull final Context context);
    }
}
