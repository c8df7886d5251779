/*
 * Lays out an audio player panel by hand. The constructor inflates a layout into this group and
 * looks up its children, and the setters change their text, images, visibility and enabled state,
 * calling requestLayout when the rows change. onMeasure works down up to three rows (image with
 * title and author, time labels around the seek bar, then previous, play or spinner, and next),
 * storing each child's position and centering offsets in its LayoutParams. onLayout only reads
 * those stored values, so it depends on a measure pass having run first. setSlideAmount and
 * getSlideAmount move the whole panel upward by translation, based on the measured height.
 */
package com.obdaro.android.mln.audio.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.google.common.base.Strings;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Locale;

import timber.log.Timber;

public class AudioDashboardViewGroup extends ViewGroup {
    /**
     * Gates both the progress row in onMeasure and the updatePosition and getSeekPosition calls,
     * so it must only change through setPositionEnabled, which also shows or hides that row's
     * views.
     */
    private boolean mPositionEnabled = false;
    /**
     * Kept apart from the buttons' enabled state so refreshInteractions can restore the next and
     * previous buttons after the loading spinner has disabled them.
     */
    private boolean mHasNext = false;
    private boolean mHasPrev = false;

    private View mActionBarSpacer = null;
    private ImageView mImageView = null;
    private TextView mAudioTitle = null;
    private TextView mDecorationText = null;
    private TextView mTimeElapsed = null;
    private SeekBar mSeekBar = null;
    private TextView mTimeRemaining = null;
    private ImageView mPrevButton = null;
    private ImageView mNextButton = null;
    private ImageView mPlayButton = null;
    private ProgressBar mProgressSpinner = null;
    private Callback mImageLoadCallback = null;

    /**
     * Screen height, used by setSlideAmount to push the panel fully out of view before it has been
     * measured.
     */
    private final int maxWindowHeight;

    public static final int PLAY_MODE_PLAYING = 0;
    public static final int PLAY_MODE_PAUSED = 1;
    public static final int PLAY_MODE_LOADING = 2;

    private static final int IMAGE_WIDTH = 512;
    private static final int IMAGE_HEIGHT = 512;

    public AudioDashboardViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioDashboardViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The default display size is read once, so maxWindowHeight does not follow later
        // rotations or window changes.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        maxWindowHeight = outSize.y;

        // Attaching to this group makes the inflated views its children, which onLayout walks and
        // which receive this class's LayoutParams through generateLayoutParams.
        LayoutInflater.from(context).inflate(R.layout.view_audio_dashboard, this, true);

        mActionBarSpacer = findViewById(R.id.actionBarSpacer);
        mImageView = (ImageView) findViewById(R.id.stationImage);
        mAudioTitle = (TextView) findViewById(R.id.audioTitle);
        mDecorationText = (TextView) findViewById(R.id.decorationText);
        mTimeElapsed = (TextView) findViewById(R.id.videoElapsedTime);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mTimeRemaining = (TextView) findViewById(R.id.videoRemainingTime);
        mPrevButton = (ImageView) findViewById(R.id.prevButton);
        mNextButton = (ImageView) findViewById(R.id.nextButton);
        mPlayButton = (ImageView) findViewById(R.id.playButton);
        mProgressSpinner = (ProgressBar) findViewById(R.id.audioLoadingSpinner);

        // One callback is created and reused for every image load. It holds the image view weakly.
        mImageLoadCallback = new PicassoCallback(mImageView);

