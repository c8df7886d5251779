/*
 * Lets an app request the sponsored ads of a publisher section through one shared SDK instance.
 * adContentForSection builds the ad server URL on a background task, and HttpNativoServer fetches
 * it with a blocking HttpURLConnection. The raw text is then parsed into NativoAdData, filtered
 * and handed to the app's listener. Static switches control verbose logging and test ads for every
 * request.
 */
package net.sydalor.sdk;

import android.content.Context;
import android.util.Log;

import com.obdaro.mlndata.network.HostRedirectInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

//! Entry point of the sponsored-content SDK: requests the ads of a publisher section from the ad server.
public class NativoSDK {
    private static final String TAG = "NativoSDK";
    private static final String AD_SERVER_URL = "https://sponsored-ads.provider.example/serve";

    /**
     * Created lazily by sharedInstance and holding only the application context, so this static
     * field keeps no Activity alive.
     */
    private static NativoSDK instance;
    /**
     * Static flags shared by every caller. devLogsEnabled gates only the info and debug logs, and
     * testAdvertisementsEnabled adds ntv_test=1 to ad requests.
     */
    private static boolean devLogsEnabled;
    private static boolean testAdvertisementsEnabled;

    private final Context context;
    private final INativoServer server = new HttpNativoServer();

    public interface NativoAdListener {
        void nativoAdResponseSuccess(List<NativoAdData> adList);

        void nativoAdResponseFailure(Exception error);
    }

    public interface NativoInfiniteScrollAdListener {
        void nativoInfiniteScrollAdSuccess(NativoAdData nativeAd);

        void nativoInfiniteScrollAdFailure(Exception error);
    }

    private NativoSDK(final Context context) {
        this.context = context;
    }

    public static synchronized NativoSDK sharedInstance(final Context context) {
        // Later calls return the first instance and ignore their context;
        // AdvertisingIdClient.initMainHandler runs only before that first creation.
        if (instance == null) {
            AdvertisingIdClient.initMainHandler();
            instance = new NativoSDK(context.getApplicationContext());
        }
        return instance;
    }

    //! Requests the ads of a section; the listener is called on the main thread with the placements that hold an ad.
    public void adContentForSection(final String sectionUrl, final NativoAdListener listener) {
        final INativoServer.Listener serverListener = new INativoServer.Listener() {
            @Override
            public void response(final String response) {
                // A null parse result is reported as a malformed response rather than as an empty
                // list.
                final List<NativoAdData> ads = NativoAdData.parseAds(response);
                if (ads == null) {
                    listener.nativoAdResponseFailure(new IllegalStateException("Malformed ad response for " + sectionUrl));
                    return;
                }
                final List<NativoAdData> filled = new ArrayList<>();
                for (NativoAdData ad : ads) {
                    // Only placements with content are passed on. For example, three parsed
                    // placements of which one has content give a list of one and log "1 ads
                    // received". With none filled, success is still reported with an empty list.
                    if (ad.isAdContentAvailable) {
                        filled.add(ad);
                    }
                }
                logDebug(filled.size() + " ads received for section " + sectionUrl);
                listener.nativoAdResponseSuccess(filled);
            }

            @Override
            public void error(final Exception exception) {
                logException(exception);
                listener.nativoAdResponseFailure(exception);
            }
        };
        AdvertisingIdClient.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL is built on the background task: the base URL, then the encoded
                    // section as ntv_url, then the encoded advertising id as ntv_aid when one is
                    // available, then the test flag.
                    final StringBuilder url = new StringBuilder(server.getBaseUrl())
                            .append("?ntv_url=").append(URLEncoder.encode(sectionUrl, "UTF-8"));
                    final AdvertisingIdClient idClient = AdvertisingIdClient.create(context);
                    if (idClient != null && idClient.getAdvertisingId() != null) {
                        url.append("&ntv_aid=").append(URLEncoder.encode(idClient.getAdvertisingId(), "UTF-8"));
                    }
                    if (testAdvertisementsEnabled) {
                        url.append("&ntv_test=1");
                    }
                    server.request(url.toString(), serverListener);
                } catch (final IOException exception) {
                    deliverError(serverListener, exception);
                }
            }
        });
    }

    private static void deliverError(final INativoServer.Listener listener, final Exception exception) {
        // Errors raised before the request is sent are posted through runOnMainThread, just as
        // server answers are.
        AdvertisingIdClient.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.error(exception);
            }
        });
    }

    public static void enableDevLogs(final boolean enabled) {
        devLogsEnabled = enabled;
    }

    public static boolean isDevLogsEnabled() {
        return devLogsEnabled;
    }

    public static void enableTestAdvertisements(final boolean enabled) {
        testAdvertisementsEnabled = enabled;
    }

    /**
     * log and logDebug print only when dev logs are on, while logError and logException always
     * print.
     */
    static void log(final String message) {
        if (devLogsEnabled) {
            Log.i(TAG, message);
        }
    }

    static void logDebug(final String message) {
        if (devLogsEnabled) {
            Log.d(TAG, message);
        }
    }

    static void logError(final String message) {
        Log.e(TAG, message);
    }

    static void logException(final Exception exception) {
        Log.e(TAG, "Exception", exception);
    }

    //! Blocking HTTP client for the ad server; call from a background thread, answers on the main thread.
    private static final class HttpNativoServer implements INativoServer {
        @Override
        public void request(final String url, final Listener listener) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(HostRedirectInterceptor.redirect(url)).openConnection();
                // Any status other than 200 becomes an IOException carrying the code and the URL,
                // and is delivered as an error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Ad server answered " + connection.getResponseCode() + " for " + url);
                }
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final InputStream in = connection.getInputStream();
                final byte[] buffer = new byte[4096];
                // The whole body is read in 4096-byte chunks and decoded as UTF-8 only after the
                // last chunk, so a multi-byte character split across two chunks still decodes
                // correctly.
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    body.write(buffer, 0, read);
                }
                in.close();
                final String response = body.toString("UTF-8");
                AdvertisingIdClient.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.response(response);
                    }
                });
            } catch (final IOException exception) {
                deliverError(listener, exception);
            } finally {
                // The connection is disconnected on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public String getBaseUrl() {
            return AD_SERVER_URL;
        }
    }
}
