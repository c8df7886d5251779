/*
 * Turns a stream URL into the URLs a player can open: m3u and pls playlist URLs are fetched
 * through OkNetwork and parsed, and any other URL is emitted unchanged. getPlayableUrls picks the
 * branch by matching the end of the URL, where an optional query string may follow the extension.
 * In m3u results, entries that are themselves m3u are expanded recursively, and relative entries
 * are joined to the playlist's directory. An m3u that fails or yields nothing falls back to its
 * own URL.
 */
package com.obdaro.android.mln.audio.players

import com.obdaro.mlndata.network.OkNetwork
import okhttp3.internal.Util
import rx.Observable
import timber.log.Timber
import java.io.IOException
import kotlin.text.RegexOption

interface PlaylistResolver {
    fun getPlayableUrls(playlistUrl: String): Observable<String>

    class Impl(val network: OkNetwork) : PlaylistResolver {

        // The optional group lets a query string follow the extension, so "radio.m3u?sid=1"
        // matches while "radio.m3u8" does not.
        private val RE_M3U = "\\.m3u(?:\\?.*)?$".toRegex()
        private val RE_PLS = "\\.pls(?:\\?.*)?$".toRegex()
        private val RE_PLS_URI = "^File\\d*=(\\S*)$".toRegex(RegexOption.MULTILINE)

        override fun getPlayableUrls(playlistUrl: String): Observable<String> {
            Timber.d("Parsing url $playlistUrl and m3u=${isM3u(playlistUrl)} pls=${isPls(playlistUrl)}")

            return when {
                isM3u(playlistUrl) -> extractM3u(network, playlistUrl)
                isPls(playlistUrl) -> extractPls(network, playlistUrl)
                else -> Observable.just(playlistUrl)
            }
        }

        fun isM3u(url: String?) = url != null && RE_M3U.find(url) != null

        private fun isPls(url: String?) = url != null && RE_PLS.find(url) != null

        private fun extractPls(network: OkNetwork, url: String): Observable<String> =
                network.getUrl(url)
                        .flatMap { response ->
                            val reader = response.body().let { body ->
                                if (body == null || body.contentType()?.toString()?.contains("pls", true) != true) {
                                    // A missing body, or one whose content type lacks "pls" in any
                                    // case, is closed and gives an empty result, and extractPls
                                    // adds no fallback to the original URL.
                                    body?.close()
                                    null
                                } else {
                                    try {
                                        body.charStream().readLines().map { it.trim() }
                                    } catch (e: IOException) {
                                        null
                                    } finally {
                                        body.close()
                                    }
                                }
                            }

                            if (reader != null)
                                Observable.from(reader.mapNotNull { RE_PLS_URI.matchEntire(it)?.groupValues?.get(1) })
                            else
                                Observable.empty()
                        }
                        .distinct()

        fun extractM3u(network: OkNetwork, url: String): Observable<String> {
            val rootUrl = url.subSequence(0, url.lastIndexOf('/'))

            return network.getUrl(url)
                    .compose(OkNetwork.AS_READER)
                    .flatMap { reader ->
                        Observable.from(try {
                            reader.readLines().map { it.trim() }
                        } catch (e: IOException) {
                            emptyList<String>()
                        } finally {
                            Util.closeQuietly(reader)
                        }.filterNot { it.isEmpty() || it.startsWith('#') }.map { if (!it.startsWith("http")) "$rootUrl/$it" else it })
                    }
                    .distinct()
                    .publish {
                        // Nested m3u playlists are resolved recursively, other entries pass through
                        val entries = it.filter { !isM3u(it) }
                        // A nested playlist that fails or is empty emits its own URL through the
                        // fallback below, so it then appears among the results.
                        val playlists = it.filter { isM3u(it) }.flatMap { extractM3u(network, it) }

                        Observable.merge(entries, playlists)
                    }
                    .distinct()
                    .doOnError { Timber.e(it, "Failed to resolve playlist, returning original url") }
                    .onErrorReturn { url }
                    .switchIfEmpty(Observable.just(url))
        }
    }
}
