/*
 * Image tile whose height follows from its width: onMeasure keeps the parent's width, derives the
 * height from either a ratio set through setRatio or the base tile ratio, then measures both
 * exactly.
 */
package com.obdaro.android.mln.images;

import android.content.Context;

public class FitWidthImageTileView extends ImageTileView {

    private int mWidth, mHeight;
    private boolean mUseCustomRatio;

    {
        mUseCustomRatio = false;
    }

    public FitWidthImageTileView(Context context) {
        super(context);

    }

    public FitWidthImageTileView(Context context, final int layoutId,
                                 int titleId, int imageId) {
        super(context, layoutId, titleId, imageId);
    }

    /**
     * Only the proportion between the two values matters, not their size.
     */
    public void setRatio(int width, int height) {
        mWidth = width;
        mHeight = height;
        mUseCustomRatio = true;
    }

    public float getRatio() {
        return (float) mWidth / (float) mHeight;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight;

        // With setRatio(16, 9) and a 320 px width the height is 9 * (320 / 16) = 180; without it,
        // 125 * (320 / 150) truncates to 266.
        if (mUseCustomRatio) {
            desiredHeight = getApproxHeight(widthMeasureSize, mWidth, mHeight);
        } else {
            desiredHeight = getApproxHeight(widthMeasureSize);
        }
        int desiredWidthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSize,
                MeasureSpec.EXACTLY);
        int desiredHeightSpec = MeasureSpec.makeMeasureSpec(desiredHeight,
                MeasureSpec.EXACTLY);
        // Both specs are EXACTLY, so the parent's limits on height no longer apply to this view.
        super.onMeasure(desiredWidthSpec, desiredHeightSpec);
    }
}
