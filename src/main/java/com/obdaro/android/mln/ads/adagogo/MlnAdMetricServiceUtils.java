/*
 * Reports ad impressions and clicks by fetching metric URLs built from settings. Each log method
 * wraps the work in a Runnable for the app executor. When that runs, the URL comes from a template
 * via getUrlWithBaseMetrics plus ad-specific placeholders and is then fetched with
 * sendMLNAdMetric. Errors are only logged, never passed back to the caller.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import okhttp3.Response;

import timber.log.Timber;

public class MlnAdMetricServiceUtils
{
    private static ModifiableURL getAdagogoAdImpressionUrl(Context context, MlnAd ad)
    {
        // The impression template comes from its own setting key; the ad's category, subcategory,
        // id and ad type id replace the first match of each placeholder.
        ModifiableURL url = getUrlWithBaseMetrics(context, "MLN_AD_IMPRESSION_SERVICE_4");

        url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());
        url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());
        return url;
    }

    private static ModifiableURL getAdagogoClickMetricUrl(Context context, MlnAd ad)
    {
        ModifiableURL url = getUrlWithBaseMetrics(context, "MLN_AD_CLICK_URL");
        url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
        url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());
        url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());
        // The click type is always "0" for clicks recorded here.
        url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", "0");

        return url;
    }

    private static ModifiableURL getUrlWithBaseMetrics(Context context, String settingsKey)
    {
        // A missing setting falls back to a built-in default URL, so only a value that fails to
        // parse stops here.
        String submitUrl = MobileLocalNews.getSettingRetriever()
                .getSettingForKey(settingsKey)
                .or("http://adserver.example/ad_imp.php");

        ModifiableURL modifiableURL = ModifiableURL.parse(submitUrl);
        Preconditions.checkNotNull(modifiableURL, "Unable to parse url to a ModifiableURL " + submitUrl);

        AppDataUtils.applyAppAndPhoneData(context, modifiableURL, true);
        AppDataUtils.applyLocationData(modifiableURL);
        AppDataUtils.applyRunData(modifiableURL, context);

        return modifiableURL;
    }

    static void logAdagogoClick(Context contextIn, final MlnAd ad)
    {
        // Holding the context weakly lets it be collected while the task waits; if it has been,
        // the metric is silently dropped.
        final WeakReference<Context> wContext = new WeakReference<Context>(contextIn);
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                Context context = wContext.get();
                if(context != null)
                {
                    try
                    {
                        ModifiableURL clickUrl = getAdagogoClickMetricUrl(context, ad);

                        sendMLNAdMetric(clickUrl);
                    }
                    catch (Throwable t)
                    {
                        // Every failure, including a URL that cannot be parsed, is logged at debug
                        // level only.
                        Timber.d(t, "Error recording mln ad click metric");
                    }
                }
            }
        };

        submitRunnable(r);
    }

    private static void submitRunnable(Runnable r)
    {
        ExecutorService execServ = MobileLocalNews.getExecutorService();
        // With no executor available the task is discarded and no metric is sent.
        if(execServ != null)
        {
            execServ.submit(r);
        }
    }

    static void logAdagogoImpression(Context contextIn, final MlnAd ad)
    {
        final WeakReference<Context> wContext = new WeakReference<Context>(contextIn);
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                Context context = wContext.get();
                if(context != null)
                {
                    try
                    {
                        ModifiableURL adagogoImpressionUrl = getAdagogoAdImpressionUrl(context, ad);

                        sendMLNAdMetric(adagogoImpressionUrl);
                    }
                    catch (Throwable t)
                    {
                        Timber.d(t, "Error recording mln ad impression metric");
                    }
                }
            }
        };
        submitRunnable(r);
    }

    private static void sendMLNAdMetric(ModifiableURL url)
    {
        // Blocks the executor thread until the response arrives; the body is closed to free the
        // connection, and its contents are ignored.
        Response response = MobileLocalNews.getNetworkService().getUrl(url.toString())
                .toBlocking()
                .first();
        response.body().close();
    }
}
