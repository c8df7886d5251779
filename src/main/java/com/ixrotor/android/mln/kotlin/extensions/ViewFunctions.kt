/*
 * Small helpers for views: reading styled attributes with guaranteed recycling, setting up a
 * WebView for articles, looking up child views that must exist, and function-call forms of margin
 * properties declared elsewhere.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import java.io.File

// Function forms of the view properties of ViewExtensions.kt (their getters have the same JVM names).

inline fun <T> styledAttributes(attrs: AttributeSet?, context: Context, styleable: IntArray, body: TypedArray.() -> T): T {
    val array = context.obtainStyledAttributes(attrs, styleable)
    // The finally block recycles the TypedArray whether the body returns or throws.
    try {
        return array.body()
    } finally {
        array.recycle()
    }
}

@SuppressLint("SetJavaScriptEnabled")
fun WebView.articleConfig(cacheDir: File) {
    settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        loadWithOverviewMode = true
        // Wide viewport with overview mode lays pages out at their own width and zooms out to fit
        // the screen.
        useWideViewPort = true
        setAppCachePath(cacheDir.path)
        setAppCacheEnabled(true)
        cacheMode = WebSettings.LOAD_DEFAULT
    }
}

/**
 * Same lookup as findViewByIdOrThrow under another name.
 */
fun <T : View> View.bind(@IdRes id: Int): T = findViewByIdOrThrow(id)

fun <T : View> View.findViewByIdOrThrow(@IdRes id: Int): T =
    findViewById<T>(id) ?: throw IllegalStateException("No view ${resources.getResourceEntryName(id)} in $this")

fun <T : View> View.getInflatedSubview(@IdRes id: Int): T = findViewByIdOrThrow(id)

fun RecyclerView.ViewHolder.getContext(): Context = itemView.context

fun View.getMargins(): ViewGroup.MarginLayoutParams? = margins

fun ViewGroup.MarginLayoutParams?.getTop(): Int = top

fun ViewGroup.MarginLayoutParams?.getBottom(): Int = bottom

fun ViewGroup.MarginLayoutParams?.getWidth(): Int = width

fun ViewGroup.MarginLayoutParams?.getHeight(): Int = height
