/*
 * Shows one of three settings fragments in the settings frame, chosen by a SettingType extra, and
 * serves as the callbacks for the settings and notification fragments. Those fragments get their
 * presenters from here; each is built on first request from app-wide modules and settings and then
 * reused for the life of this activity instance. Every onCreate records a settings view event.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.NotificationSettingsFragment;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.NotificationSettingsPresenter;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.view.SettingsViewEvent;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;

/**
 * Hosts the settings screens: the app settings, the notification settings and the developer settings.
 */
public class SettingsActivity extends AppCompatActivity
        implements SettingsFragment.Callbacks, NotificationSettingsFragment.Callbacks {

    /**
     * TEST_APP shows the advanced settings fragment and can only be requested through
     * settingsIntent.
     */
    public enum SettingType {
        SETTINGS, NOTIFICATIONS, TEST_APP
    }

    /**
     * The extra key is prefixed with the class name so it cannot clash with another extra.
     */
    private static final String EXTRA_SETTING_TYPE = SettingsActivity.class.getName() + ".EXTRA_SETTING_TYPE";
    /**
     * A stored opt-in status equal to this counts as opted in; any other value counts as not.
     */
    private static final int OPTED_IN = 1;

    private SettingsPresenter settingsPresenter;
    private NotificationSettingsPresenter notificationPresenter;

    /**
     * true gives NOTIFICATIONS and false gives SETTINGS.
     */
    public static Intent getLaunchIntent(final Context context, final boolean notifications) {
        return settingsIntent(context, notifications ? SettingType.NOTIFICATIONS : SettingType.SETTINGS);
    }

    public static Intent settingsIntent(final Context context, final SettingType type) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_SETTING_TYPE, type);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MobileLocalNews.getAppThemeTinter().tintActivity(this, toolbar);
        // Only on first creation: after recreation the FragmentManager restores the shown
        // fragment, and replacing it would throw away its state.
        if (savedInstanceState == null) {
            SettingType type = (SettingType) getIntent().getSerializableExtra(EXTRA_SETTING_TYPE);
            // An intent without the extra opens the main settings.
            if (type == null) {
                type = SettingType.SETTINGS;
            }
            show(type);
        }
        // Runs on every creation, including recreations, so each one records a view event.
        final MLNSession session = MLNSession.getExistingInstance(this);
        session.recordEvent(new SettingsViewEvent(session.getClock().timestamp()));
    }

    private void show(final SettingType type) {
        final Fragment fragment;
        switch (type) {
            case NOTIFICATIONS:
                fragment = NotificationSettingsFragment.newInstance();
                break;
            case TEST_APP:
                fragment = AdvancedSettingsFragment.newInstance();
                break;
            default:
                fragment = SettingsFragment.newInstance();
                break;
        }
        // No back stack entry, so this fragment is the root and Up from it finishes the activity.
        getFragmentManager().beginTransaction().replace(R.id.settings_frame, fragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // popBackStackImmediate returns false when nothing can be popped. Example: settings, then
        // openNotificationSettings; the first Up pops back to settings and the second Up finishes.
        if (!getFragmentManager().popBackStackImmediate()) {
            finish();
        }
        return true;
    }

    @Override
    public void openNotificationSettings() {
        // Added to the back stack so that Up or Back returns to the main settings instead of
        // closing the screen.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_frame, NotificationSettingsFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public SettingsPresenter getSettingsPresenter() {
        // Built once per activity instance. The push section shows when the app supports push or
        // weather alerts are on; the support section shows when a SUPPORT_EMAIL setting exists;
        // the weather section shows unless HIDE_WEATHER_WIDGET reads true, and a missing setting
        // counts as false.
        if (settingsPresenter == null) {
            final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
            final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
            final PushModule pushModule = MobileLocalNews.getPushModule();
            settingsPresenter = new SettingsPresenter(
                    weatherModule.getState(),
                    pushModule.doesAppSupportPush() || weatherModule.isWeatherAlertsEnabled(),
                    settings.getSettingForKey("SUPPORT_EMAIL").isPresent(),
                    !settings.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN).or(false),
                    settings.getSettingForKey("HIDE_DEVELOPER_BRANDING", RxDataUtils.STRING_AS_BOOLEAN).or(false));
        }
        return settingsPresenter;
    }

    @Override
    public NotificationSettingsPresenter getNotificationPresenter() {
        if (notificationPresenter == null) {
            // The opt-in status and debug mode are read once, when the presenter is built; later
            // changes do not reach it.
            notificationPresenter = new NotificationSettingsPresenter(
                    MobileLocalNews.getWeatherModule(),
                    MobileLocalNews.getPushModule(),
                    Persistence.getUserOptInStatus(MobileLocalNews.getSharedPreferences(this)) == OPTED_IN,
                    MLNSession.getExistingInstance(this).inDebugMode());
        }
        return notificationPresenter;
    }

    @Override
    public void onAddChannelRequested() {
        startActivity(ChannelSelectionActivity.newIntent(this));
    }
}
