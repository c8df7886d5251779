/*
 * Keeps the process-wide state that the screens read. onCreate stores the instance in a static
 * field, picks the app id from the preferences, and builds the tint and the HTTP-backed network
 * service; the static getters then read this one instance. The loading flow fills the other fields
 * later through the setters, so a getter such as getWeatherModule or getSettingRetriever returns
 * null until its setter has run. updateAppSettings builds a ContentWarden for the current app id
 * over that network service, and setAppContent stores the object that both retriever getters
 * return. HttpNetwork turns each request into an Observable that runs the blocking OkHttp call on
 * the io scheduler.
 */
package com.obdaro.android.mln.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.exceptions.OkNetworkException;
import com.obdaro.mlndata.network.CategoryConverter;
import com.obdaro.mlndata.network.HostRedirectInterceptor;
import com.obdaro.mlndata.network.MlnContentSource;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixrotor.android.mln.content.Content;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * The application: holds what the loading screen loads (settings and content, modules, article
 * template, location, tint) and hands it to the screens.
 */
public class MobileLocalNews extends Application {
    /**
     * Name of the private preferences file that getSharedPreferences opens; the saved app id is
     * kept in it.
     */
    public static final String SHARED_PREFS_NAME = "MobileLocalNews";
    private static final String PREF_APP_ID = "MobileLocalNews.APP_ID";
    private static final String DEFAULT_APP_ID = "2924";

    /**
     * Set in onCreate. Every static getter except isLoadingComplete, getClock, getExecutorService
     * and the two Build-based ones dereferences it, so those getters need onCreate to have run
     * first.
     */
    private static MobileLocalNews instance;
    private static final Clock CLOCK = new Clock();
    /**
     * Created lazily under the class lock by getExecutorService and shared by every caller, since
     * nothing resets it.
     */
    private static ListeningExecutorService executorService;

