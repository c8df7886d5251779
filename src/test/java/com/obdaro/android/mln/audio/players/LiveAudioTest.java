package com.obdaro.android.mln.audio.players;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.application.MobileLocalNews;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest {

    private StandInServer server;
    private PlaylistResolver.Impl resolver;

    @Before
    public void setUp() {
        // A fresh server on stubs/data for each test, stopped again in tearDown.
        server = StandInServer.start(Paths.get("stubs/data"));
        resolver = new PlaylistResolver.Impl(MobileLocalNews.getNetworkService());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String media(final String name) {
        return "http://" + server.address() + "/media/" + name;
    }

    @Test
    public void unreachableM3uFallsBackToItsOwnUrl() {
        final String missing = media("missing.m3u");
        // toBlocking().single() fails unless exactly one URL is emitted, so a fallback that adds
        // extra entries also fails.
        assertEquals(missing, resolver.getPlayableUrls(missing).toBlocking().single());
    }

    @Test
    public void m3uWithBlankLinesQueuesOnlyItsStreams() throws Exception {
        final Path data = AppHost.copyOfData();
        // The playlist is a header, a blank line, the relative entry "live.mp3" and a trailing
        // blank line; only the one entry may come out.
        Files.write(data.resolve("media/spaced.m3u"), "#EXTM3U\n\nlive.mp3\n\n".getBytes(StandardCharsets.UTF_8));
        // The running server was started on other data, so it is restarted on the copy that holds
        // the new playlist.
        server.stop();
        server = StandInServer.start(data);
        assertEquals(Collections.singletonList(media("live.mp3")),
                resolver.getPlayableUrls(media("spaced.m3u")).toList().toBlocking().single());
    }
}
