/*
 * Shows a native content ad from the Google Mobile Ads SDK in the stream, using either a full-span
 * layout or a tile layout, both served by this one holder class. The constructor registers the
 * image, call-to-action, headline and body views with the NativeContentAdView, so the SDK treats
 * them as the ad's assets. The setters fill the text and the image, and setNativeAd binds the ad
 * to the ad view. A text whose value is null or empty hides its view instead of leaving an empty
 * gap.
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
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.presenters.DfpBoxAdPresenter;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

public class DfpBoxAdViewHolder
        extends PresentableViewHolder<DfpBoxAdPresenter.View, DfpBoxAdPresenter>
        implements DfpBoxAdPresenter.View, StreamTintHook.Tintable {

    /**
     * Both factories hand the holder the inflated root for the list, together with the
     * NativeContentAdView found inside it for the asset lookups. The layout must contain
     * nativeContentAdView, otherwise the constructor receives null.
     */
    public final static ViewHolderFactory<DfpBoxAdViewHolder> FULL_SPAN_FACTORY =
            new ViewHolderFactory<DfpBoxAdViewHolder>() {
                @NonNull
                @Override
                public DfpBoxAdViewHolder createViewHolder(@NonNull ViewGroup parent) {
                    ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                                                               .inflate(R.layout.frontpage_box_ad_dfp_span_layout,
                                                                   parent,
                                                                   false);
                    NativeContentAdView adView = (NativeContentAdView) view.findViewById(R.id.nativeContentAdView);
                    return new DfpBoxAdViewHolder(view, adView);
                }

                @NonNull
                @Override
                public Class<DfpBoxAdViewHolder> getViewHolderType() {
                    return DfpBoxAdViewHolder.class;
                }
            };

    /**
     * Same as FULL_SPAN_FACTORY, but with the tile layout.
     */
    public final static ViewHolderFactory<DfpBoxAdViewHolder> TILE_FACTORY =
            new ViewHolderFactory<DfpBoxAdViewHolder>() {
                @NonNull
                @Override
                public DfpBoxAdViewHolder createViewHolder(@NonNull ViewGroup parent) {
                    ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                                                               .inflate(R.layout.frontpage_box_ad_dfp_tile_layout,
                                                                   parent,
                                                                   false);
                    NativeContentAdView adView = (NativeContentAdView) view.findViewById(R.id.nativeContentAdView);
                    return new DfpBoxAdViewHolder(view, adView);
                }

                @NonNull
                @Override
                public Class<DfpBoxAdViewHolder> getViewHolderType() {
                    return DfpBoxAdViewHolder.class;
                }
            };

    /**
     * Ad view inside the root; its subtree is what gets tinted and bound to the ad.
     */
    private final NativeContentAdView adContentAdView;
    private final TextView titleView;
    private final ImageView imageView;
    private final Button ctaButtonView;
    private final TextView headlineView;
    private final TextView bodyView;

    /**
     * root is the list row, while asset views are looked up inside the ad view. The title is not
     * registered with the ad view, so it stays a plain label outside the ad's assets.
     */
    public DfpBoxAdViewHolder(View root, NativeContentAdView itemView) {
        super(root);
        adContentAdView = itemView;
        titleView = (TextView) itemView.findViewById(R.id.title);

        imageView = (ImageView) itemView.findViewById(R.id.ad_image);
        itemView.setImageView(imageView);

        ctaButtonView = (Button) itemView.findViewById(R.id.ctaButton);
        itemView.setCallToActionView(ctaButtonView);

        headlineView = (TextView) itemView.findViewById(R.id.headline);
        itemView.setHeadlineView(headlineView);

        bodyView = (TextView) itemView.findViewById(R.id.body);
        itemView.setBodyView(bodyView);
    }

    @Override
    public void setTint(@ColorInt int tint) {
        titleView.setTextColor(tint);
        new AppThemeTinter(tint, false).tintForeground(adContentAdView);
    }

    @Override
    public void setImage(@Nullable String imageUrl) {
        // The placeholder shows while the image loads, and the image is cropped to fill the
        // measured view.
        Picasso.with().load(imageUrl)
               .placeholder(R.drawable.image_placeholder)
               .fit()
               .centerCrop()
               .into(imageView);
    }

    @Override
    public void setCallToAction(@Nullable CharSequence callToAction) {
        if (callToAction == null || callToAction.length() == 0) {
            ctaButtonView.setVisibility(View.GONE);
        }
        else {
            ctaButtonView.setVisibility(View.VISIBLE);
            ctaButtonView.setText(callToAction);
        }
    }

    @Override
    public void setHeadline(@Nullable CharSequence headline) {
        if (headline == null || headline.length() == 0) {
            headlineView.setVisibility(View.GONE);
        }
        else {
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(headline);
        }
    }

    @Override
    public void setBody(@Nullable CharSequence body) {
        if (body == null || body.length() == 0) {
            bodyView.setVisibility(View.GONE);
        }
        else {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(body);
        }
    }

    @Override
    public void setAdvertiser(@Nullable CharSequence advertiser) {
        // The advertiser is not shown.
    }

    @Override
    public void setNativeAd(@NonNull NativeContentAd ad) {
        adContentAdView.setNativeAd(ad);
    }
}
