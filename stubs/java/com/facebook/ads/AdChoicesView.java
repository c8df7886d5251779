// Stand-in for Facebook Audience Network's com.facebook.ads.AdChoicesView (the AdChoices badge of a native ad).
package com.facebook.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdChoicesView extends RelativeLayout {
    public AdChoicesView(final Context context, final NativeAd nativeAd, final boolean expandable) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
