/*
 * Base activity for screens that show the articles of one subcategory. onCreate resolves the
 * subclass's target URI to a subcategory and finishes when none is found. It then subscribes to
 * that subcategory's feed, filters by display-end time against now, drops pointer articles and
 * delivers one sorted list on the main thread. The list is stored before onContentAvailable runs,
 * so subclasses can read it there through getArticles. onDestroy releases the subscription, and
 * the category accessors supply ad-slot and metrics code.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Provides services for Activity classes that dynamically populate Article objects.
 * The client Activity class must override the abstract method, getTargetUri(), in order
 * to provide information to this class which identifies the content to parse.
 */

public abstract class ArticleViewBaseActivity extends AudioEnabledActivity
{
  /**
   * Held so onDestroy can stop delivery once the activity is gone.
   */
  private Subscription feedSubscription;
  private Subcategory subcategory;
  private Category category;

  /**
   * Starts empty so getArticles returns an empty list before content arrives.
   */
  private List<Article> contentList = Collections.emptyList();

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Returning here leaves category and subcategory null; the name getters then return null.
    if (isFinishing() || isExpiring()) {
      return;
    }
    ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
    FluentIterable.from(contentRetriever.getCategories());
    Optional<Subcategory> subcatOpt;
    MlnUri targetUri = getTargetUri();
    if (targetUri == null) {
      subcatOpt = Optional.absent();
    } else {
      // Only the first matching subcategory is used; no match gives absent and the activity
      // finishes below.
      subcatOpt = Optional.fromNullable(Iterables.getFirst(MlnUris.getSubcategory(contentRetriever, targetUri), null));
    }
    if (!subcatOpt.isPresent()) {
      finish();
      return;
    }
    subcategory = subcatOpt.get();
    category = subcategory.getParent();

    FeedPathProvider provider = FeedPathProviders.augment(subcategory);
    DateTime now = DateTime.now();
    // toSortedList relies on Article's natural order and emits one list only after the feed
    // completes; onNext stores it, then onCompleted signals the subclass.
    feedSubscription =
        contentRetriever.getContent(provider)
                        .filter(Articles.filterDisplayEndingBefore(now))
                        .filter(new Func1<Article, Boolean>() {
                          @Override
                          public Boolean call(Article article) {
                            return !article.isPointer();
                          }
                        })
                        .toSortedList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<List<Article>>()
                        {
                          @Override public void onCompleted()
                          {
                            onContentAvailable();
                          }

                          @Override public void onError(Throwable e)
                          {
                            // On error the activity closes and onContentAvailable is never called.
                            Timber.w(e, "Failed to get content for Subcategory %s", subcategory);
                            finish();
                          }

                          @Override public void onNext(List<Article> articles) {
                            contentList = ImmutableList.copyOf(articles);
                          }
                        });
  }


  @Override protected void onDestroy()
  {
    super.onDestroy();
    // The null check covers the early returns in onCreate, where no subscription was made;
    // clearing the field prevents a second unsubscribe.
    if (feedSubscription != null) {
      feedSubscription.unsubscribe();
      feedSubscription = null;
    }
  }

  @Nullable
  @Override
  protected SlotConfiguration getSlotConfigurationForContext(@NonNull AdConfiguration config) {
    return config.getSlotConfiguration(ContextId.ARTICLE, SlotId.BANNER);
  }

  @Nullable
  @Override
  public String getCategoryName() {
    return category != null ? category.getName(): null;
  }

  @Nullable
  @Override
  public String getSubcategoryName() {
    return subcategory != null ? subcategory.getName(): null;
  }

  /**
   * Unlike getCategoryName there is no null guard here, so this needs onCreate to have resolved a
   * subcategory.
   */
  @Override
  public String getCategoryId() {
    return category.getId();
  }

  @Override
  public String getSubcategoryId() {
    return subcategory.getId();
  }

  protected abstract @Nullable MlnUri getTargetUri();

  protected abstract void onContentAvailable();

  /**
   * Records an article-view event on the existing session, tagged with this screen's category and
   * subcategory.
   */
  public void fireArticleMetric(Article article) {
    MLNSession sess = MLNSession.getExistingInstance(this);
    Event evt = sess.getEventFactory().createArticleViewEvent(getCategory(), getSubcategory(), article);
    sess.recordEvent(evt);

  }

  protected Category getCategory() {
    return category;
  }

  protected Subcategory getSubcategory() {
    return subcategory;
  }

  /**
   * Returns a new immutable copy on each call.
   */
  protected List<Article> getArticles() {
    return ImmutableList.copyOf(contentList);
  }

}
