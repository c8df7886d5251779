/*
 * Plays a subcategory's video articles full screen, one at a time, with an optional pre-roll ad
 * before the first. When content arrives, the target URI picks the starting video and VideoData is
 * built from it. Autoplay then runs either requestAds, the optional a9 bid, actuallyRequestAds and
 * initializePlayer(true), or goes straight to initializePlayer. Player state changes keep the
 * screen on and, when a video ends, start a one-second countdown that advances to the next video.
 * The skip buttons and the countdown share videoArticleIndex, and lifecycle methods set the
 * stopped and playing flags that gate countdown and playback.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.view.ViewGroup
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.ads.vast.BetterVastAdTagUtils
import com.obdaro.android.mln.ads.vast.BetterVastTagKeyReplacements
import com.obdaro.android.mln.app.ui.stream.video.BasePlayerEventListener
import com.obdaro.android.mln.app.ui.stream.video.VideoData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.ArticleViewBaseActivity
import com.obdaro.android.mln.categoryviewer.FullscreenManager
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.data.NetworkUtils
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.uri.MlnUri
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ext.ima.ImaAdsMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.common.base.MoreObjects
import com.google.common.base.Strings
import java.io.IOException
import java.io.Serializable
import kotlin.jvm.JvmStatic
import timber.log.Timber

/**
 * Activity used for displaying Video Articles in fullscreen. It uses
 * VideoPlayerView to display and interact with a video that is played from
 * the web.
 */
class FullscreenVideoViewerActivity : ArticleViewBaseActivity(), VideoPlayerView.OnControlClick {
    /**
     * Article chosen in onContentAvailable. If it stays null there, the activity finishes.
     */
    private var targetArticle: Article? = null
    /**
     * Index into the articles filtered to those with video media, not into all articles. It stays
     * -1 until onContentAvailable picks a video.
     */
    private var videoArticleIndex: Int = -1
    /**
     * Assigned in onContentAvailable, next and previous, always before initializePlayer reads it.
     */
    private lateinit var data: VideoData
    /**
     * Makes the media-open event fire once per activity instance, even if onContentAvailable runs
     * again.
     */
    private var metricRecorded: Boolean = false
    private var mFullscreenManager: FullscreenManager? = null
    private var audioControlDispatcher: AudioFocusDispatcher? = null
    lateinit var playerView: VideoPlayerView
    /**
     * Built in onCreate from the default tag, then replaced in actuallyRequestAds by a loader for
     * the fully expanded tag URL.
     */
    private lateinit var exo_ImaAdsLoader: ImaAdsLoader
    /**
     * Used to prevent duplicated calls to nextCountdown
     */
    private var ended: Boolean = false
    /**
     * Pre-roll tag from the DFP_PREROLL_TAG setting, or empty when the setting is absent. Empty
     * means autoPlay skips ads entirely.
     */
    private var defaultAdTagUrl = ""
    /**
     * True between onPause and onResume. nextCountdown and onContentAvailable return early while
     * it is set.
     */
    private var stopped: Boolean = false
    private var isAdFinished: Boolean = false //after pre roll finishes, we need to know
    /**
     * True on a fresh launch, or as restored from saved state. autoPlay() clears it so playback
     * starts only once.
     */
    private var autoPlay: Boolean = false
    /**
     * Records whether the player was playing at onPause, so onResume restores play or pause.
     * Starts true.
     */
    private var playing = true

    /**
     * Requests the pre-roll only while it has not finished and a tag exists. Otherwise it marks
     * the ad as done and plays content directly without ads.
     */
    private fun autoPlay() {
        if (!isAdFinished && !Strings.isNullOrEmpty(defaultAdTagUrl)) {
            requestAds()
        } else {
            isAdFinished = true
            initializePlayer()
        }
        // Cleared so a later onContentAvailable does not start the player a second time.
        autoPlay = false
    }

    private fun requestAds() {
        requestAds(defaultAdTagUrl)
    }

