/*
 * Shows a single weather screen, either radar or forecast, for one channel id, inside an activity
 * whose ads use fixed category values. Callers must create the intent with newIntent, which stores
 * the feature's enum name and the channel id under class-prefixed extra keys. onCreate reads both
 * extras back, and it shows a toast and finishes if either one is missing or invalid. Otherwise it
 * puts the matching fragment into fragment_container and sets the title.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Toast
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.SlotConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment
import com.obdaro.android.mln.application.AdExpirableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.common.base.Optional

class WeatherFragmentActivity : AdExpirableActivity() {

    enum class Feature {
        RADAR, FORECAST
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the activity is already finishing and isExpiring() reports true, onCreate returns
        // here, before the layout is inflated or the extras are read.
        if (isFinishing && isExpiring()) {
            return
        }

        setContentView(R.layout.wx_fragment_activity_layout)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Feature.valueOf throws IllegalArgumentException for an unknown name, so a stored "MAP"
        // becomes null here. A missing extra or a missing bundle also gives null through the safe
        // calls.
        var type: Feature?
        try {
            type = intent.extras?.getString(EXTRA_FEATURE_TYPE)?.let { Feature.valueOf(it) }
        } catch (error: IllegalArgumentException) {
            type = null
        }

        val id = intent.extras?.getString(EXTRA_CHANNEL_ID)
        // Both extras are required. Without them no fragment is added, the user sees a short
        // toast, and the activity closes.
        if (type == null || id == null) {
            Toast.makeText(this, R.string.weather_fragment_unable_to_open, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        when (type) {
            Feature.RADAR -> showRadar(id)
            Feature.FORECAST -> showForecast(id)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The category and subcategory names and ids are constants, so every screen reports the same
     * ad targeting whatever its channel.
     */
    override fun getCategoryName(): String? {
        return "NON_NAV_WX_CAT";
    }

    override fun getSubcategoryName(): String? {
        return "NON_NAV_WX_SUBCAT";
    }

    override fun getCategoryId(): String {
        return "-1";
    }

    override fun getSubcategoryId(): String {
        return "-1";
    }

    /**
     * Ads use the BANNER slot from the CATEGORY context, and the result is null when the
     * configuration has no such slot.
     */
    override fun getSlotConfigurationForContext(adConfiguration: AdConfiguration): SlotConfiguration? {
        return adConfiguration.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER)
    }

    private fun showRadar(channelId: String) {
        val weatherModule = MobileLocalNews.getWeatherModule()
        val fragment = weatherModule.radarProvider.newRadarFragment(channelId)
        // replace removes any fragment already in the container, so the container holds only the
        // newly created fragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        title = getString(R.string.wx_current_radar)
    }

    private fun showForecast(channelId: String) {
        val fragment = WeatherForecastFragment.newInstance(Optional.fromNullable(channelId))
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        title = getString(R.string.wx_current_conditions)
    }

    companion object {
        private val TAG = WeatherFragmentActivity::class.java.simpleName

        /**
         * newIntent and onCreate must both use these keys. The feature is stored by its enum name,
         * and valueOf reverses that.
         */
        private val EXTRA_FEATURE_TYPE = TAG + ".EXTRA_FEATURE_TYPE"
        private val EXTRA_CHANNEL_ID = TAG + ".EXTRA_CHANNEL_ID"

        fun newIntent(context: Context, feature: Feature, channelId: String): Intent {
            val intent = Intent(context, WeatherFragmentActivity::class.java)
            intent.putExtra(EXTRA_FEATURE_TYPE, feature.name)
            intent.putExtra(EXTRA_CHANNEL_ID, channelId)
            return intent
        }
    }
}
