package com.obdaro.android.mln.audio.players;

import com.obdaro.android.mln.application.MobileLocalNews;
import android.os.Handler;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest {

    private StandInServer server;
    private PlaylistResolver.Impl resolver;

    @Before
    public void setUp() {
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
    public void liveM3uStreamResolvesAndPlays() throws Exception {
        final ExoAudioPlayer player = new ExoAudioPlayer(RuntimeEnvironment.getApplication(), resolver,
                new Handler(Looper.getMainLooper()));
        player.load(media("live.m3u"), false);
        player.play();
        for (int i = 0; i < 100 && player.getState() != SimplePlayer.State.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(SimplePlayer.State.PLAYING, player.getState());
        player.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SimplePlayer.State.PAUSED, player.getState());
        player.release();
    }

    @Test
    public void plsPlaylistGivesItsFileEntries() {
        final List<String> urls = resolver.getPlayableUrls(media("live.pls")).toList().toBlocking().single();
        assertEquals(java.util.Collections.singletonList(media("live.mp3")), urls);
    }

    @Test
    public void unreachableM3uFallsBackToItsOwnUrl() {
        final String missing = media("missing.m3u");
        assertEquals(missing, resolver.getPlayableUrls(missing).toBlocking().single());
    }
}