    /**
     * Starts as the saved id or DEFAULT_APP_ID; setAppId changes it both in memory and in the
     * preferences.
     */
    private String appId;
    private OkNetwork networkService;
    /**
     * Null until setAppContent is called with a ContentWarden, such as the one updateAppSettings
     * emits. getSettingRetriever and getContentRetriever both return this same object.
     */
    private ContentWarden appContent;
    private WeatherModule weatherModule;
    private PushModule pushModule;
    private AdModule adModule;
    private ArticleTemplate articleTemplate;
    private AppThemeTinter appThemeTinter;
    /**
     * Stays null until setDetectedLocation stores a fix, and can be set back to null.
     */
    @Nullable
    private Location detectedLocation;
    private boolean loadingComplete = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so the static getters work from the start of onCreate.
        instance = this;
        Timber.plant(new Timber.DebugTree());
        // An id saved by setAppId on an earlier run wins. Otherwise the id falls back to
        // DEFAULT_APP_ID, which is not written to the preferences.
        appId = getSavedAppId().or(DEFAULT_APP_ID);
        appThemeTinter = new AppThemeTinter(ContextCompat.getColor(this, R.color.color_tint), BuildConfig.APP_TINT_INVERTED);
        // The network service is built once, here; each later call to buildHttpClient makes a
        // separate client.
        networkService = new HttpNetwork(buildHttpClient().build());
    }

    public static MobileLocalNews getInstance(final Context context) {
        // The cast assumes the application object is a MobileLocalNews, so this works from any
        // Context of the app.
        return (MobileLocalNews) context.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences(final Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh builder on each call, with 30-second connect and read timeouts and the
     * redirect interceptor, so a caller can add its own settings and build its own client.
     */
    public OkHttpClient.Builder buildHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new HostRedirectInterceptor());
    }

    /**
     * Loads the settings and content of the current app id.
     */
    public Observable<ContentWarden> updateAppSettings() {
        // The hidden-content flag is read from the preferences on each call, so a change made in
        // the advanced settings takes effect at the next reload.
        final CategoryConverter converter = Content.converter(AdvancedSettingsFragment.shouldShowHiddenContent(getSharedPreferences(this)));
        // Uses appId as it stands at call time, so calling setAppId first makes the next load
        // fetch the settings and content of the new app.
        return ContentWarden.createForApp(new MlnContentSource(networkService, converter), appId, ContentWarden.AppType.ANDROID);
    }

    public void setAppContent(final ContentWarden contentWarden) {
        appContent = contentWarden;
    }

    public static SettingRetriever getSettingRetriever() {
        return instance.appContent;
    }

    public static ContentRetriever getContentRetriever() {
        return instance.appContent;
    }

    public static OkNetwork getNetworkService() {
        return instance.networkService;
    }

    public static String getAppId() {
        return instance.appId;
    }

    public Optional<String> getSavedAppId() {
        return Optional.fromNullable(getSharedPreferences(this).getString(PREF_APP_ID, null));
    }

    public void setAppId(final String appId) {
        this.appId = appId;
        // apply writes the preference in the background while the field changes at once, so
        // getAppId returns the new id before the write finishes.
        getSharedPreferences(this).edit().putString(PREF_APP_ID, appId).apply();
    }

    public static boolean isLoadingComplete() {
        // Null-checked so it can be called before onCreate has set the instance; it then reports
        // false.
        return instance != null && instance.loadingComplete;
    }

    public void setLoadingComplete() {
        // Nothing resets the flag, so once set it stays true for this Application object.
        loadingComplete = true;
    }

    public static WeatherModule getWeatherModule() {
        return instance.weatherModule;
    }

    public void setWeatherModule(final WeatherModule weatherModule) {
        this.weatherModule = weatherModule;
    }

    public static PushModule getPushModule() {
        return instance.pushModule;
    }

    public void setPushModule(final PushModule pushModule) {
        this.pushModule = pushModule;
    }

    public static AdModule getAdModule() {
        return instance.adModule;
    }

    public void setAdModule(final AdModule adModule) {
        this.adModule = adModule;
    }

    public static ArticleTemplate getArticleTemplate() {
        return instance.articleTemplate;
    }

    public void setArticleTemplate(final ArticleTemplate articleTemplate) {
        this.articleTemplate = articleTemplate;
    }

    public static AppThemeTinter getAppThemeTinter() {
        return instance.appThemeTinter;
    }

    public void setAppThemeTint(final AppThemeTinter tinter) {
        appThemeTinter = tinter;
    }

    @Nullable
    public static Location getDetectedLocation() {
        return instance.detectedLocation;
    }

    public void setDetectedLocation(@Nullable final Location location) {
        detectedLocation = location;
    }

    public static Clock getClock() {
        return CLOCK;
    }

    public static synchronized ListeningExecutorService getExecutorService() {
        // Synchronizing on the class makes the null check and the creation one step, so concurrent
        // first callers get the same executor.
        if (executorService == null) {
            executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        }
        return executorService;
    }

    /**
     * A number in [0, 100) that stays the same for this install.
     */
    public static int getStableSegmentId() {
        // Masking off the sign bit makes the hash non-negative before the modulo. For a hash of -5
        // the mask gives 2147483643, and the result is 43. The id depends only on the value UserID
        // returns, so it repeats for as long as that value does.
        return (UserID.getUuidHash(instance, true).hashCode() & Integer.MAX_VALUE) % 100;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The app's {@link OkNetwork}: requests over its OkHttpClient, on the io scheduler; an answer
     * that is not a success is an {@link OkNetworkException}.
     */
    private static final class HttpNetwork implements OkNetwork {
        private final OkHttpClient client;

        HttpNetwork(final OkHttpClient client) {
            this.client = client;
        }

        @Override
        public Observable<Response> getUrl(final String url) {
            return execute(new Request.Builder().url(url).get().build());
        }

        @Override
        public Observable<Response> execute(final Request request) {
            // defer postpones the call until subscription, so each subscriber makes its own
            // request. subscribeOn moves the blocking execute onto the io scheduler instead of the
            // subscribing thread.
            return Observable.defer(new Func0<Observable<Response>>() {
                @Override
                public Observable<Response> call() {
                    try {
                        final Response response = client.newCall(request).execute();
                        // A response outside the 2xx range is not emitted as a value; it travels
                        // inside the OkNetworkException so that callers can inspect it.
                        if (response.isSuccessful()) {
                            return Observable.just(response);
                        }
                        return Observable.error(new OkNetworkException(response));
                    } catch (IOException e) {
                        // Connection and read failures, including the 30-second timeouts of the
                        // shared client, reach the subscriber as onError rather than being thrown.
                        return Observable.error(e);
                    }
                }
            }).subscribeOn(Schedulers.io());
        }
    }
}
