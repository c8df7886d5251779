/*
 * The section screen. It resolves the intent's MlnUri to a category and shows each of its
 * subcategories as a tab page. Each page is built by subcategory type. The pager adapter's
 * setPrimaryItem records the page on screen, and player controls, back presses and fullscreen
 * resets go to that page. The fullscreen manager is handed out through getSystemService and
 * follows the activity's start, stop and destroy. The ids and names reported for ads and analytics
 * come from the category and the pager's current page.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.audio.data.PlayableAudioEntries;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.audio.views.StreamingAudioFragment;
import com.obdaro.android.mln.ugc.UGCSubmissionFragment;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.util.List;

import timber.log.Timber;

/**
 * The section screen: a category with one tab per subcategory, each page the fragment of the
 * subcategory's type.
 */
public class ViewCategoryActivity extends AudioEnabledActivity implements PlayerActivity {

    /**
     * Key of the serializable MlnUri that newIntent puts in the intent.
     */
    private static final String EXTRA_URI = "ViewCategoryActivity.EXTRA_URI";

    /**
     * Null until onCreate resolves it. getCategoryId then reports "0" and getCategoryName reports
     * null.
     */
    private Category category;
    private List<Subcategory> subcategories;
    private ViewPager pager;
    private FullscreenManager fullscreenManager;
    /**
     * Set by the pager adapter and null until a page first becomes primary. All video calls do
     * nothing while it is not a VideoStreamFragment.
     */
    private Fragment visibleFragment;

    public static Intent newIntent(final Context context, final MlnUri uri) {
        return new Intent(context, ViewCategoryActivity.class).putExtra(EXTRA_URI, uri);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops here, leaving every field null. The null checks in onStart, onStop,
        // onDestroy, getSystemService and currentSubcategory allow for this.
        if (isExpiring() || isFinishing()) {
            return;
        }
        final MlnUri uri = (MlnUri) getIntent().getSerializableExtra(EXTRA_URI);
        final ContentRetriever retriever = MobileLocalNews.getContentRetriever();
        // Only the parent of the first subcategory the uri resolves to is kept.
        for (Subcategory found : MlnUris.getSubcategory(retriever, uri)) {
            category = found.getParent();
            break;
        }
        if (category == null) {
            Timber.w("No category for %s", uri);
            // A uri that names no known subcategory closes the screen before any layout is set.
            finish();
            return;
        }
        subcategories = category.getSubcategories();
        setContentView(R.layout.activity_view_category);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(category.getName());
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        final AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
        tinter.tintActivity(this, toolbar);
        tinter.tintAppBar((AppBarLayout) findViewById(R.id.appbar), tabLayout);

        fullscreenManager = new FullscreenManager(this);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new SubcategoryPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(pager);
        // A single subcategory needs no tabs.
        tabLayout.setVisibility(subcategories.size() > 1 ? View.VISIBLE : View.GONE);

        // Opens on the subcategory the uri names. For example, with subcategories [a, b, c] and a
        // filter naming c, the start is 2. If the id is not in the list, indexOf gives -1, and
        // Math.max turns it into 0.
        int start = 0;
        if (uri.getSubcategoryFilter() != null) {
            for (Subcategory subcategory : MlnUris.getSubcategory(retriever, uri)) {
                start = Math.max(0, indexOf(subcategory.getId()));
                break;
            }
        }
        // false jumps straight to the page without a scroll animation.
        pager.setCurrentItem(start, false);
        preparedForAds();
    }

    /**
     * Position of the id in subcategories, or -1 when absent; the first match wins.
     */
    private int indexOf(final String subcategoryId) {
        for (int i = 0; i < subcategories.size(); i++) {
            if (subcategories.get(i).getId().equals(subcategoryId)) {
                return i;
            }
        }
        return -1;
    }

    /** The fragment of the page on screen. */
    public Optional<Fragment> getVisibleFragment() {
        return Optional.fromNullable(visibleFragment);
    }

    /** The video stream of the page on screen, that the player's controls and back go to. */
    private Optional<VideoStreamFragment> visibleStream() {
        // Present only when the page on screen is a video stream. The player methods below do
        // nothing otherwise.
        return visibleFragment instanceof VideoStreamFragment
                ? Optional.of((VideoStreamFragment) visibleFragment) : Optional.<VideoStreamFragment>absent();
    }

    @Override
    public boolean getAutoPlay() {
        // False when no video stream is on screen.
        return visibleStream().isPresent() && visibleStream().get().getAutoPlay();
    }

    @Override
    public void setAutoPlay(final boolean autoPlay) {
        // asSet holds zero or one stream, so the call happens only when one is present.
        for (VideoStreamFragment stream : visibleStream().asSet()) {
            stream.setAutoPlay(autoPlay);
        }
    }

    @Override
    public void next() {
        for (VideoStreamFragment stream : visibleStream().asSet()) {
            stream.next();
        }
    }

    @Override
    public void previous() {
        for (VideoStreamFragment stream : visibleStream().asSet()) {
            stream.previous();
        }
    }

    @Override
    public void returnToStream(@NonNull final String fragTag) {
        for (VideoStreamFragment stream : visibleStream().asSet()) {
            stream.returnToStream(fragTag);
        }
    }

