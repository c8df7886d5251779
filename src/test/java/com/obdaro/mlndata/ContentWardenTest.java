/*
 * Robolectric tests of ContentWarden and MlnContentSource against a StandInServer that is started
 * on the stub data before each test and stopped after it. The warden helper builds a warden for an
 * app id through createForApp and blocks until it arrives. Other helpers walk its categories to
 * find a subcategory by id and reduce articles to lists of guids. The tests cover settings and
 * category order, feed order, conditional and cache-only reads, and typed setting mappers, and
 * check how an unknown app id, a body without categories and a non-JSON body reach a
 * TestSubscriber as errors.
 */
package com.obdaro.mlndata;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.exceptions.OkNetworkException;
import com.obdaro.mlndata.network.MlnContentSource;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.StaticNetworks;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import rx.observers.TestSubscriber;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentWardenTest {

    private StandInServer server;
    private OkNetwork network;

    @Before
    public void setUp() {
        server = StandInServer.start(Paths.get("stubs/data"));
        // The requests go through the app's own OkNetwork from MobileLocalNews.
        network = MobileLocalNews.getNetworkService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ContentWarden warden(final OkNetwork network, final String appId) {
        // toBlocking().single() waits for exactly one warden and throws if the observable fails,
        // emits none or emits more than one.
        return ContentWarden.createForApp(new MlnContentSource(network), appId, ContentWarden.AppType.ANDROID)
                .toBlocking().single();
    }

    private static List<String> guids(final Iterable<Article> articles) {
        final List<String> result = new ArrayList<>();
        for (final Article article : articles) {
            result.add(article.getGuid());
        }
        return result;
    }

    private static Subcategory subcategory(final ContentWarden warden, final String id) {
        // Every category is searched and the first subcategory with a matching id wins.
        for (final Category category : warden.getCategories()) {
            for (final Subcategory subcategory : category.getSubcategories()) {
                if (subcategory.getId().equals(id)) {
                    return subcategory;
                }
            }
        }
        // If no subcategory matches, the test fails with the missing id in the message.
        throw new AssertionError("No subcategory " + id);
    }

    @Test
    public void createForAppYieldsSettingsAndCategories() {
        final ContentWarden warden = warden(network, "2924");

        assertEquals("KSTN News", warden.getSettingForKey("name").get());
        assertEquals("standin-banner", warden.getSettingForKey("BANNER_MEDIATION_ID_ANDROID").get());
        final List<String> ids = new ArrayList<>();
        for (final Category category : warden.getCategories()) {
            ids.add(category.getId());
        }
        // The six category ids must come back in this order.
        assertEquals(ImmutableList.of("10", "20", "30", "40", "50", "60"), ids);
        assertEquals("Forecast", subcategory(warden, "201").getName());
    }

    @Test
    public void getContentStreamsTheFeedInPriorityThenTimeOrder() {
        final ContentWarden warden = warden(network, "2924");

        final List<Article> articles = warden.getContent(subcategory(warden, "101")).toList().toBlocking().single();

        // t1, t2 and t3 is the expected priority-then-time order, and t1's pubEpoch of
        // 1718003600000 shows its publish time was read as epoch milliseconds.
        assertEquals(ImmutableList.of("t1", "t2", "t3"), guids(articles));
        assertEquals(Long.valueOf(1718003600000L), articles.get(0).getPubEpoch());
    }

    @Test
    public void getContentIfNewerEmitsOnlyWhenTheFeedChanged() {
        final ContentWarden warden = warden(network, "2924");
        final Subcategory top = subcategory(warden, "101");
        final List<Article> held = warden.getContent(top).toList().toBlocking().single();

        // Passing the full list just read means nothing has changed, so nothing is emitted;
        // passing only its first article makes the held list differ, so the whole feed, t1 to t3,
        // comes back.
        assertTrue(warden.getContentIfNewer(top, held).toList().toBlocking().single().isEmpty());
        assertEquals(ImmutableList.of("t1", "t2", "t3"),
                guids(warden.getContentIfNewer(top, held.subList(0, 1)).toList().toBlocking().single()));
    }

    @Test
    public void unknownAppIdReachesTheSubscriberAsNetworkError() {
        final TestSubscriber<ContentWarden> subscriber = new TestSubscriber<>();
        // App id 9999 is not in the stub data, so the requests that createForApp makes fail.
        ContentWarden.createForApp(new MlnContentSource(network), "9999", ContentWarden.AppType.ANDROID).subscribe(subscriber);

        subscriber.awaitTerminalEvent();
        // both requests fail at once, and zip may hand on each error: the first is the network's
        assertTrue(subscriber.getOnErrorEvents().get(0) instanceof OkNetworkException);
    }

    @Test
    public void bodyWithoutCategoriesReachesTheSubscriberAsStateError() {
        final TestSubscriber<ContentWarden> subscriber = new TestSubscriber<>();
        // With StaticNetworks.EMPTY_JSON_NETWORK the body carries no categories, so createForApp
        // must end with IllegalStateException instead of emitting a warden.
        ContentWarden.createForApp(new MlnContentSource(StaticNetworks.EMPTY_JSON_NETWORK), "2924", ContentWarden.AppType.ANDROID)
                .subscribe(subscriber);

        subscriber.awaitTerminalEvent();
        subscriber.assertError(IllegalStateException.class);
    }

    @Test
    public void malformedBodyReachesTheSubscriberAsParseError() {
        final TestSubscriber<Article> subscriber = new TestSubscriber<>();
        // An HTML template URL yields a body that is not article JSON, so Gson's
        // JsonSyntaxException must arrive as the subscriber's error.
        new MlnContentSource(network).getContent("https://templates.provider.example/2924/article_template.html")
                .subscribe(subscriber);

        subscriber.awaitTerminalEvent();
        subscriber.assertError(com.google.gson.JsonSyntaxException.class);
    }

    @Test
    public void cacheOnlyIsEmptyUntilTheSourceWasRead() {
        final ContentWarden warden = warden(network, "2924");
        final Subcategory top = subcategory(warden, "101");

        // A CACHE_ONLY read is empty before any read from the source, and after the plain
        // getContent call it holds the three articles that call stored.
        assertTrue(warden.getContent(top, ContentWarden.CachePolicy.CACHE_ONLY).toList().toBlocking().single().isEmpty());
        warden.getContent(top).toList().toBlocking().single();
        assertEquals(3, warden.getContent(top, ContentWarden.CachePolicy.CACHE_ONLY).toList().toBlocking().single().size());
    }

    @Test
    public void settingMappersConvertAndMissingKeysStayAbsent() {
        final ContentWarden warden = warden(network, "2924");

        // STRING_AS_INTEGER and STRING_AS_DOUBLE turn the stored setting strings into 30 and
        // 39.10, and the double is compared within 1e-9.
        assertEquals(Integer.valueOf(30), warden.getSettingForKey("MLN_AD_ROTATION_LENGTH", RxDataUtils.STRING_AS_INTEGER).get());
        assertEquals(39.10, warden.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE).get(), 1e-9);
        assertFalse(warden.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN).get());
        // A missing key gives an absent Optional, not false, even with the boolean mapper.
        assertFalse(warden.getSettingForKey("NO_SUCH_SETTING", RxDataUtils.STRING_AS_BOOLEAN).isPresent());
    }
}
