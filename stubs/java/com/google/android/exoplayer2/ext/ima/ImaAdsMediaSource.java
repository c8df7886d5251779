// Stand-in for ExoPlayer 2.6's IMA extension com.google.android.exoplayer2.ext.ima.ImaAdsMediaSource: plays the
// pre-roll clip, then the content; with no ad it reports onAdLoadError and plays the content.
package com.google.android.exoplayer2.ext.ima;

import android.os.Handler;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ImaAdsMediaSource implements MediaSource {

    public interface AdsListener {
        void onAdLoadError(IOException error);

        void onAdClicked();

        void onAdTapped();
    }

    private final MediaSource contentMediaSource;
    private final DataSource.Factory dataSourceFactory;
    private final ImaAdsLoader imaAdsLoader;
    private final Handler eventHandler;
    private final AdsListener eventListener;

    public ImaAdsMediaSource(final MediaSource contentMediaSource, final DataSource.Factory dataSourceFactory,
                             final ImaAdsLoader imaAdsLoader, final ViewGroup adUiViewGroup,
                             final Handler eventHandler, final AdsListener eventListener) {
        this.contentMediaSource = contentMediaSource;
        this.dataSourceFactory = dataSourceFactory;
        this.imaAdsLoader = imaAdsLoader;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public List<Item> resolve() throws IOException {
        final List<Item> items = new ArrayList<>();
        try {
            // Only one pre-roll is fetched here and the ad UI view group is ignored, so
            // onAdClicked and onAdTapped never fire; the IMA extension also plays mid- and
            // post-rolls.
            items.add(imaAdsLoader.loadPreroll(dataSourceFactory));
        } catch (IOException e) {
            eventHandler.post(() -> eventListener.onAdLoadError(e));
        }
        items.addAll(contentMediaSource.resolve());
        return items;
    }
}
