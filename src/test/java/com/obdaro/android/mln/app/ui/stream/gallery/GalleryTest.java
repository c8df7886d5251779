/*
 * Robolectric tests that start a StandInServer over a data directory, start the home screen
 * through AppHost, open a section or gallery intent and let the app settle before inspecting the
 * top activity. The start helper and tearDown share the host and server fields, and tearDown stops
 * the server only if a test got far enough to start one. Two tests reach the gallery by clicking
 * the first row of section 10/103. The third writes an empty gallery feed into a copied data
 * directory and opens the gallery directly.
 */
package com.obdaro.android.mln.app.ui.stream.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.StandInServer;

/** Photo galleries and the full-screen image viewer, from a section's gallery teaser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class GalleryTest {
    /**
     * Every helper goes through this host, so top() reflects the last screen it launched or
     * settled into.
     */
    private final AppHost host = new AppHost();
    /**
     * Stays null until start() runs, which is why tearDown checks it before stopping.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The server starts first so the app's first loads are served from data. Home starts before
     * the intent so the target opens over it. After settling, whichever activity is on top is
     * returned.
     */
    private Activity start(final Path data, final Intent intent) throws Exception {
        server = StandInServer.start(data);
        AppHost.startHome(host);
        host.launch(intent);
        host.settle(20000);
        return host.top();
    }

    /**
     * Opens section 10/103 from a fresh copy of the data, clicks the first child of its list (the
     * gallery teaser) and settles again. The cast fails the test if the click opened anything but
     * a GalleryActivity.
     */
    private GalleryActivity openGallery() throws Exception {
        final Activity section = start(AppHost.copyOfData(),
                MlnUriIntents.forSubcategory(RuntimeEnvironment.getApplication(), new MlnNavUri("10", "103")));
        ((RecyclerView) section.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle(20000);
        return (GalleryActivity) host.top();
    }

    @Test
    public void teaserOpensGalleryWithImagesInOrder() throws Exception {
        final GalleryActivity gallery = openGallery();
        final List<String> texts = AppHost.visibleTexts(gallery);
        assertTrue(texts.toString(), texts.contains("Photos: Spring festival"));
        // Each caption must come after the one before it. Starting from -1, a missing caption
        // gives indexOf -1 and fails the first check, and captions out of order fail the
        // greater-than check.
        int last = -1;
        for (int i = 1; i <= 5; i++) {
            final int at = texts.indexOf("Festival photo " + i);
            assertTrue(texts.toString(), at > last);
            last = at;
        }
        final RecyclerView cells = (RecyclerView) gallery.findViewById(R.id.recycler);
        // A non-null drawable on the second cell's image shows the image reached the view, not
        // just its caption.
        assertNotNull(((ImageView) cells.getChildAt(1).findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void imageOpensViewerWithCaptionAndSharesLink() throws Exception {
        final GalleryActivity gallery = openGallery();
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(2).findViewById(R.id.image).performClick();
        host.settle(10000);
        final Activity viewer = host.top();
        assertTrue(viewer instanceof ImageViewerActivity);
        assertTrue(AppHost.visibleTexts(viewer).contains("Festival photo 2"));

        viewer.findViewById(R.id.share).performClick();
        // Share starts a chooser, and the send intent rides inside it as EXTRA_INTENT, so the link
        // text is read from there.
        final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.station.example/story/g1"));
    }

    @Test
    public void galleryWithoutContentShowsEmptyState() throws Exception {
        final Path data = AppHost.copyOfData();
        // Overwrites the gallery feed in the copy only, leaving the shipped stubs untouched for
        // other tests.
        Files.write(data.resolve("apps/2924/feeds/galleries.json"), "{\"items\": []}".getBytes(StandardCharsets.UTF_8));
        // Opens gallery g1 by its URI, so the activity exists even though its feed has no items.
        // It must stay a GalleryActivity and show the content error text.
        final Activity gallery = start(data,
                MlnUriIntents.forGallery(RuntimeEnvironment.getApplication(), new MlnNavUri("10", "103", "g1")));
        assertEquals(GalleryActivity.class, gallery.getClass());
        assertTrue(AppHost.visibleTexts(gallery).contains(gallery.getString(R.string.error_content_text)));
    }
}
