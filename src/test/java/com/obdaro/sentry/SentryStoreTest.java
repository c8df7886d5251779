/*
 * Tests that an exception logged through Sentry.logException is kept in the sentry folder while
 * sentry.json holds only {}. The exception is then sent on a later app start once the file is
 * restored. The app runs through AppHost on an edited copy of the data, and sends are found by
 * polling the server's received list.
 */
package com.obdaro.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.sentry.data.SentryEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/** An exception logged in the running app is stored, and sent to the stand-in's Sentry store at the next start. */
@RunWith(RobolectricTestRunner.class)
public class SentryStoreTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        Sentry.clear();
        server.stop();
    }

    /**
     * Polls 50 times at 100 ms, about five seconds, for an entry starting with "sentry 42 ", and
     * returns null if none arrives.
     */
    private String sentToStore() throws Exception {
        for (int i = 0; i < 50; i++) {
            for (String received : server.received) {
                if (received.startsWith("sentry 42 ")) {
                    return received;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private void reload(final Activity home) throws Exception {
        // Each reload is a new start through AppLoadingActivity, which is when the test expects
        // stored events to be sent.
        host.launch(AppLoadingActivity.newIntent(home, home.getIntent()));
        host.settle(20000);
    }

    @Test
    public void loggedExceptionWaitsWhileStoreRefusesThenArrivesWithStackTrace() throws Exception {
        final Path data = AppHost.copyOfData();
        final Path projects = data.resolve("sentry.json");
        final byte[] saved = Files.readAllBytes(projects);
        Files.write(projects, "{}".getBytes(StandardCharsets.UTF_8));
        server = StandInServer.start(data);
        final Activity home = AppHost.startHome(host);
        final File store = new File(home.getFilesDir(), "sentry");

        Sentry.logException(new IllegalStateException("boom"), SentryEvent.Level.ERROR, "while reading");
        reload(home);
        // Nothing arrives while {} is in place, and the one event stays behind as one file.
        assertEquals(null, sentToStore());
        assertEquals(1, store.listFiles().length);

        Files.write(projects, saved);
        reload(home);
        final String sent = sentToStore();
        assertTrue(sent, sent.contains("IllegalStateException") && sent.contains("loggedExceptionWaitsWhileStoreRefuses"));
        // Index 3 is the fourth space-separated token, and it must begin with this test's quoted
        // frame.
        assertTrue(sent, sent.split(" ")[3].startsWith("\"com.obdaro.sentry.SentryStoreTest.loggedExceptionWaits"));
        // Deletion may come after the send, so the folder is polled for up to five seconds before
        // it must be empty.
        for (int i = 0; i < 50 && store.listFiles().length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, store.listFiles().length);
    }
}
