/*
 * Sets a view's visibility to GONE or VISIBLE, with extension functions that forward to the same
 * static helpers.
 */
package h

import android.view.View

object ViewUtil {
    @JvmStatic
    fun gone(view: View) {
        view.visibility = View.GONE
    }

    @JvmStatic
    fun visible(view: View) {
        view.visibility = View.VISIBLE
    }
}

fun View.gone() = ViewUtil.gone(this)

fun View.visible() = ViewUtil.visible(this)
