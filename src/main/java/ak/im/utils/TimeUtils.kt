/*
 * Gives the current time in milliseconds from the device clock, with no correction.
 */
package ak.im.utils

object TimeUtils {
    /** The time in milliseconds that checks against dates use. */
    fun getRightTime(): Long = System.currentTimeMillis()
}
