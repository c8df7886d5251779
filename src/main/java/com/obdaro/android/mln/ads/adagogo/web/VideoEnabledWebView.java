/*
 * Wraps a newly created MlnAdWebView that fills the whole frame and has a default WebChromeClient
 * set; callers reach the inner view through getContainedWebView.
 */
package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Holds an MLN ad web view that may play HTML5 video.
 */
public class VideoEnabledWebView extends FrameLayout {

    private final MlnAdWebView containedWebView;

    public VideoEnabledWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Built in code rather than inflated, so the layout attributes apply only to the frame.
        containedWebView = new MlnAdWebView(context);
        containedWebView.setWebChromeClient(new WebChromeClient());
        addView(containedWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MlnAdWebView getContainedWebView() {
        return containedWebView;
    }
}
