/*
 * Static helpers for measuring views: margin getters that read the view's own layout params and
 * fall back to 0 when they carry no margins, plus a clamp that applies a parent's MeasureSpec to a
 * desired size.
 */
package com.ixrotor.android.mln.views.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * View measuring helper utilities
 */
public enum MeasureUtils {
    /**
     * The empty constant list makes the enum a holder for static methods that can never be
     * instantiated.
     */
    ;

    /**
     * Sum of the horizontal margins, for example 8 left and 12 right give 20.
     */
    public static int getMarginWidth(@NonNull View view) {
        ViewGroup.MarginLayoutParams margins = getMarginLayoutParams(view);
        return margins != null ? margins.leftMargin + margins.rightMargin : 0;
    }

    public static int getMarginHeight(@NonNull View view) {
        ViewGroup.MarginLayoutParams margins = getMarginLayoutParams(view);
        return margins != null ? margins.topMargin + margins.bottomMargin : 0;
    }

    public static int getMarginLeft(@NonNull View view) {
        ViewGroup.MarginLayoutParams margins = getMarginLayoutParams(view);
        return margins != null ? margins.leftMargin : 0;
    }
    public static int getMarginTop(@NonNull View view) {
        ViewGroup.MarginLayoutParams margins = getMarginLayoutParams(view);
        return margins != null ? margins.topMargin : 0;
    }

    public static int getMarginRight(@NonNull View view) {
        ViewGroup.MarginLayoutParams margins = getMarginLayoutParams(view);
        return margins != null ? margins.rightMargin : 0;
    }

    public static int getMarginBottom(@NonNull View view) {
        ViewGroup.MarginLayoutParams margins = getMarginLayoutParams(view);
        return margins != null ? margins.bottomMargin : 0;
    }

    /**
     * Returns the layout params cast to MarginLayoutParams, or null when none are set or their
     * type has no margins; each getter above turns that null into 0.
     */
    @Nullable
    public static ViewGroup.MarginLayoutParams getMarginLayoutParams(@NonNull View view) {
        ViewGroup.MarginLayoutParams margins;
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
            margins = (ViewGroup.MarginLayoutParams) lp;
        } else {
            margins = null;
        }
        return margins;
    }

    /**
     * Clamp a given size to apply any constraints imposed by the given measure spec
     *
     * @param size size to clamp, pixels
     * @param measureSpec spec dictating clamping to apply
     * @return clamped size
     */
    public static int clampToSpec(int size, int measureSpec) {
        int result;
        final int mode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);
        // With size 300: EXACTLY 200 gives 200 (and would give 200 even for size 100), AT_MOST 200
        // gives 200, AT_MOST 400 keeps 300, UNSPECIFIED keeps 300.
        switch (mode) {

            case View.MeasureSpec.EXACTLY: {
                result = specSize; // Use size dictated by spec
                break;
            }

            case View.MeasureSpec.AT_MOST: {
                // Don't allow us to grow past specSize
                result = Math.min(size, specSize);
                break;
            }

            // Any unknown mode falls through with UNSPECIFIED and keeps the requested size.
            case View.MeasureSpec.UNSPECIFIED:
            default: {
                // Keep natural size
                result = size;
                break;
            }
        }
        return result;
    }
}
