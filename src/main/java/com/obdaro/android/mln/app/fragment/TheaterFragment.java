package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.google.common.base.Preconditions;

/**
 * This fragment allows for video playback in a "theater" context. The fragment shows the
 * custom view handed over by the onShow/onHide callbacks that the WebChromeClient uses when
 * showing a video. Additionally, this fragment adds support for video poster images.
 * <p></p>
 * To be used in conjunction with a {@link android.webkit.WebView} and its
 * {@link WebChromeClient}, specifically, {@link #getChromeClient()}.
 */

public class TheaterFragment extends Fragment implements DefaultChromeClient.WebChromeDefaultSupportCallback {

    @Nullable private View customView;
    @Nullable private Bitmap posterBitmap;
    @Nullable private WebChromeClient.CustomViewCallback customViewCallback;
    private boolean showIsRunning = false;
    private FrameLayout rootView;
    private FrameLayout.LayoutParams CENTERING_LAYOUT_PARAMS;

    public interface Listener {
        void onShowStateChanged(boolean showIsRunning);
    }

    public boolean getShowIsRunning() { return showIsRunning; }

    /**
     * Creates a {@link DefaultChromeClient} paired with this fragment.
     * @return a new {@link DefaultChromeClient} that reports to this fragment.
     */
    public DefaultChromeClient getChromeClient() {
        return new DefaultChromeClient(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Release the custom view callback and the poster bitmap held by this fragment.

        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }

        if (posterBitmap != null) {
            posterBitmap.recycle();
            posterBitmap = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_theater_layout, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHideCustomView();
            }
        });
        CENTERING_LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                               ViewGroup.LayoutParams.MATCH_PARENT,
                                                               Gravity.CENTER);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public android.graphics.Bitmap getDefaultVideoPoster() {
        if (posterBitmap == null && getActivity() != null) {
            posterBitmap =
                BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
        }
        return posterBitmap;
    }

    @Override
    public android.view.View getVideoLoadingProgressView() {
        // Loading isn't supported (ATM).
        return null;
    }

    @Override
    public void onHideCustomView() {
        // If we're not running a show(), this is a no-op
        if (!showIsRunning) {
            return;
        }

        // Both are set whenever a show is running.
        Preconditions.checkState(customView != null && customViewCallback != null);
        rootView.removeAllViews();
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;

        setShowRunning(false);
    }

    @Override
    public void onShowCustomView(android.view.View view,
                                 android.webkit.WebChromeClient.CustomViewCallback callback) {
        // If there is already a show() running, immediately hide this one and return.
        if (showIsRunning) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;
        rootView.setVisibility(View.VISIBLE);
        rootView.addView(customView, CENTERING_LAYOUT_PARAMS);

        setShowRunning(true);
    }

    @Override
    public void onPickFileRequested(ValueCallback<Uri> uploadMsg, String acceptType) {
        // File picking isn't supported (ATM).
    }

    private void setShowRunning(boolean showIsRunning) {
        this.showIsRunning = showIsRunning;

        Activity activity = getActivity();

        if (activity instanceof TheaterFragment.Listener) {
            ((TheaterFragment.Listener) activity).onShowStateChanged(showIsRunning);
        }
    }
}
