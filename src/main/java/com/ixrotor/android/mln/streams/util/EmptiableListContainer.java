/*
 * FrameLayout that layers an empty/error panel with an optional content view and switches between
 * them when told whether the content is empty. The panel is inflated once in the constructor.
 * setError fills in its text, icon and colours for one of three error kinds, in a light or dark
 * look. onEmpty, the EmptyRecyclerViewWatcher callback, hides one child and shows and raises the
 * other, while setContentView swaps the content child. Touch events and vertical-scroll queries go
 * to the content view when there is one.
 */
package com.ixrotor.android.mln.streams.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrotor.android.mln.streams.R;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

/**
 * This view renders an image, text, and subtext when someone requests it be empty.
 * It can also take a non-empty view and swap its visibility with that of the empty content.
 */
//TODO: ability to display a list row
public class EmptiableListContainer extends FrameLayout implements EmptyRecyclerViewWatcher.OnEmptyStatusListener {

    /**
     * Chooses which text and icon setError puts on the panel.
     */
    public enum ErrorType {
        INTERNET,
        LOADING,
        CONTENT
    }

    /**
     * Stays null until setContentView is given a view; onEmpty(false) needs it set.
     */
    private @Nullable View contentView;
    private ConstraintLayout errorLayout;
    private TextView textView;
    private TextView subtextView;
    private ImageView imageBackground;
    private ImageView image;
    private Boolean darkMode;
    /**
     * Captured from the inflated layout so that the light look can restore it after the dark look
     * has replaced it.
     */
    private @Nullable Drawable defaultErrorBackground;

    private boolean contentEmpty = true;

    public EmptiableListContainer(@NonNull Context context) {
        this(context, null);
    }

    public EmptiableListContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptiableListContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated without attaching and then added, so the panel is the first child and content
        // added later sits above it until bringToFront reorders them.
        View baseView = LayoutInflater.from(context).
                inflate(R.layout.categoryviewer_empty_list_layout, this, false);
        errorLayout = baseView.findViewById(R.id.error_layout);
        defaultErrorBackground = errorLayout.getBackground();
        textView = baseView.findViewById(R.id.text);
        subtextView = baseView.findViewById(R.id.subtext);
        imageBackground = baseView.findViewById(R.id.image_background);
        image = baseView.findViewById(R.id.image);
        addView(baseView);
    }

    /**
     * darkMode is unboxed by the if below, so it must be non-null. iconTint is passed on to the
     * tinter as given.
     */
    public void setError(ErrorType errorType, @Nullable Integer iconTint, Boolean darkMode) {
        Drawable imageDrawable = null;
        if(errorType == ErrorType.INTERNET) {
            textView.setText(R.string.error_internet_text);
            subtextView.setText(R.string.error_internet_subtext);
            imageDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_white_24dp);
        } else if(errorType == ErrorType.LOADING) {
            textView.setText(R.string.error_loading_text);
            subtextView.setText(R.string.error_loading_subtext);
            imageDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_sync_problem_white_24dp);
        } else if(errorType == ErrorType.CONTENT) {
            textView.setText(R.string.error_content_text);
            subtextView.setText(R.string.error_content_subtext);
            imageDrawable = ContextCompat.getDrawable(getContext(), R.drawable.news_paper);
        }

        // If errorType matches no branch or no drawable is found, the previous icon stays in
        // place.
        if(imageDrawable != null) {
            AppThemeTinter.colorizeDrawable(imageDrawable, iconTint);
            image.setImageDrawable(imageDrawable);
        }

        // The circle behind the icon is re-tinted with the same fixed colour on every call,
        // whatever the error kind.
        Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.circle_background);
        AppThemeTinter.colorizeDrawable(backgroundDrawable, Color.parseColor("#319C9C9C"));
        imageBackground.setImageDrawable(backgroundDrawable);

        // Dark look: black panel with light text. Light look: the layout's own background with
        // dark text.
        if(darkMode) {
            errorLayout.setBackground(new ColorDrawable(Color.BLACK));
            textView.setTextColor(Color.WHITE);
            subtextView.setTextColor(Color.parseColor("#ffeeeeee"));
        } else {
            errorLayout.setBackground(defaultErrorBackground);
            textView.setTextColor(Color.BLACK);
            subtextView.setTextColor(Color.parseColor("#ff111111"));
        }
    }

    @Override
    public void onEmpty(boolean isEmpty) {
        // The visible child is also raised, so it draws and receives touches above the hidden one.
        // Reporting non-empty without a content view throws IllegalStateException.
        if(isEmpty) {
            if(contentView != null) contentView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorLayout.bringToFront();
        } else {
            if(contentView == null) {
                throw new IllegalStateException("Unable to mark null content as non-empty");
            }

            contentView.bringToFront();
            contentView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }

        contentEmpty = true;
    }

    public void setContentView(View v) {
        // The old content is removed before the new one is added. Its visibility is not touched
        // here, so the next onEmpty call decides what shows.
        if(contentView != null)
            removeView(contentView);
        if(v != null)
            addView(v);

        contentView = v;
    }

    public void setMessage(CharSequence message) {
        // Replaces only the headline; the next setError overwrites it.
        textView.setText(message);
    }

    // Forward touches to the content view when there is one
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Returns whether the content view handled the event.
        if (contentView != null) {
            return contentView.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    // Delegates to the content view; without content there is nothing to scroll
    @Override
    public boolean canScrollVertically(int direction) {
        if (contentView != null) {
            return contentView.canScrollVertically(direction);
        }

        return false;
    }
}
