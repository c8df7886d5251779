/*
 * Hosts one rotating banner ad chosen by mediation: initialize builds banner adapters from a
 * blueprint through Mediator and wraps them in an AdapterMediationSelector, and start or a
 * visibility change schedules ReclaimRunnable on a one-thread scheduled executor. Each run calls
 * executeUpdate, which runs the selector on that same executor only while the view is visible. A
 * selected adapter is posted through mHandler to showAdapter, which swaps its view in and
 * schedules the next rotation after the adapter's display interval, while a failure or no
 * selection retries after 25 seconds. A hidden view records a pending refresh instead, and
 * mRefreshFuture holds the latest scheduled update, cancelling any earlier one.
 */
package com.obdaro.android.mediation.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdapterState;
import com.obdaro.android.mediation.mediators.Mediator;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.selector.AdapterMediationSelector;
import com.obdaro.android.mediation.selector.SelectionResult;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.maxmediava.id2924.R;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class MediatedBannerView extends FrameLayout {

    /**
     * Base banner size, multiplied by the display density in switchChild before use.
     */
    private static final int WIDTH_PIXELS = 320;
    private static final int HEIGHT_PIXELS = 50;

    private AppAdvisor appAdvisor = null;
    /**
     * Held weakly; if the advisor is collected, executeUpdate skips refreshing advice and the
     * selector keeps its previous advice and location.
     */
    private WeakReference<AdAdvisor> mAdvisor = null;
    private MediatedAdType mAdType = null;
    private Mediator mMediator = null;
    /**
     * A single thread both runs the scheduled ReclaimRunnable and executes the selector, so a
     * refresh scheduled while a selection is running waits until that selection returns.
     */
    private final ListeningScheduledExecutorService executorService
            = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(1));

    /**
     * When true, showAdapter and setDebugMode overlay mDebugId on top of the ad.
     */
    private boolean mDebugMode = false;
    private String mDebugId = null;
    private AdapterMediationSelector mSelector;
    private List<BannerClientAdapter> mAdapters;
    /**
     * One shared instance, so every scheduleUpdate reschedules the same task; it holds the view
     * only weakly.
     */
    private Runnable RECLAIM_RUNNABLE = new ReclaimRunnable(this);
    private TextView mDebugText;
    /**
     * Starts as a weak reference to null so get() safely returns null before any listener is set.
     */
    private WeakReference<OnBannerAdRotationListener> mAdRotationObserver
            = new WeakReference<OnBannerAdRotationListener>(null);
    /**
     * Created on the constructing thread, so posted ShowAdapterRunnables run there instead of on
     * the executor thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Tracks whether the view itself is visible; executeUpdate only runs the selector while this
     * is true.
     */
    private boolean hasWindow;
    private boolean hasPendingRefresh;
    /**
     * Latest scheduled refresh, kept so the next scheduleUpdate can cancel it.
     */
    private ScheduledFuture mRefreshFuture;

    public MediatedBannerView(Context context) {
        super(context);
        // In the layout editor only a placeholder is shown; real setup needs initialize.
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }

    public MediatedBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }

    public MediatedBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            setupEditMode(context);
        }
    }
    
    /**
     * Requires initialize to have run first, since mAdapters is null until then.
     */
    public void resume() {
        for (BannerClientAdapter adapter : mAdapters) {
            Timber.d("Resuming ad adapter %s from context %s", adapter, getContext());
            adapter.resume();
        }
    }
    
    public void pause() {
        for (BannerClientAdapter adapter : mAdapters) {
            Timber.d("Pausing ad adapter %s from context %s", adapter, getContext());
            adapter.pause();
        }
    }
    
    public void destroy() {
        for (BannerClientAdapter adapter : mAdapters) {
            Timber.d("Tearing down ad adapter %s from context %s", adapter, getContext());
            adapter.destroy();
        }
        // Replacing the list with an empty one makes later resume, pause and destroy calls do
        // nothing.
        mAdapters = ImmutableList.of();
        // Drops any queued ShowAdapterRunnable so no ad view is added after teardown.
        mHandler.removeCallbacksAndMessages(null);
        // Stops pending refreshes and interrupts a running selection.
        executorService.shutdownNow();
    }

    public void setDebugMode(boolean debug) {
        // Must be set before showDebugInfo, whose checkState fails unless debug mode is on.
        mDebugMode = debug;
        if (mDebugMode) { //Debug mode is enable attempt to attach/update debug text display
            showDebugInfo();
        } else { //Destroy debug text layer if it exists
            removeDebugInfo();
        }
    }

    /**
     * Gives the layout editor a grey box with a label in place of a real ad.
     */
    private void setupEditMode(Context context) {
        setBackgroundColor(0xff4e4e4e);
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setText("MediatedBannerView");
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                               ViewGroup.LayoutParams.WRAP_CONTENT,
                                               Gravity.CENTER);
        addView(tv,params);
    }

    /**
     * Sets up the mediator, the banner adapters and the selector for this view.
     */
    public void initialize(Blueprint blueprint, MediatedAdType mediatedAdType, AdAdvisor advisorAdapter, AppAdvisor appAdvisor) {
        mMediator = new Mediator(checkNotNull(blueprint));
        mAdvisor = new WeakReference<AdAdvisor>(checkNotNull(advisorAdapter));
        mAdType = checkNotNull(mediatedAdType);
        this.appAdvisor = checkNotNull(appAdvisor);
        Timber.i("initializing banner adapters for context %s", getContext());
        // The list from the mediator is immutable and ordered; adapters whose class could not be
        // loaded are simply absent.
        mAdapters = mMediator.getBannerAdapters(MediatedAdType.BANNER, advisorAdapter.getContentTag());
        mSelector = AdapterMediationSelector.newInstance(mAdapters, appAdvisor, advisorAdapter.getAdRequestParams(), advisorAdapter.getLocation());
        Context appContext = getContext();
        // Adapters are initialized only when the view's context is an Activity; otherwise
        // UNINITIALIZED adapters stay that way and the selector rejects them as not ready.
        if (appContext instanceof Activity) {
            for (BannerClientAdapter adapter : mAdapters) {
                if (AdapterState.UNINITIALIZED.equals(adapter.getState())) {
                    adapter.initialize((Activity) appContext);
                }
            }
        }
        // Both flags start true, so start runs a selection at once and the first change to VISIBLE
        // also fires a refresh.
        hasWindow = true;
        hasPendingRefresh = true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes of ancestors also reach here; only changes to this view update the
        // flags.
        if (changedView == this) {
            if (visibility == VISIBLE) {
                hasWindow = true;
                Timber.d("Has visibility");
                if( hasPendingRefresh ) {
                    Timber.d("Firing Pending");
                    // A refresh skipped while hidden runs immediately once the view becomes
                    // visible.
                    scheduleUpdate(0);
                } else {
                    Timber.d("Not firing Pending");
                }
            } else {
                Timber.d("Does not have visibility");
                hasWindow = false;
            }
        }
        requestLayout();
    }

    /**
     * Schedule the initialization of a new view to be mediated.
     * @throws NullPointerException if mAdvisor is null.
     */
    public void start() {
        // mAdvisor and mAdType are set only by initialize, so this fails fast when start is called
        // first.
        checkNotNull(mAdvisor, "Cannot start mediation view with null advisor");
        checkNotNull(mAdType, "Cannot start mediation view with null ad type");
        scheduleUpdate(0);
    }

    /**
     * The delay is in seconds; cancel(false) drops a refresh that has not started yet but lets one
     * already running finish.
     */
    private void scheduleUpdate(int delaySeconds) {
        if (mRefreshFuture != null) {
            mRefreshFuture.cancel(false);
        }
        mRefreshFuture = executorService.schedule(RECLAIM_RUNNABLE, delaySeconds, TimeUnit.SECONDS);
    }

    private void showAdapter(BannerClientAdapter adapter) {
        View adView = adapter.consumeAdView();
        // Removing the overlay first makes getChildCount count only ad views.
        removeDebugInfo(); //The debug info layer must be removed to correctly display the adapter
        int childCount = getChildCount();
        // With no ad yet shown, the background is set and the ad view added; with one, the old
        // view is replaced unless the adapter returned the same view; more than one is treated as
        // a broken invariant.
        if (childCount == 0) {
            setBackgroundResource(R.color.ad_background);
            switchChild(null, adView);
        } else if (childCount == 1) {
            View existingChild = getChildAt(0);
            if (existingChild == adView) {
                Timber.d("View already displayed, not switching");
            } else {
                switchChild(existingChild, adView);
            }
        } else {
            throw new RuntimeException("More then one child of mediated banner view!");
        }
        adapter.onImpression();
        // Next rotation follows the adapter's interval; for example, an interval of 30 schedules
        // executeUpdate about 30 seconds from now.
        int duration = adapter.getDisplayInterval();
        scheduleUpdate(duration);
        mDebugId = adapter.getDebugId();
        if (mDebugMode) {
            showDebugInfo();
        }
    }

    /**
     * The text view is kept for reuse by showDebugInfo, only detached from this view.
     */
    private void removeDebugInfo() {
        if (mDebugText != null) {
            if (mDebugText.getParent() == this) {
                removeView(mDebugText);
            }
        }
    }

    private void showDebugInfo() {
        checkState(mDebugMode, "Never show debug info when not in debug mode!");
        // mDebugId is filled by showAdapter, so nothing is shown before the first ad.
        if (mDebugId != null) {
            if (mDebugText == null) {
                //Setup the text layer
                Context context = getContext();
                mDebugText = new TextView(context);
                mDebugText.setBackgroundColor(0x88000000);
                mDebugText.setTextColor(0xffdcff91);
                mDebugText.setTextSize(16);
                mDebugText.setGravity(Gravity.CENTER);
            }
            SpannableString displayString = new SpannableString(mDebugId);
            // Bold span covers the whole id, from 0 to its length.
            displayString.setSpan(new StyleSpan(Typeface.BOLD), 0, displayString.length(), 0);
            mDebugText.setText(displayString);

            //Ensure that the text layer is attached to THIS view, add top layer
            if (mDebugText.getParent() != this) {
                LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                             ViewGroup.LayoutParams.WRAP_CONTENT);
                addView(mDebugText, layoutParams);
            }
        } else {
            Timber.d("Cannot show debug info yet because debug id is null! Will show once ad is requested!");
        }
    }

    /**
     * The outgoing view is hidden before removal; the incoming one is centered at the
     * density-scaled size, for example 480 by 75 pixels at density 1.5.
     */
    private void switchChild(View outgoingChild, View incomingChild) {
        checkNotNull(incomingChild);
        if (outgoingChild != null) {
            outgoingChild.setVisibility(View.GONE);
            removeView(outgoingChild);
        }
        incomingChild.setVisibility(View.VISIBLE);
        int height = (int) (HEIGHT_PIXELS * getResources().getDisplayMetrics().density);
        int width = (int) (WIDTH_PIXELS * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        addView(incomingChild, params);
    }

    /**
     * Runs the adapter selection if the view is visible, otherwise marks a refresh as pending.
     */
    public void executeUpdate() {
        // When hidden, only a pending flag is set; onVisibilityChanged fires the refresh later.
        if(hasWindow) {
            hasPendingRefresh = false;
            AdAdvisor advisor = mAdvisor.get();
            if (advisor != null) {
                mSelector.setAdvice(advisor.getAdRequestParams());
                mSelector.setLocation(advisor.getLocation());
            }
            // setAdapters copies only when the list differs, so repeat calls with the same list
            // cost nothing new.
            mSelector.setAdapters(mAdapters);
            ListenableFuture<SelectionResult> result = executorService.submit(mSelector);
            // These callbacks run off the UI thread, so view changes go through mHandler.
            Futures.addCallback(result, new FutureCallback<SelectionResult>() {
                @Override
                public void onFailure(Throwable t) {
                    Timber.d("Selector onFailure: " + t);
                    OnBannerAdRotationListener observer = mAdRotationObserver.get();
                    if (observer != null) {
                        observer.onAdRotationWithoutSelection();
                    }
                    // After a failed selection, another attempt runs in 25 seconds.
                    scheduleUpdate(25);
                }

                @Override
                public void onSuccess(SelectionResult result) {
                    result.wasAdapterSelected();
                    OnBannerAdRotationListener observer = mAdRotationObserver.get();
                    // With a selection, the next refresh is scheduled by showAdapter; without one,
                    // a retry is scheduled here in 25 seconds.
                    if (result.wasAdapterSelected()) {
                        Timber.d("Selector onSuccess with selected adapter!");
                        // The cast holds because the selector was given the banner adapters built
                        // by the mediator.
                        BannerClientAdapter adapter = (BannerClientAdapter) result.getSelectedAdapter();
                        mHandler.post(new ShowAdapterRunnable(MediatedBannerView.this, adapter));
                        if (observer != null) {
                            observer.onRotationWithSelection(adapter.getActiveNetworkName());
                        }
                    } else {
                        Timber.d("Selector onSuccess but without selected adapter!");
                        scheduleUpdate(25);
                        if (observer != null) {
                            observer.onAdRotationWithoutSelection();
                        }
                    }
                }
            });
        } else {
            hasPendingRefresh = true;
        }
    }

    public void setOnAdRotationListener(OnBannerAdRotationListener listener) {
        // Held weakly, so the caller must keep its own reference or callbacks stop once the
        // listener is collected.
        mAdRotationObserver = new WeakReference<OnBannerAdRotationListener>(listener);
    }

    /**
     * Carries a chosen adapter to the handler's thread; if the view or the adapter has been
     * collected by then, nothing is shown.
     */
    private static class ShowAdapterRunnable implements Runnable {
        WeakReference<MediatedBannerView> wFrame = null;
        WeakReference<BannerClientAdapter> wAdapter = null;

        public ShowAdapterRunnable(MediatedBannerView frame, BannerClientAdapter adapter) {
            wAdapter = new WeakReference<BannerClientAdapter>(adapter);
            wFrame = new WeakReference<MediatedBannerView>(frame);
        }

        @Override
        public void run() {
            BannerClientAdapter adapter = wAdapter.get();
            MediatedBannerView frame = wFrame.get();
            if (adapter != null && frame != null) {
                frame.showAdapter(adapter);
            }
        }
    }

    /**
     * Triggers executeUpdate from the executor thread without keeping the view alive.
     */
    private static class ReclaimRunnable implements Runnable {

        WeakReference<MediatedBannerView> wFrame = null;

        public ReclaimRunnable(MediatedBannerView frame) {
            wFrame = new WeakReference<MediatedBannerView>(frame);
        }

        @Override
        public void run() {
            MediatedBannerView frame = wFrame.get();
            if (frame != null) {
                frame.executeUpdate();
            }
        }
    }

    /**
     * Receives rotation outcomes from a background thread; onRotationWithSelection gets the
     * selected adapter's active network name.
     */
    public interface OnBannerAdRotationListener {
        public void onRotationWithSelection(String fillingAdapterTag);
        public void onAdRotationWithoutSelection();
    }
}
