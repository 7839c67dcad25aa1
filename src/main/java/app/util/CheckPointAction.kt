/*
 * Groups checkpoint records under a name. Because id is declared in the body rather than the
 * constructor, equals and hashCode ignore it and copy() draws a new one.
 */
package app.util

import java.util.UUID

/**
 * A timed action: its points in the order they were made. Valid once every point is; total1 runs
 * from the first point's start to the last time recorded.
 */
data class CheckPointAction(val name: String, val points: MutableList<CheckPointRecord> = mutableListOf()) {
    val id: String = UUID.randomUUID().toString()

    val isValid: Boolean
        get() = points.isNotEmpty() && points.all { it.isValid() }

    /**
     * Example: points whose ps run 100..250 and 300..420 give 420 - 100 = 320. An invalid action
     * gives 0.
     */
    fun total1(): Long = if (isValid) points.maxOf { it.ps.last() } - points.first().ps.first() else 0L
}
