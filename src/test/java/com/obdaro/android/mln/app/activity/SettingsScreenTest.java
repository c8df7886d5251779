/*
 * Robolectric tests of SettingsActivity reached from the home options menu. setUp starts the
 * server on the stubs data, launches the app, selects the settings item, then keeps the top
 * activity and the PreferenceFragment in settings_frame. Tests drive preferences by calling their
 * click listeners and read started activities through nextStarted. They cover the version summary,
 * the toolbar share action and the up arrow through notification settings, contact support mailing
 * the logs, leaving support before anything is sent, and debug mode from ten version taps, whose
 * screen posts a gist and shows a toast when the post fails.
 */
package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.NotificationSettingsFragment;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.StandInServer;

/** The settings screen from the home menu, contact support, debug mode and the gist post. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Both are set once in setUp; fragment stays the one found then, even after a test swaps the
     * fragment in settings_frame.
     */
    private Activity settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        host.launch(AppHost.launcherIntent());
        host.settle(20000);
        // Selecting the menu item on the running home activity, then settling, leaves settings on
        // top.
        host.running(AppHost.HOME).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_setting_id));
        host.settle(5000);
        settings = host.top();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Calls the listener directly instead of performing a view click; the key must name an
     * existing preference that has a click listener, or this throws NullPointerException.
     */
    private void click(final String key) {
        final Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Polls up to 50 rounds of 100 ms looper time plus 100 ms of real sleep, roughly 10 seconds of
     * wall time, and returns the first started intent, removing it from the queue, or null.
     */
    private Intent nextStarted() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            final Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The real sleep gives work on other threads time to finish, since idleFor only
            // advances the main looper.
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void homeMenuOpensSettingsWithItsOptions() {
        assertEquals(SettingsActivity.class, settings.getClass());
        final String version = fragment.findPreference(app.getString(R.string.PREFS_APP_VERSION)).getSummary().toString();
        assertEquals("v4.27.0.7", version);
        assertNotNull(fragment.findPreference(app.getString(R.string.PREFS_CONTACT_SUPPORT)));
    }

    @Test
    public void toolbarShowsTitleUpArrowAndShare() throws Exception {
        final Toolbar toolbar = settings.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.settings_menu), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        final MenuItem share = toolbar.getMenu().getItem(0);
        assertEquals(SettingsFragment.MENU_ITEM_SHARE, share.getTitle().toString());
        // Runs the share item's action as if it were tapped.
        toolbar.getMenu().performIdentifierAction(share.getItemId(), 0);
        // The started intent carries the send intent as its EXTRA_INTENT extra.
        final Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.station.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
        // Opening push notification settings replaces the fragment in settings_frame.
        click(app.getString(R.string.app_set_push_notification));
        host.settle(3000);
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.settings_frame) instanceof NotificationSettingsFragment);
        // The first up press goes back to SettingsFragment without finishing; the second finishes
        // the activity.
        settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(!settings.isFinishing() && settings.getFragmentManager().findFragmentById(R.id.settings_frame) instanceof SettingsFragment);
        settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void contactSupportMailsTheLogs() throws Exception {
        click(app.getString(R.string.PREFS_CONTACT_SUPPORT));
        final Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@station.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void contactSupportLeftBeforeTheLogsAreReadSendsNothing() throws Exception {
        // The handler on the test thread records anything thrown there instead of ending the run.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        final Thread.UncaughtExceptionHandler system = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            click(app.getString(R.string.PREFS_CONTACT_SUPPORT));
            // commitNow removes the fragment at once, before the support logs have been read.
            settings.getFragmentManager().beginTransaction().remove(fragment).commitNow();
            // Leaving early must start no mail chooser within nextStarted's whole polling window.
            assertNull(nextStarted());
        } finally {
            // Restored in finally so a failed assertion does not leave the collecting handler in
            // place.
            Thread.currentThread().setUncaughtExceptionHandler(system);
        }
        // Checked after the handler is restored, so a recorded crash fails the test normally.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void tenTapsOnVersionOpenDebugScreenThatSharesItsTextAsAGist() throws Exception {
        // Ten clicks on the version preference are what switch the session into debug mode.
        for (int i = 0; i < 10; i++) {
            click(app.getString(R.string.PREFS_APP_VERSION));
        }
        assertTrue(MLNSession.getExistingInstance(app).inDebugMode());
        click(SettingsFragment.KEY_DEBUG_PREFERENCE);
        final Intent debugScreen = nextStarted();
        assertEquals("com.obdaro.android.mln.debug.DebugActivity", debugScreen.getComponent().getClassName());
        host.launch(debugScreen);
        final View debug = host.top().getWindow().getDecorView();
        AppHost.tapText(debug, "Share as gist");
        final Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The first line of the shared text is taken as the gist link.
        final String link = share.getStringExtra(Intent.EXTRA_TEXT).split("\n")[0];
        // The link must point at the server's address under its /_host/ path, so the gist is
        // served locally.
        assertTrue(link, link.startsWith("http://" + server.address() + "/_host/gist.github.com/"));
        // Fetches the link from the server, and its body must include the current session id.
        final String gist = new OkHttpClient().newCall(new Request.Builder().url(link).build()).execute().body().string();
        assertTrue(gist, gist.contains("Session: " + MLNSession.getExistingInstance(app).getSessionId()));

        final Path data = AppHost.copyOfData();
        // Changes the API host's entry in hosts.json from gist to down in a fresh copy.
        AppHost.edit(data.resolve("hosts.json"), "\"api.github.com\": \"gist\"", "\"api.github.com\": \"down\"");
        // Stops the old server before starting one on the edited copy; tearDown stops only the
        // last assigned server.
        server.stop();
        server = StandInServer.start(data);
        AppHost.tapText(debug, "Share as gist");
        host.settle(5000);
        // The failed post must show this exact toast.
        assertEquals("Could not post the debug text", ShadowToast.getTextOfLatestToast());
    }
}
