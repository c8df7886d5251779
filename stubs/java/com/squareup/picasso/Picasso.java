// Stand-in for Picasso (com.squareup.picasso.Picasso): a small image loader over OkHttp 3 and BitmapFactory.
// Requests go through HostRedirectInterceptor; loading runs on a background thread, delivery on the main thread.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.obdaro.mlndata.network.HostRedirectInterceptor;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class Picasso {

    public enum LoadedFrom { MEMORY, DISK, NETWORK }

    private static Picasso instance;

    final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HostRedirectInterceptor()).build();
    final ExecutorService executor = Executors.newFixedThreadPool(3);
    final Handler main = new Handler(Looper.getMainLooper());
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(final String key, final Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The request each view or target waits for; a newer request or a cancel replaces it. */
    final Map<Object, RequestCreator> targets = new WeakHashMap<>();

    public static synchronized Picasso with() {
        if (instance == null) {
            instance = new Picasso();
        }
        return instance;
    }

    public RequestCreator load(final String path) {
        return new RequestCreator(this, path == null || path.trim().isEmpty() ? null : Uri.parse(path), 0);
    }

    public RequestCreator load(final Uri uri) {
        return new RequestCreator(this, uri, 0);
    }

    public RequestCreator load(final int resourceId) {
        return new RequestCreator(this, null, resourceId);
    }

    public void cancelRequest(final android.widget.ImageView view) {
        cancel(view);
    }

    public void cancelRequest(final Target target) {
        cancel(target);
    }

    private void cancel(final Object target) {
        synchronized (targets) {
            targets.remove(target);
        }
    }
}
