/*
 * Shows a native box ad in a stream as a title and an image, with the image as the only click
 * target. The presenter supplies the image URL and decides when to open the ad or record an
 * impression. openAd and fireImpression then pass the click or impression on to the NativeAd
 * together with a context. Taps are dropped while no presenter is attached.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.NativeAd;
import com.obdaro.android.mln.app.ui.stream.presenters.MlnBoxAdPresenter;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

public class MlnBoxAdViewHolder
        extends PresentableViewHolder<MlnBoxAdPresenter.View, MlnBoxAdPresenter>
        implements MlnBoxAdPresenter.View, StreamTintHook.Tintable, View.OnClickListener {

    /**
     * Inflates frontpage_box_ad_mln_layout without attaching it, so the parent container adds the
     * view later.
     */
    public static final ViewHolderFactory<MlnBoxAdViewHolder> FACTORY = new ViewHolderFactory<MlnBoxAdViewHolder>() {
        @NonNull
        @Override
        public MlnBoxAdViewHolder createViewHolder(@NonNull ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.frontpage_box_ad_mln_layout, parent, false);
            return new MlnBoxAdViewHolder(view);
        }

        @NonNull
        @Override
        public Class<MlnBoxAdViewHolder> getViewHolderType() {
            return MlnBoxAdViewHolder.class;
        }
    };

    private final TextView titleView;
    private final ImageView imageView;

    public MlnBoxAdViewHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.title);
        imageView = (ImageView) itemView.findViewById(R.id.ad_image);
        // Only the image is clickable, so taps on the title or elsewhere on the card do nothing
        // here.
        imageView.setOnClickListener(this);
    }

    @Override
    public void setTint(@ColorInt int color) {
        // The title takes the colour directly, while the tinter is applied to the foreground of
        // the whole card.
        titleView.setTextColor(color);
        new AppThemeTinter(color, false)
                .tintForeground(itemView);
    }

    @Override
    public void setImage(String imageUrl) {
        // Loaded without a placeholder or fit, so the view stays empty until the download finishes
        // and the image keeps Picasso's default sizing.
        Picasso.with().load(imageUrl).into(imageView);
    }

    @Override
    public void openAd(NativeAd ad) {
        Context context = itemView.getContext();
        ad.handleClick(context, null);
    }

    @Override
    public void fireImpression(NativeAd ad) {
        ad.recordImpression(imageView.getContext());
    }

    @Override
    public void onClick(View v) {
        MlnBoxAdPresenter presenter = getPresenter();
        if (presenter != null) {
            presenter.launchAd();
        }
    }
}
