/*
 * Robolectric tests that start the app from its home screen against a StandInServer and check what
 * reaches Google Analytics and the event factory. The first test counts the hits already recorded,
 * taps a tile and then an article, and checks only the hits added after that count, collecting
 * each hit's screen name. The second test builds a video view event directly and checks its screen
 * name and context data. tearDown stops the server only if a test started one, because the second
 * test never does.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.collect.ImmutableMap;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.view.ScreenViewEvent;
import com.obdaro.android.mln.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** What the user opens from the start reaches the session's record and the Google Analytics trackers. */
@RunWith(RobolectricTestRunner.class)
public class MLNSessionTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void frontPageCategoryAndArticleOpenReachTheTrackers() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        // Taking the count first lets the loop below check only the hits this test's taps produce,
        // even if the GoogleAnalytics instance already holds earlier hits.
        final int before = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getRecordedHits().size();
        final Activity home = AppHost.startHome(host);
        home.findViewById(R.id.tile_title).performClick();
        // The category screen has to load before its article title can be found and tapped.
        host.settle(20000);
        AppHost.tapText(host.top().getWindow().getDecorView(), "City council approves new park");
        host.settle(20000);

        final List<String> screens = new ArrayList<>();
        final List<Map<String, String>> hits = GoogleAnalytics.getInstance(home).getRecordedHits();
        // subList from before to the end limits the checks to this test's new hits.
        for (Map<String, String> hit : hits.subList(before, hits.size())) {
            assertEquals("UA-0000000-1", hit.get("&tid"));
            // Only hits carrying a screen name (&cd) are collected, but every new hit must carry
            // the tracking id checked above.
            if (hit.containsKey("&cd")) {
                screens.add(hit.get("&cd"));
            }
        }
        assertTrue(screens.toString(), screens.contains("Front Page Screen"));
        // The category screen name is matched only by its prefix and suffix, so the section title
        // between them can vary.
        assertTrue(screens.toString(), screens.stream().anyMatch(s -> s.startsWith("News") && s.endsWith("Category Screen")));
        assertTrue(screens.toString(), screens.contains("News - Top Stories - City council approves new park"));
    }

    @Test
    public void eventsLeaveOutMissingPartsAndNameAVideoByItsLinkWithoutATitle() {
        // Every argument except the link is null, so the event has no title and must name itself
        // by the link and leave out the Section key.
        final ScreenViewEvent video = (ScreenViewEvent) new MLNEventFactory(MobileLocalNews.getClock())
                .createVideoViewEvent(null, null, null, "https://www.station.example/v9");
        final Map<String, Object> context = video.getContextData(ImmutableMap.<String, Object>of());
        assertEquals("https://www.station.example/v9", video.getScreenName());
        assertEquals("Video Screen", context.get("gnt.ContentType"));
        assertFalse(context.containsKey("gnt.ssts.Section"));
    }
}
