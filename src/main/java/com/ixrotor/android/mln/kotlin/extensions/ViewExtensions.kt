/*
 * Extension helpers for Android views: iterating children, typed lookups by id that throw
 * IllegalStateException when the view is missing or of the wrong type, posting one-shot or
 * repeating runnables, one-shot and persistent layout callbacks, debug names, visibility binding
 * and manual placement. The posting and listener helpers return what they register, so callers can
 * keep it and remove it later. placeView relies on the margin properties at the end, which read
 * absent margin params as zero.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * The index starts at -1 and next pre-increments, so children 0 to childCount-1 are read.
 * childCount is re-read on every hasNext, so adding or removing children while iterating shifts
 * which ones appear.
 */
fun <T : ViewGroup> T.allViews(): Sequence<View> = object : Iterator<View> {
    var i = -1
    private val receiver = this@allViews

    override fun hasNext() = i + 1 < receiver.childCount
    override fun next() = receiver.getChildAt(++i)
}.asSequence()

val <T : ViewGroup> T.allViews: Sequence<View> get() = allViews()

inline fun <reified RESULT : View> View.findView(@IdRes id: Int): RESULT {
    // The safe cast gives null both for an unknown id and for a view of another type, so both
    // cases throw the same error.
    val view = findViewById<View>(id) as? RESULT

    if (view == null) {
        throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${RESULT::class.java.simpleName}")
    }

    return view
}

/**
 * body runs on the found view before it is returned.
 */
inline fun <reified RESULT : View> View.findView(@IdRes id: Int, body: RESULT.() -> Unit): RESULT {
    val view = findViewById<View>(id) as? RESULT

    if (view == null) {
        throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${RESULT::class.java.simpleName}")
    }

    body(view)

    return view
}

/**
 * map stops at the first failed lookup by throwing, so the result holds either every view, in
 * idList order, or none.
 */
inline fun <T : View, reified RESULT : View> T.findViewList(@IdRes vararg idList: Int): List<RESULT> {
    return idList.map {
        val view = findViewById<View>(it) as? RESULT

        if (view == null) {
            throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(it)} and type ${RESULT::class.java.simpleName}")
        }

        return@map view
    }
}

inline fun <T : View, reified RESULT : View> T.findViewList(@IdRes idList: IntArray, body: RESULT.() -> Unit): List<RESULT> {
    // Every view is looked up first; body runs only once all of them were found
    val allViews = findViewList<T, RESULT>(*idList)

    allViews.forEach { it.body() }

    return allViews
}

/**
 * The first run comes after start ms, or after delayMillis when start is null. Each later run
 * comes delayMillis after the previous one while action returns true, and returning false ends the
 * loop. The returned Runnable can be passed to removeCallbacks to stop it early.
 */
fun <T : View> T.postLoop(delayMillis: Long, start: Long? = null, action: T.() -> Boolean): Runnable = object : Runnable {
    override fun run() {
        //Note:指定Receiver
        if (action()) {
            // Inside the object expression, this is the Runnable, which reposts itself on the
            // view.
            postDelayed(this, delayMillis)
        }
    }
}.apply {
    postDelayed(this, start ?: delayMillis)
}

val RecyclerView.ViewHolder.context: Context
    get() = itemView.context

/**
 * A delay of zero or less uses post, so the action runs on a later turn of the message loop.
 */
fun <T : View> T.postClosure(delayMillis: Long = 0, action: T.() -> Unit) = Runnable {
    action(this)
}.apply {
    if (delayMillis > 0) {
        postDelayed(this, delayMillis)
    } else {
        post(this)
    }
}

/**
 * The listener removes itself before calling body, so body runs at most once, even if body
 * triggers another layout.
 */
fun <VIEW : View> VIEW.onNextLayout(body: VIEW.() -> Unit): View.OnLayoutChangeListener {
    val listener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            removeOnLayoutChangeListener(this)
            body()
        }
    }

    addOnLayoutChangeListener(listener)

    return listener
}

/**
 * Unlike onNextLayout, this stays registered and fires on every global layout until the returned
 * listener is removed from the viewTreeObserver.
 */
fun <VIEW : View> VIEW.addGlobalLayoutListener(listener: VIEW.() -> Unit): ViewTreeObserver.OnGlobalLayoutListener {
    val treeListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            listener()
        }
    }

    viewTreeObserver.addOnGlobalLayoutListener(treeListener)

    return treeListener
}

/**
 * Returns "null" for a null view and for an id with no resource name, such as an unset id, because
 * NotFoundException is caught.
 */
fun <V : View> V?.resName(): String {
    return this?.let {
        try {
            it.resources.getResourceName(it.id)
        } catch (e: Resources.NotFoundException) {
            null
        }
    } ?: "null"
}

fun <V : View> V?.logName(): String {
    // A null view gives "[null@00000000 (null)]".
    return "[${this?.javaClass?.simpleName}@${String.format("%08x", this?.hashCode() ?: 0)} (${this?.resName()})]"
}

/**
 * GONE frees the view's layout space, while INVISIBLE keeps it. binder runs only for a non-null
 * value, after the view is made visible.
 */
fun <V : View, P> V.bindOrHide(value: P?, invisible: Boolean = false, binder: (V.(P) -> Unit)? = null): P? {
    if (value != null) {
        this.visibility = View.VISIBLE
        binder?.invoke(this, value)
    } else {
        this.visibility = if (invisible) View.INVISIBLE else View.GONE
    }

    return value
}

/**
 * Measurement must have run first. For example, with topLeft (0,0), margins of 4 on every side and
 * a 100x50 view, the view is laid out at (4,4)-(104,54). The same Point is then moved to (108,58)
 * and returned.
 */
fun <V : View> V.placeView(topLeft: Point): Point {
    val x = topLeft.x + margins.left
    val y = topLeft.y + margins.top

    layout(x, y, x + measuredWidth, y + measuredHeight)

    topLeft.offset(measuredWidth + margins.width, measuredHeight + margins.height)

    return topLeft
}

/**
 * This is null when the layout params carry no margins, and the properties below read that as 0.
 */
val View.margins: ViewGroup.MarginLayoutParams?
    get() = layoutParams as? ViewGroup.MarginLayoutParams

val ViewGroup.MarginLayoutParams?.left: Int
    get() = this?.leftMargin ?: 0

val ViewGroup.MarginLayoutParams?.top: Int
    get() = this?.topMargin ?: 0

val ViewGroup.MarginLayoutParams?.right: Int
    get() = this?.rightMargin ?: 0

val ViewGroup.MarginLayoutParams?.bottom: Int
    get() = this?.bottomMargin ?: 0

val ViewGroup.MarginLayoutParams?.width: Int
    get() = left + right

val ViewGroup.MarginLayoutParams?.height: Int
    get() = bottom + top

/**
 * With attach true, LayoutInflater returns this parent rather than the inflated view.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int, attach: Boolean = true): View {
    return LayoutInflater.from(context).inflate(layout, this, attach)
}

val Context.density: Float
    get() = resources.displayMetrics.density
