/*
 * Sends stored event files to a server found from a DSN, using asynchronous OkHttp POST requests.
 * The constructor builds the submit URL and an auth-header template once. Each submit copies the
 * base request, adds the encoding and a freshly timestamped auth header, and enqueues the call.
 * The EventCallback reports success back to the listener.
 */
package com.obdaro.sentry.service;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SentryNetwork implements EventSubmitter {

  private static final int SENTRY_VERSION = 7;
  private static final String CLIENT_NAME = "darkwing/1.0";
  private final OkHttpClient network;
  private final String authHeader;
  private final Request baseRequest;

  public SentryNetwork(OkHttpClient network, String dsn) {
    this.network = network;

    HttpUrl dsnUrl = HttpUrl.parse(dsn);
    // The DSN must parse as a URL with exactly one path segment. That segment becomes part of the
    // submit path.
    Preconditions.checkArgument(dsnUrl != null && dsnUrl.pathSize() == 1,
        "Invalid DSN " + dsn);
    // The doubled percent sign survives the first format as %s, which makeAuthHeader later fills
    // with the current timestamp.
    String authFormat =
        ("Sentry sentry_version=%d,sentry_timestamp=%%s,"
            + "sentry_key=%s,sentry_secret=%s");
    authHeader = String.format(Locale.US, authFormat
        , SENTRY_VERSION
        , dsnUrl.username()
        , dsnUrl.password()
    );
    HttpUrl submitUrl = new HttpUrl.Builder().scheme(dsnUrl.scheme())
        .host(dsnUrl.host())
        .port(dsnUrl.port())
        .addPathSegment("api")
        .addPathSegment(dsnUrl.pathSegments().get(0))
        .addPathSegment("store").addPathSegment("").build();
    baseRequest =
        new Request.Builder().addHeader("User-Agent", CLIENT_NAME)
            .url(submitUrl)
            .build();
  }

  @Override
  public void submit(Data data, SubmitCallback listener) {
    // These headers change per request, so they are added to a copy of the shared base request.
    Request request = baseRequest.newBuilder()
        .addHeader("Content-encoding", data.encoding())
        .addHeader("X-Sentry-Auth", makeAuthHeader())
        .post(RequestBody.create(data.type(), data.file()))
        .build();
    Call call = network.newCall(request);
    call.enqueue(new EventCallback(data, listener));
  }

  private String makeAuthHeader() {
    // The timestamp is in whole seconds since the epoch, not milliseconds.
    String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
    return String.format(Locale.US, authHeader, timestamp);
  }

  private static class EventCallback implements Callback {

    private final EventSubmitter.Data data;
    /**
     * The listener is held weakly, so a pending call does not keep the store alive.
     */
    private final WeakReference<SubmitCallback> listenerRef;

    public EventCallback(EventSubmitter.Data data,
                         SubmitCallback listener) {
      this.data = data;
      this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onFailure(Call call, IOException e) {
      // failures are ignored; the stored event is kept
    }

    @Override
    public void onResponse(Call call, Response response)
        throws IOException {
      SubmitCallback callback = listenerRef.get();
      // Success is reported only for a successful HTTP status and a listener that is still
      // reachable; in every other case the stored file stays in place for a later attempt.
      if (callback != null && response.isSuccessful()) {
        callback.onSubmitted(data);
      }
      if (response.body() != null) {
        // The body is closed even when it is unused, so the response's resources are released.
        response.body().close();
      }
    }
  }
}
