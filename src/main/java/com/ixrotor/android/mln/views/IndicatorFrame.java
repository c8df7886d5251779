package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that shifts its first child horizontally and draws an indicator
 * in the space uncovered by the shift.
 */
public class IndicatorFrame extends FrameLayout {
    private final Drawable indicator;
    private final float maxDistance;
    private final float indicatorSpace;

    private float percentIndicated;

    public IndicatorFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorFrame(Context context) {
        super(context);
        indicator = null;
        maxDistance = -1;
        indicatorSpace = 0;
    }

    public IndicatorFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorFrame);

        indicator = a.getDrawable(R.styleable.IndicatorFrame_indicator);
        maxDistance = a.getDimension(R.styleable.IndicatorFrame_maxDistance, -1);
        percentIndicated = a.getFloat(R.styleable.IndicatorFrame_percentIndicated, 0);
        float indicatorPad = a.getDimension(R.styleable.IndicatorFrame_indicatorPad, 0);
        a.recycle();

        if (indicator != null) {
            indicatorSpace = indicator.getIntrinsicWidth() + indicatorPad;
        } else {
            indicatorSpace = 0;
        }

        setIndicated(percentIndicated);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setIndicated(percentIndicated);
    }

    public void setIndicated(float percent) {
        // clamp indication to 0% - 100% so things don't flip out when
        // percent > 100%
        percentIndicated = Math.min(1, Math.max(0, percent));

        if (getChildCount() > 0) {
            getChildAt(0).setTranslationX(maxDistance * percentIndicated);
        }

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (indicator != null && maxDistance > 0 && getChildCount() > 0) {
            int intrinsicWidth = indicator.getIntrinsicWidth();

            int height = getMeasuredHeight();
            int availableHeight = height - getPaddingTop() - getPaddingBottom();

            // calculate how much to display of the given scroll thumb
            // normalized to values from 0.0 to 1.0.
            // This has be transformed to the smaller range excluding the indicatorSpace
            // because it only contributes when the animation is reaching the end (maxDistance)
            float translation = getChildAt(0).getTranslationX();
            float adjustment = (translation - indicatorSpace) / (maxDistance - indicatorSpace);

            // Transform to a usable size for the indicator which
            // goes from 0 pixels to the max pixel height of its parent
            int indicatorHeight = (int) (availableHeight * adjustment);
            int offset = (height - indicatorHeight)/2;

            indicator.setBounds(getPaddingLeft(), offset, getPaddingLeft() + intrinsicWidth, height - offset);
            indicator.draw(canvas);
        }
    }
}
