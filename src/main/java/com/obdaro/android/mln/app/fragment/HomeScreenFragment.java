/*
 * Shows the home screen's stream in a vertical grid RecyclerView that starts at two columns, and
 * acts as the view side of HomeScreenPresenter. onCreateView builds the grid, its margin
 * decoration and two data observers. onStart builds one PreparingStreamDataAdapter (with its alert
 * bus) on first use and keeps it across stop/start cycles; it then wires the hook, observers, span
 * lookup and presenter, and onStop undoes each of these. The presenter comes from the host
 * activity and pushes data, column counts, style names and the active style back through the View
 * methods. In test builds the options menu lists those styles and sends the chosen one back to the
 * presenter by index.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyleType;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.rx.RxBus;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.streams.adapter.preparable.PreparingStreamDataAdapter;
import com.ixrotor.android.mln.streams.util.CellAdapterSpanLookup;
import com.ixrotor.android.mln.streams.util.MarginItemDecoration;

import java.util.Collections;
import java.util.List;

public class HomeScreenFragment extends Fragment implements HomeScreenPresenter.View {
	public static final String TAG = HomeScreenFragment.class.getSimpleName();
	private static final String SS_ACTIVE_STYLE = TAG + ".SS_ACTIVE_STYLE";
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private PreparingStreamDataAdapter adapter;
	private CellAdapterSpanLookup lookup;
	private RecyclerView.AdapterDataObserver decorationObserver;
	private RecyclerView.AdapterDataObserver scrollObserver;
	private HomeScreenPresenter presenter;
	private StreamTintHook tinter;
	/**
	 * Starts empty so the menu code can call isEmpty without a null check; setStyles replaces it
	 * with an immutable copy, and style menu item ids are indexes into it.
	 */
	private List<String> styleList = Collections.emptyList();
	/**
	 * Created in createAdapter, so it exists only after the first onStart; refreshAlerts publishes
	 * on it and both alert extensions subscribe to it.
	 */
	private RxBus<String> refreshAlertsBus;
	private String activeStyleName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_homescreen,
				container,
				false);
		recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
		// Two columns to begin with; the presenter can change this later through setColumns.
		layoutManager = new GridLayoutManager(
				inflater.getContext(),
				2,
				GridLayoutManager.VERTICAL,
				false);
		Resources resources = getResources();
		float streamInnerPadding = resources.getDimension(R.dimen.stream_inner_padding);
		float streamOuterPadding = resources.getDimension(R.dimen.stream_outer_padding);
		MarginItemDecoration decoration = new MarginItemDecoration(MarginItemDecoration.Spec
				.newSpec(streamOuterPadding)
				.withMid(streamInnerPadding),
				MarginItemDecoration.Spec.newSpec(streamOuterPadding)
						.withMid(streamInnerPadding));
		// Registered in onStart and removed in onStop, this observer lets the decoration refresh
		// its offsets when adapter data changes.
		decorationObserver = decoration.createOffsetInvalidator(recyclerView);
		scrollObserver = new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				super.onItemRangeInserted(positionStart, itemCount);
				// When items land exactly at the first visible position, the layout keeps the old
				// first item anchored and the new items end up above the viewport; scrolling to
				// positionStart brings them into view. For example, at the top (first visible 0),
				// inserting at 0 scrolls back to 0 so the new item shows.
				int firstVisible = layoutManager.findFirstVisibleItemPosition();
				if (firstVisible == positionStart) {
					recyclerView.scrollToPosition(positionStart);
				}
			}
		};
		recyclerView.addItemDecoration(decoration);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		// Fails fast with IllegalStateException when the host cannot supply a presenter, because
		// onStart casts the activity to HomeScreenHost.
		Preconditions.checkState(
				activity != null && activity instanceof HomeScreenHost,
				"Activity must implement HomePageHost");
		if (savedInstanceState != null) {
			// Restores the selected style so that the rebuilt menu can mark it as checked.
			activeStyleName = savedInstanceState.getString(SS_ACTIVE_STYLE, null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter and its alert services are built once per fragment instance and reused
		// across stop/start cycles; only the registrations below are repeated.
		if (adapter == null) {
			adapter = createAdapter();
		}
		// A recreated view brings a new RecyclerView with no adapter, so the existing adapter is
		// attached again.
		if (recyclerView.getAdapter() != adapter) {
			recyclerView.setAdapter(adapter);
		}
		if (tinter == null) {
			tinter = new StreamTintHook(MobileLocalNews.getAppThemeTinter().getColor());
		}

		presenter = ((HomeScreenHost) getActivity()).getPresenter();
		// The lookup is reused but rebound to the adapter on each start, because onStop clears it.
		if (lookup == null) {
			lookup = new CellAdapterSpanLookup(1, adapter);
		} else {
			lookup.setAdapter(adapter);
		}
		layoutManager.setSpanSizeLookup(lookup);
		// The hook and both observers added here are removed in onStop; keeping these calls paired
		// stops duplicate registrations piling up on the long-lived adapter.
		adapter.addHook(tinter);
		adapter.registerAdapterDataObserver(decorationObserver);
		adapter.registerAdapterDataObserver(scrollObserver);
		// Attached last, so any data, columns or styles the presenter pushes at once find the
		// adapter, lookup and observers ready.
		presenter.attach(this);
		setHasOptionsMenu(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (presenter != null) {
			presenter.detach();
		}
		if (lookup != null) {
			lookup.clear();
		}
		if (adapter != null) {
			if (decorationObserver != null) {
				adapter.unregisterAdapterDataObserver(decorationObserver);
			}
			if (scrollObserver != null) {
				adapter.unregisterAdapterDataObserver(scrollObserver);
			}
			adapter.clearHooks();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SS_ACTIVE_STYLE, activeStyleName);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// menu_hacks is always removed; the style group survives only in TEST_MODE builds that
		// have received a non-empty style list.
		inflater.inflate(R.menu.homepage_debug, menu);
		menu.removeItem(R.id.menu_hacks);
		if (BuildConfig.TEST_MODE && !styleList.isEmpty()) {
			SubMenu subMenu = menu.findItem(R.id.style_group).getSubMenu();
			// i is both the item id and its order, so each item's id equals its index in
			// styleList, which onOptionsItemSelected uses to look up the name.
			int i = 0;
			for (String styleName : styleList) {
				SelectorStyleType styleType = SelectorStyleType.parseStyle(styleName);
				boolean active = styleName.equals(activeStyleName);
				String name;
				int iconId;
				// Unrecognized style types fall through to the Featured Stories label and icon.
				switch (styleType) {
					case TILES:
						iconId = R.drawable.tiles_icn;
						name = "Tiles";
						break;
					case POWER_STRIP:
						iconId = R.drawable.power_strip_icn;
						name = "Power Strip";
						break;
					case THE_HIGHLIGHTER:
						iconId = R.drawable.the_highlighter_icn;
						name = "The Highlighter";
						break;
					default:
						iconId = R.drawable.featured_stories_icn;
						name = "Featured Stories";
				}
				MenuItem item = subMenu.add(R.id.style_group, i, i, name);
				// Only the active style gets a tinted icon and a check mark; the others show the
				// plain resource icon.
				if (active) {
					Drawable icon = getResources().getDrawable(iconId);
					MobileLocalNews.getAppThemeTinter().tintDrawable(icon);
					item.setIcon(icon);
					item.setChecked(true);
				} else {
					Drawable icon = getResources().getDrawable(iconId);
					icon.clearColorFilter();
					item.setIcon(iconId);
				}
				i++;
			}
		} else {
			menu.removeItem(R.id.style_group);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Choosing the default clears the style with null but leaves result false, so the
		// superclass still sees the event.
		if (item.getItemId() == R.id.layout_menu_use_default) {
			if (presenter != null) {
				presenter.setStyle(null);
			}
		} else if (item.getGroupId() == R.id.style_group) {
			// The item id is the style's index; for example, with styles [a, b] the second item
			// has id 1 and selects "b".
			String name = styleList.get(item.getItemId());
			if (presenter != null) {
				presenter.setStyle(name);
			}
			result = true;
		} else if (item.getItemId() == R.id.toggle_wx_visible) {
			if (presenter != null) {
				presenter.toggleWeatherVisibility();
			}
			result = true;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void setColumns(int columns) {
		// The span count and the lookup change together, so cell spans are computed against the
		// new column count.
		layoutManager.setSpanCount(columns);
		lookup.setColumns(columns);
	}

	@Override
	public void setData(List<StreamData> data) {
		adapter.setData(data);
	}

	@Override
	public void insertData(int position, StreamData streamData) {
		adapter.addData(position, streamData);
	}

	@Override
	public void removeData(int dataPosition) {
		adapter.removeData(dataPosition);
	}

	@Override
	public void refreshAlerts() {
		refreshAlertsBus.send("refresh");
	}

	@Override
	public void setStyles(List<String> styleNames) {
		// Copied so that later changes to the caller's list cannot shift the index-to-name mapping
		// the menu relies on.
		styleList = ImmutableList.copyOf(styleNames);
	}

	@Override
	public void setActiveStyle(String name) {
		// The name is stored even when detached; invalidating the menu makes onCreateOptionsMenu
		// rebuild it and check the new style.
		activeStyleName = name;
		FragmentActivity activity = getActivity();
		if (activity != null) {
			ActivityCompat.invalidateOptionsMenu(activity);
		}
	}

	private PreparingStreamDataAdapter createAdapter() {
		ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
		SettingRetriever settings = MobileLocalNews.getSettingRetriever();
		WeatherModule wm = MobileLocalNews.getWeatherModule();
		ContentAlertService.Builder contentAlertBuilder = new ContentAlertService.Builder(contentRetriever)
				.addManager(wm.getManager());
		ContentAlertService contentAlertService = contentAlertBuilder.build();
		// orNull yields null when no live tile URL setting exists.
		String liveTileUrl = settings.getSettingForKey("LIVE_TILE_URL").orNull();
		AppAlertService appAlertService = new AppAlertService(MobileLocalNews.getNetworkService(), liveTileUrl);
		refreshAlertsBus = RxBus.publishBus("Alert refresh bus");
		// Throws NullPointerException with this message if called before the fragment has an
		// activity; onStart runs while attached.
		Context activity = Preconditions
				.checkNotNull(
						getActivity(),
						"Unable to create adapter for home screen if not already attached to activity");
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);

		// Both alert extensions observe the same bus, so a single refreshAlerts call reaches both.
		List<StreamAdapter.Extension> extensions = new StreamExtensionBuilder()
				.categoryTile()
				.contentAlert(contentAlertService, refreshAlertsBus.asObservable(), prefs)
				.liveTileAlert(appAlertService, refreshAlertsBus.asObservable())
				.weatherTile(wm)
				.featured(contentRetriever)
				.boxAd()
				.createExtensions();
		return new PreparingStreamDataAdapter(extensions);
	}

	/**
	 * Implemented by the host activity; onActivityCreated enforces it, and onStart reads the
	 * presenter from it on every start.
	 */
	public interface HomeScreenHost {
		HomeScreenPresenter getPresenter();
	}
}
