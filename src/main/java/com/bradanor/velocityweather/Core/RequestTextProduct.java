/*
 * Fetches a JSON text product on a background pool thread. requestProduct and requestBatchProduct
 * both go through run(), which always fetches the first document. For a batch, run() then reads
 * that document's page count and fetches the remaining pages in order. Any exception ends the
 * whole run, and the callback receives it in place of the pages.
 */
package com.bradanor.velocityweather.Core;

import com.bradanor.velocityweather.Utilities.AsyncTask;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A text (JSON) product of the API: one document, or every page of a paged report (the report's
 * {@code meta.pages} tells how many; page N is asked with {@code page=N}). Callbacks run on the
 * main thread; cancel() only marks the request, the request methods check it on delivery.
 */
public class RequestTextProduct {

    public interface RequestTextProductCallback {
        void onResponse(String result, Throwable throwable);
    }

    public interface BatchRequestTextProductCallback {
        void onResponse(List<String> result, Throwable throwable);
    }

    private final String product;
    private final RequestParams params;
    /**
     * Volatile because cancel() may set it on one thread while doInBackground reads it on a pool
     * thread.
     */
    private volatile boolean canceled;

    public RequestTextProduct(final String product, final RequestParams params) {
        this.product = product;
        // A null params is replaced by an empty set, so fetchPage can always call toQuery().
        this.params = params != null ? params : new RequestParams();
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void requestProduct(final RequestTextProductCallback callback) {
        run(false, new BatchRequestTextProductCallback() {
            @Override
            public void onResponse(final List<String> result, final Throwable throwable) {
                // A non-null result always holds at least the first document, so get(0) has an
                // element. On failure result is null and only the throwable is passed on.
                callback.onResponse(result != null ? result.get(0) : null, throwable);
            }
        });
    }

    public void requestBatchProduct(final BatchRequestTextProductCallback callback) {
        run(true, callback);
    }

    private void run(final boolean allPages, final BatchRequestTextProductCallback callback) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(final Void... voids) {
                try {
                    List<String> pages = new ArrayList<>();
                    // The first request passes page 0, which fetchPage sends without any page
                    // parameter. The loop then starts at 2, treating that first document as page
                    // 1. For example, meta.pages of 3 gives requests with no page, then page=2,
                    // then page=3.
                    pages.add(fetchPage(0));
                    // count is computed once before looping. For a single-document request it is
                    // 1, so the loop body never runs.
                    for (int page = 2, count = allPages ? pageCount(pages.get(0)) : 1; page <= count && !canceled; page++) {
                        pages.add(fetchPage(page));
                    }
                    return pages;
                } catch (Exception e) {
                    // Returning the exception instead of throwing lets onPostExecute tell failure
                    // from success by type. Pages already fetched are dropped.
                    return e;
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(final Object result) {
                if (result instanceof List) {
                    callback.onResponse((List<String>) result, null);
                } else {
                    callback.onResponse(null, (Throwable) result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String fetchPage(final int page) throws Exception {
        String query = params.toQuery();
        if (page > 0) {
            // The page parameter goes after any existing parameters, with no leading & when there
            // are none. For example, a=1 becomes a=1&page=2.
            query = (query.isEmpty() ? "" : query + "&") + "page=" + page;
        }
        // Response bytes are decoded as UTF-8.
        return new String(APIClient.fetch(APIClient.getInstance().signedUrl(product, query)), Charset.forName("UTF-8"));
    }

    private static int pageCount(final String document) {
        try {
            JSONObject root = new JSONObject(document);
            // Only the first top-level object that contains a meta object is consulted, and its
            // pages value, defaulting to 1, becomes the count.
            for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
                JSONObject report = root.optJSONObject(keys.next());
                JSONObject meta = report != null ? report.optJSONObject("meta") : null;
                if (meta != null) {
                    return meta.optInt("pages", 1);
                }
            }
        } catch (Exception ignored) {
            // Not a paged report
        }
        // A document that fails to parse, or that has no meta object, counts as a single page.
        return 1;
    }
}
