/*
 * Renders one weather location row in the selector list and forwards its clicks, drags and swipes,
 * by channel id, to a weakly held InteractionListener. The constructor resolves views, strings and
 * drawables once for reuse across binds. bind turns the push, nearby and default flags into a
 * LocationState, which chooses the icon, both labels and whether the row may be dragged or swiped.
 * bind must run before isDragable or isSwipeable, because locationState is null until then.
 * setSelected swaps the row background between the two prebuilt drawables.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class ConditionsViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener,
        DragSwipeHolder {
    private final CharSequence nearbyLocationLabel;
    private final CharSequence defaultLocationLabel;
    private final CharSequence labelSeperator;
    private final Drawable wxAlertDrawable;
    private final Drawable nearbyDrawable;
    private final Drawable notificationDrawable;
    private final CharSequence notificationLabel;
    private final int debugWxLocationColor;
    private final String neverUpdatedLabel;
    private final String temperatureFormat;
    private final String errorString;
    private final TextView conditionName;
    private final ImageView conditionIcon;
    private final TextView locationLabel;
    private final TextView locationDetailLabel;
    private final ImageView locationDetailIcon;
    private final TextView temperature;
    private final ViewGroup baseView;
    private final ViewGroup swipeFrame;
    private final Drawable selectedBackground;
    private final Drawable unselectedBackground;
    private final WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener;
    /**
     * Null until the first bind; onClick ignores clicks while it is null.
     */
    private String currentChannelId = null;
    /**
     * Set by onSwiped and cleared by bind. While set, it blocks dragging, swiping and clicking.
     */
    private boolean wasSwiped = false;
    private boolean isSelected = false;
    /**
     * Null before the first bind.
     */
    private LocationState locationState;

    public ConditionsViewHolder(
            ViewGroup itemView,
            WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        swipeFrame = (ViewGroup) itemView.findViewById(R.id.swipe_frame);
        locationDetailIcon = (ImageView) itemView.findViewById(R.id.nearby_icon);
        locationDetailLabel = (TextView) itemView.findViewById(R.id.weather_time);
        locationLabel = (TextView) itemView.findViewById(R.id.location_name);
        conditionIcon = (ImageView) itemView.findViewById(R.id.condition_icon);
        conditionName = (TextView) itemView.findViewById(R.id.condition_name);
        temperature = (TextView) itemView.findViewById(R.id.temperature);
        baseView = itemView;
        //Cache this so we don't have to get it every single time
        final Resources resources = itemView.getResources();
        Resources.Theme theme = itemView.getContext().getTheme();
        // Padded with a space on each side so the joined label parts do not touch.
        labelSeperator = " " + resources.getString(R.string.wsf_condition_time_label_seperator) + " ";
        nearbyLocationLabel = resources.getString(R.string.wsf_nearby_location);
        defaultLocationLabel = resources.getString(R.string.wsf_default_location);
        neverUpdatedLabel = resources.getString(R.string.wsf_never);
        AppThemeTinter appTinter = MobileLocalNews.getAppThemeTinter();
        int appColor = appTinter.getColor();
        debugWxLocationColor = resources.getColor(R.color.wsf_chan_id_debug_enabled);
        SpannableString spannableString = new SpannableString(
                resources.getString(R.string.wsf_notification_enabled)
        );
        // The span covers the whole string, so all of the notification text takes the app colour.
        spannableString.setSpan(
                new ForegroundColorSpan(appColor),
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        notificationLabel = spannableString;
        temperatureFormat = resources.getString(R.string.temperature_format);
        errorString = resources.getString(R.string.wsf_error_on_update);


        nearbyDrawable = ResourcesCompat.getDrawable(
                resources, R.drawable.wsf_nearby_condition_icon, null
        );

        notificationDrawable = ResourcesCompat.getDrawable(
                resources, R.drawable.wsf_notification_enabled_icon, null
        );
        // Throws a NullPointerException if the drawable cannot be loaded, before the tint is
        // applied.
        Preconditions.checkNotNull(notificationDrawable);
        notificationDrawable.setColorFilter(appTinter.tintFilter());

        wxAlertDrawable = ResourcesCompat.getDrawable(
                resources, R.drawable.wx_alert_icon, null
        );

        unselectedBackground = ResourcesCompat.getDrawable(
                resources,
                R.drawable.wsf_cell_unselected_background,
                theme
        );
        selectedBackground = ResourcesCompat.getDrawable(
                resources,
                R.drawable.wsf_cell_selected_background,
                theme
        );

        assert selectedBackground != null;
        // Overlays the app colour on the selected background so the highlight follows the app
        // theme.
        selectedBackground.setColorFilter(
                appTinter.getColor(), PorterDuff.Mode.OVERLAY
        );

        // Starts unselected, matching the initial isSelected of false.
        swipeFrame.setBackground(unselectedBackground);
        baseView.setOnClickListener(this);
    }

    public void bind(
            WeatherSelectorPresenter.WeatherInfo weatherInfo,
            WeatherService.Units currentUnits,
            boolean isNearby,
            boolean isDefault,
            boolean isDebug
    ) {
        // Holders are recycled, so a previous swipe must be undone and the click listener removed
        // by onSwiped restored.
        wasSwiped = false;
        baseView.setOnClickListener(this);
        LocationState newState = getState(weatherInfo.isPushEnabled(), isNearby, isDefault);
        Optional<Drawable> drawablePossible = getIconDrawable(newState);
        CharSequence secondary = getUpperLabel(weatherInfo, isDebug, newState);
        CharSequence primary = getLowerLabel(weatherInfo.getLocationName(), newState);
        locationLabel.setText(primary);
        if (drawablePossible.isPresent()) {
            locationDetailIcon.setVisibility(View.VISIBLE);
            locationDetailIcon.setImageDrawable(drawablePossible.get());
        } else {
            locationDetailIcon.setVisibility(View.GONE);
        }
        locationDetailLabel.setText(secondary);

        // Left blank when there is no reading for the chosen units.
        Optional<Integer> temperatureMaybe = weatherInfo.getTemperature(currentUnits);
        if (temperatureMaybe.isPresent()) {
            temperature.setText(String.format(temperatureFormat, temperatureMaybe.get()));
        } else {
            temperature.setText("");
        }

        // Cancels any image load still pending for this recycled view, so an earlier item's icon
        // cannot land on this row.
        Picasso.with().cancelRequest(conditionIcon);
        // Precedence is error first, then alert, then the normal condition. The first two reuse
        // the alert drawable and only the normal case loads a remote icon.
        if (weatherInfo.isError()) {
            conditionName.setText(errorString);
            conditionIcon.setImageDrawable(wxAlertDrawable);
            conditionIcon.setVisibility(View.VISIBLE);
        } else if (weatherInfo.getAlert().isPresent()) {
            conditionName.setText(weatherInfo.getAlert().get());
            conditionIcon.setImageDrawable(wxAlertDrawable);
            conditionIcon.setVisibility(View.VISIBLE);
        } else {
            conditionName.setText(weatherInfo.getConditionName().or(""));
            Optional<String> urlOptional = weatherInfo.getIconUrl();
            if (urlOptional.isPresent()) {
                conditionIcon.setVisibility(View.VISIBLE);
                Picasso.with()
                       .load(Uri.parse(urlOptional.get()))
                       .into(conditionIcon);
            } else {
                conditionIcon.setVisibility(View.GONE);
            }
        }


        // Stored here so later clicks, drags and swipes report this row's channel.
        currentChannelId = weatherInfo.getChannelId();
        locationState = newState;
    }

    public void setSelected(boolean isSelected) {
        // Does nothing when the state is unchanged.
        if (isSelected != this.isSelected) {
            this.isSelected = isSelected;
            Drawable background;
            if (isSelected) {
                background = selectedBackground;
            } else {
                background = unselectedBackground;
            }
            // Setting a background can replace the view's padding with the drawable's own, so the
            // current padding is saved and restored afterwards.
            Rect padding = new Rect(
                    swipeFrame.getPaddingLeft(),
                    swipeFrame.getPaddingTop(),
                    swipeFrame.getPaddingRight(),
                    swipeFrame.getPaddingBottom()
            );
            swipeFrame.setBackground(background);
            swipeFrame.setPadding(
                    padding.left,
                    padding.top,
                    padding.right,
                    padding.bottom
            );
        }
    }

    @Override
    public boolean isDragable() {
        // Only NORMAL and PUSH_ENABLED rows move; nearby and default rows stay fixed, and a swiped
        // row cannot move.
        return !wasSwiped && (locationState.equals(LocationState.NORMAL) || locationState.equals(
                LocationState.PUSH_ENABLED
        ));
    }

    @Override
    public boolean isSwipeable() {
        return !wasSwiped && (locationState.equals(LocationState.NORMAL) || locationState.equals(
                LocationState.PUSH_ENABLED
        ));
    }


    @Override
    public boolean onDrag(DragSwipeHolder toHolder) {
        WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
        boolean isDragHandled = false;
        // Returns false when the listener is gone or the target is another kind of holder, so the
        // touch helper treats the move as not done.
        if (listener != null && toHolder instanceof ConditionsViewHolder) {
            listener.onChannelMove(this.currentChannelId, ((ConditionsViewHolder) toHolder).currentChannelId);
            isDragHandled = true;
        }
        return isDragHandled;
    }

    @Override
    public void onSwiped() {
        wasSwiped = true;
        // Removing the click listener keeps the swiped row from reaching the checkState in
        // onClick.
        baseView.setOnClickListener(null);
        WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
        if (listener != null) {
            listener.onChannelSwipe(currentChannelId);
        }
    }

    @Override
    public void onClick(View v) {
        // Throws IllegalStateException if a click still arrives after a swipe.
        Preconditions.checkState(!wasSwiped, "View should not be touchable after it is swiped");
        WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
        if (listener != null && currentChannelId != null) {
            listener.onChannelClicked(currentChannelId);
        }
    }

    /**
     * Push takes precedence over nearby, and isDefault only matters for nearby rows. For example,
     * (false, true, true) gives DEFAULT, while (false, false, true) gives NORMAL.
     */
    private LocationState getState(boolean isPushable, boolean isNearby, boolean isDefault) {
        LocationState state = LocationState.NORMAL;
        if (isPushable) {
            state = LocationState.PUSH_ENABLED;
        } else if (isNearby) {
            if (isDefault) {
                state = LocationState.DEFAULT;
            } else {
                state = LocationState.NEARBY;
            }
        }


        return state;
    }


    private CharSequence getUpperLabel(
            WeatherSelectorPresenter.WeatherInfo weatherInfo,
            boolean isDebug,
            LocationState state
    ) {
        Preconditions.checkNotNull(weatherInfo);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Tracks whether a prefix was written, so the separator is only added between parts.
        boolean appendedBefore = true;
        if (LocationState.NEARBY.equals(state)) {
            builder.append(weatherInfo.getLocationName());
        } else if (LocationState.DEFAULT.equals(state)) {
            builder.append(weatherInfo.getLocationName());
        } else if (LocationState.PUSH_ENABLED.equals(state)) {
            builder.append(notificationLabel);
        } else {
            appendedBefore = false;
        }


        // For example, a NEARBY row updated at a known time reads as the name, the separator, then
        // the time; a NORMAL row shows just the time. With no update time, the never label is
        // appended without a separator.
        Optional<String> updatedOptional = weatherInfo.getUpdateTime();
        if (updatedOptional.isPresent()) {
            if (appendedBefore) {
                builder.append(labelSeperator);
            }
            builder.append(updatedOptional.get());
        } else {
            builder.append(neverUpdatedLabel);
        }

        // The debug suffix shows the state name for nearby and default rows and the channel id
        // otherwise, coloured with the debug colour.
        if (isDebug) {
            String str;
            if (LocationState.NEARBY.equals(state) || LocationState.DEFAULT.equals(state)) {
                str = state.name();
            } else {
                str = weatherInfo.getChannelId();
            }
            SpannableString wxIdString = new SpannableString(str);
            wxIdString.setSpan(
                    new ForegroundColorSpan(debugWxLocationColor),
                    0,
                    wxIdString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            builder.append(labelSeperator);
            builder.append(wxIdString);
        }

        return builder;
    }

    private Optional<Drawable> getIconDrawable(LocationState state) {
        Optional<Drawable> result = Optional.absent();
        // NEARBY and DEFAULT share the nearby icon; NORMAL has none, so bind hides the icon view.
        if (LocationState.NEARBY.equals(state) || LocationState.DEFAULT.equals(state)) {
            result = Optional.of(nearbyDrawable);
        } else if (LocationState.PUSH_ENABLED.equals(state)) {
            result = Optional.of(notificationDrawable);
        }
        return result;
    }

    private CharSequence getLowerLabel(String locationName, LocationState state) {
        CharSequence result;
        // Nearby and default rows show a fixed label here, since their location name already
        // appears in the upper label.
        if (LocationState.NEARBY.equals(state)) {
            result = nearbyLocationLabel;
        } else if (LocationState.DEFAULT.equals(state)) {
            result = defaultLocationLabel;
        } else {
            result = locationName;
        }
        return result;
    }


    public enum LocationState {
        NORMAL, NEARBY, DEFAULT, PUSH_ENABLED
    }
}
