/*
 * Shows every article of one subcategory in a swipeable ViewPager, opening at the article matched
 * by the URI filter in the launching intent, or at a saved index after recreation. When
 * onContentAvailable first runs, the start index is resolved, the pager adapter is built once and
 * filled, and this activity becomes the pager's page-change listener. ArticlePage objects register
 * themselves here and get the article list and font-size changes pushed to them. Page selection
 * keeps mCurrentIndex, the menu, the ad banner, the app bar and the ad content URL in step.
 * Metered paywall checks add a PaywallFragment when access is denied.
 */
package com.obdaro.android.mln.articles.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.FontSizeSelectionDialogFragment;
import com.obdaro.android.mln.articles.paywall.PaywallChecker;
import com.obdaro.android.mln.articles.paywall.PaywallFragment;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.Shareable;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallResponse;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ixrotor.android.mln.views.behavior.BottomBannerBehavior;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * For category stream layout, display all articles for a single category via ViewPager
 */
public class ViewArticleStreamSetActivity extends ArticleViewBaseActivity
        implements ViewPager.OnPageChangeListener, ArticlePageManager, PaywallChecker, PaywallFragment.PaywallStatusListener {

    protected static final String TAG = ViewArticleStreamSetActivity.class.getSimpleName();
    /**
     * Holds the target MlnUri, which getTargetUri reads back with getSerializableExtra and casts.
     */
    private static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";
    /**
     * Saves the int mCurrentIndex across recreation; onCreate reads it back into mStartingIndex.
     */
    protected static final String SS_CURRENT_INDEX_KEY = TAG + ".SS_CURRENT_ARTICLE_ID_KEY";

    private RadioGroup fontSizeOverlay = null;

    private ViewPager mArticlePager;
    private AppBarLayout appbarLayout;
    private ArticleFragmentPagerAdapter mArticlePagerAdapter;
    private MlnUri startingArticleUri;

    /**
     * ArticlePage objects added through registerArticlePage; contains() checks keep each page in
     * the list at most once.
     */
    private List<ArticlePage> pages = Lists.newArrayList();
    /**
     * Index into getArticles(), not a pager position: onPageSelected maps positions through
     * getArticleIndex, so interstitial ad pages never change it.
     */
    private int mCurrentIndex = 0;
    /**
     * Article index the pager opens at: 0 by default, the saved index after recreation, or the
     * filter match found on first content.
     */
    private int mStartingIndex = 0;

    private String mContentUrl;

    /**
     * Latched true once setCurrentIndex reaches mStartingIndex; until then no swipe events are
     * recorded and the set-open event may still be sent.
     */
    private boolean mPresentedStart = false;
    /**
     * Makes onFirstSubcategoryContentUpdate run only on the first content callback.
     */
    private boolean mContentWasUpdate = false;
    private FrameLayout toolbarFrame;

    public static Intent newIntent(
            final Context context
            , final MlnUri targetArticle
    ) {
        Intent intent = new Intent(context, ViewArticleStreamSetActivity.class);
        intent.putExtra(EXTRA_TARGET_URI, targetArticle);
        return intent;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        // Adds the current article link to the parameters from the base class; an empty or null
        // link leaves them unchanged.
        Map<String, String> existingParams = super.getAdRequestParams();
        if (!Strings.isNullOrEmpty(mContentUrl)) {
            existingParams.put("contentUrl", mContentUrl);
        }
        return existingParams;
    }

    @Override
    public void onBackPressed() {
        // Every page is asked, with no early break, so each can act on the press; back is passed
        // up only if none of them overrides it.
        boolean callSuper = true;

        if (!pages.isEmpty()) {
            for (ArticlePage page : pages) {
                if (page.shouldOverrideBackPressed()) {
                    callSuper = false;
                }
            }
        }

        if (callSuper) {
            super.onBackPressed();
        }
    }

    public void onChildEndingFullScreen() {
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.show();
        }
    }

    public void onChildGoingFullScreen() {
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class is already finishing, setup is skipped and the views stay null,
        // which onCreateOptionsMenu checks for.
        if (!this.isFinishing()) {
            if (savedInstanceState == null) {
                this.startingArticleUri = getTargetUri();
            } else {
                // After recreation the intent's target is replaced by a fresh MlnNavUri, and the
                // start comes from the saved index instead.
                this.startingArticleUri = new MlnNavUri();
                this.mStartingIndex = savedInstanceState.getInt(SS_CURRENT_INDEX_KEY);
            }

            this.setContentView(R.layout.article_pager);

            // Must follow setContentView, since configureToolbar looks up the toolbar in the
            // inflated layout.
            configureToolbar();

            this.mArticlePager = (ViewPager) this.findViewById(R.id.articlePager);
            this.appbarLayout = (AppBarLayout) this.findViewById(R.id.appbar);
            this.toolbarFrame = (FrameLayout) this.findViewById(R.id.toolbar_frame);
        }
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Leaves the menu empty until views and articles exist; onContentAvailable invalidates the
        // menu so this runs again.
        if (mArticlePager == null || getArticles().isEmpty()) {
            return true;
        }

        new MenuInflater(this).inflate(R.menu.article_menu, menu);

        // Share is hidden when the current article has no share data; its icon is still tinted
        // below.
        if(!isShowingSharableArticle()){
            menu.findItem(R.id.share).setVisible(false);
        }

        final AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
        final MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.getIcon().setColorFilter(tinter.invertibleColorFilter());
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        final MenuItem fontSizeItem = menu.findItem(R.id.changeFontSize);
        fontSizeItem.getIcon().setColorFilter(tinter.invertibleColorFilter());
        fontSizeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    private boolean isShowingSharableArticle() {
        Article article = getCurrentArticle();
        return article != null && Articles.hasShareData(article);
    }

    @Nullable
    private Article getCurrentArticle() {
        // Returns null when mCurrentIndex is at or past the end of the list, for example while it
        // is still empty.
        return Iterables.get(getArticles(), mCurrentIndex, null);
    }

    private void shareCurrentArticle() {
        Article article = getCurrentArticle();
        if(article != null){
            Shareable.Share shareData = Articles.getShareData(article);
            if (shareData != null) {
                final Intent chooser = MlnUriIntents.shareIntent(this, shareData);
                startActivity(chooser);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        // Returns false for any other item, including home, which still finishes the activity.
        if (R.id.changeFontSize == item.getItemId()) {
            this.showFontSizeOverlay();
        } else if (R.id.share == item.getItemId()){
            shareCurrentArticle();
        } else {
            if (android.R.id.home == item.getItemId()) {
                this.finish();
            }
            handled = false;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    protected MlnUri getTargetUri() {
        Intent intent = getIntent();
        // Null when the intent carries no target extra.
        return (MlnUri) intent.getSerializableExtra(EXTRA_TARGET_URI);
    }

    @Override
    protected void onContentAvailable() {
        // Rebuilt on every content update so share visibility follows the new list.
        this.supportInvalidateOptionsMenu();

        if (!mContentWasUpdate) {
            onFirstSubcategoryContentUpdate();
            this.mContentWasUpdate = true;
        }
    }

    /**
     * Example: articles A, B, C with a filter matching B gives targetIndex 1, so the pager is sent
     * to position 1. That fires onPageSelected, which calls setCurrentIndex and latches
     * mPresentedStart.
     */
    protected final void onFirstSubcategoryContentUpdate() {
        final List<Article> articles = this.getArticles();

        if (!articles.isEmpty()
                && startingArticleUri.getArticleFilter() != null) {

            int targetIndex = findStart();

            // No article matches the filter, so the activity closes rather than show the wrong
            // article.
            if (targetIndex < 0) {
                this.finish();
                return;
            }

            this.mCurrentIndex = targetIndex;
            this.mStartingIndex = targetIndex;
        }

        // The adapter is created only once, empty, and then filled through swapArticles.
        if (this.mArticlePagerAdapter == null) {
            this.setupArticleAdapter();

            // The set-open event is recorded only while the start item has not yet been shown.
            if (!hasPresentedStartingItem()) {
                MLNSession session = MLNSession.getExistingInstance(this);
                MLNEventFactory eventFactory = session.getEventFactory();
                Event event = eventFactory.createArticleSetOpenEvent(getCategory(), getSubcategory());
                session.recordEvent(event);
            }
        }

        this.mArticlePagerAdapter.swapArticles(this.getArticles());

        // Clearing first leaves this activity as the only page-change listener.
        this.mArticlePager.clearOnPageChangeListeners();
        this.mArticlePager.addOnPageChangeListener(this);
        // A ViewPager does not report a selection for the item it already shows, so index 0 is set
        // directly instead of through onPageSelected.
        if (mStartingIndex == 0) {
            this.setCurrentIndex(0);
        } else {
            // mStartingIndex is handed to the pager as a position; the callback then updates
            // mCurrentIndex.
            this.mArticlePager.setCurrentItem(mStartingIndex);
        }

        // Pages registered before content arrived get it here; later ones get it in
        // registerArticlePage.
        this.notifyPagesOfContent();

        this.preparedForAds();
    }

    private void setupArticleAdapter() {
        // getCurrentIndex already holds the resolved start when the adapter is built.
        this.mArticlePagerAdapter = new ArticleFragmentPagerAdapter(
                this.getSupportFragmentManager()
                , this
                , this.getCategory()
                , this.getSubcategory()
                , ImmutableList.<Article>of()
                , getCurrentIndex());
        this.mArticlePager.setAdapter(this.mArticlePagerAdapter);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Runs on every scroll frame so the banner tracks the pager while it moves.
        refreshBannerBehavior();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            refreshBannerBehavior();
        }
    }

    /**
     * Finds the ad view once, caches it in adView and returns its banner behavior.
     */
    private BottomBannerBehavior getAdBehavior() {
        if(null == adView){
            adView = findViewById(R.id.adView);
        }
        return BottomBannerBehavior.getBehavior(adView);
    }

    /**
     * Last visibility reported to onAdVisibilityChanged; starts true.
     */
    private boolean isAdShown = true;

    @Nullable
    private View adView;
    /**
     * With the ad shown, the behavior checks the pager as a view to dodge; otherwise the banner is
     * forced hidden. Nothing happens if the ad view has no such behavior.
     */
    private void refreshBannerBehavior() {
        if(null == adView){
            adView = findViewById(R.id.adView);
        }
        final BottomBannerBehavior behavior = BottomBannerBehavior.getBehavior(adView);
        if(null != behavior){
            if(isAdShown) {
                behavior.checkForDodgeView(mArticlePager);
            } else {
                behavior.setBannerVisible(false);
            }
        }
    }

    @Override
    protected boolean onAdVisibilityChanged(View adView, boolean showing) {
        isAdShown = showing;
        refreshBannerBehavior();
        return true;
    }

    @Override
    public void onPageSelected(final int position) {
        // The first jump to the start item happens before mPresentedStart is set, so it is not
        // counted as a swipe.
        if (hasPresentedStartingItem()) {
            MLNSession session = MLNSession.getExistingInstance(this);
            Event event = session.getEventFactory().createArticleSwipenEvent();
            session.recordEvent(event);
        }

        Fragment fragment = mArticlePagerAdapter.getItem(position);

        // Interstitial pages keep the last article index, hide the ad and collapse the app bar;
        // article pages do the opposite.
        if(!(fragment instanceof MlnInterstitialAdFragment)
                && !(fragment instanceof DfpInterstitialAdFragment)){
            this.setCurrentIndex(this.mArticlePagerAdapter.getArticleIndex(this.mArticlePager.getCurrentItem()));
            showAd();
            appbarLayout.setExpanded(true);
        } else {
            hideAd();
            appbarLayout.setExpanded(false);
        }
        // Updates share visibility for the newly selected article.
        this.supportInvalidateOptionsMenu();
    }

    @Override
    public void registerArticlePage(final ArticlePage page) {
        if (!this.pages.contains(page)) {
            this.pages.add(page);

            // Each page gets its own immutable copy of the list, and only when it is non-empty.
            final List<Article> articles = ImmutableList.copyOf(this.getArticles());
            if (!articles.isEmpty()) {
                page.setContent(this.getSubcategory(), articles);
            }
        }
    }

    private void notifyPagesOfContent() {
        final Subcategory subcategory = this.getSubcategory();
        final List<Article> articles = ImmutableList.copyOf(this.getArticles());
        if (!articles.isEmpty() && !this.pages.isEmpty()) {
            for (final ArticlePage page : this.pages) {
                page.setContent(subcategory, articles);
            }
        }
    }

    /**
     * Opens the font dialog preset to the stored size index.
     */
    private void showFontSizeOverlay() {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final int textSizeIndex = Persistence.getArticleFontSizeIndex(prefs);

        final FontSizeSelectionDialogFragment fragment = FontSizeSelectionDialogFragment.create(textSizeIndex);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragment.show(fragmentManager, "dialog");
    }

    public void onFontSizeChanged(final int fontSizeSelection) {
        // Clamps the selection to 0..4: 7 becomes 4 and -2 becomes 0. The value is stored before
        // every registered page is updated.
        int desiredSize = Math.max(0, Math.min(fontSizeSelection, 4));

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        Persistence.setArticleFontSizeIndex(prefs, desiredSize);

        for (final ArticlePage page : this.pages) {
            page.setFontSizeIndex(desiredSize);
        }
    }

    @Override
    public void unregisterArticlePage(final ArticlePage page) {
        if (this.pages.contains(page)) {
            this.pages.remove(page);
        }
    }

    /**
     * Returns the index of the first article matching the start filter, or -1 when there is no
     * filter or nothing matches.
     */
    private int findStart(
    ) {
        int startIndex = -1;
        if (startingArticleUri.getArticleFilter() != null) {
            final Iterable<Article> articles = ImmutableList.copyOf(this.getArticles());
            startIndex = Iterables.indexOf(articles,
                    RxDataUtils.filterAsPredicate(startingArticleUri.getArticleFilter()));
        }
        return startIndex;
    }

    /**
     * mPresentedStart stays false until the position equals mStartingIndex and then never resets.
     * For example, with a start of 3, it latches when position 3 is set. The ad content URL is
     * updated only when the index points at an article.
     */
    protected void setCurrentIndex(final int position) {
        this.mCurrentIndex = position;
        if (!this.getArticles().isEmpty()) {
            if (!this.mPresentedStart) {
                Timber.d("Starting uri: %s, current: %s", startingArticleUri, this.mCurrentIndex);
                this.mPresentedStart = position == this.mStartingIndex;
            }

            final Article currentArticle = getCurrentArticle();
            setContentUrlForAdvice(currentArticle);
        }
        else {
            Timber.d("Empty article set");
        }
    }

    /**
     * A null article keeps the previous content URL.
     */
    private void setContentUrlForAdvice(Article currentArticle) {
        if (currentArticle != null) {
            mContentUrl = currentArticle.getLink();
        }
    }

    protected boolean hasPresentedStartingItem() {
        return this.mPresentedStart;
    }

    protected int getCurrentIndex() {
        return this.mCurrentIndex;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Read back in onCreate as mStartingIndex.
        outState.putInt(SS_CURRENT_INDEX_KEY, this.mCurrentIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void checkPaywall(final String itemId) {
        MLNSession session = MLNSession.getExistingInstance(this);
        Paywall paywall = session.getPaywall();
        final Subcategory currentSubcategory = getSubcategory();
        if (paywall != null && paywall.getStatus().isPaywallEnabled()) {
            if (currentSubcategory.isMetered()) {
                PaywallResponse response = paywall.requestItemAccess(itemId);
                PaywallResponse.Result result = response.getRequestResult();
                if (PaywallResponse.Result.ALLOWED_BY_METER.equals(result)) {
                    Timber.d("Paywall meter allowed access to %s", itemId);
                }
                else if (PaywallResponse.Result.DENIED_BY_METER.equals(result)) {
                    PaywallEvent event = new PaywallEvent(MobileLocalNews.getClock().timestamp(), PaywallEvent.Status.LIMIT);
                    session.recordEvent(event);
                    Timber.d("PayWall meter denied access to %s", itemId);
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction tx = manager.beginTransaction();
                    tx.add(R.id.paywallRoot, PaywallFragment.newInstance());
                    tx.commit();
                }
                else {
                    Timber.d("Paywall allowed access to already viewed article %s", itemId);
                }
            }
            else {
                Timber.d("Subcategory is not metered");
            }
        }
    }

    @Override
    public void onPaywallDismissed(final PaywallFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        tx.remove(fragment);
        tx.commit();
    }

    /**
     * Installs the layout toolbar as the action bar, with up navigation and no title, then applies
     * the app theme tint.
     */
    private void configureToolbar(){

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if(null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        MobileLocalNews.getAppThemeTinter().tintActivity(this, toolbar);
    }
}
