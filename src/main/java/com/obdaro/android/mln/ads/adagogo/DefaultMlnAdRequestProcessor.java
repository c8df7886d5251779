/*
 * Fetches ads for an MlnAdRequest from a configured ad server. getRequestUrl fills the base URL
 * template from settings with the request's category, subcategory, ad type and spot count, plus
 * app, phone, run and location data. request then downloads that URL, blocking the calling thread,
 * and hands the stream to MlnAdAdParser.readResponse.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;

import rx.functions.Func1;

public class DefaultMlnAdRequestProcessor implements MlnAdRequestProcessor
{
    private ModifiableURL getRequestUrl(Context context, MlnAdRequest adRequest)
    {
        String baseRequestUrl = MobileLocalNews.getSettingRetriever()
                .getSettingForKey("MLN_ADAGOGO_URL_4")
                .orNull();

        // orNull gives null when the setting is absent; a base that does not parse ends here with
        // a NullPointerException that carries the raw value.
        ModifiableURL url = ModifiableURL.parse(baseRequestUrl);
        Preconditions.checkNotNull(url, "Unable to parse Adagogo base url " + baseRequestUrl);

        // Each replace swaps only the first occurrence of a placeholder token in the template; the
        // request supplies "0" when no category or subcategory was set.
        url.replaceFirstMatchingValue("_CATEGORY_ID_",
                adRequest.getRequestedCategory());
        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_",
                adRequest.getRequestedSubcategory());

        AppDataUtils.applyAppAndPhoneData(context, url, true);
        AppDataUtils.applyRunData(url, context);
        // Without a requested location, default location data is applied in its place.
        Optional<Location> loc = adRequest.getRequestedLocation();
        if( loc.isPresent() ){
            AppDataUtils.applyLocationData(url, loc.get());
        } else {
            AppDataUtils.applyDefaultLocationData(url);
        }
        url.addParam(MlnAdRequest.NUMBER_ID,
                Integer.toString(adRequest.getNumberOfSpots()));

        url.replaceFirstMatchingValue("_AD_TYPE_ID_",
                adRequest.getRequestedAdType().getId());

        return url;
    }

    @Override
    public MlnAdResponse request(Context context, MlnAdRequest adRequest)
    {
        MlnAdResponse resp = null;
        // The URL is built outside the try, so errors while building it reach the caller instead
        // of becoming an error response.
        ModifiableURL requestUrl = getRequestUrl(context, adRequest);
        try
        {
            resp = MobileLocalNews.getNetworkService()
                    .getUrl(requestUrl.toString())
                    .compose(OkNetwork.AS_INPUT_STREAM)
                    .map(new Func1<InputStream, MlnAdResponse>()
                    {
                        @Override
                        public MlnAdResponse call(InputStream inputStream)
                        {
                            try
                            {
                                return MlnAdAdParser.readResponse(inputStream);
                            }
                            catch (IOException e)
                            {
                                throw new RuntimeException("Failed to parse ad response", e);
                            }
                            finally
                            {
                                // The stream is closed whether or not parsing succeeds; a parse
                                // failure is rethrown unchecked so the outer catch sees it.
                                Closeables.closeQuietly(inputStream);
                            }
                        }
                    }).toBlocking().first();

        }
        catch (Throwable e)
        {
            // Failures fall through to an error response below
        }

        // Any network or parse failure leaves resp null, so the caller gets an ErrorAdResponse and
        // never null.
        if(resp == null)
        {
            resp = new MlnAdResponse.ErrorAdResponse(adRequest);
        }

        return resp;
    }



}
