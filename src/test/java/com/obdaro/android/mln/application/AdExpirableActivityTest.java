/*
 * Builds a section activity directly with Robolectric, before home or any app loading has run. The
 * test checks that the section finishes at once without attaching the fragment tagged openad. It
 * then lets the app settle and expects the section running again with a shown banner, found by a
 * depth-first walk of its views.
 */
package com.obdaro.android.mln.application;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import standin.StandInServer;

/** A section screen created before the app has loaded (a link after the process died) expires without ads. */
@RunWith(RobolectricTestRunner.class)
public class AdExpirableActivityTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screenOpenedBeforeLoadingSkipsItsAdsAndComesBackWithItsBanner() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        // setup() drives the new activity through create, start and resume at once, as for a link
        // delivered to a process where the app has not loaded yet.
        final Activity expired = Robolectric.buildActivity(ViewCategoryActivity.class, MlnUriIntents.forSubcategory(
                RuntimeEnvironment.getApplication(), new MlnNavUri("10", "101"))).setup().get();
        assertTrue(expired.isFinishing());
        assertNull(expired.getFragmentManager().findFragmentByTag("openad"));

        // A long settle lets the app load and bring the section back. The section is then looked
        // up by class name, not taken from the finished instance.
        host.settle(30000);
        final Activity section = host.running(ViewCategoryActivity.class.getName());
        final MediatedBannerView banner = banner(section.getWindow().getDecorView());
        // A shown banner holding a single child is the sign that ads came back with the reopened
        // section.
        assertTrue(banner.isShown() && banner.getChildCount() == 1);
    }

    /**
     * Returns view itself if it is a banner; otherwise the first banner found among its children,
     * in order, or null when none exists. For views that are not groups, the loop condition ends
     * at once.
     */
    private static MediatedBannerView banner(final View view) {
        if (view instanceof MediatedBannerView) {
            return (MediatedBannerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final MediatedBannerView found = banner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
