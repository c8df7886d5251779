/*
 * Robolectric tests of the tester build, where launching the app lands on TesterLoginActivity.
 * logIn starts the server, launches, fills the username and password and taps Log in; choose types
 * into the app picker, confirms with IME done and waits for home; homeMenu logs in on the stubs
 * data, picks the app starting "KSTN N", selects a menu item and waits for home again. Tests cover
 * a second app made by copying app 2924 as 3105, inverted tint, the set-app-id picker's place and
 * opacity, the hidden-content toggle and a wrong password.
 */
package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import standin.StandInServer;

/** The tester build (-Dtest.mode=true): the start opens the tester login, which lists the stand-in's apps. */
@RunWith(RobolectricTestRunner.class)
public class TesterLoginTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Assigns server, so each test calls it once and tearDown can stop that server.
     */
    private Activity logIn(final Path data, final String user, final String password) throws Exception {
        server = StandInServer.start(data);
        host.launch(AppHost.launcherIntent());
        host.settle(20000);
        final Activity login = host.top();
        // The tester build must open the login screen, not home, on launch.
        assertEquals(TesterLoginActivity.class, login.getClass());
        ((TextView) login.findViewById(R.id.enter_username)).setText(user);
        ((TextView) login.findViewById(R.id.enter_password)).setText(password);
        AppHost.tapText(login.getWindow().getDecorView(), "Log in");
        host.settle(10000);
        return login;
    }

    @Test
    public void choosingAnAppReloadsTheAppWithItsId() throws Exception {
        final Path data = AppHost.copyOfData();
        final Path source = data.resolve("apps/2924");
        // Files.walk lists a directory before its contents, so each target directory exists before
        // its files are written; the root maps to apps/3105 itself.
        try (Stream<Path> files = Files.walk(source)) {
            // The cast lets the Stream serve a for-each loop; try-with-resources closes the walk.
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path copy = data.resolve("apps/3105").resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    // Every file has 2924 replaced by 3105 and one headline changed, so the copy's
                    // front page can be told apart.
                    Files.write(copy, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                            .replace("2924", "3105").replace("City council approves new park", "Weather team adds radar")
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        final Activity login = logIn(data, "qa-tester", "setup-42");
        final AutoCompleteTextView apps = login.findViewById(R.id.enter_app_name);
        // Two apps, the original and the copy, with the copy's name at index 1.
        assertEquals(2, apps.getAdapter().getCount());
        assertEquals("KSTN Weather", apps.getAdapter().getItem(1).toString());
        // The prefix "KSTN W" picks the copy, whose front page must show the changed headline.
        assertTrue(AppHost.visibleTexts(choose(login, "KSTN W")).contains("Weather team adds radar"));
        // Choosing the app saves its id, here the copy's 3105.
        assertEquals("3105", MobileLocalNews.getInstance(login).getSavedAppId().orNull());
    }

    private Activity choose(final Activity login, final String app) throws Exception {
        final AutoCompleteTextView apps = login.findViewById(R.id.enter_app_name);
        apps.setText(app);
        host.settle(3000);
        // The IME done action confirms the typed app name.
        apps.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return host.awaitHome();
    }

    private Activity homeMenu(final int item) throws Exception {
        final Activity home = choose(logIn(Paths.get("stubs/data"), "qa-tester", "setup-42"), "KSTN N");
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(item));
        // Waits again because the selected item leads back to a home activity, which is returned.
        return host.awaitHome();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void invertTintRepaintsTheHomeScreen() throws Exception {
        final Activity home = homeMenu(R.id.invert_tint_color);
        assertTrue(MobileLocalNews.getAppThemeTinter().isInverted());
        final Drawable bell = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_notification_id).getIcon();
        // Draws the bell at its intrinsic size and samples the center pixel, e.g. column 24 for a
        // width of 48.
        final Bitmap drawn = Bitmap.createBitmap(bell.getIntrinsicWidth(), bell.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        bell.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        bell.draw(new Canvas(drawn));
        assertEquals("bell white on the inverted bar", Color.WHITE, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
    }

    @Test
    public void setAppIdShowsAnOpaquePickerBelowTheBar() throws Exception {
        final Activity home = homeMenu(R.id.set_app_id);
        host.settle(3000);
        final View field = home.findViewById(R.id.enter_app_name);
        // The bar is taken as the parent of toolbar_frame.
        final View bar = (View) home.findViewById(R.id.toolbar_frame).getParent();
        final int[] fieldAt = new int[2];
        final int[] barAt = new int[2];
        field.getLocationInWindow(fieldAt);
        bar.getLocationInWindow(barAt);
        // Window coordinates: with the bar at y=0 and 56 high, the field's top must be at y 56 or
        // lower.
        assertTrue("field clear of the bar", fieldAt[1] >= barAt[1] + bar.getHeight());
        // An opaque parent means the front page behind the picker is hidden.
        assertTrue("front page hidden", ((View) field.getParent()).isOpaque());
    }

    @Test
    @Config(qualifiers = "w360dp-h3000dp")
    public void showHiddenContentShowsTheNonLiveCategoryUntilTurnedOff() throws Exception {
        assertTrue(AppHost.visibleTexts(homeMenu(R.id.toggle_hidden_content)).contains("Archive"));
        // Selecting the same item again on the running home turns hidden content back off.
        host.running(AppHost.HOME).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.toggle_hidden_content));
        final List<String> texts = AppHost.visibleTexts(host.awaitHome());
        assertTrue(texts.toString(), texts.contains("Listen") && !texts.contains("Archive"));
    }

    @Test
    public void wrongLoginShowsTheError() throws Exception {
        final Activity login = logIn(Paths.get("stubs/data"), "qa-tester", "wrong");
        // A wrong password must show the no_results_status string on the login screen.
        assertTrue(AppHost.visibleTexts(login).contains(login.getString(R.string.no_results_status)));
    }
}
