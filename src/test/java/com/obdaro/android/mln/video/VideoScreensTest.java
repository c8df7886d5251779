/*
 * Robolectric tests of the video screens. Each test starts the app against a StandInServer and
 * reaches a section, stream or viewer, either by tapping the Video tile or by launching an
 * MlnUriIntents intent. The tests move ExoPlayer forward by advancing the paused main looper and
 * switch full screen through the toolbar menu. They check whether the full-screen fragment with
 * VIDEO_TAG exists, whether the player plays and where it is, whether touches on the full-screen
 * overlay reach the views beneath it, and the window flags. Some tests copy the data and edit its
 * feed files first, so that a feed holds clips or points at a missing stream.
 */
package com.obdaro.android.mln.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the app and opens the intent's screen, or with none the Video tile's section. */
    private Activity startAndOpen(final Path data, final android.content.Intent intent) throws Exception {
        // server is assigned before anything else in the test can fail, so tearDown stops it even
        // when a later assertion fails.
        server = StandInServer.start(data);
        AppHost.startHome(host);
        // Home must be running before either path, because the tile tap searches home's window for
        // the Video text.
        assertNotNull(host.running(AppHost.HOME));
        if (intent == null) {
            AppHost.tapText(host.running(AppHost.HOME).getWindow().getDecorView(), "Video");
        } else {
            host.launch(intent);
        }
        host.settle(20000);
        return host.top();
    }

    private static SimpleExoPlayer playerOf(final android.view.View controllerView) {
        // The controller view is cast to PlaybackControlView to reach the player bound to it, so
        // any other view class there throws ClassCastException.
        return (SimpleExoPlayer) ((PlaybackControlView) controllerView).getPlayer();
    }

    private static void play(final long ms) {
        // Playback time follows the paused main looper's clock here, so idling for ms lets about
        // ms of video play, which the position checks rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * With a 3000dp-tall screen, more of the section's list is laid out at once for visibleTexts
     * to find.
     */
    @Test
    @Config(qualifiers = "w360dp-h3000dp")
    public void videoTileOpensTheSectionThatPlaysTappedVideoAndFullScreenKeepsPosition() throws Exception {
        final Activity section = startAndOpen(Paths.get("stubs/data"), null);
        final List<String> texts = AppHost.visibleTexts(section);
        assertTrue(texts.toString(), texts.contains("Evening newscast"));

        // findViewById returns the first still_image in the list, and tapping it must start that
        // item's playback, checked as STATE_READY with play-when-ready set.
        section.findViewById(R.id.still_image).performClick();
        host.settle(5000);
        final SimpleExoPlayer player = playerOf(section.findViewById(R.id.controller));
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        final long position = player.getCurrentPosition();
        play(2000);
        // The position must grow over the 2000 ms idle, which shows the player is actually playing
        // and not merely ready.
        assertTrue(player.getCurrentPosition() > position);

        final long before = player.getCurrentPosition();
        // The full-screen toggle is a toolbar menu item, so it is clicked through the shadow
        // activity rather than through a view.
        shadowOf(section).clickMenuItem(R.id.fullscreen_button);
        host.settle(3000);
        final FragmentManager fragments = ((FragmentActivity) section).getSupportFragmentManager();
        assertTrue(player.getPlayWhenReady());
        // Using >= rather than == allows a little playback between the read and the switch, while
        // still catching a restart from zero.
        assertTrue(player.getCurrentPosition() >= before);
        // full screen covers the toolbar and tabs: touches on its title and on the last tab beneath stay with it, one on its exit reaches it
        final android.view.View full = fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()).getView();
        // getChildAt(0) is the TabLayout's strip, whose children are the tabs, and the last tab is
        // chosen as the touch target.
        final android.view.ViewGroup tabs = (android.view.ViewGroup) ((android.view.ViewGroup) section.findViewById(R.id.tablayout)).getChildAt(0);
        AppHost.touch(full.findViewById(R.id.title));
        AppHost.touch(tabs.getChildAt(tabs.getChildCount() - 1));
        host.settle(3000);
        // After both touches, the fragment with VIDEO_TAG must still exist and the player must
        // still play, so neither touch changed the full-screen state.
        assertNotNull(fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()));
        assertTrue(player.getPlayWhenReady());
        AppHost.touch(full.findViewById(R.id.exit_fullscreen));
        host.settle(3000);
        assertNull(fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()));
        // isShown is true only if the view and all its ancestors are visible, so leaving full
        // screen must restore the toolbar and the tabs.
        assertTrue(section.findViewById(R.id.toolbar).isShown() && section.findViewById(R.id.tablayout).isShown());
    }

    @Test
    public void fullScreenSkipsExitsReattachesAndBackReturnsToTheStream() throws Exception {
        final Activity section = startAndOpen(Paths.get("stubs/data"),
                MlnUriIntents.forCategory(org.robolectric.RuntimeEnvironment.getApplication(), new MlnNavUri("30")));
        // Autoplay is turned off first, so that the moves to the next and previous clip below come
        // only from the taps.
        section.findViewById(R.id.auto_play_switch).performClick();
        assertFalse(((PlayerActivity) section).getAutoPlay());
        section.findViewById(R.id.still_image).performClick();
        shadowOf(section).clickMenuItem(R.id.fullscreen_button);
        host.settle(3000);
        final FragmentManager fragments = ((FragmentActivity) section).getSupportFragmentManager();
        final android.view.View full = fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()).getView();
        // In this section Weather update follows Evening newscast, so next and then previous must
        // show the second title and then the first in the full-screen view.
        full.findViewById(R.id.next).performClick();
        host.settle(3000);
        assertTrue(AppHost.visibleTexts(full).contains("Weather update"));
        full.findViewById(R.id.previous).performClick();
        host.settle(3000);
        assertTrue(AppHost.visibleTexts(full).contains("Evening newscast"));

        // away from the app and back: the new player goes to the full-screen video
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(section);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(section);
        host.settle(3000);
        // playerOf reads the controller inside the full-screen view, so this checks that the
        // player created on resume is bound there and plays.
        assertTrue(playerOf(full.findViewById(R.id.controller)).getPlayWhenReady());
        full.findViewById(R.id.exit_fullscreen).performClick();
        host.settle(3000);
        assertNull(fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()));
        // Full screen is entered again so that this time the back button, not the exit button, is
        // what leaves it.
        shadowOf(section).clickMenuItem(R.id.fullscreen_button);
        host.settle(3000);
        section.onBackPressed();
        host.settle(3000);
        assertNull(fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()));
        // Masking with SYSTEM_UI_FLAG_FULLSCREEN gives 0 only when the decor view no longer
        // requests hidden system bars.
        assertEquals(0, section.getWindow().getDecorView().getSystemUiVisibility() & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void videoGalleryStoryOpensTheVideoStreamOnThatStory() throws Exception {
        final Path data = AppHost.copyOfData();
        // Top Stories mixes text stories and clips out of date order; its first story opens the clip v1 there
        final String clips = new String(java.nio.file.Files.readAllBytes(data.resolve("apps/2924/feeds/video.json")), "UTF-8");
        AppHost.edit(data.resolve("apps/2924/feeds/top.json"), "  {\n   \"guid\": \"t2\",",
                clips.substring(clips.indexOf('[') + 1, clips.lastIndexOf(']')) + ",  {\n   \"guid\": \"t2\",");
        // t1 gains a clickAction of type VIDEO_GALLERY that points at article v1 of subcategory
        // 101, which makes tapping its title open the video stream.
        AppHost.edit(data.resolve("apps/2924/feeds/top.json"), "\"guid\": \"t1\",", "\"guid\": \"t1\", \"clickAction\": "
                + "{\"screenType\": \"VIDEO_GALLERY\", \"contentUri\": \"mln://2924/category/10/subcategory/101/article/v1\"},");
        final Activity news = startAndOpen(data,
                MlnUriIntents.forSubcategory(org.robolectric.RuntimeEnvironment.getApplication(), new MlnNavUri("10", "101")));
        AppHost.tapText(news.getWindow().getDecorView(), "City council approves new park");
        host.settle(20000);
        final Activity stream = host.top();
        // Tapping t1's title must have opened a VideoStreamActivity, as the edited clickAction
        // asks.
        assertTrue(stream instanceof VideoStreamActivity);
        shadowOf(stream).clickMenuItem(R.id.fullscreen_button);
        host.settle(3000);
        final FragmentManager fragments = ((FragmentActivity) stream).getSupportFragmentManager();
        final android.view.View full = fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()).getView();
        final List<String> texts = AppHost.visibleTexts(full);
        // The full-screen view must show the clip title that the viewer tests use for v1, so the
        // stream opened on that story.
        assertTrue(texts.toString(), texts.contains("Evening newscast"));
        // a touch on the full screen's title row does not reach the list's video beneath
        final List<android.view.MotionEvent> beneath = new java.util.ArrayList<>();
        // The listener records every event that reaches the list's video surface and returns
        // false: add returns true, so && false leaves the touch unconsumed.
        stream.findViewById(R.id.fragment_container).findViewById(R.id.video_surface).setOnTouchListener((view, event) -> beneath.add(event) && false);
        // The touch is aimed at the title's parent row, the part of the overlay above the list's
        // video.
        AppHost.touch((android.view.View) full.findViewById(R.id.title).getParent());
        host.settle(3000);
        // An empty list means the title row kept the touch, and the following checks show full
        // screen and playback were not disturbed.
        assertTrue(beneath.isEmpty());
        assertNotNull(fragments.findFragmentByTag(PlayerActivity.Companion.getVIDEO_TAG()));
        assertTrue(playerOf(full.findViewById(R.id.controller)).getPlayWhenReady());
    }

    @Test
    public void videoStreamOfASectionWithoutClipsHidesFullScreenButKeepsShare() throws Exception {
        final Activity stream = startAndOpen(Paths.get("stubs/data"),
                MlnUriIntents.forVideoStream(org.robolectric.RuntimeEnvironment.getApplication(), new MlnNavUri("10", "101")));
        assertTrue(stream instanceof VideoStreamActivity);
        final android.view.Menu menu = ((android.support.v7.widget.Toolbar) stream.findViewById(R.id.toolbar)).getMenu();
        // Subcategory 101 of category 10 has no clips, so the full-screen item is hidden while the
        // share item still shows.
        assertFalse(menu.findItem(R.id.fullscreen_button).isVisible());
        assertTrue(menu.findItem(R.id.share).isVisible());
    }

    @Test
    public void videoViewerPlaysPrerollThenTheVideo() throws Exception {
        final Activity viewer = startAndOpen(Paths.get("stubs/data"),
                MlnUriIntents.forVideoViewer(org.robolectric.RuntimeEnvironment.getApplication(), new MlnNavUri("30", "301", "v1")));
        assertTrue(viewer instanceof FullscreenVideoViewerActivity);
        final SimpleExoPlayer player = ((FullscreenVideoViewerActivity) viewer).playerView.getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        // The two timeline windows are the preroll and then the video, and the first reports a
        // 5000 ms duration.
        assertEquals(2, player.getCurrentTimeline().getWindowCount());
        assertEquals(5000, player.getDuration());
        play(6000);
        // After 6000 ms the 5000 ms preroll is over and playback is in the second window, whose
        // duration the player reports as C.TIME_UNSET.
        assertEquals(C.TIME_UNSET, player.getDuration());
        assertTrue(player.getPlayWhenReady());
        assertTrue(player.getCurrentPosition() > 0);
    }

    @Test
    public void missingStreamShowsTheErrorSurface() throws Exception {
        final Path data = AppHost.copyOfData();
        // Pointing the clip's media path at a file the server lacks makes the viewer's load fail.
        AppHost.edit(data.resolve("apps/2924/feeds/video.json"), "/media/newscast.mp4", "/media/missing.mp4");
        final Activity viewer = startAndOpen(data,
                MlnUriIntents.forVideoViewer(org.robolectric.RuntimeEnvironment.getApplication(), new MlnNavUri("30", "301", "v1")));
        // The 6000 ms idle lets the player try the stream and fail, and the settle lets the
        // activity show error_frame.
        play(6000);
        host.settle(3000);
        assertEquals(android.view.View.VISIBLE, viewer.findViewById(R.id.error_frame).getVisibility());
    }

    @Test
    public void liveSectionPlaysItsStreamAndKeepsScreenOn() throws Exception {
        final Activity section = startAndOpen(Paths.get("stubs/data"),
                MlnUriIntents.forSubcategory(org.robolectric.RuntimeEnvironment.getApplication(), new MlnNavUri("30", "302")));
        final VideoPlayerView playerView = (VideoPlayerView) section.findViewById(R.id.video_player);
        assertTrue(AppHost.visibleTexts(playerView).contains("Live"));
        // the full-screen toggle: the player fills the screen, and back below the toolbar and tabs after
        final int screen = section.getWindow().getDecorView().getHeight();
        // The same exit_fullscreen view works as a toggle in both directions, so the second touch
        // must restore the layout.
        AppHost.touch(playerView.findViewById(R.id.exit_fullscreen));
        host.settle(3000);
        assertEquals(screen, playerView.getHeight());
        AppHost.touch(playerView.findViewById(R.id.exit_fullscreen));
        host.settle(3000);
        assertTrue(playerView.getHeight() < screen && section.findViewById(R.id.tablayout).isShown());
        // The play control is looked up by its tag, exo_play, rather than by an id.
        playerView.findViewWithTag("exo_play").performClick();
        host.settle(3000);
        final SimpleExoPlayer player = playerView.getPlayer();
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        // FLAG_KEEP_SCREEN_ON must be set on the window while the live stream plays.
        assertTrue((section.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
