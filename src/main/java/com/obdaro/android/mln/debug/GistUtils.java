/*
 * Posts a text as a public gist and yields the web URL of the created gist. The request is built
 * from AnonymousGist and GistFile, serialized to JSON, and sent through the application's shared
 * network service. The response body is parsed into a small private holder whose URL field is the
 * only value read.
 */
package com.obdaro.android.mln.debug;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Single;
import rx.functions.Func1;

public class GistUtils {
    private static final String GIST_POST_URL = "https://api.github.com/gists";

    public static Single<String> postGist(String description, String filename, String content) {

        final GistFile gistFile = new GistFile();
        gistFile.setFilename(filename);
        gistFile.setContent(content);

        final AnonymousGist gist = new AnonymousGist();
        // The files map has a single entry keyed by the same filename the file carries.
        gist.setDescription(description)
                .setFiles(ImmutableMap.of(filename, gistFile))
                .setPublic(true);

        final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

        final HttpUrl url = HttpUrl.parse(GIST_POST_URL);
        final MediaType postType = MediaType.parse("application/json");
        final String jsonBody = prettyGson.toJson(gist);
        final RequestBody body = RequestBody.create(postType, jsonBody);
        final Request postRequest = new Request.Builder().url(url).post(body).build();
        // toSingle fails unless the response stream emits exactly one value; network and parse
        // errors arrive as errors of the Single.
        return MobileLocalNews
                .getNetworkService()
                .execute(postRequest)
                .compose(RxDataUtils.<GistResponse> responseAsType(GistResponse.class))
                .map(new Func1<GistResponse, String>() {
                    @Override
                    public String call(final GistResponse gistResponse) {
                        return gistResponse.html_url;
                    }
                }).toSingle();
    }


    private static class GistResponse {

        /**
         * With no annotation, the field name itself must equal the JSON key Gson reads.
         */
        public String html_url;
    }

}
