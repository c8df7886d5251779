/*
 * Opens the radar subcategory from the home screen and checks its controls, its layer and map-type
 * choices, and the conditions widget for a chosen point. Each test starts a StandInServer on its
 * own data directory through openRadar. reopenRadar relaunches the same subcategory from a given
 * activity; tests use it after finishing the radar to show that a choice was saved. Either radar
 * fragment type is accepted, so the same helpers drive the default provider and the Baron one,
 * which is selected by editing the app's settings.
 */
package com.obdaro.android.mln.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.activity.WeatherFragmentActivity;
import com.obdaro.android.mln.app.activity.WeatherScreenTest;
import com.obdaro.android.mln.app.radar.barons.mvp.BaronsRadarFragment;
import com.obdaro.android.mln.app.radar.settings.MapSettingsPreferenceFragment;
import com.obdaro.android.mln.app.radar.settings.MapType;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import standin.StandInServer;

/** The radar subcategory as the app opens it (the Google map never loads under Robolectric: no getMapAsync callback). */
@RunWith(RobolectricTestRunner.class)
public class RadarScreenTest {
    private final AppHost host = new AppHost();
    private StandInServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The server must start before the home activity, which loads from it; tearDown then stops the
     * server through this field.
     */
    private Fragment openRadar(final Path data) throws Exception {
        server = StandInServer.start(data);
        final Activity home = AppHost.startHome(host);
        return reopenRadar(home);
    }

