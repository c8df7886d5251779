package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AdExpirableActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** The section screen, opened from the home screen's category tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SectionScreenTest {
    /**
     * Drives activities and waits for background work; the same host is used for every screen a
     * test opens.
     */
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        // The server is only started inside openNews, so a test that fails before that leaves it
        // null.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The server must be running before home starts so that the tile and feeds load from this
     * data. The tile click plus settle(20000) leaves the section screen on top, and the cast fails
     * if anything else is there.
     */
    private ViewCategoryActivity openNews(final Path data) throws Exception {
        server = StandInServer.start(data);
        AppHost.startHome(host);
        host.running(AppHost.HOME).findViewById(R.id.tile_title).performClick();
        host.settle(20000);
        return (ViewCategoryActivity) host.top();
    }

    /**
     * Reads the text shown in the currently visible page fragment only, not in the other tabs.
     */
    private static List<String> pageTexts(final ViewCategoryActivity screen) {
        return AppHost.visibleTexts(((SubcategoryContentBaseFragment) screen.getVisibleFragment().get()).getView());
    }

    @Test
    public void categoryTileOpensTabsAndFirstFeedInOrder() throws Exception {
        final ViewCategoryActivity screen = openNews(AppHost.copyOfData());
        final TabLayout tabs = (TabLayout) screen.findViewById(R.id.tablayout);
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        // The tab order is expected to follow the section's subcategories in the stub data, with
        // "Send a Story" last.
        assertEquals(Arrays.asList("Top Stories", "Local", "Photo Galleries", "About the Station", "Send a Story"), names);
        final List<String> texts = pageTexts(screen);
        final int park = texts.indexOf("City council approves new park");
        // The three headlines must all appear and in this order; indexOf returns -1 for a missing
        // story, which the park >= 0 check and the strict comparisons reject. The list is put in
        // the message to show what was on screen.
        assertTrue(texts.toString(), park >= 0 && park < texts.indexOf("Storms expected Thursday night")
                && texts.indexOf("Storms expected Thursday night") < texts.indexOf("Schools announce summer meals"));
        assertTrue(screen.getVisibleFragment().get() instanceof MixedStreamFragment);
        // Index 4 is the fifth tab, "Send a Story", whose page is checked by class name.
        tabs.getTabAt(4).select();
        host.settle(5000);
        assertEquals("UGCSubmissionFragment", screen.getVisibleFragment().get().getClass().getSimpleName());
    }

    @Test
    public void storiesOnTheSecondTabOpenThemselves() throws Exception {
        final Path data = AppHost.copyOfData();
        // Replaces the image entry in the Local feed with a video entry pointing at newscast.mp4,
        // so one of the two stories becomes a video.
        AppHost.edit(data.resolve("apps/2924/feeds/local.json"), "\"image\",\n     \"url\": \"http://{server}/media/img/library.png?w=640&h=360\"",
                "\"video\",\n     \"url\": \"http://{server}/media/newscast.mp4\"");
        final ViewCategoryActivity screen = openNews(data);
        ((TabLayout) screen.findViewById(R.id.tablayout)).getTabAt(1).select();
        host.settle(5000);
        for (String story : Arrays.asList("Road work closes Main Street", "Library opens maker space")) {
            AppHost.tapText(screen.getVisibleFragment().get().getView(), story);
            host.settle(20000);
            final AdExpirableActivity opened = (AdExpirableActivity) host.top();
            // The road story is expected to open the article set screen, and the library story,
            // now a video, the fullscreen video viewer.
            assertEquals(story.startsWith("Road") ? "ViewArticleStreamSetActivity" : "FullscreenVideoViewerActivity", opened.getClass().getSimpleName());
            // Either screen must carry the name of the tab it was opened from.
            assertEquals("Local", opened.getSubcategoryName());
            // Finishing returns to the section screen, so the next tap finds the Local page again.
            opened.finish();
        }
    }

    @Test
    public void pullToRefreshShowsNewArticleOnce() throws Exception {
        final Path data = AppHost.copyOfData();
        final ViewCategoryActivity screen = openNews(data);
        final Path feed = data.resolve("apps/2924/feeds/top.json");
        // replaceFirst on the first "[" puts the new item at the head of the first JSON array in
        // top.json. The file is changed after the screen has loaded, so only a refresh can show
        // it.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replaceFirst("\\[",
                "[{\"guid\": \"t0\", \"title\": \"Bridge reopens early\", \"link\": \"https://www.station.example/story/t0\", \"pubEpoch\": 1718004000},")
                .getBytes(StandardCharsets.UTF_8));
        ((MixedStreamFragment) screen.getVisibleFragment().get()).onRefresh();
        host.settle(10000);
        final List<String> texts = pageTexts(screen);
        // Exactly one copy of both the new and an old headline means the refresh neither
        // duplicated the new item nor appended the old list again.
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "Bridge reopens early"));
        assertEquals(1, Collections.frequency(texts, "City council approves new park"));
    }

    @Test
    public void shareSendsChooserWithTitleAndLink() throws Exception {
        final ViewCategoryActivity screen = openNews(AppHost.copyOfData());
        final RecyclerView list = ((MixedStreamFragment) screen.getVisibleFragment().get()).getRefreshableView();
        // The first row is the first story, "City council approves new park", whose link ends in
        // /story/t1.
        list.getChildAt(0).findViewById(R.id.share).performClick();
        final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("City council approves new park", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.station.example/story/t1"));
    }

    @Test
    public void emptyFeedShowsEmptyState() throws Exception {
        final Path data = AppHost.copyOfData();
        // A feed whose items array is empty must show the error content text instead of a list.
        Files.write(data.resolve("apps/2924/feeds/top.json"), "{\"items\": []}".getBytes(StandardCharsets.UTF_8));
        final ViewCategoryActivity screen = openNews(data);
        final List<String> texts = pageTexts(screen);
        assertTrue(texts.toString(), texts.contains(screen.getString(R.string.error_content_text)));
    }
}
