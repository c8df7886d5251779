/*
 * Binds an alert row in a stream list: a title, an icon from a URL or a built-in type, an optional
 * background image, and a tint taken from a severity or from the stream's colour. The setters of
 * AppAlertView fill the row, a click is passed to the presenter, and the launch methods start
 * activities from the row's context. The stream tint from setTint and the active tint are stored
 * separately, so a severity colour can be dropped again. Every change of active tint or background
 * reruns the background tinting. Loaded background images are wrapped in a darkening
 * FilterDrawable before they are tinted.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AlertPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.alerts.AppAlertView;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.drawable.FilterDrawable;
import com.ixrotor.android.mln.views.picasso.WeakCallback;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AppAlertViewHolder
        extends PresentableViewHolder<AppAlertView, AlertPresenter>
        implements AppAlertView, StreamTintHook.Tintable, View.OnClickListener {
    /**
     * Inflates alert_layout with attachToRoot false, so the returned view is the alert row itself
     * and not the parent.
     */
    public static final ViewHolderFactory<AppAlertViewHolder> FACTORY = new ViewHolderFactory<AppAlertViewHolder>() {
        @NonNull
        @Override
        public AppAlertViewHolder createViewHolder(@NonNull ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.alert_layout, parent, false);
            return new AppAlertViewHolder(view);
        }

        @NonNull
        @Override
        public Class<AppAlertViewHolder> getViewHolderType() {
            return AppAlertViewHolder.class;
        }
    };

    /**
     * Alpha 163 out of 255, about 64% opacity, set on the tinted icon background.
     */
    private final int ALPHA_ICON_BACKGROUND = 163;
    /**
     * Black at alpha 102 out of 255 (40%). It is the DARKEN filter colour over loaded images, and
     * it is also laid over the tint to give the flat colour used when there is no image.
     */
    private final int COLOR_BACKGROUND_DARKEN = ColorUtils.setAlphaComponent(Color.BLACK, 102);

    @NonNull
    private final ImageView backgroundView;
    @NonNull
    private final ImageView iconView;
    @NonNull
    private final TextView titleView;
    @NonNull
    private final FilterDrawable darkenDrawable;

    /**
     * Colour currently applied to the background, the icon background and the foreground views; it
     * is either baseTint or a severity colour.
     */
    @ColorInt
    private int tintColor;
    /**
     * Last colour passed to setTint, which setSeverity(null) falls back to; it stays 0 (fully
     * transparent) until setTint is called.
     */
    @ColorInt
    private int baseTint;

    public AppAlertViewHolder(View itemView) {
        super(itemView);

        backgroundView = (ImageView) itemView.findViewById(R.id.alert_background);
        iconView = (ImageView) itemView.findViewById(R.id.alert_icon);
        titleView = (TextView) itemView.findViewById(R.id.alert_text);

        // Built once per holder and reused for every background; instance field initializers such
        // as COLOR_BACKGROUND_DARKEN and backgroundCallback have already run before this
        // constructor body.
        darkenDrawable = new FilterDrawable(new PorterDuffColorFilter(COLOR_BACKGROUND_DARKEN, PorterDuff.Mode.DARKEN));

        itemView.setOnClickListener(this);
    }

    @Override
    public void setSeverity(@Nullable AppAlertView.Severity severity) {
        int color;

        if (severity == null) {
            color = baseTint;
        }
        else {
            color = getTintForSeverity(severity);
        }
        setActiveTint(color);
    }

    @Override
    public void setIcon(@Nullable String url) {
        // With no URL, any pending load is cancelled before the view is cleared, so a late result
        // cannot fill it again.
        if (url != null) {
            Picasso.with().load(url).resizeDimen(R.dimen.alert_icon_size, R.dimen.alert_icon_size).centerInside().into(
                    iconView);
        }
        else {
            Picasso.with().cancelRequest(iconView);
            iconView.setImageDrawable(null);
        }
    }

    @Override
    public void setIcon(@Nullable AppAlertView.Icon iconType) {
        // Cancels a pending URL load before a resource icon is set; otherwise a network image that
        // arrives later could replace the built-in icon.
        Picasso.with().cancelRequest(iconView);
        if (iconType != null) {
            iconView.setImageResource(getIconForType(iconType));
        }
        else {
            iconView.setImageDrawable(null);
        }
    }

    @Override
    public void setBackground(@Nullable String backgroundUrl) {
        Picasso picasso = Picasso.with();
        picasso.cancelRequest(backgroundView);
        if (backgroundUrl == null) {
            backgroundView.setImageDrawable(null);
            darkenDrawable.setSourceDrawable(null);
        }
        else {
            Picasso.with()
                   .load(backgroundUrl)
                   .fit()
                   .centerCrop()
                   .into(backgroundView, new WeakCallback(backgroundCallback));
        }
        tintBackgroundImage();
    }

    @NonNull
    private final Callback backgroundCallback = new Callback() {
        @Override
        public void onSuccess() {
            Drawable backgroundDrawable = backgroundView.getDrawable();
            backgroundView.setImageDrawable(darkenDrawable);
            darkenDrawable.setSourceDrawable(backgroundDrawable);
            tintBackgroundImage();
        }

        @Override
        public void onError(Exception error) {
            tintBackgroundImage();
        }
    };

    @Override
    public void setAlertTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void launchClickAction(ClickAction clickAction) {
        Context context = itemView.getContext();
        Intent intent = MlnUriIntents.forScreen(context, clickAction.getScreenType(), clickAction.getContentUri());
        context.startActivity(intent);
    }

    @Override
    public void launchUri(MlnUri... uri) {
        Context context = itemView.getContext();
        ImmutableList.Builder<Intent> stackBuilder = ImmutableList.builder();
        for (MlnUri each : uri) {
            stackBuilder.add(MlnUriIntents.forUri(context, each));
        }
        List<Intent> intentStack = stackBuilder.build();
        if (intentStack.isEmpty()) {
            throw new IllegalStateException("Can't launch an empty uri");
        }
        else if (intentStack.size() == 1) {
            context.startActivity(intentStack.get(0));
        }
        else {
            MlnUriIntents.launchIntents(context, intentStack);
        }
    }

    @Override
    public void setTint(@ColorInt int tintColor) {
        baseTint = tintColor;
        setActiveTint(baseTint);
    }

    @Override
    public void onClick(View v) {
        AlertPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.launchAlert();
        }
    }

    /**
     * The only place the active tint changes; it re-tints the background, then the icon
     * background, then all foreground views of the row through AppThemeTinter.
     */
    private void setActiveTint(@ColorInt int tintColor) {
        this.tintColor = tintColor;
        tintBackgroundImage();
        tintIconBackground();
        new AppThemeTinter(tintColor, false).tintForeground(itemView);
    }

    private void tintIconBackground() {
        // The icon's background drawable comes from the layout; if there is none, nothing is
        // tinted. SRC_ATOP keeps its shape but paints it in the tint colour.
        Drawable iconBackground = iconView.getBackground();
        if (iconBackground != null) {
            iconBackground.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            iconBackground.setAlpha(ALPHA_ICON_BACKGROUND);
        }
    }

    private void tintBackgroundImage() {
        // A loaded image sits inside darkenDrawable, so it is unwrapped to tint the image itself
        // and not the wrapper.
        Drawable background = backgroundView.getDrawable();
        if (background != null && background instanceof FilterDrawable) {
            background = ((FilterDrawable) background).getSourceDrawable();
        }
        // No image: paint a flat colour made of 40% black over the tint. For example, tint
        // 0xFFFF0000 gives 0xFF990000, because 255 × 0.6 = 153.
        if (background == null) {
            int darkenedBackground = ColorUtils.compositeColors(COLOR_BACKGROUND_DARKEN, tintColor);
            backgroundView.setBackgroundColor(darkenedBackground);
        }
        else {
            // Image present: the tint at alpha 153 (60%) is laid over the image's pixels, and the
            // drawable is invalidated so the change is redrawn.
            background.setColorFilter(ColorUtils.setAlphaComponent(tintColor, 153), PorterDuff.Mode.SRC_OVER);
            background.invalidateSelf();
        }
    }

    @DrawableRes
    private int getIconForType(AppAlertView.Icon type) {
        switch (type) {
            case NEWS:
                return R.drawable.icon_alert_news;
            case WEATHER:
                return R.drawable.icon_alert_weather;
            case DEFAULT:
                return R.drawable.icon_alert_default;
            default:
                throw new IllegalArgumentException("Unknown icon type " + type);
        }
    }

    @ColorInt
    private int getTintForSeverity(AppAlertView.Severity severity) {
        int colorRes;
        switch (severity) {
            case LOW:
                colorRes = R.color.app_green;
                break;
            case MEDIUM:
                colorRes = R.color.app_yellow;
                break;
            case HIGH:
                colorRes = R.color.app_red;
                break;
            default:
                throw new IllegalArgumentException("Unknown severity " + severity);
        }
        return itemView.getResources().getColor(colorRes);
    }
}
