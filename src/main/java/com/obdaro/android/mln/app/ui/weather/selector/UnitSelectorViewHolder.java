/*
 * A list row with Celsius and Fahrenheit buttons. bind highlights the button for the current unit,
 * and a tap reports the chosen unit to a weakly held InteractionListener. The row does not
 * recolour itself on tap; the highlight only changes when bind runs again with the new unit.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.weather.service.WeatherService;

import java.lang.ref.WeakReference;

public class UnitSelectorViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private final TextView celsiusButton;
    private final TextView fahrenheit;
    private final WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener;
    @ColorInt
    private final int selectedColor;
    @ColorInt
    private final int unselectedColor;

    public UnitSelectorViewHolder(
            View itemView,
            WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        celsiusButton = (TextView) itemView.findViewById(R.id.button_celsius);
        fahrenheit = (TextView) itemView.findViewById(R.id.button_fahrenheit);
        celsiusButton.setOnClickListener(this);
        fahrenheit.setOnClickListener(this);
        Context context = itemView.getContext();

        // Resolved once in the constructor so bind does not look the colours up on every call.
        selectedColor = ContextCompat.getColor(context, R.color.weather_units_selected);
        unselectedColor = ContextCompat.getColor(context, R.color.weather_units_unselected);
    }

    public void bind(WeatherService.Units currentUnit) {
        // Every unit other than IMPERIAL, including null, highlights Celsius. For example,
        // bind(METRIC) gives Fahrenheit the unselected colour and Celsius the selected colour.
        boolean isFahrenheitSelected = WeatherService.Units.IMPERIAL.equals(currentUnit);
        TextView button = fahrenheit;
        button.setBackgroundColor(isFahrenheitSelected ? selectedColor : unselectedColor);
        button = celsiusButton;
        button.setBackgroundColor(!isFahrenheitSelected ? selectedColor : unselectedColor);
    }

    @Override
    public void onClick(View v) {
        WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
        if (listener != null) {
            WeatherService.Units units;
            // Only the two buttons register this listener, so any id other than the Fahrenheit
            // button means the Celsius button and maps to METRIC.
            if (v.getId() == R.id.button_fahrenheit) {
                units = WeatherService.Units.IMPERIAL;
            } else {
                units = WeatherService.Units.METRIC;
            }
            // Nothing is reported if the listener has been collected.
            listener.onUnitsClicked(units);
        }
    }
}
