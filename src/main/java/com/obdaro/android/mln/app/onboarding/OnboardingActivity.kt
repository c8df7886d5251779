/*
 * Runs a paged onboarding flow of up to three steps (push alerts, weather alerts, location),
 * chosen by boolean intent extras that newIntent computes from push support, stored preferences
 * and location permission state. Page fragments record the user's choices through the setter
 * methods into pending update objects, and nothing is written to preferences, the session or the
 * weather and push modules until continueOnboarding moves past the last page. At that point commit
 * listeners are notified first, then the push, location and weather updates are committed in that
 * order, and the activity finishes. The activity also serves the location permission request,
 * holding at most one pending receiver between a request and its result.
 */
package com.obdaro.android.mln.app.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionState
import com.obdaro.android.mln.application.MLNBaseActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.channels.users.UserChannelConfig
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.common.base.Optional

import rx.Observable
import rx.lang.kotlin.addTo

import timber.log.Timber

class OnboardingActivity : MLNBaseActivity(), PermissionInteractor {

    private lateinit var adapter: OnboardingAdapter
    private lateinit var viewPager : ViewPager
    private lateinit var tabLayout : TabLayout

    /**
     * Non-null only while a permission request is outstanding; permissionState reports REQUESTED
     * during that window, and onRequestPermissionsResult clears it.
     */
    private var permissionReceiver : PermissionInteractor.Receiver? = null

    /**
     * Replaced with a new list on every add or remove instead of being mutated, so a listener that
     * removes itself during completeAll does not disturb the iteration, which continues over the
     * old list.
     */
    private var commitListeners = listOf<CommitListener>()

    private data class PushUpdate(val enableAlerts: Boolean = false)
    private data class LocationUpdate(val location: Location? = null, val selected: WeatherContentChannel? = null, val resolved: WeatherContentChannel? = null)

    /**
     * Null means the user made no choice for that step; continueOnboarding commits only the
     * non-null updates, and repeated setter calls keep only the last value.
     */
    private var pushAlertUpdate: PushUpdate? = null
    private var locationUpdate: LocationUpdate? = null
    private var weatherAlertUpdate : WeatherAlertUpdate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already finishing after super.onCreate, setup is skipped, so the
        // lateinit views and adapter stay uninitialised.
        if (isFinishing) return

        setContentView(R.layout.activity_onboarding)

        val tinter = MobileLocalNews.getAppThemeTinter()
        tinter.tintActivity(this, null)


        viewPager = findViewById(R.id.viewpager) as ViewPager
        // Converts 82 dp to pixels; for example, a density of 2.0 gives a margin of 164 px.
        viewPager.pageMargin = (82 * resources.displayMetrics.density).toInt()
        tabLayout =  findViewById(R.id.tablayout)  as TabLayout

        tabLayout.setupWithViewPager(viewPager)

        val manager = supportFragmentManager
        val themeColor = tinter.color

        // A missing extras bundle or a missing key counts as false; with all three false, the
        // adapter has no pages.
        val onboardPush = intent?.extras?.getBoolean(EXTRA_SHOW_PUSH) ?: false
        val onboardWeather = intent?.extras?.getBoolean(EXTRA_SHOW_WEATHER) ?: false
        val onboardLocation = intent?.extras?.getBoolean(EXTRA_SHOW_LOCATION) ?: false

        adapter = OnboardingAdapter(manager, themeColor, onboardPush, onboardWeather, onboardLocation)

