/*
 * Shows a vertical list of video articles for one subcategory and moves a single shared player to
 * whichever item is most visible once scrolling stops. updateRefreshableData filters and sorts
 * articles into VideoData, hands them to the adapter, starts stream ad injection and, on the first
 * load, jumps to the article the launch URI selects. A Players instance is created lazily by
 * playerContainer or rebuilt in onResume, then attached to one VideoViewHolder at a time by
 * swapPlayers, which keeps currIndex and currView in step. Fullscreen is a FullscreenVideoFragment
 * added over the list, from the menu in portrait or on rotation to landscape, and returnToStream
 * pops it. Lifecycle callbacks and setUserVisibleHint decide when players exist, whether audio is
 * on and whether autoplay applies.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.WindowManager

import com.obdaro.ads.config.SlotSettings
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.AdMediator
import com.obdaro.android.mln.ads.networks.AdTargeting
import com.obdaro.android.mln.app.data.ads.NativeStreamAd
import com.obdaro.android.mln.app.ui.stream.ads.StreamAdInjector
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.app.ui.stream.video.BasePlayerEventListener
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.Players
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.app.ui.stream.video.VideoViewHolder
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.uri.MlnUri
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.ixrotor.android.mln.content.resolveCategory
import com.ixrotor.android.mln.content.resolveSubcategory
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.util.EmptiableListContainer
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import rx.Subscription
import rx.functions.Func1

import timber.log.Timber

/**
 * Acts as a FullscreenManagerService client, so the fragment owns both the player lifecycle and
 * the fullscreen overlay for its own stream.
 */
class VideoStreamFragment : RefreshableSubcategoryBaseFragment(), FullscreenManagerService.Client {
    companion object {
        private val TAG = VideoStreamActivity::class.java.simpleName
        private val EXTRA_TARGET_URI = "$TAG.EXTRA_TARGET_URI"

        @JvmStatic
        fun newInstance(uri: MlnUri): VideoStreamFragment {
            with(MobileLocalNews.getContentRetriever()) {
                val catId = resolveCategory(uri).first().id
                val subCatId = resolveSubcategory(uri).first().id
                val f = VideoStreamFragment()
                with(SubcategoryContentBaseFragment.createArguments(catId, subCatId)) {
                    // onCreate casts this value straight back to MlnUri, so every instance must be
                    // built through this method.
                    putSerializable(EXTRA_TARGET_URI, uri)
                    f.arguments = this
                }
                return f
            }
        }
    }
    /**
     * Rotation must stay allowed because turning to landscape is what opens the landscape
     * fullscreen overlay in onConfigurationChanged.
     */
    override fun isRotationAllowed(): Boolean = true
    private var adInjectSubscription: Subscription? = null
    private val PORTRAIT = Configuration.ORIENTATION_PORTRAIT
    private val LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE
    /**
     * Holds the last orientation the fragment acted on, so onConfigurationChanged reacts once per
     * real change and not to every repeated configuration callback.
     */
    private var currOrientation = PORTRAIT
    /**
     * Set in onSaveInstanceState and onStop and cleared in onResume. returnToStream and
     * onConfigurationChanged skip their fragment transactions while it is true, since a commit
     * after state is saved is rejected by the fragment manager.
     */
    private var stopped = false
    private lateinit var uri: MlnUri
    internal lateinit var streamAdapter: StreamDataListAdapter

    /**
     * -1 means no item has been chosen yet; resume and resumeMedia test for this before using it
     * as an adapter position.
     */
    private var currIndex: Int = -1

    /**
     * The options menu is inflated only while this is true; updateRefreshableData sets it from
     * whether any videos were found.
     */
    private var canFullscreen: Boolean by OptionsMenuInvalidator(true, true, this)
    /**
     * Makes the jump to the URI's target article happen on the first data load only, so later
     * refreshes keep the user's position.
     */
    private var firstContentLoad = true
    /**
     * Guards onConfigurationChanged against running again while it is still adding or popping
     * overlays.
     */
    private var configuring = false
    /**
     * Null between onPause and onResume and after onDestroyView; resumeMedia does nothing while it
     * is null.
     */
    internal var players: Players? = null
    private var currView: VideoViewHolder? = null

    /**
     * Non-null exactly while a fullscreen overlay is shown; back handling, auto-advance and resume
     * all branch on it.
     */
    internal var fullscreenFrag: FullscreenVideoFragment? = null

