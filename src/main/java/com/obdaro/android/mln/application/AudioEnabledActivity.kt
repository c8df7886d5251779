/*
 * Ties an audio dashboard fragment to the activity lifecycle: when a subclass supplies a frame id,
 * onCreate opens an AudioService.Connection, onResume and onPause attach and detach a session
 * token listener, and onDestroy releases the connection. Each new token swaps the fragment held in
 * that frame, and a back press first hides a visible dashboard. Without a frame id no connection
 * is made and every hook does nothing.
 */
package com.obdaro.android.mln.application

import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.media.session.MediaSessionCompat
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import timber.log.Timber

/**
 * An activity that uses an audio service to play audio. This activity provides functionality to
 * manage the lifecycle of the {@link AudioService.Connection}
 */
abstract class AudioEnabledActivity : AdExpirableActivity(), AudioDashboardFragment.DashboardHost {

    /**
     * The connection to the audio service, if there is no fragment for audio, this will be {@code
     * null}.
     *
     * @see #getAudioFrameId()
     */
    private var audioConnection: AudioService.Connection? = null

    /**
     * The id for the audio fragment, if there is none, this is {@code null}
     */
    private var audioFrameId : Int? = null

    /**
     * The session token used to communicate if  {@code #audioConnection} is not {@code null}.
     * Once set, this variable ensures that we can only update the UI if the token actually changes.
     */
    private var sessionToken: MediaSessionCompat.Token? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getAudioFrameId is read once here and cached, so a subclass must be able to answer it
        // during onCreate; later changes to its result are never seen.
        audioFrameId = getAudioFrameId()
        audioConnection = if(audioFrameId != null) AudioService.Connection(this) else null
    }

    override fun onResume() {
        super.onResume()
        // Token callbacks are registered only between onResume and onPause, so the fragment
        // transactions in updateSessionToken are committed only while the activity is resumed.
        audioConnection?.onToken = {updateSessionToken(it)}
    }

    override fun onPause() {
        super.onPause()
        audioConnection?.onToken = null
    }

    override fun onDestroy() {
        super.onDestroy()
        audioConnection?.release(context = this)
    }

    override fun onBackPressed() {
        val frag = audioFrameId?.let{
            supportFragmentManager.findFragmentById(it) as? AudioDashboardFragment
        }
        // Back only closes the dashboard when it is shown; with no frame id, no dashboard in the
        // frame, or a hidden one, normal back handling runs.
        if(frag?.isDashVisible == true){
            frag?.toggleVisible()
        }else {
            super.onBackPressed()
        }
    }

    /**
     * sessionToken is left unchanged here, so if the same token arrives again, updateSessionToken
     * treats it as a duplicate and does not re-add the dashboard.
     */
    override fun onRemoveDashboard(dashboard : AudioDashboardFragment) {
        supportFragmentManager.beginTransaction().remove(dashboard).commit()
    }

    /**
     * Updates the session token used for audio control and communication.
     * Note that the session token is nullable, however this method should not get called
     * unless audioFragment is {@code nonnull} as if the audio fragment is not set, nothing should
     * care about the session token.
     *
     * @param token the new session token.
     */
    private fun updateSessionToken(token: MediaSessionCompat.Token?) {
        // Only reachable through the connection created in onCreate, which exists only when
        // audioFrameId is non-null.
        val fragId = audioFrameId ?: throw IllegalStateException(
                "Session Token should not be updating if there is no audioFrameId")
        // Example: token A then A again gives no transaction; A then null removes the fragment and
        // adds nothing; null then B adds a new fragment built from B.
        if(sessionToken != token) {
            Timber.d("updating session token from $sessionToken to $token")
            sessionToken = token
            val frag = supportFragmentManager.findFragmentById(fragId) as? AudioDashboardFragment
            val tx = supportFragmentManager.beginTransaction()
            frag?.let { tx.remove(it) }
            token?.let { tx.add(fragId, AudioDashboardFragment.newInstance(it)) }
            tx.commit()
        }else{
            Timber.d("")
        }
    }

    /**
     * Get the audio frame id for this activity, if one exists.
     *
     * @return  the audio frame id for this activity. This will only ever be called once in the
     * lifetime of the activity. Further, this is not always well guaranteed, so this shouldn't be
     * used without a valid context after the activities {@link Activity#onCreate(Bundle)} method
     * has already been processed
     */
    @IdRes
    open fun getAudioFrameId(): Int? = null
}
