/*
 * Runs the app's start through AppHost against a StandInServer. The tests cover four paths: a cold
 * start that reaches the home screen, a missing settings file that shows an error dialog which
 * retry clears, and a newer version that prompts an update which can be ignored or accepted. The
 * fourth is a router quit intent that finishes the router without starting anything. Tests that
 * change data work on a temporary copy of stubs/data. tearDown stops the server only if the test
 * started one.
 */
package com.obdaro.android.mln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;


import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The start of the app, through the launcher as the host runs it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh AppHost with an empty
     * list of started activities.
     */
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        // routerQuitFinishesWithoutLaunching starts no server, so server may be null here.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Collects texts only under android.R.id.content, not the whole decor view that
     * AppHost.visibleTexts walks.
     */
    private static List<String> texts(final Activity activity) {
        final List<String> texts = new ArrayList<>();
        AppHost.collect(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    @Test
    @Config(qualifiers = "w360dp-h3000dp")
    public void coldStartShowsHomeWithCategoriesAndFeatured() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        host.launch(AppHost.launcherIntent());
        host.settle(20000);

        final Activity home = host.running(AppHost.HOME);
        assertNotNull("home screen running", home);
        assertNull("no update prompt for an equal version", ShadowAlertDialog.getLatestAlertDialog());
        final List<String> texts = texts(home);
        assertTrue(texts.toString(), texts.contains("Top Stories"));
        assertTrue(texts.toString(), texts.contains("City council approves new park"));
        assertTrue(texts.toString(), texts.contains("Listen") && !texts.contains("Archive"));
    }

    @Test
    public void refusedSettingsShowErrorAndRetryRecovers() throws Exception {
        // The test works on a copy so that deleting settings.json leaves stubs/data untouched. The
        // saved bytes are written back before the retry.
        final Path data = AppHost.copyOfData();
        final Path settings = data.resolve("apps/2924/settings.json");
        final byte[] saved = Files.readAllBytes(settings);
        Files.delete(settings);
        server = StandInServer.start(data);
        host.launch(AppHost.launcherIntent());
        host.settle(20000);

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNull(host.running(AppHost.HOME));
        // A long click on the debug frame brings up the debug text. The check then requires that
        // text to be shown and opaque.
        dialog.findViewById(R.id.debug_frame).performLongClick();
        final View debug = dialog.findViewById(R.id.debug_text_scroller);
        assertTrue("debug text shown on its own, over the title", debug.isShown() && debug.isOpaque());

        // Restoring the file before tapping retry lets the retried load succeed, so the dialog
        // closes and the home screen starts.
        Files.write(settings, saved);
        dialog.findViewById(R.id.retry_button).performClick();
        host.settle(20000);
        assertFalse(dialog.isShowing());
        assertNotNull(host.running(AppHost.HOME));
    }

    @Test
    public void newerVersionPromptsUpdateAndIgnoreGoesOn() throws Exception {
        final Path data = AppHost.copyOfData();
        // Rewrites update.json to report a newer latest_version, so the start stops at the update
        // prompt instead of reaching home.
        Files.write(data.resolve("apps/2924/update.json"),
                "[{\"market_id\": \"1\", \"latest_version\": \"v4.28.0.0\", \"market_url\": \"https://play.google.com/store/apps/details?id=YOUR_APP_ID\"}]"
                        .getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(data);
        host.launch(AppHost.launcherIntent());
        host.settle(20000);

        final AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("update prompt", prompt);
        assertTrue(prompt.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_avaialble),
                shadowOf(prompt).getTitle().toString());
        assertNull(host.running(AppHost.HOME));
        // The negative button ignores the update. After settling, exactly one home screen runs and
        // the app open count has reached 1.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(20000);
        assertEquals(1, host.running().stream().filter(a -> a.getClass().getName().equals(AppHost.HOME)).count());
        assertEquals(1, MobileLocalNews.getSharedPreferences(host.top()).getInt("Persistence.APP_OPEN_COUNT", 0));

        // Starts the loading screen again, this time accepting the prompt with the positive
        // button.
        host.launch(AppLoadingActivity.newIntent(host.top()));
        final Activity loading = host.top();
        host.settle(20000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The started intent is read here directly rather than through settle, which would take it
        // from the queue and try to launch it. Accepting the update must start an ACTION_VIEW
        // intent and finish the loading screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void routerQuitFinishesWithoutLaunching() throws Exception {
        final Class<? extends Activity> type = Class.forName(AppHost.ROUTER).asSubclass(Activity.class);
        // The router class is known only by its name, so newQuitIntent is called through
        // reflection.
        final Intent quit = (Intent) type.getMethod("newQuitIntent", Context.class).invoke(null, RuntimeEnvironment.getApplication());
        // The router is built outside the host, so the host does not track it. setup alone must
        // finish it, with no activity started.
        final Activity router = Robolectric.buildActivity(type, quit).setup().get();
        assertTrue(router.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