    /**
     * Gathers optional a9 video targeting before the ad request. Every branch (a9 disabled, no
     * slot UUID, null response, success or failure) ends in exactly one actuallyRequestAds call.
     * amzTarget stays empty unless a bid succeeds.
     */
    private fun requestAds(adTagUrl: String) {
        var amzTarget = ""

        MobileLocalNews.getAdModule().let { module ->
            if (module.isAmazonA9Enabled) {
                Timber.d("a9 is enabled")
                val a9VideoPreRollSlotUUID = MobileLocalNews.getAdModule().getA9SlotUuid(MlnAdType.VIDEO_PREROLL)

                if (a9VideoPreRollSlotUUID.isNullOrBlank()) {
                    Timber.d("client not setup for a9 preroll")
                    actuallyRequestAds(adTagUrl, amzTarget)
                } else {

                    // The a9 request is asynchronous. The IMA request waits for its callback, so
                    // the player is built only after the bid resolves or fails.
                    val a9requester = DTBAdRequest()
                    val adSize = DTBAdSize(MlnAdType.VIDEO_PREROLL.getHeight(),
                            MlnAdType.VIDEO_PREROLL.getWidth(),
                            a9VideoPreRollSlotUUID)

                    a9requester.setSizes(adSize)
                    a9requester.loadAd(object : DTBAdCallback {
                        override fun onSuccess(a9Response: DTBAdResponse?) {
                            if (a9Response == null) {
                                Timber.d("Null response from a9 for video pre-roll.")
                                actuallyRequestAds(adTagUrl, amzTarget)
                            } else {
                                val custParams = DTBAdUtil.getVideoAdsRequestCustomParams(a9Response)
                                // Joins the custom params as key=value pairs ending in '&'.
                                // Example: {a:"1", b:"x,y"} becomes "a=1&b=x,y&".
                                for (key in custParams.keys) {
                                    amzTarget += (key +
                                            "=" + custParams.get(key) +
                                            "&")
                                }
                                // Drops the trailing '&', then percent-encodes the separators so
                                // the pairs fit inside one tag parameter. Continuing the example,
                                // the result is "a%3D1%26b%3Dx%2Cy".
                                amzTarget = amzTarget.substring(0, amzTarget.length - 1)
                                        .replace("=", "%3D")
                                        .replace("&", "%26")
                                        .replace(",", "%2C")
                            }

                            // Adds an encoded '&' after the targeting. This runs on both the
                            // null-response and success paths.
                            amzTarget += "%26"

                            actuallyRequestAds(adTagUrl, amzTarget)
                        }

                        override fun onFailure(adError: AdError?) {
                            Timber.e("a9 request failed: Code:${adError?.code}:${adError?.message}")
                            actuallyRequestAds(adTagUrl, amzTarget)
                        }
                    })


                }
            } else {
                Timber.d("a9 is disabled")
                actuallyRequestAds(adTagUrl, amzTarget)
            }
        }
    }

    /**
     * Fills the VAST tag macros from the ad module, the device, the location and the current
     * category. It then appends the a9 targeting, builds a new IMA loader for the final URL and
     * starts the player with the ad-wrapped source.
     */
    fun actuallyRequestAds(adTagUrl: String, amznTargeting: String) {
        val adM = MobileLocalNews.getAdModule()

        val tagKeys = BetterVastTagKeyReplacements.builder()
        val uuidHash = adM.adTargettedUuidHash
        tagKeys.advertisingId(uuidHash)
        tagKeys.appName("NewsApp")
        tagKeys.appPackageId("com.example.newsapp")
        tagKeys.ipAddress(NetworkUtils.getIPAddress(true))
        tagKeys.userAgent("NewsAppClient/4")

        tagKeys.location(MobileLocalNews.getDetectedLocation())

        val catName = categoryName
        // Category and subcategory are set only when non-empty, so their macros are replaced only
        // when there is a value.
        if (!catName.isNullOrEmpty()) {
            tagKeys.categoryName(catName)
        }
        val subCat = subcategoryName
        if (!subCat.isNullOrEmpty()) {
            tagKeys.subcategoryName(subCat)
        }

        val confFact = adM.adConfiguration
        // Slot targeting comes from the ad configuration for the MEDIA context and VIDEOPLAY slot.
        val targetingParams = confFact.getSlotConfiguration(ContextId.MEDIA, SlotId.VIDEOPLAY).targeting
        tagKeys.customParams(targetingParams)


        val betterVastTagKeyReps = tagKeys.build()
        // Macros are replaced first and the Amazon tags appended afterward, so the appended a9
        // string is never run through macro replacement.
        val adTagUrlWKeyReps = BetterVastAdTagUtils.replaceTags(adTagUrl, betterVastTagKeyReps)
        val finalTagUrl = BetterVastAdTagUtils.addAmazonTags(adTagUrlWKeyReps, amznTargeting)

        exo_ImaAdsLoader = ImaAdsLoader(applicationContext, Uri.parse(finalTagUrl))
        initializePlayer(true)
    }

