/*
 * Inflates a fixed set of children (meter title, description, optional assist text, divider and
 * action button) and stacks them vertically with its own measuring and layout. onMeasure sums
 * child heights plus border and item padding, dropping one gap for each GONE child, and onLayout
 * places the same children top to bottom in a fixed order using those measured sizes. Clicks on
 * the action button are forwarded to a weakly held Listener as a login request.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.FontUtils;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

/**
 * A view that shows the meter and sign in buttons and manages the rendering and interaction
 * for this prompt.
 */
public class PaywallDialogView extends ViewGroup implements View.OnClickListener {

    private final TextView meterTitle;
    private final TextView meterDescription;
    private TextView assistTextView;
    private final Button actionButton;
    private final View mDividerView;

    private final int mBorderPadding;
    private final int mBorderPaddingTop;
    private final int mBorderPaddingBottom;
    private final int mItemPadding;
    /**
     * Starts as an empty reference so onClick can call get() before any listener is set. Holding
     * it weakly means the view never keeps its listener alive, and a collected listener simply
     * drops the click.
     */
    private WeakReference<Listener> wListener = new WeakReference<>(null);
    private final int mButtonPadding;

    public PaywallDialogView(final Context context) {
        this(context, null);
    }

    public PaywallDialogView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaywallDialogView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated children direct children of this ViewGroup,
        // which onMeasure iterates and onLayout positions.
        inflater.inflate(R.layout.paywall_dialog_view, this, true);

        meterTitle = (TextView) findViewById(R.id.meterTitle);
        meterDescription = (TextView) findViewById(R.id.meterDescription);
        mDividerView = findViewById(R.id.divider);
        actionButton = (Button) findViewById(R.id.actionButton);
        assistTextView = (TextView) findViewById(R.id.assistText);

        actionButton.setBackgroundColor(MobileLocalNews.getAppThemeTinter().getColor());
        actionButton.setOnClickListener(this);

        final Resources resources = getResources();
        mBorderPadding = (int) resources.getDimension(R.dimen.paywall_border_padding);
        mBorderPaddingTop = (int) resources.getDimension(R.dimen.paywall_border_padding_top);
        mBorderPaddingBottom = (int) resources.getDimension(R.dimen.paywall_border_padding_bottom);
        mItemPadding = (int) resources.getDimension(R.dimen.paywall_item_padding);
        mButtonPadding = (int) resources.getDimension(R.dimen.paywall_button_padding);

        FontUtils.setTypeface(actionButton, FontUtils.InternalFont.ROBOTO_MEDIUM);
        setBackgroundColor(resources.getColor(R.color.white));
    }

    public void setMeterTitle(final String title) {
        meterTitle.setText(title);
    }

    public void setMeterDescription(final String description) {
        meterDescription.setText(description);
    }

    public void setActionLabel(final String actionLabel) {
        actionButton.setText(actionLabel);
    }

    public void setListener(final Listener listener) {
        // Replaces any previous listener; passing null stops click forwarding.
        wListener = new WeakReference<>(listener);
    }

    /**
     * Absent hides the view with GONE so it takes no space in measure or layout. Present text
     * needs LinkMovementMethod for its ClickableSpans to receive taps.
     */
    public void setAssistText(final Optional<Spannable> spannable) {
        if (spannable.isPresent()) {
            assistTextView.setText(spannable.get());
            assistTextView.setVisibility(VISIBLE);
            assistTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            assistTextView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        final Listener listener = wListener.get();
        if (listener != null) {
            listener.onLoginRequested(this);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Starts with the top and bottom border plus one item gap between each pair of children.
        // With five children and the assist text gone, this comes to top + bottom + 3 × item
        // padding before any child height is added.
        int itemY = mBorderPaddingTop + mBorderPaddingBottom + mItemPadding * (getChildCount() - 1);
        int maxWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                itemY -= mItemPadding;
                continue;
            }
            final LayoutParams layoutParams = child.getLayoutParams();

            final int horizontalPad;
            // The divider gets no horizontal inset so it can span the full width. The button is
            // inset by the button padding on each side, and text children by the border padding on
            // each side.
            switch (child.getId()) {
                case R.id.actionButton:
                    horizontalPad = mButtonPadding * 2;
                    break;
                case R.id.divider:
                    horizontalPad = 0;
                    break;
                default:
                    horizontalPad = 2 * mBorderPadding;
                    break;
            }

            final int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, horizontalPad,
                            layoutParams.width
                    );
            // itemY doubles as the height used so far, so each later child is offered only the
            // space left after the paddings and the children above it.
            final int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, itemY,
                            layoutParams.height
                    );

            child.measure(childWidthSpec, childHeightSpec);
            itemY += child.getMeasuredHeight();
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
        }

        setMeasuredDimension(maxWidth, itemY);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Children are repositioned only when this view's bounds change, in an order fixed by
        // field rather than by child index.
        if (changed) {
            int itemY = mBorderPaddingTop;
            final int x = mBorderPadding;

            itemY += layoutVertically(meterTitle, x, itemY);
            itemY += mItemPadding;

            itemY += layoutVertically(meterDescription, x, itemY);
            itemY += mItemPadding;

            // The assist text is the only child tested for GONE here; a hidden one gets neither a
            // position nor a gap.
            if (assistTextView.getVisibility() != GONE) {
                itemY += layoutVertically(assistTextView, x, itemY);
                itemY += mItemPadding;
            }

            // The divider starts at x 0 and the button at the button padding, mirroring the
            // horizontal insets used while measuring.
            itemY += layoutVertically(mDividerView, 0, itemY);
            itemY += mItemPadding;

            itemY += layoutVertically(actionButton,
                            mButtonPadding, itemY
                    );
            itemY += mItemPadding;
        }
    }

    /**
     * Places the view at its measured size with its top-left at (x, itemY) and returns its height
     * so the caller can advance its running y offset.
     */
    private int layoutVertically(final View view, final int x, final int itemY) {
        final int viewWidth = view.getMeasuredWidth();
        final int viewHeight = view.getMeasuredHeight();

        view.layout(x, itemY, x + viewWidth, itemY + viewHeight);

        return viewHeight;
    }

    /**
     * An interface that provides callbacks from the view
     */
    public interface Listener {

        /**
         * A login for this site was requested
         *
         * @param view the view that fired the login request
         */
        void onLoginRequested(PaywallDialogView view);

    }
}
