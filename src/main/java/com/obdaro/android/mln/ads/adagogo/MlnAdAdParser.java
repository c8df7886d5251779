/*
 * Converts the JSON body of an ad server reply into an MlnAdResponse. readResponse deserializes
 * the stream with Gson into the data-layer response model and derives the response code with
 * getResponseCode. For a filled reply each ad record becomes an MlnAdImpl with its type and
 * creative; any other code yields a response with an empty ad list. Failures after deserialization
 * are rethrown as IOException.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.creatives.Creative;
import com.obdaro.android.mln.ads.adagogo.creatives.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.creatives.TextAdCreative;
import com.obdaro.android.mln.app.data.ads.mlnads.AdRequestParameters;
import com.obdaro.android.mln.app.data.ads.mlnads.MlnAdData;
import com.obdaro.android.mln.app.data.ads.mlnads.TextAdData;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class MlnAdAdParser
{
    public static MlnAdResponse readResponse(InputStream inputStream) throws IOException
    {
        Gson gson = DataUtils.gson();


        // Deserialization runs before the try, so a Gson exception here passes through unwrapped;
        // the stream is left open for the caller to close.
        com.obdaro.android.mln.app.data.ads.mlnads.MlnAdResponse data = gson.fromJson(
                new InputStreamReader(inputStream),
                com.obdaro.android.mln.app.data.ads.mlnads.MlnAdResponse.class);
        MlnAdResponse response = null;
        try
        {
            MlnAdResponse.ResponseCode code = getResponseCode(data);

            AdRequestParameters requestParams = data.requestParameters;
            // The type name is upper-cased with a fixed locale so a lower-case name matches its
            // upper-case constant whatever the device language; an unknown name throws and becomes
            // an IOException.
            MlnAdType adType = MlnAdType.valueOf(requestParams.type.toUpperCase(Locale.US));

            if(MlnAdResponse.ResponseCode.FILLED.equals(code))
            {
                List<MlnAd> ads = adsFromAdDatas(requestParams, data.ads);
                response = MlnAdResponse.create(requestParams.linkId,
                        requestParams.mlnAppId,
                        requestParams.categoryId,
                        requestParams.subcategoryId,
                        adType,
                        code,
                        ads);
            }
            else
            {
                response = MlnAdResponse.create(requestParams.linkId,
                        requestParams.mlnAppId,
                        requestParams.categoryId,
                        requestParams.subcategoryId,
                        adType,
                        code,
                        ImmutableList.<MlnAd>of());
            }
        }
        catch (Exception e)
        {
            // Null fields, unknown enum names and builder precondition failures all land here, so
            // one bad ad record fails the whole response.
            throw new IOException("Error processing MLN ad", e);
        }

        return response;

    }

    /**
     * A missing or empty rc means ERROR; otherwise rc names the code, e.g. "filled" gives FILLED.
     * A FILLED reply with a null or empty ad list is demoted to ERROR, which keeps adsFromAdDatas
     * from being handed a null list.
     */
    private static MlnAdResponse.ResponseCode getResponseCode(com.obdaro.android.mln.app.data.ads.mlnads.MlnAdResponse data)
    {
        MlnAdResponse.ResponseCode code = MlnAdResponse.ResponseCode.ERROR;
        if(!Strings.isNullOrEmpty(data.rc))
        {
            code = MlnAdResponse.ResponseCode.valueOf(data.rc.toUpperCase(Locale.US));
        }
        if(MlnAdResponse.ResponseCode.FILLED.equals(code) && (data.ads == null ||
                data.ads.isEmpty()))
        {
            code = MlnAdResponse.ResponseCode.ERROR;
        }
        return code;
    }

    private static List<MlnAd> adsFromAdDatas(AdRequestParameters requestParameters, List<MlnAdData> ads)
    {
        List<MlnAd> mlnAdts;
        if(ads.isEmpty())
        {
            mlnAdts = ImmutableList.of();
        }
        else
        {
            ImmutableList.Builder<MlnAd> adsBuilder = ImmutableList.builder();
            for(MlnAdData data : ads)
            {
                MlnAdType adType = getAdType(data);
                // Only the exact string "1" marks an ad as national; null or any other value means
                // not national.
                boolean national = "1".equals(data.national);
                Creative creative = getCreativeFromAdData(data);
                // Category and subcategory come from the echoed request parameters, not from the
                // ad record; the builder rejects a null id, company, type, ad type id, category or
                // subcategory.
                MlnAd ad = MlnAdImpl.builder()
                        .id(data.id)
                        .company(data.company)
                        .type(adType)
                        .adTypeId(data.adTypeId)
                        .clickTargetUrl(data.clickActionUrl)
                        .catId(requestParameters.categoryId)
                        .subcatId(requestParameters.subcategoryId)
                        .national(national)
                        .callToAction(data.clickActionDescription)
                        .creative(creative)
                        .image(data.imageUrl)
                        .build();

                adsBuilder.add(ad);
            }
            mlnAdts = adsBuilder.build();
        }
        return mlnAdts;
    }

    private static MlnAdType getAdType(MlnAdData data)
    {
        // An ad record without a type cannot be mapped, and this exception aborts the whole parse.
        if(Strings.isNullOrEmpty(data.type))
        {
            throw new RuntimeException("Ad type cannot be null or empty!");
        }
        return MlnAdType.valueOf(data.type.toUpperCase(Locale.US));
    }

    private static Creative getCreativeFromAdData(MlnAdData data) {
        Creative results;
        // A text block selects a text creative; otherwise the HTML template, head and body fields
        // are passed on as they are, even if null.
        if( data.text != null ){
            TextAdData textData = data.text;
            results = TextAdCreative.create(textData.title, textData.content, textData.image);
        } else {
            results = HTMLAdCreative.create(data.mlnAdTemplate, data.mlnAdHead, data.mlnAdBody);
        }
        return results;
    }
}
