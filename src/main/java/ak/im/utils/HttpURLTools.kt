/*
 * Keeps the OSS gateway hosts in a volatile field, so a list set on one thread is seen by every
 * reader.
 */
package ak.im.utils

import app.util.RemoteConfig

object HttpURLTools {
    /** The hosts of the OSS gateway that requests go to. */
    @Volatile
    var ossServerHosts: List<String> = emptyList()
        private set

    /** Takes the hosts given, or without them those of the remote config. */
    fun initOssServerHosts(hosts: List<String>?) {
        // A null list falls back to the two remote-config hosts; an empty list is kept as given.
        ossServerHosts = hosts ?: listOf(RemoteConfig.oss(), RemoteConfig.ossNew())
    }
}
