/*
 * Binds article teasers in a news stream to card views, with three layouts: full image, condensed
 * thumbnail and audio. A presenter pushes data through the setter methods of
 * ArticleTeasePresenter.View. Clicks go back to the presenter, which answers through navigate,
 * share or onLaunchAudio, and those start activities or the audio service from the view's context.
 * The shared base class finds the common child views once at construction. Each subclass adds its
 * own image binding and media-type handling. Factory chooses the subclass and layout from two
 * flags, and the audio flag wins over the condensed flag.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.application.AudioEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.google.common.collect.ImmutableList
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.AspectImageView
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter

/**
 * Implements both the presenter's view contract and the stream tint hook, so one object receives
 * content from the presenter and theme tint from the stream adapter.
 */
sealed class ArticleTeaseViewHolder(itemView: View) :
        PresentableViewHolder<ArticleTeasePresenter.View, ArticleTeasePresenter>(itemView),
        ArticleTeasePresenter.View,
        StreamTintHook.Tintable {
    private val cardView: CardView
    private val titleView: TextView
    private val descriptionView: TextView
    private val footerView: StreamFooterViewGroup
    private val videoPlayIcon: ImageView
    private val shareView: ImageView
    /**
     * Assigned only in setMediaType, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaType: MediaItem.MediaType

    companion object {
        private const val MAX_IMAGE_RATIO = 4f / 3f
        private const val MIN_IMAGE_RATIO = 9f / 16f
    }

    /**
     * Does nothing here because the base class sets no listeners that need clearing; Audio
     * overrides this to drop its presenter-bound click listeners.
     */
    override fun detach() {}

    /**
     * Every id must exist in the inflated layout, or construction fails at once through
     * findViewOrThrow rather than later with a null view.
     */
    init {
        cardView = itemView.findViewOrThrow(R.id.root_card)
        titleView = itemView.findViewOrThrow(R.id.title)
        descriptionView = itemView.findViewOrThrow(R.id.description)
        footerView = itemView.findViewOrThrow(R.id.stream_footer)
        videoPlayIcon = itemView.findViewOrThrow(R.id.video_play_icon)
        shareView = itemView.findViewOrThrow(R.id.share)
        shareView.setColorFilter(ContextCompat.getColor(context, R.color.share_icon_gray))

        // Safe calls mean taps before a presenter is attached are ignored; the presenter is
        // expected to call back navigate or share with the data it holds.
        itemView.setOnClickListener { presenter?.navigate() }
        shareView.setOnClickListener { presenter?.share() }
    }

    override fun setTint(tint: Int) = AppThemeTinter(tint, false).tintForeground(itemView)

    override fun setTitle(title: String?) { titleView.bindOrHide(title) { text -> titleView.text = text } }

    override fun setDescription(description: String?, duration: Int?) {
        descriptionView.bindOrHide(description) { text -> descriptionView.text = text }
    }

    /**
     * Shows the footer when there is a non-blank elapsed time or the item is shareable. For
     * example, a null pubEpoch with shareable false gives null text and hides the footer, while
     * the same null pubEpoch with shareable true keeps the footer for the share icon alone.
     */
    override fun setFooter(pubEpoch: Long?, shareable: Boolean) {
        val text = pubEpoch?.let { DateUtils.formatElapsedTime(context.resources, it) }
        footerView.isShowing = !text.isNullOrBlank() || shareable

        footerView.text = text
        shareView.visibility = if (shareable) View.VISIBLE else View.GONE
    }

    override fun setMediaType(type: MediaItem.MediaType) {
        mediaType = type
        if (mediaType == MediaItem.MediaType.VIDEO) videoPlayIcon.visibility = View.VISIBLE
        else videoPlayIcon.visibility = View.GONE
    }

    /**
     * The when covers all three styles, so both vals are definitely assigned before use. Each
     * style pairs a title colour resource with a card background resource, and those are resolved
     * to colours against the current context.
     */
    override fun setStyle(style: Article.Style) {
        val color: Int
        val background: Int
        when (style) {
            Article.Style.NORMAL -> {
                color = R.color.article_stream_title_color_normal
                background = R.color.stream_card_background
            }
            Article.Style.IMPORTANT -> {
                color = R.color.article_stream_title_color_important
                background = R.color.article_stream_background_color_important
            }
            Article.Style.WARNING -> {
                color = R.color.article_stream_title_color_warning
                background = R.color.article_stream_background_color_warning
            }
        }

        titleView.setTextColor(ContextCompat.getColor(context, color))
        cardView.setCardBackgroundColor(ContextCompat.getColor(context, background))
    }

    /**
     * Starts the chooser intent that MlnUriIntents builds from the share data, using the view's
     * context.
     */
    override fun share(data: Shareable.Share) {
        val chooser = MlnUriIntents.shareIntent(context, data)
        context.startActivity(chooser)
    }

    /**
     * Turns the presenter's click action into a screen intent from its screen type and content
     * URI, then starts it from the view's context.
     */
    override fun navigate(clickAction: ClickAction) {
        val screenType = clickAction.screenType
        val contentUri = clickAction.contentUri

        val navigationIntent = MlnUriIntents.forScreen(context, screenType, contentUri)

        context.startActivity(navigationIntent)
    }

    /**
     * Wraps the single entry in a one-item immutable playlist and starts playback at index 0. The
     * view's context must be an AudioEnabledActivity, or the cast throws ClassCastException.
     */
    override fun onLaunchAudio(playableAudioEntry: PlayableAudioEntry) {
        val playable = ImmutableList.builder<PlayableAudioEntry>()
                .add(playableAudioEntry).build()

        val audioServiceIntent = AudioService.Control.newPlaylistIntent(context, playable, 0)
        (context as AudioEnabledActivity).startService(audioServiceIntent)
    }

    /**
     * Compact layout with a thumbnail loaded by Glide; the play icon follows the media type, as in
     * the base class.
     */
    class Condensed(itemView: View) : ArticleTeaseViewHolder(itemView) {
        private val imageView = itemView.findViewOrThrow<ImageView>(R.id.image1)
        private val videoPlayIcon: ImageView = itemView.findViewOrThrow(R.id.video_play_icon)
        private lateinit var mediaType: MediaItem.MediaType

        override fun setImage(imageData: ArticleImageData?) {
            imageView.bindOrHide(imageData, binder = { Glide.with(context).load(it.url).into(this) })
        }

        override fun setMediaType(type: MediaItem.MediaType) {
            mediaType = type
            if (mediaType == MediaItem.MediaType.VIDEO) videoPlayIcon.visibility = View.VISIBLE
            else videoPlayIcon.visibility = View.GONE
        }
    }

    /**
     * Large-image layout. setMediaType must run before setImage because setImage reads the
     * lateinit mediaType.
     */
    class Full(itemView: View) : ArticleTeaseViewHolder(itemView) {

        private val imageView = itemView.findViewOrThrow<AspectImageView>(R.id.image_view)
        private val videoPlayIcon: ImageView = itemView.findViewOrThrow(R.id.video_play_icon)
        private lateinit var mediaType: MediaItem.MediaType

        /**
         * A video with no image hides the play icon, so no icon is left over an empty image area;
         * otherwise the visibility from setMediaType stays.
         */
        override fun setImage(imageData: ArticleImageData?) {
            if(mediaType == MediaItem.MediaType.VIDEO && imageData == null)
                videoPlayIcon.visibility = View.GONE

            imageView.bindOrHide(imageData, binder = { Glide.with(context).load(it.url).into(this) })
        }

        override fun setMediaType(type: MediaItem.MediaType) {
            mediaType = type
            if (mediaType == MediaItem.MediaType.VIDEO) videoPlayIcon.visibility = View.VISIBLE
            else videoPlayIcon.visibility = View.GONE
        }
    }

    /**
     * Audio teaser: a tinted speaker icon is put before the title, a duration prefix before the
     * description, and both the play frame and the image start playback.
     */
    @Suppress("UNUSED_VARIABLE")
    class Audio(itemView: View) : ArticleTeaseViewHolder(itemView) {
        private val imageView = itemView.findViewOrThrow<ImageView>(R.id.image1)
        private val titleView = itemView.findViewOrThrow<TextView>(R.id.title)
        private val descriptionView = itemView.findViewOrThrow<TextView>(R.id.description)
        private val audioPlayFrame = itemView.findViewOrThrow<FrameLayout>(R.id.audio_play_frame)
        private val audioPlayBackground = itemView.findViewOrThrow<ImageView>(R.id.audio_play_background)
        private val audioPlayIcon = itemView.findViewOrThrow<ImageView>(R.id.audio_play_icon)
        private val icon: SpannableString
        private lateinit var mediaType: MediaItem.MediaType
        /**
         * Pixel sizes read once from dimension resources and used in setImage when there is no
         * image.
         */
        private val newBgDims: Int
        private val newIconDims: Int

        init {
            AppThemeTinter.colorizeImageView(audioPlayBackground, Color.parseColor("#d4DDDDDD"))
            AppThemeTinter.colorizeImageView(audioPlayIcon, MobileLocalNews.getAppThemeTinter().color)
            icon = getIcon()
            newBgDims = context.resources.getDimension(R.dimen.large_audio_tease_background).toInt()
            newIconDims = context.resources.getDimension(R.dimen.large_audio_tease_icon).toInt()
        }

        /**
         * The drawable gets its bounds set to its intrinsic size so that ImageSpan has a size to
         * draw. The span covers index 0 to 1 of a one-space string, so the icon replaces that
         * single character.
         */
        private fun getIcon(): SpannableString =
                ContextCompat.getDrawable(context, R.drawable.ic_volume_up_white_18dp)
                        .apply {
                            AppThemeTinter.colorizeDrawable(this, MobileLocalNews.getAppThemeTinter().color)
                            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                        }.let {
                            SpannableString(" ").apply {
                                setSpan(
                                        ImageSpan(it),
                                        0, 1,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }

        /**
         * Every media type shows the play frame here. Both click targets send
         * presenter.launchAudio, and detach clears these listeners.
         */
        override fun setMediaType(type: MediaItem.MediaType) {
            mediaType = type
            audioPlayFrame.visibility = View.VISIBLE
            audioPlayFrame.setOnClickListener {
                presenter?.launchAudio()
            }
            imageView.setOnClickListener {
                presenter?.launchAudio()
            }
        }

        /**
         * When the image URL is null, the play background and icon are resized to the larger
         * dimensions, and the icon is centred inside the frame.
         */
        override fun setImage(imageData: ArticleImageData?) {
            imageView.bindOrHide(imageData, true, binder = { Glide.with(context).load(it.url).into(this) })
            if (imageData?.url == null) {
                audioPlayBackground.layoutParams = FrameLayout.LayoutParams(newBgDims, newBgDims)
                audioPlayIcon.layoutParams = FrameLayout.LayoutParams(newIconDims, newIconDims).apply { gravity = Gravity.CENTER }
            }
        }

        /**
         * Prefixes the title with the icon span and two spaces, for example icon, two spaces, then
         * the headline text.
         */
        override fun setTitle(title: String?) {
            titleView.bindOrHide(title, binder = { text ->
                titleView.text = SpannableStringBuilder().append(icon).append("  ").append(text)
            })
        }

        /**
         * Positive durations are divided by 60 and rounded. For example, 150 gives 2.5, which
         * rounds to 3, so the prefix is "3 min - ". A null, zero or negative duration gives an
         * empty prefix.
         */
        override fun setDescription(description: String?, duration: Int?) {
            val durationString = duration?.takeIf { it > 0 }
                    ?.let { Math.round(it / 60.0f) }
                    ?.let { StringBuilder().append(it.toString()).append(" min - ") }
                    ?: StringBuilder()

            // The prefix builder is mutated by appending the description, so a null description
            // binds null and the duration is dropped with it.
            descriptionView.bindOrHide(description?.let { durationString.append(it) }, binder = { text = it })
        }

        /**
         * Removes the listeners set in setMediaType so the view holds no reference to the
         * presenter after it is detached.
         */
        override fun detach() {
            audioPlayFrame.setOnClickListener(null)
            imageView.setOnClickListener(null)
        }
    }

    /**
     * Checks audio first, then condensed, then falls back to the full layout. For example, audio
     * true with condensed true yields Audio, and both flags false yields Full.
     */
    class Factory(private val condensed: Boolean,
                  private val audio: Boolean
    ) : ViewHolderFactory<ArticleTeaseViewHolder> {
        override fun createViewHolder(parent: ViewGroup): ArticleTeaseViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when {
                audio -> Audio(inflater.inflate(R.layout.view_article_audio, parent, false))
                condensed -> Condensed(inflater.inflate(R.layout.view_article_compact, parent, false))
                else -> Full(inflater.inflate(R.layout.view_article_full, parent, false))

            }
        }

        /**
         * Reports the sealed base type, so the adapter sees one holder type for all three layouts.
         */
        override fun getViewHolderType(): Class<ArticleTeaseViewHolder> = ArticleTeaseViewHolder::class.java
    }
}

// Looks up a child view of the given type, failing with a descriptive message if it is missing.
private inline fun <reified T : View> View.findViewOrThrow(id: Int): T =
        findViewById<View>(id) as? T
                ?: error("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
