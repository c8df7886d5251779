/*
 * Checks whether an app update is available as one loading step, deferred onto the io scheduler so
 * the check runs only on subscription. call reads the update status through the weakly held
 * context and emits exactly one LoadingResult. That result carries an applier asking
 * AppLoadingActivity to request the update, but only when the status is UPDATE_AVAILABLE.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.tools.data.UpdateUtils;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class AppUpdateCheckLoader implements Func0<Observable<LoadingResult>>
{
  public static final String TAG = AppUpdateCheckLoader.class.getSimpleName();
  private final WeakReference<Context> wContext;

  private AppUpdateCheckLoader(Context contex)
  {
    wContext = new WeakReference<>(contex);

  }



  public static Observable<LoadingResult> create(Context context)
  {
    return Observable.defer(new AppUpdateCheckLoader(context)).subscribeOn(Schedulers.io());

  }

  @Override public Observable<LoadingResult> call()
  {

    final long startMS = AppLoadingActivity.getElapsedMs();
    Timber.d("Starting App update check at " + startMS);
    final Context context = wContext.get();
    // A collected context makes this throw NullPointerException inside defer, which subscribers
    // receive as an error.
    Preconditions.checkNotNull(context, "Unable to check update status from null context");
    final UpdateUtils.UpdateVersionInfo info = UpdateUtils.getUpdateStatus(context);
    // A null applier means the result has nothing to apply: either no info or a status other than
    // UPDATE_AVAILABLE.
    LoadingResult.Applier applier = null;
    if (info != null && UpdateUtils.UpdateStatus.UPDATE_AVAILABLE.equals(info.status)) {
      applier = new LoadingResult.Applier() {
        @Override public void applyLoadingResult(AppLoadingActivity activity) {
          activity.requestAppUpdate(info);
        }
      };
    }
    return Observable.just(new LoadingResult(TAG, startMS, applier));
  }
}
