/*
 * Keeps the one connection that UserManager and FriendRequestActivity send on. It stays null until
 * the first successful login, and each later successful login replaces it.
 */
package ak.im.sdk.manager

import ak.application.AKApplication
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration

/** The app's connection to its XMPP server. */
class XMPPConnectionManager private constructor() {
    /**
     * Volatile, so a connection stored by login is seen by other threads.
     */
    @Volatile
    var connection: XMPPConnection? = null

    /** True while connected and logged in. */
    val isEffective: Boolean
        get() = connection?.let { it.isConnected && it.isAuthenticated } ?: false

    /** The app's sign-in: connects to the XMPP server that AppConfigManager's settings name and logs in as the user. */
    fun login(username: String, password: String) {
        val settings = AppConfigManager.getInstance()
        val config = XMPPTCPConnectionConfiguration.builder()
            .setHost(settings.xmppHost)
            .setPort(settings.xmppPort)
            .setXmppDomain(settings.xmppDomain)
            .setUsernameAndPassword(username, password)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
            .build()
        val tcp = XMPPTCPConnection(config)
        // Both steps block and throw on failure before the assignments below, so a failed login
        // leaves connection and AKApplication.appHadLogin as they were. Call it off the main
        // thread.
        tcp.connect().login()
        connection = tcp
        AKApplication.appHadLogin = true
    }

    companion object {
        private val shared by lazy { XMPPConnectionManager() }

        @JvmStatic
        fun getInstance(): XMPPConnectionManager = shared
    }
}
