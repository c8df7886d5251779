/*
 * Runs the app's startup sequence behind a splash screen and then hands off to the referring
 * intent. Each pass starts in onResume: it loads app settings, then runs the location-driven
 * weather, push and ad module loaders together, then a second batch of config loaders. It finishes
 * by launching the app. A watchdog timer and each loader's onError lead to a retry dialog; its
 * timeout doubles with each failure counted in appErrorCount. A Timber tree planted for the
 * activity's lifetime keeps INFO-and-above log lines, timestamped from a shared static stopwatch,
 * so the error dialog can show and email the log of the current attempt.
 */
package com.obdaro.android.mln.application.loading;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.tools.data.UpdateUtils;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class AppLoadingActivity extends AppCompatActivity {
    public static final String TAG = AppLoadingActivity.class.getSimpleName();
    private static final String EXTRA_REFERRING_INTENT = TAG + ".EXTRA_REFERRING_INTENT";
    /**
     * Result code set in onBackPressed when the user leaves with no fragment back stack, so the
     * caller can tell a user exit from RESULT_OK after launchApp.
     */
    public static final int RC_USER_EXIT = 42;

    /**
     * Provider name given to the fallback Location built from settings or BuildConfig coordinates,
     * which marks it apart from a detected fix.
     */
    public static final String MLN_SETTING_LOCATION_PROVIDER = "MLN-SETTINGS";
    /**
     * Pads elapsed milliseconds to width 5, so 1234 ms renders as "[t+ 1234 ms] Settings loaded".
     */
    private static final String TS_FORMAT = "[t+%5d ms] %s";

    /**
     * Planted in onCreate and uprooted in onDestroy; cleared at the start of every initialization
     * pass, so the error dialog only shows lines from the current attempt.
     */
    private BlackBoxTree blackBoxTree;
    private View appBarView;
    private ProgressBar progressBarView;
    private Drawable splashIconDrawable;
    private Drawable splashShadowDrawable;
    @Nullable
    private Drawable sponsoredSplashDrawable;
    @Nullable
    private ValueAnimator splashFadeAnimator;
    private Toolbar toolbar;

    /**
     * Absent when the launch intent carried no EXTRA_REFERRING_INTENT; launchApp starts the
     * wrapped intent when present.
     */
    private Optional<Intent> referIntentOptional;

    /**
     * Created lazily by showLoadingError and reused for later errors until dismissErrorDialog
     * nulls it.
     */
    private AppCompatDialog mErrorDialog = null;
    /**
     * Set once the update prompt is shown; it stops setLoadingActivityComplete from launching the
     * app, leaving that to the prompt's buttons.
     */
    private boolean updatePromptShowing = false;
    private CompositeSubscription initializationSubscriptions = null;
    /**
     * Holds the active loader chain for one pass; it is cleared rather than unsubscribed, because
     * a cleared CompositeSubscription still accepts new subscriptions while an unsubscribed one
     * unsubscribes anything added later at once.
     */
    private CompositeSubscription loadingSubscriptions = null;
    /**
     * Non-null only while a watchdog timer is pending; stopWatchdog uses that to log only real
     * cancellations.
     */
    private Subscription watchdogSubscription;

    /**
     * Creates a new instance of the intent that will launch this activity
     *
     * @param context Current context
     * @return New intent to launch this Activity
     */
    public static Intent newIntent(Context context) {
        return newIntent(context, null);
    }

    /**
     * Creates a new instance of the intent that will launch this activity
     *
     * @param context        Current context
     * @param referringIntent Referring intent that launched the app
     * @return New intent to launch this Activity
     */
    public static Intent newIntent(Context context, @Nullable Intent referringIntent) {
        // The referring intent is nested as a Parcelable extra only when given, so onCreate reads
        // null and the Optional stays absent otherwise.
        Intent newIntent = new Intent(context, AppLoadingActivity.class);
        if(null != referringIntent) {
            newIntent.putExtra(EXTRA_REFERRING_INTENT, referringIntent);
        }
        return newIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent referringIntent = intent.getParcelableExtra(EXTRA_REFERRING_INTENT);
        referIntentOptional = Optional.fromNullable(referringIntent);
        // Reset only here, so failures accumulate across pauses and resumes of the same instance,
        // lengthening the watchdog and eventually exposing the report button.
        appErrorCount = 0;

        blackBoxTree = new BlackBoxTree();
        // Planted before any loading so every INFO-and-above Timber line of the pass lands in the
        // black box trace.
        Timber.plant(blackBoxTree);


        setContentView(R.layout.loading_page);
        appBarView = findViewById(R.id.appbar);
        progressBarView = (ProgressBar) findViewById(R.id.progressSpinner);

        LayerDrawable splashDrawable;
        // The build flag picks which layered splash background to use; both are cast to
        // LayerDrawable, so each resource must be a layer list.
        if(BuildConfig.HAS_SPONSORED_SPLASH) {
            splashDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.app_open_sponsored_window_background);
        } else {
            splashDrawable = (LayerDrawable) ContextCompat.getDrawable(this, R.drawable.app_open_window_background);
        }
        splashShadowDrawable = splashDrawable.findDrawableByLayerId(R.id.splashShadowLayer);
        splashIconDrawable = splashDrawable.findDrawableByLayerId(R.id.splashIconLayer);
        // findDrawableByLayerId returns null when the layer id is absent, which is why this field
        // is nullable and the fade animator checks it.
        sponsoredSplashDrawable = splashDrawable.findDrawableByLayerId(R.id.splashSponsoredLayer);
        // Setting the layered drawable as the window background keeps the splash visible behind
        // the layout while loading runs.
        getWindow().setBackgroundDrawable(splashDrawable);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Clears the title so the toolbar, faded in later, shows no text.
            actionBar.setTitle(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Drops any error dialog from an earlier visit; onResume then starts a fresh pass that can
        // raise a new one.
        dismissErrorDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated on every resume because onPause unsubscribes the previous composite, which
        // can't be reused afterwards.
        initializationSubscriptions = new CompositeSubscription();

        startAppInitialization();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing tears down the running pass and its watchdog; the next onResume restarts
        // initialization from the beginning.
        if (initializationSubscriptions != null) {
            initializationSubscriptions.unsubscribe();
            initializationSubscriptions = null;
        }
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }
        stopWatchdog("Screen pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blackBoxTree != null) {
            Timber.uproot(blackBoxTree);
            blackBoxTree = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Only a back press that would leave the activity itself marks RC_USER_EXIT; setResult
        // runs before super so the result is in place when the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RC_USER_EXIT);
        }
        super.onBackPressed();
    }

    /**
     * Returns -1 when the shared stopwatch isn't running, before the first initialization pass
     * starts it; static so the static nested log tree can stamp lines too.
     */
    public static long getElapsedMs() {
        long elapsedMs = -1;
        if (loadingStopwatch != null && loadingStopwatch.isRunning()) {
            elapsedMs = loadingStopwatch.elapsed(TimeUnit.MILLISECONDS);
        }
        return elapsedMs;
    }

    private Observable<Location> getLocation(SettingRetriever settingRetriever) {
        Optional<Double> latitude = settingRetriever.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE);
        Optional<Double> longitude = settingRetriever.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE);
        // The fallback Location is built eagerly here, so its timestamp is when getLocation was
        // called, and latitude and longitude each fall back to BuildConfig independently.
        Observable<Location> defaultLocationObs = Observable.just(createDefaultLocation(latitude, longitude, MLN_SETTING_LOCATION_PROVIDER));
        Observable<Location> locationObs;
        // Detection runs only when both fine and coarse permission are granted; missing either one
        // uses the fallback, and no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Timber.d("Attempting to detect location for app");
            ObservableLocationService locationService = new ObservableLocationService(this);
            // Waits up to five seconds for a fix; any error, including a timeout, is replaced by
            // the fallback location so the weather loader still gets one.
            locationObs = locationService.getLocation(5, TimeUnit.SECONDS)
                    .onErrorResumeNext(defaultLocationObs);
        } else {
            Timber.d("Using default location because we don't have permission");
            locationObs = defaultLocationObs;
        }
        return locationObs;
    }

    // region Loading methods

    private void setLoadingText(@StringRes int loadingMessageId) {
        // Despite the name, the message is only written to the log (and so to the black box
        // trace), stamped with time since the pass began.
        final long elapsedMs = getElapsedMs();
        final String loadingMessage = getString(loadingMessageId);
        log(elapsedMs, loadingMessage);
    }

    private void log(long elapsedMs, String message) {
        // Logged at INFO so the black box tree, which ignores lower priorities, keeps these
        // progress lines.
        Timber.i(TS_FORMAT, elapsedMs, message);
    }

    /**
     * Shared by all instances; reset and restarted by each startAppInitialization, so elapsed
     * times are relative to the latest pass.
     */
    private static final Stopwatch loadingStopwatch = Stopwatch.createUnstarted();
    private int appErrorCount;
    /**
     * Base watchdog timeout in seconds, doubled for each recorded error.
     */
    private static final int TIMEOUT_FACTOR = 60;

    private void startWatchdog() {
        // Cancels any earlier timer so only one watchdog is ever pending.
        stopWatchdog("Reset due to watchdog start");
        // Timeout is 60 × 2^errors seconds: 0 errors gives 60, 1 gives 120, 3 gives 480; a double
        // above int range casts to Integer.MAX_VALUE.
        final int timeout = (int) (TIMEOUT_FACTOR * Math.pow(2, appErrorCount));

        Timber.d("Setting watchdog with timeout of %d (error count is %d)", timeout, appErrorCount);
        watchdogSubscription = Observable
                .timer(timeout, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        showLoadingError("Loading timeout", new TimeoutException("Failed to load app after " + timeout + "  seconds"));
                    }
                });
        // Restarting the watchdog also cancels any pending spinner reveal and hides the spinner;
        // fadeSplashIcon reschedules it once settings arrive.
        progressBarView.removeCallbacks(showSpinnerRunnable);
        hideProgressSpinner();
    }

    private void stopWatchdog(String reason) {
        // Cancelling removes the timer so it can't raise a timeout error after the pass ends or
        // the screen pauses.
        if (watchdogSubscription != null) {
            watchdogSubscription.unsubscribe();
            watchdogSubscription = null;
            log(getElapsedMs(), String.format("Canceling app load watchdog (%s)", reason));
        }
        progressBarView.removeCallbacks(showSpinnerRunnable);
    }

    private void fadeSplashIcon() {
        // Built only once per instance, so a retry after an error doesn't replay the fade.
        if (splashFadeAnimator == null) {
            Timber.d("Fading splash icon");
            splashFadeAnimator = ValueAnimator.ofFloat(1f, 0f);
            splashFadeAnimator.setDuration(500);
            splashFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaValue = (float) animation.getAnimatedValue();
                    // Maps the 1→0 animated value to 0–255 alpha, e.g. 0.5 gives 127; the icon,
                    // shadow and optional sponsor layers fade out together.
                    splashIconDrawable.setAlpha((int) (alphaValue * 0xff));
                    splashShadowDrawable.setAlpha((int) (alphaValue * 0xff));
                    if(sponsoredSplashDrawable != null) {
                        sponsoredSplashDrawable.setAlpha((int) (alphaValue * 0xff));
                    }
                    // The app bar fades in as the splash fades out, so their opacities always sum
                    // to one.
                    appBarView.setAlpha(1 - alphaValue);
                }
            });
            splashFadeAnimator.start();
        }
        Timber.d("Starting progress spinner timer");
        // Removing first keeps at most one pending reveal; the spinner appears only if loading is
        // still running a second after settings load.
        progressBarView.removeCallbacks(showSpinnerRunnable);
        progressBarView.postDelayed(showSpinnerRunnable, 1000);
    }

    /**
     * Posted with a delay on the progress bar, then removed by startWatchdog and stopWatchdog.
     */
    private final Runnable showSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            showProgressSpinner();
        }
    };

    private void hideProgressSpinner() {
        progressBarView.setVisibility(View.GONE);
    }

    private void showProgressSpinner() {
        Timber.d("Showing progressing spinner");
        progressBarView.setVisibility(View.VISIBLE);
    }

    private void setLocalAppTint(SettingRetriever settingRetriever) {

        // Builds the theme tint from the loaded settings, with the resource color and the build's
        // inverted flag as fallbacks.
        AppThemeTinter tint = AppThemeParser.fromSettings(
                settingRetriever,
                ContextCompat.getColor(this, R.color.color_tint),
                BuildConfig.APP_TINT_INVERTED);

        tint.tintActivity(this, toolbar);
        tint.tintDrawable(progressBarView.getIndeterminateDrawable());
        // The tint is also stored on the application object for use beyond this screen.
        MobileLocalNews.getInstance(this).setAppThemeTint(tint);
    }

    private void startAppInitialization() {
        // Drops subscriptions of a pass still running, e.g. when retry is pressed, before a new
        // pass begins.
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
        }

        startWatchdog();

        // Trace clear and stopwatch restart come before the first log line so this attempt's log
        // starts at t+0.
        blackBoxTree.clear();
        loadingStopwatch.reset().start();

        log(getElapsedMs(), "Starting app initialization");

        loadingSubscriptions = new CompositeSubscription();

        // Get ContentWarden & Location to fire off Weather and other modules
        final MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
        // First stage: app settings must load before any module loader, since the tint and loaders
        // read them through the retrievers; toSingle turns an empty or multi-item result into
        // onError.
        Subscription contentSubscription = mobileLocalNews.updateAppSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(new SingleSubscriber<ContentWarden>() {
                    @Override
                    public void onSuccess(ContentWarden contentWarden) {
                        // Publishes the loaded content before the module loaders, which fetch
                        // retrievers from MobileLocalNews.
                        mobileLocalNews.setAppContent(contentWarden);
                        setLocalAppTint(contentWarden);
                        setLoadingText(R.string.settings_loaded);
                        fadeSplashIcon();
                        // Starts stage two only after settings succeeded; on error the chain stops
                        // at the dialog.
                        startAppModuleLoaders();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoadingError("startAppInitialization", e);
                    }
                });
        loadingSubscriptions.add(contentSubscription);
    }

    private void startAppModuleLoaders() {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // Writes autoplay as true only when the key is missing, so an existing user choice is
        // never overwritten.
        if (prefs != null && !prefs.contains(Playable.Companion.getAUTOPLAY())) {
            prefs.edit().putBoolean(Playable.Companion.getAUTOPLAY(), true).apply();
        }
        final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
        final SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        final MobileLocalNews mln = MobileLocalNews.getInstance(this);
        ImmutableList.Builder<Observable<LoadingResult>> launchableListBuilder = new ImmutableList.Builder<>();

        final Context activity = this;
        // The weather loader needs a location, so it is chained after getLocation; the detected
        // location is also stored for the ad loaders in startConfigLoaders.
        Observable<LoadingResult> wxModuleObservable = getLocation(settingRetriever)
                .doOnNext(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        log(getElapsedMs(), "Received Location and setting on MobileLocalNews");
                        mln.setDetectedLocation(location);
                    }
                })
                .flatMap(new Func1<Location, Observable<LoadingResult>>() {
                    @Override
                    public Observable<LoadingResult> call(Location location) {
                        return WeatherModuleLoader.create(activity, prefs, settingRetriever, location);
                    }
                });
        launchableListBuilder.add(wxModuleObservable);
        // Push and ad loaders start independently of location and run concurrently with the
        // weather chain through merge.
        Observable<LoadingResult> pushModuleObservable = PushModuleLoader.create(this, contentRetriever, settingRetriever);
        launchableListBuilder.add(pushModuleObservable);
        Observable<LoadingResult> adModuleObservable = AdModuleLoader.create(this, settingRetriever);
        launchableListBuilder.add(adModuleObservable);
        log(getElapsedMs(), "Starting app module loaders");
        // merge completes only after all three loaders complete; the first error from any of them
        // cancels the rest and reaches onError.
        Subscription loadingSubscription = Observable
                .merge(launchableListBuilder.build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        log(getElapsedMs(), "Finished app module loaders");
                        startConfigLoaders();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If showing the error dialog itself throws, the exception is logged and
                        // the activity finishes rather than staying stuck on the splash.
                        try {
                            showLoadingError("AppModuleLoaders", e);
                        } catch (Throwable t) {
                            Timber.e(t, "Failed to show loading error due");
                            finish();
                        }
                    }

                    @Override
                    public void onNext(LoadingResult launchable) {
                        // Results are applied on the main thread as each arrives, in completion
                        // order rather than list order.
                        launchable.applyResult(AppLoadingActivity.this);
                        logLoadingResult(launchable);
                    }
                });
        loadingSubscriptions.add(loadingSubscription);
    }

    /**
     * Zero accuracy, bearing, speed and altitude mark a synthetic fix; Optional.or substitutes the
     * BuildConfig coordinate for each missing setting.
     */
    private Location createDefaultLocation(Optional<Double> latitude, Optional<Double> longitude, String name) {
        Location location = new Location(name);
        location.setLatitude(latitude.or(BuildConfig.DEFAULT_LATITUDE));
        location.setLongitude(longitude.or(BuildConfig.DEFAULT_LONGITUDE));
        location.setAltitude(0);
        location.setAccuracy(0);
        location.setBearing(0);
        location.setSpeed(0);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void startConfigLoaders() {
        // Request the article format from mobile backend and download it locally
        final OkNetwork networkService = MobileLocalNews.getNetworkService();

        // Set up Radar provider
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();

        ImmutableList.Builder<Observable<LoadingResult>> launchableListBuilder = new ImmutableList.Builder<>();

        launchableListBuilder.add(StartSessionLoader.create(this));
        launchableListBuilder.add(AppUpdateCheckLoader.create(this));
        launchableListBuilder.add(ArticleTemplateLoader.loadArticle(networkService, settingRetriever, contentRetriever));
        launchableListBuilder.add(PushRegistoryLoader.create(this, prefs, settingRetriever));
        launchableListBuilder.add(RadarProviderLoader.loadProvider(networkService, settingRetriever, weatherModule));

        // Read from the application object, which the weather chain set in stage two, so this
        // batch must start only after that stage completes.
        Location location = MobileLocalNews.getDetectedLocation();
        launchableListBuilder.add(NativeAdRequestLoader.create(this, location, MlnAdType.MOBILE_OPEN));
        launchableListBuilder.add(NativeAdRequestLoader.create(this, location, MlnAdType.MOBILE_FRONT_BOX));

        ImmutableList<Observable<LoadingResult>> loaderList = launchableListBuilder.build();
        String startingLoaderMsg = String.format(Locale.US, "Starting %d application loaders", loaderList.size());
        log(getElapsedMs(), startingLoaderMsg);
        // Seven loaders run at once; subscribeOn moves subscription onto the io scheduler while
        // results still return on the main thread, and completion only follows when every loader
        // completes.
        Subscription loadingSubscription = Observable
                .merge(loaderList)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        // Reached only if no loader errored, since an error ends merge through
                        // onError instead.
                        setLoadingActivityComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoadingError("ConfigLoaders", e);
                    }

                    @Override
                    public void onNext(LoadingResult launchable) {
                        launchable.applyResult(AppLoadingActivity.this);
                        logLoadingResult(launchable);
                    }
                });
        loadingSubscriptions.add(loadingSubscription);
    }

    /**
     * Logs a deferred loader's completion message at INFO with the current elapsed time.
     */
    private static final Action1<LoadingResult> DEFERRED_LOADER_ACTION = new Action1<LoadingResult>() {
        @Override
        public void call(LoadingResult loadingResult) {
            Timber.i("Deferred loading result > %s", loadingResult.getCompletionMessage(getElapsedMs()));
        }
    };
    private static final Action1<Throwable> DEFERRED_LOADER_ERROR = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable, "Failed to complete deferred loaders");
        }
    };

    /**
     * Writes a loader's completion message into the timestamped log so it appears in the black box
     * trace.
     */
    private void logLoadingResult(LoadingResult launchable) {
        final String completionMessage = launchable.getCompletionMessage(getElapsedMs());
        final Long elapsedTime = getElapsedMs();
        log(elapsedTime, completionMessage);
    }

    private void setLoadingActivityComplete() {
        // Stopping the watchdog first prevents a late timeout from showing an error after a
        // successful load.
        stopWatchdog("Loading complete");
        MobileLocalNews.getInstance(this).setLoadingComplete();
        // While the update prompt is up, launching is left to its buttons.
        if (!updatePromptShowing) {
            launchApp();
        }
    }

    // endregion

    private void launchApp() {
        // Only the referring intent is added, so the list holds zero or one entries; with none,
        // nothing is started and the activity just finishes.
        ImmutableList.Builder<Intent> intentListBuilder = ImmutableList.builder();
        if (referIntentOptional.isPresent()) {
            // Add the referring intent
            intentListBuilder.add(referIntentOptional.get());
        }

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final List<Intent> appLaunchIntents = intentListBuilder.build();
        if (appLaunchIntents.size() == 1) {
            startActivity(appLaunchIntents.get(0));
        } else if (appLaunchIntents.size() > 1) {
            MlnUriIntents.launchIntents(this, appLaunchIntents);
        }
        // The open count rises once per completed launch, not per attempt.
        Persistence.incrementAppOpenCount(prefs);
        setResult(Activity.RESULT_OK);
        finish();
        // Called right after finish so the exit uses the fade-in transition instead of the default
        // one.
        overridePendingTransition(R.anim.fade_in, R.anim.no_fade_out);
        hideProgressSpinner();
    }

    private void showLoadingError(String action, Throwable e) {
        // Clearing here stops every loader still running so no later result or completion reaches
        // this screen after the failure.
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }

        stopWatchdog("Loading Failed");
        // Each failure doubles the next watchdog timeout and counts toward the third-failure
        // threshold that shows the report button.
        appErrorCount++;

        if (mErrorDialog == null) {
            mErrorDialog = createErrorDialog();
        }

        final TextView debugText = (TextView) mErrorDialog.findViewById(R.id.debug_text);
        final View reportButton = mErrorDialog.findViewById(R.id.report_issue_button);

        if(reportButton != null) {
            // The report button appears from the third failure on; setDebugTextState below
            // re-applies this and also shows it while debug text is open.
            reportButton.setVisibility(appErrorCount>=3 ? View.VISIBLE : View.GONE);
        }

        String message = e.getMessage();
        // Falls back to the exception's toString when its message is null or empty, so the header
        // always names the error.
        if(Strings.isNullOrEmpty(message)) {
            message = e.toString();
        }

        // The debug text joins the failed action, the current attempt's log trace and the full
        // stack trace; this same text is what the report button sends.
        final String messageHeader = String.format("Action %s failed with message: %s\n\n", action, message);
        StringBuilder builder = new StringBuilder(messageHeader);

        builder.append("Log: \n");
        // getTrace returns a copy, so log lines added while iterating can't break this loop.
        Iterable<String> trace = blackBoxTree.getTrace();
        for (String line : trace) {
            builder.append(line).append("\n");
        }

        builder.append("\n\nException:  \n");
        final String stackTraceString = Throwables.getStackTraceAsString(e);
        builder.append(stackTraceString);

        debugText.setText(builder.toString());
        setDebugTextState();
        // A dialog is shown only while the activity isn't finishing; the error is logged either
        // way.
        if (!isFinishing()) {
            mErrorDialog.show();
        }
        Timber.e(e, "%s failed with the exception", action);
    }

    private AppCompatDialog createErrorDialog() {
        // A full-theme dialog used as the failure screen; cancelable, so back dismisses it and
        // finishes the activity.
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.AppTheme);
        dialog.setContentView(R.layout.loading_failed_dialog);
        dialog.setCancelable(true);

        // Retry starts a new pass, then dismisses and drops this dialog so the next error builds a
        // fresh one.
        dialog.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAppInitialization();
                dismissErrorDialog();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLoadingActivity.this.finish();
            }
        });
        final TextView debugText = (TextView) dialog.findViewById(R.id.debug_text);
        dialog.findViewById(R.id.report_issue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fails fast with a message if the layout no longer has the debug text view.
                Preconditions.checkNotNull(debugText, "Failed to find DebugText dialog, did the layout change?");
                final String errorMessage = debugText.getText().toString();
                String emailAddress = "help@company.example";
                // Optional.get throws when the SUPPORT_EMAIL setting is absent, and the catch then
                // leaves the built-in address in place.
                try {
                    Optional<String> emailSetting = MobileLocalNews.getSettingRetriever().getSettingForKey("SUPPORT_EMAIL");
                    emailAddress =  emailSetting.get();
                } catch (Exception e) {
                    // keep the default support address
                }
                // Opens a chooser for an email intent carrying the debug text, with the rfc822
                // type steering the choice toward mail apps.
                ShareCompat.IntentBuilder.from(AppLoadingActivity.this)
                        .addEmailTo(emailAddress)
                        .setType("message/rfc822")
                        .setSubject(getString(R.string.app_start_support_title, "DEMO", "v4.27.0.7"))
                        .setText(errorMessage)
                        .startChooser();
            }
        });
        final View debugFrame = dialog.findViewById(R.id.debug_frame);
        // A long press on the debug frame toggles the hidden debug text; returning true consumes
        // the press.
        debugFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showingDebugErrorText = !showingDebugErrorText;
                setDebugTextState();
                return true;
            }
        });
        return dialog;
    }

    /**
     * Kept on the activity, so the toggle survives dialog recreation after a retry.
     */
    private boolean showingDebugErrorText = false;
    private void setDebugTextState() {
        final View wifiIcon = mErrorDialog.findViewById(R.id.wifi_icon);
        final View debugText = mErrorDialog.findViewById(R.id.debug_text_scroller);
        final View report = mErrorDialog.findViewById(R.id.report_issue_button);
        // Showing debug text dims the wifi icon to 30% and always shows the report button; hidden,
        // the button follows the third-failure rule.
        if (showingDebugErrorText) {
            wifiIcon.setAlpha(0.30f);
            debugText.setVisibility(View.VISIBLE);
            report.setVisibility(View.VISIBLE);
        } else {
            wifiIcon.setAlpha(1f);
            debugText.setVisibility(View.GONE);
            report.setVisibility(appErrorCount >= 3 ? View.VISIBLE : View.GONE);
        }
    }

    private void dismissErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            // Nulling forces showLoadingError to build a new dialog next time.
            mErrorDialog = null;
        }
    }

    /**
     * Non-cancelable prompt offering to update or continue; the flag below is set only if the
     * dialog is actually shown.
     */
    protected void requestAppUpdate(final UpdateUtils.UpdateVersionInfo info) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.update_avaialble)
                .setCancelable(false)
                .setMessage(getString(R.string.update_message))
                .setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the update URL with ACTION_VIEW and finishes, so the app isn't
                        // launched on this path.
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(info.url));
                        startActivity(i);
                        AppLoadingActivity.this.finish();
                    }
                })
                .setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignore launches directly, because setLoadingActivityComplete skips
                        // launching while the prompt is flagged.
                        launchApp();
                    }
                }).create();

        if (!isFinishing()) {
            updatePromptShowing = true;
            alert.show();
        }
    }

    /**
     * Hands the loaded article template to the application object.
     */
    protected void primeArticleTemplate(ArticleTemplate articleTemplate) {
        MobileLocalNews mln = MobileLocalNews.getInstance(this);
        mln.setArticleTemplate(articleTemplate);
    }

    /**
     * Stores the weather module on the application object; startConfigLoaders later reads it back
     * for the radar loader.
     */
    public void applyWeatherModule(WeatherModule weatherModule) {
        MobileLocalNews mln = MobileLocalNews.getInstance(this);
        mln.setWeatherModule(weatherModule);
    }

    public void applyPushModule(PushModule pushModule) {
        MobileLocalNews mln = MobileLocalNews.getInstance(this);
        mln.setPushModule(pushModule);
    }

    public void applyAdModule(AdModule adModule) {
        MobileLocalNews mln = MobileLocalNews.getInstance(this);
        mln.setAdModule(adModule);
    }

    /**
     * Timber tree that records the log of the current loading attempt for the error dialog and
     * support email.
     */
    private static class BlackBoxTree extends Timber.Tree {
        /**
         * Synchronized because Timber lines can arrive from loader threads while the main thread
         * reads or clears the list.
         */
        private List<String> trace = Collections.synchronizedList(new ArrayList<String>(32));
        /**
         * Pads elapsed milliseconds to width 6, so a line logged at 850 ms becomes "[   850]
         * message"; -1 marks lines before the stopwatch runs.
         */
        private static final String MSG_FORMAT = "[%6d] %s";

        public void clear() {
            trace.clear();
        }

        public Iterable<String> getTrace() {
            return ImmutableList.copyOf(trace);
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // VERBOSE and DEBUG lines are dropped, keeping only INFO, WARN, ERROR and ASSERT in
            // the trace.
            if (priority < Log.INFO) {
                return;
            }
            trace.add(String.format(Locale.getDefault(), MSG_FORMAT, getElapsedMs(), message));
            // A throwable adds a separator line and its full stack trace as one extra entry.
            if (t != null) {
                StringWriter errors = new StringWriter();
                t.printStackTrace(new PrintWriter(errors));
                trace.add("--------------- Exception --------------");
                trace.add(errors.toString());
            }
        }
    }
}
