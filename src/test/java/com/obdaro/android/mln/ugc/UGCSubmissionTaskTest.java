/*
 * Robolectric tests of the Send a Story form. Each test starts a StandInServer on a data folder,
 * opens subcategory 105 of category 10 from home, finds the visible UGCSubmissionFragment and
 * fills four of its text fields. attach answers the form's chooser intent with a FileProvider URI
 * and waits for the attached status. submit taps send, waits for the sent status and returns the
 * server's single recorded submission. The refusal test moves the app's folder on disk after the
 * form opens, and the last test runs UGCSubmissionTask directly and records which thread each
 * progress callback ran on.
 */
package com.obdaro.android.mln.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.google.common.base.Optional;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** The "Send a Story" form as a user fills it from the start: attach a photo or video, send, or be refused. */
@RunWith(RobolectricTestRunner.class)
public class UGCSubmissionTaskTest {
    private final AppHost host = new AppHost();
    private StandInServer server;
    private Activity activity;
    private View form;

    @After
    public void tearDown() {
        // Every test calls openForm first, and openForm assigns server before anything else.
        server.stop();
    }

    private void openForm(final Path data) throws Exception {
        server = StandInServer.start(data);
        // The home activity started here serves as the context for the subcategory intent, and
        // settle gives the form's screen time to appear.
        host.launch(MlnUriIntents.forSubcategory(AppHost.startHome(host), new MlnNavUri("10", "105")));
        host.settle(10000);
        activity = host.top();
        // If several visible UGCSubmissionFragments are found, the last one wins; if none is
        // visible, form stays null and the typing below cannot reach any field.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UGCSubmissionFragment && fragment.isVisible()) {
                form = fragment.getView();
            }
        }
        type(R.id.ugc_name, "Ann");
        type(R.id.ugc_email, "ann@example.com");
        type(R.id.ugc_title, "Flooded road");
        type(R.id.ugc_story, "Water on Main St");
    }

    private void type(final int id, final String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private String text(final int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Waits until the form's status starts with the given text. */
    private void awaitStatus(final String prefix) throws Exception {
        // Each round advances the paused main looper by 100 ms and sleeps 50 ms of real time, so
        // background work can post its result. After 30 seconds the loop gives up and the assert
        // reports the last status text.
        final long end = System.currentTimeMillis() + 30000;
        while (!text(R.id.ugc_status).startsWith(prefix) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(text(R.id.ugc_status), text(R.id.ugc_status).startsWith(prefix));
    }

    /** Picks a file of the app's shared folder as the chooser would answer, and waits for it to be attached. */
    private long attach(final String folder, final String name, final int button) throws Exception {
        // FileProvider keeps its parsed roots in the static field sCache, which outlives a single
        // Robolectric test, and setAccessible is needed because the field is not public.
        final java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear(); // its roots of an earlier test's sandbox dirs
        // getUriForFile only accepts files under a root the provider authority declares, so the
        // file is placed in the app's external files folder under the given subfolder.
        final File file = new File(activity.getExternalFilesDir(folder), name);
        // The file holds twelve fixed bytes, and only its length is compared later.
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4});
        final Uri uri = FileProvider.getUriForFile(activity, "com.maxmediava.id2924.fileprovider", file);
        form.findViewById(R.id.ugc_attach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The attach button opens a dialog, and the option whose text matches the given string is
        // tapped, for example R.string.ugc_pick_photo for images.
        AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(button));
        final ShadowActivity shadow = shadowOf(activity);
        final Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // Returning RESULT_OK with the FileProvider URI gives the form the answer the chooser
        // would give.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // ugc_attached formatted with an empty argument gives the status prefix that appears
        // whatever the attached file is called.
        awaitStatus(activity.getString(R.string.ugc_attached, ""));
        return file.length();
    }

    private StandInServer.UgcSubmission submit() throws Exception {
        form.findViewById(R.id.submit).performClick();
        awaitStatus(activity.getString(R.string.ugc_sent));
        // Exactly one submission must arrive, so both a double send and a lost one fail here.
        assertEquals(1, server.ugcSubmissions.size());
        return server.ugcSubmissions.get(0);
    }

    @Test
    public void storyWithImageArrivesWithFieldsAndFile() throws Exception {
        openForm(AppHost.copyOfData());
        final long size = attach("images", "story.png", R.string.ugc_pick_photo);
        final StandInServer.UgcSubmission got = submit();

        assertEquals("2924", got.fields.get("app_id"));
        assertEquals("1", got.fields.get("act"));
        assertFalse(got.fields.get("uid").isEmpty());
        assertEquals("Flooded road", got.fields.get("subject"));
        // The message joins name, phone, email and story with <br> separators, and the phone stays
        // empty because the form never fills it.
        assertEquals("<br>Name: Ann<br>Phone Number: <br>Email: ann@example.com<br>Description: Water on Main St",
                got.fields.get("message"));
        // The uploaded file is named submission plus the picked file's extension, not story.png,
        // and the video test shows the same rule with submission.mp4.
        assertEquals("submission.png", got.fileName);
        assertEquals("image/png", got.fileType);
        assertEquals(size, got.fileSize);
        // The emptied story field shows the form was reset after a successful send.
        assertEquals("", text(R.id.ugc_story));
    }

    @Test
    public void storyWithVideoArrivesWithItsFile() throws Exception {
        openForm(AppHost.copyOfData());
        final long size = attach("videos", "clip.mp4", R.string.ugc_pick_video);
        final StandInServer.UgcSubmission got = submit();

        assertEquals("submission.mp4", got.fileName);
        assertEquals("video/mp4", got.fileType);
        assertEquals(size, got.fileSize);
    }

    @Test
    public void refusedStoryShowsFailureAndKeepsTheForm() throws Exception {
        final Path data = AppHost.copyOfData();
        openForm(data);
        // The app's data folder is moved away only after the form has loaded, so loading succeeds
        // and only the send is refused.
        Files.move(data.resolve("apps/2924"), data.resolve("apps/gone"));
        form.findViewById(R.id.submit).performClick();
        awaitStatus(activity.getString(R.string.ugc_failed));

        assertTrue(server.ugcSubmissions.isEmpty());
        // After a failure the typed fields stay filled, whereas after a successful send the story
        // field is cleared.
        assertEquals("Ann", text(R.id.ugc_name));
        assertEquals("Water on Main St", text(R.id.ugc_story));
    }

    @Test
    public void uploadProgressReachesItsObserverOnTheMainThread() throws Exception {
        openForm(AppHost.copyOfData());
        final File file = new File(activity.getCacheDir(), "story.png");
        Files.write(file.toPath(), new byte[10000]);
        // A CopyOnWriteArrayList takes adds from whatever thread calls onProgress while the test
        // thread reads the list afterwards.
        final List<Thread> progressThreads = new CopyOnWriteArrayList<>();
        // The one-element array lets the anonymous observer set a flag that the enclosing method
        // reads.
        final boolean[] completed = new boolean[1];
        // The upload goes to the app's UGC_URL setting, and the 10,000 zero bytes give the task a
        // body whose progress it can report.
        new UGCSubmissionTask(activity, MobileLocalNews.getSettingRetriever().getSettingForKey("UGC_URL").get(),
                new UGCSubmission("Flooded road", "ann@example.com", "Water", "Ann",
                        new UGCAttachmentInfo(file.getPath(), UGCAttachmentInfo.Type.PHOTO, file.length(), Optional.of("image/png"))),
                new UGCSubmissionTask.UGCSubmissionObserver() {
                    public void onStarted() { }
                    public void onProgress(final long bytesCopied, final long total) { progressThreads.add(Thread.currentThread()); }
                    public void onCompleted() { completed[0] = true; }
                    public void onFailed() { }
                }).execute();
        // Up to 300 rounds of 100 ms looper time and a 50 ms sleep, about 15 seconds of real time,
        // wait for onCompleted.
        for (int i = 0; i < 300 && !completed[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(completed[0]);
        assertFalse(progressThreads.isEmpty());
        // Every onProgress call must have run on the main looper's thread.
        for (Thread thread : progressThreads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }
}
