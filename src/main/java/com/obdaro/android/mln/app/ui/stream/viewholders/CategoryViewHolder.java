/*
 * Binds a category tile in the stream: a title, an optional description, an image loaded by
 * Picasso into a frame whose aspect ratio switches between wide and standard, and a stream tint.
 * The TileView setters fill the tile, and a click on the row asks the presenter to launch
 * navigation. navigateToCategory looks up the matching category among those the content retriever
 * knows, records an open event and starts the category screen.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.presenters.CategoryTilePresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.AspectFrameLayout;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

public class CategoryViewHolder
        extends PresentableViewHolder<CategoryTilePresenter.TileView, CategoryTilePresenter>
        implements
        CategoryTilePresenter.TileView, StreamTintHook.Tintable, View.OnClickListener {
    public static final ViewHolderFactory<CategoryViewHolder> FACTORY =
            new ViewHolderFactory<CategoryViewHolder>() {
                @NonNull
                @Override
                public CategoryViewHolder createViewHolder(@NonNull ViewGroup parent) {
                    // Inflates update_category_tile without attaching it, so the holder wraps the
                    // tile root itself.
                    View view = LayoutInflater.from(parent.getContext())
                                              .inflate(R.layout.update_category_tile, parent, false);
                    return new CategoryViewHolder(view);
                }

                @NonNull
                @Override
                public Class<CategoryViewHolder> getViewHolderType() {
                    return CategoryViewHolder.class;
                }
            };

    private final TextView titleView;
    private final TextView descriptionView;
    private final AspectFrameLayout imageFrameView;
    private final ImageView imageView;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
        descriptionView = (TextView) itemView.findViewById(R.id.category_description);
        imageFrameView = (AspectFrameLayout) itemView.findViewById(R.id.image_frame);
        imageView = (ImageView) itemView.findViewById(R.id.image);

        itemView.setOnClickListener(this);
    }

    @Override
    public void setTitle(@Nullable String title) {
        titleView.setText(title);
    }

    @Override
    public void setDescription(@Nullable String description) {
        if (Strings.isNullOrEmpty(description)) {
            imageView.setColorFilter(null);
        }
        else {
            imageView.setColorFilter(AppThemeTinter.darkenFilter());
        }
        descriptionView.setText(description);
    }

    @Override
    public void setImage(@Nullable String imageUrl) {
        // The placeholder shows while the image loads, and for a null URL Picasso makes no request
        // and leaves only the placeholder. fit() waits until the image view has been measured
        // before it sizes the image.
        Picasso.with().load(imageUrl)
               .placeholder(R.drawable.image_placeholder)
               .fit()
               .centerCrop()
               .into(imageView);
    }

    @Override
    public void setWide(boolean wide) {
        // Both ratios are float resources read through a TypedValue with references resolved;
        // getFloat only gives a meaningful value for a resource declared as a float.
        int ratioRes = wide ? R.dimen.wide_image_ratio : R.dimen.standard_image_ratio;
        Resources resources = itemView.getResources();
        TypedValue outValue = new TypedValue();
        resources.getValue(ratioRes, outValue, true);
        imageFrameView.setRatio(outValue.getFloat());
    }

    @Override
    public void navigateToCategory(MlnUri uri) {
        // Takes the first category in the retriever's list that passes the URI's category filter.
        // If none matches, no event is recorded and no screen is opened.
        Optional<Category> categoryOptional = FluentIterable.from(MobileLocalNews.getContentRetriever()
                                                                                 .getCategories())
                                                            .firstMatch(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
        if (categoryOptional.isPresent()) {
            Category category = categoryOptional.get();
            Context context = itemView.getContext();
            MLNSession session = MLNSession.getExistingInstance(context);
            Event event = session.getEventFactory()
                                 .createCategoryOpenEvent(category);
            // The open event is recorded before the category activity is started.
            session.recordEvent(event);
            Intent intent = MlnUriIntents.forCategory(context, category);
            context.startActivity(intent);
        }
    }

    @Override
    public void setTint(@ColorInt int tint) {
        // The title gets the tint directly, in addition to the themed foreground pass over the
        // whole tile.
        titleView.setTextColor(tint);
        new AppThemeTinter(tint, false).tintForeground(itemView);
    }

    @Override
    public void onClick(View v) {
        // If no presenter is attached, the click is ignored.
        CategoryTilePresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.launchNavigation();
        }
    }
}
