/*
 * Persists a whole-number percentage from 0 to 100 and edits it with a seek bar plus a text label.
 * The stored int is the single source of truth: value exposes it as a 0..1 fraction, seek bar
 * moves update it and the label live, and releasing the bar persists it and notifies the weakly
 * held listener. The widgets exist only after binding, so sync calls before then change just the
 * stored number.
 */
package com.ixrotor.android.mln.views.preferences

import android.content.Context
import android.content.res.TypedArray
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceViewHolder
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.views.R

class PercentPreference
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.seekBarPreferenceStyle) : Preference(context, attrs, defStyle), SeekBar.OnSeekBarChangeListener {

    interface OnPercentChangedListener {
        fun onPercentChanged(preference: PercentPreference, percent: Float)
    }

    val config: PreferenceConfig = PreferenceConfig.from(context, attrs)

    private var seekBar: SeekBar? = null
    private var textView: TextView? = null

    private  var internalValue: Int = 0

    var value: Float
        get() = internalValue / 100f
        set(percent) {
            // Truncates, so 0.257 becomes 25 and precision below one percent is lost; values
            // outside 0..1 are stored as given.
            internalValue = (100 * percent).toInt()
            syncSeekBar()
        }

    var listener : OnPercentChangedListener? by WeakRef<OnPercentChangedListener>(null)

    override fun onBindViewHolder(view: PreferenceViewHolder?) {
        super.onBindViewHolder(view)
        config.configHolder(view!!)
        val seek = view.findViewById(R.id.seekbar) as? SeekBar ?: throw IllegalStateException (
                "unable to bind percent preference to viewholder without a R.id.seekbar seekbar"
        )
        val text = view.findViewById(R.id.seekbar_value) as? TextView ?: throw IllegalStateException(
                "Unable to bind percent preference to viewholder without a R.id.seekbar_value text view"
        )
        textView = text
        // A max of 100 makes seek bar progress equal the stored percent directly.
        seek.max = 100
        seek.keyProgressIncrement = 1
        seek.setOnSeekBarChangeListener(this)
        seekBar = seek
        syncSeekBar()
    }

    protected override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        internalValue = when {
            // Restoring reads the persisted int, falling back to the default or 0; otherwise the
            // default must be an Int, the type onGetDefaultValue returns.
            restoreValue -> getPersistedInt(defaultValue as? Int ?: 0)
            else -> defaultValue as Int
        }

        syncSeekBar()
    }

    override fun onGetDefaultValue(a: TypedArray?, index: Int): Any = a!!.getInt(index, 0)

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        internalValue = progress
        updateText()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Persisting only on release avoids a write for every intermediate drag position.
        persistInt(internalValue)
        listener?.onPercentChanged(this, value)
    }

    private fun syncSeekBar() {
        seekBar?.progress = internalValue
        updateText()
    }

    private fun updateText() {
        val percentString = context.getString(R.string.percent_preference_format, internalValue)
        textView?.let { text ->
            if (percentString != text.text) {
                text.text = percentString
            }
        }
    }
}
