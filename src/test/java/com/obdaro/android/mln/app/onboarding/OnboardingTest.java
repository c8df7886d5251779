/*
 * Runs the first-launch flow from the launcher intent, answers it to the end while granting or
 * denying location, and then checks what was stored. onboard starts the server, simulates a GPS
 * fix and walks the pager page by page, ticking any prompt and pressing the progress button. The
 * location page also receives a permission result. idle advances the main looper and real time
 * together, which gives work on other threads time as well.
 */
package com.obdaro.android.mln.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;

import com.google.gson.JsonObject;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import standin.StandInServer;

/** First-run onboarding over the home screen, from the start. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AppHost.PlayServices.class)
public class OnboardingTest {
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Works in 100 ms steps: ms = 1500 runs 15 steps, and any ms that is not a multiple of 100 is
     * rounded up. Each step idles the main looper for 100 ms of looper time, then sleeps the same
     * real time.
     */
    private static void idle(final long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Answers every page yes, granting or denying location, and goes on to the end. */
    private OnboardingActivity onboard(final boolean grant) throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        // A GPS fix stamped with the current time is simulated before launch, so a location is
        // already there when the location page asks for one.
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.97);
        here.setLongitude(-95.24);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        host.launch(AppHost.launcherIntent());
        host.settle(20000);
        // Onboarding must be running on top of a live home activity, not in place of it.
        final OnboardingActivity onboarding = (OnboardingActivity) host.running(OnboardingActivity.class.getName());
        assertNotNull("onboarding opens over the home screen", onboarding);
        assertNotNull(host.running(AppHost.HOME));
        final ViewPager pager = onboarding.findViewById(R.id.viewpager);
        // The loop covers five pages at most and stops early once the activity finishes; the
        // assertion after it fails if five pages were not enough.
        for (int page = 0; page < 5 && !onboarding.isFinishing(); page++) {
            final Fragment fragment = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
            final CompoundButton prompt = fragment.getView().findViewById(R.id.user_prompt);
            if (prompt != null) {
                prompt.setChecked(true);
            }
            if (fragment instanceof OnboardingLocationFragment) {
                idle(1500);
                if (grant) {
                    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                final int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                // Robolectric shows no permission dialog, so the answer is delivered straight to
                // the activity with request code 1 and the same result for both permissions.
                // Granting also updates the shadow application so that permission checks agree
                // with the answer.
                onboarding.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{result, result});
                idle(3000);
            }
            fragment.getView().findViewById(R.id.onboard_progress_button).performClick();
            idle(1500);
        }
        assertTrue(onboarding.isFinishing());
        return onboarding;
    }

    @Test
    public void firstRunAnswersAreStoredAndNotAskedAgain() throws Exception {
        onboard(true);
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app);
        assertEquals(1, Persistence.getUserOptInStatus(prefs));
        assertTrue(Persistence.wasUserPromptedForWeather(prefs));
        // wx-66044 is the channel resolved once location was granted.
        assertEquals("wx-66044", MobileLocalNews.getWeatherModule().getState().getResolvedLocationChannel().get().getChannelId());
        assertEquals(1, server.sendPush("wx-66044", new JsonObject()));
        assertEquals(1, server.sendPush("", new JsonObject()));
        // No intent means onboarding is not offered again.
        assertFalse(OnboardingActivity.newIntent(app).isPresent());
    }

    @Test
    public void deniedLocationKeepsTheDefaultLocation() throws Exception {
        onboard(false);
        assertFalse(OnboardingActivity.newIntent(app).isPresent());
        final Location detected = MobileLocalNews.getDetectedLocation();
        // The detected location stays at the default, near 39.10, not at the simulated 38.97 fix.
        assertEquals(39.10, detected.getLatitude(), 0.001);
    }
}
