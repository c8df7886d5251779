// Stand-in for Picasso's com.squareup.picasso.RequestCreator: builds one image request (decode, resize, crop,
// transformations) and runs it on Picasso's executor.
package com.squareup.picasso;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestCreator {
    private final Picasso picasso;
    private final Uri uri;
    private final int resourceId;
    private int targetWidth;
    private int targetHeight;
    private int widthDimen;
    private int heightDimen;
    private boolean fit;
    private boolean centerCrop;
    private boolean centerInside;
    private boolean setPlaceholder = true;
    private int placeholderResId;
    private Bitmap.Config config;
    private final List<Transformation> transformations = new ArrayList<>();

    RequestCreator(final Picasso picasso, final Uri uri, final int resourceId) {
        this.picasso = picasso;
        this.uri = uri;
        this.resourceId = resourceId;
    }

    public RequestCreator resize(final int width, final int height) {
        targetWidth = width;
        targetHeight = height;
        return this;
    }

    public RequestCreator resizeDimen(final int widthResId, final int heightResId) {
        widthDimen = widthResId;
        heightDimen = heightResId;
        return this;
    }

    public RequestCreator fit() {
        fit = true;
        return this;
    }

    public RequestCreator centerCrop() {
        centerCrop = true;
        return this;
    }

    public RequestCreator centerInside() {
        centerInside = true;
        return this;
    }

    public RequestCreator transform(final Transformation transformation) {
        transformations.add(transformation);
        return this;
    }

    public RequestCreator placeholder(final int resId) {
        placeholderResId = resId;
        return this;
    }

    public RequestCreator noPlaceholder() {
        setPlaceholder = false;
        return this;
    }

    /**
     * Does nothing; real Picasso fades the loaded image in unless this is called.
     */
    public RequestCreator noFade() {
        return this;
    }

    public RequestCreator config(final Bitmap.Config config) {
        this.config = config;
        return this;
    }

    /** Loads synchronously; not for the main thread. */
    public Bitmap get() throws IOException {
        // No main-thread check here; real Picasso throws IllegalStateException when this is called
        // on the main thread.
        return load(null);
    }

    public void fetch() {
        if (uri != null) {
            picasso.executor.execute(() -> {
                try {
                    load(null);
                } catch (IOException ignored) {
                    // a failed prefetch leaves nothing in the cache
                }
            });
        }
    }

    public void into(final ImageView view) {
        into(view, null);
    }

    public void into(final ImageView view, final Callback callback) {
        synchronized (picasso.targets) {
            picasso.targets.put(view, this);
        }
        if (uri == null && resourceId == 0) {
            picasso.cancelRequest(view);
            placeholder(view);
            return;
        }
        if (resourceId != 0 && targetWidth == 0 && !fit && widthDimen == 0 && transformations.isEmpty()) {
            view.setImageResource(resourceId);
            if (callback != null) callback.onSuccess();
            return;
        }
        // Combining fit with resize is not rejected here, as real Picasso does with
        // IllegalStateException; a resizeDimen set alongside wins over the view size below.
        if (fit) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                placeholder(view);
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int l, final int t, final int r, final int b,
                                               final int ol, final int ot, final int or, final int ob) {
                        v.removeOnLayoutChangeListener(this);
                        if (isCurrent(view) && v.getWidth() > 0) {
                            into(view, callback);
                        }
                    }
                });
                return;
            }
            targetWidth = view.getWidth();
            targetHeight = view.getHeight();
        }
        if (widthDimen != 0) {
            targetWidth = view.getResources().getDimensionPixelSize(widthDimen);
            targetHeight = view.getResources().getDimensionPixelSize(heightDimen);
        }
        final Bitmap cached = picasso.cache.get(key());
        if (cached != null) {
            view.setImageBitmap(cached);
            if (callback != null) callback.onSuccess();
            return;
        }
        placeholder(view);
        final Resources resources = view.getResources();
        picasso.executor.execute(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = load(resources);
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final Exception failure = error;
            picasso.main.post(() -> {
                if (!isCurrent(view)) {
                    return;
                }
                synchronized (picasso.targets) {
                    picasso.targets.remove(view);
                }
                if (result != null) {
                    view.setImageBitmap(result);
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onError(failure);
                }
            });
        });
    }

    public void into(final Target target) {
        synchronized (picasso.targets) {
            picasso.targets.put(target, this);
        }
        // The target always gets null here, whereas real Picasso hands it the placeholder
        // drawable.
        target.onPrepareLoad(null);
        // No memory-cache check first here, so even a cached bitmap arrives later; real Picasso
        // delivers it at once.
        picasso.executor.execute(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try {
                bitmap = load(null);
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            final Bitmap result = bitmap;
            final Exception failure = error;
            picasso.main.post(() -> {
                if (!isCurrent(target)) {
                    return;
                }
                synchronized (picasso.targets) {
                    picasso.targets.remove(target);
                }
                if (result != null) {
                    // Always reports NETWORK, even for cache, file or resource; real Picasso
                    // reports the actual source.
                    target.onBitmapLoaded(result, Picasso.LoadedFrom.NETWORK);
                } else {
                    // No error drawable exists in this stub, so null is passed; real Picasso
                    // passes the one set with error().
                    target.onBitmapFailed(failure, null);
                }
            });
        });
    }

    private boolean isCurrent(final Object target) {
        synchronized (picasso.targets) {
            return picasso.targets.get(target) == this;
        }
    }

    private void placeholder(final ImageView view) {
        if (!setPlaceholder) {
            return;
        }
        if (placeholderResId != 0) {
            view.setImageResource(placeholderResId);
        } else {
            view.setImageDrawable(null);
        }
    }

    private String key() {
        final StringBuilder key = new StringBuilder(uri != null ? uri.toString() : "res:" + resourceId)
                .append('|').append(targetWidth).append('x').append(targetHeight)
                .append(centerCrop ? "|crop" : centerInside ? "|inside" : "").append('|').append(config);
        for (final Transformation transformation : transformations) {
            key.append('|').append(transformation.key());
        }
        return key.toString();
    }

    private Bitmap load(final Resources resources) throws IOException {
        final String key = key();
        final Bitmap cached = picasso.cache.get(key);
        if (cached != null) {
            return cached;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (config != null) {
            options.inPreferredConfig = config;
        }
        Bitmap bitmap;
        if (resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
        } else if ("file".equals(uri.getScheme())) {
            bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
        } else {
            final Request request = new Request.Builder().url(uri.toString()).build();
            try (Response response = picasso.client.newCall(request).execute()) {
                final ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " for " + uri);
                }
                final byte[] bytes = body.bytes();
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image " + (uri != null ? uri : resourceId));
        }
        bitmap = resize(bitmap);
        for (final Transformation transformation : transformations) {
            bitmap = transformation.transform(bitmap);
        }
        picasso.cache.put(key, bitmap);
        return bitmap;
    }

    private Bitmap resize(final Bitmap source) {
        if (targetWidth == 0 && targetHeight == 0) {
            return source;
        }
        final int width = source.getWidth();
        final int height = source.getHeight();
        final float scaleX = targetWidth == 0 ? (float) targetHeight / height : (float) targetWidth / width;
        final float scaleY = targetHeight == 0 ? scaleX : (float) targetHeight / height;
        final Matrix matrix = new Matrix();
        int x = 0;
        int y = 0;
        int cropWidth = width;
        int cropHeight = height;
        // Real Picasso throws IllegalStateException for centerCrop or centerInside without a
        // positive width and height from resize, and when both are set; here neither is checked
        // and centerCrop wins.
        if (centerCrop) {
            final float scale = Math.max(scaleX, scaleY);
            cropWidth = Math.min(width, Math.round(targetWidth / scale));
            cropHeight = Math.min(height, Math.round(targetHeight / scale));
            x = (width - cropWidth) / 2;
            y = (height - cropHeight) / 2;
            matrix.setScale(scale, scale);
        } else if (centerInside) {
            final float scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);
        } else {
            matrix.setScale(scaleX, scaleY);
        }
        final Bitmap result = Bitmap.createBitmap(source, x, y, Math.max(1, cropWidth), Math.max(1, cropHeight),
                matrix, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }
}
