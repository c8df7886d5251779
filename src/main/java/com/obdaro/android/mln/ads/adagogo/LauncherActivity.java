/*
 * Short-lived activity that records an ad click and opens the ad's URL in another app. Callers
 * build its intent with newIntent, which packs the ad as a serializable extra plus an optional
 * fallback URL. onCreate logs the click metric, picks the URL, starts a view intent from
 * getWebIntent and calls finish in every branch.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.Serializable;

import timber.log.Timber;

public class LauncherActivity extends AppCompatActivity
{
    /**
     * Extra keys are prefixed with the class simple name, giving e.g.
     * "LauncherActivity:EXTRA_AD_DATA".
     */
    private static final String EXTRA_AD_DATA = LauncherActivity.class.getSimpleName() +
            ":EXTRA_AD_DATA";
    private static final String EXTRA_LAUNCHED_BY_URL = LauncherActivity.class.getSimpleName() +
            ":EXTRA_LAUNCHED_BY_URL";

    public static Intent newIntent(Context context, MlnAd ad)
    {
        return newIntent(context, ad, null);
    }

    /**
     * @param ad The ad to be viewed
     * @param launchUrl Fallback url used when the ad has no click target url
     */
    public static Intent newIntent(Context context, MlnAd ad, String launchUrl)
    {
        Intent i = new Intent(context, LauncherActivity.class);
        i.putExtra(EXTRA_AD_DATA, ad);
        // An empty or null launch URL is not stored, so onCreate reads null for it.
        if(!Strings.isNullOrEmpty(launchUrl))
        {
            i.putExtra(EXTRA_LAUNCHED_BY_URL, launchUrl);
        }
        return i;
    }

    public static Intent getWebIntent( Context context, String url ) {
        final Intent result = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url));
        final PackageManager packageManager = context.getPackageManager();
        // Pins the intent to the first activity that resolves it, so the system starts that one
        // directly without a chooser; if none resolves, the intent stays implicit and starting it
        // may throw.
        final ResolveInfo app = Iterables.getFirst(
                packageManager.queryIntentActivities(result, 0),
                null);
        if (app != null) {
            result.setClassName(
                    app.activityInfo.packageName,
                    app.activityInfo.name);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent launchedIntent = getIntent();
        if(launchedIntent == null)
        {
            finish();
        }
        else
        {
            Serializable data = launchedIntent.getSerializableExtra(EXTRA_AD_DATA);
            // Data that is missing or not an MlnAd ends the activity with no metric and no launch.
            if(data instanceof MlnAd)
            {
                MlnAd ad = (MlnAd)data;
                // The click is logged before any URL checks, so it is counted even when nothing
                // can be launched.
                MlnAdMetricServiceUtils.logAdagogoClick(getApplicationContext(), ad);

                String url = ad.getClickTargetUrl();
                // The ad's own click target wins; the URL from newIntent is used only when that is
                // null or empty.
                if(Strings.isNullOrEmpty(url))
                {
                    url = launchedIntent.getStringExtra(EXTRA_LAUNCHED_BY_URL);
                }

                if(!Strings.isNullOrEmpty(url))
                {
                    Timber.d("Launching Mln Ad url %s", url);
                    Intent viewIntent = getWebIntent(this, url);
                    try
                    {
                        startActivity(viewIntent);
                    }
                    catch(ActivityNotFoundException e)
                    {
                        Timber.w(e, "No activity found to launch Mln Ad url %s", url);
                    }
                }
                else
                {
                    Timber.d("Unable to find launchable url for ad %s", ad.getId());
                }

                finish();
            }
            else
            {
                finish();
            }
        }
    }
}
