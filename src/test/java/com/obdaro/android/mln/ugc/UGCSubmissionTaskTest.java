package com.obdaro.android.mln.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.base.Optional;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.application.MobileLocalNews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import standin.StandInServer;

/** A story sent from the started app reaches the UGC host of the stand-in, or fails when refused. */
@RunWith(RobolectricTestRunner.class)
public class UGCSubmissionTaskTest {
    private StandInServer server;
    private String result;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private Path startApp() throws Exception {
        final Path data = AppHost.copyOfData();
        server = StandInServer.start(data);
        AppHost.startHome(new AppHost());
        return data;
    }

    private void send(final UGCSubmission submission) throws Exception {
        final String url = MobileLocalNews.getSettingRetriever().getSettingForKey("UGC_URL").get();
        new UGCSubmissionTask(RuntimeEnvironment.getApplication(), url, submission,
                new UGCSubmissionTask.UGCSubmissionObserver() {
                    @Override public void onStarted() { }
                    @Override public void onProgress(final long bytesCopied, final long total) { }
                    @Override public void onCompleted() { result = "completed"; }
                    @Override public void onFailed() { result = "failed"; }
                }).execute();
        final long end = System.currentTimeMillis() + 30000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static File image() throws IOException {
        final File file = File.createTempFile("story", ".png");
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4});
        return file;
    }

    @Test
    public void storyWithImageArrivesWithFieldsAndFile() throws Exception {
        startApp();
        final File file = image();
        send(new UGCSubmission("Flooded road", "ann@example.com", "Water on Main St", "Ann",
                new UGCAttachmentInfo(file.getPath(), UGCAttachmentInfo.Type.PHOTO, file.length(), Optional.of("image/png"))));

        assertEquals("completed", result);
        assertEquals(1, server.ugcSubmissions.size());
        final StandInServer.UgcSubmission got = server.ugcSubmissions.get(0);
        assertEquals("2924", got.fields.get("app_id"));
        assertEquals("1", got.fields.get("act"));
        assertFalse(got.fields.get("uid").isEmpty());
        assertEquals("Flooded road", got.fields.get("subject"));
        assertEquals("<br>Name: Ann<br>Phone Number: <br>Email: ann@example.com<br>Description: Water on Main St",
                got.fields.get("message"));
        assertEquals("submission.png", got.fileName);
        assertEquals("image/png", got.fileType);
        assertEquals(file.length(), got.fileSize);
    }

    @Test
    public void refusedStoryFails() throws Exception {
        final Path data = startApp();
        Files.move(data.resolve("apps/2924"), data.resolve("apps/gone"));
        send(new UGCSubmission("Title", "ann@example.com", "Story", "Ann", null));

        assertEquals("failed", result);
        assertTrue(server.ugcSubmissions.isEmpty());
    }
}
