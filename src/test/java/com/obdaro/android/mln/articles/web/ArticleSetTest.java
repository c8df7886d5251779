/*
 * Robolectric tests of the article set activity, reached by tapping a headline on home after the
 * StandInServer starts. Helpers find the WebView of the page fragment for a given guid by
 * searching its view tree. They read what was put into it through Robolectric's WebView shadow:
 * the HTML built from the template, or the last JavaScript URL. The tests cover the template page
 * and swipe events, a script embedded in an article body, and the house interstitial after the
 * first story. They also check share and the ad content URL for each story on screen, and a text
 * size that must carry into a later launch.
 */
package com.obdaro.android.mln.articles.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.article.ArticlePageFragment;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.generic.GenericRecordableEvent;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Path;
import java.nio.file.Paths;

import standin.StandInServer;

/** The article set, opened from a featured story on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ArticleSetTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the server on the stub data, launches the app and taps title on home, settling after
     * each step. It returns the set that the tap opened.
     */
    private ViewArticleStreamSetActivity openFromHome(final String title) throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        host.launch(AppHost.launcherIntent());
        host.settle(20000);
        AppHost.tapText(host.running(AppHost.HOME).getWindow().getDecorView(), title);
        host.settle(20000);
        return (ViewArticleStreamSetActivity) host.running(ViewArticleStreamSetActivity.class.getName());
    }

    /**
     * Picks the ArticlePageFragment whose article id equals guid among the set's attached
     * fragments. It returns the first WebView in that fragment's view, or null when no such page
     * is attached.
     */
    private static WebView pageWebView(final ViewArticleStreamSetActivity activity, final String guid) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ArticlePageFragment && guid.equals(((ArticlePageFragment) fragment).getArticleId())) {
                return (WebView) findWebView(fragment.getView());
            }
        }
        return null;
    }

    /**
     * Depth-first search over children in order; returns the first WebView found or null.
     */
    private static View findWebView(final View view) {
        if (view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Share and the ad's content URL name the story on screen. */
    private static void assertSharedAndAdvised(final ViewArticleStreamSetActivity set, final String guid) {
        // The expected link is the station's story URL for guid. The share text must start with it
        // plus a newline, and the ad parameters' contentUrl must equal it exactly.
        final String link = "https://www.station.example/story/" + guid;
        // The menu click starts a chooser, and the send intent rides inside it as EXTRA_INTENT.
        shadowOf(set).clickMenuItem(R.id.share);
        final Intent chooser = shadowOf(set).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(link + "\n"));
        assertEquals(link, set.getAdRequestParams().get("contentUrl"));
    }

    @Test
    public void featuredStoryOpensTheSetRenderedFromTheTemplateAndSwipes() throws Exception {
        final ViewArticleStreamSetActivity set = openFromHome("Storms expected Thursday night");
        assertNotNull("article set running", set);
        final ViewPager pager = (ViewPager) set.findViewById(R.id.articlePager);
        // Tapping the second featured story opens the pager at index 1, with t1 at index 0.
        assertEquals(1, pager.getCurrentItem());

        final ShadowWebView.LoadDataWithBaseURL page = shadowOf(pageWebView(set, "t2")).getLastLoadDataWithBaseURL();
        // The page is loaded as data, using the provider's template URL as its base. The data
        // holds the template HTML and a loadArticle call whose JSON carries the story's title.
        assertEquals("https://templates.provider.example/2924/article_template.html", page.baseUrl);
        assertTrue(page.data, page.data.startsWith("<!DOCTYPE html>") && page.data.contains("function loadArticle"));
        assertTrue(page.data, page.data.contains("loadArticle({") && page.data.contains("\"title\":\"Storms expected Thursday night\""));

        pager.setCurrentItem(0);
        host.settle(5000);
        assertTrue(shadowOf(pageWebView(set, "t1")).getLastLoadDataWithBaseURL().data.contains("City council approves new park"));
        boolean swiped = false;
        for (Event event : MLNSession.getExistingInstance(set).getRecentEvents()) {
            // Each recent event is OR-ed in, so the check passes if any recorded generic event has
            // the Article Swiped action.
            swiped |= event instanceof GenericRecordableEvent && "Article Swiped".equals(((GenericRecordableEvent) event).getEventAction());
        }
        assertTrue(swiped);
    }

    @Test
    public void articleWithAnEmbeddedPostKeepsItsScriptWhole() throws Exception {
        final Path data = AppHost.copyOfData();
        // Appends an async script tag after the closing paragraph tag in the top feed's article
        // body.
        AppHost.edit(data.resolve("apps/2924/feeds/top.json"), "after 9 p.m.</p>",
                "after 9 p.m.</p><script async src='https://embed.example/post.js'></script>");
        server = StandInServer.start(data);
        host.launch(AppHost.launcherIntent());
        host.settle(20000);
        AppHost.tapText(host.running(AppHost.HOME).getWindow().getDecorView(), "Storms expected Thursday night");
        host.settle(20000);
        final ViewArticleStreamSetActivity set = (ViewArticleStreamSetActivity) host.running(ViewArticleStreamSetActivity.class.getName());
        final String page = shadowOf(pageWebView(set, "t2")).getLastLoadDataWithBaseURL().data;
        // Takes the page from the loadArticle call to its end. The first </script> in that tail
        // must be the closing tag itself. If the tail is 500 characters long, it must sit at 491,
        // so the embedded tag never appears as a literal </script> inside the call.
        final String call = page.substring(page.indexOf("loadArticle({"));
        assertEquals(call, call.length() - "</script>".length(), call.indexOf("</script>"));
    }

    @Test
    public void houseInterstitialComesAfterTheStartingArticleAndShareNamesTheStoryOnScreen() throws Exception {
        final ViewArticleStreamSetActivity set = openFromHome("City council approves new park");
        assertSharedAndAdvised(set, "t1");
        final ViewPager pager = (ViewPager) set.findViewById(R.id.articlePager);
        // Four pages: the starting story, the house interstitial, and two more stories.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        host.settle(5000);
        // The loop keeps the last MlnInterstitialAdFragment among the set's attached fragments.
        MlnInterstitialAdFragment ad = null;
        for (Fragment fragment : set.getSupportFragmentManager().getFragments()) {
            ad = fragment instanceof MlnInterstitialAdFragment ? (MlnInterstitialAdFragment) fragment : ad;
        }
        assertEquals("City Zoo", ad.getAd().getCompany());
        assertTrue(ad.getView().isShown());
        pager.setCurrentItem(2);
        host.settle(5000);
        assertTrue(shadowOf(pageWebView(set, "t2")).getLastLoadDataWithBaseURL().data.contains("Storms expected Thursday night"));
        // After the swipe, share and the ad's contentUrl must follow to t2, the story now on
        // screen.
        assertSharedAndAdvised(set, "t2");
    }

    @Test
    public void chosenTextSizeGoesToThePageAndStaysForTheNextLaunch() throws Exception {
        ViewArticleStreamSetActivity set = openFromHome("City council approves new park");
        shadowOf(set).clickMenuItem(R.id.changeFontSize);
        host.settle(3000);
        final DialogFragment dialog = (DialogFragment) set.getSupportFragmentManager().findFragmentByTag("dialog");
        ((SeekBar) dialog.getDialog().findViewById(R.id.sizeSeeker)).setProgress(4);
        assertEquals("javascript:setFontSize(4)", shadowOf(pageWebView(set, "t1")).getLastLoadedUrl());

        // Finishes this set and opens t2 by its URI so a new set is built. That set's page data
        // must carry currentFontIndex 4.
        set.finish();
        host.launch(MlnUriIntents.forArticle(set, new MlnNavUri("10", "101", "t2")));
        host.settle(10000);
        set = (ViewArticleStreamSetActivity) host.top();
        assertTrue(shadowOf(pageWebView(set, "t2")).getLastLoadDataWithBaseURL().data.contains("\"currentFontIndex\":4"));
    }
}
