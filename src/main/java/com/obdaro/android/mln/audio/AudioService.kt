/*
 * Runs audio playback as an Android service that is controlled in two ways. Clients start it with
 * action intents, built by the companion helpers, and onStartCommand routes each one to a
 * SimpleMediaSession. Clients can also bind through Connection, which receives the media session
 * token wrapped in a TokenBinder. onCreate builds the session, its focus-aware player chain, the
 * notification and the WiFi lock, and the later callbacks all use these. Notification callbacks
 * move the service in and out of the foreground, and focus callbacks hold the WiFi lock and the
 * noisy listener only while focus is held.
 */
package com.obdaro.android.mln.audio

import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat

import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.notification.AudioNotification
import com.obdaro.android.mln.audio.players.AudioFocusPlayer
import com.obdaro.android.mln.audio.players.ExoAudioPlayer
import com.obdaro.android.mln.audio.players.PlaylistResolver
import com.obdaro.android.mln.content.navigation.NotificationIds

import timber.log.Timber

class AudioService : Service(), AudioNotification.Listener, AudioFocusPlayer.OnFocusChangeListener {

    // Public building blocks for apps needing to communicate with this service
    companion object Control {
        private val TAG = AudioService::class.java.simpleName
        /**
         * Every action and extra key is prefixed with the class simple name, so these strings stay
         * distinct from other intents' actions.
         */
        private val WIFI_LOCK_NAME = "$TAG.WIFI_LOCK_NAME"

        private val ACTION_SKIP_PREVIOUS = "$TAG.ACTION_SKIP_PREVIOUS"
        private val ACTION_SKIP_NEXT = "$TAG.ACTION_SKIP_NEXT"
        private val ACTION_PLAY = "$TAG.ACTION_PLAY"
        private val ACTION_PAUSE = "$TAG.ACTION_PAUSE"
        private val ACTION_PAUSE_PLAY = "$TAG.ACTION_PLAY_PAUSE"
        private val ACTION_STOP = "$TAG.ACTION_STOP"

        private val ACTION_NEW_PLAYLIST = "$TAG.ACTION_NEW_PLAYLIST"

        private val EXTRA_PLAYLIST = "$TAG.EXTRA_PLAYLIST"
        private val EXTRA_START_INDEX = "$TAG.EXTRA_START_INDEX"

        @JvmStatic
        fun bind(context: Context, serviceConnection: ServiceConnection) {
            // The flags are 0, without BIND_AUTO_CREATE, so binding alone does not create the
            // service. The connection only fires once the service is running, for example after
            // newPlaylistIntent has started it.
            context.bindService(Intent(context, AudioService::class.java), serviceConnection, 0)
        }

        @JvmStatic
        fun newPlaylistIntent(context: Context, entries: List<PlayableAudioEntry>, startIndex: Int): Intent {
            val intent = Intent(context, AudioService::class.java)
            intent.action = ACTION_NEW_PLAYLIST
            // The entries are copied into an ArrayList because the intent extra needs a concrete
            // list type rather than the read-only List interface.
            intent.putExtra(EXTRA_PLAYLIST, ArrayList(entries))
            intent.putExtra(EXTRA_START_INDEX, startIndex)
            return intent
        }

        @JvmStatic
        fun stopService(context: Context) {
            context.stopService(Intent(context, AudioService::class.java))
        }

        @JvmStatic
        fun skipToNext(context: Context) {
            sendAction(context, ACTION_SKIP_NEXT)
        }


        @JvmStatic
        fun skipToPrevious(context: Context) {
            sendAction(context, ACTION_SKIP_PREVIOUS)
        }


        @JvmStatic
        fun play(context: Context) {
            sendAction(context, ACTION_PLAY)
        }


        @JvmStatic
        fun pause(context: Context) {
            sendAction(context, ACTION_PAUSE)
        }


        @JvmStatic
        fun pausePlay(context: Context) {
            sendAction(context, ACTION_PAUSE_PLAY)
        }


        @JvmStatic
        fun stop(context: Context) {
            sendAction(context, ACTION_STOP)
        }


        private fun sendAction(context: Context, action: String) {
            val intent = Intent(context, AudioService::class.java)
            intent.action = action
            // startService starts the service if it is not running, then delivers the action
            // through onStartCommand.
            context.startService(intent)
        }
    }

