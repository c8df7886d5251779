// Stand-in for Play services' com.google.android.gms.gcm.GcmReceiver: hands a received push
// (com.google.android.c2dm.intent.RECEIVE) to the app's service that handles that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        final ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info != null) {
            service.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            context.startService(service);
        }
    }
}
