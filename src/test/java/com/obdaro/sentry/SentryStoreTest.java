package com.obdaro.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdaro.sentry.data.SentryEvent;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SentryStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        Sentry.clear();
    }

    @Test
    public void loggedExceptionIsStoredWithItsStackTrace() throws Exception {
        File store = new File(folder.getRoot(), "sentry");
        Sentry.init(Sentry.Config.createStoreOnly(store));

        Sentry.logException(new IllegalStateException("boom"), SentryEvent.Level.ERROR, "while testing");

        File[] files = store.listFiles();
        assertEquals(1, files.length);
        BufferedSource source = Okio.buffer(new GzipSource(Okio.source(files[0])));
        JsonObject json = new JsonParser().parse(source.readString(Charsets.UTF_8)).getAsJsonObject();
        source.close();
        assertEquals(files[0].getName(), json.get("event_id").getAsString());
        assertTrue(json.get("message").getAsString().contains("while testing"));
        String exception = json.get("exception").toString();
        assertTrue(exception, exception.contains("IllegalStateException"));
        assertTrue(exception, exception.contains("loggedExceptionIsStoredWithItsStackTrace"));
    }
}
