/*
 * Shows a radar weather map whose layers, opacity, map type and animation are driven by a
 * BaronsLayerPresenter, plus an optional current-conditions panel with its own presenter.
 * onCreateView finds the views and builds the map manager and conditions holder. onActivityCreated
 * then builds the layer presenter from the weather module's radar provider, and creates the
 * conditions presenter only when no locked channel id was passed in. The presenters attach in
 * onStart and detach in onStop, and call back through the View methods, which forward to the map
 * manager. Button taps, dialog choices and map long clicks flow back into the presenters, so
 * onCreateView must run before onActivityCreated wires those listeners.
 */
package com.obdaro.android.mln.app.radar.barons.mvp

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.bradanor.velocityweather.Map.WeatherMap
import com.bradanor.velocityweather.Map.WeatherMapView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity
import com.obdaro.android.mln.app.interactor.ConditionsInteractor
import com.obdaro.android.mln.app.interactor.WeatherStateInteractor
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.app.radar.barons.BaronsLayer
import com.obdaro.android.mln.app.radar.barons.BaronsMapManager
import com.obdaro.android.mln.app.radar.conditions.GoogleMapMarkerManager
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsView
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsViewHolder
import com.obdaro.android.mln.app.radar.conditions.WeatherConditionsPresenter
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment
import com.obdaro.android.mln.app.radar.settings.MapSettingsPreferenceFragment
import com.obdaro.android.mln.app.radar.settings.MapType
import com.obdaro.android.mln.app.radar.settings.RadarSettings
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.tools.view.ScaleVisibilityAnimator
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng

import timber.log.Timber

/**
 * Implements the listener interfaces of the conditions widget, both preference dialogs and the
 * weather map, so all of their callbacks land in this fragment and are routed to a presenter.
 */
