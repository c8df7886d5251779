// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.ui.SubtitleView: shows the cues' text (none are
// decoded here), sized from the user's captioning settings.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.google.android.exoplayer2.text.TextRenderer;

import java.util.List;

public final class SubtitleView extends TextView implements TextRenderer.Output {
    /** Text size as a fraction of the view height, as ExoPlayer's default. */
    private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleView(final Context context) {
        this(context, null);
    }

    public SubtitleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cues are joined by their toString, one per line, unlike ExoPlayer, which draws each cue's
     * text at its own position and style.
     */
    public void setCues(final List<?> cues) {
        final StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (final Object cue : cues) {
                text.append(text.length() > 0 ? "\n" : "").append(cue);
            }
        }
        setText(text);
    }

    /**
     * Only the two colors are used here, unlike ExoPlayer, which applies the whole caption style.
     */
    public void setUserDefaultStyle() {
        final CaptioningManager manager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        if (manager != null && manager.isEnabled()) {
            final CaptioningManager.CaptionStyle style = manager.getUserStyle();
            setTextColor(style.foregroundColor);
            setBackgroundColor(style.backgroundColor);
        }
    }

    public void setUserDefaultTextSize() {
        final CaptioningManager manager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        final float scale = manager != null && manager.isEnabled() ? manager.getFontScale() : 1f;
        textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION * scale;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, h * textSizeFraction);
    }
}
