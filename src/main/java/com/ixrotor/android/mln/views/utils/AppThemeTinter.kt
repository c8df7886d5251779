package com.ixrotor.android.mln.views.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.menu.ActionMenuItemView
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ActionMenuView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.ixrotor.android.mln.views.R

/**
 * Represents a color scheme applied to the app as a tint
 *
 * [color] the color used for tinting views
 * [isInverted] when set, bars take [color] as their background and show white text and icons
 * instead of being tinted with [color].
 */
data class AppThemeTinter(@ColorInt val color: Int, val isInverted: Boolean) {

    companion object {
        @JvmStatic
        fun colorizeDrawable(drawable: Drawable, color: Int) {
            drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        @JvmStatic
        fun colorizeImageView(imageView: ImageView, color: Int) {
            imageView.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
        }

        @JvmStatic
        fun colorizeMenu(menu: Menu, menuColor: Int) {
            val colorFilter = PorterDuffColorFilter(menuColor, PorterDuff.Mode.SRC_IN)

            (0 until menu.size()).forEach { i ->
                menu.getItem(i).icon?.colorFilter = colorFilter
            }
        }

        @JvmStatic
        fun colorizeStatusBar(color: Int, windowBackground: Boolean, activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.statusBarColor = color

                if (windowBackground) {
                    activity.window.setBackgroundDrawable(ColorDrawable(color))
                }
            }
        }

        @JvmStatic
        fun colorizeTabLayout(
                tabLayout: TabLayout,
                tabBackgroundDrawable: Drawable?,
                lowlightTextColor: Int,
                highlightTextColor: Int,
                indicatorColor: Int): Unit {

            tabBackgroundDrawable?.run {
                tabLayout.background = this
            }

            tabLayout.setTabTextColors(lowlightTextColor, highlightTextColor)
            tabLayout.setSelectedTabIndicatorColor(indicatorColor)
        }

        @JvmStatic
        fun colorizeToolbar(
                toolbar: Toolbar,
                backgroundDrawable: Drawable?,
                iconColor: Int,
                textColor: Int,
                activity: Activity) {

            backgroundDrawable?.run {
                toolbar.background = this
            }

            val menu = toolbar.menu
            colorizeMenu(menu, iconColor)

            /*
             * Colorize the icons that aren't accessed through the toolbar menu. The navigation
             * icon is just a boring button, as are the action buttons which may adorn the bar.
             */
            val overflowFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

            (0 until toolbar.childCount).forEach { j ->
                val child = toolbar.getChildAt(j)

                /*
                 * Colorize the back button
                 */
                if (child is ImageButton) {
                    val button = child
                    button.drawable.colorFilter = overflowFilter
                }

                /*
                 * Color the title, and subtitle labels
                 */
                if (child is TextView) {
                    val textView = child
                    textView.setTextColor(textColor)
                }

                /*
                 * From API 25 on, recolor the drawables of the action item views (the buttons/icons
                 * on the bar); the filter is applied in a posted runnable.
                 */

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (child is ActionMenuView) {
                        /* recolors the compound drawables aka icons */
                        (0 until child.childCount).forEach { k ->
                            val actionMenuItemView = child.getChildAt(k)
                            if (actionMenuItemView is ActionMenuItemView) {
                                actionMenuItemView.compoundDrawables
                                        .filterNotNull()
                                        .forEach { drawable ->
                                            actionMenuItemView.post({
                                                drawable.colorFilter = overflowFilter
                                            })
                                        }
                            }
                        }
                    }
                }
            }
            toolbar.setTitleTextColor(textColor)
            toolbar.setSubtitleTextColor(textColor)
            setOverflowButtonColor(activity, overflowFilter)
        }

        @JvmStatic
        fun colorizeToolbarSubtitleText(toolbar: Toolbar, textColor: Int): Unit {
            toolbar.setSubtitleTextColor(textColor)
        }

        @JvmStatic
        fun colorizeToolbarTitle(toolbar: Toolbar, textColor: Int): Unit {
            toolbar.setTitleTextColor(textColor)
        }

