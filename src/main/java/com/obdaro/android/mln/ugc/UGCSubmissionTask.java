/*
 * Uploads a user's story submission as a multipart form POST off the main thread and reports
 * start, progress and outcome to an observer. doInBackground builds the body from the optional
 * attachment file and the text fields, then blocks on the network call for the status code. The
 * attachment is a streaming part whose writes publish byte progress; the text fields carry fixed
 * values, location, user id and the formatted message. onPostExecute treats a 2xx code as success,
 * and anything else or an exception as failure. Context and observer are held weakly, so callbacks
 * are skipped once the observer is gone.
 */
package com.obdaro.android.mln.ugc;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import timber.log.Timber;

public class UGCSubmissionTask extends AsyncTask<Void, Long, Integer> {

    private static final String LINKID_PARAM_KEY = "app_id";
    private static final String UID_PARAM_KEY = "uid";
    private static final String MESSAGE_PARAM_KEY = "message";
    private static final String LATITUDE_PARAM_KEY = "lat";
    private static final String LONGITUDE_PARAM_KEY = "lng";
    private static final String ACTION_PARAM_KEY = "act";
    private static final String USERFILE_KEY = "userfile";
    private static final String FROM_PARAM_KEY = "from";
    private static final String TITLE_PARAM_KEY = "subject";

    private static final String ACTION_PARAM_VALUE = "1";
    private static final String FROM_PARAM_VALUE = "submissions@newsapp.example";


    /**
     * Held weakly, so the context passed on by buildRequestBody may already be null when the body
     * is built.
     */
    private final WeakReference<Context> wContext;
    private UGCSubmission mSubmission;


    /**
     * Filled with the name, an always-empty phone number, the email and the story, each preceded
     * by an HTML line break.
     */
    private static final String MESSAGE_FORMAT =
            "<br>Name: %s<br>Phone Number: %s<br>Email: %s<br>Description: %s";

    private static final int CONNECTION_TIMEOUT_IN_MS = 10000; // 10 sec


    private final OkNetwork network;
    private WeakReference<UGCSubmissionObserver> wObserver;
    private final String url;

    public UGCSubmissionTask(final Context context, String url, UGCSubmission submission,
                             UGCSubmissionObserver wObserver) {
        super();
        this.wContext = new WeakReference<>(context);
        // Submission and URL are required; a null throws NullPointerException here, on the calling
        // thread, rather than in the background.
        this.mSubmission = Preconditions.checkNotNull(submission);
        this.url = Preconditions.checkNotNull(url);
        this.wObserver = new WeakReference<>(wObserver);
        this.network = MobileLocalNews.getNetworkService();
    }

    public interface UGCSubmissionObserver extends ProgressCallback {
        void onStarted();

        @Override
        void onProgress(long bytesCopied, long total);

        void onCompleted();

        void onFailed();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (wObserver.get() != null) {
            wObserver.get().onStarted();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer rc;
        try {
            // A malformed URL makes parse return null, so building the request throws and the
            // catch below reports failure.
            HttpUrl submissionUrl = HttpUrl.parse(url);
            RequestBody body = buildRequestBody();
            Request request = new Request.Builder().url(submissionUrl).post(body).build();
            // Blocks this background thread until the first response arrives; only its status code
            // is kept.
            Response response = network.execute(request).toBlocking().first();
            rc = response.code();
        } catch (Exception e) {
            Timber.w(e, "Connection exception while trying to post UGC");
            // Null marks failure without a status code; onPostExecute treats it like a non-2xx
            // code.
            rc = null;
        }

        return rc;
    }

