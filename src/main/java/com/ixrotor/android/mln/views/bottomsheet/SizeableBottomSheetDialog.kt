package com.ixrotor.android.mln.views.bottomsheet

import android.content.Context
import android.os.Bundle
import android.support.annotation.StyleRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.ixrotor.android.mln.views.R

/**
 * Bottom sheet dialog that peeks at the sheet's full measured height, with its width taken from
 * [R.dimen.map_preference_bottom_width] (full width when that is not positive).
 */
class SizeableBottomSheetDialog(context: Context, @StyleRes theme: Int) :
        BottomSheetDialog(context, theme) {
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        val sheet = findViewById<View?>(R.id.design_bottom_sheet) ?: throw IllegalStateException("Unable to find " +
                "bottom sheet behavior view for dialog")
        // set the peek height once, after the sheet's next layout
        sheet.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                sheet.removeOnLayoutChangeListener(this)
                BottomSheetBehavior.from(sheet).peekHeight = sheet.measuredHeight
            }
        })
        val width = context.resources.getDimensionPixelSize(R.dimen.map_preference_bottom_width).takeIf { it > 0 }
                ?: MATCH_PARENT
        window!!.setLayout(width, MATCH_PARENT)
    }
}
