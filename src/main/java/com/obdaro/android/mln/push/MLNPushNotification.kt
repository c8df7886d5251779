/*
 * Builds and posts an Android notification for one push message, with a layout that depends on the
 * platform level. On Android N and later, each message gets its own notification. A group summary,
 * posted under the push type's id, sits alongside it. On earlier versions, each push type has a
 * single notification that is replaced every time; it becomes an inbox listing when unread titles
 * are supplied. Set unreadTitles, isNoisy and isVibrating before calling notify, because notify
 * reads them while building. Images are fetched synchronously through Picasso, so notify blocks
 * the calling thread while they download.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.MLNReceiver
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.content.navigation.NotificationIds
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.uri.MlnJumpUri
import com.obdaro.mlndata.uri.MlnUri
import com.obdaro.mlndata.uri.MlnUris
import com.ixrotor.android.mln.views.picasso.CircleTransform
import com.squareup.picasso.Picasso

import timber.log.Timber

class MLNPushNotification(val message: PushMessage) {

    /**
     * The non-null assertions make construction throw if the message lacks a type or a title.
     */
    val pushType = message.attributes.type!!
    val title = message.content.title!!
    /**
     * Becomes null when the url is missing or unparseable; createUriIntent then builds a
     * RouterActivity intent with no uri set.
     */
    val contentUri: MlnUri? = MlnUris.tryParseUri(message.attributes.url).orNull()
    val imageUrl: String? = message.content.imageUrl

    /**
     * Null when grouping is supported, so only the message title shows; older platforms get a
     * fixed heading instead.
     */
    private val contentTitle: String?
        get() {
            return if (SUPPORT_GROUP_NOTIFICATIONS) {
                null
            } else {
                "Example News"
            }
        }

    /**
     * Created lazily, so it is built only the first time an icon image is resolved.
     */
    private val iconCircleTransform: CircleTransform by lazy { CircleTransform() }

    /**
     * Read only on the pre-N path; null or empty gives a single-message notification instead of
     * the inbox listing.
     */
    var unreadTitles: List<String>? = null
    var isNoisy = false
    var isVibrating: Boolean = false

    fun notify(context: Context, manager: NotificationManager) {
        Timber.i("Creating notification with title=%s and unread = %s", title, unreadTitles)
        val builder = NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))

        // Sound and vibration go on the shared builder before branching, so both layouts inherit
        // them.
        val builderWithSound = applySoundOptions(builder, context)

        if (SUPPORT_GROUP_NOTIFICATIONS) {
            notifyGroup(context, manager, builderWithSound)
        } else {
            notifySingleOrStack(context, manager, builderWithSound)
        }
    }

    private fun notifyGroup(context: Context, manager: NotificationManager,
                            builder: NotificationCompat.Builder) {
        // Uses the big picture when the image loads, otherwise falls back to the full title as big
        // text.
        val style = createBigPictureStyle(imageUrl) ?: createBigTextStyle()

        // The sort key is the timestamp as a string, so ordering within the group follows string
        // comparison of those values.
        val sortKey = MobileLocalNews.getClock().timestamp()

        // Deriving the id from the message uuid lets separate messages coexist, while a repeated
        // uuid replaces its earlier notification.
        val notificationId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val pendingDeleteId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())

        val notification = builder
                .setStyle(style)
                .setSmallIcon(pushType.icon)
                .setSortKey(sortKey.toString())
                .setGroup(pushType.name)
                .setContentIntent(createUriIntent(context, notificationId, contentUri))
                .setDeleteIntent(createRemoveIntent(context, pendingDeleteId, title))
                .run { setLargeIcon(this, imageUrl) }
                .build()

        // The same builder is reused, so the summary inherits the style, text and group. Sound and
        // vibration are cleared so the summary does not alert a second time, and both intents are
        // removed.
        val summary = builder
                .setSmallIcon(pushType.stackIcon)
                .setSound(null)
                .setVibrate(null)
                .setGroupSummary(true)
                .setContentIntent(null)
                .setDeleteIntent(null)
                .build()

        // The summary is posted first, under the per-type id that clearSummary cancels.
        manager.notify(pushType.notificationId, summary)
        manager.notify(notificationId, notification)
        Timber.d("posted group notification (sort_key=%s) %s", sortKey, title)
    }

    private fun notifySingleOrStack(
            context: Context,
            manager: NotificationManager,
            builder: NotificationCompat.Builder) {
        // There is one fixed id per push type, so each new push replaces the previous notification
        // of that type.
        val notificationId = pushType.notificationId

        // Duplicates and the current title are dropped, keeping at most four titles. Example: [A,
        // B, A, C, title] becomes [A, B, C].
        val uniqueUnreadTitles =
                unreadTitles?.toSet()?.filter { it != title }?.take(MAX_STACKED_UNREAD_TITLES - 1)
                        .orEmpty()

        val contentIntent: PendingIntent
        if (uniqueUnreadTitles.isNotEmpty()) {
            inboxStyle(builder, context, uniqueUnreadTitles)
                    .setSmallIcon(pushType.stackIcon)

            // A stacked notification opens the push subcategory instead of a single item.
            contentIntent = createUriIntent(context, notificationId, MlnJumpUri(SubcategoryType.PUSH))
        } else {
            val style = createBigPictureStyle(imageUrl) ?: createBigTextStyle()
            builder.setStyle(style)
                    .setSmallIcon(pushType.icon)
                    .run { setLargeIcon(this, imageUrl) }
            contentIntent = createUriIntent(context, notificationId, contentUri)
        }

        // The delete request code comes from the type's ordinal and passes no title, unlike the
        // grouped path's per-message delete intent.
        val deleteId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(pushType.ordinal)
        val deleteIntent = createRemoveIntent(context, deleteId)

        val notification = builder
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .build()
        manager.notify(notificationId, notification)
    }

    private fun applySoundOptions(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        if (isNoisy) {
            val uri = if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                Uri.parse("android.resource://${context.packageName}/${R.raw.custom_push}")
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            builder.setSound(uri)
        }

        if (isVibrating) {
            // No initial delay, then vibrate 500 ms, pause 200 ms, and vibrate 500 ms.
            val pattern = longArrayOf(0, 500, 200, 500)
            builder.setVibrate(pattern)
        }

        return builder
    }

    /**
     * Leaves the builder unchanged when the url is null or the image cannot be resolved.
     */
    private fun setLargeIcon(builder: NotificationCompat.Builder, url: String?) = builder.also {
        url?.let { imageUrl ->
            resolveImage(imageUrl, iconify = true)?.let {
                builder.setLargeIcon(it)
            }
        }
    }

    private fun inboxStyle(builder: NotificationCompat.Builder, context: Context,
                           uniqueUnreadTitles: List<String>): NotificationCompat.Builder {
        val pluralsId = when (pushType) {
            PushType.WEATHER -> R.plurals.push_notification_weather_title
            PushType.NEWS -> R.plurals.push_notification_news_title
            PushType.OTHER -> R.plurals.push_notification_other_title
        }
        // The count includes the current message: three unread titles give a count of 4.
        val count = uniqueUnreadTitles.size + 1
        val summary = context.resources.getQuantityString(pluralsId, count, count)

        val inboxStyle = NotificationCompat.InboxStyle()
                .setSummaryText(summary)
                .addLine(title)
        uniqueUnreadTitles.forEach { trimmedTitle ->
            inboxStyle.addLine(trimmedTitle)
        }
        // A fixed action line always closes the listing, after the current title and the unread
        // titles.
        inboxStyle.addLine(context.getString(R.string.inbox_notification_action_line))
        builder
                .setContentText(summary) // Can only see this until InboxStyle is expanded
                .setStyle(inboxStyle)
        return builder
    }

    /**
     * Returns null when there is no url or the download fails, which lets callers fall back to the
     * big text style.
     */
    private fun createBigPictureStyle(imageUrl: String?): NotificationCompat.BigPictureStyle? {
        val pictureStyle = imageUrl?.let {
            resolveImage(it, iconify = false)?.let {
                NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(contentTitle)
                        .setSummaryText(title)
                        .bigLargeIcon(null)
                        .bigPicture(it)
            }
        }
        return pictureStyle
    }

    private fun createBigTextStyle() = NotificationCompat.BigTextStyle()
            .setBigContentTitle(contentTitle)
            .bigText(title)

    /**
     * With iconify, the image is center-cropped to 192×192, decoded as ARGB_4444 and made
     * circular. Otherwise the image is loaded unchanged. Any exception is logged and yields null.
     */
    private fun resolveImage(url: String, iconify: Boolean): Bitmap? = try {
        Picasso.with()
                .load(url)
                .apply {
                    if (iconify) {
                        config(Bitmap.Config.ARGB_4444)
                                .centerCrop()
                                .resize(192, 192)
                                .transform(iconCircleTransform)
                    }
                }
                .get()
    } catch (e: Exception) {
        Timber.e(e, "Failed to get remote image %s", url)
        null
    }

    /**
     * FLAG_CANCEL_CURRENT replaces an existing pending intent with the same request code, so the
     * new uri and timestamp take effect.
     */
    private fun createUriIntent(context: Context, requestCode: Int, uri: MlnUri?): PendingIntent {
        val intent = RouterActivity.IntentBuilder(MobileLocalNews.getClock().timestamp()).also { intentBuilder ->
            uri?.let {
                intentBuilder.setUri(it, title, pushType)
                intentBuilder.resetAppId(BuildConfig.TEST_MODE)
            }
        }
                .createIntent(context)

        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * On dismissal this broadcasts to MLNReceiver with the push type, and with the title when one
     * is given.
     */
    private fun createRemoveIntent(context: Context, requestCode: Int, title: String? = null): PendingIntent {
        val intent = MLNReceiver.clearPushIntent(context, pushType, title)
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    companion object {
        private const val MAX_STACKED_UNREAD_TITLES = 5
        /**
         * This is evaluated once, when the class loads.
         */
        private val SUPPORT_GROUP_NOTIFICATIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        /**
         * Only needed on N and later, because older platforms never post a separate summary.
         */
        @JvmStatic
        fun clearSummary(context: Context, pushType: PushType) {
            if (SUPPORT_GROUP_NOTIFICATIONS) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .cancel(pushType.notificationId)
            }
        }
    }
}
