/*
 * Autocomplete text field that filters at any text length, including empty text. It also offers
 * the Back key to a listener before the input method handles it. The listener is held weakly, so
 * whoever registers it must keep its own reference to it.
 */
package com.obdaro.android.mln.app.ui.weather.search;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * Special {@link android.widget.AutoCompleteTextView} that
 * has an {@link OnBackListener} to pass back  the back button press.
 */
public class WeatherSearchCompleteView extends AppCompatAutoCompleteTextView {

    /**
     * Starts with an empty reference, so get() returns null and Back falls through to the default
     * handling until a listener is set.
     */
    private WeakReference<OnBackListener> wOnBackListener = new WeakReference<OnBackListener>(null);

    public WeatherSearchCompleteView(Context context) {
        super(context);
    }

    public WeatherSearchCompleteView(
            Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeatherSearchCompleteView(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnBackListener(OnBackListener listener) {
        this.wOnBackListener = new WeakReference<>(listener);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener decides first. Returning true consumes Back, and otherwise the superclass's
        // input-method handling runs.
        boolean hasBeenHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            OnBackListener listener = wOnBackListener.get();
            if (listener != null) {
                hasBeenHandled = listener.onBackPressed();
            }
        }
        if (!hasBeenHandled) {
            hasBeenHandled = super.onKeyPreIme(keyCode, event);
        }
        return hasBeenHandled;
    }

    public interface OnBackListener {
        public boolean onBackPressed();
    }
}
