/*
 * Robolectric tests of the home screen's alert card, live tile and bell. Each test starts the
 * StandInServer over either the shipped stub data or an edited copy, starts home through AppHost
 * and inspects its visible texts or toolbar. The live-tile cases change the tile's timing in
 * alerts.json before the server is started on that copy. The bell test reads the bell icon's count
 * by reflection, then selects the item and checks the screen it opens. AppHost's PlayServices
 * shadow is installed for every test.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.common.base.Optional;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AdExpirableActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import standin.StandInServer;

/** The home screen's alert card, live tile and alert bell, from the start. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AppHost.PlayServices.class)
public class AlertCardsTest {
    private static final String ALERT = "Breaking: Water main break downtown";
    private static final String TILE = "Watch the 6 PM news live";
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        // Every test here goes through start(), which assigns server before anything else.
        server.stop();
    }

    private Activity start(final Path data) throws Exception {
        server = StandInServer.start(data);
        return AppHost.startHome(host);
    }

    /**
     * Copies the stub data and replaces from with to in alerts.json, so each test can change the
     * tile's timing without touching the shared stubs.
     */
    private static Path dataWithTile(final String from, final String to) throws Exception {
        final Path data = AppHost.copyOfData();
        AppHost.edit(data.resolve("apps/2924/alerts.json"), from, to);
        return data;
    }

    /**
     * Used after an action that should open a new screen. It fails, with the top class name as the
     * message, if home or onboarding is still on top.
     */
    private void assertOpenedOverHome() {
        final String top = host.top().getClass().getName();
        assertFalse(top, top.equals(AppHost.HOME) || top.endsWith("OnboardingActivity"));
    }

    @Test
    public void contentAlertIsTheFirstCardAndOpensItsArticle() throws Exception {
        final Activity home = start(Paths.get("stubs/data"));
        final List<String> texts = AppHost.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains(ALERT));
        // The alert must come before the first story's headline in reading order, which is how
        // "first card" is checked.
        assertTrue(texts.indexOf(ALERT) < texts.indexOf("City council approves new park"));
        AppHost.tapText(home.getWindow().getDecorView(), ALERT);
        host.settle(10000);
        assertTrue(host.top().getClass().getSimpleName(), host.top().getClass().getSimpleName().equals("ViewArticleStreamSetActivity"));
        // The target is read under the extra's literal key name. It must end with the category,
        // subcategory and guid path of the alert's article.
        final String target = String.valueOf(host.top().getIntent().getSerializableExtra("ViewArticleStreamSetActivity.EXTRA_TARGET_URI"));
        assertTrue(target, target.endsWith("category/50/subcategory/501/article/b1"));
    }

    @Test
    public void liveTileAppearsWhenItsStartComes() throws Exception {
        // Adds startIn 4 beside the two-hour length, so the tile is not yet live when home first
        // loads.
        final Activity home = start(dataWithTile("\"hours\": 2", "\"hours\": 2, \"startIn\": 4"));
        // A real wall-clock wait, unlike settle, so a start time measured by the clock can pass
        // before the app's pending work runs.
        Thread.sleep(5000);
        host.settle(5000);
        assertTrue(AppHost.visibleTexts(home).toString(), AppHost.visibleTexts(home).contains(TILE));
    }

    @Test
    public void liveTilePastItsEndIsNotShown() throws Exception {
        // An hours value of 0 leaves the tile no running time, so it must be absent from the first
        // render.
        final Activity home = start(dataWithTile("\"hours\": 2", "\"hours\": 0"));
        assertFalse(AppHost.visibleTexts(home).contains(TILE));
    }

    @Test
    public void bellCountsAlertsAndOpensThem() throws Exception {
        final Activity home = start(Paths.get("stubs/data"));
        final MenuItem bell = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_notification_id);
        // The icon keeps its count in a private field named text, holding a Guava Optional. It is
        // read by reflection and compared with Optional.of("1") for the one alert in the stub
        // data.
        final Field text = bell.getIcon().getClass().getDeclaredField("text");
        text.setAccessible(true);
        assertEquals(Optional.of("1"), text.get(bell.getIcon()));
        // Selects the bell as the options panel would, instead of clicking a view.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, bell);
        host.settle(10000);
        assertOpenedOverHome();
        // The bell's screen is an AdExpirableActivity for Alerts, subcategory 501, the same
        // subcategory as the alert card's article.
        assertEquals("Alerts", ((AdExpirableActivity) host.top()).getCategoryName());
        assertEquals("501", ((AdExpirableActivity) host.top()).getSubcategoryId());
    }
}
