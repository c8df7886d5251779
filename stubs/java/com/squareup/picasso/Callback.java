// Stand-in for Picasso's com.squareup.picasso.Callback (the served Picasso lacks Picasso.with()).
package com.squareup.picasso;

public interface Callback {
    void onSuccess();

    void onError(Exception e);
}
