/*
 * Shows a Facebook native ad in the stream, using either a full-span layout or a tile layout, both
 * served by this holder. The text setters show their view only for a value that is not null or
 * empty, and the image is loaded by Picasso. setNativeAd moves the ad's interaction registration
 * to this row and replaces the AdChoices view, which is placed against the title inside the
 * RelativeLayout root. A new AdChoices view is built each time an ad is bound.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.presenters.FacebookAdPresenter;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.common.base.Strings;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

public class FacebookAdViewHolder
        extends PresentableViewHolder<FacebookAdPresenter.View, FacebookAdPresenter>
        implements FacebookAdPresenter.View, StreamTintHook.Tintable {

    /**
     * Both factories pass the inflated root; each layout must contain ad_root_view as a
     * RelativeLayout, or the constructor's cast fails.
     */
    public final static ViewHolderFactory<FacebookAdViewHolder> FULL_SPAN_FACTORY =
            new ViewHolderFactory<FacebookAdViewHolder>() {
                @NonNull
                @Override
                public FacebookAdViewHolder createViewHolder(@NonNull ViewGroup parent) {
                    ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                                                               .inflate(R.layout.frontpage_box_ad_facebook_span_layout,
                                                                   parent,
                                                                   false);
                    return new FacebookAdViewHolder(view);
                }

                @NonNull
                @Override
                public Class<FacebookAdViewHolder> getViewHolderType() {
                    return FacebookAdViewHolder.class;
                }
            };

    /**
     * Same as FULL_SPAN_FACTORY, but with the tile layout.
     */
    public final static ViewHolderFactory<FacebookAdViewHolder> TILE_FACTORY =
            new ViewHolderFactory<FacebookAdViewHolder>() {
                @NonNull
                @Override
                public FacebookAdViewHolder createViewHolder(@NonNull ViewGroup parent) {
                    ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(parent.getContext())
                                                                    .inflate(R.layout.frontpage_box_ad_facebook_tile_layout,
                                                                        parent,
                                                                        false);
                    return new FacebookAdViewHolder(viewGroup);
                }

                @NonNull
                @Override
                public Class<FacebookAdViewHolder> getViewHolderType() {
                    return FacebookAdViewHolder.class;
                }
            };

    /**
     * AdChoices view currently added to rootView. It is null until the first setNativeAd and kept
     * so the next call can remove it.
     */
    @Nullable
    private AdChoicesView adChoicesView;

    private final RelativeLayout rootView;
    private final TextView titleView;
    private final ImageView imageView;
    private final Button ctaButtonView;
    private final TextView headlineView;
    private final TextView bodyView;
    /**
     * Right margin in pixels for the AdChoices view. getDimension returns a float that the cast
     * truncates, so 7.5 px becomes 7.
     */
    private final int adChoicePadding;

    public FacebookAdViewHolder(View itemView) {
        super(itemView);

        rootView = (RelativeLayout) itemView.findViewById(R.id.ad_root_view);
        titleView = (TextView) itemView.findViewById(R.id.title);
        imageView = (ImageView) itemView.findViewById(R.id.ad_image);
        ctaButtonView = (Button) itemView.findViewById(R.id.ctaButton);
        headlineView = (TextView) itemView.findViewById(R.id.headline);
        bodyView = (TextView) itemView.findViewById(R.id.body);
        adChoicePadding = (int) itemView.getContext()
                                        .getResources()
                                        .getDimension(R.dimen.stream_title_draw_padding);

    }

    @Override
    public void setBody(String body) {
        if (!Strings.isNullOrEmpty(body)) {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(body);
        } else {
            bodyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setCallToAction(String callToAction) {
        if (!Strings.isNullOrEmpty(callToAction)) {
            ctaButtonView.setVisibility(View.VISIBLE);
            ctaButtonView.setText(callToAction);
        } else {
            ctaButtonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHeadline(String headline) {
        if (!Strings.isNullOrEmpty(headline)) {
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(headline);
        } else {
            headlineView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setImage(String imageUrl) {
        // The placeholder shows while the image loads, and for a null URL only the placeholder is
        // set.
        Picasso.with().load(imageUrl)
               .placeholder(R.drawable.image_placeholder)
               .fit()
               .centerCrop()
               .into(imageView);
    }

    @Override
    public void setSocialContext(String socialContext) {
        // The social context is not shown.
    }

    @Override
    public void setNativeAd(NativeAd ad) {
        // unregisterView releases the ad from any view it was registered with before. The whole
        // row is then registered, so taps anywhere on it count as interaction with the ad.
        ad.unregisterView();
        ad.registerViewForInteraction(itemView);

        // Removes the previous ad's AdChoices view, so a holder that is bound again never shows
        // two.
        if (adChoicesView != null) {
            rootView.removeView(adChoicesView);
        }
        adChoicesView = new AdChoicesView(rootView.getContext(), ad, true);
        // Align the ad choices view with the top, bottom and right edges of the title.
        int anchorId = titleView.getId();
        // Copies width and height from the AdChoicesView's own params into RelativeLayout params,
        // which are needed for the alignment rules below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adChoicesView.getLayoutParams());
        params.addRule(RelativeLayout.ALIGN_TOP, anchorId);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
        params.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
        // Only a right margin is set, which insets the view from the title's right edge by
        // adChoicePadding.
        params.setMargins(0, 0, adChoicePadding, 0);
        adChoicesView.setLayoutParams(params);

        rootView.addView(adChoicesView);
        // Moves the view to the end of the root's child order, so it draws above the title it is
        // aligned over.
        rootView.bringChildToFront(adChoicesView);
    }

    @Override
    public void setTint(@ColorInt int tint) {
        // The title gets the tint directly, in addition to the themed foreground pass over the
        // whole row.
        titleView.setTextColor(tint);
        new AppThemeTinter(tint, false).tintForeground(itemView);
    }
}
