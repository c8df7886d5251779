/*
 * Holds which settings sections are available, fixed at construction, and applies them to a view
 * when it attaches. Debug mode and weather units can change later; they are stored here and also
 * forwarded if a view is attached. attachView replays the whole state each time, so a change made
 * while no view was attached shows on the next attach.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.weather.service.WeatherService;

import org.jetbrains.annotations.Nullable;

/**
 * Decides which sections of the settings screen show, and holds the debug mode and weather units.
 */
public class SettingsPresenter {

    public interface SettingsView {
        void hideDoappBranding(boolean hide);

        void hidePushPreference();

        void hideContactSupportPreference();

        void hideWeatherPreference();

        void updateSelectedUnits(WeatherService.Units units);

        void setDebugMode(boolean debugMode);
    }

    private final CurrentWeatherState weatherState;
    private final boolean pushEnabled;
    private final boolean supportEnabled;
    private final boolean weatherEnabled;
    private final boolean hideBranding;
    /**
     * Starts false and survives detaching, so a reattached view gets the latest value.
     */
    private boolean debugMode;
    @Nullable
    private SettingsView view;

    public SettingsPresenter(final CurrentWeatherState weatherState, final boolean pushEnabled,
                             final boolean supportEnabled, final boolean weatherEnabled, final boolean hideBranding) {
        this.weatherState = weatherState;
        this.pushEnabled = pushEnabled;
        this.supportEnabled = supportEnabled;
        this.weatherEnabled = weatherEnabled;
        this.hideBranding = hideBranding;
    }

    public void attachView(final SettingsView view) {
        this.view = view;
        // Branding gets the flag either way; the other sections are only ever hidden, never shown
        // again.
        view.hideDoappBranding(hideBranding);
        if (!pushEnabled) {
            view.hidePushPreference();
        }
        if (!supportEnabled) {
            view.hideContactSupportPreference();
        }
        // Units are read from the weather state only when the weather section is shown.
        if (weatherEnabled) {
            view.updateSelectedUnits(weatherState.getTemperatureUnit());
        } else {
            view.hideWeatherPreference();
        }
        view.setDebugMode(debugMode);
    }

    public void detatchView() {
        view = null;
    }

    public void setDebugMode(final boolean debugMode) {
        this.debugMode = debugMode;
        if (view != null) {
            view.setDebugMode(debugMode);
        }
    }

    public void setWeatherUnits(final WeatherService.Units units) {
        // Written to the shared weather state even with no view attached. Example: set to another
        // unit while detached; the next attach shows that unit, provided weather is enabled.
        weatherState.setTemperatureUnit(units);
        if (view != null) {
            view.updateSelectedUnits(units);
        }
    }
}
