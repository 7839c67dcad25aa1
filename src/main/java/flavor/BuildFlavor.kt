/*
 * Holds the build's flavor name as a constant; isFlavor matches a name against it exactly,
 * including case.
 */
package flavor

/** The flavor this build of the app is. */
object BuildFlavor {
    const val FLAVOR = "zenchat"

    @JvmStatic
    fun isFlavor(name: String): Boolean = FLAVOR == name
}
