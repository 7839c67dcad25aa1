/*
 * One instance per process, made lazily. lastServerSearchKey is volatile, so a key set on one
 * thread is seen by the others.
 */
package ak.im.sdk.manager

/** Finds servers by the id a person types; remembers the last one searched. */
class AKCDiscoverManager private constructor() {
    @Volatile
    var lastServerSearchKey: String = ""

    companion object {
        private val shared by lazy { AKCDiscoverManager() }

        @JvmStatic
        fun getInstance(): AKCDiscoverManager = shared
    }
}
