/*
 * Shows a weather card with a location name, current conditions with an icon and temperature, a
 * forecast strip, and a small status indicator for loading and errors. The presenter drives it
 * through showLoading, hideLoading, animateLoading, setWeatherLocation, setWeatherData and
 * setHasCurrentWeather. Taps call back into the presenter's changeLocation or launchWeatherView.
 * The layout_wide_mode resource decides at construction whether the right-now label is hidden, the
 * forecast's top is aligned to the condition icon, and the high and low temperatures are styled
 * inline. The status indicator is a small state machine in SpinnerViewHolder whose animated
 * drawable is loaded lazily, off the main thread.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherStreamPresenter;
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.views.WeatherForecastView;
import com.obdaro.mlndata.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WeatherViewHolder
        extends PresentableViewHolder<WeatherStreamPresenter.WeatherView, WeatherStreamPresenter>
        implements WeatherStreamPresenter.WeatherView, StreamTintHook.Tintable,
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Inflates weather_widget without attaching it to the parent, so the parent adds the view
     * later.
     */
    public static final ViewHolderFactory<WeatherViewHolder> FACTORY = new ViewHolderFactory<WeatherViewHolder>() {
        @NonNull
        @Override
        public WeatherViewHolder createViewHolder(@NonNull ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View weatherItem = inflater.inflate(R.layout.weather_widget, parent, false);
            return new WeatherViewHolder(weatherItem);
        }

        @NonNull
        @Override
        public Class<WeatherViewHolder> getViewHolderType() {
            return WeatherViewHolder.class;
        }
    };

    private final TextView locationNameView;
    private final TextView changeLocationView;
    private final View rightNowView;
    private final View currentConditionsDivider;

    private final ImageView currentConditionIconView;
    private final TextView currentTempView;
    private final TextView currentConditionTextView;

    private final WeatherForecastView forecastsView;

    private final SpinnerViewHolder statusViewHolder;
    private AnimationDrawable loadingAnimation;
    private final boolean wideMode;
    /**
     * Both styles are non-null only in wide mode. setWideConditions runs only in wide mode, so the
     * null values are never passed to setSpan.
     */
    private final CharacterStyle highTempStyle;
    private final CharacterStyle lowTempStyle;

    public WeatherViewHolder(View itemView) {
        super(itemView);

        locationNameView = (TextView) itemView.findViewById(R.id.location_name);
        changeLocationView = (TextView) itemView.findViewById(R.id.change_location);
        rightNowView = itemView.findViewById(R.id.right_now);
        currentConditionsDivider = itemView.findViewById(R.id.current_divider);
        currentConditionIconView = (ImageView) itemView.findViewById(R.id.condition_icon);
        currentTempView = (TextView) itemView.findViewById(R.id.current_temp);
        currentConditionTextView = (TextView) itemView.findViewById(R.id.current_condition_text);
        forecastsView = (WeatherForecastView) itemView.findViewById(R.id.forecasts);
        statusViewHolder = new SpinnerViewHolder((ImageView) itemView.findViewById(R.id.spinner_image));

        Resources resources = itemView.getResources();
        // Read once per holder from resources, so the wide or narrow layout choice stays fixed for
        // the holder's lifetime.
        wideMode = resources.getBoolean(R.bool.layout_wide_mode);
        if (wideMode) {
            highTempStyle = new StyleSpan(Typeface.BOLD);
            lowTempStyle = new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.light_blue));
            rightNowView.setVisibility(View.GONE);
            ConstraintLayout weatherWidget = (ConstraintLayout) itemView.findViewById(R.id.weather_widget);
            // Copies the inflated widget's constraints, changes only the forecast's top anchor to
            // the condition icon's top, and writes the set back. All other constraints stay as
            // inflated.
            ConstraintSet set = new ConstraintSet();
            set.clone(weatherWidget);

            set.connect(forecastsView.getId(), ConstraintSet.TOP,
                    currentConditionIconView.getId(), ConstraintSet.TOP);
            set.applyTo(weatherWidget);
        } else {
            highTempStyle = null;
            lowTempStyle = null;
        }

        // A long press anywhere on the card changes the location. A plain tap on the whole card is
        // only enabled later, through setHasCurrentWeather.
        this.itemView.setOnLongClickListener(this);
        changeLocationView.setOnClickListener(this);
    }


    @Override
    public void showLoading(boolean error) {
        // When error is true, the status view shows the error icon instead of the spinner.
        statusViewHolder.setShowing(true, error);
    }

    @Override
    public void hideLoading() {

        statusViewHolder.setShowing(false, false);
    }

    @Override
    public void animateLoading(boolean loading) {
        statusViewHolder.setSpinning(loading);
    }

    @Override
    public void setWeatherLocation(@Nullable String weatherLocation) {
        locationNameView.setText(weatherLocation);
    }

    @Override
    public void setWeatherData(@Nullable WeatherWidgetData weatherWidgetData) {
        if (weatherWidgetData == null) {
            // Views become INVISIBLE rather than GONE, so the card keeps its size while there is
            // no data. The right-now label is GONE in wide mode because it is never shown there.
            rightNowView.setVisibility(wideMode ? View.GONE : View.INVISIBLE);
            currentConditionIconView.setVisibility(View.INVISIBLE);
            currentTempView.setVisibility(View.INVISIBLE);
            currentConditionTextView.setVisibility(View.INVISIBLE);
            currentConditionsDivider.setVisibility(View.INVISIBLE);
            forecastsView.setVisibility(View.INVISIBLE);
        } else {
            rightNowView.setVisibility(wideMode ? View.GONE : View.VISIBLE);
            currentConditionIconView.setVisibility(View.VISIBLE);
            currentTempView.setVisibility(View.VISIBLE);
            currentConditionTextView.setVisibility(View.VISIBLE);
            currentConditionsDivider.setVisibility(View.VISIBLE);
            forecastsView.setVisibility(View.VISIBLE);

            // Only reached with non-null data. The current conditions are bound first, then the
            // forecast list is handed to the forecast view.
            setCondition(weatherWidgetData.getConditions());
            forecastsView.setForecastData(weatherWidgetData.getForecasts());
        }

    }

    @Override
    public void setHasCurrentWeather(boolean hasCurrentWeather) {
        // Tapping the whole card opens current weather only when there is some. Otherwise the
        // listener is cleared, while changeLocationView keeps its own listener.
        if (hasCurrentWeather) {
            itemView.setOnClickListener(this);
        } else {
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public void launchWeatherChooser() {
        Context context = itemView.getContext();
        Intent intent = ChannelSelectionActivity.newIntent(context);
        context.startActivity(intent);
    }

    @Override
    public void launchCurrentWeather(MlnUri weatherUri) {
        Context context = itemView.getContext();
        // A weather-widget click event is recorded with the session before the weather screen is
        // started.
        MLNSession sessionManager = MLNSession.getExistingInstance(context);
        Event event = sessionManager.getEventFactory().createWeatherWidgetClickedEvent();
        sessionManager.recordEvent(event);

        Intent intent = MlnUriIntents.forUri(context, weatherUri);
        context.startActivity(intent);
    }

    @Override
    public void setTint(@ColorInt int color) {
        locationNameView.setTextColor(color);
        AppThemeTinter tinter = new AppThemeTinter(color, false);
        tinter.tintForeground(itemView);
        tinter.tintForeground(changeLocationView);
    }

    @Override
    public void onClick(View v) {
        WeatherStreamPresenter presenter = getPresenter();
        if (presenter != null) {
            // changeLocationView is the only other view using this listener, so any other view
            // reaching this point is the card itself.
            if (changeLocationView.equals(v)) {
                presenter.changeLocation();
            } else {
                presenter.launchWeatherView();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true even without a presenter consumes the long press, so no ordinary click
        // fires after it.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        WeatherStreamPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.changeLocation();
        }
        return true;
    }

    /**
     * Builds the wide-mode condition line and styles the two temperatures inside it. For example,
     * if the high format yields "H 25", indexOf finds where that text sits in the full_conditions
     * result and the bold span covers exactly those characters. full_conditions must contain both
     * formatted temperatures verbatim, and indexOf takes the first match.
     */
    private void setWideConditions(Resources resources, String condition, int high, int low) {
        String highTemp = resources.getString(R.string.temperature_format_high, high);
        String lowTemp = resources.getString(R.string.temperature_format_low, low);
        String temps = resources.getString(R.string.full_conditions, condition, highTemp, lowTemp);
        int highStart = temps.indexOf(highTemp);
        int lowStart = temps.indexOf(lowTemp);
        SpannableString spannable = new SpannableString(temps);
        spannable.setSpan(highTempStyle, highStart, highStart + highTemp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(lowTempStyle, lowStart, lowStart + lowTemp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentConditionTextView.setText(spannable);
    }

    private void setCondition(WeatherWidgetData.Conditions conditions) {

        Resources resources = itemView.getResources();

        // The styled inline line needs wide mode and both high and low values. Otherwise only the
        // plain condition text is shown.
        if (wideMode && conditions.high.isPresent() && conditions.low.isPresent()) {
            setWideConditions(resources, conditions.condition,
                    conditions.high.get(), conditions.low.get());
        } else {
            currentConditionTextView.setText(conditions.condition);

        }

        // The icon is fitted and centred inside the view without cropping, and has no placeholder.
        Picasso.with().load(conditions.iconUrl).fit().centerInside()
                .into(currentConditionIconView);

        currentTempView.setText(resources
                .getString(R.string.temperature_format, conditions.temperature));

    }

    /**
     * Tracks the status indicator as one of four states and applies each change to the ImageView.
     * The animated spinner drawable is created only the first time it is needed.
     */
    private static class SpinnerViewHolder {

        /**
         * The ImageView is held weakly. Once it is collected, syncState does nothing and the state
         * is left as it was.
         */
        private final WeakReference<ImageView> statusViewRef;
        @Nullable
        private AnimationDrawable spinnerDrawable;
        @DrawableRes
        private final int errorDrawable;

        @Nullable
        private Subscription downloadSubscription;

        private State state = State.IDLE;

        SpinnerViewHolder(ImageView statusView) {
            statusViewRef = new WeakReference<>(statusView);
            errorDrawable = R.drawable.widget_network_error_icn;
        }

        /**
         * Hiding maps to IDLE and an error maps to ERROR. Showing without an error keeps SPINNING
         * if it is already spinning, and otherwise becomes SHOWING. For example, calling it with
         * show true and error false while SPINNING changes nothing, so no sync happens.
         */
        void setShowing(boolean show, boolean error) {
            State updateState = State.IDLE;
            if (show) {
                if (error) {
                    updateState = State.ERROR;
                } else if (State.SPINNING.equals(state)) {
                    updateState = State.SPINNING;
                } else {
                    updateState = State.SHOWING;
                }
            }

            if (!state.equals(updateState)) {
                syncState(updateState);
            }

        }

        /**
         * Only toggles between SHOWING and SPINNING. From IDLE or ERROR it does nothing, so
         * showLoading has to come before animateLoading.
         */
        void setSpinning(boolean spin) {
            State updateState = null;
            if (State.SPINNING.equals(state) && !spin) {
                updateState = State.SHOWING;
            } else if (State.SHOWING.equals(state) && spin) {
                updateState = State.SPINNING;
            }

            if (updateState != null && !state.equals(updateState)) {
                syncState(updateState);
            }

        }

        private void syncState(State update) {
            ImageView statusView = statusViewRef.get();
            if (statusView != null) {
                // The new state is stored only while the view is still alive.
                state = update;
                if (State.IDLE.equals(state)) {
                    // even if we don't have our drawable, hide it
                    statusView.setVisibility(View.GONE);
                    statusView.setImageDrawable(null);
                    if (spinnerDrawable != null) {
                        spinnerDrawable.stop();
                    }
                } else if (State.ERROR.equals(state)) {
                    statusView.setImageResource(errorDrawable);
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    // On the first SHOWING or SPINNING sync there is no drawable yet, so nothing
                    // is shown until loadSpinner finishes and calls syncState again.
                    if (spinnerDrawable == null) {
                        loadSpinner(statusView.getContext());
                    } else {
                        statusView.setImageDrawable(spinnerDrawable);
                        statusView.setVisibility(View.VISIBLE);
                        if (State.SPINNING.equals(state)) {
                            spinnerDrawable.start();
                        } else {
                            spinnerDrawable.stop();
                        }
                    }
                }
            }
        }

        // loads the spinner off the main thread, then reapplies the current state once it is available
        private void loadSpinner(final Context context) {
            // Allows at most one load in flight. A new load starts only when there has never been
            // one or the previous subscription has ended.
            if (downloadSubscription == null || downloadSubscription.isUnsubscribed()) {
                // Waits 500 ms, creates the drawable on the io scheduler, then delivers the single
                // result on the main thread, where the view is touched.
                downloadSubscription = Observable.timer(500L, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.io())
                        .map(new Func1<Long, AnimationDrawable>() {
                            @Override
                            public AnimationDrawable call(Long tick) {
                                return (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.animated_weather_spinner);
                            }
                        })
                        .first()
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<AnimationDrawable>() {
                            @Override
                            public void onSuccess(AnimationDrawable value) {
                                spinnerDrawable = value;

                                // Reapplies whatever the state is now, since it may have changed
                                // during the load. If it became IDLE, the view is simply hidden.
                                syncState(state);
                            }

                            @Override
                            public void onError(Throwable error) {
                                // On failure the drawable stays null, so the next SHOWING or
                                // SPINNING sync tries to load it again.
                                Timber.w(error, "Failed to load spinner image");
                            }
                        });
            }

        }

        /**
         * IDLE hides the view, SHOWING shows the spinner stopped, SPINNING animates it, and ERROR
         * shows the error icon.
         */
        private enum State {
            IDLE,
            SHOWING,
            SPINNING,
            ERROR
        }

    }

}
