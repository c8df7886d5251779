/*
 * Shows an onboarding step where the user turns weather alerts on or off, built through
 * newInstance so onCreate can read the color and final-step flag. onCreateView builds the image,
 * switch and next button, tinting the switch when a color is given. onViewCreated then wires the
 * button to continueOnboarding and registers with the host as a commit listener, and onDestroyView
 * undoes both. On commit, the switch state goes to setWeatherUpdate.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.onboarding.utils.OutlineButton
import com.squareup.picasso.Picasso

class OnboardingWeatherAlertFragment : Fragment(), OnboardingActivity.CommitListener {
  /**
   * A value of 0 skips the switch tinting in onCreateView.
   */
  private var color: Int = 0
  private var isFinal: Boolean = false

  private lateinit var alertImage: ImageView
  private lateinit var alertSwitch: SwitchCompat
  private lateinit var nextButton: OutlineButton

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Throws if the fragment was created without an arguments bundle.
    color = arguments!!.getInt(EXTRA_COLOR, 0)
    isFinal = arguments!!.getBoolean(EXTRA_IS_FINAL, false)
  }

  private inline fun <reified T : View> View.findRequiredView(id: Int): T =
      findViewById<View>(id) as? T
          ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater!!.inflate(R.layout.fragment_onboarding_weather, container, false)
    alertImage = view.findRequiredView<ImageView>(R.id.alert_image).apply {
      Picasso.with().load(R.drawable.ww_alert).into(this)
    }
    alertSwitch = view.findRequiredView<SwitchCompat>(R.id.user_prompt).apply {
      text = getString(R.string.ww_weather_alerts)
      // The switch starts checked, so alerts are opted in unless the user turns them off.
      isChecked = true
    }
    nextButton = view.findRequiredView<OutlineButton>(R.id.onboard_progress_button).apply {
      text = OnboardingActivity.getProgressText(context, isFinal)
    }
    if (color != 0) {
      // Checked maps to the given color, and the empty state set matches any other state, giving
      // light gray. Order matters because the first matching set wins.
      val tintList = ColorStateList(
          arrayOf(
              intArrayOf(android.R.attr.state_checked),
              IntArray(0)
          ),
          intArrayOf(color, Color.LTGRAY)
      )
      alertSwitch.apply {
        thumbTintList = tintList
        // 255 * 44 / 100 is 112 in integer math, which makes the track about 44% opaque.
        trackTintList = tintList.withAlpha(255 * 44 / 100)
        OnboardingActivity.tintTopBottomDrawable(color, background)
      }
    }
    nextButton.setColor(color)
    return view
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Throws if the host activity is not an OnboardingActivity.
    val onboarding = activity as? OnboardingActivity ?: throw IllegalStateException("Must be attached to an onboard activity")
    nextButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        onboarding.continueOnboarding()
      }
    })
    onboarding.addListener(this)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Detaching both hooks stops the activity from calling onCommitChanges, which reads
    // alertSwitch, after this view is destroyed.
    nextButton.setOnClickListener(null)
    (activity as? OnboardingActivity)?.removeListener(this)
  }

  override fun onCommitChanges(onboarding: OnboardingActivity) {
    // Reads the switch at commit time, so the last toggle before committing wins.
    onboarding.setWeatherUpdate(alertSwitch.isChecked)
  }

  companion object {
    private const val EXTRA_COLOR = "EXTRA_COLOR"
    private const val EXTRA_IS_FINAL = "EXTRA_IS_FINAL"

    fun newInstance(@ColorInt color: Int, isFinal: Boolean) =
        OnboardingWeatherAlertFragment().apply {
          arguments = Bundle().apply {
            putInt(EXTRA_COLOR, color)
            putBoolean(EXTRA_IS_FINAL, isFinal)
          }
        }
  }
}
