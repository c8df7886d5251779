// Stand-in for Play services' com.google.android.gms.iid.InstanceID: a token for a sender. With the stand-in
// server set (system property mln.server), the token comes from its push stand-in (GET
// push-api.provider.example/gcm/token?sender=..&app=.., answer {"token": ...}) through HostRedirectInterceptor;
// without it, the token is derived locally from this install's id and the sender id.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.obdaro.mlndata.network.HostRedirectInterceptor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstanceID {
    private static final String TOKEN_URL = "https://push-api.provider.example/gcm/token";
    private static InstanceID instance;

    private final String packageName;
    private final String id;
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HostRedirectInterceptor()).build();

    private InstanceID(final Context context) {
        packageName = context.getPackageName();
        final SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String stored = prefs.getString("id", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("id", stored).apply();
        }
        id = stored;
    }

    public static synchronized InstanceID getInstance(final Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Extras are ignored here, unlike Play services, which sends them with the token request.
     */
    public String getToken(final String authorizedEntity, final String scope, final Bundle extras) throws IOException {
        final String server = System.getProperty(HostRedirectInterceptor.PROPERTY);
        if (server == null || server.isEmpty()) {
            // No network here: the token is the id plus a hash of sender and scope, the same on
            // every call, unlike Play services, which asks its servers.
            return id + ":" + digest(authorizedEntity + "/" + scope);
        }
        final HttpUrl url = HttpUrl.get(TOKEN_URL).newBuilder()
                .addQueryParameter("sender", authorizedEntity)
                .addQueryParameter("app", packageName)
                .build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            final JsonElement token = new JsonParser().parse(response.body().string()).getAsJsonObject().get("token");
            if (token == null || token.isJsonNull()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            return token.getAsString();
        } catch (RuntimeException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }

    private static String digest(final String text) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
