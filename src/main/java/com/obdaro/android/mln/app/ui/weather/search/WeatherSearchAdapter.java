/*
 * Supplies channel suggestions to an autocomplete dropdown, each row showing a channel name. The
 * nested filter picks the rows: queries shorter than three characters show the default channels,
 * and longer ones are answered by a blocking name lookup. The new list is then published back into
 * the shared channels field, and the adapter is told to refresh. setDefaultChannels fills the list
 * only while nothing else is being shown.
 */
package com.obdaro.android.mln.app.ui.weather.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class WeatherSearchAdapter extends BaseAdapter implements Filterable {

    private final Filter channelLookupFilter;
    /**
     * The list in view; it is replaced as a whole by setDefaultChannels or publishResults and
     * never changed in place.
     */
    private List<WeatherContentChannel> channels = Collections.emptyList();
    private List<WeatherContentChannel> defaultChannels = Collections.emptyList();

    public WeatherSearchAdapter(ChannelNameLookup<WeatherContentChannel> nameLookup) {
        channelLookupFilter = new ChannelLookupFilter(nameLookup);
    }

    public void setDefaultChannels(List<WeatherContentChannel> defaultChannels) {
        this.defaultChannels = ImmutableList.copyOf(defaultChannels);
        // The defaults are only shown when the list is empty, so a search result already on screen
        // is kept. An empty search result does count as empty here and would be replaced.
        if (channels.isEmpty()) {
            channels = this.defaultChannels;
            notifyDataSetChanged();
        }

    }


    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the channel id's hashCode, so two distinct channels whose ids hash
        // alike get the same row id.
        return channels.get(position).getChannelId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; the cast below relies on the platform's one-line
        // dropdown layout having a TextView as its root.
        if (convertView == null) {
            convertView = LayoutInflater
                    .from(
                            parent.getContext()
                    ).inflate(
                            android.R.layout.simple_dropdown_item_1line,
                            parent,
                            false
                    );
        }
        ((TextView) convertView).setText(channels.get(position).getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return channelLookupFilter;
    }

    private class ChannelLookupFilter extends Filter {
        private final ChannelNameLookup<WeatherContentChannel> lookup;

        public ChannelLookupFilter(ChannelNameLookup<WeatherContentChannel> nameLookup) {
            this.lookup = nameLookup;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<WeatherContentChannel> channels;
            String search = constraint.toString();
            // For example, "Ne" has two characters and shows the defaults without any lookup,
            // while "New" triggers a name search.
            if (search.length() < 3) {
                channels = defaultChannels;
            } else {
                // Collects every emitted channel into one list and waits on the filter thread
                // until the lookup finishes. Any lookup error becomes an empty list, so the
                // dropdown clears rather than the failure reaching the filter.
                channels = lookup.lookupChannelByName(search)
                        .toList()
                        .onErrorReturn(
                                new Func1<Throwable, List<WeatherContentChannel>>() {
                                    @Override
                                    public List<WeatherContentChannel> call(Throwable throwable) {
                                        return Collections.emptyList();
                                    }
                                }
                        ).toBlocking()
                        .single();
            }
            FilterResults results = new FilterResults();
            results.values = channels;
            results.count = channels.size();
            return results;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            final CharSequence result;
            if (resultValue instanceof WeatherContentChannel) {
                result = ((WeatherContentChannel) resultValue).getName();
            } else {
                result = super.convertResultToString(resultValue);
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Results with no values become an empty list instead of leaving the old rows.
            if (results.values != null) {
                channels = ImmutableList.copyOf(
                        (List<WeatherContentChannel>) results.values
                );
            } else {
                channels = ImmutableList.of();
            }
            notifyDataSetChanged();
        }
    }
}
