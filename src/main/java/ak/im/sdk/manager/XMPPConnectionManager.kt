package ak.im.sdk.manager

import org.jivesoftware.smack.XMPPConnection

/** The app's connection to its XMPP server. */
class XMPPConnectionManager private constructor() {
    @Volatile
    var connection: XMPPConnection? = null

    /** True while connected and logged in. */
    val isEffective: Boolean
        get() = connection?.let { it.isConnected && it.isAuthenticated } ?: false

    companion object {
        private val shared by lazy { XMPPConnectionManager() }

        @JvmStatic
        fun getInstance(): XMPPConnectionManager = shared
    }
}
