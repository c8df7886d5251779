/*
 * Builds the home screen's ordered list of StreamData items and keeps a weakly held view in step
 * with it. The constructor finds a weather or radar destination, filters the categories, picks a
 * SelectorStyle and builds the list: the style supplies the body, the two alert items take the
 * first two slots, and fixupFlexibleItems toggles flexible items so small cells pair up in two
 * columns. contentList is shared by every method: style and weather changes rebuild it and push a
 * full copy to the view, while alert insertion and removals edit it in place and send index-level
 * updates. While attached, each new push triggers refreshAlerts.
 */
package com.obdaro.android.mln.app.presenter;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ads.NativeStreamAd;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyle;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyleType;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeScreenPresenter implements PushNotificationInteractor.Receiver {

    public static final String TAG = HomeScreenPresenter.class.getSimpleName();
    /**
     * The alert ids are prefixed with TAG and are fixed for each of the two alert items.
     */
    private static final String LIVE_TILE_ALERT_ID = TAG + ".LIVE_TILE_ALERT_ID";
    private static final String CONTENT_ALERT_ID = TAG + ".CONTENT_ALERT_ID";
    /**
     * Sent to the view on attach; fixupFlexibleItems aims for an even count of small cells to fill
     * these two columns.
     */
    private static final int MAX_COLUMNS = 2;
    private final PushNotificationInteractor pushNotificationInteractor;
    private final Optional<NativeStreamAd> frontPageBoxNativeAd;
    private final List<StreamData> contentList;
    private final ContentAlertStreamData contentAlert;
    private final LiveTileStreamData liveTileAlert;
    /**
     * Given to every stream item so an item can take itself out of the list through removeData.
     */
    private final StreamData.Remover remover;
    @Nullable
    private final MlnUri currentWeatherUri;
    /**
     * Fallback style used whenever setStyle receives a null or empty name.
     */
    private final SelectorStyleType initialType;
    private WeakReference<View> viewRef = new WeakReference<View>(null);
    private ImmutableList<Category> categoryList = ImmutableList.of();
    private SelectorStyle style;
    private SelectorStyleType styleType;
    private boolean showWeather;
    private boolean useWideScreenLayout;

    public HomeScreenPresenter(List<Category> srcData, PushNotificationInteractor pushMessageNotificationInteractor, Optional<NativeStreamAd> frontPageBoxNativeAd, boolean initialShowWeather, @Nullable String initialStyle, boolean useWideScreenLayout) {
        showWeather = initialShowWeather;
        pushNotificationInteractor = pushMessageNotificationInteractor;
        this.useWideScreenLayout = useWideScreenLayout;
        this.frontPageBoxNativeAd = frontPageBoxNativeAd;
        remover = new StreamData.Remover() {
            @Override
            public void remove(StreamData streamData) {
                removeData(streamData);
            }
        };
        contentList = new ArrayList<>();
        // The weather URI and initialType must be set before setStyle, because setStyle falls back
        // to initialType and its rebuild reads both.
        currentWeatherUri = getCurrentWeatherUri(srcData);
        initialType = SelectorStyleType.parseStyle(initialStyle);
        setStyle(initialStyle);

        categoryList = parseCategories(srcData);
        contentAlert = new ContentAlertStreamData(remover, CONTENT_ALERT_ID, new MlnJumpUri(SubcategoryType.PUSH));
        liveTileAlert = new LiveTileStreamData(remover, LIVE_TILE_ALERT_ID);

        // Built again now that categoryList and the two alert items exist.
        buildStreamList();
    }

    public void toggleWeatherVisibility() {
        // Each toggle rebuilds the whole list and pushes a full copy to the view.
        showWeather = !showWeather;
        buildStreamList();
        updateViewList();
    }

    public void setStyle(@Nullable String styleName) {
        SelectorStyleType nextType;
        // A null or empty name falls back to initialType; otherwise the name is upper-cased with
        // Locale.US (for example "abc" becomes "ABC") and must match a constant name, or valueOf
        // throws IllegalArgumentException.
        if (Strings.isNullOrEmpty(styleName)) {
            nextType = initialType;
        } else {
            nextType = SelectorStyleType.valueOf(styleName.toUpperCase(Locale.US));
        }

        // Choosing the style already active does nothing, so no rebuild or push happens.
        if (!nextType.equals(styleType)) {
            setStyle(nextType, useWideScreenLayout);
            buildStreamList();
            updateViewList();
        }

    }

    public void refreshAlerts() {
        View view = viewRef.get();
        // Alert items removed earlier are put back and reported to the view by index before the
        // view is asked to refresh.
        insertAlerts(view);

        if (view != null) {
            view.refreshAlerts();
        }
    }

    public void removeData(StreamData streamData) {

        // Lookup uses equals and the first match is removed; an item not in the list throws
        // IllegalArgumentException, and the view is given the same index so both lists stay
        // aligned.
        int index = contentList.indexOf(streamData);
        Preconditions.checkArgument(index >= 0, "Unable to find StreamData in the current content list");
        contentList.remove(index);

        View view = viewRef.get();
        if (view != null) {
            view.removeData(index);
        }
    }

    public void detach() {
        viewRef = new WeakReference<View>(null);
        pushNotificationInteractor.endMonitoring();
    }

    public void attach(View view) {
        viewRef = new WeakReference<View>(view);

        ImmutableList.Builder<String> styleBuilder = ImmutableList.builder();
        // Style names are sent in enum declaration order.
        for (SelectorStyleType type : SelectorStyleType.values()) {
            styleBuilder.add(type.name());
        }
        view.setStyles(styleBuilder.build());
        view.setColumns(MAX_COLUMNS);
        // Passing null inserts missing alert items without per-item view updates, since setData
        // sends the whole list right after.
        insertAlerts(null);
        updateViewList();
        view.refreshAlerts();

        // Monitoring starts last, after the view holds the full list, so a push handled then
        // refreshes alerts on a view that is already filled.
        pushNotificationInteractor.monitorAlerts(this);
    }

    /**************************************************************************************************
     *
     * PushNotificationInteractor.Receiver implementation
     *
     **************************************************************************************************/

    @Override
    public void onNewPush(PushMessage pushMessage) {
        refreshAlerts();
    }

    /**************************************************************************************************
     *
     * Helpers
     *
     **************************************************************************************************/
    @Nullable
    private MlnUri getCurrentWeatherUri(List<Category> srcData) {
        // Flattens every subcategory of every category in source order.
        FluentIterable<Subcategory> subcats = FluentIterable.from(srcData).transformAndConcat(Categories.TO_SUBCATS);
        // Takes the first WEATHER subcategory anywhere; if there is none, the first RADAR one;
        // otherwise null.
        Subcategory weatherTarget = subcats
                .firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.WEATHER)))
                .or(subcats.firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.RADAR))))
                .orNull();

        // The URI is built from the parent category's id and the subcategory's id.
        return null != weatherTarget
                ? new MlnNavUri(weatherTarget.getParent().getId(), weatherTarget.getId())
                : null;
    }

    private void insertAlerts(@Nullable View view) {
        // The content alert goes back to index 0 if it was removed; the live tile goes to index 1,
        // just after it.
        if (contentList.indexOf(contentAlert) < 0) {
            contentList.add(0, contentAlert);
            if (view != null) {
                view.insertData(0, contentAlert);
            }
        }

        if (contentList.indexOf(liveTileAlert) < 0) {
            contentList.add(1, liveTileAlert);
            if (view != null) {
                view.insertData(1, liveTileAlert);
            }
        }
    }

    private ImmutableList<Category> parseCategories(List<Category> src) {
        // Keeps only categories accepted by the category type filter for 1.
        return FluentIterable.from(src)
                .filter(RxDataUtils.filterAsPredicate(Categories.getTypeFilter(1)))
                .toList();
    }

    private void setStyle(SelectorStyleType nextType, boolean useWideScreenLayout) {
        this.styleType = nextType;
        this.style = SelectorStyleType.createStyleForType(nextType, useWideScreenLayout);
    }

    private void buildStreamList() {
        List<StreamData> buildList = new ArrayList<>();
        // The style builds the body; the content alert is then put at index 0 and the live tile at
        // index 1, ahead of it.
        List<StreamData> streams = style.getStreamList(categoryList, frontPageBoxNativeAd, showWeather, currentWeatherUri, remover);
        buildList.addAll(streams);
        buildList.add(0, contentAlert);
        buildList.add(1, liveTileAlert);

        // Flexible items are toggled in place, before the result is copied into contentList.
        fixupFlexibleItems(buildList);

        // Cleared and refilled rather than replaced, because removeData and insertAlerts edit this
        // same list instance.
        contentList.clear();
        contentList.addAll(buildList);
    }

    /**
     * Counts wide and small cells, then walks backwards while the small count is odd, flipping
     * each flexible item met; returns the flipped indexes. For example, 6 items with 1 wide gives
     * 5 small; if the last item is flexible and narrow it becomes wide, small drops to 4 and the
     * walk stops, returning [5]. A flexible wide item flipped to narrow raises the count instead.
     */
    private List<Integer> fixupFlexibleItems(List<StreamData> rawList) {
        int wideCells = FluentIterable.from(rawList)
                .filter(RxDataUtils.filterAsPredicate(StreamDataUtils.WIDE_FILTER))
                .size();
        int smallCells = rawList.size() - wideCells;

        ImmutableList.Builder<Integer> listBuilder = ImmutableList.builder();
        int index = rawList.size() - 1;
        for (StreamData data : Lists.reverse(rawList)) {
            // Checked before each item so the walk stops the moment the count is even; if no
            // flexible item can flip, the whole list is walked and the count stays odd.
            if (smallCells % 2 == 0) {
                // can end on a stretched out cell because the columns align properly
                break;
            }

            if (data instanceof StreamData.Flexible) {
                StreamData.Flexible flexible = (StreamData.Flexible) data;
                if (flexible.isFlexible()) {
                    boolean wide = flexible.isWide();
                    flexible.setWide(!wide);

                    // Index in forward order, counted down alongside the reversed walk.
                    listBuilder.add(index);

                    if (wide) {
                        smallCells++;
                    } else {
                        smallCells--;
                    }
                }
            }
            index--;
        }

        return listBuilder.build();
    }

    private void updateViewList() {
        View view = viewRef.get();
        if (view != null) {
            // A copy is sent so later in-place edits to contentList do not change the view's list.
            view.setData(ImmutableList.copyOf(contentList));
            view.setActiveStyle(styleType.name());
        }
    }

    public interface View {


        void insertData(int index, StreamData streamData);

        void refreshAlerts();

        void removeData(int index);

        void setActiveStyle(String name);

        void setColumns(int maxColumns);

        void setData(List<StreamData> dataList);

        void setStyles(List<String> names);
    }
}