class BaronsRadarFragment : Fragment(),
        RadarConditionsView.ConditionsListener,
        MapLayerPreferenceFragment.OnLayerChangeListener,
        MapSettingsPreferenceFragment.OnMapSettingsChangedListener,
        BaronsLayerPresenter.View,
        WeatherMap.OnWeatherMapLongClickListener
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the settings item is not added.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null inflater throws here.
        val view = inflater!!.inflate(R.layout.fragment_barons_weather, container, false)

        // Each lookup pairs `as?` with error(), so a missing id or a wrong view type fails at once
        // with an IllegalStateException naming the resource entry and the expected class. It does
        // not fail later with a cast or null error.
        animationButton = (view.findViewById(R.id.action_button) as? FloatingActionButton
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.action_button)} and type ${FloatingActionButton::class.java.simpleName}"))
                .also {
                    it.setColorFilter(theme.tintFilter())
                    it.setRippleColor(theme.color)
                }
        layerSelectButton = (view.findViewById(R.id.layer_button) as? FloatingActionButton
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.layer_button)} and type ${FloatingActionButton::class.java.simpleName}"))
                .also {
                    it.setColorFilter(theme.tintFilter())
                    it.setRippleColor(theme.color)
                }
        animationProgressBar = (view.findViewById(R.id.animation_progress) as? ProgressBar
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.animation_progress)} and type ${ProgressBar::class.java.simpleName}"))
                .also {
                    it.progressDrawable.setColorFilter(theme.tintFilter())
                }
        // setAnimating shows and hides the progress bar through this animator rather than setting
        // the bar's visibility directly.
        progressVisibilityAnimator = ScaleVisibilityAnimator(animationProgressBar)

        // This is the nested bundle written by onSaveInstanceState. It is null on first creation.
        val wmMapSavedState = savedInstanceState?.getBundle(SS_MAP_SAVED_STATE)
        // The map view is created before its inner Google map view is looked up
        mapView = view.findViewById(R.id.radar_view) as? WeatherMapView
                ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.radar_view)} and type ${WeatherMapView::class.java.simpleName}")
        mapView.onCreate(wmMapSavedState)

        // The inner Google MapView lives inside mapView's own hierarchy, so it is looked up there
        // and not on the fragment root.
        val mapMarker = GoogleMapMarkerManager(
                mapView.findViewById(R.id.wm_WeatherMapView_GoogleMapView) as? MapView
                        ?: error("Unable to find view with id ${mapView.resources.getResourceEntryName(R.id.wm_WeatherMapView_GoogleMapView)} and type ${MapView::class.java.simpleName}"))

        // The map manager receives the progress bar as well as the map. Every layer, opacity, type
        // and animation change from the presenter is forwarded to it.
        mapManager = BaronsMapManager(
                mapView,
                animationProgressBar)

        conditionsViewHolder = RadarConditionsViewHolder(
                view.findViewById(R.id.conditions_widget) as? RadarConditionsView
                        ?: error("Unable to find view with id ${view.resources.getResourceEntryName(R.id.conditions_widget)} and type ${RadarConditionsView::class.java.simpleName}"),
                mapMarker)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // newInstance always sets an arguments bundle but stores the id only when it is non-null,
        // so null here means the location is not locked.
        val intentChannelId = arguments.getString(ARGS_LOCKED_CHANNEL_ID)
        val weatherModule = MobileLocalNews.getWeatherModule()
        val weatherProvider = weatherModule.radarProvider
        // Fails with an IllegalStateException when the module's provider is any other
        // RadarProvider variant.
        val radarProvider = weatherProvider as? RadarProvider.Barons
                ?: error("Unable to create Barons Radar Fragment without a Barons Radar Provider")
        val barronsProductConfig = radarProvider.productConfig
        val radarSettings = RadarSettings.Preferences.from(context)
        val conditionInteractor = WeatherStateInteractor.Impl(weatherModule.state, weatherModule.manager)
        presenter = BaronsLayerPresenter(
                barronsProductConfig,
                radarSettings,
                conditionInteractor,
                intentChannelId)

        // conditionsPresenter stays null in locked mode, and the `?.` calls in onStart, onStop,
        // setMapCenter and onConditionsClick rely on that.
        if (intentChannelId == null) {
            Timber.i("enabling current conditions because we are not locking the location")
            conditionsPresenter = WeatherConditionsPresenter(
                    ConditionsInteractor.Impl(weatherModule.discovery, weatherModule.service),
                    weatherModule.state)
            conditionsViewHolder.isShowing = true
        } else {
            Timber.i("disabling current conditions and marker because the location is locked")
            conditionsViewHolder.isShowing = false
        }

        // Runs last because the listener lambdas call presenter, and setListeningToViews reads
        // conditionsViewHolder.isShowing, which is set just above.
        setListeningToViews(true)
    }

    override fun onStart() {
        super.onStart()
        // Attached only between onStart and onStop, so presenter callbacks reach the views only
        // while the fragment is started.
        presenter.attach(this)
        conditionsPresenter?.attach(conditionsViewHolder)
    }

    override fun onResume() {
        super.onResume()
        // mapExt is resumed here, paused in onPause and destroyed in onDestroy, alongside the
        // matching mapView calls.
        mapManager.mapExt.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        val wmSavedState = Bundle()
        // Map state goes into its own bundle nested under SS_MAP_SAVED_STATE, which onCreateView
        // reads back and passes to mapView.onCreate.
        mapView.onSaveInstanceState(wmSavedState)
        outState?.putBundle(SS_MAP_SAVED_STATE, wmSavedState)
    }

    override fun onPause() {
        super.onPause()
        mapManager.mapExt.onPause()
        mapView.onPause()
        // The launch guard is cleared when the fragment pauses, so the next location-select or
        // conditions launch is allowed again.
        hasPendingActivityLaunch = false
    }

    override fun onStop() {
        super.onStop()
        presenter.detach()
        conditionsPresenter?.detach()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapManager.mapExt.onDestroy()
        mapView.onDestroy()
        // Drops the click listeners and callbacks that capture this fragment and the presenter.
        setListeningToViews(false)
        conditionsViewHolder.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request code 1 is the one openLocationSelect passes to startActivityForResult. Any
            // other request code is ignored.
            1 -> {
                // The channel selection screen's result code is compared against a resource id.
                // When they match, the presenter is asked to recompute the map center.
                if (resultCode == R.id.channel_selection_activity_channel_selected) {
                    Timber.i("forcing channel update because a channel was selected")
                    presenter.requestMapCenterUpdate()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // With no context (fragment detached), no item is added. With a null menu, the elvis
        // branch logs a warning whose Throwable carries the stack trace.
        context?.let {
            val drawable = ContextCompat.getDrawable(it, R.drawable.icon_menu_settings)
            drawable.colorFilter = theme.invertibleColorFilter()
            val colorFilteredDrawable = drawable
            menu?.add(Menu.NONE, R.id.weather_radar_settings, Menu.NONE, R.string.weather_fragment_radar_settings)
                    ?.setIcon(colorFilteredDrawable)
                    ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    ?: Timber.w(Throwable(), "onCreateOptionsMenu was called with a null menu")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The settings item is handed to the presenter to act on. Every other item falls through
        // to the superclass.
        if (item?.itemId == R.id.weather_radar_settings) {
            presenter.configureMap()
            return false
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun setMapCenter(center: LatLng) {
        // The center goes to the map manager with a fixed 7.0f second argument, and to the
        // conditions presenter with false. A map long click passes true instead.
        mapManager.setViewport(center, 7.0f)
        conditionsPresenter?.setLocation(center, false)
    }

    override fun setPrimaryLayer(primary: BaronsLayer) {
        mapManager.primaryLayer = primary
    }

    override fun setSecondaryLayers(secondary: Set<BaronsLayer>) {
        mapManager.secondaryLayers = secondary
    }

    override fun setAnimating(isAnimating: Boolean) {
        // For example, setAnimating(true) shows the progress bar, sets the pause icon and starts
        // the manager animating. false hides the bar and shows the play icon.
        when (isAnimating) {
            true -> progressVisibilityAnimator.visibility = View.VISIBLE
            else -> progressVisibilityAnimator.visibility = View.GONE
        }
        animationButton.setImageResource(
                when (isAnimating) {
                    true -> R.drawable.icon_radar_pause
                    else -> R.drawable.icon_radar_play
                })
        mapManager.isAnimating = isAnimating
    }

    override fun setOpacity(alpha: Float) {
        mapManager.opacity = alpha
    }

    override fun setMapType(mapType: MapType) {
        mapManager.mapType = mapType
    }

    override fun openLocationSelect() {
        // Shared with onConditionsClick: after either launch, both are blocked until onPause
        // resets the flag, so repeated taps start only one activity.
        if (!hasPendingActivityLaunch) {
            context?.let {
                var intent = ChannelSelectionActivity.newIntent(it)
                startActivityForResult(intent, 1)
                hasPendingActivityLaunch = true
            }
        }
    }

    override fun openLayerSelection(layerSelect: BaronsLayerPresenter.LayerSelectionData) {
        // One pendingDialog reference is shared by both dialog openers, so only one layer or
        // settings dialog can be visible at a time. A dismissed dialog reports not visible, which
        // allows a new one.
        if (pendingDialog?.isVisible == true) {
            Timber.i("ignoring request to open layer selection while another request is already in progress")
            return
        }
        val primaryLayers = layerSelect.primaryLayers.map {
            MapLayerPreferenceFragment.Layer(it.label, it.code)
        }
        // Each secondary is destructured as (isSelected, layer). A null secondaries list yields an
        // empty set.
        val secondaryLayers = layerSelect.secondaries?.map { (isSelected, layer) ->
            MapLayerPreferenceFragment.SelectableLayer(layer.label, layer.code, isSelected)
        }?.toSet() ?: emptySet()
        val dialogBuilder = MapLayerPreferenceFragment.bottomDialog(
                layerSelect.primaryIndex,
                primaryLayers
        ) {
            // The dimension is truncated to whole pixels, for example 240.6 becomes 240.
            // `this.secondaryLayers` is the builder's property, set from the local value of the
            // same name.
            heightPx = context.resources.getDimension(R.dimen.map_layer_selector_height).toInt()
            this.secondaryLayers = secondaryLayers
        }

        val dialog = dialogBuilder.build()
        // Shown through the child fragment manager under a fixed tag.
        dialog.show(childFragmentManager, MAP_LAYER_PICKER_TAG)
        pendingDialog = dialog
    }

    override fun openMapSettings(mapType: MapType, opacity: Float) {
        if (pendingDialog?.isVisible == true) {
            Timber.i("ignoring request to open map settings while another request is already in progress")
        } else {
            val dialogBuilder = MapSettingsPreferenceFragment.bottomDialog(mapType, opacity)
            val dialog = dialogBuilder.build()

            dialog.show(childFragmentManager, MAP_SETTINGS_PICKER_TAG)
            pendingDialog = dialog
        }
    }

    // Turns every view and map callback on or off together. onActivityCreated enables them and
    // onDestroy disables them.
    private fun setListeningToViews(enable: Boolean) {
        Timber.d("Setting view listeners to enable=%s", enable)
        if (enable) {
            animationButton.setOnClickListener { presenter.toggleAnimation() }
            layerSelectButton.setOnClickListener { presenter.selectLayers() }
            // Long clicks and the conditions listener are wired only when conditions are showing,
            // because onWeatherMapLongClick throws when conditionsPresenter is null.
            if (conditionsViewHolder.isShowing) {
                conditionsViewHolder.listener = this
                mapManager.setOnLongClickListener(this)
            }
            // Only a stop (false) reported by the manager is forwarded, so the presenter's
            // animation state follows the map when the map stops on its own. true is ignored.
            mapManager.onAnimationChangedListener = { if (!it) presenter.stopAnimation() }
        } else {
            animationButton.setOnClickListener(null)
            layerSelectButton.setOnClickListener(null)
            conditionsViewHolder.listener = null
            mapManager.setOnLongClickListener(null)
            mapManager.onAnimationChangedListener = null
        }
    }

    override fun onWeatherMapLongClick(location: LatLng?) {
        (conditionsPresenter ?:
                error("OnWeatherMapLongClick was listening for interactions when we didn't have a presenter configured"))
                .apply {
                    // Gives haptic feedback, then passes the pressed location with true, unlike
                    // setMapCenter's false.
                    mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    setLocation(location, true)
                }
    }

    override fun onSelectLocationClick() {
        presenter.selectLocation()
    }

    override fun onConditionsClick() {
        // A null conditionsPresenter still sets the flag, blocking location select until the next
        // pause.
        if (!hasPendingActivityLaunch) {
            conditionsPresenter?.openCurrentConditions()
            hasPendingActivityLaunch = true
        }
    }

    override fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType)
            = presenter.setMapType(mapType)

    override fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float)
            = presenter.setOpacity(opacity)

    // The dialogs report layer objects, but the presenter receives only their codes.
    override fun onPrimaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedPrimary: MapLayerPreferenceFragment.Layer)
            = presenter.setPrimary(selectedPrimary.code)

    // The set is mapped to a list of codes in the set's iteration order.
    override fun onSecondaryLayerChanged(preferenceFragment: MapLayerPreferenceFragment, selectedSecondaryLayers: Set<MapLayerPreferenceFragment.SelectableLayer>)
            = presenter.setSecondaryLayers(selectedSecondaryLayers.map { it.code })

    private lateinit var mapView: WeatherMapView
    private lateinit var mapManager: BaronsMapManager
    private lateinit var presenter: BaronsLayerPresenter
    // Non-null only when no locked channel id was given.
    private var conditionsPresenter: WeatherConditionsPresenter? = null

    private lateinit var conditionsViewHolder: RadarConditionsViewHolder
    private lateinit var animationButton: FloatingActionButton
    private lateinit var layerSelectButton: FloatingActionButton
    private lateinit var animationProgressBar: ProgressBar
    private lateinit var progressVisibilityAnimator: ScaleVisibilityAnimator

    // Fetched when the fragment is constructed. Tints both action buttons, the progress drawable
    // and the settings menu icon.
    private val theme = MobileLocalNews.getAppThemeTinter()
    // Set by openLocationSelect and onConditionsClick, cleared in onPause.
    private var hasPendingActivityLaunch = false

    /**
     * cached reference to a dialog.  Since we don't signal the presenter/view back when a dialog finishes, we want to
     * make sure we don't spin off extra dialogs.
     */
    private var pendingDialog: DialogFragment? = null


    companion object {

        /**
         * Written by newInstance and read in onActivityCreated.
         */
        private const val ARGS_LOCKED_CHANNEL_ID = "ARGS_KEY_LOCKED_LOCATION"
        private const val MAP_LAYER_PICKER_TAG = "MAP_LAYER_PICKER_TAG"
        private const val MAP_SETTINGS_PICKER_TAG = "MAP_SETTINGS_PICKER_TAG"
        private const val SS_MAP_SAVED_STATE = "SS_MAP_SAVED_STATE"

        @JvmStatic
        fun newInstance(channelId: String? = null): BaronsRadarFragment {
            val frag = BaronsRadarFragment()
            val args = Bundle()
            channelId?.let { args.putString(ARGS_LOCKED_CHANNEL_ID, channelId) }
            frag.arguments = args
            return frag
        }
    }
}
