package com.ixrotor.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.Dimension;
import android.support.annotation.Nullable;
import android.support.annotation.Px;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;

/**
 * SeekBar that displays a text label which varies depending on one's progress,
 * and can be position just above the thumb
 */
public class LabeledSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface ProgressConverter {
        /**
         * Converts an integer progress into a display string
         *
         * @param progress progress integer
         * @return displayed label string
         */
        String convertProgress(int progress);
    }

    /**
     * Padding between bar & progress text
     */
    private int labelPadding;

    /**
     * Internal padding total added above the bar to make room for the label
     */
    private int internalPadding;

    /**
     * Actual progress label string to be displayed
     */
    private String progressLabel;

    /**
     * Weak reference to the converter used to build the label
     */
    private WeakReference<ProgressConverter> converterRef;

    /**
     * Strong reference keeping the converter alive for as long as it is set
     */
    @Nullable
    private ProgressConverter progressConverter;

    @Nullable
    private SeekBar.OnSeekBarChangeListener delegateListener;

    private TextPaint textPaint;

    private Rect bounds;

    public LabeledSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public LabeledSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LabeledSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.converterRef = new WeakReference<ProgressConverter>(null);
        this.textPaint = new TextPaint();
        this.bounds = new Rect();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LabeledSeekBar);

        this.labelPadding = (int) (ta.getDimension(R.styleable.LabeledSeekBar_labelPadding, 0));

        ta.recycle();

        updateProgressLabel();

        // Init internal paint
        setTextPaint(Color.BLACK, 8 * getResources().getDisplayMetrics().density, Typeface.DEFAULT);

        textPaint.setTextAlign(Paint.Align.CENTER);

        super.setOnSeekBarChangeListener(this);
    }

    /**
     * Set paint properties for this LabeledSeekBar's text
     */
    public void setTextPaint(@ColorInt int color, @Dimension float textSize, Typeface typeface) {
        textPaint.setColor(color);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(typeface);

        // Measure the current label to size the space above the bar
        textPaint.getTextBounds(progressLabel, 0, progressLabel.length(), bounds);

        // Store the internal padding that was added last time we appended padding
        final int cachedInternalPadding = internalPadding;

        final int textPadding = labelPadding + 5; // some extra bits since lower case letters' height is shorter than expected and we want it to look nice

        // Subtract previous padding before applying our new padding to avoid infinite padding growth feedback loop.
        final int extraTopPadding = getPaddingTop() - cachedInternalPadding;

        this.internalPadding = bounds.height() + textPadding;

        super.setPadding(getPaddingLeft(),
                internalPadding + extraTopPadding,
                getPaddingRight(),
                getPaddingBottom());
        invalidate();
    }

    public void setProgressConverter(@Nullable ProgressConverter converter) {
        this.progressConverter = converter;
        this.converterRef = new WeakReference<>(converter);
        updateProgressLabel();
    }

    private void updateProgressLabel() {
        final int progress = getProgress();

        final ProgressConverter converter = converterRef.get();
        if (converter != null) {
            progressLabel = converter.convertProgress(progress);
        } else {
            // Default to presenting just integers
            progressLabel = Integer.toString(progress);
        }
    }

    @Override
    public void setPadding(@Px int left, @Px int top, @Px int right, @Px int bottom) {
        super.setPadding(left, top + internalPadding, right, bottom);
    }

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        delegateListener = l;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateProgressLabel();

        if (delegateListener != null) {
            delegateListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (delegateListener != null) {
            delegateListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (delegateListener != null) {
            delegateListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recalculate to support changing text heights and widths
        textPaint.getTextBounds(progressLabel, 0, progressLabel.length(), bounds);

        final int leftPadding = getPaddingLeft();
        final int rightPadding = getPaddingRight();

        final int measuredWidth = getMeasuredWidth();
        final int labelWidth = measuredWidth - leftPadding - rightPadding;
        final int labelheight = bounds.height();

        final float progress = getProgress();
        final int max = getMax();

        final float ratio = progress / max;

        // NOTE: if the letters had really really tall ascenders the text will be drawn above the actual seek bar itself.
        // it's just going to happen.
        final int labelX = (int) (leftPadding + labelWidth * ratio);
        final int labelY = labelheight;
        canvas.drawText(progressLabel, labelX, labelY, textPaint);
    }
}
