/*
 * Runs the onboarding step where the user picks a weather channel as their location, showing it on
 * a map, in a selector row and in an autocomplete search field. Views are bound in onCreateView.
 * The search adapter and an OnboardingLocationPresenter are built in onViewCreated, and the
 * fragment attaches itself as the presenter's View. Clicks, keyboard actions, list picks and back
 * presses go to the presenter, which calls back through showSelector, showLoading, setNearby,
 * setSelected, complete and publishUpdate. The host must be an OnboardingActivity that is also a
 * PermissionInteractor; the fragment registers as its CommitListener and unregisters in
 * onDestroyView.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment
import android.transition.Fade
import android.transition.TransitionManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.OnboardingActivity.CommitListener
import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.utils.OutlineButton
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchAdapter
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView.OnBackListener
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class OnboardingLocationFragment : Fragment(), CommitListener, OnClickListener, OnBackListener, OnboardingLocationPresenter.View, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
    /**
     * Treats both a hardware Enter (IME_NULL) and the Done action as "submit". Submitting on an
     * empty field only closes the selector. With text typed and at least one suggestion, the first
     * suggestion is chosen, e.g. three matches for "Spr" picks item 0. With text but no matches
     * nothing happens, yet the event is still consumed.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        when (actionId) {
            // Only the key-down half counts, so the matching key-up does not submit a second time.
            EditorInfo.IME_NULL -> handled = event != null && event.action == KeyEvent.ACTION_DOWN
            EditorInfo.IME_ACTION_DONE -> handled = true
            else -> {
            }
        }
        if (handled) {
            val text = v.text
            if (text == null || text.isEmpty())
                presenter?.hideSelector()
            else if (searchAdapter.count > 0) {
                presenter?.hideSelector()
                presenter?.selectChannel(searchAdapter.getItem(0) as WeatherContentChannel)
            }
        }
        return handled
    }

    /**
     * The selector closes on every pick, but a channel is only chosen when the item really is a
     * WeatherContentChannel.
     */
    override fun onItemClick(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        presenter?.hideSelector()
        (searchAdapter.getItem(position) as? WeatherContentChannel?)?.let {
            presenter?.selectChannel(it)
        }
    }

    /**
     * Walks every view under the root inside a Fade transition. The search field and its back
     * button follow `showing`, the spinner keeps whether it is currently visible, and every other
     * view takes the opposite. Hidden views become INVISIBLE rather than GONE so the layout does
     * not shift, which also turns a GONE spinner into INVISIBLE.
     */
    override fun showSelector(showing: Boolean) {
        val rootView = view as ViewGroup
        TransitionManager.beginDelayedTransition(rootView, Fade())
        rootView.allViews().forEach {
            val showView = when {
                it.id == searchView.id -> showing
                it.id == searchBackButton.id -> showing
                it.id == progressSpinner.id -> progressSpinner.visibility == View.VISIBLE
                else -> !showing
            }
            it.visibility = if (showView) View.VISIBLE else View.INVISIBLE
        }
        // Needs an attached activity to reach the input method service.
        with(activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) {
            if (showing) {
                // Clearing the text before opening the drop-down shows the adapter's unfiltered
                // list rather than the previous query's matches.
                searchView.setText("")
                searchView.invalidate()
                searchView.showDropDown()
                searchView.requestFocus()
                toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
            } else {
                searchView.dismissDropDown()
                // The keyboard is hidden through the search field's window token, which ties it to
                // this fragment's window.
                hideSoftInputFromWindow(searchView.windowToken, 0)
            }
        }
    }

    /**
     * While loading, the spinner replaces the progress button. Both the button and the selector
     * background stop taking clicks and focus, so the user can neither continue nor open the
     * search. Afterwards the spinner is GONE and both become usable again.
     */
    override fun showLoading(loading: Boolean) {
        if (loading) {
            progressSpinner.visibility = View.VISIBLE
            progressButton.visibility = View.INVISIBLE
            progressButton.isClickable = false
            progressButton.isFocusable = false
            locationBackground.isClickable = false
            locationBackground.isFocusable = false
        } else {
            progressSpinner.visibility = View.GONE
            progressButton.visibility = View.VISIBLE
            progressButton.isClickable = true
            progressButton.isFocusable = true
            locationBackground.isClickable = true
            locationBackground.isFocusable = true
        }
    }

    /**
     * A value of 0 means no custom tint; see onCreateView.
     */
    private var color: Int = 0
    private lateinit var locationLabel: TextView
    private lateinit var progressSpinner: ProgressBar
    private lateinit var searchView: WeatherSearchCompleteView
    private lateinit var searchBackButton: ImageView
    /**
     * Stays null until onViewCreated, which is why every call goes through `?.`.
     */
    private var presenter: OnboardingLocationPresenter? = null
    private lateinit var searchViews: List<View>
    private lateinit var titleView: TextView
    private lateinit var locationBackground: View
    private lateinit var searchAdapter: WeatherSearchAdapter
    private lateinit var descriptionView: TextView
    private lateinit var locationText: TextView
    private lateinit var progressButton: OutlineButton

    private lateinit var mapView: MapVisual
    private var hasWeather: Boolean = false

    private val searchIsVisible: Boolean
        get() = searchView.visibility == View.VISIBLE

    /**
     * Chooses the progress button's text through OnboardingActivity.getProgressText.
     */
    private var isFinal: Boolean = false

    /**
     * The arguments must exist, so the fragment has to be created through newInstance or this
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        color = arguments!!.getInt(EXTRA_COLOR, 0)
        isFinal = arguments!!.getBoolean(EXTRA_IS_FINAL, false)
        hasWeather = arguments!!.getBoolean(EXTRA_HAS_WEATHER_ALERTS, false)
    }

    /** Finds a view of the given type, failing with a descriptive error when it is missing or of another type. */
    private inline fun <reified T : View> View.findRequired(id: Int): T =
            findViewById<View>(id) as? T
                    ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater!!.inflate(R.layout.fragment_onboarding_location, container, false)

        val tinter = MobileLocalNews.getAppThemeTinter()
        // The interactive Google map is used only when Play Services reports SUCCESS; any other
        // result falls back to the static map.
        mapView = if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
            GoogleMapVisual(context!!, savedInstanceState)
        else StaticMapVisual(context!!)
        (rootView.findRequired<ViewGroup>(R.id.map_view)).addView(mapView.view)
        titleView = rootView.findRequired(R.id.title)
        descriptionView = rootView.findRequired(R.id.description)
        locationLabel = rootView.findRequired(R.id.selector_label)
        locationBackground = rootView.findRequired(R.id.selector_background)
        locationBackground.setOnClickListener(this)

        progressButton = rootView.findRequired(R.id.onboard_progress_button)
        progressButton.setText(OnboardingActivity.getProgressText(progressButton.context, isFinal))
        progressButton.setOnClickListener(this)
        progressSpinner = rootView.findRequired(R.id.loadingSpinner)
        progressSpinner.indeterminateDrawable.setColorFilter(tinter.tintFilter())
        locationText = rootView.findRequired(R.id.selector_location)

        // The button, the location text and the selector background's drawable are tinted only
        // when a non-zero color was passed.
        if (color != 0) {
            progressButton.setColor(color)
            locationText.setTextColor(color)
            OnboardingActivity.tintTopBottomDrawable(color, locationBackground.background)
        }

        searchView = rootView.findRequired(R.id.search_view)
        searchView.setOnBackListener(this)
        searchView.setOnItemClickListener(this)
        // Pushes the suggestion list down by the small_margin dimension, converted to whole
        // pixels.
        searchView.dropDownVerticalOffset = searchView.context.resources.getDimension(R.dimen.small_margin).toInt()
        searchView.setOnEditorActionListener(this)


        searchBackButton = rootView.findRequired(R.id.search_back_button)
        searchBackButton.setOnClickListener(this)

        searchViews = listOf(searchView, searchBackButton)
        // The title is fixed. The description and selector label switch to their alert wording
        // when the step was created with weather alerts.
        setAlertCopyText(hasWeather)

        return rootView
    }

    /**
     * The presenter is detached but not cleared; onViewCreated replaces it with a new one next
     * time. Listeners are removed, and only a Google map needs an explicit destroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.detach()
        progressButton.setOnClickListener(null)
        locationBackground.setOnClickListener(null)
        searchBackButton.setOnClickListener(null)
        searchView.setOnBackListener(null)
        (mapView as? GoogleMapVisual)?.onDestroy()
        (activity as? OnboardingActivity)?.removeListener(this)
    }

    /**
     * The adapter and presenter are built here, after the views exist. The presenter is attached
     * before resolveNearby, so results from that call can reach this fragment. The host check runs
     * last and throws if the activity is not an OnboardingActivity.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val weatherModule = MobileLocalNews.getWeatherModule()
        searchAdapter = WeatherSearchAdapter(weatherModule.discovery as ChannelNameLookup<WeatherContentChannel>)
        searchView.setAdapter(searchAdapter)

        val searchInteractor = ChannelSearchInteractor.Impl(weatherModule.discovery as ChannelGeoLookup<WeatherContentChannel>)
        // Location updates come through an ObservableLocationService bound to the activity, with a
        // 1 second interval passed to the interactor.
        val locationInteractor = LocationInteractor.Impl(ObservableLocationService(activity), 1, TimeUnit.SECONDS)
        val permissionInteractor = activity as? PermissionInteractor ?: throw IllegalStateException("OnboardingLocationFragment must be hosted by a PermissionInteractor")
        presenter = OnboardingLocationPresenter(searchInteractor, locationInteractor, permissionInteractor)
        presenter?.attach(this)
        presenter?.resolveNearby(MobileLocalNews.getDetectedLocation())

        (activity as? OnboardingActivity)?.addListener(this)
                ?: throw IllegalStateException("Unable to use OnboardingLocationFragment outside of OnboardingActivity")
    }

    /**
     * Holds the pending permission timer so the next visibility change can cancel it.
     */
    private var visibleSub: Subscription? = null
    /**
     * Each time the page becomes visible, the permission request is delayed 1 second on the main
     * thread. Any change in visibility first cancels the pending request, so leaving the page
     * within that second means no request is made. If the presenter does not exist yet, the
     * request is skipped.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        visibleSub?.unsubscribe()
        if (isVisibleToUser)
            visibleSub = Observable.timer(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe {
                Timber.i("requesting permission")
                presenter?.requestPermission()
            }
    }

    /**
     * Routes clicks by view id: the progress button completes the step, the selector background
     * opens the search and the back arrow closes it.
     */
    override fun onClick(v: View) {
        when {
            v.id == progressButton.id -> presenter?.complete()
            v.id == locationBackground.id -> presenter?.openSelector()
            v.id == searchBackButton.id -> presenter?.hideSelector()
        }
    }

    /**
     * Back is consumed only while the search field is visible, closing it; otherwise false lets
     * the activity handle the press.
     */
    override fun onBackPressed(): Boolean {
        val handled = searchIsVisible
        if (handled)
            presenter?.hideSelector()
        return handled
    }

    /**
     * The nearby channels become the adapter's default list, the one shown before anything is
     * typed.
     */
    override fun setNearby(nearby: List<WeatherContentChannel>) {
        searchAdapter.setDefaultChannels(nearby)
    }

    /**
     * A null channel also clears the location text. The map is only moved when a channel is
     * present, using its latitude and longitude.
     */
    override fun setSelected(channel: WeatherContentChannel?) {
        mapView.view.bindOrHide(channel, true) {
            mapView.setLocation(it.latitude, it.longitude)
        }
        locationText.text = channel?.name
    }

    /**
     * Hands control back to the activity to move past this step. It throws if the host is not an
     * OnboardingActivity.
     */
    override fun complete() {
        (activity as? OnboardingActivity)?.continueOnboarding()
                ?: throw IllegalStateException("Must be attached to OnboardingActivity")
    }

    /**
     * Passes the device location, the user's chosen channel and the channel resolved for that
     * location to the activity, which stores them; any of the three may be null.
     */
    override fun publishUpdate(location: Location?, selected: WeatherContentChannel?, resolved: WeatherContentChannel?) {
        (activity as? OnboardingActivity)?.setLocationUpdate(location, selected, resolved)
                ?: throw IllegalStateException("Must be attached on OnboardingActivity")
    }

    /**
     * When the activity commits onboarding, the presenter is asked to publish the location state
     * to the app.
     */
    override fun onCommitChanges(onboarding: OnboardingActivity) {
        presenter?.publishAppUpdate()
    }

    private fun setAlertCopyText(hasAlerts: Boolean) {
        titleView.text = getString(R.string.onboarding_location_title)

        if (!hasAlerts) {
            descriptionView.text = getString(R.string.onboarding_location_description)
            locationLabel.text = getString(R.string.onboarding_location_selector)
        } else {
            descriptionView.text = getString(R.string.onboarding_location_description_alert)
            locationLabel.text = getString(R.string.onboarding_location_selector_alert)
        }
    }

    /**
     * Implemented by both GoogleMapVisual and StaticMapVisual. Its view is added to the map
     * container, and setLocation moves it to a coordinate.
     */
    interface MapVisual {
        val view: View
        fun setLocation(latitude: Double, longitude: Double)
    }

    companion object {

        private const val EXTRA_COLOR = "EXTRA_COLOR"
        private const val EXTRA_IS_FINAL = "EXTRA_IS_FINAL"
        private const val EXTRA_HAS_WEATHER_ALERTS = "EXTRA_HAS_WEATHER_ALERTS"

        /**
         * Packs the color, final-step flag and weather-alert flag into the arguments that onCreate
         * requires.
         */
        @JvmStatic
        fun newInstance(color: Int, isFinal: Boolean, hasWeather: Boolean): OnboardingLocationFragment {
            val fragment = OnboardingLocationFragment()
            val args = Bundle()
            args.putInt(EXTRA_COLOR, color)
            args.putBoolean(EXTRA_IS_FINAL, isFinal)
            args.putBoolean(EXTRA_HAS_WEATHER_ALERTS, hasWeather)
            fragment.arguments = args

            return fragment
        }
    }

}
