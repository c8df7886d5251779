package com.obdaro.android.mln.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.gson.JsonObject;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import standin.StandInServer;

/** Push from the start: registration and the news setting. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AppHost.PlayServices.class)
public class PushTest {
    private static final String ARTICLE = "mln://2924/category/10/subcategory/101/article/t1";
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        prefs = MobileLocalNews.getSharedPreferences(app);
        Persistence.setUserOptInStatus(prefs, 1);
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
        assertEquals(1, server.sendPush("", new JsonObject()));
    }

    @Test
    public void turningNewsOffInSettingsUnsubscribes() throws Exception {
        host.launch(SettingsActivity.getLaunchIntent(app, true));
        host.settle(5000);
        final PreferenceFragment fragment = (PreferenceFragment) host.top().getFragmentManager().findFragmentById(R.id.settings_frame);
        final Preference news = fragment.findPreference(app.getString(R.string.ns_news_alerts));
        news.getOnPreferenceChangeListener().onPreferenceChange(news, false);
        host.settle(5000);
        assertEquals(2, Persistence.getUserOptInStatus(prefs));
        assertEquals(0, server.sendPush("", new JsonObject()));
    }
}