    /**
     * Stored in shared preferences under Playable.AUTOPLAY. The getter falls back to false when
     * there is no activity or the key was never written; the setter also pushes the value to the
     * player container and the current cell.
     */
    var autoPlay: Boolean
        get() {
            var autoPlay: Boolean = false
            if (activity != null) {
                autoPlay = MobileLocalNews.getSharedPreferences(context).let {
                    if (it.contains(Playable.AUTOPLAY)) it.getBoolean(Playable.AUTOPLAY, false) else autoPlay
                }
            }
            return autoPlay
        }
        set(autoPlay){
            if (context != null) {
                MobileLocalNews.getSharedPreferences(context).edit()
                        .putBoolean(Playable.AUTOPLAY, autoPlay).apply()
                // Reading playerContainer creates a Players instance if none exists yet.
                playerContainer.autoPlay = autoPlay
                currView?.setAutoPlay(autoPlay)
            }

        }

    private var doThingsLater = false

    /**
     * Added before each setData and in doTheThings. On the first layout that has children and a
     * valid currIndex with a video holder, it moves the player there and removes itself, so only
     * that one layout pass triggers a swap.
     */
    private val layoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (0 <= currIndex && currIndex < streamAdapter.itemCount) {
                if (refreshableView.childCount > 0) {
                    getVH(currIndex)?.apply {
                        if (this is VideoViewHolder) {
                            // Playback is stopped before the cell is reattached; whether it starts
                            // again is left to setPlayer and the autoPlay flag.
                            playerContainer.player.playWhenReady = false
                            swapPlayers(currIndex, this)
                            removeLayoutChangeListener()
                        }
                    }
                }
            }
        }

    }

    /**
     * Forwards every callback to BasePlayerEventListener except state changes, which drive
     * auto-advance, the screen-on flag and the controller timeout.
     */
    private val eventListener = object : Player.EventListener {

        private val playerEventListener = BasePlayerEventListener()

        override fun onLoadingChanged(isLoading: Boolean) {
            playerEventListener.onLoadingChanged(isLoading)
        }

        override fun onPlaybackParametersChanged(parameters: PlaybackParameters?) {
            playerEventListener.onPlaybackParametersChanged(parameters)
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            playerEventListener.onPlayerError(error)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean,
                                          playbackState: Int) {
            // A null manager means no fullscreen service can be found for the current context, so
            // the players are released instead of being updated.
            val manager = context?.getFullscreenManager()
            if (manager == null) {
                Timber.e("destroying player in listener and returning")
                players?.destroy()
            } else {
                // Auto-advance happens only in the list view; in fullscreen the skip buttons move
                // between items instead.
                if (playbackState == Player.STATE_ENDED
                        && playWhenReady
                        && fullscreenFrag == null
                        && autoPlay) {
                    next()
                }
                // Only the visible page changes the screen-on flag and the controller timeout:
                // 4000 ms while playing, 0 while paused.
                if (playWhenReady && userVisibleHint) {
                    manager.keepScreenOn(subcategoryId, true)
                    playerContainer.controller?.showTimeoutMs = 4000
                } else if (!playWhenReady && userVisibleHint) {
                    manager.keepScreenOn(subcategoryId, false)
                    playerContainer.controller?.showTimeoutMs = 0
                }
            }
        }

        override fun onPositionDiscontinuity() {
            playerEventListener.onPositionDiscontinuity()
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            playerEventListener.onRepeatModeChanged(repeatMode)
        }

        override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
            playerEventListener.onTimelineChanged(timeline, manifest)
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
            playerEventListener.onTracksChanged(trackGroups, trackSelections)
        }
    }

    /**
     * Returns null when the context provides no fullscreen service; every caller checks for that
     * before using it.
     */
    private fun Context.getFullscreenManager(): FullscreenManagerService? = FullscreenManagerService.Util.getService(this)


    private fun scrollUp(pixels: Int) {
        refreshableView.smoothScrollBy(0, -pixels)
    }

    private fun scrollDown(pixels: Int) {
        refreshableView.smoothScrollBy(0, pixels)
    }

    private fun removeLayoutChangeListener() {
        refreshableView?.removeOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * Returns null when the position is not currently laid out, for example when it is scrolled
     * far off screen.
     */
    private fun getVH(adapterPosition: Int): RecyclerView.ViewHolder? =
            refreshableView.findViewHolderForAdapterPosition(adapterPosition)

    /**
     * Does nothing unless the page is visible. Moving to a new index pauses and detaches the old
     * cell; reselecting the same index with autoplay on resumes it. The player is then attached to
     * the given cell and currIndex and currView are updated.
     */
    private fun swapPlayers(index: Int, viewHolder: VideoViewHolder) {
        if (userVisibleHint || visible) {
            if (context == null) return
            if (players == null) players = Players(context)
            // Read once, because the getter goes to shared preferences on each access.
            val autoPlay = autoPlay
            if (index != currIndex) {
                currView?.pauseMedia()
                currView?.removePlayer()
            } else if (autoPlay) {
                currView?.resumeMedia(playerContainer)
            }
            viewHolder.setPlayer(playerContainer, autoPlay, withAudio)

            currIndex = index
            currView = viewHolder
            // An open overlay must follow the list, so its skip buttons, title, player and share
            // data are refreshed.
            if (fullscreenFrag != null) {
                configureSkipButtons()
                updateFullscreenFrag()
            }
        }
    }

    /**
     * With 5 items, currIndex 0 disables previous and enables next, while currIndex 4 enables
     * previous and disables next.
     */
    private fun configureSkipButtons() {
        if (currIndex > 0) fullscreenFrag?.enablePrev()
        else fullscreenFrag?.disablePrev()

        if (currIndex < streamAdapter.itemCount - 1)
            fullscreenFrag?.enableNext()
        else fullscreenFrag?.disableNext()
    }

    /**
     * Only creates and fills the fragment; the caller adds it. Portrait gets the current video
     * size and VIDEO_TAG, landscape gets FULLSCREEN_TAG, and that tag later decides how
     * returnToStream behaves.
     */
    private fun buildFullscreenFrag(forLandscape: Boolean) {
        val manager = context.getFullscreenManager()
        if (manager != null) {
            setFullscreen(manager, true, forLandscape)
            fullscreenFrag = FullscreenVideoFragment()

            if (!forLandscape) {
                fullscreenFrag?.setPlayerSize(videoHeight, videoWidth)
                fullscreenFrag?.setTAG(PlayerActivity.VIDEO_TAG)
            } else {
                fullscreenFrag?.setTAG(PlayerActivity.FULLSCREEN_TAG)
            }
            fullscreenFrag?.setTitle(videoTitle)
            fullscreenFrag?.setPlayer(playerContainer)
            fullscreenFrag?.setShareData(shareData)
        } else {
            Timber.e("unable to obtain a FullscreenManager. will not fullscreen")
        }
    }

    /**
     * Starts the current cell and hands the overlay the details of the item now at currIndex.
     */
    private fun updateFullscreenFrag() {
        currView?.playMedia()
        fullscreenFrag?.setTitle(videoTitle)
        fullscreenFrag?.setPlayer(playerContainer)
        fullscreenFrag?.setShareData(shareData)
    }

    /**
     * Entering fullscreen starts the current cell and lets the sensors rotate the screen. Leaving
     * clears the fullscreen flags and forces portrait until the device is next rotated.
     */
    fun setFullscreen(manager: FullscreenManagerService, fullscreen: Boolean, landscape: Boolean = false) {
        if (fullscreen) {
            currView?.playMedia()
            manager.setFullscreenUiFlags(subcategoryId, true)
            manager.useRotationSensors(subcategoryId)
        } else {
            manager.setFullscreenUiFlags(subcategoryId, false)
            manager.forcePortraitTillRotate(subcategoryId)
        }
    }

    fun canFullscreen(): Boolean = canFullscreen

    /**
     * Returns the position of the first VideoData whose stillUrl matches, or 0 if none matches.
     * With a null stillUrl, the first item that is not VideoData also matches, because its
     * safe-cast value is null.
     */
    private fun findIndexFromUrl(stream: List<StreamData>, stillUrl: String?): Int =
            stream.withIndex().find {
                (it.value as? VideoData)?.stillUrl == stillUrl
            }?.index ?: 0

    /**
     * Does nothing while the page is hidden, after state is saved, or without a fullscreen
     * manager, so the overlay stays on top in those cases.
     */
    fun returnToStream(fragTag: String) {
        val manager = context.getFullscreenManager()
        if (userVisibleHint && !stopped && manager != null) {
            setFullscreen(manager, false)
            if (fragTag.equals(PlayerActivity.FULLSCREEN_TAG)) {
                // When the landscape overlay is closed but the screen is still not portrait, the
                // list jumps to currIndex without animation so that the same item sits under the
                // user.
                if (activity.resources.configuration.orientation != PORTRAIT) {
                    scrollToPosition(currIndex, false)
                }
            }
            // Pops the single overlay that launchFullscreen or onConfigurationChanged pushed onto
            // the back stack.
            activity.supportFragmentManager.popBackStackImmediate()
            fullscreenFrag = null
            resumeMedia(autoPlay)
        } else {
            Timber.d("unable to return to stream: userVisibleHint=$userVisibleHint: stopped=$stopped :")
        }
    }

    /**
     * These read from the current cell; videoHeight and videoWidth fall back to 0 when no cell is
     * attached.
     */
    val shareData: Shareable.Share?
        get() = currView?.shareData
    val videoTitle: String?
        get() = currView?.title

    val videoHeight: Int
        get() = currView?.videoHeight ?: 0

    val videoWidth: Int
        get() = currView?.videoWidth ?: 0

    /**
     * Creates Players on first use and wires the wake listener and eventListener to that instance,
     * as onResume does. Autoplay starts enabled only when the page is visible.
     */
    val playerContainer: PlayerContainer
        get() {
            if (players == null) {
                players = Players(context)
                players?.playerContainer?.player?.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(context, subcategoryId))
                if (userVisibleHint) players!!.setAutoPlay(autoPlay)
                else players!!.setAutoPlay(false)
                players?.playerContainer?.addListener(eventListener)
            }
            return players!!.playerContainer
        }

    fun pauseMedia() {
        currView?.pauseMedia()
    }


    /**
     * After onPause has released the players this only logs. If currView was lost, it is recovered
     * from the holder at currIndex when that holder is a video cell.
     */
    fun resumeMedia(autoPlay: Boolean) {
        if (players != null && context != null) {
            if (currView == null) {
                val itemCount = refreshableView.adapter.itemCount
                if (currIndex >= 0 && itemCount > currIndex) {
                    getVH(currIndex)?.let {
                        if (it is VideoViewHolder) {
                            currView = it
                        }
                    }
                }
            }
            currView?.resumeMedia(playerContainer)
            currView?.setAutoPlay(autoPlay)
            if (fullscreenFrag != null) updateFullscreenFrag()
        } else {
            Timber.e("players is null in resume media")
        }
    }

    /**
     * The smooth path uses a slower scroller: 200 / densityDpi ms per pixel, so at 400 dpi a 1000
     * px scroll takes about 500 ms. When the scroll settles, the idle listener picks the cell to
     * play.
     */
    private fun scrollToPosition(index: Int, smoothScroll: Boolean = true) {
        if (smoothScroll) {
            val smoothScroller = object : LinearSmoothScroller(refreshableView.context) {
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                    return 200f / displayMetrics.densityDpi
                }

                // Aligns the target's top with the box start plus the scroll padding. With
                // boxStart 0, pad 24 and viewStart 300 it returns -276, moving the view's top to
                // 24.
                override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                    val pad = Math.round(resources.getDimension(R.dimen.video_scroll_padding))
                    return boxStart + pad - viewStart
                }
            }
            smoothScroller.targetPosition = index
            refreshableView.layoutManager.startSmoothScroll(smoothScroller)

        } else {
            refreshableView.layoutManager.scrollToPosition(index)
        }
    }

    /**
     * Moves by scrolling only; the player follows once the scroll goes idle and the listener
     * reselects.
     */
    fun previous() {
        if (currIndex - 1 >= 0) {
            scrollToPosition(currIndex - 1)
        }
    }

    fun next() {
        if (currIndex + 1 < streamAdapter.itemCount) {
            scrollToPosition(currIndex + 1)
        }
    }

    /**
     * Returns true when it closed an overlay, so the caller should not handle the back press
     * further.
     */
    fun backPressed(): Boolean {
        if (fullscreenFrag != null) {
            val tag = fullscreenFrag?.getTAG()!!
            returnToStream(tag)
            return true
        } else {
            return false
        }
    }

    /**
     * Adds the portrait overlay and runs the transaction at once, then sets its skip buttons for
     * currIndex.
     */
    fun launchFullscreen() {
        buildFullscreenFrag(false)
        activity.supportFragmentManager.beginTransaction()
                .add(R.id.container, fullscreenFrag, PlayerActivity.VIDEO_TAG)
                .addToBackStack(PlayerActivity.VIDEO_TAG)
                .commit()
        activity.supportFragmentManager.executePendingTransactions()
        configureSkipButtons()
    }

    override fun getRefreshableViewLayoutId(): Int = R.layout.fragment_video_stream

    /**
     * Falls back to UNKNOWN while the subcategory is not loaded.
     */
    override fun getSubcatType(): SubcategoryType = subcategory?.subcategoryType ?: SubcategoryType.UNKNOWN

    override fun getLoggingTag(): String = TAG

    /**
     * Sets spacing, the adapter and a vertical layout manager, then the scroll listener that picks
     * what plays, and finally the ad mediator and slot settings that updateRefreshableData needs
     * for injection.
     */
    override fun setupRefreshableView(view: RecyclerView) {
        val streamVerticalPadding = resources.getDimension(R.dimen.gallery_stream_vertical_padding)
        val spec = MarginItemDecoration.Spec.newSpec(0f)
        val processSpec = MarginItemDecoration.Spec.newSpec(streamVerticalPadding)
        val decoration = MarginItemDecoration(spec, processSpec)
        view.addItemDecoration(decoration)
        if (activity is VideoStreamActivity) {
            // Uses the same dimension as calculateDtToFit, so a smooth-scrolled cell ends up just
            // below this top padding.
            val padding = Math.round(resources.getDimension(R.dimen.video_scroll_padding))
            refreshableView.setPadding(0, padding,0,0)
        }
        val extensions = StreamExtensionBuilder().videoCell().streamAds(true).createExtensions()
        streamAdapter = StreamDataListAdapter(extensions)
        refreshableView.isNestedScrollingEnabled = false
        refreshableView.adapter = streamAdapter
        refreshableView.layoutManager = LinearLayoutManager(activity.applicationContext, LinearLayoutManager.VERTICAL, false)

        refreshableView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any scroll movement cancels a pending move to the next item in the player
                // container.
                players?.playerContainer?.cancelNext()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = refreshableView.layoutManager as LinearLayoutManager
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // once scrolling settles, play the most visible item
                    val firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition()
                    // Prefers fully visible cells; when none is fully visible (a cell taller than
                    // the screen), it falls back to the partly visible range.
                    var (startIndex, endIndex) = firstComplete to layoutManager.findLastCompletelyVisibleItemPosition()
                    var (playableView, percentVisible) = -1 to 0f
                    if (startIndex == -1) {
                        startIndex = layoutManager.findFirstVisibleItemPosition()
                        endIndex = layoutManager.findLastVisibleItemPosition()
                    }
                    for (i in startIndex..endIndex) {
                        // A position of -1 means nothing is laid out, so the loop stops without
                        // choosing.
                        if (i == -1) break
                        val rect = Rect()
                        val currKid: View? = layoutManager.findViewByPosition(i)
                        if (currKid != null) {
                            currKid.getGlobalVisibleRect(rect)
                            // A 600 px cell with 450 px on screen scores 75. Only a strictly
                            // higher score replaces the leader, so on a tie the earlier position
                            // wins.
                            val percentFull = (rect.height().toFloat() / currKid.height.toFloat() * 100).toFloat()
                            if (percentFull > percentVisible) {
                                playableView = i
                                percentVisible = percentFull
                            }
                        }
                    }
                    // A non-video winner is skipped by scrolling one more cell in the direction of
                    // travel. For example, with currIndex 3 and cell 4 winning, currIndex becomes
                    // 4 and the list scrolls to 5, which triggers this selection again.
                    if (playableView != -1) {
                        val viewHolder = getVH(playableView)
                        if (viewHolder is VideoViewHolder) {
                            swapPlayers(playableView, viewHolder)
                        } else if (playableView > currIndex) {
                            currIndex = playableView
                            scrollToPosition(currIndex + 1)
                        } else {
                            currIndex = playableView
                            scrollToPosition(currIndex - 1)
                        }
                    }
                }
            }
        })

        // Must run before updateRefreshableData, which passes these lateinit values to
        // StreamAdInjector.
        val adModule = MobileLocalNews.getAdModule()
        adMediator = adModule.adManager.createStreamMediator(ContextId.CATEGORY,
                AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation()))
        slotSettings = adModule.adConfiguration.getNativeSettings(ContextId.CATEGORY)
    }

    /**
     * Drops null articles, keeps those passing VideoArticleFilter, sorts them and wraps each as
     * VideoData.
     */
    override fun updateRefreshableData(data: MutableList<Article>) {
        val videos = data.asSequence()
                .filterNotNull()
                .filter(VideoArticleFilter)
                .sorted()
                .map { article -> VideoData.newInstance(article, subcategory) }
                .toList()
        videos.let {
                    // Shows the content error only when articles arrived but none of them is a
                    // video; an empty input is not flagged here.
                    if (it.isEmpty() && data.isNotEmpty()) {
                        canFullscreen = false
                        setError(EmptiableListContainer.ErrorType.CONTENT, true)
                    }else{
                        canFullscreen = true
                    }
                    // Registered before the data change so the layout that follows attaches the
                    // player to currIndex.
                    refreshableView.addOnLayoutChangeListener(layoutChangeListener)
                    streamAdapter.setData(it)
                    streamAdapter.notifyDataSetChanged()
                }

        // Cancels the previous injection before starting one on the refreshed list.
        adInjectSubscription?.unsubscribe()
        adInjectSubscription = StreamAdInjector.inject(adMediator, slotSettings, refreshableView)
        if (firstContentLoad) {
            firstContentLoad = false
            // On first load, finds the first raw article the URI's filter accepts and looks up its
            // guid among the videos. If there is no filter, no match, or the match is not a video,
            // the list starts at 0.
            val articleFilter: Func1<Article, Boolean>? = uri.articleFilter
            val mArticle = articleFilter?.let { filter ->
                data.firstOrNull {
                    filter.call(it)
                }
            }
            val startIndex = mArticle?.let {
                videos.withIndex().find { it.value.guid == mArticle.guid }?.index
            } ?: 0
            currIndex = startIndex
            refreshableView.scrollToPosition(currIndex)
        }
    }

    /**
     * The options menu is enabled only inside ViewCategoryActivity; the target URI saved by
     * newInstance is read back here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currView = null
        if (activity is ViewCategoryActivity) {
            setHasOptionsMenu(true)
        }
        uri = arguments?.getSerializable(EXTRA_TARGET_URI) as MlnUri
    }

    /**
     * Portrait with an open overlay only resumes media. Otherwise a known cell is reattached
     * through swapPlayers, whose same-index branch resumes it, and with no cell resumeMedia tries
     * to look it up.
     */
    private fun resume(autoPlay: Boolean) {
        if (activity != null) {
            val orientation = activity.resources.configuration.orientation
            if (orientation == Configuration.ORIENTATION_PORTRAIT
                    && fullscreenFrag != null && userVisibleHint) {
                resumeMedia(autoPlay)
                return
            }
        }
        if (currIndex > -1 && currView != null) {
            swapPlayers(currIndex, currView!!)
        } else if (currIndex > -1) {
            resumeMedia(autoPlay)
        } else {
            Timber.e("unable to resume: currIndex is invalid: $currIndex")
        }
    }

    /**
     * Assigned in setupRefreshableView.
     */
    private lateinit var adMediator: AdMediator<NativeStreamAd>
    private lateinit var slotSettings: SlotSettings.NativeSlotSettings

    /**
     * Always starts with a fresh Players instance, because onPause releases the old one.
     */
    override fun onResume() {
        super.onResume()
        stopped = false
        players?.destroy()
        players = Players(context)
        // Runs the visibility work that setUserVisibleHint deferred while there was no context.
        if (doThingsLater) {
            doTheThings()
        }
        players?.playerContainer?.player?.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(context, subcategoryId))

        if (userVisibleHint) players!!.setAutoPlay(autoPlay)
        else players!!.setAutoPlay(false)

        players?.playerContainer?.addListener(eventListener)
        with(context.getFullscreenManager()) {
            if (this != null) {
                // Restores the fullscreen flags and rotation mode to match whether an overlay is
                // still open.
                setFullscreen(this, fullscreenFrag != null,
                        getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            }
        }

        resume(autoPlay)
    }


    /**
     * Releases the player, so nothing can resume until onResume builds a new one.
     */
    override fun onPause() {
        super.onPause()
        removeLayoutChangeListener()
        pauseMedia()
        players?.destroy()
        players = null
    }

    /**
     * Marks state as saved so that no overlay transaction is attempted afterwards.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        stopped = true
    }

    private fun stop() {
        removeLayoutChangeListener()
    }

    override fun onStop() {
        super.onStop()
        stopped = true
        stop()
    }

    /**
     * Clears the keep-screen-on flag, detaches every listener, releases the player and cancels ad
     * injection; visible is reset so a later swapPlayers does nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        refreshableView.clearOnScrollListeners()
        refreshableView.removeOnLayoutChangeListener(layoutChangeListener)
        players?.playerContainer?.removeListener(eventListener)
        currView?.removePlayer()
        players?.destroy()
        players = null
        visible = false
        adInjectSubscription?.unsubscribe()
    }

    /**
     * Acts only for the visible, running page and not re-entrantly. Portrait at rotation 0 after a
     * landscape state closes the landscape overlay. Landscape at any other rotation after a
     * portrait state replaces any portrait overlay with a landscape one.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (userVisibleHint && !configuring && !stopped) {
            configuring = true

            val activityOrientation = activity.resources.configuration.orientation
            val winMan = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = winMan.defaultDisplay
            if ((newConfig.orientation == PORTRAIT && activityOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                if (display.rotation == Surface.ROTATION_0 && currOrientation != PORTRAIT) {
                        currOrientation = PORTRAIT
                        if (fullscreenFrag != null) {
                            scrollToPosition(currIndex, false)
                            returnToStream(PlayerActivity.FULLSCREEN_TAG)
                        }
                }
            } else if (newConfig.orientation == LANDSCAPE
                    && activityOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (display.rotation != Surface.ROTATION_0 && currOrientation != LANDSCAPE) {
                        currOrientation = LANDSCAPE
                        // Pops the portrait overlay first so only one overlay is ever on the back
                        // stack.
                        if (fullscreenFrag != null) returnToStream(PlayerActivity.VIDEO_TAG)
                        buildFullscreenFrag(true)
                        activity.supportFragmentManager.beginTransaction()
                                .add(R.id.container, fullscreenFrag, PlayerActivity.FULLSCREEN_TAG)
                                .addToBackStack(PlayerActivity.FULLSCREEN_TAG).commit()
                        activity.supportFragmentManager.executePendingTransactions()
                        configureSkipButtons()
                }
            }
            super.onConfigurationChanged(newConfig)
            configuring = false
        }
    }

    /**
     * Mirrors the latest visibility hint; swapPlayers accepts this or userVisibleHint.
     */
    private var visible = false
    /**
     * The fullscreen item appears only when the stream has videos, tinted white.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (canFullscreen) {
            inflater.inflate(R.menu.video_stream_menu, menu)
            AppThemeTinter.colorizeMenu(menu, Color.WHITE)
        }
    }

    /**
     * Home finishes the activity; the fullscreen item opens the portrait overlay.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> activity.finish()

            R.id.fullscreen_button -> launchFullscreen()

            else -> return super.onOptionsItemSelected(item)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Passed to setPlayer when a cell gets the player; true once the page becomes visible and
     * false when it is hidden.
     */
    private var withAudio = false

    /**
     * Runs when the page becomes visible: it rearms the layout listener, jumps to the current
     * item, turns audio on and applies the stored autoplay setting before resuming.
     */
    private fun doTheThings() {
        doThingsLater = false

        if (refreshableView != null) refreshableView.addOnLayoutChangeListener(layoutChangeListener)

        if (currIndex > -1) {
            scrollToPosition(currIndex, false)
        }
        withAudio = true
        val play = autoPlay
        players?.setAutoPlay(play)
        resume(play)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // when the page is swiped away, stop listening for layout changes
        // and silence and pause playback
        visible = isVisibleToUser
        super.setUserVisibleHint(isVisibleToUser)
        // With a context the work runs now; otherwise it is deferred until onResume.
        if (isVisibleToUser) {
            if (context != null) {
                doTheThings()
            } else {
                doThingsLater = true
            }
        } else {
            withAudio = false
            stop()
            players?.setAutoPlay(false)
            players?.playerContainer?.mute()
            players?.playerContainer?.releaseAudio()
            pauseMedia()
        }
    }

}
