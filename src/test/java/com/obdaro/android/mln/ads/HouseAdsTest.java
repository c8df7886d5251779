/*
 * Robolectric tests that start the home screen with StandInServer serving a data directory, then
 * check the house network's app-open fragment and home banner. The first test uses the stubs data
 * and follows the call-to-action click through LauncherActivity to a VIEW intent. The second
 * rewrites house_ads.json in a copied data directory before starting the server and expects
 * neither ad to appear.
 */
package com.obdaro.android.mln.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.StandInServer;

/** The house network, as the stand-in ad configuration assigns it, fills the app-open ad and the home banner. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsTest {
    /**
     * Drives launches and settling for one test instance; the static helpers on AppHost start home
     * and read texts.
     */
    private final AppHost host = new AppHost();
    /**
     * Started inside each test rather than in a setup method, because the no-fill test must edit
     * its data copy before the server starts; tearDown stops whatever was assigned.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * True only when the window holds a root_view and the search from the given view, not from
     * root_view, reaches a visible AdagogoAdapterView.
     */
    private static boolean hasHouseBanner(final View view) {
        return view.findViewById(R.id.root_view) != null && find(view);
    }

    /**
     * Depth-first search that does not look inside an AdagogoAdapterView. A false result from one
     * child lets the loop go on to later siblings, so any visible adapter view in the tree makes
     * the result true.
     */
    private static boolean find(final View view) {
        if (view instanceof AdagogoAdapterView) {
            // INVISIBLE and GONE both count as no banner here.
            return view.getVisibility() == View.VISIBLE;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (find(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void appOpenAdAndBannerFromHouseNetworkAndClickOpensTarget() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        final Activity home = AppHost.startHome(host);

        assertTrue(hasHouseBanner(home.getWindow().getDecorView()));
        final Fragment openAd = home.getFragmentManager().findFragmentByTag("openad");
        assertNotNull(openAd);
        assertTrue(AppHost.visibleTexts(openAd.getView()).contains("Tickets"));
        assertEquals(1f, openAd.getView().findViewById(R.id.gestureHint).getAlpha(), 0f);
        // The message argument prints every recorded request if no house-ads impression was
        // received.
        assertTrue(server.received.toString(), server.received.stream().anyMatch(r -> r.startsWith("houseads ad_imp")));

        openAd.getView().findViewById(R.id.ctaButton).performClick();
        // Runs the work the click posted to the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the call after the launch sees
        // only the intent the trampoline starts.
        final Intent trampoline = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), trampoline.getComponent().getClassName());
        host.launch(trampoline);
        final Intent target = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("https://www.zoo.example/", target.getDataString());
    }

    @Test
    public void noFillSkipsTheAppOpenAdAndBanner() throws Exception {
        final Path data = AppHost.copyOfData();
        // An empty JSON array gives the house network no ads for app 2924, which is the no-fill
        // case.
        Files.write(data.resolve("apps/2924/house_ads.json"), "[]".getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(data);
        final Activity home = AppHost.startHome(host);

        assertNotNull(home);
        assertNull(home.getFragmentManager().findFragmentByTag("openad"));
        assertTrue(!hasHouseBanner(home.getWindow().getDecorView()));
    }
}
