/*
 * Robolectric tests that open News from the home screen, scroll Top Stories to the first ad cell
 * and check what fills it. The helper pads the top feed with twelve article items, starts the
 * server on the given data and returns the list scrolled to the ad. One test edits the ad config
 * to add a facebook-typed network and put it ahead of mln, then expects house ad 9002 in the slot
 * with its impression recorded. The other two tap the sponsored article and check
 * NativoLandingActivity, its WebView URL and how its WebViewClient treats a redirect and an
 * app-scheme link.
 */
package com.obdaro.android.mln.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.obdaro.android.mln.categoryviewer.MixedStreamFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Native ads in the Top Stories stream of the News section, as the stand-in ad configuration assigns the slot. */
@RunWith(RobolectricTestRunner.class)
public class StreamAdsTest {
    /**
     * One host per test instance; it tracks the running activities that top() and running()
     * return.
     */
    private final AppHost host = new AppHost();
    /**
     * Assigned by the helper, so every test must reach it before tearDown stops the server.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens News from the home screen, with Top Stories long enough for a slot, and scrolls to the placed ad. */
    private RecyclerView openTopStoriesAtTheAd(final Path data) throws Exception {
        // Each item ends in a comma and gets a pubEpoch one minute older than the one before: i=1
        // gives 1718000000-60=1717999940 and i=12 gives 1717999280.
        final StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            items.append("{\"guid\": \"b").append(i).append("\", \"title\": \"Brief ").append(i)
                    .append("\", \"link\": \"https://www.station.example/story/b").append(i)
                    .append("\", \"pubEpoch\": ").append(1718000000 - i * 60).append(", \"displayType\": \"article\"},");
        }
        final Path feed = data.resolve("apps/2924/feeds/top.json");
        // Inserts the items right after the opening bracket, so the last inserted comma joins onto
        // the feed's first existing item; the feed needs at least one item there for the result to
        // stay valid JSON.
        AppHost.edit(feed, "\"items\": [", "\"items\": [" + items);
        // Started after the edit so it serves the padded feed.
        server = StandInServer.start(data);
        AppHost.startHome(host);
        // findViewById returns the first tile_title in the tree, and clicking it is expected to
        // open News.
        host.running(AppHost.HOME).findViewById(R.id.tile_title).performClick();
        host.settle(20000);
        final RecyclerView list = ((MixedStreamFragment) ((ViewCategoryActivity) host.top()).getVisibleFragment().get())
                .getRefreshableView();
        final StreamAdapter adapter = (StreamAdapter) list.getAdapter();
        // Scans cells in adapter order and stops at the first whose data is a BaseAdStreamData.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getCell(i).getData() instanceof BaseAdStreamData) {
                list.scrollToPosition(i);
                // Settles after the scroll so the ad cell is bound and laid out before its texts
                // are read.
                host.settle(5000);
                return list;
            }
        }
        // Lists the visible texts so a failure shows what the stream held instead of an ad.
        throw new AssertionError("no ad placed in " + AppHost.visibleTexts(list));
    }

    @Test
    public void afterFacebookNoFillTheHouseAdFillsTheStreamSlotAndItsImpressionIsCounted() throws Exception {
        final Path data = AppHost.copyOfData();
        // Prepends the new network to the networks array; its trailing comma joins onto the
        // existing first entry.
        AppHost.edit(data.resolve("apps/2924/adconfig.json"), "\"networks\": [",
                "\"networks\": [{\"id\": \"fan\", \"type\": \"facebook\", \"config\": {\"placement\": \"standin_placement\"}},");
        // The match string must equal the config text exactly for the order to switch from nativo
        // first to fan first.
        AppHost.edit(data.resolve("apps/2924/adconfig.json"), "\"networkOrder\": [\"nativo\", \"mln\"]", "\"networkOrder\": [\"fan\", \"mln\"]");
        final RecyclerView list = openTopStoriesAtTheAd(data);

        final String texts = AppHost.visibleTexts(list).toString();
        assertTrue(texts, texts.contains("Low rates") && texts.contains("Auto loans from 3.9%") && texts.contains("Learn more"));
        // ad_id=9002 ties the counted impression to the house ad whose texts were checked above.
        assertTrue(server.received.toString(), server.received.stream()
                .anyMatch(r -> r.startsWith("houseads ad_imp") && r.contains("ad_id=9002")));
    }

    @Test
    public void sponsoredArticleShowsInTheStreamAndItsTapOpensTheLandingPage() throws Exception {
        final RecyclerView list = openTopStoriesAtTheAd(AppHost.copyOfData());
        final String texts = AppHost.visibleTexts(list).toString();
        assertTrue(texts, texts.contains("Five plants that love spring rain") && texts.contains("Sponsored by Green Acres Nursery"));

        // Taps the sponsored cell by its description text.
        AppHost.tapText(list, "A local nursery on what to plant this month.");
        host.settle(10000);
        // The cast fails unless the tap put the landing activity on top.
        final NativoLandingActivity landing = (NativoLandingActivity) host.top();
        assertTrue(AppHost.visibleTexts(landing).contains("Five plants that love spring rain"));
        assertEquals("https://www.nursery.example/spring",
                shadowOf((WebView) landing.findViewById(R.id.web_content)).getLastLoadedUrl());
    }

    @Test
    public void theLandingPageKeepsItsRedirectAndSurvivesALinkNoAppOpens() throws Exception {
        AppHost.tapText(openTopStoriesAtTheAd(AppHost.copyOfData()), "A local nursery on what to plant this month.");
        host.settle(10000);
        final NativoLandingActivity landing = (NativoLandingActivity) host.top();
        final WebView page = landing.findViewById(R.id.web_content);
        final WebViewClient client = shadowOf(page).getWebViewClient();
        // False means the WebView loads the trailing-slash redirect itself instead of the client
        // handling it.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.nursery.example/spring/"));
        // Called directly so the client's finished-page handling runs for the redirected URL.
        client.onPageFinished(page, "https://www.nursery.example/spring/");
        // With this set, Robolectric makes startActivity throw for an intent no activity resolves,
        // so an unguarded launch for the app link would fail the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // True means the client claims the app-scheme link rather than letting the WebView load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(page, "nursery-app://plants"));
        // The landing page must still be on top after the link.
        assertSame(landing, host.top());
    }
}
