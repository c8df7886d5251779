/*
 * Runs doInBackground on a worker executor and hands its result to onPostExecute on the main
 * thread through a Handler on the main looper. execute uses a single-thread executor, so tasks
 * started that way run one at a time in submission order. Cancelling only sets a flag, which is
 * read on the main thread just before delivery, so a cancelled task still computes its result but
 * onPostExecute is skipped.
 */
package com.bradanor.velocityweather.Utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The SDK's own AsyncTask: doInBackground runs on an executor, onPostExecute on the main thread
 * unless the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
    public static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AtomicBoolean cancelled = new AtomicBoolean();

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(final Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(final Executor executor, final Params... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final boolean cancel(final boolean mayInterruptIfRunning) {
        // getAndSet makes only the first call return true; later calls find the flag already set.
        return !cancelled.getAndSet(true);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
