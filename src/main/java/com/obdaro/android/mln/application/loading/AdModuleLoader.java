/*
 * Builds the ad module as one step of app loading and returns it as a deferred Observable of
 * LoadingResult. create wraps an instance in Observable.defer on the io scheduler, so call runs
 * only when something subscribes, and never on the subscriber's thread. call gets the context from
 * a weak reference and builds the AdModule from a hashed user id, shared preferences and settings.
 * It maps the module to a result whose applier passes it to AppLoadingActivity. The error mapper
 * can turn failures into plain results, choosing its message by whether the error was a timeout.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.mlndata.SettingRetriever;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class AdModuleLoader implements Func0<Observable<LoadingResult>>
{

  public static final String TAG = AdModuleLoader.class.getSimpleName();

  /**
   * Weak so a pending load does not keep the context alive; it may already be cleared when call
   * runs.
   */
  private final WeakReference<Context> wContext;
  private final SettingRetriever settings;
  /**
   * Read once in the constructor while a strong context is at hand, so it stays usable even if the
   * weak reference is cleared later.
   */
  private final SharedPreferences prefs;


  public static Observable<LoadingResult> create(Context context, SettingRetriever settings)
  {
    // Because of defer, each subscription runs a fresh call and so a fresh AdModule.create.
    return Observable.defer(new AdModuleLoader(context, settings)).subscribeOn(Schedulers.io());
  }

  private AdModuleLoader(Context context, SettingRetriever settings)
  {
    wContext = new WeakReference<>(context);
    this.settings = settings;
    prefs = MobileLocalNews.getSharedPreferences(context);
  }

  /**
   * Returns a Func1 from Throwable to LoadingResult: a TimeoutException yields the timed-out
   * message and every other Throwable the generic error message.
   */
  private static Func1<Throwable, LoadingResult> getSkipLoadingResultObservable()
  {
    return new Func1<Throwable, LoadingResult>()
    {
      @Override public LoadingResult call(Throwable throwable)
      {
        LoadingResult result;
        if (throwable instanceof TimeoutException) {
          result = getResultForFailure("Ad module creation timed-out");
        } else {
          result = getResultForFailure("Ad module creation caused an error");
        }
        return result;
      }
    };
  }

  /**
   * The start time is read when this runs, not when loading began, so the reported duration counts
   * from here; e.g. start 1200 and end 3450 give "... after 2.250 seconds", and Locale.US keeps
   * the dot as decimal separator.
   */
  private static LoadingResult getResultForFailure(String message)
  {

    return new LoadingResult(TAG, AppLoadingActivity.getElapsedMs())
    {
      @Override public String getCompletionMessage(long endMs)
      {

        float duration = ((float) endMs - startMS) / 1000F;
        return String.format(Locale.US, "%s after %.3f seconds", message, duration);
      }
    };

  }

  @Override public Observable<LoadingResult> call()
  {

    // Captured before any work so the result's timing covers the whole module build.
    final long startMs = AppLoadingActivity.getElapsedMs();
    Timber.d("Starting ad module creation at " + startMs);
    Context context = wContext.get();
    Observable<LoadingResult> observable;
    // With no context an error Observable is returned rather than thrown, so the subscriber's
    // error path receives the IllegalStateException.
    if (context == null) {
      Timber.d("Could not start ad module without context");
      observable = Observable.error(new IllegalStateException("No context to use for starting ad module!"));
    } else {
      final String adTargettedUuidHash = UserID.getUuidHash(context, true);
      observable = AdModule.create(adTargettedUuidHash, prefs, settings, context)
                           .map(new Func1<AdModule, LoadingResult>() {
                             @Override
                             public LoadingResult call(final AdModule adModule) {
                               // The module is not applied here; the applier carries it until
                               // AppLoadingActivity applies the loading results.
                               LoadingResult.Applier applier = new LoadingResult.Applier() {
                                 @Override
                                 public void applyLoadingResult(AppLoadingActivity activity) {
                                   activity.applyAdModule(adModule);
                                 }
                               };
                               return new LoadingResult(TAG, startMs, applier);
                             }
                           });

    }
    return observable;

  }


}
