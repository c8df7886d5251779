/*
 * Opens an article from its link with the in-article rectangle turned on in an edited copy of the
 * app settings, then checks the ad request the app built. DfpNoFill replaces
 * PublisherAdView.loadAd for every test, recording each request in a static list and answering
 * with no fill. AmazonBid replaces the APS bid request only in the test that adds it, and answers
 * with a bid. openArticle picks the request made for the article out of the recorded list by its
 * content URL.
 */
package com.obdaro.android.mln.app.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The in-article rectangle (DFP, after an Amazon bid request) of an article opened from its link. Google's ad server is
 * not reached from here: the library's load answers no fill, after the request the app built is kept for the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InArticleAdTest.DfpNoFill.class)
public class InArticleAdTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() {
        // The list is static, so it is cleared before each test to hold only that test's requests.
        DfpNoFill.requests.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Implements(value = PublisherAdView.class, isInAndroidSdk = false)
    public static class DfpNoFill extends org.robolectric.shadows.ShadowViewGroup {
        static final List<PublisherAdRequest> requests = new ArrayList<>();
        @RealObject private PublisherAdView view;

        @Implementation
        protected void loadAd(final PublisherAdRequest request) {
            requests.add(request);
            // The failure is posted to the main looper rather than delivered at once, so the
            // listener hears it after loadAd returns, as it would from a real load.
            new Handler(Looper.getMainLooper()).post(
                    () -> view.getAdListener().onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /** An Amazon bid, as APS answers one for the slot. */
    @Implements(value = DTBAdRequest.class, isInAndroidSdk = false)
    public static class AmazonBid {
        @Implementation
        protected void loadAd(final DTBAdCallback callback) throws Exception {
            // The response is built through its declared constructor, made accessible, with a bid
            // id and one amznslots entry, and onSuccess is called at once.
            final Constructor<DTBAdResponse> bid = DTBAdResponse.class.getDeclaredConstructor(String.class, Map.class);
            bid.setAccessible(true);
            callback.onSuccess(bid.newInstance("bid-1", Collections.singletonMap("amznslots", "o300x250p1")));
        }
    }

    /** Opens article t2 of Top Stories with the in-article rectangle on, and returns the request made for it. */
    private Bundle openArticle() throws Exception {
        final Path data = AppHost.copyOfData();
        // The edit switches footer backfill on and adds a rectangle ad unit id and an A9 config.
        // The A9 config is a JSON string inside JSON, which is why its quotes are escaped.
        AppHost.edit(data.resolve("apps/2924/settings.json"),
                "\"ENABLE_FOOTER_BACKFILL\": \"0\",", "\"ENABLE_FOOTER_BACKFILL\": \"1\", \"MRECTANGLE_MEDIATION_ID_IOS\": \"/0000/standin/rect\", "
                        + "\"A9_CONFIG\": \"{\\\"enabled\\\": true, \\\"platform_uuid\\\": \\\"aps-app\\\", \\\"slots\\\": {\\\"medium_rectangle\\\": \\\"aps-rect\\\"}}\",");
        server = StandInServer.start(data);
        AppHost.startHome(host);
        host.launch(MlnUriIntents.forArticle(RuntimeEnvironment.getApplication(), new MlnNavUri("10", "101", "t2")));
        host.settle(10000);
        // Other ads on the page may also have loaded, so only the request whose content URL is
        // this article's counts. Finding none fails the test and reports how many requests were
        // recorded.
        for (PublisherAdRequest request : DfpNoFill.requests) {
            if ("https://www.station.example/story/t2".equals(request.getContentUrl())) {
                return request.getCustomTargeting();
            }
        }
        throw new AssertionError("no request for the article among " + DfpNoFill.requests.size());
    }

    @Test
    public void rectangleAsksDfpWithTheSlotTargetingAfterAmazonNoFillAndNoFillLeavesThePage() throws Exception {
        final Bundle targeting = openArticle();
        assertEquals("News", targeting.getString("category"));
        assertEquals("Top_Stories", targeting.getString("subcategory"));
        assertEquals("in_article", targeting.getString("pos"));
        assertEquals("2924", targeting.getString("appId"));
        // Without the AmazonBid shadow, no Amazon keys reach the targeting.
        assertFalse(targeting.containsKey("amznslots"));

        for (Fragment page : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (page instanceof ArticlePageFragment && "t2".equals(((ArticlePageFragment) page).getArticleId())) {
                // After no fill, the page's adapter holds no ad view, so nothing is left in the
                // article.
                assertNull(((ArticleAdapter) ((RecyclerView) page.getView()).getAdapter()).getAdView());
                return;
            }
        }
        throw new AssertionError("article page t2 not shown");
    }

    @Test
    @Config(shadows = {DfpNoFill.class, AmazonBid.class})
    public void rectangleRequestCarriesTheAmazonKeysWhenABidIsPresent() throws Exception {
        final Bundle targeting = openArticle();
        // With a bid, its amznslots value is passed through alongside the slot's own targeting.
        assertEquals("o300x250p1", targeting.getString("amznslots"));
        assertNotNull(targeting.getString("category"));
    }
}
