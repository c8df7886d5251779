/*
 * Stores each event as a gzip-compressed JSON file named by its event id in one directory. Later,
 * it offers every file there to an EventSubmitter and registers itself as the callback. A file is
 * deleted only when the submitter reports success, so files whose sends fail stay for the next
 * submitEvents call.
 */
package com.obdaro.sentry.service;

import com.obdaro.sentry.data.SentryEvent;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.MediaType;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.jetbrains.annotations.NotNull;

public class SentryEventStoreImpl
		implements SentryEventStore, EventSubmitter.SubmitCallback {

	private static final MediaType MEDIA_TYPE =
			MediaType.parse("application/json");
	private static final String ENCODE_GZIP = "gzip";
	private final Gson gson;
	private final File rootDirectory;

	public SentryEventStoreImpl(@NotNull Gson gson,
								@NotNull File rootDirectory) {
		// A directory that does not exist yet is accepted and created on the first store; an
		// existing path must be a readable and writable directory.
		boolean bad = rootDirectory.exists() &&
				(!rootDirectory.isDirectory() ||
						!rootDirectory.canRead() ||
						!rootDirectory.canWrite());
		if (bad) {
			throw new IllegalArgumentException(
					"Invalid directory: " + rootDirectory);
		}
		this.gson = gson;
		this.rootDirectory = rootDirectory;
	}

	@Override
	public void storeEvent(SentryEvent event) throws IOException {
		String eventId = event.getEventId();
        // Because the file name is the event id, storing two events with the same id overwrites
        // the first file.
        File eventFile = new File(rootDirectory, eventId);
        if (!rootDirectory.exists()) {
            // Creating the parent directories of the event file creates rootDirectory itself.
            Files.createParentDirs(eventFile);
        }
		OutputStream os = new FileOutputStream(eventFile);
		try {
			BufferedSink sink = Okio.buffer(new GzipSink(Okio.sink(os)));
			sink.writeString(gson.toJson(event), Charsets.UTF_8);
			// Closing the sink writes the gzip trailer and also closes os.
			sink.close();
		} catch (Exception e) {
			// On any failure, the raw stream is closed and the partial file removed so that no
			// broken file is submitted later, and then the original exception is rethrown.
			os.close();
			eventFile.delete();
			throw e;
		}
	}

	@Override
	public void submitEvents(EventSubmitter submitter) {
        File[] files = null;
        try {
            files = rootDirectory.listFiles();
        } catch (Exception e) {
            // listing failures are ignored; nothing is submitted
        }
		if (files != null) {
			for (File eventFile : rootDirectory.listFiles()) {
				EventSubmitter.Data data =
						new EventSubmitter.Data(MEDIA_TYPE, ENCODE_GZIP,
								eventFile);
				// Passing this as the callback routes successful sends to onSubmitted, which
				// deletes the file.
				submitter.submit(data, this);
			}
		}
	}

	@Override
	public void onSubmitted(EventSubmitter.Data data) {
		File toDelete = data.file();
		toDelete.delete();
	}
}
