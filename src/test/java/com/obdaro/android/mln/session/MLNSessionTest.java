package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        server.stop();
    }

    @Test
    public void categoryOpenReachesTheTrackers() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        final Activity home = AppHost.startHome(host);
        final int before = GoogleAnalytics.getInstance(home).getRecordedHits().size();
        home.findViewById(R.id.tile_title).performClick();
        host.settle(20000);

        final List<String> screens = new ArrayList<>();
        final List<Map<String, String>> hits = GoogleAnalytics.getInstance(home).getRecordedHits();
        for (Map<String, String> hit : hits.subList(before, hits.size())) {
            assertEquals("UA-0000000-1", hit.get("&tid"));
            if (hit.containsKey("&cd")) {
                screens.add(hit.get("&cd"));
            }
        }
        assertTrue(screens.toString(), screens.stream().anyMatch(s -> s.startsWith("News") && s.endsWith("Category Screen")));
    }
}