    private Fragment reopenRadar(final Activity from) throws Exception {
        // The subcategory intent opens a new activity whose fragment manager is searched after
        // settling. Only a visible fragment of either radar type counts, and finding none fails
        // the test.
        host.launch(MlnUriIntents.forSubcategory(from, new MlnNavUri("20", "202")));
        host.settle(10000);
        for (Fragment fragment : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && (fragment instanceof WeatherRadarFragment || fragment instanceof BaronsRadarFragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no radar page");
    }

    /**
     * Returns the play button's visibility as a View constant such as VISIBLE or GONE.
     */
    private static int actionButton(final Fragment radar) {
        return radar.getView().findViewById(R.id.action_button).getVisibility();
    }

    @Test
    public void radarPageShowsTheRadarLayerWithItsPlayButton() throws Exception {
        final Fragment radar = openRadar(Paths.get("stubs/data"));
        assertEquals(View.VISIBLE, actionButton(radar));
        assertEquals(View.VISIBLE, radar.getView().findViewById(R.id.layer_button).getVisibility());
        final Rect play = new Rect(), banner = new Rect();
        radar.getView().findViewById(R.id.action_button).getGlobalVisibleRect(play);
        WeatherScreenTest.find(radar.getActivity().getWindow().getDecorView(), MediatedBannerView.class).getGlobalVisibleRect(banner);
        // Global rectangles let positions be compared across the fragment and the banner, which
        // sit in different parents; the play button's bottom must not pass the banner's top.
        assertTrue(play + " under the banner " + banner, play.bottom <= banner.top);
    }

    @Test
    public void playBeforeTheMapHasLoadedKeepsThePlayButton() throws Exception {
        final Fragment radar = openRadar(Paths.get("stubs/data"));
        final View play = radar.getView().findViewById(R.id.action_button);
        // With no map loaded, the click must leave the button visible and still clickable rather
        // than hiding it.
        play.performClick();
        host.settle(3000);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertTrue(play.hasOnClickListeners());
    }

    @Test
    public void chosenLayerIsShownAndKeptForTheNextVisit() throws Exception {
        final Fragment radar = openRadar(Paths.get("stubs/data"));
        radar.getView().findViewById(R.id.layer_button).performClick();
        host.settle(3000);
        final Dialog picker = ShadowDialog.getLatestDialog();
        final List<String> layers = AppHost.visibleTexts(picker.getWindow().getDecorView());
        assertTrue(layers.toString(), layers.contains("Radar") && layers.contains("Clouds"));
        // Choosing Feels Like must close the picker and hide the play button. After finishing the
        // radar and reopening it from the home activity, which is still running, the button stays
        // hidden, which shows the layer was saved.
        AppHost.tapText(picker.getWindow().getDecorView(), "Feels Like");
        host.settle(3000);
        assertTrue(!picker.isShowing());
        assertEquals(View.GONE, actionButton(radar));

        radar.getActivity().finish();
        assertEquals(View.GONE, actionButton(reopenRadar(host.running(AppHost.HOME))));
    }

    private MapSettingsPreferenceFragment openMapSettings(final Fragment radar) throws Exception {
        radar.onOptionsItemSelected(new RoboMenuItem(R.id.weather_radar_settings));
        host.settle(3000);
        // The settings open as a dialog fragment under the radar's child manager with this tag,
        // and the preference fragment sits in that dialog's container.
        final Fragment dialog = radar.getChildFragmentManager().findFragmentByTag("TAG_MAP_SETTINGS_PICKER");
        return (MapSettingsPreferenceFragment) dialog.getChildFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void chosenMapTypeIsKeptForTheNextVisit() throws Exception {
        final Fragment radar = openRadar(Paths.get("stubs/data"));
        assertEquals(MapType.STANDARD, openMapSettings(radar).getMapType());
        // The label is tapped in the latest dialog, and the reopened radar's settings must then
        // report SATELLITE.
        AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Satellite map");
        host.settle(3000);
        radar.getActivity().finish();
        assertEquals(MapType.SATELLITE, openMapSettings(reopenRadar(host.running(AppHost.HOME))).getMapType());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text's real line height
    public void conditionsForTheChosenPointOpenTheWeatherScreen() throws Exception {
        final Fragment radar = openRadar(Paths.get("stubs/data"));
        radar.getView().findViewById(R.id.select_location_icon).performClick();
        // The radar's activity is paused by hand here and resumed below, bracketing the trip to
        // the selection screen as the system would.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(radar.getActivity());
        host.settle(5000);
        final Activity selection = host.top();
        assertTrue(selection instanceof ChannelSelectionActivity);
        final android.widget.TextView field = WeatherScreenTest.search(selection, "St. Joseph");
        host.settle(5000);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        host.settle(5000);
        selection.finish();
        // The result reaches the radar through its shadow: the intent the radar started for a
        // result is taken and answered with RESULT_LOCATION_SELECTED and no data, before the
        // resume that shows the new point.
        final ShadowActivity radarHost = shadowOf(radar.getActivity());
        final Intent request = radarHost.getNextStartedActivityForResult().intent;
        radarHost.receiveResult(request, ChannelSelectionActivity.RESULT_LOCATION_SELECTED, null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(radar.getActivity());
        host.settle(5000);

        final View conditions = radar.getView().findViewById(R.id.conditions_widget);
        final List<String> texts = AppHost.visibleTexts(conditions);
        assertTrue(texts.toString(), texts.contains("St. Joseph, MO") && texts.contains("72°"));
        final View icon = conditions.findViewById(R.id.condition_icon);
        // The condition icon must end inside the widget's height rather than be cut off below it.
        assertTrue(icon.getBottom() + " cut at " + conditions.getHeight(), icon.getBottom() <= conditions.getHeight());
        conditions.performClick();
        host.settle(5000);
        assertTrue(host.top() instanceof WeatherFragmentActivity);
        final WebView page = WeatherScreenTest.find(host.top().getWindow().getDecorView(), WebView.class);
        // Tapping the conditions opens the stand-alone weather screen on the chosen point's
        // forecast.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/forecast/wx-64501"));
    }

    @Test
    public void baronProviderOpensTheBaronMapWithTheConfigsLayers() throws Exception {
        final Path data = AppHost.copyOfData();
        // A copy of the data is edited so that the app's settings name the BARON provider, with
        // access and secret keys, in place of WSI; openRadar must then show BaronsRadarFragment.
        AppHost.edit(data.resolve("apps/2924/settings.json"),
                "\"provider\": \"WSI\"",
                "\"provider\": \"BARON\", \"providerData\": {\"accessKey\": \"standin-access\", \"secretKey\": \"standin-secret\"}");
        final Fragment radar = openRadar(data);
        assertTrue(radar instanceof BaronsRadarFragment);
        radar.getView().findViewById(R.id.layer_button).performClick();
        host.settle(3000);
        final Dialog picker = ShadowDialog.getLatestDialog();
        assertNotNull(picker);
        final List<String> layers = AppHost.visibleTexts(picker.getWindow().getDecorView());
        // The Baron layer picker must list these three layers.
        assertTrue(layers.toString(), layers.contains("Radar") && layers.contains("Rain totals") && layers.contains("Shear markers"));
    }
}