    @NonNull
    private MultipartBody buildRequestBody() {
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (mSubmission.getAttachmentInfo().isPresent()) {
            UGCAttachmentInfo ugcAttachmentInfo = mSubmission.getAttachmentInfo().get();
            File tFile = new File(ugcAttachmentInfo.getFileLocation());
            String mimeType = getAttachmentMimeType(ugcAttachmentInfo);
            // File name is "submission." plus the extension for the MIME type, e.g. image/jpeg
            // gives submission.jpg.
            String fileName = getAttachmentFileName(mimeType);
            requestBodyBuilder.addFormDataPart(USERFILE_KEY, fileName,
                    createCustomRequestBody(MediaType.parse(mimeType), tFile,
                            new ProgressCallback() {
                                @Override
                                public void onProgress(long uploaded, long total) {
                                    // Called on the upload thread; publishProgress passes the pair
                                    // to onProgressUpdate on the main thread.
                                    publishProgress(uploaded, total);
                                }
                            }));
        }
        Map<String, String> otherParams = getUgcStringParameters(wContext.get(), mSubmission);
        for (Map.Entry<String, String> entry : otherParams.entrySet()) {
            requestBodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        return requestBodyBuilder.build();
    }

    private Map<String, String> getUgcStringParameters(final Context context,
                                                       final UGCSubmission submission) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put(ACTION_PARAM_KEY, ACTION_PARAM_VALUE);
        builder.put(FROM_PARAM_KEY, FROM_PARAM_VALUE);


        Location loc = MobileLocalNews.getDetectedLocation();
        if (loc != null) {
            builder.put(LATITUDE_PARAM_KEY, Double.toString(loc.getLatitude()));
            builder.put(LONGITUDE_PARAM_KEY, Double.toString(loc.getLongitude()));
        } else {
            // Both coordinates are sent as -999 when no location has been detected.
            builder.put(LATITUDE_PARAM_KEY, "-999");
            builder.put(LONGITUDE_PARAM_KEY, "-999");
        }

        String uid = UserID.getUuidHash(context, false);
        builder.put(UID_PARAM_KEY, uid);


        builder.put(LINKID_PARAM_KEY, MobileLocalNews.getAppId());

        String message = String.format(MESSAGE_FORMAT,
                submission.getName(),
                "",
                submission.getEmail(),
                submission.getStory());

        builder.put(MESSAGE_PARAM_KEY, message);
        builder.put(TITLE_PARAM_KEY, submission.getTitle());
        return builder.build();
    }

    @NonNull
    private String getAttachmentFileName(String mt) {
        String fileName = "submission";
        MimeTypeMap map = MimeTypeMap.getSingleton();
        return fileName + "." + map.getExtensionFromMimeType(mt);
    }

    private String getAttachmentMimeType(UGCAttachmentInfo ugcAttachmentInfo) {
        // Falls back to application/octet-stream when the attachment has no MIME type.
        String mt = "application/octet-stream";
        Optional<String> mimeType = ugcAttachmentInfo.getMimeType();
        if (mimeType.isPresent()) {
            mt = mimeType.get();
        }
        return mt;
    }

    public interface ProgressCallback {
        public void onProgress(long uploaded, long total);
    }

    /**
     * Streams the file in reads of up to 2048 bytes, reporting the running total and the file
     * length after each; e.g. a 5000-byte file read in full chunks reports 2048, 4096 and 5000 of
     * 5000.
     */
    public static RequestBody createCustomRequestBody(final MediaType contentType,
                                                      final File file,
                                                      final ProgressCallback callback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                // Length is read from the file each time it is asked for.
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                try {
                    Source source = Okio.source(file);
                    Buffer buf = new Buffer();
                    Long contentLength = contentLength();
                    Long uploadedLength = 0L;
                    long readCount;
                    while ((readCount = source.read(buf, 2048)) != -1) {
                        sink.write(buf, readCount);
                        uploadedLength += readCount;
                        callback.onProgress(uploadedLength, contentLength);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        // Progress always arrives as an (uploaded, total) pair from the upload callback.
        Preconditions.checkArgument(values.length == 2);
        if (wObserver.get() != null) {
            wObserver.get().onProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(Integer rc) {
        super.onPostExecute(rc);
        if (wObserver.get() != null) {
            // Success means a code from 200 to 299; e.g. 302 or 404 counts as failure, as does
            // null.
            if ((rc == null) || (rc < 200) || (rc >= 300)) {
                wObserver.get().onFailed();
            } else {
                wObserver.get().onCompleted();
            }
        }

    }
}
