/*
 * Fetches a push registration token as an Observable of Optional. defer runs the lookup anew for
 * each subscriber, on the IO scheduler. A collected context, missing Play Services, a null token
 * or an IOException all emit absent rather than an error.
 */
package com.obdaro.android.mln.push;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.google.common.base.Optional;

import java.io.IOException;
import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class InstanceIdObservable implements Func0<Observable<Optional<String>>> {

  /**
   * Weak, so a pending subscription does not keep the context alive.
   */
  private WeakReference<Context> wContext;
  private final String senderId;

  public static Observable<Optional<String>> create(final Context context, final String senderId) {
    return Observable.defer(new InstanceIdObservable(context, senderId)).subscribeOn(Schedulers.io());
  }

  private InstanceIdObservable(final Context context, final String senderId) {
    this.senderId = senderId;
    wContext = new WeakReference<>(context);
  }

  @Override
  public Observable<Optional<String>> call() {


    final Context context = wContext.get();
    Optional<String> result = Optional.absent();
    if (context != null && PushUtils.checkPlayServices(context)) {
      final InstanceID instanceID = InstanceID.getInstance(context);

      if (instanceID != null) {
        String token;
        try {
          // getToken blocks on the network; create's subscribeOn keeps it off the subscribing
          // thread.
          token = instanceID.getToken(senderId, "GCM", null);
          result = Optional.fromNullable(token);
        } catch (IOException exception) {
          Timber.d("exception during token acquisition!");
          exception.printStackTrace();
        }

      }
    }
    return Observable.just(result);
  }
}
