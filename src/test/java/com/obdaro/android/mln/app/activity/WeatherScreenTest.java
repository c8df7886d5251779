/*
 * Exercises the home screen's weather widget and the screens reached from it under Robolectric,
 * with a StandInServer serving stubs/data. setUp starts the server before the home activity so
 * that the home screen's first requests are answered, and tearDown stops the server. host.settle
 * gives each asynchronous load time to finish before views are read. Tests chain the helpers:
 * widget finds the weather row, openLocations opens the location selection screen from it, and
 * search and cells type into and read that screen. find and search are public static so other
 * screen tests can reuse them.
 */
package com.obdaro.android.mln.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.viewholders.WeatherViewHolder;
import com.obdaro.android.mln.app.ui.weather.selector.DragSwipeHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.List;

import standin.StandInServer;

/** Weather from the front page's widget: conditions, forecast page, locations and units, the stand-alone screen. */
@RunWith(RobolectricTestRunner.class)
public class WeatherScreenTest {
    private final AppHost host = new AppHost();
    private StandInServer server;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Paths.get("stubs/data"));
        home = AppHost.startHome(host);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Searches depth-first, in pre-order: the view itself wins if it has the type, then each child
     * subtree in order, and null means nothing in the tree matched.
     */
    public static <T extends View> T find(final View view, final Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            final T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * findViewHolderForAdapterPosition gives null for rows that are not laid out, so each position
     * is scrolled to and settled first. A list without a WeatherViewHolder fails the test.
     */
    private View widget() throws Exception {
        final RecyclerView list = find(home.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            host.settle(3000);
            final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof WeatherViewHolder) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no weather widget");
    }

    private Activity openLocations() throws Exception {
        widget().findViewById(R.id.change_location).performClick();
        host.settle(10000);
        final Activity selection = host.top();
        assertTrue(selection instanceof ChannelSelectionActivity);
        return selection;
    }

    /** Types the name into the locations screen's search, as a user does. */
    public static AutoCompleteTextView search(final Activity selection, final String name) {
        // The search field is the first toolbar item's action view, and expanding the item first
        // puts the field on screen, as tapping the search icon would. Callers settle afterwards so
        // that suggestions can load.
        final MenuItem item = ((Toolbar) selection.findViewById(R.id.toolbar)).getMenu().getItem(0);
        item.expandActionView();
        final AutoCompleteTextView field = (AutoCompleteTextView) item.getActionView();
        field.setText(name);
        return field;
    }

    private static List<String> cells(final Activity selection) {
        final RecyclerView list = (RecyclerView) selection.findViewById(R.id.conditions_list);
        // Laying the list out at 1000 by 4000 pixels after an unspecified measure leaves room for
        // many rows, so visibleTexts reads every saved location.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return AppHost.visibleTexts(list);
    }

    @Test
    public void widgetShowsConditionsOfTheDefaultLocation() throws Exception {
        final List<String> texts = AppHost.visibleTexts(widget());
        assertTrue(texts.toString(), texts.contains("Kansas City"));
        assertTrue(texts.toString(), texts.contains("Partly Cloudy"));
        assertTrue(texts.toString(), texts.contains("78°"));
    }

    @Test
    public void tappingTheWidgetOpensTheForecastPageOfTheChannel() throws Exception {
        widget().performClick();
        host.settle(10000);
        final WebView page = find(host.top().getWindow().getDecorView(), WebView.class);
        final String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("/forecast/wx-64105") && url.contains("units=imperial"));
    }

    @Test
    public void locationsAreAddedBySearchReorderedRemovedAndUnitsSwitched() throws Exception {
        Activity selection = openLocations();
        // Each name is typed and given time for suggestions, then submitted with the keyboard's
        // DONE action, which adds it to the list.
        for (String name : new String[]{"Lawrence", "St. Joseph"}) {
            final AutoCompleteTextView field = search(selection, name);
            host.settle(5000);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            host.settle(5000);
        }
        List<String> texts = cells(selection);
        assertTrue(texts.toString(), texts.indexOf("Lawrence, KS") < texts.indexOf("St. Joseph, MO"));
        assertTrue(texts.toString(), texts.contains("75°"));

        // The drag moves the holder at position 2 onto position 1, so Lawrence, which was added
        // first, ends at position 2 and the swipe that follows removes it. The checks after
        // reopening rely on that order.
        final RecyclerView list = (RecyclerView) selection.findViewById(R.id.conditions_list);
        ((DragSwipeHolder) list.findViewHolderForAdapterPosition(2)).onDrag((DragSwipeHolder) list.findViewHolderForAdapterPosition(1));
        host.settle(3000);
        ((DragSwipeHolder) list.findViewHolderForAdapterPosition(2)).onSwiped();
        // After the switch to °C the screen is finished and reopened, so the reopened list shows
        // what was saved rather than what the old activity held.
        AppHost.tapText(list, "°C");
        host.settle(5000);
        selection.finish();

        selection = openLocations();
        texts = cells(selection);
        assertTrue(texts.toString(), texts.contains("St. Joseph, MO"));
        assertTrue(texts.toString(), !texts.contains("Lawrence, KS"));
        // This is a Celsius value: a 72° Fahrenheit reading, for example, gives (72 − 32) × 5 / 9
        // ≈ 22.2, shown as 22°.
        assertTrue(texts.toString(), texts.contains("22°"));
    }

    @Test
    public void aSearchWithNoMatchShowsNoResult() throws Exception {
        final AutoCompleteTextView field = search(openLocations(), "Atlantis");
        host.settle(5000);
        // A name with no match leaves the suggestion adapter empty.
        assertEquals(0, field.getAdapter().getCount());
    }

    @Test
    public void standAloneScreenShowsTheForecastOfItsChannel() throws Exception {
        // newIntent opens the forecast screen directly for one channel, without going through the
        // home widget.
        host.launch(WeatherFragmentActivity.Companion.newIntent(home, WeatherFragmentActivity.Feature.FORECAST, "wx-66044"));
        host.settle(10000);
        final WebView page = find(host.top().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/forecast/wx-66044"));
    }

    @Test
    public void standAloneScreenWithoutChannelClosesWithAMessage() throws Exception {
        // An intent with no extras carries no channel, so the screen must show a toast and finish,
        // leaving no running instance.
        host.launch(new android.content.Intent(RuntimeEnvironment.getApplication(), WeatherFragmentActivity.class));
        host.settle(3000);
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(host.running(WeatherFragmentActivity.class.getName()) == null);
    }
}
