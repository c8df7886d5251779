/*
 * Shows notification settings backed by the app's private shared preferences file and sends user
 * changes to a presenter taken from the hosting activity, which must implement Callbacks. The
 * presenter drives the screen back through the view methods: it shows or hides the
 * weather-location category, enables the news switch, rebuilds the location checkboxes and enables
 * the sound and vibrate switches. The presenter is attached in onResume and detached in onPause,
 * so it is linked to this view only while the fragment is resumed.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.res.ResourcesCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.NotificationSettingsPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Preconditions;

import java.util.List;

public class NotificationSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, NotificationSettingsPresenter.NotificationSettingsView {
    /**
     * Null until onActivityCreated, which runs before onResume first uses it.
     */
    private NotificationSettingsPresenter presenter;

    /**
     * Held as a field so the same category can be added back to the screen after
     * enableWeatherLocationSettings removes it.
     */
    private PreferenceCategory weatherLocations;
    private SwitchPreference newsAlerts;
    private SwitchPreference alertNoise;
    private SwitchPreference alertVibrate;
    private Preference weatherAlerts;
    private Preference addLocation;

    /**
     * Loaded once in onCreate and shared by every location checkbox built in setWeatherLocations.
     */
    private Drawable locationIcon;

    public interface Callbacks {
        void onAddChannelRequested();
        NotificationSettingsPresenter getNotificationPresenter();
    }

    public static NotificationSettingsFragment newInstance() {
        Bundle args = new Bundle();

        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager manager = getPreferenceManager();
        // Name and mode are set before the XML is inflated so the inflated preferences read and
        // write the app's private file rather than the default one.
        manager.setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.notification_settings);

        locationIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ns_weather_location_icon, null);

        // Each cast throws ClassCastException if the XML declares a different preference type for
        // that key.
        newsAlerts = (SwitchPreference) findPreference(getString(R.string.ns_news_alerts));
        weatherAlerts = findPreference(getString(R.string.ns_weather_alerts));
        weatherLocations = (PreferenceCategory) findPreference(getString(R.string.ns_weather_alert_location_category));
        addLocation = findPreference(getString(R.string.ns_weather_add_location));
        alertNoise = (SwitchPreference) findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND));
        alertVibrate = (SwitchPreference) findPreference(getString(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE));

        // Only these two get this fragment as listener; each weather checkbox gets
        // userChannelListener instead.
        addLocation.setOnPreferenceClickListener(this);
        newsAlerts.setOnPreferenceChangeListener(this);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        // Throws IllegalStateException when the activity does not implement Callbacks, before any
        // cast to it below.
        Preconditions.checkState(activity instanceof Callbacks, "Activity must implement SettingsInjector");
        presenter = ((Callbacks) activity).getNotificationPresenter();
    }

    @Override public void onResume() {
        super.onResume();
        presenter.attachView(this);
    }

    @Override public void onPause() {
        super.onPause();
        presenter.detatchView();
    }

    /**
     * Only addLocation registers this listener, so the clicked preference is not checked.
     */
    @Override public boolean onPreferenceClick(final Preference preference) {
        ((Callbacks) getActivity()).onAddChannelRequested();
        return true;
    }

    @Override public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // A SwitchPreference reports its new value as a Boolean, which is unboxed here.
        final boolean enabled = (boolean) newValue;
        final Context context = getActivity();
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        final MLNSession session = MLNSession.getExistingInstance(context);
        // Push registration changes first, then the stored status and the presenter are updated
        // with the same value.
        if (enabled) {
            PushUtils.optIn(preferences, context, session);
        } else {
            PushUtils.optOut(preferences, context, session);
        }

        // 1 = opted in, 2 = opted out
        Persistence.setUserOptInStatus(preferences, enabled ? 1 : 2);
        presenter.setNewsAlertsEnabled(enabled);

        // Returning false leaves the switch unchanged, so it shows the new state only once
        // setNewsAlertsEnabled is called.
        return false;
    }

    @Override public void enableWeatherLocationSettings(final boolean enabled) {
        if (!enabled) {
            // Removing the category hides it and all of its children, not just disabling them.
            getPreferenceScreen().removePreference(weatherLocations);
        } else {
            getPreferenceScreen().addPreference(weatherLocations);
        }
    }

    @Override public void enableNewsPushSettings(final boolean enabled) {
        newsAlerts.setEnabled(enabled);
    }

    @Override public void setWeatherLocations(final List<NotificationSettingsPresenter.WeatherAlertLocation> locations) {
        final Context context = getActivity();
        // Remove old preferences from the category so we don't double up.
        weatherLocations.removeAll();
        // removeAll also dropped weatherAlerts and addLocation, so both are added back here.
        weatherLocations.addPreference(weatherAlerts);

        // Use order to keep the items unchanging when enabling/disabling.
        int order = 1;
        // For two locations the checkboxes get orders 1 and 2 and addLocation gets 3, keeping it
        // last; an empty list gives addLocation order 1.
        for (final NotificationSettingsPresenter.WeatherAlertLocation branding : locations) {
            CheckBoxPreference preference = new CheckBoxPreference(context);
            preference.setTitle(branding.getName());
            // The channel id is stored as the key so userChannelListener can read it back.
            preference.setKey(branding.getChannelId());
            // Enabled reflects whether push is available for the channel, while checked reflects
            // the user's own choice.
            preference.setEnabled(branding.isPushEnabled());
            preference.setChecked(branding.isUserPush());
            preference.setIcon(locationIcon);
            preference.setOrder(order);
            preference.setOnPreferenceChangeListener(userChannelListener);

            weatherLocations.addPreference(preference);
            order++;
        }

        addLocation.setOrder(order);
        weatherLocations.addPreference(addLocation);
    }

    @Override public void setNewsAlertsEnabled(final boolean enabled) {
        newsAlerts.setChecked(enabled);
    }

    /**
     * Sound and vibrate are always switched together.
     */
    @Override public void setAlertOptionsEnabled(final boolean enabled) {
        alertNoise.setEnabled(enabled);
        alertVibrate.setEnabled(enabled);
    }

    /**
     * Created when the fragment is built, so it exists before setWeatherLocations assigns it.
     * Returning false leaves the checkbox as it was until the list is rebuilt.
     */
    private Preference.OnPreferenceChangeListener userChannelListener = new Preference.OnPreferenceChangeListener() {
        @Override public boolean onPreferenceChange(final Preference preference, final Object newValue) {
            final String channelId = preference.getKey();
            final String channelName = preference.getTitle().toString();
            final boolean pushEnabled = (boolean) newValue;

            presenter.setUserNotification(channelId, pushEnabled);

            return false;
        }
    };
}
