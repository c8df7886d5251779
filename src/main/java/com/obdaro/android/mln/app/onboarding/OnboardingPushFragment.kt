/*
 * Shows the onboarding page where the user opts in to push alerts, with a switch that starts on
 * and a next button, both tinted with a color passed in at creation. Build it with newInstance,
 * because onCreate reads the color and final-page flag from its arguments. Once the view exists,
 * the fragment registers with the hosting OnboardingActivity as a commit listener and sends next
 * clicks to it; onDestroyView undoes both. When the activity commits, the current switch state is
 * handed back to it as the push-alert setting.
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

class OnboardingPushFragment : Fragment(), OnboardingActivity.CommitListener {
    private var color: Int = 0
    private var isFinal: Boolean = false
    private lateinit var nextButton: OutlineButton
    private lateinit var pushImage: ImageView
    private lateinit var pushSwitch: SwitchCompat

    companion object {
        private const val EXTRA_COLOR = "EXTRA_COLOR"
        private const val EXTRA_IS_FINAL = "EXTRA_IS_FINAL"
        /**
         * Values go into the arguments Bundle rather than constructor parameters, so they are
         * restored when the system recreates the fragment; a color of 0 later means no custom
         * tint.
         */
        fun newInstance(@ColorInt color: Int, isFinal: Boolean): OnboardingPushFragment {
            val f = OnboardingPushFragment()
            val args = Bundle()
            args.putInt(EXTRA_COLOR, color)
            args.putBoolean(EXTRA_IS_FINAL, isFinal)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The non-null assertion throws if the fragment was created without newInstance and has no
        // arguments.
        color = arguments!!.getInt(EXTRA_COLOR, 0)
        isFinal = arguments!!.getBoolean(EXTRA_IS_FINAL, false)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.fragment_onboarding_push, container, false)
        pushImage = rootView.findRequiredView<ImageView>(R.id.top_graphic)
        Picasso.with().load(R.drawable.ww_news_icon).into(pushImage)
        pushSwitch = rootView.findRequiredView<SwitchCompat>(R.id.user_prompt)
        pushSwitch.text = getString(R.string.ww_notification_switch)
        pushSwitch.isChecked = true // defaulted to on
        nextButton = rootView.findRequiredView<OutlineButton>(R.id.onboard_progress_button)
        nextButton.text = OnboardingActivity.getProgressText(nextButton.context, isFinal)
        // A color of 0 skips tinting the switch, but the button still receives the raw value
        // through setColor below.
        if (color != 0) {
            // The first state set matches checked and gets the given color; the empty set matches
            // every other state and gets light gray. The checked entry must come first, because
            // the first matching set wins.
            val thumb = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()), intArrayOf(color, Color.LTGRAY))
            pushSwitch.thumbTintList = thumb
            // The track uses the same colors at alpha 112 of 255, about 44% opacity, so it reads
            // lighter than the thumb.
            pushSwitch.trackTintList = thumb.withAlpha(112)
            OnboardingActivity.tintTopBottomDrawable(color, pushSwitch.background)
        }
        nextButton.setColor(color)
        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hosting in any other activity fails here, because both the click target and listener
        // registration require OnboardingActivity.
        val activity = this.activity as? OnboardingActivity ?: throw IllegalStateException("Must be attached to an onboarding activity")
        nextButton.setOnClickListener { activity.continueOnboarding() }
        activity.addListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the click listener and unregistering keep the activity from calling back into a
        // fragment whose view has been destroyed.
        nextButton.setOnClickListener(null)
        val activity = this.activity
        if (activity is OnboardingActivity) {
            activity.removeListener(this)
        }
    }

    override fun onCommitChanges(onboarding: OnboardingActivity) {
        // Reads the switch at commit time, so the value is whatever the user last left it at.
        onboarding.setPushAlertEnabled(pushSwitch!!.isChecked)
    }
}

// Looks up a child view of the given type, failing with a descriptive message when it is missing or of another type
private inline fun <reified T : View> View.findRequiredView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException(
                        "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
