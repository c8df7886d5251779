/*
 * Controls one activity's window for whichever subcategory currently owns it: immersive fullscreen
 * flags, the keep-screen-on flag, requested orientation, and a view moved onto the decor view.
 * Each public window request names a subcatId and goes through getActivity, which refuses it while
 * the manager is locked, when the id differs from owningSubcatId, or when the weakly held activity
 * is gone. reset unlocks the manager and hands ownership to a subcategory. stop snapshots the
 * current state into StoppedState and undoes it, and restart reapplies that snapshot.
 */
package com.obdaro.android.mln.categoryviewer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.ViewGroup
import android.view.WindowManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.logName
import timber.log.Timber

class FullscreenManager(activity: Activity) : FullscreenManagerService {
  private val activityRef by WeakRef(activity)
  /**
   * System UI flags in effect before fullscreen was entered; they are restored and zeroed when
   * fullscreen is left.
   */
  private var saveUiFlags = 0
  private var owningSubcatId: String? = null
  /**
   * Starts true, so every request is refused until reset runs.
   */
  private var isLocked = true
  private var fullscreen: Boolean = false
  /**
   * Whether this manager last set FLAG_KEEP_SCREEN_ON; used to skip repeat requests.
   */
  private var isScreenWoke = false
  private var stopState: StoppedState? = null
  private var pinnedView: PinnedView? = null
  internal var orientationListener: OrientationEventListener? = null

  fun reset(subcatId: String, locked: Boolean) {
    Timber.i("Resetting manager to subcat %s, locked = %s", subcatId, locked)
    // The manager is unlocked and the owner set first, so the clearing calls below pass
    // getActivity's checks.
    isLocked = false
    owningSubcatId = subcatId
    Timber.d("Resetting window manager")
    clearPinnedDecorView(subcatId)
    setFullscreenUiFlags(subcatId, false)
    keepScreenOn(subcatId, false)
    val curActivity = activityRef
    if (curActivity == null) {
      Timber.w("manager reset after activity was destroyed")
      // With no activity, the manager returns to the state where every request is refused.
      owningSubcatId = null
      isLocked = true
    } else {
      // locked only chooses the orientation here; it does not set isLocked.
      if (locked) {
        curActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
      } else {
        curActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
      }
    }
  }

  fun stop() {
    val curSubcatId = owningSubcatId
    Timber.i("Stopping manager with owningSubcat = %s", curSubcatId)
    if (curSubcatId != null) {
      // The snapshot is taken before the calls below reset the fullscreen, wake and pin state.
      stopState = StoppedState(curSubcatId, fullscreen, isScreenWoke, pinnedView?.view)
      clearPinnedDecorView(curSubcatId)
      setFullscreenUiFlags(curSubcatId, false)
      keepScreenOn(curSubcatId, false)
    }
    orientationListener?.disable()
    // Ownership is dropped, so later requests are ignored until restart or reset; isLocked is left
    // unchanged.
    owningSubcatId = null
  }

  fun restart() {
    Timber.i("Restarting manager savedState=%s", stopState)
    // Without a snapshot, only the orientation listener is re-enabled.
    with(stopState) {
      if (this != null) {
        with(this) {
          owningSubcatId = subcatId
          setFullscreenUiFlags(subcatId, fullscreen)
          keepScreenOn(subcatId, screenOn)
          // Inside with, pinnedView is the snapshot's saved View, not the manager's field, which
          // stop cleared.
          pinnedView?.let { view ->
            pinViewToDecor(subcatId, view)
          }
        }
      }
    }
    orientationListener?.enable()
  }

  fun clear() {
    stop()
    // Once the listener is dropped, restart has nothing to re-enable.
    orientationListener = null
  }

  override fun isEnabled(): Boolean = activityRef != null && !isLocked

  override fun isFullscreen(): Boolean = fullscreen

  override fun getOrientation(): Int = activityRef?.orientation ?: 0

