package com.obdaro.android.mln.session;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.adobe.analytics.AdobeAnalyticsRecorder;
import com.obdaro.android.mln.session.adobe.analytics.AdobeSettingConfig;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder;
import com.obdaro.android.mln.session.moat.MoatTrackerConfig;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.support.vx.PianoVxConfig;
import com.obdaro.paywall.support.vx.PianoVxService;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/**
 * The analytics session of one app run: its id, the recorders it sends the user's events to, the Moat
 * settings, the paywall and the debug mode.
 */
public class MLNSession implements ReadableSessionInfo {

    private static final String KEY_DEBUG_MODE = "MLNSession.debugMode";
    static final String KEY_GOOGLE_ANALYTICS = "GOOGLE_ANALYTICS_TRACKERS";
    static final String KEY_ADOBE_ANALYTICS = "ADOBE_ANALYTICS";
    static final String KEY_PAYWALL_CONFIG = "PAYWALL_CONFIG_OBJECT";
    private static final int RECENT_EVENTS = 50;

    private static MLNSession instance;
    private static boolean launchReasonPending;

    private final Application application;
    private final Clock clock;
    private final MLNEventFactory eventFactory;
    private final String sessionId = UUID.randomUUID().toString();
    private final Deque<Event> recentEvents = new ArrayDeque<>();
    private List<BaseEventRecorder> recorders = ImmutableList.of();
    private MoatTrackerConfig moatSettings = new MoatTrackerConfig(false, null);
    @Nullable
    private Paywall paywall;

    private MLNSession(final Application application, final Clock clock) {
        this.application = application;
        this.clock = clock;
        this.eventFactory = new MLNEventFactory(clock);
    }

    /**
     * The running session; the first call, and the first after a launch with a reason (a notification
     * opened), starts a new one. A fragment not yet attached (no context) gets the running one.
     */
    public static synchronized MLNSession getExistingInstance(final Context context) {
        final Application application = context == null && instance != null
                ? instance.application : (Application) context.getApplicationContext();
        if (instance == null || launchReasonPending || instance.application != application) {
            final MLNSession previous = instance;
            if (previous != null) {
                previous.end();
            }
            launchReasonPending = false;
            instance = new MLNSession(application, MobileLocalNews.getClock());
            instance.start();
        }
        return instance;
    }

    /** The app is being opened for a reason (e.g. a notification): the next launch starts a new session. */
    public static synchronized void recordNextLaunchReason() {
        launchReasonPending = true;
    }

    private void start() {
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final ImmutableList.Builder<BaseEventRecorder> builder = ImmutableList.builder();
        final Optional<String> gaConfig = settings.getSettingForKey(KEY_GOOGLE_ANALYTICS);
        if (gaConfig.isPresent()) {
            builder.add(new GoogleAnalyticsRecorder(gaConfig.get(), BuildConfig.TEST_MODE));
        }
        final Optional<AdobeSettingConfig> adobeConfig = settings.getSettingForKey(KEY_ADOBE_ANALYTICS,
                RxDataUtils.mapJsonFromString(AdobeSettingConfig.class));
        if (adobeConfig.isPresent() && adobeConfig.get().isEnabled()) {
            builder.add(new AdobeAnalyticsRecorder());
        }
        recorders = builder.build();
        moatSettings = MoatTrackerConfig.getConfig(settings);
        moatSettings.initialize(application);
        final Optional<PianoVxConfig> paywallConfig = settings.getSettingForKey(KEY_PAYWALL_CONFIG,
                RxDataUtils.mapJsonFromString(PianoVxConfig.class));
        if (paywallConfig.isPresent()) {
            final PianoVxService service = new PianoVxService(paywallConfig.get().getData(),
                    new File(application.getFilesDir(), "paywall/user.json"), MobileLocalNews.getClock(),
                    MobileLocalNews.getInstance(application).buildHttpClient().build());
            paywall = new FailSafePaywall(paywallConfig.get(), service,
                    MobileLocalNews.getSharedPreferences(application));
        }

        final String appName = application.getString(R.string.app_name);
        final String appVersion = getAppVersion();
        for (BaseEventRecorder recorder : recorders) {
            application.registerActivityLifecycleCallbacks(recorder);
            recorder.startSession(application, appName, appVersion, this);
        }
        Timber.i("Started session %s with %d recorders", sessionId, recorders.size());
    }

    private void end() {
        for (BaseEventRecorder recorder : recorders) {
            application.unregisterActivityLifecycleCallbacks(recorder);
            recorder.endSession(application, this);
        }
    }

    private String getAppVersion() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void recordEvent(final Event event) {
        synchronized (recentEvents) {
            if (recentEvents.size() == RECENT_EVENTS) {
                recentEvents.removeFirst();
            }
            recentEvents.addLast(event);
        }
        if (inDebugMode()) {
            Timber.d("Session %s event %s", sessionId, event);
        }
        for (BaseEventRecorder recorder : recorders) {
            recorder.onEvent(event);
        }
    }

    /** The last events recorded in this session, oldest first (for the debug text). */
    public List<Event> getRecentEvents() {
        synchronized (recentEvents) {
            return ImmutableList.copyOf(recentEvents);
        }
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public Clock getClock() {
        return clock;
    }

    public MLNEventFactory getEventFactory() {
        return eventFactory;
    }

    public MoatTrackerConfig getMoatSettings() {
        return moatSettings;
    }

    @Nullable
    public Paywall getPaywall() {
        return paywall;
    }

    public void setPaywall(@Nullable final Paywall paywall) {
        this.paywall = paywall;
    }

    public boolean inDebugMode() {
        return MobileLocalNews.getSharedPreferences(application).getBoolean(KEY_DEBUG_MODE, false);
    }

    public void setDebugMode(final boolean debugMode) {
        MobileLocalNews.getSharedPreferences(application).edit().putBoolean(KEY_DEBUG_MODE, debugMode).apply();
    }
}
