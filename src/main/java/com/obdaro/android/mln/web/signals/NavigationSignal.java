package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnUri;

/**
 * The page asks the app to go to one of its own screens (an mln: uri).
 */
public class NavigationSignal {
    private final MlnUri uri;

    public NavigationSignal(final MlnUri uri) {
        this.uri = uri;
    }

    public Intent getIntent(final Context context) {
        return MlnUriIntents.forUri(context, uri);
    }
}
