/*
 * Settings screen inflated from a preference XML resource. Clicks and unit changes go to handlers
 * that open other activities, web pages, a share chooser or a support email. A presenter from the
 * host activity decides which sections are hidden, which temperature unit is shown and whether
 * debug mode is on. It is fetched in onActivityCreated, attached in onResume, detached in onPause,
 * and calls back through the SettingsView methods at the end of the class. Tapping the version
 * entry enough times turns debug mode on, which stores the flag in the session and inserts a debug
 * entry into the about category. The support email collects a process list and the device log into
 * a temporary file on an IO thread, and attaches that file when it can be read.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.OssInfoActivity;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        View.OnClickListener, SettingsPresenter.SettingsView {

    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * This string is both the share item's title and the value onOptionsItemSelected compares
     * titles against, so the two uses must stay identical.
     */
    public static final String MENU_ITEM_SHARE = TAG + ".MENU_ITEM_SHARE";
    /**
     * Key given to the debug entry created in setDebugMode; onPreferenceClick matches it to open
     * the debug screen.
     */
    public static final String KEY_DEBUG_PREFERENCE = TAG + ".KEY_DEBUG_PREFERENCE";
    /**
     * Number of taps on the version entry that turns on debug mode; the three taps just before it
     * show a countdown.
     */
    private static final int MAX_ENABLE_DEBUG_CLICKS = 10;

    /**
     * Taps counted so far on the version entry; setDebugMode sets it to the limit when debug is on
     * and back to zero when the debug entry is removed.
     */
    private int debugClickCount = 0;
    /**
     * List values for the two unit choices, read from string resources so they match the entries
     * of the units list preference.
     */
    private String celsiusValue;
    private String fahrenheitValue;
    Preference pushSettings;
    Preference defaultLocation;
    PreferenceCategory supportCategory;
    Preference contactSupport;
    Preference frequentQuestions;
    Preference appVersion;
    Preference termsOfService;
    Preference privacyPolicy;
    Preference openSource;
    Preference developmentTeam;
    PreferenceCategory weatherCategory;
    PreferenceCategory aboutCategory;
    PreferenceCategory pushCategory;
    ListPreference tempUnits;
    Preference debugPreference;
    /**
     * Supplied by the host activity in onActivityCreated and null before then, so onResume,
     * onPause and the click handlers rely on that call having run.
     */
    private SettingsPresenter presenter;
    private Drawable shareIconDrawable;
    /**
     * Pending support email job; onDestroy unsubscribes it so its callbacks do not run after the
     * fragment is destroyed.
     */
    private Subscription emailSubscription;

    /**
     * Use this factory method to create a new instance of
     * {@link SettingsFragment}.
     *
     * @return A new instance of fragment SettingsFragment
     */
    public static SettingsFragment newInstance() {
        // An empty arguments bundle is attached, so getArguments returns a bundle rather than
        // null.
        Bundle fragmentArgs = new Bundle();
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name and mode must be set before the XML is inflated, so the preferences read
        // and write that private file instead of the default one.
        PreferenceManager prefManger = getPreferenceManager();
        prefManger.setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
        prefManger.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.preferences);
        setHasOptionsMenu(true);
        celsiusValue = getString(R.string.celsius_value);
        fahrenheitValue = getString(R.string.fahrenheit_value);
        // Each lookup uses a key from string resources; a key absent from the XML yields null, and
        // registering a listener on it below would throw.
        pushSettings = findPreference(getString(R.string.app_set_push_notification));
        weatherCategory = (PreferenceCategory) findPreference(getString(R.string.PREFS_WX_GROUP));
        tempUnits = (ListPreference)findPreference(
                getString(R.string.PREFS_SETTING_WEATHER_UNITS));
        defaultLocation = findPreference(getString(R.string.PREFS_DEFAULT_WEATHER_LOCATION));
        supportCategory = (PreferenceCategory) findPreference(
                getString(R.string.PREFS_SUPPORT_CATEGORY));
        contactSupport = findPreference(getString(R.string.PREFS_CONTACT_SUPPORT));
        frequentQuestions = findPreference(getString(R.string.PREFS_FAQ));
        aboutCategory = (PreferenceCategory) findPreference(getString(R.string.PREFS_ABOUT_GROUP));
        appVersion = findPreference(getString(R.string.PREFS_APP_VERSION));
        termsOfService = findPreference(getString(R.string.PREFS_TERMS_OF_SERVICE));
        privacyPolicy = findPreference(getString(R.string.PREFS_PRIVACY_POLICY));
        openSource = findPreference(getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE));
        developmentTeam= findPreference(getString(R.string.PREFS_DEVELOPMENT_TEAM));
        pushCategory = (PreferenceCategory)findPreference(
                getString(R.string.app_set_notification_category));

        // Every bound entry except the category headers sends clicks to onPreferenceClick, and
        // only the units list reports value changes.
        pushSettings.setOnPreferenceClickListener(this);
        defaultLocation.setOnPreferenceClickListener(this);
        contactSupport.setOnPreferenceClickListener(this);
        frequentQuestions.setOnPreferenceClickListener(this);
        appVersion.setOnPreferenceClickListener(this);
        termsOfService.setOnPreferenceClickListener(this);
        privacyPolicy.setOnPreferenceClickListener(this);
        openSource.setOnPreferenceClickListener(this);
        developmentTeam.setOnPreferenceClickListener(this);
        tempUnits.setOnPreferenceChangeListener(this);

        appVersion.setSummary("v4.27.0.7");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        // If the host activity does not implement Callbacks, this throws IllegalStateException,
        // since both the presenter and the notification settings route come from it.
        Preconditions.checkState(activity instanceof SettingsFragment.Callbacks,
                "Activity must implement Callbacks");
        presenter = ((Callbacks) activity).getSettingsPresenter();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getActivity();
        if (context != null) {
            // The debug flag is copied from the session before attaching, so the presenter starts
            // from the stored state; with no activity the presenter keeps its previous value.
            presenter.setDebugMode(MLNSession.getExistingInstance(context).inDebugMode());
        }
        presenter.attachView(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with attachView in onResume, so the view is attached only while the fragment is
        // resumed.
        presenter.detatchView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (emailSubscription != null) {
            emailSubscription.unsubscribe();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is identified by its title rather than an id, and SHOW_AS_ACTION_ALWAYS keeps
        // it in the action bar.
        MenuItem menuItem = menu.add(MENU_ITEM_SHARE)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final Context context = getActivity();
        // The tinted icon is built once and cached; with no activity yet, the untinted resource
        // icon is used instead.
        if (shareIconDrawable == null && context != null) {
            shareIconDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_share);
            MobileLocalNews.getAppThemeTinter().tintDrawable(shareIconDrawable);
        }
        if (shareIconDrawable == null) {
            menuItem.setIcon(R.drawable.ic_share);
        } else {
            menuItem.setIcon(shareIconDrawable);
        }

    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Matches the title set in onCreateOptionsMenu; any other item goes to the default
        // handling.
        if (MENU_ITEM_SHARE.equals(item.getTitle())) {
            onShareClicked();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // For example, choosing the value equal to celsiusValue maps to METRIC and fahrenheitValue
        // maps to IMPERIAL; any other value throws IllegalArgumentException.
        if (tempUnits.getKey().equals(preference.getKey())) {
            String tempValue = (String)newValue;
            final WeatherService.Units units;
            if (celsiusValue.equals(tempValue)) {
                units = WeatherService.Units.METRIC;
            } else if (fahrenheitValue.equals(tempValue)) {
                units = WeatherService.Units.IMPERIAL;
            } else {
                throw new IllegalArgumentException("Unknown units value " + tempValue);
            }
            presenter.setWeatherUnits(units);
        }
        // Returning false tells the framework not to store the chosen value; the displayed choice
        // changes when updateSelectedUnits calls setValue.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Fetched once per click and passed to the handlers that read remote settings by key.
        SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        String prefKey = preference.getKey();
        // Keys are compared in order; the debug entry is checked last and only when it exists,
        // since it stays null until debug mode is first enabled.
        if (pushSettings.getKey().equals(prefKey)) {
            onPushSettingsClick();
        } else if (defaultLocation.getKey().equals(prefKey)) {
            onLocationClick();
        } else if (contactSupport.getKey().equals(prefKey)) {
            onSupportClick(settings);
        } else if (appVersion.getKey().equals(prefKey)) {
            onAppVersionClicked();
        } else if (termsOfService.getKey().equals(prefKey)) {
            onTOSClick(settings);
        } else if (privacyPolicy.getKey().equals(prefKey)) {
            onPrivacyClick(settings);
        } else if (openSource.getKey().equals(prefKey)) {
            onOpenSourceClick();
        } else if (developmentTeam.getKey().equals(prefKey)) {
            onDevelopmentTeamClick();
        } else if (frequentQuestions.getKey().equals(prefKey)) {
            onOpenFaq(settings);
        } else if (debugPreference != null && debugPreference.getKey().equals(prefKey)) {
            onDebugClick();
        }
        // Every click is reported as handled, including keys that match no branch.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Any view registered with this listener opens the development team page.
        onDevelopmentTeamClick();
    }

    private void onPushSettingsClick() {
        Activity activity = getActivity();
        // The cast below cannot fail once onActivityCreated has confirmed the host implements
        // Callbacks.
        if (activity != null) {
            ((Callbacks)activity).openNotificationSettings();
        }
    }

    private void onLocationClick() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = ChannelSelectionActivity.newIntent(context);
            startActivity(intent);
        }
    }

    private void onSupportClick(SettingRetriever settings) {
        // A missing SUPPORT_EMAIL setting falls back to a built-in address, so the email is always
        // addressed.
        String emailAddress = settings.getSettingForKey("SUPPORT_EMAIL")
                .or("help@support.example");
        sendEmail(emailAddress);
    }

    private void onOpenFaq(final SettingRetriever settings) {
        Optional<String> url = settings.getSettingForKey("SUPPORT_WEBSITE");
        // Without a SUPPORT_WEBSITE setting the click does nothing.
        if (url.isPresent()) {
            loadUrl(url.get());
        }
    }

    private void onAppVersionClicked() {
        // With the limit of 10, taps 7, 8 and 9 show a countdown of 3, 2 and 1, and tap 10 enables
        // debug mode. Taps 1 to 6 and any tap after 10 show build info.
        debugClickCount++;
        String message;
        if (debugClickCount == MAX_ENABLE_DEBUG_CLICKS) {
            presenter.setDebugMode(true);
            message = getString(R.string.enable_debug_mode);
        } else if (debugClickCount >= MAX_ENABLE_DEBUG_CLICKS - 3 &&
                debugClickCount < MAX_ENABLE_DEBUG_CLICKS) {
            message = getString(R.string.entering_debug_mode,
                    MAX_ENABLE_DEBUG_CLICKS - debugClickCount);
        } else {
            message = getString(R.string.build_info, "December 12 2017", 24);
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void onTOSClick(SettingRetriever settings) {
        // A missing setting becomes null, which loadUrl ignores.
        loadUrl(settings.getSettingForKey("MLN_TERMS").orNull());
    }

    private void onPrivacyClick(SettingRetriever settings) {
        loadUrl(settings.getSettingForKey("MLN_PRIVACY_POLICY").orNull());
    }

    private void onOpenSourceClick() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = new Intent(getActivity(), OssInfoActivity.class);
            startActivity(intent);
        }
    }

    private void onShareClicked() {
        SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        // If MLN_SHARE_URL is unset, the text extra is set to null while the subject and title are
        // still filled.
        String shareLink = settings.getSettingForKey("MLN_SHARE_URL")
                .orNull();
        String appName = "Station App";
        String title = getResources().getString(R.string.share_app_title, appName);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
        // The chooser makes the user pick a target app each time rather than a saved default.
        Intent chooser = Intent.createChooser(shareIntent,
                getResources().getString(R.string.share));
        startActivity(chooser);
    }

    private void onDebugClick() {
        Context context = getActivity();
        if (context != null) {
            Intent intent = DebugActivity.newIntent(context);
            startActivity(intent);
        }
    }

    private void onDevelopmentTeamClick() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The address is fixed, so unlike loadUrl there is no null check.
        i.setData(Uri.parse("http://www.developer.example"));
        startActivity(i);
    }

    private void loadUrl(String url) {
        // A null URL, for example from a missing setting, is ignored; otherwise a view intent is
        // started for it.
        if (url != null) {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    private void sendEmail(final String recipient) {
        Context context = getActivity();
        // The toast appears right away because building the attachment runs off the main thread.
        Toast.makeText(context, "Building E-mail...", Toast.LENGTH_SHORT).show();
        final File tmpDir = CacheUtils.getCacheDir(context, "temp");
        // defer runs the log capture only on subscription, and on an IO thread; an IOException
        // becomes an empty stream instead of an error.
        emailSubscription = Observable.defer(new Func0<Observable<File>>() {
            @Override
            public Observable<File> call() {
                try {
                    File savedFile = writeDebugLogs(tmpDir);
                    return Observable.just(savedFile);
                } catch (IOException e) {
                    return Observable.empty();
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(new SingleSubscriber<File>() {
                    @Override
                    public void onSuccess(File value) {
                        // Runs on the main thread because of observeOn.
                        sendFeedbackEmail(recipient, value);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // toSingle turns an empty stream into an error, so a failed log write also
                        // lands here, and the email is still sent without an attachment.
                        Timber.e(error, "Failed to get log files");
                        sendFeedbackEmail(recipient, null);
                    }
                });

    }

    /**
     * Captures the process list and the full device log into a new temporary file in dir. If
     * either command fails to run, its error text is written into the file instead, so only
     * creating or writing the file throws.
     */
    private File writeDebugLogs(File dir) throws IOException {
        String psOutput;
        try {
            Process process = new ProcessBuilder("ps").start();
            // readByteString reads until the process closes its output, blocking this IO thread in
            // the meantime.
            ByteString string = Okio.buffer(Okio.source(process.getInputStream()))
                    .readByteString();
            psOutput = new String(string.toByteArray(), Charset.defaultCharset());
        } catch (IOException e) {
            psOutput = "Failed to get pids\n" + e.toString()
                    + '\n' + Throwables.getStackTraceAsString(e);
        }

        String logs;
        try {
            // The command is split on spaces into separate arguments: -d dumps the buffer and
            // exits, -b all reads every log buffer, and threadtime adds timestamps and thread ids.
            Process process = new ProcessBuilder("logcat -d -v threadtime -b all".split(" "))
                    .start();
            ByteString byteString = Okio.buffer(Okio.source(process.getInputStream()))
                    .readByteString();
            logs = new String(byteString.toByteArray(), Charset.defaultCharset());
        } catch (IOException e) {
            logs = "Failed to get logs\n" + e.toString()
                    + '\n' + Throwables.getStackTraceAsString(e);
        }


        // Each call creates a new, uniquely named file in the cache subdirectory.
        File outputFile = File.createTempFile("Feedback", ".txt", dir);
        BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
        // Header lines separate the two dumps inside the file.
        sink.writeString("-----------------------------] PIDS [----------------------"
                        + '\n',
                Charset.defaultCharset());
        sink.writeString(psOutput, Charset.defaultCharset());
        sink.writeString("\n\n\n", Charset.defaultCharset());
        sink.writeString("-----------------------------] LOGS [----------------------"
                        + '\n',
                Charset.defaultCharset());
        sink.writeString(logs, Charset.defaultCharset());
        sink.writeString("\n", Charset.defaultCharset());
        sink.close();
        return outputFile;
    }

    private void sendFeedbackEmail(String recipient, @Nullable File logfile) {
        // logfile is null when capture failed. The body opens with separator lines around a
        // replace-line prompt, followed by the debug text.
        String emailHead = '\n'
                + "\n" + getString(R.string.email_separator)
                + "\n" + getString(R.string.email_replace_line)
                + "\n" + getString(R.string.email_separator)
                + "\n" + '\n'
                + '\n';
        String debugInfo = DebugUtils.getDebugTextBlob(getActivity()).toString();
        String content = emailHead + debugInfo;
        // The message/rfc822 type steers the chooser toward email apps.
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity())
                .addEmailTo(recipient)
                .setType("message/rfc822")
                .setSubject(getString(R.string.email_support_title,
                        "Station App",
                        "v4.27.0.7"))
                .setText(content);
        // The log is attached only when the file exists and is readable; otherwise the email is
        // sent without it.
        if (logfile != null && logfile.canRead()) {
            builder.addStream(Uri.fromFile(logfile));
        }
        builder.startChooser();
    }

    /**
     * Must be implemented by the host activity, which onActivityCreated checks.
     */
    public interface Callbacks {
        void openNotificationSettings();
        SettingsPresenter getSettingsPresenter();

    }

    @Override
    public void hideDoappBranding(boolean hide) {
        // Only true removes the development team entry; false leaves the screen unchanged, and
        // nothing here re-adds a removed entry.
        if (hide) {
            getPreferenceScreen().removePreference(developmentTeam);
        }
    }

    @Override
    public void hidePushPreference() {
        // Removes the whole category, not just its entries.
        getPreferenceScreen().removePreference(pushCategory);
    }

    @Override
    public void hideContactSupportPreference() {
        getPreferenceScreen().removePreference(supportCategory);
    }

    @Override
    public void hideWeatherPreference() {
        getPreferenceScreen().removePreference(weatherCategory);
    }

    /**
     * Inverse of onPreferenceChange: METRIC selects celsiusValue, IMPERIAL selects
     * fahrenheitValue, and anything else, including null, throws.
     */
    @Override public void updateSelectedUnits(WeatherService.Units units) {
        String value;
        if (WeatherService.Units.METRIC.equals(units)) {
            value = celsiusValue;
        } else if (WeatherService.Units.IMPERIAL.equals(units)) {
            value = fahrenheitValue;
        } else {
            throw new IllegalArgumentException("Unknown unit " + units);
        }

        tempUnits.setValue(value);
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        final Context context = getActivity();
        // Without an activity the call does nothing, not even updating the session.
        if (context != null) {
            final MLNSession session = MLNSession.getExistingInstance(context);
            // The session is written only when its stored flag differs from the requested one.
            if (debugMode != session.inDebugMode()) {
                session.setDebugMode(debugMode);
            }

            if (debugMode) {
                // The entry is created once and reused, so enabling debug mode again re-adds the
                // same object.
                if (debugPreference == null) {
                    debugPreference = new Preference(context);
                    debugPreference.setKey(KEY_DEBUG_PREFERENCE);
                    debugPreference.setTitle("Debug Menu");
                    debugPreference.setSummary("Additional debug information");
                    debugPreference.setKey(KEY_DEBUG_PREFERENCE);
                    debugPreference.setOnPreferenceClickListener(this);
                    debugPreference.setOrder(0); //top of the list
                }
                aboutCategory.addPreference(debugPreference);
                // Setting the count to the limit makes later taps on the version show build info
                // instead of the countdown.
                debugClickCount = MAX_ENABLE_DEBUG_CLICKS;
            } else {
                // The count resets only if the entry was ever created, so after debug mode is
                // disabled, ten taps are needed again.
                if (debugPreference != null) {
                    aboutCategory.removePreference(debugPreference);
                    debugClickCount = 0;
                }
            }
        }
    }
}