    private lateinit var audioManager: AudioManager
    private lateinit var wifiLock: WifiManager.WifiLock
    private lateinit var mediaSession: SimpleMediaSession
    private lateinit var notification: AudioNotification
    private lateinit var notificationManager: NotificationManagerCompat
    private var isServiceBound = false
    private var noisyListener = NoisyListener()

    private val mediaSessionToken: MediaSessionCompat.Token
        get() = mediaSession.mediaSession.sessionToken

    class Connection(context: Context) : ServiceConnection{

        /**
         * This is set in onServiceConnected and cleared on disconnect or release. It is also null
         * when the binder was not a TokenBinder.
         */
        var token: MediaSessionCompat.Token? = null
            internal set
        /**
         * This starts as true because init requests the bind immediately. release flips it once,
         * so a second release only logs a warning.
         */
        var isBound = true
            private set

        init {
            Timber.d("Requesting bind to audio service for context $context")
            Control.bind(context, this)
        }

        /**
         * This callback receives the token on every connect and null on every disconnect. release
         * clears it so no further calls reach the caller.
         */
        var onToken: ((MediaSessionCompat.Token?) -> Unit)? by TokenCallbackDelegate(null, null, this)

        fun release(context: Context) {
            if (!isBound) {
                Timber.w("Detected an attempt to release an already unbound Connection")
                return
            }
            isBound = false
            token = null
            onToken = null
            // unbindService throws if the connection is no longer registered, so the failure is
            // logged instead of crashing the caller.
            try {
                context.unbindService(this)
            } catch (t: Throwable) {
                Timber.w(t, "Unable to unbind service due to %s", t.message)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.d("Service is now disconnected")
            token = null
            onToken?.invoke(token)
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            token = (service as? TokenBinder)?.mediaSessionToken
            Timber.d("Service is connected with token $token")
            onToken?.invoke(token)
        }
    }

    class TokenBinder(val mediaSessionToken: MediaSessionCompat.Token): Binder()


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        /**
         * Media button intents are checked first. handleIntent returns a keycode only for those
         * intents and dispatches them to the session itself, so every other intent falls through
         * to the action dispatch below.
         */
        val keycode = MediaButtonReceiver.handleIntent(mediaSession.mediaSession, intent)
        if (keycode != null) {
            Timber.d("Handling media button event with keycode %s", keycode)
        } else {
            Timber.d("onStartCommand[isServiceBound = %s] - action is %s", isServiceBound, intent?.action)
            val action = intent?.action
            when (action) {
                ACTION_SKIP_PREVIOUS -> mediaSession.skip(false)
                ACTION_SKIP_NEXT -> mediaSession.skip(true)
                ACTION_PLAY -> mediaSession.play()
                ACTION_PAUSE -> mediaSession.pause()
                ACTION_PAUSE_PLAY -> mediaSession.playPause()
                ACTION_STOP -> mediaSession.stop()
                // When the extras are missing, startPlaylist turns a null playlist into an empty
                // list and a null index into 0.
                ACTION_NEW_PLAYLIST -> startPlaylist(
                    intent?.getParcelableArrayListExtra(EXTRA_PLAYLIST),
                    intent?.getIntExtra(EXTRA_START_INDEX, 0)
                )
                else -> Timber.w("Ignoring unknown intent action ${intent?.action}")
            }
        }
        /**
         * START_NOT_STICKY means the system does not recreate the service after killing it.
         * Playback resumes only through a new start or bind.
         */
        return Service.START_NOT_STICKY
    }


