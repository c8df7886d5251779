/*
 * A FrameLayout that derives one of its dimensions from the other using ratio before measuring its
 * children. The constraint field names the derived dimension: with CONSTRAIN_WIDTH the width
 * becomes height × ratio, and with CONSTRAIN_HEIGHT the height becomes width × ratio. The derived
 * side adopts the reference side's measure mode. With fitSpace, a derived size larger than the
 * space offered shrinks the reference side instead so the ratio still holds; fillSpace forces both
 * modes to EXACTLY, and enableAspect false skips the ratio step. The setters request a new layout
 * so changes apply on the next measure.
 */
package com.ixrotor.android.mln.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/*
    A FrameLayout with built-in aspect ratio.
    Useful when in a layout that supports constraints such as LinearLayout
*/
public class AspectFrameLayout extends FrameLayout {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CONSTRAIN_WIDTH, CONSTRAIN_HEIGHT})
    public @interface ConstrainedDimension { }

    private static final int CONSTRAIN_WIDTH = 0;
    private static final int CONSTRAIN_HEIGHT = 1;

    /**
     * Scratch holder reused on every measure pass, written by constrain and read right after it.
     */
    private Spec spec = new Spec();
    private float ratio;

    @ConstrainedDimension private int constraint;
    private boolean fitSpace;
    private boolean fillSpace;
    private boolean enableRatio;


    public AspectFrameLayout(Context context) {
        this(context, null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);
        ratio = a.getFloat(R.styleable.AspectFrameLayout_aspectRatio, 1);
        // Defaults to 0 (CONSTRAIN_WIDTH); any value other than 0 or 1 makes the constructor
        // throw.
        @ConstrainedDimension int refDimension = a.getInt(R.styleable.AspectFrameLayout_constrain, 0);
        fillSpace = a.getBoolean(R.styleable.AspectFrameLayout_fillSpace, false);
        fitSpace = a.getBoolean(R.styleable.AspectFrameLayout_fitSpace, false);
        enableRatio = a.getBoolean(R.styleable.AspectFrameLayout_enableAspect, true);
        a.recycle();

        switch (refDimension) {
            case CONSTRAIN_HEIGHT:
                constraint = CONSTRAIN_HEIGHT;
                break;
            case CONSTRAIN_WIDTH:
                constraint = CONSTRAIN_WIDTH;
                break;
            default:
                throw new IllegalArgumentException("Reference dimension must be width or height");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    @ConstrainedDimension
    public int getConstraint() {
        return constraint;
    }

    public void setConstraint(@ConstrainedDimension int constraint) {
        this.constraint = constraint;
        requestLayout();
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        if (fillSpace) {
            wMode = MeasureSpec.EXACTLY;
            hMode = MeasureSpec.EXACTLY;
        }

        if (enableRatio) {
            switch (constraint) {
                case CONSTRAIN_WIDTH:
                    // Example: height 200 and ratio 1.5 give width 300; with fitSpace and only 240
                    // offered, height becomes (int)(240 / 1.5) = 160 and width 240.
                    if (constrain(height, width, spec)) {
                        height = spec.reference;
                    }

                    width = spec.constraint;
                    // The derived width takes the height's mode, so an exact height yields an
                    // exact width.
                    wMode = hMode;
                    break;
                case CONSTRAIN_HEIGHT:
                    if (constrain(width, height, spec)) {
                        width = spec.reference;
                    }

                    height = spec.constraint;
                    hMode = wMode;
                    break;
            }
        }

        int aspectWidthSpec = MeasureSpec.makeMeasureSpec(width, wMode);
        int aspectHeightSpec = MeasureSpec.makeMeasureSpec(height, hMode);

        super.onMeasure(aspectWidthSpec, aspectHeightSpec);
    }

    /**
     * Returns true only when fitSpace shrank the reference size; constraint is then recomputed
     * from the truncated reference so both values stay tied to the same int.
     */
    private boolean constrain(int refSize, int origSize, Spec spec) {
        spec.reference = refSize;
        spec.constraint = (int) (refSize * ratio);
        boolean adjustRef = false;

        // Check if the new measured size spills over the space available to the view
        if (fitSpace && spec.constraint > origSize) {
            adjustRef = true;
            // Update the values to fit the view to the space available and keep it constrained
            // to the given aspect ratio
            spec.reference = (int) (origSize / ratio);
            spec.constraint = (int) (spec.reference * ratio);
        }

        return adjustRef;
    }

    private static class Spec {
        int reference;
        int constraint;
    }
}
