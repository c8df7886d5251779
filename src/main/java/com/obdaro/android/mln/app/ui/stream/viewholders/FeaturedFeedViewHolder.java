/*
 * Binds a featured-section card in a stream: a header image with text, a fixed set of article rows
 * taken from the inflated layout, and a tile link. The presenter pushes content in through
 * setSectionName, setHeader and setStories. Clicks are routed back to the presenter by matching
 * the tapped view, and navigation goes through openCategory and openArticle. The number of article
 * rows is fixed when the holder is built, so any stories past that count are not shown. Clicks are
 * dropped while no presenter is attached.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.presenters.FeaturedFeedPresenter;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FeaturedFeedViewHolder
        extends PresentableViewHolder<FeaturedFeedPresenter.View, FeaturedFeedPresenter>
        implements FeaturedFeedPresenter.View, StreamTintHook.Tintable, View.OnClickListener {

    /**
     * Inflates featured_widget with attachToRoot false, so the parent container adds the view
     * itself later.
     */
    public static ViewHolderFactory<FeaturedFeedViewHolder> FACTORY = new ViewHolderFactory<FeaturedFeedViewHolder>() {
        @NonNull
        @Override
        public FeaturedFeedViewHolder createViewHolder(@NonNull ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.featured_widget, parent, false);
            return new FeaturedFeedViewHolder(view);
        }

        @NonNull
        @Override
        public Class<FeaturedFeedViewHolder> getViewHolderType() {
            return FeaturedFeedViewHolder.class;
        }
    };

    private final FrameLayout headerImageFrame;
    private final ImageView headerImage;

    private final TextView headerText;
    private final TextView headerBody;

    private final ViewGroup articleList;
    private final List<ArticleHolder> articles;

    private final TextView tileText;

    public FeaturedFeedViewHolder(View itemView) {
        super(itemView);

        headerImageFrame = (FrameLayout) itemView.findViewById(R.id.header_image_frame);
        headerImage = (ImageView) itemView.findViewById(R.id.header_image);

        headerText = (TextView) itemView.findViewById(R.id.header_title);
        headerBody = (TextView) itemView.findViewById(R.id.header_body);

        articleList = (ViewGroup) itemView.findViewById(R.id.article_list);
        tileText = (TextView) itemView.findViewById(R.id.tile_title);

        // The filter is set once on the ImageView, so every image Picasso later loads into
        // headerImage is drawn darkened.
        headerImage.setColorFilter(AppThemeTinter.darkenFilter());

        // Each direct child of article_list becomes one ArticleHolder in child order, and that
        // order is the story index used by setStories and onClick. The list is immutable, so the
        // number of article slots stays the same for the holder's lifetime.
        ImmutableList.Builder<ArticleHolder> listBuilder = new ImmutableList.Builder<>();
        int children = articleList.getChildCount();
        for (int i = 0; i < children; ++i) {
            View child = articleList.getChildAt(i);
            ArticleHolder holder = new ArticleHolder(child);
            // This holder is the listener for every row, so onClick has to work out which row was
            // tapped by comparing views.
            holder.itemView.setOnClickListener(this);
            listBuilder.add(holder);
        }
        this.articles = listBuilder.build();

        headerImageFrame.setOnClickListener(this);
        tileText.setOnClickListener(this);
    }

    @Override
    public void setTint(@ColorInt int color) {
        // Applies the stream colour to the tile text, the foreground of each article row and the
        // header frame, and the tile's background drawable.
        tileText.setTextColor(color);

        AppThemeTinter tinter = new AppThemeTinter(color, false);
        for (ArticleHolder holder : articles) {
            tinter.tintForeground(holder.itemView);
        }
        tinter.tintForeground(headerImageFrame);

        tinter.tintDrawable(tileText.getBackground());
    }

    @Override
    public void setSectionName(String sectionName) {
        headerText.setText(sectionName);

        Context context = itemView.getContext();
        // The section name is substituted into the featured_story_tile_title_fmt format to build
        // the tile label.
        String title = context.getString(R.string.featured_story_tile_title_fmt, sectionName);
        tileText.setText(title);
    }

    @Override
    public void setHeader(FeaturedStreamData.Header header) {
        // The header's title goes into headerBody, while headerText holds the section name. A null
        // or empty title collapses the body view instead of leaving a blank gap.
        if (Strings.isNullOrEmpty(header.title)) {
            headerBody.setVisibility(View.GONE);
        } else {
            headerBody.setVisibility(View.VISIBLE);
            headerBody.setText(header.title);
        }

        // The placeholder shows until the download finishes, and fit waits for the view to be
        // measured before centre-cropping the image to its size.
        Picasso.with()
                .load(header.backgroundUrl)
                .centerCrop()
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .into(headerImage);

    }

    @Override
    public void setStories(List<FeaturedStreamData.Story> storyList) {
        // With no stories the whole article block is hidden, and none of the rows are touched.
        if (storyList.isEmpty()) {
            articleList.setVisibility(View.GONE);
        } else {
            articleList.setVisibility(View.VISIBLE);

            // Fills as many rows as both lists allow. With 3 rows and 5 stories, rows 0 to 2 get
            // stories 0 to 2 and the rest are dropped. With 3 rows and 2 stories, only rows 0 and
            // 1 are filled.
            int limit = Math.min(articles.size(), storyList.size());
            for (int i = 0; i < limit; ++i) {
                ArticleHolder articleHolder = articles.get(i);
                articleHolder.setStory(storyList.get(i));
            }

            // Hides rows past the story count, for example row 2 when there are 2 stories, so a
            // recycled holder shows no leftovers from earlier data. setStory makes a row visible
            // again.
            for (int i = storyList.size(); i < articles.size(); ++i) {
                articles.get(i).hide();
            }
        }

        itemView.requestLayout();
    }

    @Override
    public void openCategory(Category category) {
        Context context = itemView.getContext();
        // A category-open event is recorded with the session before the category screen is
        // started.
        MLNSession sessionManager = MLNSession.getExistingInstance(context);
        Event event = sessionManager.getEventFactory().createCategoryOpenEvent(category);
        sessionManager.recordEvent(event);

        Intent categoryIntent = MlnUriIntents.forCategory(context, category);
        context.startActivity(categoryIntent);
    }

    @Override
    public void openArticle(MlnUri uri) {
        Context context = itemView.getContext();
        // Builds both a subcategory intent and an article intent for the same uri and passes them
        // to launchIntents, subcategory first.
        Intent subcategoryIntent = MlnUriIntents.forSubcategory(context, uri);
        Intent intent = MlnUriIntents.forArticle(context, uri);
        MlnUriIntents.launchIntents(context, subcategoryIntent, intent);
    }

    @Override
    public void onClick(View v) {
        // Without an attached presenter, the click is ignored.
        FeaturedFeedPresenter presenter = getPresenter();
        if (presenter != null) {
            int id = v.getId();
            // The header frame and the tile are matched by view id. Any other view is looked up by
            // identity among the article rows, and its position becomes the index passed to
            // openArticle.
            if (headerImageFrame.getId() == id) {
                presenter.openHeader();
            } else if (tileText.getId() == id) {
                presenter.openTile();
            } else {
                int idx = 0;
                for (ArticleHolder holder : articles) {
                    if (holder.itemView.equals(v)) {
                        presenter.openArticle(idx);
                        break;
                    }
                    ++idx;
                }
            }
        }

    }

    /**
     * Wraps one article row and fills or hides it for a single story.
     */
    private static class ArticleHolder {

        private final View itemView;
        private final TextView titleView;
        private final TextView bodyView;
        private final ImageView imageView;
        private final View imageFrame;

        public ArticleHolder(View itemView) {
            this.itemView = itemView;

            titleView = (TextView) itemView.findViewById(R.id.article_title);
            bodyView = (TextView) itemView.findViewById(R.id.article_body);
            imageView = (ImageView) itemView.findViewById(R.id.article_image);
            // article_image_frame is optional in the row layout. When it is absent, the ImageView
            // itself is what gets shown or hidden.
            View view = itemView.findViewById(R.id.article_image_frame);
            if (view == null) {
                view = imageView;
            }
            imageFrame = view;

        }

        public void setStory(FeaturedStreamData.Story story) {
            // The row must be made visible again because hide may have collapsed it during an
            // earlier bind.
            itemView.setVisibility(View.VISIBLE);
            titleView.setText(story.title);
            // A null or empty body or imageUrl collapses that part of the row, so a row can show
            // only its title.
            if (Strings.isNullOrEmpty(story.body)) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
                bodyView.setText(story.body);
            }

            if (Strings.isNullOrEmpty(story.imageUrl)) {
                imageFrame.setVisibility(View.GONE);
            } else {
                imageFrame.setVisibility(View.VISIBLE);

                Picasso.with()
                        .load(story.imageUrl)
                        .centerCrop()
                        .fit()
                        .placeholder(R.drawable.image_placeholder)
                        .into(imageView);
            }

        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }

    }

}
