/*
 * A dialog for picking an RGB color in three ways: red, green and blue seek bars, a six-digit hex
 * text field, or setColor from code. All three paths write the shared color field and then go
 * through updateColors, which keeps the bars, the hex hint and the swatch in step. A bar move
 * rebuilds the color from all three bars. A complete, valid hex entry is parsed into the color and
 * pushed to the bars. The set button and the keyboard Done action both hand the current color to
 * the listener. The listener is held only weakly, so the caller must keep its own strong
 * reference.
 */
package com.obdaro.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maxmediava.id2924.R;
import com.ixrotor.android.mln.views.LabeledSeekBar;

import java.lang.ref.WeakReference;

public class ColorPicker extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private EditText hexEntry;
    private SeekBar redBar;
    private SeekBar greenBar;
    private SeekBar blueBar;
    private View swatch;
    /**
     * Starts as an empty reference rather than null, so notifySelected can call get() before any
     * listener is set.
     */
    private WeakReference<OnColorSelected> listenerRef = new WeakReference<>(null);
    @ColorInt
    private int color;

    public interface OnColorSelected {
        void onColorSelected(@ColorInt int color);
    }

    public ColorPicker(@NonNull Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);

        swatch = findViewById(R.id.picker_swatch);

        // Each bar is tinted and labelled in its channel's color, and registers this dialog as its
        // change listener.
        redBar = configureSeekBar(R.id.picker_red_seek, Color.RED);
        greenBar = configureSeekBar(R.id.picker_green_seek, Color.GREEN);
        blueBar = configureSeekBar(R.id.picker_blue_seek, Color.BLUE);

        hexEntry = (EditText) findViewById(R.id.picker_hex_edit);
        hexEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // NOP
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips every character that is not a hex digit. For example, "ff-88" becomes
                // "ff88".
                String source = s.toString();
                StringBuilder filtered = new StringBuilder(source.length());

                for(int i = 0; i < source.length(); i++) {
                    if(Character.digit(source.charAt(i), 16) > -1) {
                        filtered.append(source.charAt(i));
                    }
                }

                // Only text that was already clean and exactly six digits long is parsed. For
                // example, "ff8800" becomes "#ff8800", giving 0xFFFF8800. Shorter text leaves the
                // color unchanged.
                if(filtered.toString().equals(source)) {
                    if(source.length() == 6) {
                        parseColor("#" + s.toString());
                    }
                } else {
                    // Replacing the text triggers this watcher again, and that second pass sees
                    // only the filtered digits.
                    s.clear();
                    s.append(filtered.toString());
                }
            }
        });
        hexEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action is consumed; any other action returns false so the default
                // handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    notifySelected();
                    handled = true;
                }

                return handled;
            }
        });

        findViewById(R.id.picker_set_color).setOnClickListener(this);
    }

    public ColorPicker setListener(OnColorSelected listener) {
        listenerRef = new WeakReference<>(listener);
        return this;
    }

    /**
     * Pushes the channels of the given color to the bars, hint and swatch.
     */
    public ColorPicker setColor(@ColorInt int color) {
        this.color = color;
        updateColors(true);
        return this;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    /**
     * On a malformed string the color is left unchanged and nothing is refreshed; returns whether
     * parsing succeeded.
     */
    private boolean parseColor(String colorString) {
        boolean good = true;

        try {
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            good = false;
        }

        if(good) {
            updateColors(true);
        }

        return good;
    }

    private LabeledSeekBar configureSeekBar(@IdRes int id, @ColorInt int color) {
        LabeledSeekBar seekBar = (LabeledSeekBar) findViewById(id);

        seekBar.setOnSeekBarChangeListener(this);
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.setTextPaint(
                color,
                getContext().getResources().getDimension(R.dimen.picker_label_size),
                Typeface.DEFAULT_BOLD
        );

        return seekBar;
    }

    /**
     * The channels are read before any bar moves, so onProgressChanged callbacks fired by
     * setProgress cannot change what is pushed. shouldSup is false when a user drag caused the
     * change, because the bars already hold those values. The hint shows the color as uppercase
     * hex; for example, 0xFFFF8800 gives "FF8800".
     */
    private void updateColors(boolean shouldSup) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        if(shouldSup) {
            redBar.setProgress(red);
            greenBar.setProgress(green);
            blueBar.setProgress(blue);
        }

        hexEntry.setHint(String.format("%02X%02X%02X", red, green, blue));
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onClick(View v) {
        notifySelected();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The color is rebuilt from all three bars, not just the one that moved.
        color = Color.rgb(
                redBar.getProgress(),
                greenBar.getProgress(),
                blueBar.getProgress()
        );

        // Only user drags clear the hex text so the hint shows the new value. Programmatic moves
        // made by parseColor skip this step, so they do not wipe the digits the user just typed.
        if(fromUser) {
            hexEntry.getEditableText().clear();
            hexEntry.setError(null);
            updateColors(false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // NOP
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // NOP
    }

    /**
     * Does nothing if no listener was set or the listener has been garbage collected; the dialog
     * is not dismissed here.
     */
    private void notifySelected() {
        OnColorSelected listener = listenerRef.get();

        if(listener != null) {
            listener.onColorSelected(color);
        }
    }
}
