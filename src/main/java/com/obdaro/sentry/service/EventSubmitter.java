/*
 * Interface for sending one stored event file to a server. The caller passes a Data bundle with
 * the media type, content encoding and file, and the implementation calls the SubmitCallback once
 * it treats the send as done.
 */
package com.obdaro.sentry.service;

import java.io.File;

import okhttp3.MediaType;

/**
 * Simple interface to help with sending events to sentry
 */
public interface EventSubmitter {


	void submit(Data data, SubmitCallback listener);

	interface SubmitCallback {
		void onSubmitted(Data data);
	}

	class Data {

		private final MediaType type;
		private final String encoding;
		private final File file;

		public Data(MediaType type, String encoding, File file) {
			this.type = type;
			this.encoding = encoding;
			this.file = file;
		}

		public MediaType type() {
			return type;
		}

		public String encoding() {
			return encoding;
		}

		public File file() {
			return file;
		}
	}
}
