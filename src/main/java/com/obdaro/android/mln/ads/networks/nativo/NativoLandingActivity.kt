/*
 * Shows a sponsored-content ad in full screen, choosing one of two fragment layouts by the ad's
 * type. Callers build the launch intent with newIntent, which stores the ad data as a serializable
 * extra. onCreate reads it back, makes the toolbar the action bar, then hands off to
 * launchNativeLanding or launchClickOutLanding. Those two differ only in whether the app bar shows
 * and which fragment fills the root view.
 */
package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.obdaro.android.mln.R
import net.sydalor.sdk.NativoAdData
import timber.log.Timber

class NativoLandingActivity : AppCompatActivity() {
  companion object {
    /**
     * The class's simple name is prefixed to the key so it won't clash with other extras in the
     * intent.
     */
    private val EXTRA_AD_DATA = NativoLandingActivity::class.java.simpleName + ".EXTRA_AD_DATA"

    @JvmStatic
    fun newIntent(context: Context, adData: NativoAdData): Intent {
      return Intent(context, NativoLandingActivity::class.java).apply {
        putExtra(EXTRA_AD_DATA, adData)
      }
    }
  }


  private lateinit var adData: NativoAdData
  private lateinit var toolbar: Toolbar
  private lateinit var appBar: AppBarLayout


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_nativo_landing_page)

    // A missing extra and a value of another type both end in this exception, so the activity
    // cannot run without ad data.
    adData = intent?.extras?.getSerializable(EXTRA_AD_DATA) as? NativoAdData
        ?: throw IllegalStateException("Unable to create Landing Activity without ad data")

    toolbar = findViewById(R.id.toolbar)
    appBar = findViewById(R.id.appbar)

    setSupportActionBar(toolbar)

    supportActionBar?.apply {
      setDisplayHomeAsUpEnabled(true)
      setHomeButtonEnabled(true)
      title = getString(R.string.title_sponsored_content)
    }

    // Any other ad type is logged and the activity finishes without adding a fragment.
    when (adData.adType) {
      NativoAdData.NtvAdType.NATIVE -> launchNativeLanding()
      NativoAdData.NtvAdType.CLICKOUT -> launchClickOutLanding()
      else -> {
        Timber.i("Found unknown adType ${adData.adType} when attempting to create landing activity").also { finish() }
      }
    }
  }

  /**
   * Every menu item, including the home-as-up arrow enabled above, closes the activity.
   */
  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    finish()
    return true
  }


  fun launchNativeLanding() {
    supportActionBar?.apply {
      show()
    }

    appBar.visibility = View.VISIBLE

    // replace swaps out any fragment already in root_view, such as one restored when the activity
    // is recreated.
    supportFragmentManager.beginTransaction()
        .replace(R.id.root_view, NativoLandingFragment.newFragment(adData))
        .commit()
  }

  fun launchClickOutLanding() {
    supportActionBar?.hide()
    appBar.visibility = View.GONE

    supportFragmentManager.beginTransaction()
        .replace(R.id.root_view, ClickOutLandingFragment.newInstance(adData))
        .commit()
  }

}
