package com.obdaro.android.mln.ads.networks.nativo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.obdaro.android.mln.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.sydalor.sdk.NativoAdData;

@RunWith(RobolectricTestRunner.class)
public class NativoLandingActivityTest {

    @Test
    public void tapOnSponsoredAdOpensLandingPageWithItsArticle() {
        final NativoAdData ad = new NativoAdData();
        ad.adType = NativoAdData.NtvAdType.CLICKOUT;
        ad.sponsoredArticleURL = "http://127.0.0.1:1/sponsored/article.html";
        final Activity stream = Robolectric.buildActivity(Activity.class).setup().get();

        new NativoStreamAd(ad).handleClick(stream, null);
        final Intent opened = shadowOf(stream).getNextStartedActivity();
        assertEquals(NativoLandingActivity.class.getName(), opened.getComponent().getClassName());

        final NativoLandingActivity activity = Robolectric.buildActivity(NativoLandingActivity.class, opened)
                .setup().get();
        final Fragment landing = activity.getSupportFragmentManager().findFragmentById(R.id.root_view);
        assertEquals(ad.sponsoredArticleURL, shadowOf((WebView) landing.getView()).getLastLoadedUrl());
    }
}
