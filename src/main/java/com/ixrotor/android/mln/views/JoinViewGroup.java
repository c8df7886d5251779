/*
 * Places its visible children one after another in a row or column, separated by innerSpace, after
 * giving each the same share of the available space. onMeasure splits the content size along the
 * orientation, minus the gaps, and measures each visible child AT_MOST its share less its margins.
 * It then sums sizes along the axis and takes the largest across it. onLayout walks the children
 * in the same order, advancing an offset by each child's margins, measured size and innerSpace.
 */
package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixrotor.android.mln.views.utils.MeasureUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class JoinViewGroup extends ViewGroup {

    @IntDef({HORIZONTAL, VERTICAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation { }
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Read only from XML, so it cannot change after construction, unlike orientation.
     */
    private final int innerSpace;
    private int orientation;

    public JoinViewGroup(Context context) {
        this(context, null);
    }

    public JoinViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JoinViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JoinViewGroup);
        innerSpace = (int) a.getDimension(R.styleable.JoinViewGroup_innerPadding, 0);
        // Uses the android:orientation attribute; 0 is HORIZONTAL.
        orientation = a.getInt(R.styleable.JoinViewGroup_android_orientation, 0);
        a.recycle();
    }

    public void setOrientation(@Orientation int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For AT_MOST and EXACTLY specs, View's default measure records the spec size, which the
        // next lines read back as the space available inside the padding; UNSPECIFIED is treated
        // as unbounded.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childCount = getChildCount();
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        int wSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : getMeasuredWidth() - width;
        int hSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : getMeasuredHeight() - height;

        // Adjust for inner padding
        if (childCount > 1) {
            // Example: 300 wide, no padding, three children, innerSpace 10: the gaps take 20 and
            // each child may use (300 - 20) / 3 = 93. childCount includes GONE children, so they
            // still take a share.
            int totalInnerSpace = innerSpace * (childCount - 1);
            if (orientation == VERTICAL) {
                hSpec = (hSpec - totalInnerSpace) / childCount;
                height += totalInnerSpace;
            } else {
                wSpec = (wSpec - totalInnerSpace) / childCount;
                width += totalInnerSpace;
            }
        }

        // Calculate total dimension based on adjusted children spec
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // Margins come out of the child's share, so the child's own content gets the
            // remainder.
            int maxW = wSpec - MeasureUtils.getMarginWidth(child);
            int maxH = hSpec - MeasureUtils.getMarginHeight(child);

            // Measure using the maximum reasonably allowable dimensions
            child.measure(
                    MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST)
            );

            // Allocate size
            int childW = Math.min(maxW, child.getMeasuredWidth());
            // Both sizes are capped at the share because a child can measure larger than AT_MOST
            // asks; the caps affect only the running totals, not the child's measured size.
            int childH = Math.min(maxH, child.getMeasuredHeight());

            if (orientation == VERTICAL) {
                // Across the axis the largest child plus padding wins; along it, sizes add up on
                // top of the gaps counted earlier.
                width = Math.max(width, childW + getPaddingLeft() + getPaddingRight());
                height += childH;
            } else {
                width += childW;
                height = Math.max(height, childH + getPaddingTop() + getPaddingBottom());
            }
        }

        // Make sure that dimensions fit the given spec
        width = MeasureUtils.clampToSpec(width, widthMeasureSpec);
        height = MeasureUtils.clampToSpec(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // offset is the running position along the orientation, starting inside the padding; the
        // other coordinate stays fixed at the padding edge.
        int offset = orientation == VERTICAL ?
                getPaddingTop() :
                getPaddingLeft();
        final int x = getPaddingLeft();
        final int y = getPaddingTop();
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            if (orientation == VERTICAL) {
                layoutView(child, x, offset);
                offset += MeasureUtils.getMarginHeight(child) + child.getMeasuredHeight();
            } else {
                layoutView(child, offset, y);
                offset += MeasureUtils.getMarginWidth(child) + child.getMeasuredWidth();
            }

            // The gap is added after every visible child, including the last, though nothing is
            // placed after it.
            offset += innerSpace;
        }
    }

    /**
     * x and y are the slot's corner; the child's leading margins shift it inward, and its measured
     * size, not the capped one, sets its extent.
     */
    private void layoutView(View view, int x, int y) {
        x += MeasureUtils.getMarginLeft(view);
        y += MeasureUtils.getMarginTop(view);

        view.layout(x, y,
                x + view.getMeasuredWidth(),
                y + view.getMeasuredHeight()
        );
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return super.generateLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return super.generateLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }
}
