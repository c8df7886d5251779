/*
 * Shows the weather conditions of the user's channels in a RecyclerView, with swipe-to-refresh and
 * drag and swipe gestures on the rows. The WeatherSelectorPresenter is not built here but taken
 * from the host activity, which must implement ChannelListContainer. Row actions reported by
 * WeatherConditionsAdapter are forwarded to the presenter by channel id. The presenter pushes list
 * changes back through the WeatherSelectorView methods, which forward them to the adapter by
 * position. The fragment is attached to the presenter only between onStart and onStop.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.WeatherSelectorPresenter;
import com.obdaro.android.mln.app.ui.weather.selector.DividerDecoration;
import com.obdaro.android.mln.app.ui.weather.selector.DragSwipeHelper;
import com.obdaro.android.mln.app.ui.weather.selector.WeatherConditionsAdapter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Preconditions;

import java.util.List;

public class WeatherSelectorFragment extends Fragment implements WeatherSelectorPresenter.WeatherSelectorView, WeatherConditionsAdapter.InteractionListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = WeatherSelectorFragment.class.getSimpleName();
    private WeatherSelectorPresenter presenter;
    private RecyclerView recyclerView;
    private WeatherConditionsAdapter adapter;
    private DividerDecoration decoration;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Host contract: supplies the shared presenter and receives channel selection and alert
     * management requests.
     */
    public interface ChannelListContainer {
        void onChannelSelected(WeatherContentChannel channel);
        void onManageAlertsClicked();
        WeatherSelectorPresenter getPresenter();
    }

    @Override
    public void onChannelClicked(String channelId) {
        // Row actions only go to the presenter, which updates the list through the view methods
        // below.
        presenter.setSelectedChannel(channelId);
    }

    @Override
    public void onUnitsClicked(WeatherService.Units newUnits) {
        presenter.setUnits(newUnits);
    }

    @Override
    public void onManageAlertsClicked() {
        Activity objActivity = getActivity();
        // instanceof is already false for null; the request is dropped when detached or when the
        // host lacks the interface.
        if (objActivity != null && objActivity instanceof ChannelListContainer) {
            ((ChannelListContainer) objActivity).onManageAlertsClicked();
        }
    }

    @Override
    public void onChannelSwipe(String channelId) {
        presenter.removeChannel(channelId);
    }

    @Override
    public void onChannelMove(String fromChannelId, String toChannelId) {
        presenter.moveChannel(fromChannelId, toChannelId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Both checks throw, so the host must have its presenter ready before this fragment's
        // activity is created.
        Preconditions.checkState(activity instanceof ChannelListContainer, "Users of "+TAG+" must implement ChannelListContainer");
        presenter = ((ChannelListContainer) activity).getPresenter();
        Preconditions.checkNotNull(presenter , "Presenter must be non-null before this fragment can be attached");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // Rounds the divider height up to whole pixels, for example 1.5 to 2.
        int decorationHeight = (int) Math.ceil(res.getDimension(R.dimen.weather_divider_height));
        Drawable divider = ResourcesCompat.getDrawable(res, R.drawable.wsf_list_divider, null);
        MLNSession session = MLNSession.getExistingInstance(getActivity());

        decoration = new DividerDecoration(decorationHeight, divider);

        // The session's debug flag is handed to the adapter.
        adapter = new WeatherConditionsAdapter(this, session.inDebugMode());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_weather_selection, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Refresh spinner colours follow the app theme colour.
        swipeRefreshLayout.setColorSchemeColors(MobileLocalNews.getAppThemeTinter().getColor());

        recyclerView = (RecyclerView) v.findViewById(R.id.conditions_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        // DragSwipeHelper drives drag-to-move and swipe gestures on the list rows.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new DragSwipeHelper());
        itemTouchHelper.attachToRecyclerView(recyclerView);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching after onCreateView means presenter callbacks always find adapter, recyclerView
        // and swipeRefreshLayout ready.
        presenter.attachView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // detatchView is spelled as declared on the presenter.
        presenter.detatchView();
    }

    @Override
    public void onRefresh() {
        // The pull gesture starts the spinner; it stops when the presenter calls
        // setConditionsUpdating(false).
        presenter.refreshConditions();
    }

    // ---------------------- WeatherSelectorView interface --------------------------

    @Override
    public void onChannelSelected(WeatherContentChannel channel) {
        Activity activity = getActivity();
        // Selections are dropped when detached or when the host lacks the interface.
        if (activity != null && activity instanceof ChannelListContainer) {
            ((ChannelListContainer) activity).onChannelSelected(channel);
        }
    }

    @Override
    public void setWeatherList(List<WeatherSelectorPresenter.WeatherInfo> weatherInfoList) {
        adapter.setWeatherInfoList(weatherInfoList);
    }

    @Override
    public void setNearby(int position, boolean existing) {
        // Passes the position and existing flag to the adapter unchanged.
        adapter.setNearby(position, existing);

    }

    @Override
    public void setSelected(int position) {
        adapter.setSelected(position);
    }

    @Override
    public void setUnits(WeatherService.Units units) {
        adapter.setUnits(units);
    }

    @Override
    public void setAlertsEnabled(boolean enabled) {
        adapter.setAlertsEnabled(enabled);
    }

    @Override
    public void scrollToPosition(int position) {
        // Scrolls smoothly rather than jumping to the row.
        recyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void appendWeatherInfo(WeatherSelectorPresenter.WeatherInfo weatherInfo) {
        adapter.addWeatherInfo(weatherInfo);
    }

    @Override
    public void moveWeatherInfo(int fromPosition, int toPosition, int selectedPosition) {
        // The selected position is passed along with the move so the adapter can keep the
        // selection on the right row.
        adapter.moveWeatherInfo(fromPosition, toPosition, selectedPosition);
    }

    @Override
    public void removeWeatherInfo(int removedPosition) {
        adapter.removeWeatherInfo(removedPosition);
    }

    @Override
    public void updateWeatherInfo(int position, WeatherSelectorPresenter.WeatherInfo weatherInfo) {
        adapter.updateWeatherAt(position, weatherInfo);
    }

    @Override
    public void setConditionsUpdating(boolean updating) {
        swipeRefreshLayout.setRefreshing(updating);
    }
}