    var mediaSrc: MediaSource? = null

    /**
     * Builds a new player, chooses the media source and wires it into playerView. With withAds the
     * content is wrapped in an IMA ad source using exo_ImaAdsLoader. A null videoUrl gives a null
     * source. Only the autoplay path passes true, so next and previous always play without ads.
     */
    private fun initializePlayer(withAds: Boolean = false) {
        val playerBits = ExoUtils.buildPlayer(this)

        val contentUrl: String? = data.videoUrl
        val extension: String? = data.videoExtension
        mediaSrc = when {
            contentUrl == null -> null

            withAds -> buildMediaSourceWithAds(contentUrl, extension)

            else -> ExoUtils.buildMediaSource(this, contentUrl, extension)
        }

        // The share control appears only when share data exists, which share() relies on.
        playerView.isShareShowing = data.shareData != null
        playerView.setControlClickListener(this)
        val exitDrawable = ContextCompat.getDrawable(baseContext, R.drawable.ic_close_white)
        playerView.setExitDrawable(exitDrawable)
        playerView.setPlayer(playerBits.player, playerBits.trackSelector)

        playerView.setTitle(data.title ?: "")

        // The listener is added after prepare, so state changes drive the countdown and the
        // keep-screen-on behaviour.
        playerView.prepare(mediaSrc)
        playerView.addListener(playerEventListener)
    }

    /**
     * Steps back one video and stops at index 0. It tears the player down in a fixed order: clear
     * the audio dispatcher, detach it, destroy, then rebuild and reattach. This keeps the old
     * player from receiving dispatcher calls. A view event is recorded for the new article.
     */
    private fun previous() {
        val videoArticles = articles.filter { it.hasVideoMedia() }
        if (videoArticleIndex - 1 < 0) {
            return //don't want to throw exception so must do this
        }
        videoArticleIndex--
        configureSkipButtons()
        val article = videoArticles[videoArticleIndex]
        data = VideoData.newInstance(article, subcategory)
        playerView
        audioControlDispatcher?.clear()
        playerView.setControlDispatcher(null)
        playerView.destroy(true)
        playerView.hideError()
        initializePlayer()
        playerView.setControlDispatcher(audioControlDispatcher)

        MLNSession.getExistingInstance(this).recordEvent(MLNSession.getExistingInstance(this)
                .eventFactory.createVideoViewEvent(category, subcategory, article))
    }

    /**Counts down the seconds until the next video starts, then plays it*/
    private fun nextCountdown() {
        // A countdown tick that lands while the activity is paused is dropped and not rescheduled.
        if (stopped) {
            return
        }
        val nextIndex = videoArticleIndex + 1
        val videoArticles = articles.filter { it.hasVideoMedia() }

        // On the last video the text shows end of playlist and nothing is rescheduled.
        if (nextIndex >= videoArticles.size) {
            playerView.setNextCountdownText(getString(R.string.end_of_playlist))
            count = defaultCountdown
        } else if (count <= 0) {
            playerView.setNextCountdownText("")

            // Only a count that reached exactly 0 by counting down advances. Trace: ended sets
            // count to 3, and the ticks show 3, 2, 1 one second apart. The next tick sees 0 and
            // calls next().
            if (count == 0)
                next()
            count = defaultCountdown
        } else {
            //set text
            playerView.setNextCountdownText("${getString(R.string.next_video_msg)} $count${getString(R.string.ellipses)}")
            // Decrements, then reposts this method through updateCountdownAction one second later.
            count--
            playerView.postDelayed(updateCountdownAction, 1000)
        }
    }

