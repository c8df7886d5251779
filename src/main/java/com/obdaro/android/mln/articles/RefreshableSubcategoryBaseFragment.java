/*
 * Loads the feed of the fragment's subcategory off the main thread and hands the whole article
 * list to the subclass on the main thread. The first load after each view creation prefers the
 * cache. A pull-to-refresh goes to the source. Any load in flight is cancelled when a new one
 * starts or the view is destroyed. Failures show the internet error state, and scroll metrics for
 * the subcategory are sent on each pause.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.ixrotor.android.mln.streams.util.EmptiableListContainer;
import com.ixrotor.android.mln.streams.util.EmptyRecyclerViewWatcher;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * A subcategory page showing the subcategory's feed in a list that is refreshed by pulling it down,
 * with an empty/error state in place of the list when there is nothing to show.
 */
public abstract class RefreshableSubcategoryBaseFragment extends SubcategoryContentBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = RefreshableSubcategoryBaseFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private EmptiableListContainer listContainer;
    private RecyclerView refreshableView;
    private EmptyRecyclerViewWatcher emptyWatcher;
    private ScrollMetric scrollMetric;
    /**
     * The one load in flight, if any. It is replaced on each load and cancelled on view
     * destruction.
     */
    private Subscription contentSubscription;
    /**
     * True once a load has succeeded for the current view. A failed load leaves it false, so the
     * next resume retries.
     */
    private boolean loaded = false;

    protected abstract String getLoggingTag();

    @LayoutRes
    protected abstract int getRefreshableViewLayoutId();

    /** Sets the adapter and layout of the list, once its view is created. */
    protected abstract void setupRefreshableView(RecyclerView view);

    /** Shows the subcategory's articles, in feed order. */
    protected abstract void updateRefreshableData(List<Article> data);

    public RecyclerView getRefreshableView() {
        return refreshableView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_refreshable_subcategory, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refreshLayout);
        listContainer = (EmptiableListContainer) root.findViewById(R.id.error_frame);
        // The subclass's layout goes inside the emptiable container. Its root is either the
        // RecyclerView itself or a view that holds one with id recycler.
        final View content = inflater.inflate(getRefreshableViewLayoutId(), listContainer, false);
        refreshableView = content instanceof RecyclerView ? (RecyclerView) content
                : (RecyclerView) content.findViewById(R.id.recycler);
        listContainer.setContentView(content);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(MobileLocalNews.getAppThemeTinter().getColor());
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRefreshableView(refreshableView);
        // Starts the container in the content-type empty state, with the light (non-dark) look.
        setError(EmptiableListContainer.ErrorType.CONTENT, false);
        // Must follow setupRefreshableView, since the watcher takes the adapter the subclass has
        // just set.
        emptyWatcher = new EmptyRecyclerViewWatcher(listContainer);
        emptyWatcher.setAdapter(refreshableView.getAdapter());
        final Subcategory subcategory = getSubcategory();
        if (subcategory != null) {
            // Scroll metrics exist only while the subcategory resolves. onPause and onDestroyView
            // check for null.
            scrollMetric = new ScrollMetric(subcategory, refreshableView);
        }
        // A recreated view starts unloaded, so onResume loads it again.
        loaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming a page that has already loaded does not fetch again. The first load takes
        // cached content when there is some.
        if (!loaded) {
            loadContent(ContentWarden.CachePolicy.CACHE_FIRST);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scrollMetric != null) {
            scrollMetric.sendMetric();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh skips the cache and asks the source only.
        loadContent(ContentWarden.CachePolicy.SOURCE_ONLY);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contentSubscription != null) {
            // Stops a pending load, so its callbacks never touch views that are gone.
            contentSubscription.unsubscribe();
        }
        if (scrollMetric != null) {
            scrollMetric.clear();
            scrollMetric = null;
        }
    }

    /** Shows the empty state with the message of the error type. */
    protected void setError(final EmptiableListContainer.ErrorType type, final boolean darkMode) {
        listContainer.setError(type, MobileLocalNews.getAppThemeTinter().getColor(), darkMode);
    }

    private void loadContent(final ContentWarden.CachePolicy policy) {
        final Subcategory subcategory = getSubcategory();
        if (subcategory == null) {
            // Nothing to load, so the refresh indicator is not started.
            Timber.w("%s: no subcategory %s to load", getLoggingTag(), getSubcategoryId());
            return;
        }
        if (contentSubscription != null) {
            // Cancels an earlier load, so an older, slower result cannot overwrite a newer one.
            contentSubscription.unsubscribe();
        }
        refreshLayout.setRefreshing(true);
        // toList gathers every article of the feed into one list, emitted only when the feed
        // completes. The work runs on the io scheduler and the result comes back on the main
        // thread, where the views are touched.
        contentSubscription = MobileLocalNews.getContentRetriever()
                .getContent(FeedPathProviders.augment(subcategory), policy)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Article>>() {
                    @Override
                    public void call(final List<Article> articles) {
                        // Restores the content state before showing the articles, clearing an
                        // earlier internet error.
                        loaded = true;
                        refreshLayout.setRefreshing(false);
                        setError(EmptiableListContainer.ErrorType.CONTENT, false);
                        updateRefreshableData(articles);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        // Shows the internet error state; loaded stays false.
                        Timber.w(throwable, "%s: unable to load %s", getLoggingTag(), subcategory.getName());
                        refreshLayout.setRefreshing(false);
                        setError(EmptiableListContainer.ErrorType.INTERNET, false);
                    }
                });
    }
}