    override fun onCreate() {
        super.onCreate()
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The chain is ExoAudioPlayer wrapped by AudioFocusPlayer. The wrapper reports focus
        // changes back to this service through onFocusChanged and onFocusLost.
        mediaSession = SimpleMediaSession(
            this, AudioFocusPlayer(
                audioManager,
                ExoAudioPlayer(
                    this, PlaylistResolver.Impl(
                        MobileLocalNews.getNetworkService()
                    ), Handler()
                ),
                this
            )
        )

        notificationManager = NotificationManagerCompat.from(this)

        notification = AudioNotification(
            this,
            mediaSessionToken,
            Color.parseColor("#10244a"),
            this
        )

        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // The lock is only created here. onFocusChanged acquires it while audio focus is held.
        wifiLock = wifiManager.createWifiLock(WIFI_LOCK_NAME)

        Timber.i("AudioService created")
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.i("Removing any remaining notifications due to the destroy")

        // The lock is released only when held, because releasing an unheld WifiLock throws.
        if (wifiLock.isHeld) {
            Timber.w("WifiLock was held at service onDestroy (possible leak?)")
            wifiLock.release()
        }

        if (noisyListener.isRegistered) {
            noisyListener.unregister(this)
        }

        mediaSession.release()
        notification.release()
        // stopForeground(true) removes the notification if the service is in the foreground. The
        // cancel call then clears a notification that was posted normally after leaving the
        // foreground.
        stopForeground(true)
        notificationManager.cancel(NotificationIds.AUDIO_NOTIFICATION.getId())
        Timber.i("Audio service is now destroyed")
    }


    override fun onBind(intent: Intent?): IBinder {
        Timber.d("AudioService.onBind(%s)", intent)
        isServiceBound = true
        return TokenBinder(mediaSessionToken)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        isServiceBound = false
        if (notification.isShowing) {
            Timber.d("Unbinding client but notification is still showing")
        } else {
            Timber.i("Unbinding client with no notification showing, will stop service")
            // The service stops once the last client unbinds and no notification is showing,
            // because nothing is left that could control playback.
            stopSelf()
        }
        // Returning false means onRebind is never called. Later binds go through onBind again,
        // which sets isServiceBound back to true.
        return false
    }


    override fun onForegroundChanged(notification: Notification, foreground: Boolean) {
        if (foreground) {
            Timber.d("Starting foreground notification")
            startForeground(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
        } else {
            Timber.d("Stopping foreground notification")
            // stopForeground(false) keeps the notification on screen. Posting it again with notify
            // leaves it shown as an ordinary notification that the user can dismiss.
            stopForeground(false)
            notificationManager.notify(
                NotificationIds.AUDIO_NOTIFICATION.getId(),
                notification
            )
        }
    }

    override fun onUpdateNotification(notification: Notification) {
        notificationManager.notify(NotificationIds.AUDIO_NOTIFICATION.getId(), notification)
    }

    override fun onRemoveNotification(stopForeground: Boolean) {
        Timber.d("Removing notification")
        if (stopForeground) {
            stopForeground(true)
        } else {
            notificationManager.cancel(NotificationIds.AUDIO_NOTIFICATION.getId())
        }
        // For example, if the user dismisses the notification while no client is bound
        // (isServiceBound false), the service stops. If a client is still bound, the service keeps
        // running until onUnbind.
        if (!isServiceBound) {
            Timber.i("Stopping service because notification was dismissed while no clients were bound")
            stopSelf()
        }
    }

    override fun onFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            Timber.d("Acquiring WiFi lock because audio focus is gained")
            // WiFi is kept awake only while focus is held, for streaming. The noisy listener is
            // registered and unregistered in the same pairs as the lock.
            wifiLock.acquire()
            noisyListener.register(this)
        } else {
            Timber.d("Releasing WiFi lock because audio focus is no longer held")
            wifiLock.release()
            noisyListener.unregister(this)
        }
    }

    override fun onFocusLost() {
        Timber.d("Stopping media session because audio focus was lost while playing")
        // This is distinct from onFocusChanged(false), which only releases resources. Here
        // playback itself is stopped.
        mediaSession.stop()
    }

    private fun startPlaylist(entries: List<PlayableAudioEntry>?, index: Int?) {
        // The playlist is loaded before play so that playback starts at the requested index. The
        // notification is shown only if it is not already visible, so a second playlist reuses the
        // existing one.
        mediaSession.load(entries ?: emptyList(), index ?: 0)
        mediaSession.play()
        if (!notification.isShowing) {
            notification.show()
        }
    }
}
