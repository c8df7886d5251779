package com.obdaro.android.mln.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.gcm.GcmReceiver;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.activity.WeatherScreenTest;
import com.obdaro.android.mln.app.ui.article.ArticlePageFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.network.HostRedirectInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import standin.StandInServer;

/** Push from the start: registration, the news setting, and pushes received, opened, dismissed or dropped. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AppHost.PlayServices.class)
public class PushTest {
    /**
     * Deep link to article t1 in category 10, subcategory 101; every push built by push() points
     * here, and the opened-push test expects article id "t1".
     */
    private static final String ARTICLE = "mln://2924/category/10/subcategory/101/article/t1";
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        prefs = MobileLocalNews.getSharedPreferences(app);
        // Opt-in status 1 is set before launch; the settings test shows that turning news off
        // changes it to 2.
        Persistence.setUserOptInStatus(prefs, 1);
        Persistence.setLocationPermissionRequested(prefs);
        Persistence.setUserPromptedForWeather(prefs, true);
        host.launch(AppHost.launcherIntent());
        host.settle(20000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startRegistersTheStandInToken() {
        assertTrue(MobileLocalNews.getPushModule().getGcmPushToken().get().startsWith("tok-"));
        // An empty topic is the news topic here; a count of 1 shows that the start registered the
        // token for it.
        assertEquals(1, server.sendPush("", new JsonObject()));
    }

    @Test
    public void turningNewsOffInSettingsUnsubscribes() throws Exception {
        host.launch(SettingsActivity.getLaunchIntent(app, true));
        host.settle(5000);
        final Preference news = settings().findPreference(app.getString(R.string.ns_news_alerts));
        news.getOnPreferenceChangeListener().onPreferenceChange(news, false);
        host.settle(5000);
        assertEquals(2, Persistence.getUserOptInStatus(prefs));
        // The same news push that reached one registration after start now reaches none.
        assertEquals(0, server.sendPush("", new JsonObject()));
    }

    @Test
    public void pushPostsItsTitleAndOpensThePushedArticle() throws Exception {
        // Version range 4.0 to 5.0 includes this app, so the push must post.
        server.sendPush("", push("Park approved", "u1", "4.0", "5.0"));
        deliverPushes();
        // The notification's PendingIntent is not fired; its saved intent is launched through the
        // host so the router and article screens run under its control.
        host.launch(shadowOf(notification("Park approved").contentIntent).getSavedIntent());
        host.settle(20000);
        final Activity top = host.top();
        assertEquals("Park approved", RouterActivity.getLaunchReason(top.getIntent()));
        String shown = null;
        for (Fragment fragment : ((ViewArticleStreamSetActivity) top).getSupportFragmentManager().getFragments()) {
            // Keeps the id of the last fragment that is both an article page and visible to the
            // user, so pages held off screen by the pager do not count.
            shown = fragment instanceof ArticlePageFragment && fragment.getUserVisibleHint() ? ((ArticlePageFragment) fragment).getArticleId() : shown;
        }
        assertEquals("t1", shown);
        // Opening the push clears the unread titles for news.
        assertTrue(Persistence.getUnreadPushTitles(prefs, PushType.NEWS).isEmpty());
    }

    @Test
    public void secondPushMakesASummaryAndDismissingClearsTheUnreadTitles() throws Exception {
        server.sendPush("", push("Park approved", "u1", null, null));
        server.sendPush("", push("Trail opens", "u2", null, null));
        deliverPushes();
        // Unread titles are listed newest first: the second push sent comes first.
        assertEquals(Arrays.asList("Trail opens", "Park approved"), Persistence.getUnreadPushTitles(prefs, PushType.NEWS));
        final Notification summary = shadowOf(manager()).getNotification(PushType.NEWS.notificationId);
        // Besides the two pushes, a group summary is posted under the NEWS type's notification id.
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("NEWS", notification("Park approved").getGroup());
        assertEquals("NEWS", notification("Trail opens").getGroup());
        notification("Park approved").deleteIntent.send();
        notification("Trail opens").deleteIntent.send();
        // Sending a delete intent only queues work on the main looper; idling runs it before the
        // titles are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Persistence.getUnreadPushTitles(prefs, PushType.NEWS).isEmpty());
    }

    @Test
    public void pushForAnotherAppVersionIsDropped() throws Exception {
        server.sendPush("", push("Too new", "u3", "99.0", "99.9"));
        // The second push's max_version 4.26 is below this app, and the first's min_version 99.0
        // is above it. Together with the accepted 4.0 to 5.0 push, the app's version lies between
        // 4.26 and 5.0.
        server.sendPush("", push("Too old", "u4", "1.0", "4.26"));
        deliverPushes();
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        // assertNull rather than isEmpty: dropped pushes must not even create the stored list.
        assertNull(Persistence.getUnreadPushTitles(prefs, PushType.NEWS));
    }

    @Test
    public void pushWithOnlyAMinimumVersionAboveThisAppIsDropped() throws Exception {
        // A null max_version means no upper bound is sent, so only min_version decides.
        server.sendPush("", push("Too new", "u3", "99.0", null));
        server.sendPush("", push("Park approved", "u4", "4.0", null));
        deliverPushes();
        // notification() throws when nothing matches, so this asserts that the accepted push was
        // posted.
        notification("Park approved");
        for (Notification posted : shadowOf(manager()).getAllNotifications()) {
            assertFalse("Too new".equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT))));
        }
    }

    @Test
    public void nextStartUnregistersTheNewsAndChannelThatAPushFoundUnwanted() throws Exception {
        final String token = MobileLocalNews.getPushModule().getGcmPushToken().get();
        // Subscribes the token to wx-64501 at the push server directly, without choosing that
        // place in settings.
        MobileLocalNews.getPushModule().getChannelPushService().subscribeToChannel(token, "wx-64501").toBlocking().first();
        // Status 2 is the news-off value, yet the token is still subscribed to the news topic at
        // the server.
        Persistence.setUserOptInStatus(prefs, 2);
        final JsonObject weather = push("Storm", "u5", null, null);
        weather.addProperty("attrs", "{\"uuid\":\"u5\",\"type\":\"weather\",\"channel_id\":\"wx-64501\"}");
        server.sendPush("", push("Park approved", "u1", null, null));
        // A weather push on the channel the app never chose, sent alongside a news push while news
        // is off.
        server.sendPush("wx-64501", weather);
        final JsonObject wanted = push("Flood", "u6", null, null);
        // This weather push names wx-66044, the channel for the place the user adds and enables
        // below.
        wanted.addProperty("attrs", "{\"uuid\":\"u6\",\"type\":\"weather\",\"channel_id\":\"wx-66044\"}");
        server.sendPush("", wanted);
        deliverPushes();
        host.launch(SettingsActivity.getLaunchIntent(app, true));
        host.settle(5000);
        final Preference add = settings().findPreference(app.getString(R.string.ns_weather_add_location));
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        host.settle(5000);
        // WeatherScreenTest.search types "Lawrence" into the location field on the top screen; the
        // DONE action then picks the suggestion.
        final AutoCompleteTextView field = WeatherScreenTest.search(host.top(), "Lawrence");
        host.settle(5000);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle(5000);
        host.launch(SettingsActivity.getLaunchIntent(app, true));
        host.settle(5000);
        // The added place appears in settings under its channel id; its change listener is called
        // to turn it on.
        final Preference place = settings().findPreference("wx-66044");
        place.getOnPreferenceChangeListener().onPreferenceChange(place, true);
        host.settle(5000);
        // Going through AppLoadingActivity is the next start, where the unwanted registrations are
        // removed.
        host.launch(new Intent(app, AppLoadingActivity.class));
        host.settle(20000);
        // Both unwanted targets must reach no registration; the sum fails if either still reaches
        // one.
        assertEquals(0, server.sendPush("", new JsonObject()) + server.sendPush("wx-64501", new JsonObject()));
        assertEquals("the channel the user wanted since stays subscribed", 1, server.sendPush("wx-66044", new JsonObject()));
    }

    /** A news push as the push server sends it: GCM data of string values, "message" and "attrs" being JSON. */
    private static JsonObject push(final String title, final String uuid, final String minVersion, final String maxVersion) {
        final JsonObject message = new JsonObject();
        message.addProperty("title", title);
        final JsonObject attrs = new JsonObject();
        attrs.addProperty("uuid", uuid);
        attrs.addProperty("type", "news");
        attrs.addProperty("url", ARTICLE);
        attrs.addProperty("min_version", minVersion);
        attrs.addProperty("max_version", maxVersion);
        final JsonObject data = new JsonObject();
        data.addProperty("message", message.toString());
        data.addProperty("attrs", attrs.toString());
        return data;
    }

    /** Does what GCM does: fetches the pushes queued for this install's token and hands each to GcmReceiver. */
    private void deliverPushes() throws Exception {
        // The token must be the one the app registered, since the queued pushes are fetched per
        // token.
        final String token = MobileLocalNews.getPushModule().getGcmPushToken().get();
        final URL url = new URL(HostRedirectInterceptor.redirect("https://push-api.provider.example/gcm/messages?token=" + token));
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            // The response must be a JSON array of objects; getAsString on a nested object or
            // array throws, so every value is expected to be a string.
            for (JsonElement push : new JsonParser().parse(in).getAsJsonArray()) {
                // The GCM receive action with a "from" sender, filled with the push's fields as
                // string extras.
                final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "push-server");
                for (Map.Entry<String, JsonElement> field : push.getAsJsonObject().entrySet()) {
                    intent.putExtra(field.getKey(), field.getValue().getAsString());
                }
                // Draining first means the next started service after onReceive is the one
                // GcmReceiver started.
                while (shadowOf(app).getNextStartedService() != null) {
                    // services the app started before (the audio service) are not the push's
                }
                new GcmReceiver().onReceive(app, intent);
                // Builds the listener service from the intent GcmReceiver started and runs create
                // and startCommand with flags 0 and start id 1.
                final ServiceController<DoAppGcmListenerService> service = Robolectric.buildService(
                        DoAppGcmListenerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
                final long end = System.currentTimeMillis() + 10000;
                // Polls in 20 ms steps for up to 10 seconds of wall time for the service to stop
                // itself; at the deadline the loop moves on without failing.
                while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            }
        }
        // Lets the work that follows delivery, such as posting notifications and writing unread
        // titles, finish before asserts.
        host.settle(2000);
    }

    private PreferenceFragment settings() {
        // The settings screen holds its preferences in a platform PreferenceFragment inside
        // settings_frame, so the platform fragment manager is used.
        return (PreferenceFragment) host.top().getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The posted (non-summary) notification showing the title. */
    private Notification notification(final String title) {
        // Summaries are skipped, and the title is matched against EXTRA_TEXT, not EXTRA_TITLE.
        // Because a miss throws, a lookup also serves as an assertion that the notification was
        // posted.
        for (Notification posted : shadowOf(manager()).getAllNotifications()) {
            if ((posted.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                    && title.equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return posted;
            }
        }
        throw new AssertionError("no notification " + title);
    }
}
