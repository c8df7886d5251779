/*
 * Overrides the pre-IME key hook so that a back press while this field is editing hides the soft
 * keyboard and drops focus, instead of reaching the input method. Whichever constructor is used
 * keeps its context to look up the input method service.
 */
package com.bradanor.velocityweather.Map.FavoritePlaces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * A custom {@code EditText} subclass that hides the soft keyboard and clears focus when the back
 * button is pressed while editing.
 */
class LoseFocusEditText extends EditText {
    private final Context context;

    public LoseFocusEditText(Context context) {
        super(context);
        this.context = context;
    }

    public LoseFocusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LoseFocusEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning true consumes back, so the IME never sees it. Any other key returns false and
        // follows normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            this.clearFocus();
            return true;
        }
        return false;
    }
}
