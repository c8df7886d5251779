/*
 * Shows the test build's developer switches as a preference screen, and offers static readers and
 * a writer for the same keys so other code can check the settings without the fragment. The screen
 * and the helpers meet only through the key constants and the preferences file named in onCreate.
 */
package com.obdaro.android.mln.tester;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Developer settings of the test build: show hidden content, disable ads, force an ad unit id.
 */
public class AdvancedSettingsFragment extends PreferenceFragment {
    public static final String KEY_SHOW_HIDDEN_CONTENT = "AdvancedSettings.SHOW_HIDDEN_CONTENT";
    public static final String KEY_DISABLE_ADS = "AdvancedSettings.DISABLE_ADS";
    public static final String KEY_OVERRIDE_AD_ID = "AdvancedSettings.OVERRIDE_AD_ID";

    public static AdvancedSettingsFragment newInstance() {
        return new AdvancedSettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so that the screen stores its values in the
        // app's named file; callers of the static helpers must pass that same file to see them.
        getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.advanced_settings);
    }

    public static boolean shouldShowHiddenContent(final SharedPreferences prefs) {
        // Off when never set.
        return prefs.getBoolean(KEY_SHOW_HIDDEN_CONTENT, false);
    }

    public static void setShowHiddenContent(final SharedPreferences prefs, final boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_HIDDEN_CONTENT, show).apply();
    }

    public static boolean getAdDisabledOverride(final SharedPreferences prefs) {
        return prefs.getBoolean(KEY_DISABLE_ADS, false);
    }

    public static Optional<String> getOverrideAdId(final SharedPreferences prefs) {
        // A stored empty string counts as no override, just as a missing key does, so both give
        // absent.
        return Optional.fromNullable(Strings.emptyToNull(prefs.getString(KEY_OVERRIDE_AD_ID, null)));
    }
}
