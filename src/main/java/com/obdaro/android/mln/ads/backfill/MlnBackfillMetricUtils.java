/*
 * Reports a backfill ad impression by building a metrics URL from a configured template and
 * fetching it on the shared executor, off the caller's thread. logBackfillImpression queues a task
 * that gets a URL from getMlnBackfillImpressionUrl, already filled with app, phone, location, run,
 * network and timestamp data. The task then adds the ad type and category ids and hands the URL to
 * sendMlnBackfillImpression, which makes a blocking request and drops any error.
 */
package com.obdaro.android.mln.ads.backfill;

import android.content.Context;

import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import okhttp3.Response;

import timber.log.Timber;

public class MlnBackfillMetricUtils {

    /**
     * Returns at once, and nothing is sent if the executor is null. An exception thrown inside the
     * task, including the one from the parse check on the URL, stays in the Future that submit
     * returns, which is discarded here.
     */
    public static void logBackfillImpression(final Context context,
                                             final AdNetworkType adNetwork,
                                             final MlnAdType type,
                                             final String categoryId,
                                             final String subcategoryId) {

        Runnable r = new Runnable() {
            @Override
            public void run() {

                ModifiableURL url = getMlnBackfillImpressionUrl(context, adNetwork);

                if (url != null) {

                    // Fills the placeholders that are left after the network id and timestamp were
                    // set while building the URL.
                    url.replaceFirstMatchingValue("_AD_TYPE_ID_", type.getId());
                    url.replaceFirstMatchingValue("_CATEGORY_ID_", categoryId);
                    url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcategoryId);

                    sendMlnBackfillImpression(url);

                } else {

                    Timber.d("FAILED to send: Backfill Impression");

                }
            }
        };

        ExecutorService execServ = MobileLocalNews.getExecutorService();

        if (execServ != null) {
            execServ.submit(r);
        }

    }

    private static ModifiableURL getMlnBackfillImpressionUrl(Context context,
                                                             AdNetworkType type
    ) {

        // Falls back to the built-in template URL when the setting has no value.
        String baseUrl = MobileLocalNews.getSettingRetriever().getSettingForKey("AD_METRICS_WEBSERVICE_URL_4").or("http://admetrics.metrics-host.example/ad_metrics.php");
        ModifiableURL url = ModifiableURL.parse(baseUrl);
        Preconditions.checkNotNull(url, "Unable to parse url to a ModifiableURL " + baseUrl);

        AppDataUtils.applyAppAndPhoneData(context, url, true);
        AppDataUtils.applyLocationData(url);
        AppDataUtils.applyRunData(url, context);

        String adNetworkId = type.getValue();
        // The timestamp is taken when the task runs on the executor, not when the impression was
        // logged.
        long timestamp = System.currentTimeMillis();

        url.replaceFirstMatchingValue("_AD_NETWORK_ID_", adNetworkId);
        url.replaceFirstMatchingValue("_TIMESTAMP_", Long.toString(timestamp));

        return url;
    }

    private static void sendMlnBackfillImpression(ModifiableURL url) {

        try {

            // Blocks this executor thread until the first response arrives. Closing the body
            // releases the connection, and any failure, including having no response, lands in the
            // catch below.
            Response response = MobileLocalNews.getNetworkService().getUrl(url.toString()).toBlocking().first();
            response.body().close();

        } catch (Throwable e) {
            // Metrics are fire and forget and can fail silently
        }
    }

}