        // Set the tint of the seek bar
        mSeekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mSeekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Slides the player in/out of view based on a slider amount
     *
     * @param slider 0 would be completely off screen
     *               1 would be the entire view is on screen
     */
    public void setSlideAmount(float slider) {
        // Visibility is only changed when it differs, so repeated calls during a drag do not keep
        // triggering layout.
        final int visibility = this.getVisibility();
        if (slider <= 0f && visibility != View.GONE) {
            setVisibility(View.GONE);
        } else if (slider > 0f && visibility != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            // A panel coming back from GONE was measured at zero height by onMeasure, so it needs
            // a new measure before the translation below can use a real height.
            requestLayout();
        }

        final int height = getMeasuredHeight();
        int top;
        // Before the first real measure the height is zero, so the panel is moved up by the full
        // screen height to keep it out of view.
        if (height == 0) {
            top = maxWindowHeight;
        } else {
            // Example: height 400 and slider 0.25 give top 400 - 100 = 300, so the panel is
            // shifted up by 300 and its bottom 100 pixels stay visible.
            top = height - (int) (height * slider);
        }
        setTranslationY(top * -1);
    }

    public float getSlideAmount() {
        float slide = 0;
        int height = getMeasuredHeight();
        // Reverses setSlideAmount. With height 400 and translation -300, (400 - 300) / 400 gives
        // 0.25. The result is clamped to the range 0 to 1, and a hidden or unmeasured panel
        // reports 0.
        if (this.getVisibility() != GONE && height != 0) {
            float translation = getTranslationY() * -1;
            slide = (height - translation) / (float) height;
            slide = Math.max(0, slide);
            slide = Math.min(1, slide);
        }
        return slide;
    }

    public void setActionBarSpacer(boolean useSpacer) {
        final int visibility = useSpacer ? View.VISIBLE : View.GONE;
        // Avoids a visibility change, and the layout it would cause, when the spacer is already in
        // the wanted state.
        if (visibility != mActionBarSpacer.getVisibility())
            mActionBarSpacer.setVisibility(visibility);
    }

    public void setTitle(String title) {
        setStreamInfo(mAudioTitle, title);
    }

    public void setAuthor(String author) {
        setStreamInfo(mDecorationText, author);
    }

    private void setStreamInfo(TextView view, String info) {
        // A null or empty value hides the line, so onMeasure leaves no space for it.
        if (Strings.isNullOrEmpty(info)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(info);
        }
    }

    public void setHasNext(boolean hasNext) {
        this.mHasNext = hasNext;
        // Enables or dims the button at once, then refreshInteractions disables it again if the
        // loading spinner is showing.
        setInteractable(hasNext, mNextButton);
        refreshInteractions();
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.mHasPrev = hasPrevious;
        setInteractable(hasPrevious, mPrevButton);
        refreshInteractions();
    }

