// Stand-in for Play services' com.google.android.gms.iid.InstanceID: a token for a sender. With the stand-in
// server set (system property mln.server), the token comes from the push registration path
// (POST android.clients.google.com/c2dm/register3, answer "token=..." or "Error=...") through
// HostRedirectInterceptor; without it, the token is derived locally from this install's id and the sender id.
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

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class InstanceID {
    private static final String REGISTER_URL = "https://android.clients.google.com/c2dm/register3";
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

    public String getToken(final String authorizedEntity, final String scope, final Bundle extras) throws IOException {
        final String server = System.getProperty(HostRedirectInterceptor.PROPERTY);
        if (server == null || server.isEmpty()) {
            return id + ":" + digest(authorizedEntity + "/" + scope);
        }
        final Request request = new Request.Builder().url(REGISTER_URL)
                .post(new FormBody.Builder()
                        .add("app", packageName)
                        .add("device", id)
                        .add("sender", authorizedEntity)
                        .add("scope", scope)
                        .build())
                .build();
        try (Response response = client.newCall(request).execute()) {
            final String body = response.body() != null ? response.body().string().trim() : "";
            if (!response.isSuccessful() || !body.startsWith("token=")) {
                throw new IOException(body.startsWith("Error=") ? body.substring(6) : "SERVICE_NOT_AVAILABLE");
            }
            return body.substring(6);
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