        viewPager.adapter = adapter
    }


    override fun onBackPressed() {
        // On the first page, Back starts RouterActivity's quit intent instead of plain finishing;
        // on any later page it only steps back one page.
        if(viewPager.currentItem == 0) {
            val intent = RouterActivity.newQuitIntent(this)
            startActivity(intent)
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    internal fun continueOnboarding() {
         // With three pages, calling this on index 2 gives newPage 3, which equals the count, so
         // the flow commits and finishes instead of paging.
         val newPage = viewPager.currentItem + 1

        if(newPage < adapter.count) {
            viewPager.setCurrentItem(newPage, true)
        } else {
            Timber.i("Onboarding complete, notifying fragments")
            // Listeners run before the commits, so any setter calls they make from onCommitChanges
            // are included in the updates committed below.
            completeAll()
            Timber.d("Committing updates")
            pushAlertUpdate?.let { commitPushUpdate(it) }

            locationUpdate?.let { commitLocationUpdate(it) }
            // The weather commit needs the location update for its channels, so a weather choice
            // without a recorded location update throws rather than committing.
            weatherAlertUpdate?.let {
                commitWeatherUpdate(it, locationUpdate?: throw(IllegalStateException("Weather update should always have a location update associated with it")))
            }


            // All done
            finish()
        }
    }

    override fun permissionState(): PermissionState {
        val persistence = MobileLocalNews.getSharedPreferences(this)
        val hasRequested = Persistence.getLocationPermissionRequested(persistence)
        val grantedPermissions = (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

        // The order of checks matters: an outstanding request reports REQUESTED even if permission
        // is already held, and before any request has been recorded the result is NONE even if
        // permission was granted.
        return when {

            permissionReceiver != null -> PermissionState.REQUESTED
            !hasRequested -> PermissionState.NONE
            grantedPermissions -> PermissionState.GRANTED
            else -> PermissionState.DENIED
        }
    }

    override fun requestPermission(listener: PermissionInteractor.Receiver) {

        permissionReceiver = listener
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Timber.i("Permission request flagged that we should show rationale")
        }
        // Request code 1 must match the check in onRequestPermissionsResult, which throws on any
        // other code.
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                1);
    }

    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode != 1) throw(IllegalStateException("RequestCode on permission result doesn't match"))

        val persistence = MobileLocalNews.getSharedPreferences(this)
        // The requested flag is stored whatever the outcome, so permissionState no longer returns
        // NONE afterwards and newIntent stops offering the location step on that ground.
        Persistence.setLocationPermissionRequested(persistence)

        // The receiver is cleared before the callback, so a new request started from inside the
        // callback keeps its own receiver. The result is true only when every entry is granted,
        // which is false for the empty array of a cancelled request.
        permissionReceiver?.let {
            permissionReceiver = null
            // An empty result means the request was cancelled
            it.onPermissionResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }

    internal fun addListener(listener: CommitListener) {
        commitListeners = commitListeners.toMutableList().apply { add(listener) }.toList()
    }

    internal fun removeListener(listener: CommitListener) {
        commitListeners = commitListeners.filter { it != listener }
        // The removed listener is called once more after removal, so its state is still handed
        // over even though it will miss completeAll.
        listener.onCommitChanges(this)
    }

    private fun completeAll() {
        commitListeners.forEach { it.onCommitChanges(this) }
    }

    internal fun setPushAlertEnabled(enabled : Boolean) {
        pushAlertUpdate = PushUpdate(enabled)
    }


    private fun commitPushUpdate(update: PushUpdate) {
        Timber.i("Committing push update %s", update)

        val preferences = MobileLocalNews.getSharedPreferences(this)
        val session = MLNSession.getExistingInstance(this)
        // True opts in and false opts out; both use the preferences and the existing session.
        if (update.enableAlerts) {
            PushUtils.optIn(preferences, this, session)
        } else {
            PushUtils.optOut(preferences, this, session)
        }
    }

    private data class WeatherAlertUpdate(val enableAlerts: Boolean)
    internal fun setWeatherUpdate(alert: Boolean) {
        weatherAlertUpdate = WeatherAlertUpdate(alert);
    }

    internal fun setLocationUpdate(location: Location?, selected: WeatherContentChannel?, resolved: WeatherContentChannel?) {
       locationUpdate =  LocationUpdate(location, selected, resolved)
    }

    private fun commitLocationUpdate(update: LocationUpdate) {
        Timber.i("Committing location update %s", update)

        val weatherModule = MobileLocalNews.getWeatherModule()
        val state = weatherModule.getState()
        val detectedLocation = update.location
        // Written only when a location was supplied and it differs from the app's current detected
        // location, so a null location never clears it.
        if(detectedLocation != null && detectedLocation != MobileLocalNews.getDetectedLocation()) {
            Timber.d("Setting app detected location")
            MobileLocalNews.getInstance(this).setDetectedLocation(detectedLocation)
        }

        val resolved = update.resolved
        // Likewise, a null resolved channel leaves the weather state's resolved channel unchanged.
        if(resolved != null && resolved != state.resolvedLocationChannel) {
            Timber.d("Setting resolved channel to %s", update.resolved)
            state.setResolvedLocationChannel(update.resolved)
        }
    }

    private fun commitWeatherUpdate(weather: WeatherAlertUpdate, location: LocationUpdate) {
        Timber.i("Committing weather update %s %s", weather, location)
        // Adjust location settings, set up the pushes

        val weatherModule = MobileLocalNews.getWeatherModule()
        val pushModule = MobileLocalNews.getPushModule()
        // With alerts on, the selected channel is preferred and the resolved channel is the
        // fallback; with alerts off, only a selected channel is configured. For example, alerts on
        // with selected null and resolved R configures R with user push enabled, while alerts off
        // with selected null configures nothing.
        val toRegister = if(weather.enableAlerts) location.selected ?: location.resolved else location.selected
        toRegister?.let {
            Timber.d("Registered channel (alerting=%B) %s", weather.enableAlerts, it)
            (weatherModule.getManager()).setChannelConfig(it, UserChannelConfig.Builder().setUserPush(weather.enableAlerts).build())
        }

        val selected = location.selected
        // A selected channel is activated only when it differs from the resolved one; otherwise
        // the resolved channel is activated.
        if(selected != null && selected != location.resolved) {
            Timber.d("Setting selected channel %s to active", selected)
            weatherModule.getState().setChannelToActive(selected)
        } else {
            Timber.d("Setting resolved / default location as active")
            weatherModule.getState().activateResolvedLocationChannel()
        }
        // Subscribing needs alerts on, a channel and a stored push token; without a token the
        // channel is still configured locally but not subscribed.
        if(weather.enableAlerts && toRegister != null) {
            val token = pushModule.gcmPushToken.orNull()
            if(token != null) {
                Timber.d("Registering weather channel for push %s", toRegister)
                // Errors are swallowed by resuming with an empty observable, and the subscription
                // is tied to the push module's background subscription holder.
                pushModule.channelPushService.subscribeToChannel(token, toRegister.channelId)
                        .onErrorResumeNext(Observable.empty())
                        .subscribe()
                        .addTo(pushModule.getBackgroundPushSub())
            }
        }

        Timber.d("setting user prompted for weather")
        // Register that we've prompted the user
        val pref = MobileLocalNews.getSharedPreferences(this)
        // Stored after the weather commit, so newIntent's weather condition stays false from then
        // on.
        Persistence.setUserPromptedForWeather(pref, true)
    }

    /**
     * Builds a fixed page list in the order push, weather, location, including only the flagged
     * steps, and passes each fragment whether it is the final page.
     */
    class OnboardingAdapter(manager: FragmentManager, @ColorInt color: Int, push: Boolean, weather: Boolean, location: Boolean) : FragmentStatePagerAdapter(manager) {
        private val fragments = run {
            var list = mutableListOf<Fragment>()
            // The final flag compares the list size before each add with total minus one. For
            // example, with push and location only, total is 2: push is added at size 0, which is
            // not final, and location at size 1, which is final. The order in listOf does not
            // affect the count.
            val total = listOf(push, location, weather).filter { it }.count();
            if(push) {
                list.add(OnboardingPushFragment.newInstance(color, list.size == (total - 1)))
            }
            if(weather) {
                list.add(OnboardingWeatherAlertFragment.newInstance(color, list.size == (total - 1)))
            }
            if(location) {
                // The location page also gets the weather flag, which matches newIntent forcing
                // the location step whenever weather is shown.
                list.add(OnboardingLocationFragment.newInstance(color, list.size == (total - 1), weather))
            }

            list.toList()
        }

        override fun getItem(position: Int): Fragment = fragments[position]
        override fun getCount(): Int = fragments.size
    }

    interface CommitListener {
        fun onCommitChanges(onboarding: OnboardingActivity)
    }

    companion object {

        private const val EXTRA_SHOW_PUSH = "EXTRA_SHOW_PUSH"
        private const val EXTRA_SHOW_WEATHER = "EXTRA_SHOW_WEATHER"
        private const val EXTRA_SHOW_LOCATION = "EXTRA_SHOW_LOCATION"

        @JvmStatic
        fun getProgressText(context: Context, isFinal: Boolean): CharSequence = context.getString(if(isFinal) R.string.ww_done_button else R.string.ww_next_button )

        @JvmStatic
        fun tintTopBottomDrawable(@ColorInt color: Int, background: Drawable) {
            if(Build.VERSION.SDK_INT >= 21 && background is RippleDrawable) {
                background.setColor(ColorStateList.valueOf(color))
            } else if(background is LayerDrawable) {
                val clear = background.getDrawable(0)
                clear.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
            }
        }


        @JvmStatic
        fun newIntent(context: Context): Optional<Intent> {
            val pushModule = MobileLocalNews.getPushModule()
            val weatherModule = MobileLocalNews.getWeatherModule()
            val preferences = MobileLocalNews.getSharedPreferences(context)
            // Push steps need support from both the app and the device.
            val appSupportsPush = pushModule.doesAppSupportPush()
                    && pushModule.doesDeviceSupportPush()


            val grantedPermissions = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

            val hasRequestedLocation = Persistence.getLocationPermissionRequested(preferences)


            val onboardPush = appSupportsPush && Persistence.getUserOptInStatus(preferences) == 3
            // The weather step is offered only once, until commitWeatherUpdate stores the prompted
            // flag.
            val onboardWeather = appSupportsPush && weatherModule.isWeatherAlertsEnabled() && !Persistence.wasUserPromptedForWeather(preferences)
            // Location is shown with weather, or when the permission was neither requested nor granted yet
            val onboardLocation = onboardWeather || (!hasRequestedLocation && !grantedPermissions)

            // With no step needed, the intent is null and an absent Optional is returned.
            val intent = if( !onboardPush && !onboardWeather && !onboardLocation) {
                null
            } else {
                Intent(context, OnboardingActivity::class.java).apply {
                    putExtra(EXTRA_SHOW_PUSH, onboardPush)
                    putExtra(EXTRA_SHOW_WEATHER, onboardWeather)
                    putExtra(EXTRA_SHOW_LOCATION, onboardLocation)
                }
            }

            Timber.i("Onboard intent push=$onboardPush weather=$onboardWeather onboardLocation=$onboardLocation : $intent")

            return Optional.fromNullable(intent)
        }
    }
}
