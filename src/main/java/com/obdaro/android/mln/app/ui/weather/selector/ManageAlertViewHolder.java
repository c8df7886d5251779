/*
 * A list row with a single manage button; a tap on it is forwarded to a weakly held
 * InteractionListener. If that listener has already been collected, the tap does nothing.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;

import java.lang.ref.WeakReference;

public class ManageAlertViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private final TextView manageButton;
    /**
     * Held weakly so the row does not keep the listener alive; the listener's owner must keep its
     * own reference.
     */
    private final WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener;

    public ManageAlertViewHolder(
            ViewGroup itemView,
            WeakReference<WeatherConditionsAdapter.InteractionListener> clickListener) {
        super(itemView);
        this.clickListener = clickListener;
        manageButton = (TextView) itemView.findViewById(R.id.button_manage);
        manageButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        WeatherConditionsAdapter.InteractionListener listener = clickListener.get();
        if (listener != null) {
            listener.onManageAlertsClicked();
        }
    }
}
