/*
 * Receives GCM pushes, builds a PushMessage from the "message" and "attrs" strings, decides a
 * PushAction under a lock, then publishes any notification outside it. parseMessage applies an
 * ordered chain of checks, and the first failing check returns Ignore. Otherwise
 * createNotification returns Notify. createNotification writes shared preferences for unread
 * titles, the last sound time and the last handled UUID. The lock makes evaluations within one
 * service instance run one at a time, so two deliveries with the same UUID cannot both pass the
 * duplicate check.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import com.obdaro.android.mln.app.data.ApplicationUserChannelStore
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.tools.data.DataUtils
import com.obdaro.mlndata.uri.MlnUris
import com.google.android.gms.gcm.GcmListenerService

import java.util.LinkedList

import timber.log.Timber

class DoAppGcmListenerService : GcmListenerService() {

    companion object {
        private const val MESSAGE = "message"
        private const val ATTRIBUTES = "attrs"
        /**
         * 5 * 60 * 1000 + 1 * 1000 = 301000 ms, the minimum gap between two pushes that play sound
         * or vibrate.
         */
        private const val LAST_PUSH_SOUND_MIN_DELAY_MS = 5 * 60 * 1000 + 1 * 1000
    }

    /**
     * Resolved lazily on first publish, because a service's context cannot be used during
     * construction.
     */
    private val notificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    /**
     * Result of evaluating a message: Ignore carries a reason for logging, and Notify carries
     * everything publishNotification needs.
     */
    sealed class PushAction {
        data class Ignore(val reason: String) : PushAction()
        data class Notify(val message: PushMessage, val unreadTitles: List<String>, val sound: Boolean,
                          val vibrate: Boolean) : PushAction()
    }

    private val lock = Any()

    override fun onMessageReceived(from: String?, data: Bundle?) {
        super.onMessageReceived(from, data)
        val pushContent = data?.getString(MESSAGE)
        val pushAttributes = data?.getString(ATTRIBUTES)
        Timber.d("Message = %s", pushContent)
        Timber.d("Attributes = %s", pushAttributes)

        var message: PushMessage? = null
        // Both fields must be present and non-blank; otherwise message stays null and parseMessage
        // turns it into an Ignore.
        if (pushContent.isNullOrBlank() || pushAttributes.isNullOrBlank()) {
            Timber.w("Push Message content or attributes were null")
        } else {
            try {
                // The elvis fallbacks only satisfy the nullable types, because the blank check has
                // already ruled out null; a parse exception leaves message null.
                message = PushMessage(pushContent ?: "", pushAttributes ?: "")
            } catch (e: Exception) {
                Timber.w(e, "Could not parse push message")
            }
        }

        // only the evaluation of the message is serialized
        val action = synchronized(lock) {
            parseMessage(message)
        }

        // Posting the notification and forwarding the alert happen outside the lock.
        if (action is PushAction.Ignore) {
            Timber.i("Ignoring push message : %s", action.reason)
        } else if (action is PushAction.Notify) {
            publishNotification(action)
        }
    }

    private fun parseMessage(message: PushMessage?): PushAction {
        val context = this
        val prefs = MobileLocalNews.getSharedPreferences(context)

        // The interest check is the only one with a side effect, and it runs before the version
        // and duplicate checks, so an uninterested user triggers an unregister even for an
        // unsupported or repeated push.
        val action = if (message == null) {
            PushAction.Ignore(reason = "Invalid PushMessage")
        } else if (message.content.title.isNullOrBlank()) {
            PushAction.Ignore(reason = "Message is missing title")
        } else if (message.attributes.type == PushType.WEATHER && message.attributes.channelId.isNullOrBlank()) {
            PushAction.Ignore(reason = "Weather Push is missing channel id")
        } else if (!isUserInterested(context, prefs, message)) {
            unregisterPush(prefs, channelId = message.attributes.channelId)
        } else if (!shouldDisplay(minVersion = message.attributes.minVersion, maxVersion = message.attributes.maxVersion)) {
            PushAction.Ignore(reason = "Message version is not supported")
        } else if (!isNewPush(prefs, message)) {
            PushAction.Ignore(reason = "Received push with same UUID as the last received push")
        } else {
            createNotification(prefs, message)
        }
        return action
    }

    /**
     * A weather push counts if any restored user channel has isUserPush set, and a null restore
     * counts as not interested. A news push needs opt-in status exactly 1. Any other type never
     * counts, so it always leads to unregisterPush.
     */
    private fun isUserInterested(context: Context, prefs: SharedPreferences, message: PushMessage): Boolean {
        return when (message.attributes.type) {
            PushType.WEATHER -> {
                val restored = ApplicationUserChannelStore(context.applicationContext).restoreUserChannels()
                restored?.any { channel -> channel.config.isUserPush } ?: false
            }
            PushType.NEWS -> Persistence.getUserOptInStatus(prefs) == 1
            else -> false
        }
    }

    /**
     * The message is rejected when compareToCurrentAppVersion(minVersion) is positive or
     * compareToCurrentAppVersion(maxVersion) is negative. A result of zero passes both bounds, and
     * a blank bound is skipped.
     */
    private fun shouldDisplay(minVersion: String?, maxVersion: String?): Boolean {
        if (minVersion.isNullOrBlank() && maxVersion.isNullOrBlank())
            return true

        return if (!minVersion.isNullOrBlank() && DataUtils.compareToCurrentAppVersion(minVersion) > 0)
            false
        else
            maxVersion.isNullOrBlank() || DataUtils.compareToCurrentAppVersion(maxVersion) >= 0
    }

    /**
     * Only the single most recent UUID is stored, so a repeat is caught only if no other push was
     * handled in between.
     */
    private fun isNewPush(prefs: SharedPreferences, message: PushMessage): Boolean {
        return Persistence.getLastHandledPushUuid(prefs) != message.uuid
    }

    /**
     * A null channel id clears the old token, and any other id, even a blank one, requests a
     * deferred unregister for that channel.
     */
    private fun unregisterPush(prefs: SharedPreferences, channelId: String?): PushAction.Ignore {
        if (channelId == null)
            Persistence.clearUnregisterOldGCMToken(prefs)
        else
            Persistence.requestDeferredUnregister(prefs, channelId)

        return PushAction.Ignore(reason = "User not interested in push, requesting deferred unregister")
    }

    private fun createNotification(prefs: SharedPreferences, message: PushMessage): PushAction.Notify {
        // keep track of all unread article filter (news) push titles
        val pushType = message.attributes.type
        val unreadGsonKey = Persistence.getUnreadPushTitles(prefs, pushType) ?: emptyList()
        val title = message.content.title
        val uri = MlnUris.tryParseUri(message.attributes.url).orNull()
        // Titles accumulate only when the URL parses to a URI with an article filter: the newest
        // title goes first and the list is saved per push type. Other pushes get an empty list and
        // leave the saved titles untouched.
        val unreadPushTitles: List<String> = if (uri?.articleFilter != null) {
            val updatedTitles = LinkedList(unreadGsonKey)
            updatedTitles.add(0, title)
            Persistence.setUnreadPushTitles(prefs, pushType, updatedTitles)
            updatedTitles
        } else {
            emptyList()
        }

        val now = System.currentTimeMillis()
        val lastPushSoundEpoch = Persistence.getLastPushSound(prefs)

        // A push is silent if it has no sound attribute or the last noisy push was under 301000 ms
        // ago; for example, a noisy push 200000 ms ago makes this one silent. Both user settings
        // default to on.
        val isSilent = message.attributes.sound.isNullOrBlank() || now - lastPushSoundEpoch < LAST_PUSH_SOUND_MIN_DELAY_MS
        val useSound = !isSilent && prefs.getBoolean(PushUtils.SETTING_SOUND, true)
        val vibrate = !isSilent && prefs.getBoolean(PushUtils.SETTING_VIBRATE, true)

        // The timestamp moves only when sound or vibration is actually used, so silent pushes do
        // not extend the quiet period.
        if (useSound || vibrate)
            Persistence.setLastPushSound(prefs, now)

        // Stored only on this path, so ignored pushes never change the UUID that isNewPush
        // compares against.
        Persistence.setLastHandledPushUuid(prefs, message.uuid)

        return PushAction.Notify(message, unreadPushTitles, useSound, vibrate)
    }

    private fun publishNotification(action: PushAction.Notify) {
        MLNPushNotification(action.message).also {
            it.unreadTitles = action.unreadTitles
            it.isNoisy = action.sound
            it.isVibrating = action.vibrate
            it.notify(this@DoAppGcmListenerService, notificationManager)
        }
        // The alert reaches the push module only after app loading has completed; before that,
        // only the notification is shown.
        if (MobileLocalNews.isLoadingComplete()) {
            MobileLocalNews.getPushModule().onNewAlert(action.message)
        }
    }
}
