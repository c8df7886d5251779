/*
 * Runs the onboarding location step as a chain of three interactors: a permission request, then a
 * device location lookup, then a geo search for nearby weather channels, with this presenter
 * passed as the Receiver for each callback. userIntent records what the user last asked for
 * (nothing, opening the channel selector, or finishing), and each callback uses it to decide what
 * the view should show next. The loading flags mark the location and channel lookups that are in
 * flight. The view is held through the WeakRef delegate and may be null at any time, so attach
 * replays the stored state to catch a new view up.
 */
package com.obdaro.android.mln.app.onboarding

import android.location.Location

import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionState
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import timber.log.Timber

class OnboardingLocationPresenter(
        private val channelSearch: ChannelSearchInteractor,
        private val locationLookup: LocationInteractor,
        private val permissionInteractor: PermissionInteractor
) : ChannelSearchInteractor.Receiver,
        LocationInteractor.Receiver,
        PermissionInteractor.Receiver {

    interface View {
        fun showSelector(showing: Boolean)
        fun setNearby(nearby: List<WeatherContentChannel>)
        fun setSelected(channel: WeatherContentChannel?)
        fun showLoading(loading: Boolean)
        fun complete()
        fun publishUpdate(
                location: Location?,
                selected: WeatherContentChannel?,
                resolved: WeatherContentChannel?
        )
    }

    /**
     * Starts at IDLE, becomes CHOOSING in openSelector and ENDING in complete; hideSelector only
     * turns CHOOSING back into IDLE, so once ENDING is set nothing here leaves it.
     */
    private enum class UserIntent {
        IDLE, CHOOSING, ENDING
    }

    // region data
    private var viewRef: View? by WeakRef()

    private var userIntent: UserIntent = UserIntent.IDLE

    /**
     * Each flag is set just before its lookup starts and cleared in the matching callback;
     * together they drive the spinner and decide whether a re-attached view must keep waiting.
     */
    private var loadingLocation = false
    private var loadingChannels = false

    private var resolvedLocation: Location? = null
    private var nearby = emptyList<WeatherContentChannel>()
    private var activeChannel: WeatherContentChannel? = null
    private var selectedChannel: WeatherContentChannel? = null
    /**
     * Read from the interactor on every access rather than cached, so each check sees the
     * interactor's current state.
     */
    private val permissionState: PermissionState
        get() = permissionInteractor.permissionState()
    // endregion

    fun attach(view: View) {
        viewRef = view
        view.run {
            this@OnboardingLocationPresenter.run {
                setNearby(nearby)
                setSelected(selectedChannel)
                publishLoadingState()
                when (userIntent) {
                    UserIntent.IDLE -> showSelector(false)
                    UserIntent.CHOOSING -> showSelector(true)
                    UserIntent.ENDING -> {
                        // While ending, the view keeps waiting with the selector hidden if
                        // permission is granted and a lookup is still running, or if the
                        // permission prompt is pending; e.g. GRANTED with loadingChannels true
                        // hides the selector, and onChannelsFound later completes. Otherwise there
                        // is nothing left to wait for and the view completes at once.
                        val waitingOnPermission = permissionState == PermissionState.GRANTED &&
                                (loadingLocation || loadingChannels)
                        val waitingForResult = permissionState == PermissionState.REQUESTED

                        if (waitingForResult || waitingOnPermission) showSelector(false)
                        else view.complete()
                    }
                }
            }
        }
    }

    fun detach() {
        viewRef = null
    }

    fun resolveNearby(location: Location) {
        // Searches around a location supplied by the caller, skipping the permission and location
        // steps; resolvedLocation is left unchanged.
        getChannels(location)
    }

    fun openSelector() {
        userIntent = UserIntent.CHOOSING
        // Permission comes first; the selector is shown from onPermissionResult once the prompt
        // returns, since userIntent is already CHOOSING.
        if (permissionState == PermissionState.NONE) {
            requestPermission()
            return
        }

        viewRef?.run { setNearby(nearby) }
        viewRef?.showSelector(true)
    }

    fun hideSelector() {
        if (userIntent == UserIntent.CHOOSING) userIntent = UserIntent.IDLE
        viewRef?.showSelector(false)
    }

    fun selectChannel(channel: WeatherContentChannel) {
        // Both fields take the choice; selectedChannel is what publishAppUpdate reports and what
        // attach restores.
        selectedChannel = channel
        activeChannel = channel
        viewRef?.setSelected(channel)
    }

    fun complete() {
        userIntent = UserIntent.ENDING
        // As in openSelector, the first call only asks for permission, and the callbacks complete
        // the view after the lookups finish or fail.
        if (permissionState == PermissionState.NONE) {
            requestPermission()
            return
        }
        viewRef?.complete()
    }

    fun requestPermission() {
        // The guard turns repeated calls into no-ops, because getPermission throws unless the
        // state is NONE.
        if (permissionState != PermissionState.NONE) return
        getPermission()
    }

    fun publishAppUpdate() {
        viewRef?.run {
            publishUpdate(
                    location = resolvedLocation,
                    selected = selectedChannel,
                    resolved = nearby.firstOrNull()
            )
        }
    }

    // region interactor callbacks
    override fun onChannelsFound(channels: List<WeatherContentChannel>) {
        nearby = channels
        loadingChannels = false
        val nearestChannel = nearby.firstOrNull()

        Timber.d("onChannelsFound(%d) - %s", channels.size, nearestChannel)

        // The nearest channel is shown as selected in the view only; selectedChannel keeps the
        // user's own pick. While ending, the finished search is the last step, so the view
        // completes.
        when (userIntent) {
            UserIntent.CHOOSING -> {
                viewRef?.run { setNearby(nearby) }
                viewRef?.run { setSelected(nearestChannel) }
                viewRef?.showSelector(true)
            }
            UserIntent.ENDING -> viewRef?.complete()
            UserIntent.IDLE -> viewRef?.setSelected(nearestChannel)
        }
        publishLoadingState()
    }

    override fun onLocation(location: Location?) {
        resolvedLocation = location
        loadingLocation = false
        Timber.d("onLocation - %s", location)

        // A null location ends the chain without a search: finishing proceeds without channels,
        // and choosing shows the selector with whatever nearby list is stored.
        when {
            location != null -> getChannels(location)
            userIntent == UserIntent.ENDING -> viewRef?.complete()
            userIntent == UserIntent.CHOOSING -> viewRef?.showSelector(true)
        }
        publishLoadingState()
    }

    override fun onPermissionResult(granted: Boolean) {
        Timber.d("onPermissionResult(%B)", granted)
        when {
            // Granted continues to the location lookup; a denial while ending completes without
            // any location.
            granted -> getLocation()
            userIntent == UserIntent.ENDING -> viewRef?.complete()
        }
        when {
            // The selector opens whether or not permission was granted.
            userIntent == UserIntent.CHOOSING -> viewRef?.showSelector(true)
        }
        publishLoadingState()
    }
    // endregion

    // region helpers
    private fun getPermission() {
        // Only NONE may start a request, so a second prompt cannot be started while one is pending
        // or after it has been answered.
        if (permissionState != PermissionState.NONE) {
            throw IllegalStateException(
                    "Attempted to request permission when a request was already made"
            )
        }
        Timber.d("Get permission")
        permissionInteractor.requestPermission(this)
        publishLoadingState()
    }

    private fun getLocation() {
        // Called only from onPermissionResult with granted true, so the interactor must already
        // report GRANTED when it delivers that callback, or this throws.
        if (permissionState != PermissionState.GRANTED) {
            throw IllegalStateException(
                    "Attempted to request location without having permission"
            )
        }
        Timber.d("getLocation")
        // The flag is set and published before the request, so a callback that arrives
        // synchronously clears it afterwards rather than being overwritten.
        loadingLocation = true
        publishLoadingState()
        locationLookup.getLocation(this)
    }

    private fun getChannels(location: Location) {
        Timber.d("getChannels(%s)", location)
        loadingChannels = true
        publishLoadingState()
        channelSearch.searchByGeo(location, this@OnboardingLocationPresenter)
    }

    private fun publishLoadingState() {
        // The spinner shows only while finishing with a lookup in flight; e.g. CHOOSING with
        // loadingChannels true still passes false.
        viewRef?.showLoading(userIntent == UserIntent.ENDING && (loadingLocation || loadingChannels))
    }
    // endregion
}