    /**Switches to the next video article, if there is one*/
    private fun next() {
        // Mirrors previous(): it advances one video and stops at the last index. It rebuilds the
        // player without ads in the same teardown order and records a view event.
        val videoArticles = articles.filter { it.hasVideoMedia() }
        if (videoArticleIndex + 1 >= videoArticles.size) {
            return //don't want to throw exception so must do this
        }
        videoArticleIndex++
        configureSkipButtons()
        val article = videoArticles[videoArticleIndex]
        data = VideoData.newInstance(article, subcategory)
        playerView
        audioControlDispatcher?.clear()
        playerView.setControlDispatcher(null)
        playerView.destroy(true)
        playerView.hideError()
        initializePlayer()
        playerView.setControlDispatcher(audioControlDispatcher)

        MLNSession.getExistingInstance(this).recordEvent(MLNSession.getExistingInstance(this)
                .eventFactory.createVideoViewEvent(category, subcategory, article))
    }

    /**opens share intent for data..*/
    private fun share() {
        // Throws if share data is missing. The share control is shown only when shareData is
        // non-null.
        val safeData = data.shareData ?: error("Share should never be clickable without share data")
        val shareIntent = MlnUriIntents.shareIntent(this, safeData)
        startActivity(shareIntent)
    }

    private val updateCountdownAction = Runnable({ nextCountdown() })
    /**
     * Forwards most callbacks to BasePlayerEventListener. Its own logic is in
     * onPlayerStateChanged.
     */
    private val playerEventListener = object : Player.EventListener {
        val delegate = BasePlayerEventListener()

        override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
            delegate.onTimelineChanged(timeline, manifest)
        }

        override fun onLoadingChanged(isLoading: Boolean) {
            delegate.onLoadingChanged(isLoading)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
            delegate.onPlaybackParametersChanged(playbackParameters)
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            delegate.onPlayerError(error)
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            delegate.onRepeatModeChanged(repeatMode)
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
            delegate.onTracksChanged(trackGroups, trackSelections)
        }


