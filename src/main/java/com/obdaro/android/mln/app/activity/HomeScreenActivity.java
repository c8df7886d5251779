package com.obdaro.android.mln.app.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.app.fragment.AlertIconOptionsFragment;
import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.fragment.HomeScreenFragment;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.ColorPicker;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import rx.Observable;

import timber.log.Timber;

public class HomeScreenActivity extends AudioEnabledActivity
    implements HomeScreenFragment.HomeScreenHost,
               AppSelectionFragment.Host,
               ColorPicker.OnColorSelected {

    public static Intent newIntent(Context context) {
        return new Intent(context, HomeScreenActivity.class);
    }

    public static final String TAG = HomeScreenActivity.class.getSimpleName();

    private static final String FRAGMENT_TAG_APP_SELECTION = TAG + ".FRAGMENT_TAG_APP_SELECTION";
    private static final String FRAGMENT_TAG_NOTIFICATION_MENU = TAG + ".FRAGMENT_TAG_NOTIFICATION_MENU";

    private static final String SS_HOMESCREEN_LOADED = TAG + ".SS_HOMESCREEN_LOADED";
    private HomeScreenPresenter presenter;

    private View rootView;

    private String sessionId;

    private ImageView navIcon;
    private Toolbar toolbar;
    private AppThemeTinter appTinter;

    @Override
    @Nullable
    public String getCategoryName() {
        return "Front Page";
    }

    @Override
    @Nullable
    public String getSubcategoryName() {
        return "Front Page";
    }

    @Override
    public String getCategoryId() {
        return "0";
    }

    @Override
    public String getSubcategoryId() {
        return "0";
    }

    @Nullable
    @Override
    protected SlotConfiguration getSlotConfigurationForContext(@NonNull AdConfiguration config) {
        return config.getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.BANNER);
    }

    @Override
    protected void onPrepareForAdsComplete(AdNetworkFillOption networkFillOption) {
        super.onPrepareForAdsComplete(networkFillOption);
        if (MobileLocalNews.getAdModule().getFrontPageBoxNativeAd().isPresent()) {
            final BottomBannerBehavior behavior = BottomBannerBehavior.getBehavior(getBannerAd());
            if (behavior != null) {
                behavior.checkForDodgeView(rootView);
            }
        }
    }

    @Override
    protected boolean onAdVisibilityChanged(final View adLayout, final boolean visible) {
        final BottomBannerBehavior behavior = BottomBannerBehavior.getBehavior(adLayout);
        if (null != behavior) {
            if (visible) {
                behavior.checkForDodgeView(rootView);
            } else {
                behavior.setBannerVisible(false);
            }
            return true;
        }
        return false;
    }

    /**
     * The color picker dialog used to adjust the tint color of the app.
     */
    @Nullable
    private ColorPicker colorPicker;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isExpiring() || isFinishing()) {
            Timber.d("onCreate: Skipping home screen creation because app is going away");
            return;
        }

        appTinter = MobileLocalNews.getAppThemeTinter();

        setContentView(R.layout.activity_homescreen);
        rootView = findViewById(R.id.root_view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        navIcon = (ImageView) findViewById(R.id.nav_icon_view);

        final FrameLayout toolbarFrame = (FrameLayout) findViewById(R.id.toolbar_frame);
        final AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbarFrame.getLayoutParams();
        layoutParams.setScrollFlags(0);
        toolbarFrame.setLayoutParams(layoutParams);

        navIcon.setVisibility(View.VISIBLE);

        configureSupportActionBar();
        configureNotificationMenu();

        if ((savedInstanceState == null)
            || (!savedInstanceState.containsKey(SS_HOMESCREEN_LOADED))) {
            final View homescreenFragment = findViewById(R.id.homescreen_fragment);
            homescreenFragment.setAlpha(0);
            final int delayMs = 500;
            final int durationMs = 500;
            final Display display = getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            homescreenFragment.animate()
                              .setStartDelay(delayMs)
                              .alpha(1.0f)
                              .setDuration(durationMs)
                              .setInterpolator(new DecelerateInterpolator())
                              .start();
        }

        UserPopups.launchUserPopups(this);
        preparedForAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isExpiring()) {
            return;
        }

        final long elapsed = AppLoadingActivity.getElapsedMs();
        if (elapsed > -1) {
            Timber.d("HomePage visible in %s ms", elapsed);
        }

        final MLNSession session = MLNSession.getExistingInstance(this);
        final Event event = session.getEventFactory().createFrontPageViewEvent();
        session.recordEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != colorPicker) {
            colorPicker.dismiss();
            colorPicker = null;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SS_HOMESCREEN_LOADED, true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menuToCreate) {
        menuToCreate.add(Menu.NONE, R.id.menu_setting_id, Menu.NONE, "Settings")
                    .setTitle(getResources().getString(R.string.settings_menu))
                    .setIcon(R.drawable.menu_gear)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        if (BuildConfig.TEST_MODE) {
            new MenuInflater(this).inflate(R.menu.home_activity_debug_menu, menuToCreate);
            updateMenuValues(menuToCreate);
        }
        if (!BuildConfig.TEST_MODE) {
            menuToCreate.removeItem(R.id.invert_tint_color);
        }
        return true;
    }

    private void updateMenuValues(final Menu menuToCreate) {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
        boolean showHiddenContent = AdvancedSettingsFragment.shouldShowHiddenContent(preferences);
        MenuItem item = menuToCreate.findItem(R.id.toggle_hidden_content);
        item.setChecked(showHiddenContent);
        item = menuToCreate.findItem(R.id.invert_tint_color);
        item.setChecked(appTinter.isInverted());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.developer_settings:
                handled = onLaunchDeveloperSettings();
                break;
            case R.id.menu_setting_id:
                handled = onSettingsMenuSelected();
                break;
            case R.id.reload_app:
                handled = onAppReloadSelected();
                break;
            case R.id.set_app_id:
                handled = onSetAppIdSelected();
                break;
            case R.id.toggle_hidden_content:
                handled = onToggleHiddenContentSelected(item);
                break;
            case R.id.set_tint_color: {
                final int initialColor = appTinter.getColor();
                if (null != colorPicker) {
                    colorPicker.dismiss();
                }
                colorPicker = new ColorPicker(this).setListener(this)
                                                   .setColor(initialColor);
                colorPicker.show();
                handled = true;
                break;
            }
            case R.id.invert_tint_color:
                setTintColor(appTinter.getColor(), !item.isChecked());
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private boolean onAppReloadSelected() {
        final Intent newIntent = AppLoadingActivity.newIntent(this, getIntent());
        startActivity(newIntent);
        finish();
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onSettingsMenuSelected() {
        final Intent intent = SettingsActivity.getLaunchIntent(this, false);
        startActivity(intent);
        return true;
    }

    private boolean onToggleHiddenContentSelected(final MenuItem item) {
        SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
        boolean showHiddenContent = AdvancedSettingsFragment.shouldShowHiddenContent(preferences);
        AdvancedSettingsFragment.setShowHiddenContent(preferences, !showHiddenContent);
        item.setChecked(!showHiddenContent);
        Intent newIntent = AppLoadingActivity.newIntent(this, getIntent());
        startActivity(newIntent);
        finish();
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show();
        return true;
    }

    private boolean onSetAppIdSelected() {
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
        String cachedUser = TesterLoginActivity.getCachedUser(sharedPreferences).orNull();
        String cachedPass = TesterLoginActivity.getCachedPassword(sharedPreferences).orNull();
        getSupportFragmentManager().beginTransaction()
                                   .add(R.id.root_view,
                                        AppSelectionFragment.newFragment(true, cachedUser, cachedPass),
                                        FRAGMENT_TAG_APP_SELECTION)
                                   .addToBackStack(FRAGMENT_TAG_APP_SELECTION)
                                   .commit();
        return true;
    }

    private boolean onLaunchDeveloperSettings() {
        final Intent intent = SettingsActivity.settingsIntent(this, SettingsActivity.SettingType.TEST_APP);
        startActivity(intent);
        return true;
    }

    @Override
    public AppListLoginInteractor getLoginInteractor() {
        return new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService());
    }

    @Override
    public void removeSearch() {
        FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.Fragment found;
        if ((found = fm.findFragmentByTag(FRAGMENT_TAG_APP_SELECTION)) != null) {
            fm.beginTransaction().remove(found).commit();
        }
    }

    @Override
    public void onAppSelected(String appId) {
        MobileLocalNews.getInstance(this).setAppId(appId);
        Intent intent = AppLoadingActivity.newIntent(this, getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        android.app.FragmentManager fragmentManager = getFragmentManager();
        Preconditions.checkNotNull(fragmentManager, "Unable to get fragment manager");
        if (!fragmentManager.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public HomeScreenPresenter getPresenter() {
        final String sid = MLNSession.getExistingInstance(this).getSessionId();
        if ((presenter == null)
            || (!sid.equals(sessionId))) {
            sessionId = sid;
            final SettingRetriever settingsService = MobileLocalNews.getSettingRetriever();
            final boolean hideWeather = settingsService.getSettingForKey(
                    "HIDE_WEATHER_WIDGET",
                    RxDataUtils.STRING_AS_BOOLEAN
                                                                        )
                                                       .or(false);
            final String style = settingsService.getSettingForKey("FRONT_PAGE_STYLE").orNull();
            final PushModule pushModule = MobileLocalNews.getPushModule();

            final Observable<PushMessage> pushMessageObservable;
            if (pushModule.doesAppSupportPush()) {
                pushMessageObservable = pushModule.getNotificationObservable();
            } else {
                pushMessageObservable = Observable.empty();
            }

            final boolean useWideLayoutForArticleList = getResources().getBoolean(R.bool.frontpage_article_list_use_wide_layout);

            presenter = new HomeScreenPresenter(
                    MobileLocalNews.getContentRetriever().getCategories(),
                    new PushNotificationInteractor.Impl(pushMessageObservable),
                    MobileLocalNews.getAdModule().getFrontPageBoxNativeAd(), !hideWeather, style, useWideLayoutForArticleList);
        }
        return presenter;
    }

    @Override
    public void onColorSelected(@ColorInt final int selectedColor) {
        setTintColor(selectedColor, appTinter.isInverted());
        if (null != colorPicker) {
            colorPicker.dismiss();
        }

    }


    private void configureSupportActionBar() {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = Preconditions.checkNotNull(getSupportActionBar());
        actionBar.setDisplayShowTitleEnabled(false);
        navIcon.setVisibility(View.VISIBLE);
        appTinter.tintActivity(this, toolbar);
        String url = null;
        if (BuildConfig.TEST_MODE) {
            url = MobileLocalNews.getSettingRetriever().getSettingForKey("TABLET_LOGO").orNull();
        }

        if (Strings.isNullOrEmpty(url)) {
            navIcon.setImageResource(R.drawable.tablet_logo);
        } else {
            Picasso.with().load(url).into(navIcon);
        }
    }

    private void configureNotificationMenu() {
        final android.app.FragmentManager fm = getFragmentManager();
        android.app.Fragment fragmentToRemove = fm.findFragmentByTag(FRAGMENT_TAG_NOTIFICATION_MENU);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (null != fragmentToRemove) {
            fragmentTransaction.remove(fragmentToRemove);
        }

        PushModule pushModule = MobileLocalNews.getPushModule();
        if (pushModule.doesAppSupportPush()) {
            final MlnUri pushUri = new MlnJumpUri(SubcategoryType.PUSH);
            fragmentTransaction.add(
                    AlertIconOptionsFragment.newInstance(pushUri),
                    FRAGMENT_TAG_NOTIFICATION_MENU
                                   );
        }
        fragmentTransaction.setTransition(android.app.FragmentTransaction.TRANSIT_NONE)
                           .commit();
    }

    /**
     * Sets the tint of the app user interface.
     *
     * @param color    The color to use as the tint color.
     * @param inverted Whether or not to invert the tint color.
     */
    private void setTintColor(@ColorInt final int color, final boolean inverted) {
        final MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
        final AppThemeTinter selectedTint = new AppThemeTinter(color, inverted);
        mobileLocalNews.setAppThemeTint(selectedTint);
        startActivity(this.getIntent());
        finish();
    }

    @Nullable
    @Override
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }
}
