/*
 * Turns a media session's MediaMetadataCompat into a plain AudioMetadata value. The URI, title,
 * subtitle and icon come from its description, the nav URI from a custom session key, and the
 * duration from the standard key. A null input yields null.
 */
package com.obdaro.android.mln.audio.data

import android.support.v4.media.MediaMetadataCompat

import com.obdaro.android.mln.audio.SimpleMediaSession
import com.obdaro.mlndata.uri.MlnNavUri
import com.obdaro.mlndata.uri.MlnUri

data class AudioMetadata(
    val url: String,
    val title: String?,
    val description: String?,
    val iconUrl: String?,
    val navUri: MlnUri?,
    val duration: Long
) {
    companion object {
        @JvmStatic
        fun from(metadata: MediaMetadataCompat?): AudioMetadata? {
            return metadata?.let {
                AudioMetadata(
                    url = "${it.description.mediaUri}",
                    title = it.description.title?.toString(),
                    description = it.description.subtitle?.toString(),
                    iconUrl = it.description.iconUri?.toString(),
                    navUri = it.getString(SimpleMediaSession.METADATA_AUDIO_NAV_URL)?.let { navUrl -> MlnNavUri.parseUri(navUrl) },
                    duration = it.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                )
            }
        }
    }
}