    public void setStationImage(@Nullable String imgUrl) {
        Picasso picasso = Picasso.with();
        // Cancelling any pending request for this view first stops an earlier, slower load from
        // replacing the new image.
        picasso.cancelRequest(mImageView);
        if (imgUrl == null) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setVisibility(VISIBLE);
            picasso.load(imgUrl)
                    .placeholder(R.drawable.audio_station_image_placeholder)
                    .into(mImageView, mImageLoadCallback);
        }
        // Image visibility changes the width left for the title and author in
        // measureStreamInfoRow, so the panel must be measured again.
        requestLayout();
    }

    public void setControlListener(OnClickListener controlListener) {
        mPrevButton.setOnClickListener(controlListener);
        mPlayButton.setOnClickListener(controlListener);
        mNextButton.setOnClickListener(controlListener);
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener seekBarListener) {
        if (seekBarListener != null) {
            mSeekBar.setOnSeekBarChangeListener(seekBarListener);
        } else {
            // A null listener is rejected with an exception instead of clearing the seek bar's
            // listener.
            throw new IllegalArgumentException("Unable to set seekbar listener to a null listener");
        }
    }

    public void updatePosition(int position, int duration) {
        // Updates are ignored while the progress row is disabled. Times are in milliseconds, the
        // same unit getTimeString expects.
        if (mPositionEnabled) {
            int remain = duration - position;
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(position);
            mTimeElapsed.setText(getTimeString(position));
            mTimeRemaining.setText(getTimeString(remain));
        }
    }

    public int getSeekPosition() {
        // -1 means the progress row is disabled and there is no seek position to report.
        int position = -1;
        if (mPositionEnabled) {
            position = mSeekBar.getProgress();
        }
        return position;
    }

    private String getTimeString(int milliseconds) {
        final int seconds = milliseconds / 1000;
        final int minutes = seconds / 60;
        final int hours = minutes / 60;
        int remainingSeconds = seconds % 60;
        // With under an hour, 125000 ms gives 125 seconds, 2 minutes and 5 left over, formatted as
        // "2:05". From one hour up the two fields are hours and minutes: 3725000 ms gives 1 hour
        // and 2 remaining minutes, "1:02".
        String result = "%01d:%02d";
        if (hours > 0) {
            int remainingMinutes = minutes % 60;
            result = String.format(Locale.US, result, hours, remainingMinutes);
        } else {
            result = String.format(Locale.US, result, minutes, remainingSeconds);
        }
        return result;
    }

    public void setPositionEnabled(boolean enabled) {
        // Only acts on a real change. The three progress views are hidden together and
        // requestLayout is called because onMeasure adds the progress row only when it is enabled.
        if (mPositionEnabled != enabled) {
            mPositionEnabled = enabled;
            final int visibility = enabled ? View.VISIBLE : View.GONE;
            mTimeElapsed.setVisibility(visibility);
            mSeekBar.setVisibility(visibility);
            mTimeRemaining.setVisibility(visibility);
            requestLayout();
        }
    }

    public void setPlayModePlaying() {
        mPlayButton.setImageResource(R.drawable.pause);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    public void setPlayModePaused() {
        mPlayButton.setImageResource(R.drawable.play);
        useLoadingSpinner(false);
        refreshInteractions();
    }

    public void setPlayModeLoading() {
        // The play icon is left as it was. useLoadingSpinner hides it and shows the spinner in its
        // place.
        useLoadingSpinner(true);
        refreshInteractions();
    }

    /**
     * Exactly one of the spinner and the play button is visible afterwards. measureStreamControl
     * and refreshInteractions both read the play button's visibility to tell the two states apart.
     */
    public void useLoadingSpinner(boolean useSpinner) {
        if (useSpinner) {
            mProgressSpinner.setVisibility(VISIBLE);
            mPlayButton.setVisibility(GONE);
        } else {
            mProgressSpinner.setVisibility(GONE);
            mPlayButton.setVisibility(VISIBLE);
        }
        requestLayout();
    }

    private void refreshInteractions() {
        // While the spinner replaces the play button, both skip buttons are disabled whatever
        // mHasNext and mHasPrev say. The flags stay unchanged, so they take effect again once
        // playing or paused mode is set.
        if (mPlayButton.getVisibility() == GONE)
            setInteractable(false, mPrevButton, mNextButton);
        else {
            setInteractable(mHasNext, mNextButton);
            setInteractable(mHasPrev, mPrevButton);
        }
    }

    private void setInteractable(boolean interactable, View... views) {
        for (View view : views) {
            // Disabled views are dimmed to 30% opacity as well as made unclickable.
            view.setAlpha(interactable ? 1f : 0.3f);
            view.setEnabled(interactable);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A hidden panel takes no space, and getSlideAmount and setSlideAmount then treat its
        // height as zero.
        if (this.getVisibility() == GONE) {
            setMeasuredDimension(0, 0);
            return;
        }

        final int startX = getPaddingLeft();
        final int startY = getPaddingTop();
        int x = startX;
        int y = startY;
        // rowPad goes below the info row, but only when something is already above it, and below
        // the progress row when that row is shown. Nothing is added after the controls row.
        final int rowPad = (int) getResources().getDimension(R.dimen.audio_dashboard_row_margin);

        if (mActionBarSpacer.getVisibility() != GONE) {
            measureChild(mActionBarSpacer, widthMeasureSpec, heightMeasureSpec);
            y += mActionBarSpacer.getMeasuredHeight();
        }

        int streamInfoH = measureStreamInfoRow(x, y, widthMeasureSpec, heightMeasureSpec);
        y += streamInfoH;
        // If neither the spacer nor the info row took any height, no gap is added, so the next row
        // starts right at the top padding.
        if (y != startY) y += rowPad;

        if (mPositionEnabled) {
            int streamProgressH = measureStreamProgress(x, y, widthMeasureSpec, heightMeasureSpec);
            y += streamProgressH + rowPad;
        }


        int streamControlsH = measureStreamControl(x, y, widthMeasureSpec, heightMeasureSpec);
        y += streamControlsH;

        // The width comes straight from the parent's spec, and the height is the sum of the rows
        // plus bottom padding.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = y + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    private int measureStreamInfoRow(int x, int y, int widthMeasureSpec, int heightMeasureSpec) {
        int imageWidth = 0;
        int imageHeight = 0;

        int textHeight = 0;

        if (mImageView.getVisibility() != GONE) {
            measureChild(mImageView, widthMeasureSpec, heightMeasureSpec);
            // Margins are included so the image's full footprint decides both the row height and
            // where the text starts.
            imageHeight = LayoutParams.getFullHeight(mImageView);
            imageWidth = LayoutParams.getFullWidth(mImageView);
            LayoutParams.setXY(mImageView, x, y);
            x += imageWidth;
        }

        if (mAudioTitle.getVisibility() != GONE) {
            // Passing imageWidth as the width already used leaves the title only the space to the
            // right of the image.
            measureChildWithMargins(mAudioTitle, widthMeasureSpec,
                    imageWidth, heightMeasureSpec, 0);
            textHeight = LayoutParams.getFullHeight(mAudioTitle);
            LayoutParams.setXY(mAudioTitle, x, y);
            int decY = y + textHeight;
            if (mDecorationText.getVisibility() != GONE) {
                // The author line is measured and placed only when there is a title. It is given
                // the title's height as height already used and sits directly below it.
                measureChildWithMargins(mDecorationText, widthMeasureSpec,
                        imageWidth, heightMeasureSpec, textHeight);
                LayoutParams.setXY(mDecorationText, x, decY);
                textHeight += LayoutParams.getFullHeight(mDecorationText);
            }
        }

        // The row is as tall as the taller of the image and the stacked text.
        return Math.max(imageHeight, textHeight);
    }

    private int measureStreamProgress(int x, int y, int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mTimeElapsed, widthMeasureSpec, heightMeasureSpec);
        measureChild(mTimeRemaining, widthMeasureSpec, heightMeasureSpec);

        // Both time labels are centered in a slot as wide as the wider label, which keeps them the
        // same visual width as the digits change.
        int unitWidth = Math.max(mTimeElapsed.getMeasuredWidth(), mTimeRemaining.getMeasuredWidth());
        centerHorizontal(unitWidth, mTimeElapsed, mTimeRemaining);
        int timeWidth = LayoutParams.getFullWidth(mTimeElapsed)
                + LayoutParams.getFullWidth(mTimeRemaining);

        int height;
        // The seek bar gets the row width left after both labels' full widths.
        measureChildWithMargins(mSeekBar, widthMeasureSpec, timeWidth, heightMeasureSpec, 0);
        // Each view gets a vertical offset that centers it on the tallest of the three. That
        // height is the row height.
        height = centerVertical(mTimeElapsed, mSeekBar, mTimeRemaining);

        completeRow(x, y, mTimeElapsed, mSeekBar, mTimeRemaining);


        return height;
    }

    private int measureStreamControl(int x, int y, int widthMeasureSpec, int heightMeasureSpec) {
        // The middle slot holds whichever of the play button and the spinner is showing.
        View centerControl = mPlayButton.getVisibility() != GONE ? mPlayButton : mProgressSpinner;
        View[] controlList = {mPrevButton, centerControl, mNextButton};

        // Determine how much space we have to use for these three controls
        int effectiveWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Divide the available space by the controls we have to determine their spacing
        int unitWidth = effectiveWidth / controlList.length;
        // Measure each control individually, and then make sure each of them fits in a unit, otherwise re-measure
        for (View control : controlList) {
            measureChild(control, widthMeasureSpec, heightMeasureSpec);
            if (control.getMeasuredWidth() > unitWidth) {
                // A control wider than its slot is measured again to exactly the slot width,
                // keeping at most its current height.
                control.measure(MeasureSpec.makeMeasureSpec(unitWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(control.getMeasuredHeight(), MeasureSpec.AT_MOST));
            }
        }
        // Example: with 900 pixels of usable width each of the three slots is 300 wide. A 120
        // pixel button gets a horizontal offset of 90, and with heights 48 and 24 the shorter
        // control gets a vertical offset of 12.
        int height = centerVertical(controlList);
        centerHorizontal(unitWidth, controlList);

        for (View control : controlList) {
            // Slots are placed at fixed steps of unitWidth, so the controls stay evenly spread
            // whatever their own widths.
            LayoutParams.setXY(control, x, y);
            x += unitWidth;
        }

        return height;
    }

    private void completeRow(int x, int y, View... forLayout) {
        for (View view : forLayout) {
            LayoutParams.setXY(view, x, y);
            // Unlike the controls row, each view here is advanced past by its own full width,
            // including margins.
            x += LayoutParams.getFullWidth(view);
        }
    }

    private int centerVertical(View... views) {
        int maxHeight = 0;
        for (View view : views) {
            maxHeight = Math.max(maxHeight, view.getMeasuredHeight());
        }

        for (View view : views) {
            // Integer division drops an odd pixel, so the view ends up one pixel nearer the top.
            int pad = (maxHeight - view.getMeasuredHeight()) / 2;
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetY = pad;
        }

        return maxHeight;
    }

    private void centerHorizontal(int unitWidth, View... views) {
        for (View view : views) {
            // If a view is wider than the slot, the offset is negative and the view shifts left of
            // the slot's start.
            int pad = (unitWidth - view.getMeasuredWidth()) / 2;
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.centerOffsetX = pad;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions were already worked out in onMeasure, so this pass only applies them. The l,
        // t, r and b arguments are not needed because child bounds are relative to this group.
        if(this.getVisibility() == GONE) return;

        int count = getChildCount();
        View child;
        for (int i = 0; i < count; i++) {
            child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Stored position, then the child's own margin, then the centering offset from
                // centerVertical or centerHorizontal.
                int x = lp.x + lp.leftMargin + lp.centerOffsetX;
                int y = lp.y + lp.topMargin + lp.centerOffsetY;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams are accepted. The static helpers and onLayout cast every
        // child's params to it, so any other type would fail those casts.
        return p instanceof LayoutParams;
    }

    /**
     * Carries the position and centering offsets that onMeasure works out for each child, to be
     * read back in onLayout.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public int x = 0;
        public int y = 0;
        public int centerOffsetX = 0;
        public int centerOffsetY = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setXY(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public static void setXY(View view, int x, int y) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.setXY(x, y);
        }

        public static int getFullWidth(View view) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            // Full width and height include both margins, matching the space the view takes up in
            // its row.
            return layoutParams.leftMargin + layoutParams.rightMargin + view.getMeasuredWidth();
        }

        public static int getFullHeight(View view) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            return layoutParams.topMargin + layoutParams.bottomMargin + view.getMeasuredHeight();
        }
    }

    private static class PicassoCallback implements Callback {
        /**
         * A weak reference lets the image view be collected even while a load that will call back
         * later is still pending.
         */
        private final WeakReference<ImageView> viewRef;

        public PicassoCallback(ImageView imageView) {
            this.viewRef = new WeakReference<>(imageView);
        }

        @Override
        public void onSuccess() {
            ImageView view = viewRef.get();
            // Makes the image visible again once the load succeeds.
            if (view != null) view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Exception e) {
            Timber.e(e,"Failed to load audio dashboard image");
            ImageView view = viewRef.get();
            // A failed load hides the image, so the title and author take its space at the next
            // measure.
            if (view != null) view.setVisibility(View.GONE);
        }
    }
}
