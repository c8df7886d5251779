/*
 * Loads the articles for a feed path through ContentRetriever and gives them to a Receiver as one
 * list on the main thread. Impl keeps one subscription: a new getContent cancels the previous
 * request, and cancel stops the current one.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.FeedPathProvider;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface FeedInteractor {

    void getContent(FeedPathProvider path, Receiver receiver);

    void cancel();

    interface Receiver {
        void onContentRetrieved(List<Article> articleList);
        void onNoContent();
    }

    class Impl implements FeedInteractor, KeyedSingleSubscriber.Receiver<Receiver, List<Article>> {

        private final ContentRetriever retriever;
        private Subscription contentSub;

        public Impl(final ContentRetriever retriever) {
            this.retriever = retriever;
        }

        @Override
        public void getContent(
                final FeedPathProvider path,
                final Receiver receiver
        ) {
            if(contentSub != null) {
                contentSub.unsubscribe();
            }
            // toList gathers all articles into one list, so an empty feed still arrives through
            // onContentRetrieved as an empty list, not through onNoContent.
            contentSub = retriever.getContent(path)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancel() {
            // The field is not cleared, so a repeated cancel unsubscribes the same subscription
            // again.
            if(contentSub != null) {
                contentSub.unsubscribe();
            }
        }

        @Override
        public void onSuccess(final Receiver receiver, final List<Article> articles) {
            receiver.onContentRetrieved(articles);
        }

        @Override
        public void onError(final Receiver receiver, final Throwable throwable) {
            // Any failure is logged and reported as onNoContent; the receiver never sees the
            // Throwable.
            Timber.w(throwable, "Failed when attempting to retrieve content");
            receiver.onNoContent();
        }
    }
}
