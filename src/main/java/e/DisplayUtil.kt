/*
 * Converts dp to px using the context's density, or the system's when the context is null,
 * rounding by adding 0.5 before truncating.
 */
package e

import android.content.Context
import android.content.res.Resources

object DisplayUtil {
    /** Density-independent pixels in pixels of the context's screen, e.g. 133dp is 399px at density 3. */
    fun dipToPx(context: Context?, dip: Float): Int =
        (dip * (context?.resources ?: Resources.getSystem()).displayMetrics.density + 0.5f).toInt()
}
