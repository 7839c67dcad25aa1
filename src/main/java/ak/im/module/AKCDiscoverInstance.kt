/*
 * Servers are kept in a process-wide concurrent map, in memory only. Saving a second server under
 * the same key replaces the first, and an unknown key gives null.
 */
package ak.im.module

import java.util.concurrent.ConcurrentHashMap

/** A server found by discovery, with the country it serves from and its location code. */
data class AKCDiscoverInstance(val key: String, val geo: String, val location: String) {
    companion object {
        private val found = ConcurrentHashMap<String, AKCDiscoverInstance>()

        /** Keeps a server that discovery found, under its search key. */
        fun save(instance: AKCDiscoverInstance) {
            found[instance.key] = instance
        }

        fun queryDiscoverInstanceBy(key: String): AKCDiscoverInstance? = found[key]
    }
}
