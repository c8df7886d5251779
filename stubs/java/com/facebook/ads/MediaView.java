// Stand-in for Facebook Audience Network's com.facebook.ads.MediaView: shows a native ad's cover image.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class MediaView extends ImageView {
    public MediaView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(final NativeAd nativeAd) {
        Picasso.with().load(nativeAd.getAdCoverImage().getUrl()).into(this);
    }
}
