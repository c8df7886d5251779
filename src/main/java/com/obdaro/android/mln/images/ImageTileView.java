/*
 * Shows an image with a title over it, either building both views in code or taking them from an
 * inflated layout; both paths then apply the same crop and title styling. Images load through
 * Picasso. Static helpers turn a width into the height that keeps a given width-to-height ratio,
 * defaulting to the base dimensions.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.FontUtils;
import com.squareup.picasso.Picasso;

public class ImageTileView extends FrameLayout {

    // Base dimensions; only their width-to-height ratio matters.
    public static final int BASE_WIDTH = 150;
    public static final int BASE_HEIGHT = 125;

    protected TextView mItemTitle;
    protected ImageView mItemImage;
    protected final Picasso mPicasso;

    public ImageTileView(final Context context) {
        super(context);

        mItemTitle = new TextView(context);
        mItemImage = new ImageView(context);

        // FrameLayout draws later children above earlier ones, so adding the title second puts it
        // over the image.
        addView(mItemImage);
        addView(mItemTitle);
        mPicasso = Picasso.with();
        configureViews();
    }

    public ImageTileView(final Context context, final int layoutId,
                         int titleId, int imageId) {
        super(context);
        // The inflated layout must contain a TextView with titleId and an ImageView with imageId.
        LayoutInflater.from(context).inflate(layoutId, this, true);
        mItemTitle = (TextView) findViewById(titleId);
        mItemImage = (ImageView) findViewById(imageId);
        mPicasso = Picasso.with();
        configureViews();
    }

    public static final int getApproxHeight(int approxWidth) {
        return getApproxHeight(approxWidth, BASE_WIDTH, BASE_HEIGHT);
    }

    public static final int getApproxHeight(int approxWidth, int baseWidth,
                                            int baseHeight) {
        // Float division keeps the fraction and the height is truncated: width 300 gives 125 * 2.0
        // = 250, width 100 gives (int) 83.3 = 83.
        float widthRatio = (float) approxWidth / baseWidth;
        int desiredHeight = (int) (baseHeight * widthRatio);
        return desiredHeight;
    }

    private void configureViews() {

        mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext()
                        .getResources()
                        .getDimensionPixelSize(
                                R.dimen.stream_title_font_size));
        FontUtils.setTypeface(mItemTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);

    }

    public final void loadImageUrl(String url) {
        // Picasso scales the download to fit within 350 by 350 keeping its proportions; the view's
        // CENTER_CROP then fills the tile.
        mPicasso.load(url).resize(350, 350).centerInside().into(mItemImage);
    }

    public final void setRequestableSize(int sX, int sY) {
        mItemImage.setMaxWidth(sX);
        mItemImage.setMaxHeight(sY);
    }

    public final void setTitle(String title) {
        // A null or blank title is set GONE so it takes no space in the layout.
        if (title == null || title.trim().length() == 0) {
            mItemTitle.setVisibility(View.GONE);
            mItemTitle.setText(title);
        } else {
            mItemTitle.setVisibility(View.VISIBLE);
            mItemTitle.setText(title);
        }
    }
}
