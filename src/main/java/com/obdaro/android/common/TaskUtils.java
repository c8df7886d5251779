/*
 * Starts AsyncTasks on the shared thread-pool executor, so tasks can run in parallel instead of
 * one at a time. Each overload returns the task that was started.
 */
package com.obdaro.android.common;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

@SuppressLint("NewApi")
public class TaskUtils {
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params){
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task){
        // The no-argument overload passes a null params array.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[])null);
    }

}
