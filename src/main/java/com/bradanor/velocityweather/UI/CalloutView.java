/*
 * Shows the card for a tapped map marker: an optional image beside a column of title over
 * subtitle. The constructor builds the child views once; each show call refills them, replaces the
 * tap action and makes the card visible.
 */
package com.bradanor.velocityweather.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The card over the map that tells about a tapped marker: an image, a title and a subtitle. */
public class CalloutView extends LinearLayout {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;

    public CalloutView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The default horizontal orientation puts the image left of the texts; this centres both
        // vertically.
        setGravity(Gravity.CENTER_VERTICAL);
        imageView = new ImageView(context);
        addView(imageView);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        texts.addView(titleView);
        texts.addView(subtitleView);
        addView(texts);
    }

    public void show(final String title, final String subtitle, final Bitmap image, final View.OnClickListener onClick) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
        imageView.setImageBitmap(image);
        // GONE rather than INVISIBLE, so a null image leaves no gap before the texts.
        imageView.setVisibility(image != null ? VISIBLE : GONE);
        setOnClickListener(onClick);
        setVisibility(VISIBLE);
    }
}
