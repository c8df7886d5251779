/*
 * A View whose background is a two-colour GradientDrawable built once from XML attributes, and
 * whose measured size is a fraction of the space offered. The orientation and type attributes are
 * integer indexes into the two lookup tables, so the table order must match the attribute values.
 * onMeasure scales each offered size by its ratio and caps it at clampWidth or clampHeight when
 * those are positive. The result never exceeds the offered size.
 */
package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {

    // Must sync with orientation attr values
    private static final String ORIENTATION_NAMES[] = {
            "BL_TR", "BOTTOM_TOP", "BR_TL", "LEFT_RIGHT",
            "RIGHT_LEFT", "TL_BR", "TOP_BOTTOM", "TR_BL"
    };

    // Must sync with type attr values
    private static final int GRADIENT_TYPES[] = {
            GradientDrawable.LINEAR_GRADIENT
    };

    public static final int DEFAULT_ORIENTATION = 0;
    public static final int DEFAULT_TYPE = 0;
    public static final int DEFAULT_COLOR = Color.TRANSPARENT;

    private int mGradientOrientation;
    private int mGradientType;
    private int[] mGradientColors;
    private float mGradientHeightRatio;
    private float mGradientWidthRatio;

    private int mMaxWidth;
    private int mMaxHeight;

    private GradientDrawable mGradient;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientView);
        init(a);
        a.recycle();
    }

    public GradientView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientView, defStyle, 0);
        init(a);
        a.recycle();
    }

    private void init(TypedArray style) {
        mGradientOrientation = style.getInt(R.styleable.GradientView_orientation, DEFAULT_ORIENTATION);
        mGradientType = style.getInt(R.styleable.GradientView_type, DEFAULT_TYPE);

        int gradientStartColor = style.getColor(R.styleable.GradientView_startColor, DEFAULT_COLOR);
        int gradientEndColor = style.getColor(R.styleable.GradientView_stopColor, DEFAULT_COLOR);
        mGradientColors = new int[] {gradientStartColor, gradientEndColor};

        // Fractions of the measured size that the gradient takes up
        mGradientHeightRatio = style.getFloat(R.styleable.GradientView_gradientHeightRatio, 1);
        mGradientWidthRatio = style.getFloat(R.styleable.GradientView_gradientWidthRatio, 1);

        mMaxWidth = (int) style.getDimension(R.styleable.GradientView_clampWidth, 0);
        mMaxHeight = (int) style.getDimension(R.styleable.GradientView_clampHeight, 0);

        buildGradient();
    }

    private void buildGradient() {
        // The index becomes an Orientation constant by name through valueOf, so each entry must
        // spell a constant exactly; an out-of-range index throws here.
        String orientationName = ORIENTATION_NAMES[mGradientOrientation];
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.valueOf(orientationName);
        // The table holds only LINEAR_GRADIENT, so the type attribute must be 0.
        int type = GRADIENT_TYPES[mGradientType];

        mGradient = new GradientDrawable(orientation, mGradientColors);
        mGradient.setGradientType(type);

        // As the background, the drawable is stretched over whatever size onMeasure settles on.
        setBackground(mGradient);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Example: offered width 400 with ratio 0.5 gives 200, and a clampWidth of 150 lowers it
        // to 150; a ratio above 1 is cut back to the offered size by the final min.
        int gradientWidth = (int) (width * mGradientWidthRatio);
        int gradientHeight = (int) (height * mGradientHeightRatio);

        // A clamp of 0, the default, means no limit.
        if (mMaxWidth > 0) {
            gradientWidth = Math.min(gradientWidth, mMaxWidth);
        }

        if (mMaxHeight > 0) {
            gradientHeight = Math.min(gradientHeight, mMaxHeight);
        }

        setMeasuredDimension(
                Math.min(gradientWidth, width),
                Math.min(gradientHeight, height)
        );
    }
}
