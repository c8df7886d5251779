/*
 * Plays one video URL, taken from the fragment arguments, in a VideoPlayerView with share, seek
 * and skip turned off, leaving only the fullscreen toggle. onCreateView inflates and configures
 * the view, onStart builds and prepares a fresh player, and onStop detaches and removes it, so a
 * player exists only between start and stop. Visibility changes, orientation changes and the
 * toggle button all lead to setFullscreen, which uses FullscreenManagerService to pin the view to
 * the decor and then swaps the button icon. newInstance must be used, because onStart needs the
 * URL argument it stores.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.video.AudioFocusDispatcher
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.VideoPlayerView
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.uri.MlnNavUri
import com.obdaro.mlndata.uri.MlnUris
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.common.base.Preconditions
import timber.log.Timber

class VideoFragment : SubcategoryBaseFragment(), VideoPlayerView.OnControlClick, FullscreenManagerService.Client {
    private var playerView: VideoPlayerView? = null

    private var player: SimpleExoPlayer? = null

    private var audioControlDispatcher: AudioFocusDispatcher? = null

    override fun isRotationAllowed(): Boolean = true

    /**
     * Throws IllegalStateException when the service is not available, so callers never get null
     * back.
     */
    private fun getFullscreenManager(context: Context): FullscreenManagerService {
        return checkNotNull(FullscreenManagerService.Util.getService(context)) {
            "Unable to access FullscreenManagerService"
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater!!.context
        val view = inflater.inflate(R.layout.video_fragment, container, false)
        val id = R.id.video_player
        // The safe cast turns a view of the wrong type into null, so a missing view and a wrongly
        // typed view both fail here, and the message names the resource entry.
        val playerView = checkNotNull(view.findViewById(id) as? VideoPlayerView) {
            "Unable to find view with id ${view.resources.getResourceEntryName(id)} and type ${VideoPlayerView::class.java.simpleName}"
        }

        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_white)
        playerView.setExitDrawable(drawable)

        playerView.setControlClickListener(this)
        playerView.isShareShowing = false
        playerView.isSeekShowing = false
        playerView.removeSkip()

        val contentRetriever = MobileLocalNews.getContentRetriever()
        val categoryId = categoryId
        val subcategoryId = subcategoryId
        // first() throws NoSuchElementException when no subcategory matches the category and
        // subcategory pair.
        val subcategory = MlnUris.getSubcategory(contentRetriever, MlnNavUri(categoryId, subcategoryId)).first()
        playerView.setTitle(subcategory.name)

        // Made once per view; onStop clears it and onStart attaches it again.
        audioControlDispatcher = AudioFocusDispatcher(context)

        // The field is set only after every setup step above has succeeded, so the other callbacks
        // see null until the view is ready.
        this.playerView = playerView
        return view
    }

    override fun onDestroyView() {
        if (playerView != null) {
            playerView!!.destroy(true)
        }
        playerView = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Throws when the fragment was not built through newInstance, since the URL key would be
        // missing.
        val url = Preconditions.checkNotNull(arguments.getString(URL))

        if (playerView != null) {
            // Each start builds a new player and track selector; onStop removes the player, so one
            // is never reused across a restart.
            val (player, selector) = ExoUtils.buildPlayer(context!!)
            playerView!!.setPlayer(player, selector)
            // keeps the screen awake while the video plays
            player.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(context!!, subcategoryId))
            playerView!!.prepare(ExoUtils.buildMediaSource(context!!,
                    url,
                    null),
                    false)
            this.player = player

            // Attached last, after the player is prepared; onStop detaches it before anything
            // else.
            playerView!!.setControlDispatcher(audioControlDispatcher)
        }
    }

    override fun onStop() {
        super.onStop()

        if (playerView != null) {
            // Teardown runs in the reverse order of onStart: the dispatcher is detached, then
            // cleared, then the player is removed.
            playerView!!.setControlDispatcher(null)
            if (audioControlDispatcher != null) {
                audioControlDispatcher!!.clear()
            }

            playerView!!.removePlayer(true)
        }
        // Reset even when the view is already gone, so no player reference outlives a stop.
        player = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This can be called before the fragment is attached, so context and playerView may be
        // null; each step below checks for that.
        val manager = if (context != null) getFullscreenManager(context!!) else null

        Timber.i("userVisible = $isVisibleToUser player=${playerView != null} manager=${(if (context != null) getFullscreenManager(context!!) else null) != null}")

        if (!isVisibleToUser) {
            if (playerView != null) {
                playerView!!.pause()
            }
        } else {
            // Becoming visible while already in landscape enters fullscreen at once, because no
            // configuration change will arrive to trigger it.
            if (manager != null && manager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                setFullscreen(manager, true)
            }

            if (playerView != null) {
                playerView!!.setTimeoutMs(0)
            }

            if (playerView != null) {
                playerView!!.showController()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Timber.i("configuration changed  ")
        val manager = getFullscreenManager(context!!)

        // Switches only when the state and the orientation disagree: landscape while not
        // fullscreen enters, and portrait while fullscreen exits. Landscape while already
        // fullscreen does nothing.
        if (playerView == null) {
            Timber.i("onConfigurationChanged called while playerView was null")
        } else
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !manager.isFullscreen()) {
                setFullscreen(manager, true)
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && manager.isFullscreen()) {
                setFullscreen(manager, false)
            }
    }

    override fun onControlClick(control: VideoPlayerView.OnControlClick.Control) {
        val manager = getFullscreenManager(context!!)

        // Only EXIT can arrive, because onCreateView hides share and seek and removes skip; any
        // other control is an error.
        when (control) {
            VideoPlayerView.OnControlClick.Control.EXIT -> {
                // Toggles: when fullscreen, this exits, and otherwise it enters.
                setFullscreen(manager, !manager.isFullscreen())
                return
            }
            else -> throw IllegalStateException("Video Fragment should disable all control other than exit")
        }
    }

    override fun getSubcatType(): SubcategoryType = SubcategoryType.VIDEO

    /**
     * Entering sets the UI flags, pins the view to the decor, hands rotation to the sensors and
     * shows the exit icon. Leaving undoes the flags and the pin, and shows the enter icon again.
     */
    private fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean) {
        if (playerView == null) {
            throw IllegalStateException("unable to change fullscreen without a PlayerView")
        }

        val drawableId: Int
        if (fullscreen) {
            val subCatId = subcategoryId
            manager.setFullscreenUiFlags(subCatId, true)
            manager.pinViewToDecor(subCatId, playerView!!)
            manager.useRotationSensors(subCatId)
            drawableId = R.drawable.ic_fullscreen_exit_white
        } else {
            val subCatId = subcategoryId
            manager.setFullscreenUiFlags(subCatId, false)
            manager.clearPinnedDecorView(subCatId)
            // leaving fullscreen while in landscape: hold portrait until the device is rotated
            if (manager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                manager.forcePortraitTillRotate(subCatId)
            }
            drawableId = R.drawable.ic_fullscreen_white
        }
        val drawable = ContextCompat.getDrawable(context!!, drawableId)
        playerView!!.setExitDrawable(drawable)
    }

    companion object {
        private val TAG = VideoFragment::class.java.simpleName

        /**
         * The argument key carries the class name as a prefix.
         */
        private val URL = "$TAG.URL"

        @JvmStatic
        fun newInstance(catId: String, subcatId: String, path: String): VideoFragment {
            val fragment = VideoFragment()
            // Falls back to an empty Bundle when createArguments returns null, so the URL is
            // always stored.
            val args = SubcategoryContentBaseFragment.createArguments(catId, subcatId) ?: Bundle()
            args.putString(URL, path)
            fragment.arguments = args
            return fragment
        }
    }
}
