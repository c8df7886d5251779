/*
 * Turns an article's media items into playable audio entries, and resolves an audio stream address
 * into the addresses a player can open. parseFromMediaItems pairs each audio URL with an image and
 * gives each entry a numbered title. getPlayableUrl hands the stream to a shared executor, where
 * PlaylistResolverCallable downloads a PLS or M3U playlist over HTTP and returns its entries; any
 * other address comes back unchanged. The network work runs only on the executor, and its result
 * arrives through the returned future.
 */
package com.obdaro.android.mln.audio.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class PlayableAudioEntries {
    /**
     * Audio URLs wait in audioTargets until an image has been seen or the last item is reached;
     * then every waiting URL is emitted with the current image. imageTarget is never reset, so
     * each audio after the first image is emitted at once with the latest image. Example: AUDIO a,
     * AUDIO b, IMAGE x, AUDIO c gives a titled title and b titled title_1, both with x, then c
     * titled title_2 with x. If no image appears at all, the audio entries get a null image.
     */
    @NonNull
    public static List<PlayableAudioEntry> parseFromMediaItems(@NonNull Subcategory subcategory, @NonNull String articleGuid, @NonNull String title, @Nullable String author, @NonNull List<MediaItem> mediaItems) {
        Preconditions.checkNotNull(title, "Parsing media items from an article with a null title, why is the title null?");
        ImmutableList.Builder<PlayableAudioEntry> resultBuilder = ImmutableList.builder();
        LinkedList<String> audioTargets = new LinkedList<>();
        // One navigation URI, built from the category, subcategory and article ids, is shared by
        // every entry returned.
        MlnUri navUri = new MlnNavUri(subcategory.getParent().getId(), subcategory.getId(), articleGuid);
        String imageTarget = null;
        // Counts emitted entries across all flushes, so suffixes keep rising: the first entry
        // keeps the bare title, and later ones get _1, _2 and so on.
        int itemCount = 0;
        for (int i = 0; i < mediaItems.size(); i++) {
            MediaItem media = mediaItems.get(i);
            MediaEntry entry = media.getEntry();
            // Items without an entry are skipped, but the flush check below still runs for them,
            // so a last item with no entry still releases the waiting audio.
            if (entry != null) {
                switch (media.getType()) {
                    case IMAGE:
                        imageTarget = entry.getUrl();
                        break;
                    case AUDIO:
                        audioTargets.add(entry.getUrl());
                        break;
                    default:
                        Timber.w("Ignoring %s MediaType while parsing out audio playables", media.getType());
                        break;
                }
            }
            if (!Strings.isNullOrEmpty(imageTarget) || i + 1 >= mediaItems.size()) {
                for (String url : audioTargets) {
                    String mediaTitle = title;
                    if (itemCount > 0) {
                        mediaTitle = mediaTitle + "_" + Integer.toString(itemCount);
                    }
                    resultBuilder.add(new PlayableAudioEntry(url, imageTarget, author, mediaTitle, subcategory, navUri));
                    itemCount++;
                }
                // Clearing stops a URL from being emitted again on a later flush.
                audioTargets.clear();
            }
        }
        return resultBuilder.build();
    }

    /**
     * Returns at once. The resolution, including any HTTP download, runs on the app-wide executor,
     * and an IOException thrown there fails the returned future.
     */
    @NonNull
    public static ListenableFuture<List<String>> getPlayableUrl(Context context, String audioStream) {
        ListeningExecutorService executorService = MobileLocalNews.getExecutorService();
        PlaylistResolverCallable callable = new PlaylistResolverCallable(audioStream);
        ListenableFuture<List<String>> resolvedUrlFuture = executorService.submit(callable);
        return resolvedUrlFuture;
    }

    /**
     * Resolves one stream address. The suffix picks the handling, with the PLS check tried before
     * the M3U one; any other address is returned as a one-element list.
     */
    private static class PlaylistResolverCallable implements Callable<List<String>> {
        private String audioStream;

        private PlaylistResolverCallable(String sourceUrl) {
            audioStream = sourceUrl;
        }

        @Override
        public List<String> call() throws Exception {
            List<String> result;
            if (isPls(audioStream)) {
                result = getPlsTarget(audioStream);
            } else if (isM3u(audioStream)) {
                result = getM3uTarget(audioStream);
            } else {
                result = ImmutableList.of(audioStream);
            }
            return result;
        }

        private List<String> getM3uTarget(String targetStream) throws IOException {
            Preconditions.checkNotNull(targetStream);
            String rootUrl = getPlaylistRoot(targetStream);
            Set<String> accumulator = new LinkedHashSet<>();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(targetStream);
                connection = (HttpURLConnection) url.openConnection();
                List<String> playlistLines = IOUtils.readLines(new BufferedInputStream(connection.getInputStream()));
                boolean isEXTM3U = false;
                for (String entry : playlistLines) {
                    String trimmedEntry = entry.trim();
                    String lookup = null;
                    if (trimmedEntry.startsWith("#EXTM3U")) {
                        isEXTM3U = true;
                    } else if (trimmedEntry.startsWith("#")) {
                        // skipping other tags
                    } else if (trimmedEntry.startsWith("http")) {
                        lookup = trimmedEntry;
                    } else {
                        lookup = rootUrl + "/" + trimmedEntry;
                    }
                    if (lookup != null) {
                        if (isM3u(lookup)) {
                            accumulator.addAll(getM3uTarget(lookup));
                        } else {
                            // Once an #EXTM3U header has been seen, the playlist's own URL is
                            // added in place of its first media entry; entries gathered before
                            // that point stay in the result.
                            if (isEXTM3U) {
                                accumulator.add(targetStream);
                                break; // an extended playlist is played as is, so the first entry finishes the scan
                            }
                            accumulator.add(lookup);
                        }
                    }
                }
            } finally {
                // Disconnecting in finally releases the connection even when opening or reading
                // throws.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return ImmutableList.copyOf(accumulator);
        }

        private String getPlaylistRoot(String targetStream) {
            return targetStream.substring(0, targetStream.lastIndexOf('/'));
        }

        /**
         * Parses the body only when the server's content type mentions pls; otherwise the list
         * comes back empty. Each trimmed line of the form FileN=value adds its value, and a value
         * containing whitespace does not match.
         */
        private List<String> getPlsTarget(String targetStream) throws IOException {
            Preconditions.checkNotNull(targetStream);
            Set<String> accumulator = new LinkedHashSet<>();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(targetStream);
                connection = (HttpURLConnection) url.openConnection();
                String type = connection.getContentType();
                if (type != null && type.contains("pls")) {
                    Pattern p = Pattern.compile("^File[\\d]*=([\\S]*)$", Pattern.MULTILINE);
                    List<String> playlistLines = IOUtils.readLines(new BufferedInputStream(connection.getInputStream()));
                    for (String line : playlistLines) {
                        String trimmedEntry = line.trim();
                        Matcher m = p.matcher(trimmedEntry);
                        if (m.find()) {
                            if (m.groupCount() > 0) {
                                accumulator.add(m.group(1));
                            }
                        }
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return ImmutableList.copyOf(accumulator);
        }

        /**
         * matches tests the whole string, so this is true for any address ending in m3u or m3u8,
         * whatever comes before.
         */
        private static boolean isM3u(String audioStream) {
            return audioStream.matches(".*m3u8?$");
        }

        /**
         * Tests only the suffix, so any address ending in pls counts, with or without a dot.
         */
        private static boolean isPls(String audioStream) {
            return audioStream.endsWith("pls");
        }
    }
}
