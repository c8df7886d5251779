/*
 * Fetches the device advertising ID by binding to the Google Play services identifier service and
 * speaking its Binder protocol directly. create binds through bindAdService, blocks on a
 * ServiceConnectionWaiter until the binder arrives, wraps it with ReqBinder.asInterface, makes the
 * remote calls and then unbinds; any failure yields null. Req and its nested proxy and stub
 * marshal each call into Parcels with fixed transaction codes. Because the connection callback is
 * delivered on the main thread while create waits for it, create must run on another thread, such
 * as the shared executor kept here.
 */
package net.sydalor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds just the advertising ID string; instances are made only by create.
 */
class AdvertisingIdClient {
    private final String advertisingId;

    /**
     * Returns null when binding fails or any remote call throws, so callers must check. Unbinding
     * in finally happens only when bindService succeeded, since connection is non-null only then.
     */
    static AdvertisingIdClient create(final Context context) {
        AdvertisingIdClient advertisingIdClient = null;
        final ServiceConnectionWaiter connection = bindAdService(context);
        if (connection != null) {
            try {
                // Blocks here until the binder is delivered; a null binder makes asInterface
                // return null, and the resulting NullPointerException below is absorbed by the
                // catch.
                final Req advertisingIdService = Req.ReqBinder.asInterface(connection.getId());
                // Two remote calls in order: transaction 1 for the ID, then transaction 2 with
                // true.
                advertisingIdClient = new AdvertisingIdClient(advertisingIdService.getId(), advertisingIdService.setLimitAdTracking(true));
            } catch (final Throwable t) {
                // Ignored; no advertising id is available
            } finally {
                context.unbindService(connection);
            }
        }
        return advertisingIdClient;
    }

