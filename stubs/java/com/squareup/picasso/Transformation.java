// Stand-in for Picasso's com.squareup.picasso.Transformation.
package com.squareup.picasso;

import android.graphics.Bitmap;

public interface Transformation {
    Bitmap transform(Bitmap source);

    String key();
}
