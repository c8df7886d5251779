/*
 * Presents a featured section made of one header and a list of stories. prepare asks a
 * FeedInteractor for articles whenever the header or stories are missing. The results arrive in
 * onContentRetrieved or onNoContent, which write them into the shared FeaturedStreamData, complete
 * the pending PrepListener, and refresh any attached View. Tap handlers such as openHeader,
 * openTile and openArticle read the same stream data and forward the chosen uri or category to the
 * weakly held view.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.FeedInteractor;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnWrappedUri;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class FeaturedFeedPresenter implements ListPresenter<FeaturedFeedPresenter.View>, Preparable, FeedInteractor.Receiver {

  /**
   * Set only while a prepare call is waiting for content and cleared once notified, so each
   * prepare completes its listener at most once.
   */
  @Nullable
  private PrepListener prepListener;
  private WeakReference<View> viewRef = new WeakReference<>(null);
  private final FeaturedStreamData streamData;
  private final FeedInteractor interactor;

  public FeaturedFeedPresenter(FeaturedStreamData streamData, FeedInteractor interactor) {
    this.streamData = streamData;
    this.interactor = interactor;
    // Installs a fallback header built from the stream's own uri, title and thumbnail, so the view
    // has something to show before any article arrives.
    if (streamData.getHeader() == null) {
      streamData.setHeader(createHeader(null));
    }
  }

  public interface View {
    void openArticle(MlnUri articleUri);
    void openCategory(Category category);
    void setHeader(FeaturedStreamData.Header header);
    void setSectionName(String sectionName);
    void setStories(List<FeaturedStreamData.Story> stories);
  }

  public static class Factory implements
    StreamAdapter.PresenterFactory<FeaturedStreamData, View, FeaturedFeedPresenter> {

    private final ContentRetriever contentRetriever;

    public Factory(ContentRetriever contentRetriever) {
      this.contentRetriever = contentRetriever;
    }

    @Override
    public boolean canCreate(@NonNull FeaturedStreamData data) {
      return true;
    }

    @NonNull
    @Override
    public FeaturedFeedPresenter createPresenter(@NonNull FeaturedStreamData data) {
      // Each presenter gets its own new FeedInteractor wrapped around the factory's shared
      // ContentRetriever.
      return new FeaturedFeedPresenter(data, new FeedInteractor.Impl(contentRetriever));
    }
  }

  public void openHeader() {
    View view = viewRef.get();
    if (view != null) {
      FeaturedStreamData.Header header = streamData.getHeader();
      // With no header, the tap falls back to opening the base category, the same as tapping the
      // tile.
      if (header == null) {
        openTile();
      } else {
        view.openArticle(header.uri);
      }
    }
  }

  public void openTile() {
    View view = viewRef.get();
    if (view != null) {
      view.openCategory(streamData.getBaseCategory());
    }
  }

  /**
   * When the story list is non-empty, articleIndex must lie within it. When there are no stories,
   * any index opens the stream's own uri instead.
   */
  public void openArticle(int articleIndex) {
    MlnUri articleUri;
    List<FeaturedStreamData.Story> stories = streamData.getStoryList();
    if(!stories.isEmpty()) {
      articleUri = stories.get(articleIndex).uri;
    } else {
      articleUri = streamData.getUri();
    }
    View view = viewRef.get();
    if (view != null) {
      view.openArticle(articleUri);
    }
  }

  @Override
  public void prepare(@NonNull PrepListener listener) {
    // Fetches when either the header or the stories are missing. Because the constructor installs
    // a header, an empty story list is the usual trigger. Otherwise the listener completes at once
    // without a fetch.
    if (streamData.getHeader() == null || streamData.getStoryList().isEmpty()) {
      prepListener = listener;
      interactor.getContent(streamData.getProvider(), this);
    } else {
      listener.onPrepComplete();
    }
  }

  @Override
  public void cancelPrepare() {
    interactor.cancel();
  }

  @Override
  public void onContentRetrieved(List<Article> articles) {
    // Each article becomes a story whose uri is the stream uri wrapped with the article's guid.
    // Stories without an image URL are dropped.
    List<FeaturedStreamData.Story> parsedStories = FluentIterable.from(articles)
      .transform(new Function<Article, FeaturedStreamData.Story>() {
        @Override
        public FeaturedStreamData.Story apply(Article input) {
          MlnUri articleUri = MlnWrappedUri.from(streamData.getUri())
            .withArticle(input.getGuid())
            .build();
          return new FeaturedStreamData.Story(
            input.getTitle(),
            articleUri,
            input.getSummary(),
            input.getThumbnailImage()
          );
        }
      })
      .filter(new Predicate<FeaturedStreamData.Story>() {
        @Override
        public boolean apply(FeaturedStreamData.Story input) {
          return !Strings.isNullOrEmpty(input.imageUrl);
        }
      })
      .toList();
    // The first remaining story is promoted to the header and the rest form the list. For example,
    // five articles with one lacking an image give four stories: the first becomes the header and
    // three stay listed. If no article has an image, the header is left unchanged and the list
    // becomes empty.
    if (!parsedStories.isEmpty()) {
      FeaturedStreamData.Header header = createHeader(parsedStories.get(0));
      streamData.setHeader(header);
      parsedStories = parsedStories.subList(1, parsedStories.size());
    }
    // Copying turns the sub-list into a standalone immutable list before it is stored.
    streamData.setStoryList(ImmutableList.copyOf(parsedStories));
    // The prep listener is told first, and an attached view is then refreshed with the new header
    // and stories.
    if (prepListener != null) {
      prepListener.onPrepComplete();
      prepListener = null;
    }
    View view = viewRef.get();
    if (view != null) {
      view.setHeader(streamData.getHeader());
      view.setStories(streamData.getStoryList());
    }
  }

  @Override
  public void onNoContent() {
    // An empty fetch clears the stories and resets the header to the stream's own fallback, so a
    // header set by an earlier fetch is replaced.
    streamData.setStoryList(Collections.<FeaturedStreamData.Story>emptyList());
    if (prepListener != null) {
      prepListener.onPrepComplete();
      prepListener = null;
    }
    streamData.setHeader(createHeader(null));
    View view = viewRef.get();
    if (view != null) {
      view.setStories(streamData.getStoryList());
      view.setHeader(streamData.getHeader());
    }
  }

  @Override
  public void attachView(@NonNull View view) {
    viewRef = new WeakReference<>(view);
    view.setSectionName(streamData.getName());
    view.setHeader(streamData.getHeader());
    view.setStories(streamData.getStoryList());
  }

  @Override
  public void detach() {
    // Detaching also cancels any fetch in progress. A later prepare starts one again if content is
    // still missing.
    viewRef = new WeakReference<>(null);
    interactor.cancel();
  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }

  @Override
  public Class<View> getViewType() {
    return View.class;
  }

  /**
   * A story source gives a header pointing at that article, while null gives one pointing at the
   * stream itself.
   */
  private FeaturedStreamData.Header createHeader(@Nullable FeaturedStreamData.Story source) {
    FeaturedStreamData.Header header;
    if (source != null) {
      header = new FeaturedStreamData.Header(
        source.uri,
        source.title,
        source.imageUrl
      );
    } else {
      header = new FeaturedStreamData.Header(
        streamData.getUri(),
        streamData.getTitle(),
        streamData.getThumbnail()
      );
    }
    return header;
  }


}