        /**
         * Finds the overflow button on each layout pass and colorizes it
         */
        private fun setOverflowButtonColor(activity: Activity, colorFilter: PorterDuffColorFilter) {
            val overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description)
            val window = activity.window
            val decorView = window.decorView as ViewGroup
            val viewTreeObserver = decorView.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener { ->
                val outViews = ArrayList<View>()
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                if (outViews.isEmpty()) {
                    return@addOnGlobalLayoutListener
                }
                val overflow = outViews.get(0) as AppCompatImageView
                overflow.colorFilter = colorFilter
            }
        }

        @JvmStatic
        fun darkenFilter(): ColorFilter {
            return PorterDuffColorFilter(ColorUtils.setAlphaComponent(Color.BLACK, 89.25f.toInt()),
                    PorterDuff.Mode.DARKEN)
        }

    }

    /**
     * [color] with its hue retained and its lightness scaled down to a fraction of the original
     */
    val darkColor by lazy {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        hsl[2] = hsl.get(2) * 0.84f
        ColorUtils.HSLToColor(hsl)
    }

    val invertColor by lazy {
        if (isInverted) Color.WHITE else color
    }

    fun tintFilter(): ColorFilter {
        return PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun invertibleColorFilter(): ColorFilter {
        return PorterDuffColorFilter(invertColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * if the drawable is a ripple drawable, use setColor() to achieve a colored pulse effect,
     * othwerise use a tinting filter
     */
    fun tintDrawable(drawable: Drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable is RippleDrawable) {
            // RippleDrawable is tinted through its ripple color
            (drawable as RippleDrawable).setColor(ColorStateList.valueOf(color))
        } else {
            drawable.colorFilter = this.tintFilter()
        }
    }

    /**
     * Tints the foreground drawable of the view, if it has one
     */
    fun tintForeground(view: View) {
        val drawable = if (view is FrameLayout) {
            view.foreground
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Getting the foreground drawable
            view.foreground
        } else null

        drawable?.run {
            // Effect depends on the apiLevel
            this@AppThemeTinter.tintDrawable(this)
        }
    }

    /**
     * A convenience method; if the theme is inverted, then an inflater for the context
     * wrapped in the inverted action bar theme is returned.
     */
    fun inflater(context: Context): LayoutInflater {
        val ctx: Context = if (isInverted)
            ContextThemeWrapper(context, R.style.InvertedActionBar)
        else
            context

        return LayoutInflater.from(ctx)
    }

    fun tintActivity(activity: AppCompatActivity, toolbar: Toolbar?) {
        if (isInverted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.statusBarColor = darkColor
                val appInfo = activity.applicationInfo
                val pm = activity.packageManager
                val appName = pm.getApplicationLabel(appInfo) as String
                val icon = pm.getApplicationIcon(appInfo) as? BitmapDrawable
                activity.setTaskDescription(ActivityManager.TaskDescription(appName, icon?.bitmap,
                        color))
            }
            activity.supportActionBar?.let { it.setBackgroundDrawable(ColorDrawable(color)) }
        }
        if (toolbar != null) {
            // Tint the overflow and navigation icons
            val gray = invertibleColorFilter()

            if (isInverted) {
                toolbar.setTitleTextColor(invertColor)
                (0 until toolbar.childCount).forEach {
                    if (toolbar.getChildAt(it) is TextView) {
                        val textView = toolbar.getChildAt(it) as TextView
                        textView.setTextColor(Color.WHITE)
                    }
                }
            }

            toolbar.overflowIcon?.colorFilter = gray
            toolbar.navigationIcon?.colorFilter = gray
        }
    }

    fun tintAppBar(appBarLayout: AppBarLayout, tabLayout: TabLayout?) {
        if (isInverted) {
            appBarLayout.setBackgroundColor(color)
            tabLayout?.run {
                val inactiveTabText = ContextCompat.getColor(this.context, R.color.inactive_white_text)
                this.setTabTextColors(inactiveTabText, Color.WHITE)
            }
        } else {
            tabLayout?.run {
                this.setSelectedTabIndicatorColor(color)
            }
        }
    }
}
