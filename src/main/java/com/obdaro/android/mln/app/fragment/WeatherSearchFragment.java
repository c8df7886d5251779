/*
 * Offers a collapsible search action in the options menu for picking a weather channel.
 * Suggestions come from a WeatherSearchAdapter backed by WeatherChannelDiscovery, seeded with
 * default channels found near the detected location. The calls have to run in order: onCreate
 * builds the adapter and starts the geo lookup, onCreateView inflates the search view, the overlay
 * and the icon, and onCreateOptionsMenu puts them on a menu item. The fragment's own view is a
 * click-out overlay that is visible only while the search is expanded. Choosing a channel
 * collapses the search and reports to the host activity, which must implement
 * OnChannelFoundListener and is held weakly.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchAdapter;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class WeatherSearchFragment extends Fragment implements WeatherSearchCompleteView.OnBackListener {
    public static final String TAG = WeatherSearchFragment.class.getSimpleName();
    public static final String ARG_EXPAND_ON_START = TAG + ".ARG_EXPAND_ON_START";
    private WeatherSearchCompleteView searchView;
    private MenuItem menuItem;
    private WeatherSearchAdapter adapter;
    private Subscription defaultChannelUpdate;
    private boolean expandOnStart;
    private View clickout;

    /**
     * Starts as an empty reference, so setChannelFound and setSearchClosed report nothing until
     * onActivityCreated fills it.
     */
    private WeakReference<OnChannelFoundListener> listener = new WeakReference<>(null);

    private Drawable iconDrawable = null;

    public static WeatherSearchFragment newInstance(boolean expandOnStart) {
        WeatherSearchFragment fragment = new WeatherSearchFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_EXPAND_ON_START, expandOnStart);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity objListener = getActivity();
        // Throws IllegalStateException when the host activity does not implement the listener.
        Preconditions.checkState(objListener instanceof OnChannelFoundListener,
                "Activities that use " + TAG + " must implement OnChannelFoundListener");

        listener = new WeakReference<>((OnChannelFoundListener) objListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeatherChannelDiscovery discovery = MobileLocalNews.getWeatherModule().getDiscovery();
        adapter = new WeatherSearchAdapter(discovery);

        Location location = MobileLocalNews.getDetectedLocation();
        // toList gathers every channel the geo lookup emits into one list, so the adapter gets its
        // defaults in a single call on the main thread once the lookup completes.
        defaultChannelUpdate = discovery.lookupChannelByGeo(location.getLatitude(), location.getLongitude())
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<WeatherContentChannel>>() {
                    @Override
                    public void call(List<WeatherContentChannel> weatherContentChannels) {
                        adapter.setDefaultChannels(weatherContentChannels);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Default channels stay unset when the lookup fails.
                    }
                });
        // With no arguments, the search starts collapsed.
        Bundle args = getArguments();
        if (args != null) {
            expandOnStart = args.getBoolean(ARG_EXPAND_ON_START, false);
        } else {
            expandOnStart = false;
        }

        // Without this, onCreateOptionsMenu would not be called and the search item would never
        // exist.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a late lookup result from reaching the adapter after destroy.
        if (defaultChannelUpdate != null) {
            defaultChannelUpdate.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
        // The themed inflater makes the search view, the overlay and the icon use the app theme.
        LayoutInflater themedInflater = appThemeTinter.inflater(inflater.getContext());
        searchView =
                (WeatherSearchCompleteView)
                        themedInflater.inflate(R.layout.weather_channel_search_layout, container, false);
        searchView.setAdapter(adapter);
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the parent's adapter at the clicked position, which is the
                // channel shown in the filtered drop-down.
                WeatherContentChannel channel = (WeatherContentChannel) parent.getAdapter().getItem(position);
                setChannelFound(channel);
            }
        });
        searchView.setOnBackListener(this);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the Done action, or a key-down whose actionId equals KEYCODE_UNKNOWN.
                // That value is 0, the same as EditorInfo.IME_NULL, which editors pass for an
                // Enter key press.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == KeyEvent.KEYCODE_UNKNOWN)) {
                    CharSequence text = v.getText();
                    // Non-empty text picks the first suggestion. For example, if a query shows
                    // three matches, position 0 is chosen. With no matches the search stays open.
                    // Empty text only closes the drop-down, and both cases consume the event.
                    if (text != null && text.length() != 0) {
                        if (searchView.getAdapter().getCount() > 0) {
                            WeatherContentChannel channel = (WeatherContentChannel) searchView.getAdapter().getItem(0);
                            setChannelFound(channel);
                        }
                    } else {
                        searchView.dismissDropDown();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // The overlay is the view this fragment returns; the search view lives only in the menu
        // item.
        clickout = themedInflater.inflate(R.layout.fragment_channel_search, container, false);
        clickout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping outside the search collapses it, which runs the collapse listener below.
                menuItem.collapseActionView();
            }
        });
        iconDrawable = ContextCompat.getDrawable(themedInflater.getContext(), R.drawable.wsf_menu_plus_icon);
        // The plus icon is tinted to match the app theme.
        iconDrawable.setColorFilter(appThemeTinter.invertibleColorFilter());
        return clickout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // COLLAPSE_ACTION_VIEW makes the item expandable into searchView; SHOW_AS_ACTION_ALWAYS
        // keeps the icon in the bar.
        menuItem = menu.add("Search")
                .setIcon(iconDrawable)
                .setActionView(searchView)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Each expansion starts from empty text, opens the drop-down, focuses the field,
                // asks for the soft keyboard and shows the overlay.
                searchView.setText("");
                searchView.invalidate();
                searchView.showDropDown();
                searchView.requestFocus();
                InputMethodManager imm = getInputManager();
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                clickout.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing hides the drop-down, keyboard and overlay, then tells the host the
                // search is complete, whatever closed it.
                searchView.dismissDropDown();
                InputMethodManager imm = getInputManager();
                if (imm != null) {
                    imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);
                }
                clickout.setVisibility(View.GONE);
                setSearchClosed();
                return true;
            }

            // Returns null when the fragment is detached; both callers then skip the keyboard
            // step.
            @Nullable
            private InputMethodManager getInputManager() {
                InputMethodManager objManager = null;
                Context context = getActivity();
                if (context != null) {
                    objManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                return objManager;
            }
        });

        // Expands as soon as the menu is built when ARG_EXPAND_ON_START was true.
        if (expandOnStart) {
            menuItem.expandActionView();
        }

    }


    private void setChannelFound(WeatherContentChannel channelFound) {
        // Collapsing runs the collapse listener, so onChannelSearchComplete is reported as well as
        // onChannelFound.
        menuItem.collapseActionView();
        OnChannelFoundListener objListener = listener.get();
        if (objListener != null) {
            objListener.onChannelFound(channelFound);
        }
    }

    private void setSearchClosed() {
        OnChannelFoundListener objListener = listener.get();
        if (objListener != null) {
            objListener.onChannelSearchComplete();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Back is consumed only when it closes an open search; otherwise returning false leaves it
        // to the caller.
        if (menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
            handled = true;
        }
        return handled;
    }

    /**
     * Callbacks for the host activity: a chosen channel, and the end of every search session.
     */
    public interface OnChannelFoundListener {
        void onChannelFound(WeatherContentChannel channel);

        void onChannelSearchComplete();
    }
}
