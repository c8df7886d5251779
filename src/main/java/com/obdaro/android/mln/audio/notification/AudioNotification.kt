/*
 * Builds a media-style notification for audio playback, driven by an AudioNotificationPresenter
 * that reaches the media session through its token. The presenter calls the View methods, which
 * change the shared builder and style. Only updateNotification and setForeground build a
 * Notification and pass it to the Listener. Button taps arrive as broadcasts that the receiver
 * routes back through onAction to the presenter.
 */
package com.obdaro.android.mln.audio.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.v4.app.NotificationCompat
import android.support.v4.media.app.NotificationCompat.MediaStyle
import android.support.v4.media.session.MediaSessionCompat
import android.util.SparseArray

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.content.navigation.NotificationIds
import com.obdaro.mlndata.uri.MlnUri
import com.ixrotor.android.mln.views.picasso.PicassoCachingTarget

import timber.log.Timber

internal class AudioNotification(private var context: Context,
                                 token: MediaSessionCompat.Token,
                                 @ColorInt private val color: Int,
                                 private var listener: Listener) : AudioNotificationPresenter.View, PicassoCachingTarget.Listener, AudioNotificationReceiver.Listener {

    /**
     * Implemented by the host, which posts, foregrounds or removes the notifications it is handed.
     */
    interface Listener {
        fun onUpdateNotification(notification: Notification)
        fun onForegroundChanged(notification: Notification, foreground: Boolean)
        fun onRemoveNotification(stopForeground: Boolean)
    }

    /**
     * CLOSE has icon 0 because it is only used as the delete and cancel intent, never added as a
     * button.
     */
    private enum class Actions(val requestCode: Int, @DrawableRes val drawable: Int) {
        PREVIOUS(R.id.pi_media_previous, R.drawable.ic_action_playback_prev),
        PLAY(R.id.pi_media_play, R.drawable.ic_action_playback_play),
        PAUSE(R.id.pi_media_pause, R.drawable.ic_action_playback_pause),
        NEXT(R.id.pi_media_next, R.drawable.ic_action_playback_next),
        CLOSE(R.id.pi_media_delete, 0);

        /**
         * A unique broadcast action: the enum class's canonical name, a dot, then the constant
         * name, such as PLAY. The receiver is registered for these strings, and fromActionName
         * maps them back.
         */
        val actionName = "${Actions::class.java.canonicalName}.$name"
        fun getPending(context: Context): PendingIntent {
            return PendingIntent.getBroadcast(context,
                    NotificationIds.AUDIO_NOTIFICATION.getId(requestCode),
                    Intent(actionName).setPackage(context.packageName),
                    PendingIntent.FLAG_CANCEL_CURRENT)
        }

        companion object {
            fun fromActionName(name: String): Actions? {
                return values().firstOrNull { it.actionName == name }
            }
        }
    }

    /**
     * Creates one PendingIntent per action up front, keyed by request code, so get always finds an
     * entry.
     */
    private class IntentCache(context: Context) {
        private val cache = SparseArray<PendingIntent>()

        init {
            Actions.values().forEach {
                cache.put(it.requestCode, it.getPending(context))
            }
        }

        operator fun get(action: Actions): PendingIntent = cache[action.requestCode]
        fun addAction(action: Actions, builder: NotificationCompat.Builder) {
            builder.addAction(action.drawable, action.name, this[action])
        }
    }

    private val intentCache = IntentCache(context)
    private val receiver: AudioNotificationReceiver = AudioNotificationReceiver(this, Actions.values().map { it.actionName })
    private val largeIcon: PicassoCachingTarget = PicassoCachingTarget(this, 192, 192)
    private val notificationBuilder: NotificationCompat.Builder
    private val style: MediaStyle
    private val presenter: AudioNotificationPresenter

    val isShowing get() = presenter.showing
    fun show() {
        presenter.showing = true
    }

    init {
        val builder = NotificationCompat.Builder(context)
        builder.setSmallIcon(R.drawable.audio_notification_icon)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        builder.setDeleteIntent(intentCache[Actions.CLOSE])
        builder.setColor(color)
        builder.setUsesChronometer(false)
        builder.setShowWhen(false)

        builder.setContentIntent(createContentIntent())
        val relaunchIntent = RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp())
                .resumeApp(true)
                .createIntent(context)
        builder.setContentIntent(PendingIntent.getActivity(context,
                R.id.pi_media_relaunch,
                relaunchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT))
        notificationBuilder = builder
        style = MediaStyle()
                .setMediaSession(token)
                .setShowCancelButton(true)
                .setCancelButtonIntent(intentCache[Actions.CLOSE])
        val interactor = MediaSessionInteractor.Impl(context, token)
        presenter = AudioNotificationPresenter(interactor)
        // Attached last, after notificationBuilder and style are assigned, because this hands the
        // view to the presenter and the view's methods use them.
        presenter.attach(this)
    }

    /**
     * Hides the notification while the presenter is still attached, then detaches it.
     */
    fun release() {
        presenter.showing = false
        presenter.detach()
    }

    /**
     * Only changes the builder; the sub text appears the next time the notification is built.
     */
    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            notificationBuilder.setSubText("Loading...")
        } else {
            notificationBuilder.setSubText(null)
        }
    }

    /**
     * Clears the old buttons first, or each call would append more. The compact view shows
     * play/pause, which is at index 1 after PREVIOUS and at index 0 without it.
     */
    override fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean) {
        notificationBuilder.mActions.clear()
        if (hasPrevious) {
            intentCache.addAction(Actions.PREVIOUS, notificationBuilder)
            style.setShowActionsInCompactView(1)
        } else {
            style.setShowActionsInCompactView(0)
        }
        intentCache.addAction(if (isPlaying) Actions.PAUSE else Actions.PLAY, notificationBuilder)
        if (hasNext) {
            intentCache.addAction(Actions.NEXT, notificationBuilder)
        }
    }

    /**
     * The content intent is replaced, so a tap opens navUri, or resumes the app when navUri is
     * null.
     */
    override fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?) {
        notificationBuilder.setLargeIcon(largeIcon.getImage(icon))
                .setContentText(description)
                .setContentTitle(title)
                .setContentIntent(createContentIntent(navUri))
    }

    override fun setReceiverEnabled(enable: Boolean) {
        if(enable) {
            receiver.connect(context)
        } else {
            receiver.disconnect(context)
        }
    }

    /**
     * setWhen gets the playback start time, now minus position, so the chronometer shows the
     * elapsed position. At a position of 30000 ms it starts from 0:30. A null position gives 0,
     * which hides both the time and the chronometer.
     */
    override fun setPosition(position: Long?) {
        val duration: Long
        if (position != null) {
            duration = System.currentTimeMillis() - position
        } else {
            duration = 0
        }
        notificationBuilder.setWhen(duration)
                .setShowWhen(duration > 0)
                .setUsesChronometer(duration > 0)
    }

    /**
     * A foreground notification is ongoing and has no cancel button. Otherwise the cancel button
     * is shown. The listener gets a freshly built notification.
     */
    override fun setForeground(foreground: Boolean) {
        notificationBuilder.setOngoing(foreground)
        style.setShowCancelButton(!foreground)
        listener.onForegroundChanged(buildNotification(), foreground)
    }

    override fun updateNotification() {
        listener.onUpdateNotification(buildNotification())
    }

    override fun clearNotification(stopForeground: Boolean) {
        largeIcon.cancel()
        listener.onRemoveNotification(stopForeground)
    }

    /**
     * Called by the image target when a large-icon bitmap is ready; the bitmap is set and reposted
     * at once.
     */
    override fun onImageUpdate(uri: String?, bitmap: Bitmap?) {
        notificationBuilder.setLargeIcon(bitmap)
        updateNotification()
    }

    /**
     * PLAY and PAUSE both toggle through playPause, and unknown names are only logged.
     */
    override fun onAction(name: String) {
        when (Actions.fromActionName(name)) {
            Actions.PREVIOUS -> presenter.previous()
            Actions.PLAY -> presenter.playPause()
            Actions.PAUSE -> presenter.playPause()
            Actions.NEXT -> presenter.next()
            Actions.CLOSE -> presenter.showing = false
            null -> Timber.w("Received unexpected action $name")
        }
    }

    /**
     * Sets the style on every build, so changes made to it by setActions or setForeground are
     * included.
     */
    private fun buildNotification(): Notification {
        return checkNotNull(notificationBuilder?.setStyle(style)?.build(),
                { "Unable to build notification with an uninitialized notificationBuilder" })
    }

    /**
     * Every content intent uses the same request code, and FLAG_CANCEL_CURRENT makes each call
     * replace the previous one.
     */
    private fun createContentIntent(url: MlnUri? = null): PendingIntent {
        val intentBuilder = RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp())
        if (url != null) {
            intentBuilder.setUri(url, "Audio open", null)
        } else {
            intentBuilder.resumeApp(true)
        }

        return PendingIntent.getActivity(context,
                NotificationIds.AUDIO_NOTIFICATION.getId(R.id.pi_media_relaunch),
                intentBuilder.createIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT)
    }


}