    /**
     * Requires the com.android.vending package to be installed (getPackageInfo throws otherwise,
     * caught below) and the Play services app to be enabled. Returns the waiter only when
     * bindService reports success, else null.
     */
    private static ServiceConnectionWaiter bindAdService(final Context context) {
        ServiceConnectionWaiter serviceConnectionWaiter = null;
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            if (isGmsEnabled(context)) {
                final ServiceConnectionWaiter connection = new ServiceConnectionWaiter();
                final Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");
                if (context.bindService(intent, connection, 1)) {
                    serviceConnectionWaiter = connection;
                }
            }
        } catch (final Throwable t) {
            // Ignored; the service is not available
        }
        return serviceConnectionWaiter;
    }

    /**
     * A missing Play services package throws here and is treated the same as a disabled one.
     */
    private static boolean isGmsEnabled(final Context context) {
        boolean enabled = false;
        try {
            enabled = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (final Throwable t) {
            // Ignored; treated as disabled
        }
        return enabled;
    }

    private AdvertisingIdClient(final String advertisingId, final boolean limitAdTracking) {
        this.advertisingId = advertisingId;
    }

    String getAdvertisingId() {
        return this.advertisingId;
    }

    /**
     * Each method maps to a fixed transaction code (1 getId, 2 setLimitAdTracking, 3 getIdFor, 4
     * recordTracking) and a descriptor token written first; the proxy and the stub must agree on
     * both.
     */
    interface Req extends IInterface {
        String getId() throws RemoteException;

        String getIdFor(String pkg) throws RemoteException;

        void recordTracking(String id, boolean enabled) throws RemoteException;

        boolean setLimitAdTracking(boolean enabled) throws RemoteException;

        abstract class ReqBinder extends Binder implements Req {
            /**
             * A binder from this process that already implements Req is used directly; any other
             * binder is wrapped in a proxy that marshals each call.
             */
            static Req asInterface(final IBinder binder) {
                Req req = null;
                if (binder != null) {
                    final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    req = (queryLocalInterface == null || !(queryLocalInterface instanceof Req))
                            ? new AdvertisingIdServiceProxy(binder)
                            : (Req) queryLocalInterface;
                }
                return req;
            }

            /**
             * Stub side: each known code checks the interface token, calls the matching abstract
             * method, then writes a no-exception header followed by the result, in the order the
             * proxy reads them. Unknown codes go to Binder's default handling.
             */
            @Override
            public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                    throws RemoteException {
                boolean onTransact = true;
                switch (code) {
                    case 1: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        final String id = this.getId();
                        reply.writeNoException();
                        reply.writeString(id);
                        return onTransact;
                    }
                    case 2: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Booleans travel as ints: any nonzero value reads as true, and the reply
                        // writes 1 or 0.
                        final boolean limitAdTracking = this.setLimitAdTracking(data.readInt() != 0);
                        reply.writeNoException();
                        reply.writeInt(limitAdTracking ? 1 : 0);
                        return onTransact;
                    }
                    case 3: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        final String idFor = this.getIdFor(data.readString());
                        reply.writeNoException();
                        reply.writeString(idFor);
                        return onTransact;
                    }
                    case 4: {
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        final String id = data.readString();
                        final boolean enabled = data.readInt() != 0;
                        this.recordTracking(id, enabled);
                        reply.writeNoException();
                        return onTransact;
                    }
                    // This code carries no arguments; the reply is only the descriptor string.
                    case 1598968902: {
                        reply.writeString("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        return onTransact;
                    }
                    default: {
                        return super.onTransact(code, data, reply, flags);
                    }
                }
            }

            /**
             * Both parcels come from the shared pool and are recycled in finally, even when
             * transact or readException throws.
             */
            static final class AdvertisingIdServiceProxy implements Req {
                private IBinder remote;

                AdvertisingIdServiceProxy(final IBinder remote) {
                    this.remote = remote;
                }

                @Override
                public final IBinder asBinder() {
                    return this.remote;
                }

                @Override
                public final String getId() throws RemoteException {
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Flags 0 makes this a blocking call that returns once the remote side has
                        // written its reply.
                        this.remote.transact(1, data, reply, 0);
                        // Rethrows any exception the remote side wrote before a result is read,
                        // matching the stub's writeNoException-then-value order.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public final boolean setLimitAdTracking(final boolean enabled) throws RemoteException {
                    boolean result = true;
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeInt(enabled ? 1 : 0);
                        this.remote.transact(2, data, reply, 0);
                        reply.readException();
                        // Only a 0 in the reply yields false; any other int yields true.
                        if (reply.readInt() == 0) {
                            result = false;
                        }
                        return result;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public final String getIdFor(final String pkg) throws RemoteException {
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeString(pkg);
                        this.remote.transact(3, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public final void recordTracking(final String id, final boolean enabled) throws RemoteException {
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        data.writeString(id);
                        data.writeInt(enabled ? 1 : 0);
                        this.remote.transact(4, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
        }
    }

    /**
     * Turns the asynchronous bind callback into a blocking wait: onServiceConnected puts the
     * binder into an unbounded queue and getId takes it.
     */
    static final class ServiceConnectionWaiter implements ServiceConnection {
        private boolean connected;
        private final BlockingQueue<IBinder> binderQueue;

        ServiceConnectionWaiter() {
            this.connected = false;
            this.binderQueue = new LinkedBlockingQueue<>();
        }

        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            try {
                this.binderQueue.put(binder);
            } catch (InterruptedException ex) {

            }
        }

        /**
         * Disconnection is ignored; a binder already queued stays there.
         */
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {

        }

        // Blocks until the service binder arrives; may only be called once
        final IBinder getId() throws InterruptedException {
            if (this.connected) {
                throw new IllegalStateException();
            }
            this.connected = true;
            return this.binderQueue.take();
        }
    }

    /**
     * Created lazily and replaced whenever it is shut down or terminated; its single thread runs
     * tasks one at a time in submission order.
     */
    private static ExecutorService executor;

    static void executeInBackground(final Runnable command) {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(command);
    }

    private static Handler mainHandler;

    /**
     * Must run before runOnMainThread, which uses mainHandler without a null check.
     */
    static void initMainHandler() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    static void runOnMainThread(final Runnable r) {
        // On the main looper the runnable runs inline before this returns; from any other thread
        // it is posted and runs later.
        if (mainHandler.getLooper() == Looper.myLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