        override fun onPositionDiscontinuity() {
            delegate.onPositionDiscontinuity()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The screen stays on only while playback is requested, and is released when paused.
            if (playWhenReady) {
                mFullscreenManager?.also {
                    it.keepScreenOn(subcategoryId, true)
                }
            }
            if (!playWhenReady) {
                mFullscreenManager?.also {
                    it.keepScreenOn(subcategoryId, false)
                }
            }

            if (playbackState == Player.STATE_ENDED) {
                // STATE_ENDED can be reported more than once. The ended flag starts the countdown
                // once until a READY state resets it.
                if (!ended) {
                    ended = true
                    count = defaultCountdown
                    nextCountdown()
                }
            } else if (playbackState == Player.STATE_READY) {
                ended = false
                // Setting -1 cancels any running countdown at its next tick, as handled in
                // nextCountdown.
                count = -1
            } else {
                count = -1
            }
        }
    }

    /**
     * Makes sure the skipToNext and skipToPrevious buttons are
     * correct for the current video
     * */
    private fun configureSkipButtons() {
        // Example with three videos: index 0 disables previous and enables next, and index 2
        // enables previous and disables next.
        val videoArticles = articles.filter { it.hasVideoMedia() }
        if (videoArticleIndex > 0) {
            playerView.enablePrev()
        } else {
            playerView.disablePrev()
        }
        if (videoArticleIndex < videoArticles.size - 1) {
            playerView.enableNext()
        } else {
            playerView.disableNext()
        }
    }

    /**
     * Seconds shown before auto-advancing to the next video.
     */
    private val defaultCountdown = 3

    /**Used by nextCountdown to count down the seconds */
    private var count = defaultCountdown

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On this early return playerView stays uninitialized. onResume checks for that and
        // finishes.
        if (isFinishing || isExpiring()) {
            return
        }

        setContentView(R.layout.activity_fullscreen_video_viewer)
        audioControlDispatcher = AudioFocusDispatcher(this)
        playerView = findViewById(R.id.player_view)
        mFullscreenManager = FullscreenManager(this)

        mFullscreenManager?.also {
            it.reset(subcategoryId, false)
        }

        mFullscreenManager?.also {
            it.keepScreenOn(subcategoryId, true)
        }
        val decorView = window.decorView
        // immersive sticky fullscreen with hidden navigation
        decorView.systemUiVisibility = 5638

        // Guava Optional.or supplies an empty string when the setting is missing.
        defaultAdTagUrl = MobileLocalNews.getSettingRetriever().getSettingForKey("DFP_PREROLL_TAG").or("")
        exo_ImaAdsLoader = ImaAdsLoader(this, Uri.parse(defaultAdTagUrl))

        if (savedInstanceState != null) {
            // Restored values default to true when absent.
            autoPlay = savedInstanceState.getBoolean(SS_AUTO_PLAY, true)
            isAdFinished = savedInstanceState.getBoolean(SS_DID_PREROLL, true)
        } else {
            // A fresh launch autoplays and still owes the pre-roll.
            autoPlay = true
            isAdFinished = false
        }

        if (intent == null) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        stopped = false
        // Covers the early return in onCreate, where the layout and playerView were never set up.
        if (!this::playerView.isInitialized) {
            finish()
            return
        }

        // The audio dispatcher is reattached on every resume and removed again in onDestroy, next
        // and previous.
        playerView.setControlDispatcher(audioControlDispatcher)

        if (playing) {
            playerView.play()
        } else {
            playerView.pause()
        }
        val decorView = window.decorView
        // immersive sticky fullscreen with hidden navigation
        decorView.systemUiVisibility = 5638
    }

    override fun onBackPressed() {
        super.onBackPressed()
        playerView.destroy(true)
    }

    override fun onPause() {
        // Set before anything else, so a countdown posted earlier stops at its next tick.
        stopped = true
        super.onPause()
        if (!this::playerView.isInitialized) {
            return
        }
        // A null isPlaying counts as not playing.
        playing = playerView.isPlaying == true
        playerView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mFullscreenManager?.also {
            it.clear()
            mFullscreenManager = null
        }

        // playerView may be uninitialized when onCreate returned early, so access can throw. The
        // exception is caught and ignored.
        try {
            playerView.setControlDispatcher(null)
            audioControlDispatcher?.clear()
            playerView.destroy(true)
        } catch (e: Exception) {
        }
    }

    override fun getTargetUri(): MlnUri {
        // Expects the extra written by newIntent. Any other intent makes this cast fail.
        return intent.getSerializableExtra(EXTRA_TARGET_URI) as MlnUri
    }

    override fun onControlClick(control: VideoPlayerView.OnControlClick.Control) {
        when (control) {
            VideoPlayerView.OnControlClick.Control.PREVIOUS -> previous()
            VideoPlayerView.OnControlClick.Control.NEXT -> next()
            VideoPlayerView.OnControlClick.Control.SHARE -> share()
            VideoPlayerView.OnControlClick.Control.EXIT -> finish()
        }
    }

    /**
     * Chooses the starting video and builds its data. It records the view and media-open events,
     * then autoplays if a launch is pending. Without video articles, or without a matching
     * article, the activity finishes.
     */
    override fun onContentAvailable() {
        if (stopped) {
            return
        }
        val mlnUri = targetUri
        //Get index for current article
        val videoArticles = articles.filter {
            it.hasVideoMedia()
        }
        //quit quickly if content is malformed
        if (videoArticles.isEmpty()) {
            Timber.e("$TAG: $subcategoryName has no video articles.")
            finish()
            return
        }
        if (mlnUri.articleFilter != null) {
            // The loop does not break, so when several articles match the filter, the last match
            // wins.
            for (i in 0 until videoArticles.size) {
                if (mlnUri.articleFilter!!.call(videoArticles[i])) {
                    videoArticleIndex = i
                    targetArticle = videoArticles[videoArticleIndex]
                }
            }
        } else if (mlnUri.subcategoryFilter != null) {
            // A subcategory-only URI starts at the first video.
            videoArticleIndex = 0
            targetArticle = videoArticles[videoArticleIndex]
        } else {
            finish()
        }

        configureSkipButtons()

        targetArticle?.let {
            data = VideoData.newInstance(it, subcategory)

            MLNSession.getExistingInstance(this).also { mlnSession ->
                mlnSession.recordEvent(mlnSession
                        .eventFactory.createVideoViewEvent(category, subcategory, targetArticle))
                // Guava firstNonNull labels the media-open event with the title, or the video URL
                // when the title is null.
                if (!metricRecorded) {
                    mlnSession.recordEvent(mlnSession.eventFactory.createMediaOpen(
                            categoryName,
                            subcategoryName,
                            MediaItem.MediaType.VIDEO,
                            MoreObjects.firstNonNull(data.title, data.videoUrl)))
                    metricRecorded = true

                }
                if (autoPlay) {
                    autoPlay()
                }


            }
        } ?: finish()


    }

    override fun finish() {
        try {
            // Called from onResume before playerView exists, where this access throws. The
            // exception is caught, so finishing still proceeds.
            playerView.destroy(true)
        } catch (e: Exception) {
        }
        super.finish()
    }

    /**
     * Wraps the content source in an IMA ad source. It uses the loader from actuallyRequestAds,
     * the player's ad overlay and a main-looper handler for callbacks.
     */
    private fun buildMediaSourceWithAds(contentUrl: String?, extension: String?): MediaSource? {
        if (contentUrl.isNullOrEmpty()) {
            return null
        }

        // contentUrl is already known non-empty here. The fallback only gives url a non-null type
        // for the listener closure.
        val url = contentUrl ?: ""

        val adEventListener = object : ImaAdsMediaSource.AdsListener {

            override fun onAdClicked() {
            }

            override fun onAdTapped() {
            }

            // An ad failure re-prepares the player with the plain content source, so the video
            // still plays. The audio dispatcher is swapped out around the prepare, as in next and
            // previous.
            override fun onAdLoadError(error: IOException) {
                Timber.e("Ad Load Error. Continuing to content")
                playerView

                audioControlDispatcher?.clear()
                playerView.setControlDispatcher(null)

                //use content url instead
                playerView.prepare(ExoUtils.buildMediaSource(applicationContext, url, extension))

                playerView.setControlDispatcher(audioControlDispatcher)

            }

        }
        return ImaAdsMediaSource(
                ExoUtils.buildMediaSource(this, url, extension),
                ExoUtils.buildDataSourceFactory(this, false),
                exo_ImaAdsLoader,
                playerView.adOverlay as ViewGroup,
                Handler(Looper.getMainLooper()),
                adEventListener
        )
    }

    companion object {
        private val TAG = FullscreenVideoViewerActivity::class.java.simpleName
        /**
         * Built from the class's simple name, so the keys stay distinct from other activities'
         * extras.
         */
        private val EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI"
        private val SS_AUTO_PLAY = "$TAG.SS_AUTO_PLAY"
        private val SS_DID_PREROLL = "$TAG.SS_DID_PREROLL"

        /**
         * Creates a proper intent for this class using a target uri.
         *
         * @param context the context creating the intent.
         * @param uri     Uri to start the viewer at
         * @return the intent
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent {
            // The URI is stored as a Serializable extra, which getTargetUri reads back with a
            // cast.
            val intent = Intent(context, FullscreenVideoViewerActivity::class.java)
            intent.putExtra(EXTRA_TARGET_URI, uri as Serializable)
            return intent
        }
    }
}
