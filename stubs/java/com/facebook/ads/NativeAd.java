// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd: plain, loading always ends in no fill
// (reported on the main thread), so the ad's texts and image stay empty.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAd implements Ad {

    public static class Image {
        private final String url;

        Image(final String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String placementId;
    private AdListener adListener;
    private final List<View> registeredViews = new ArrayList<>();

    public NativeAd(final Context context, final String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        // Unlike Audience Network, which requests an ad, this stub always reports no fill (code
        // 1001) on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill for " + placementId));
            }
        });
    }

    public String getId() {
        return placementId;
    }

    public Image getAdCoverImage() {
        // In this stub the cover image has a null URL and the text getters return null, where the
        // real ad gives its loaded assets.
        return new Image(null);
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public void registerViewForInteraction(final View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(final View view, final List<View> clickableViews) {
        unregisterView();
        for (final View clickable : clickableViews) {
            clickable.setOnClickListener(v -> {
                if (adListener != null) adListener.onAdClicked(this);
            });
            registeredViews.add(clickable);
        }
    }

    public void unregisterView() {
        for (final View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }
}