    @Override
    public void onBackPressed() {
        // The stream gets the back press first. The activity's default back runs only when there
        // is no stream or it reports that it did not handle the press.
        if (!visibleStream().isPresent() || !visibleStream().get().backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Object getSystemService(@NonNull final String name) {
        // The fullscreen manager is looked up through getSystemService under this name. Before
        // onCreate creates it, the lookup falls through to the platform services.
        if (FullscreenManagerService.Util.SERVICE_NAME.equals(name) && fullscreenManager != null) {
            return fullscreenManager;
        }
        return super.getSystemService(name);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (fullscreenManager != null) {
            // The manager exists only once onCreate got past its early returns, hence the null
            // checks here and in onStop and onDestroy.
            fullscreenManager.restart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fullscreenManager != null) {
            fullscreenManager.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fullscreenManager != null) {
            fullscreenManager.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up button closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }

    @Nullable
    @Override
    protected SlotConfiguration getSlotConfigurationForContext(@NonNull final AdConfiguration config) {
        return config.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER);
    }

    @NonNull
    @Override
    public String getCategoryId() {
        // Reports "0" when no category was resolved, so the @NonNull contract holds;
        // getSubcategoryId does the same.
        return category == null ? "0" : category.getId();
    }

    @Nullable
    @Override
    public String getCategoryName() {
        return category == null ? null : category.getName();
    }

    @NonNull
    @Override
    public String getSubcategoryId() {
        final Subcategory subcategory = currentSubcategory();
        return subcategory == null ? "0" : subcategory.getId();
    }

    @Nullable
    @Override
    public String getSubcategoryName() {
        final Subcategory subcategory = currentSubcategory();
        return subcategory == null ? null : subcategory.getName();
    }

    @Nullable
    private Subcategory currentSubcategory() {
        // The pager position indexes the same list the adapter pages over, so they match. It is
        // null before the pager exists, or when the category has no subcategories.
        return pager == null || subcategories.isEmpty() ? null : subcategories.get(pager.getCurrentItem());
    }

    /** The page of a subcategory, by its type. */
    private Fragment newSubcategoryFragment(final Subcategory subcategory) {
        // Picks the page class from the subcategory's type. Every page gets the category and
        // subcategory ids, except the weather and radar pages.
        final String catId = category.getId();
        final String subcatId = subcategory.getId();
        switch (subcategory.getSubcategoryType()) {
            case VIDEO:
                // a live subcategory's feed is the stream itself
                final List<String> paths = subcategory.get();
                // A video subcategory with exactly one feed path that ExoPlayer infers as HLS (for
                // example, one URL ending in .m3u8) plays that stream directly. More paths, or a
                // non-HLS one, give a video stream list.
                if (paths.size() == 1 && Util.inferContentType(Uri.parse(paths.get(0))) == C.TYPE_HLS) {
                    return VideoFragment.newInstance(catId, subcatId, paths.get(0));
                }
                return VideoStreamFragment.newInstance(new MlnNavUri(catId, subcatId));
            case AUDIO_STREAM:
                final Fragment page = new AudioStreamPage();
                // Same arguments as the other content pages, so the base class can resolve and
                // load the subcategory.
                page.setArguments(SubcategoryContentBaseFragment.createArguments(catId, subcatId));
                return page;
            case WEATHER:
                return WeatherForecastFragment.newInstance(Optional.<String>absent());
            case RADAR:
                return MobileLocalNews.getWeatherModule().getRadarProvider().newRadarFragment(null);
            case UGC:
                return UGCSubmissionFragment.newInstance(catId, subcatId);
            default:
                // Every other type, including ones added later, falls back to the mixed stream
                // page.
                return MixedStreamFragment.newInstance(catId, subcatId);
        }
    }

    /**
     * The page of a live audio subcategory: reads the feed off the main thread as the other pages do, then plays the
     * first audio entry of its articles, or keeps the empty state when they have none.
     */
    public static class AudioStreamPage extends RefreshableSubcategoryBaseFragment {

        @Override
        protected String getLoggingTag() {
            // Uses the base class's TAG.
            return TAG;
        }

        @Override
        protected int getRefreshableViewLayoutId() {
            return R.layout.fragment_mixed_stream;
        }

        @Override
        protected void setupRefreshableView(final RecyclerView view) {
            // The list gets an adapter with no extensions, because the base class's empty watcher
            // reads the adapter set here.
            view.setAdapter(new StreamDataListAdapter(ImmutableList.<StreamAdapter.Extension>of()));
        }

        @Override
        protected void updateRefreshableData(final List<Article> articles) {
            // The first article with at least one playable entry wins, and only its first entry
            // plays. Later articles are ignored.
            for (Article article : articles) {
                final List<PlayableAudioEntry> entries = PlayableAudioEntries.parseFromMediaItems(getSubcategory(),
                        article.getGuid(), article.getTitle(), article.getAuthor(), article.getMedia());
                if (!entries.isEmpty()) {
                    // The player takes the place of the list's container. commitAllowingStateLoss
                    // lets a result that arrives after the state is saved still commit.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.error_frame, StreamingAudioFragment.newInstance(entries.get(0))).commitAllowingStateLoss();
                    return;
                }
            }
        }

        @Override
        public SubcategoryType getSubcatType() {
            return SubcategoryType.AUDIO_STREAM;
        }
    }

    /**
     * A FragmentStatePagerAdapter keeps only saved state for pages off screen. getItem builds a
     * fresh fragment each time a page is recreated.
     */
    private class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {

        SubcategoryPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            return newSubcategoryFragment(subcategories.get(position));
        }

        @Override
        public int getCount() {
            return subcategories.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return subcategories.get(position).getName();
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem is called again and again while paging. The fullscreen manager is
            // reset only when the page on screen really changes.
            if (object != visibleFragment) {
                visibleFragment = (Fragment) object;
                // The manager is reset for the new page's subcategory. Rotation is locked when the
                // page does not allow it.
                fullscreenManager.reset(subcategories.get(position).getId(),
                        !FullscreenManagerService.Util.allowsRotation(object));
            }
        }
    }
}
