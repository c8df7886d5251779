package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * The Android host of the app under Robolectric: starts the activities the app asks for, runs the
 * main looper until the screen settles, and shows the top screen (its texts and a PNG of its window).
 * Run: mvn -B test -Dtest=AppHost [-Dintent=<activity class>]; the normal test run excludes it (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    public static final String ROUTER = "com.obdaro.android.mln.app.activity.RouterActivity";
    public static final String HOME = "com.obdaro.android.mln.app.activity.HomeScreenActivity";

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        final StandInServer server = StandInServer.start(Paths.get("stubs/data"));
        try {
            final String name = System.getProperty("intent", "");
            launch(name.isEmpty() ? launcherIntent() : new Intent().setClassName(RuntimeEnvironment.getApplication(), name));
            settle(20000);
            final Activity top = top();
            System.out.println("Top activity: " + (top == null ? "none" : top.getClass().getName()));
            if (top != null) {
                for (String text : visibleTexts(top)) {
                    System.out.println("  " + text);
                }
                System.out.println("Screenshot: " + savePng(top, new File("target/app-screen.png")));
            }
            final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                for (String text : visibleTexts(dialog.getWindow().getDecorView())) {
                    System.out.println("  " + text);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** A copy of the stand-in's data that a test may change. */
    public static Path copyOfData() throws IOException {
        final Path source = Paths.get("stubs/data");
        final Path copy = Files.createTempDirectory("standin");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        return copy;
    }

    public static Intent launcherIntent() {
        final Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, ROUTER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the activity of the intent, as the system does. */
    public void launch(final Intent intent) throws ClassNotFoundException {
        final Application app = RuntimeEnvironment.getApplication();
        // the system's package manager answers the manifest's icon, Robolectric's a default one
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getApplicationInfo().loadIcon(app.getPackageManager()));
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        started.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Runs the main looper and starts the activities the app asks for, until nothing new happens for a second of real time. */
    public void settle(final long maxMs) throws Exception {
        final long end = System.currentTimeMillis() + maxMs;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric hands the started intents back newest first: a stack the app starts at once is launched oldest first
            final List<Intent> batch = new ArrayList<>();
            for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                batch.add(0, next);
            }
            if (!batch.isEmpty()) {
                for (Intent next : batch) {
                    if (next.getComponent() != null) {
                        launch(next);
                    }
                }
                quietSince = System.currentTimeMillis();
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Sends the launcher intent and settles until the home screen runs (loading may outlast a quiet second). */
    public static Activity startHome(final AppHost host) throws Exception {
        host.launch(launcherIntent());
        return host.awaitHome();
    }

    /** Settles until a home screen runs. */
    public Activity awaitHome() throws Exception {
        final long end = System.currentTimeMillis() + 60000;
        while (running(HOME) == null && System.currentTimeMillis() < end) {
            settle(20000);
        }
        return running(HOME);
    }

    /** The newest activity that is not finishing. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            final Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    public List<Activity> running() {
        final List<Activity> result = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isFinishing()) {
                result.add(controller.get());
            }
        }
        return result;
    }

    /** The running activity of the given class, or null. */
    public Activity running(final String type) {
        for (Activity activity : running()) {
            if (activity.getClass().getName().equals(type)) {
                return activity;
            }
        }
        return null;
    }

    public static List<String> visibleTexts(final Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    public static List<String> visibleTexts(final View root) {
        final List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static void collect(final View view, final List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Play services present on the device (Robolectric's has none): @Config(shadows = AppHost.PlayServices.class). */
    @org.robolectric.annotation.Implements(com.google.android.gms.common.GoogleApiAvailability.class)
    public static class PlayServices {
        @org.robolectric.annotation.Implementation
        protected int isGooglePlayServicesAvailable(final android.content.Context context) {
            return 0;
        }
    }

    /** Replaces a text of a data file (of a copy of stubs/data); the text must be there. */
    public static void edit(final Path file, final String from, final String to) throws IOException {
        final String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        org.junit.Assert.assertTrue(from, text.contains(from));
        Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Taps the visible text as a user does: the click goes to the nearest view with a click listener. */
    public static void tapText(final View root, final String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Touches the middle of the view as a finger does: the touch goes to whatever the window shows there. */
    public static void touch(final View view) {
        final int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(final View view, final String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static File savePng(final Activity activity, final File file) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
