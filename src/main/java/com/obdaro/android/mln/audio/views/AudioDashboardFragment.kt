/*
 * Shows a slide-in audio dashboard for a media session whose token comes from the fragment
 * arguments, and serves as the presenter's View. The token is read in onCreate, the views are
 * bound in onCreateView, and the presenter is built in onActivityCreated, so the presenter is
 * first available in onStart. The presenter is attached only while the dashboard is open and the
 * fragment is started. The dashboard is opened or closed through the options menu item or the
 * click-out area. During a seek-bar drag, the dragged value takes precedence over session position
 * updates and is sent as a seek when the user releases the bar. When the session dies, the hosting
 * activity is asked to remove the fragment.
 */
package com.obdaro.android.mln.audio.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import kotlin.jvm.JvmStatic

class AudioDashboardFragment : Fragment(),
  View.OnClickListener,
  SeekBar.OnSeekBarChangeListener,
  AudioDashPresenter.View {
  private lateinit var dashboardView: AudioDashboardViewGroup
  private lateinit var clickOutView: View
  private lateinit var presenter: AudioDashPresenter

  private lateinit var token: MediaSessionCompat.Token
  private lateinit var optionsIcon: Drawable

  private var visibleAnimation: ObjectAnimator? = null
  /**
   * Starts false, so onStart does not attach the presenter until the user first opens the
   * dashboard.
   */
  var isDashVisible = false
    private set

  /**
   * Null when no drag is in progress; during a drag it holds the thumb position in milliseconds.
   */
  private var userSeeking: Int? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The arguments are written by newInstance; a fragment created without a token fails here.
    token = (arguments.getParcelable<MediaSessionCompat.Token>(ARGS_SESSION_TOKEN)
      ?: throw IllegalStateException(("Unable to create audio dashboard fragment without a token")))
    // Opting in is needed so that onCreateOptionsMenu adds the dashboard toggle.
    setHasOptionsMenu(true)
  }

  override fun onCreateView(
    inflater: LayoutInflater?,
    container: ViewGroup?,
    savedInstanceState: Bundle?
   ): View {
    val root: View = inflater!!.inflate(R.layout.fragment_audio_dashboard, container, false)

    // A missing view or a view of another type both fail, and the message includes the resource
    // name of the id.
    dashboardView = root.findViewById(R.id.content_root) as? AudioDashboardViewGroup
      ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.content_root)}" +
        " and type ${AudioDashboardViewGroup::class.java.simpleName}")
    dashboardView.setControlListener(this)
    dashboardView.setSeekBarListener(this)

    clickOutView = root.findViewById(R.id.dash_click_out) ?: throw IllegalStateException(
      "Unable to find view with id ${root.resources.getResourceEntryName(R.id.dash_click_out)} and type ${View::class.java.simpleName}")
    clickOutView.setOnClickListener(this)

    return root
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val context = activity!!
    // Built here because it needs the activity context; onCreateOptionsMenu later uses it as the
    // item icon.
    optionsIcon = ContextCompat.getDrawable(context, R.drawable.ic_audio_dash)!!.apply {
      colorFilter = MobileLocalNews.getAppThemeTinter().invertibleColorFilter()
    }
    // A new interactor and presenter are created each time the activity is created.
    val interactor = MediaSessionInteractor.Impl(context, token)
    presenter = AudioDashPresenter(interactor)
  }

  override fun onStart() {
    super.onStart()
    // Reattaches after a restart only if the dashboard was open; onStop detaches regardless.
    if (isDashVisible) {
      presenter.attachView(this@AudioDashboardFragment)
    }
  }

  override fun onStop() {
    super.onStop()
    presenter.detachView()
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    menu?.add(Menu.NONE, Menu.NONE, 1, R.string.audio_dashboard)
      ?.setIcon(optionsIcon)
      ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // The item is added with Menu.NONE as its id, so it is recognised by its title instead.
    return if (item?.title == getString(R.string.audio_dashboard)) {
      toggleVisible()
      true
    } else {
      super.onOptionsItemSelected(item)
    }
  }

  fun toggleVisible() {
    isDashVisible = !isDashVisible
    // Cancelling first stops two animators from driving slideAmount at once.
    visibleAnimation?.cancel()
    visibleAnimation = createAnimator(isDashVisible).also { it.start() }
    when (isDashVisible) {
      true -> {
        presenter.attachView(this)
      }
      else -> presenter.detachView()
    }
  }

  override fun updateState(hasNext: Boolean,
                           hasPrevious: Boolean,
                           isLoading: Boolean,
                           isPlaying: Boolean){
    dashboardView.setHasNext(hasNext)
    dashboardView.setHasPrevious(hasPrevious)
    // Loading takes precedence, so a buffering session shows the loading mode even if playing was
    // also reported.
    when {
      isLoading -> dashboardView.setPlayModeLoading()
      isPlaying -> dashboardView.setPlayModePlaying()
      else -> dashboardView.setPlayModePaused()
    }
  }

  override fun setTimeline(isEnabled: Boolean, isSeekable: Boolean) {
    dashboardView.setPositionEnabled(isEnabled)
    // Timeline visibility and seek-bar enabling are set separately, so a timeline can be shown
    // while dragging is disabled.
    dashboardView.findViewById<SeekBar>(R.id.seekBar).isEnabled = isSeekable
  }

  override fun setPosition(positionMs: Int, durationMs: Int) {
    // While the user drags, their value wins, so incoming session positions do not move the thumb
    // under their finger.
    val pos = userSeeking ?: positionMs
    dashboardView.updatePosition(pos, durationMs)
  }

  override fun setMetadata(metadata: AudioMetadata?) {
    dashboardView.setTitle(metadata?.title)
    dashboardView.setStationImage(metadata?.iconUrl)
    dashboardView.setAuthor(metadata?.description)
  }

  override fun releaseSession() {
    (activity as? DashboardHost)?.onRemoveDashboard(this)
  }

  override fun onClick(view: View?) {
    when(view?.id) {
      // The click-out area closes the dashboard through the same path as the menu item.
      clickOutView.id -> toggleVisible()
      R.id.prevButton ->presenter.skipToPrevious()
      R.id.playButton -> presenter.pausePlay()
      R.id.nextButton -> presenter.skipToNext()
      else -> throw IllegalArgumentException("Received onClick for unknown view $view")
    }
  }

  override fun onProgressChanged(view: SeekBar?, progress: Int, fromUser: Boolean) {
    if (fromUser) {
      userSeeking = progress
      // The dragged value goes through the presenter as if it were a session position, so the
      // displayed time follows the thumb while the dashboard has a timeline.
      presenter.onPositionChanged(progress.toLong())
    }
  }

  override fun onStartTrackingTouch(seekbar: SeekBar?) {
    // Seeded with the current position, so touching the bar without moving it still seeks to where
    // it already was.
    userSeeking = dashboardView.seekPosition
  }

  override fun onStopTrackingTouch(seekbar: SeekBar?) {
    // Example: a drag to 42000 leaves userSeeking at 42000, so release clears it and calls
    // seekTo(42000); a null value becomes -1 and no seek is sent.
    val seek = userSeeking ?: -1
    userSeeking = null
    if (seek > -1) {
      presenter.seekTo(seek.toLong())
    }
  }

  private fun createAnimator(visible: Boolean): ObjectAnimator {
    // With one value, ObjectAnimator animates from the current slideAmount to 1 (open) or 0
    // (closed), so an interrupted slide continues from where it stopped.
    return ObjectAnimator.ofFloat(dashboardView, "slideAmount", (if (visible) 1f else 0f)).apply {
      duration = ANIMATION_DURATION
      interpolator = DecelerateInterpolator()
      addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}
        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationStart(animation: Animator?) {
          // The dashboard is made visible at the start in both directions so the closing slide can
          // be seen; the click-out area is hidden as soon as closing starts.
          dashboardView.visibility = View.VISIBLE
          clickOutView.visibility = if (visible) View.VISIBLE else View.GONE
        }

        override fun onAnimationEnd(animation: Animator?) {
          // The dashboard is removed from layout only after a closing slide ends.
          if (!visible) {
            dashboardView.visibility = View.GONE
          }
        }
      })
    }
  }

  companion object {
    /**
     * Prefixed with the class name so the argument key does not clash with other keys in the
     * bundle.
     */
    private val ARGS_SESSION_TOKEN = (AudioDashboardFragment::class.java.simpleName + ".ARGS_SESSION_TOKEN")
    private var ANIMATION_DURATION: Long = 333

    @JvmStatic
    fun newInstance(token: MediaSessionCompat.Token) =
      AudioDashboardFragment().apply {
        // The token is passed through the arguments, where onCreate reads it back.
        arguments = Bundle().apply {
          putParcelable(ARGS_SESSION_TOKEN, token)
        }
      }
  }

  /**
   * Implemented by the hosting activity; if the activity does not implement it, releaseSession
   * does nothing.
   */
  interface DashboardHost {
    fun onRemoveDashboard(dashboard: AudioDashboardFragment)
  }
}