  override fun forcePortraitTillRotate(subcatId: String) {
    val actKeep = getActivity(subcatId, "forcePortraitTillRotate")
    if (actKeep != null) {
      val curOrientation = actKeep.orientation
      // If the activity is already portrait, nothing is forced and no listener is created.
      if (curOrientation != ORIENTATION_PORTRAIT) {
        // An existing listener is reused; a new one is created only when none is set.
        orientationListener = orientationListener ?: object : OrientationEventListener(actKeep, SensorManager.SENSOR_DELAY_NORMAL) {
          override fun onOrientationChanged(orientation: Int) {
            // release the portrait lock once the device is held close to upright
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN && (10 > orientation || 350 < orientation)) {
              // Angles are in degrees, so 355 or 5 releases the lock while 90 or 180 does not.
              actKeep.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
              disable()
              orientationListener = null
            }
          }
        }
        // Portrait is requested immediately; the listener lifts it later.
        actKeep.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        orientationListener?.enable()
      }
    }
  }

  override fun useRotationSensors(subcatId: String) {
    getActivity(subcatId, "useRotationSensors")?.let { activity ->
      orientationListener?.disable()
      orientationListener = null
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
  }

  override fun setFullscreenUiFlags(subcatId: String, fullscreen: Boolean) {
    getActivity(subcatId, "setFullscreenUiFlags($fullscreen)")?.let { act ->
      val window = act.window
      val decor = window.decorView
      when {
        // Repeat requests are skipped so saveUiFlags is not overwritten with the immersive flags.
        fullscreen == this.fullscreen -> {
          Timber.d("Ignoring request to change fullscreen to same value")
        }
        !fullscreen -> {
          decor.systemUiVisibility = saveUiFlags
          saveUiFlags = 0
        }
        fullscreen -> {
          saveUiFlags = decor.systemUiVisibility
          decor.systemUiVisibility = SYSTEM_UI_FLAG_HIDE_NAVIGATION or
              SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
              SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
      }
      this.fullscreen = fullscreen
    }
  }

  override fun pinViewToDecor(subcatId: String, view: View) {
    getActivity(subcatId, "pinViewToDecor")?.let { activity ->
      if (pinnedView?.view == view) {
        Timber.i("Ignoring request to pin the same view back to the decorView")
      } else {
        // Only one view is pinned at a time, so the previous one goes back to its parent first.
        if (pinnedView != null) clearPinnedDecorView(subcatId)
        val window = activity.window
        val decorView = window.decorView as ViewGroup
        // A view without a ViewGroup parent is recorded with a null parent, so clearing only
        // removes it from the decor view.
        val previousParent = view.parent as? ViewGroup
        previousParent?.removeView(view)
        decorView.addView(view)
        pinnedView = PinnedView(view, previousParent)
        Timber.i("Pinned view ${view.logName()} -> ${previousParent.logName()}")
      }
    }
  }

  override fun clearPinnedDecorView(subcatId: String) {
    val act = getActivity(subcatId, "clearPinnedDecorView")
    if (act != null) {
      Timber.i("clearing pinned view ${pinnedView?.view?.logName()} -> ${pinnedView?.parent?.logName()}")
      // The view is removed from wherever it now sits and re-added with addView, which puts it
      // after the original parent's other children.
      pinnedView?.let { (view, parent) ->
        val curParent = view.parent as? ViewGroup
        curParent?.removeView(view)
        parent?.addView(view)
      }
      pinnedView = null
    }
  }

  override fun keepScreenOn(subcatId: String, screenOn: Boolean) {
    val act = getActivity(subcatId, "keepScreenOn($screenOn)")
    if (act != null) {
      val window = act.window
      when {
        screenOn == isScreenWoke -> {
          Timber.d("Ignoring request to keep screen in current wake state")
        }
        screenOn -> window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        !screenOn -> window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
      isScreenWoke = screenOn
    }
  }

  /**
   * Checks run in this order: locked, owner mismatch, dead activity; the first one that fails
   * makes the request return null.
   */
  private fun getActivity(subcatId: String, request: String): Activity? {
    return activityRef.let { act ->
      Timber.v("Method called %s for %s (owning=$owningSubcatId)", request, subcatId)
      when {
        isLocked -> {
          Timber.d("Unable to %s on locked SubcatWindowManager", request)
          null
        }
        subcatId != owningSubcatId -> {
          Timber.d("Ignoring request with invalid subcategory id")
          null
        }
        act == null -> {
          Timber.w("Unable to %s on DEAD SubcatWindowManager", request)
          null
        }
        else -> act
      }
    }
  }

  /**
   * This is a Configuration constant such as ORIENTATION_PORTRAIT, not a rotation angle.
   */
  private val Activity.orientation: Int
    get() = resources.configuration.orientation

  private data class PinnedView(val view: View, val parent: ViewGroup?)

  private data class StoppedState(
      val subcatId: String,
      val fullscreen: Boolean,
      val screenOn: Boolean,
      val pinnedView: View?
  )
}
