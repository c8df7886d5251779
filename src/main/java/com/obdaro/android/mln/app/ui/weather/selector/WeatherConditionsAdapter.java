/*
 * Backs a RecyclerView list of weather conditions followed by button rows: conditions fill
 * positions 0..n-1, a unit selector row sits at position n, and a manage-alerts row sits at n+1
 * only while alerts are enabled. Each list change replaces the immutable list, recomputes the
 * button positions through updateButtonPositions, and then sends the matching notify call, so
 * getItemViewType, getItemCount and getItemId agree with the list. Nearby and selected rows are
 * tracked as indices, with -1 meaning none. Clicks reach the listener through a weak reference
 * that every view holder shares.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter.WeatherInfo;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeatherConditionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values of the two button types are also returned as their stable item ids by getItemId.
     */
    private static final int TYPE_CONDITION = 0;
    private static final int TYPE_UNIT_SELECTOR = 1;
    private static final int TYPE_MANAGE_ALERTS = 2;

    /**
     * Held weakly so the adapter does not keep the listener reachable; each holder gets this same
     * reference and may find it cleared.
     */
    private final WeakReference<InteractionListener> clickListener;
    private boolean nearbyIsDefault = false;
    /**
     * -1 means no nearby row, and setNearby then skips notifying an old position.
     */
    private int nearbyPosition = -1;
    private int selectedPosition = -1;
    /**
     * Starts at 0 to match the empty initial list, where the unit selector is the only row;
     * afterwards updateButtonPositions sets it to the list size.
     */
    private int unitSelectorPosition = 0;
    private boolean alertsEnabled = false;
    /**
     * -1 while alerts are disabled, a value that no adapter position matches in getItemViewType.
     */
    private int managerAlertPosition = -1;
    boolean debugEnabled = false;

    private WeatherService.Units units = WeatherService.Units.IMPERIAL;
    private List<WeatherInfo> weatherInfos = Collections.emptyList();

    public WeatherConditionsAdapter(InteractionListener clickListener, boolean debugEnabled) {
        this.clickListener = new WeakReference<>(clickListener);
        setHasStableIds(true);
        this.debugEnabled = debugEnabled;
    }

    public void setWeatherInfoList(List<WeatherInfo> weatherInfos) {
        // Copied, so later changes to the caller's list cannot alter the rows behind the adapter's
        // back.
        this.weatherInfos = ImmutableList.copyOf(weatherInfos);

        // redo the button positions here plz...
        updateButtonPositions();
        notifyDataSetChanged();
    }

    public void setNearby(int nearbyPosition, boolean nearbyIsDefault) {
        int oldNearby = this.nearbyPosition;
        this.nearbyPosition = nearbyPosition;
        this.nearbyIsDefault = nearbyIsDefault;
        // The old row is rebound so it loses its nearby styling; an old value of -1 has no row to
        // rebind.
        if (oldNearby != -1) notifyItemChanged(oldNearby);
        notifyItemChanged(nearbyPosition);
    }

    public void setSelected(int selectedPosition) {
        // Reselecting the current position does nothing, so no rows are rebound.
        if (selectedPosition != this.selectedPosition) {
            int oldSelection = this.selectedPosition;
            this.selectedPosition = selectedPosition;
            if (oldSelection != -1) notifyItemChanged(oldSelection);
            notifyItemChanged(selectedPosition);
        }
    }

    public void setUnits(WeatherService.Units units) {
        this.units = units;
        notifyDataSetChanged();
    }

    public void setAlertsEnabled(boolean alertsEnabled) {
        if (this.alertsEnabled != alertsEnabled) {
            this.alertsEnabled = alertsEnabled;
            // The positions are updated before notifying, so getItemCount already includes or
            // excludes the alerts row when the RecyclerView asks.
            updateButtonPositions();
            if (alertsEnabled) {
                notifyItemInserted(managerAlertPosition);
            } else {
                // managerAlertPosition is already -1 here, so the removed slot is rebuilt as the
                // position right after the unit selector.
                notifyItemRemoved(unitSelectorPosition + 1);
            }
        }
    }

    public void addWeatherInfo(WeatherInfo info) {
        weatherInfos = new ImmutableList.Builder<WeatherInfo>()
                .addAll(weatherInfos)
                .add(info)
                .build();
        // With 2 infos, the new one lands at position 2 and the unit selector moves from 2 to 3;
        // updating first keeps getItemViewType correct for the inserted index.
        updateButtonPositions();
        notifyItemInserted(weatherInfos.size() - 1);
    }

    public void moveWeatherInfo(int fromPos, int toPos, int newSelectedPosition) {
        // The list size is unchanged, so the button positions stay as they are; the selection is
        // set directly and the move notification is the only notify call sent.
        selectedPosition = newSelectedPosition;
        List<WeatherInfo> cpyOfOriginal = new ArrayList<>(weatherInfos);
        WeatherInfo mobile = cpyOfOriginal.remove(fromPos);
        cpyOfOriginal.add(toPos, mobile);
        weatherInfos = ImmutableList.copyOf(cpyOfOriginal);
        notifyItemMoved(fromPos, toPos);
    }

    public void removeWeatherInfo(int position) {
        List<WeatherInfo> cpyOfOriginal = new ArrayList<>(weatherInfos);
        cpyOfOriginal.remove(position);
        weatherInfos = ImmutableList.copyOf(cpyOfOriginal);
        updateButtonPositions();
        notifyItemRemoved(position);
    }

    public void updateWeatherAt(int position, WeatherInfo update) {
        List<WeatherInfo> cpyOfOriginal = new ArrayList<>(weatherInfos);
        WeatherInfo oldInfo = cpyOfOriginal.set(position, update);
        // Throws IllegalStateException if the replacement changes the channel id, because
        // getItemId derives stable ids from it.
        Preconditions.checkState(
                oldInfo.getChannelId().equals(update.getChannelId()),
                "WeatherUpdate should NOT alter the channel id"
        );
        weatherInfos = ImmutableList.copyOf(cpyOfOriginal);
        notifyItemChanged(position);
    }

    @Override
    public long getItemId(int position) {
        // The unit selector row gets id 1, the manage-alerts row id 2, the nearby row id 0, and
        // any other row the hash of its channel id.
        final int type = getItemViewType(position);
        // button cells use their view type as a unique id
        if (type != TYPE_CONDITION) return type;
        // fixed id for nearby location
        if (position == nearbyPosition) return 0;
        // otherwise based on the channel id
        return weatherInfos.get(position).getChannelId().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final RecyclerView.ViewHolder holder;
        if (viewType == TYPE_CONDITION) {
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.wsf_condition_cell, parent, false);
            holder = new ConditionsViewHolder(itemView, clickListener);
        } else if (viewType == TYPE_UNIT_SELECTOR) {
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.wsf_unit_selection_cell, parent, false);
            holder = new UnitSelectorViewHolder(itemView, clickListener);
        } else if (viewType == TYPE_MANAGE_ALERTS) {
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.wsf_manage_alert_cell, parent, false);
            holder = new ManageAlertViewHolder(itemView, clickListener);
        } else {
            // Only the three declared view types are ever produced by getItemViewType.
            throw new IllegalStateException("Unable to create view holder for type " + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final boolean isNearby = position == nearbyPosition;
        // Set on every row, button rows included, so selection styling also follows a button
        // position.
        holder.itemView.setSelected(position == selectedPosition);
        int type = getItemViewType(position);
        if (type == TYPE_CONDITION) {
            ConditionsViewHolder conditionsHolder = (ConditionsViewHolder) holder;
            conditionsHolder.bind(weatherInfos.get(position), units, isNearby, nearbyIsDefault, debugEnabled);
            conditionsHolder.setSelected(position == selectedPosition);
        } else if (type == TYPE_UNIT_SELECTOR) {
            UnitSelectorViewHolder unitsHolder = (UnitSelectorViewHolder) holder;
            unitsHolder.bind(units);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The button positions are checked first; any other position is treated as a condition
        // row.
        if (position == unitSelectorPosition) return TYPE_UNIT_SELECTOR;
        if (position == managerAlertPosition) return TYPE_MANAGE_ALERTS;
        return TYPE_CONDITION;
    }

    @Override
    public int getItemCount() {
        // The +1 is the unit selector, which is always present, so an empty list still shows one
        // row.
        int count = weatherInfos.size() + 1;
        if (alertsEnabled) count++;
        return count;
    }

    private void updateButtonPositions() {
        // For example, 3 infos with alerts enabled put the selector at 3 and the alerts row at 4,
        // for a count of 5.
        unitSelectorPosition = weatherInfos.size();
        if (alertsEnabled) {
            managerAlertPosition = unitSelectorPosition + 1;
        } else {
            managerAlertPosition = -1;
        }
    }

    /**
     * The adapter hands this to the view holders it creates, so these callbacks are invoked from
     * the rows themselves.
     */
    public interface InteractionListener {
        void onChannelClicked(String channelId);

        void onUnitsClicked(WeatherService.Units to);

        void onChannelMove(String fromChannelId, String toChannelId);

        void onChannelSwipe(String channelId);

        void onManageAlertsClicked();
    }
}
