package testing

import ak.application.AKApplication
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.uitls.AKCCheckPoint
import com.google.gson.JsonParser
import org.jivesoftware.smack.AbstractXMPPConnection
import xmppserver.XmppServer

/**
 * Holds the telemetry access from before signIn, for signOut to put back.
 */
private var savedAccess = AKCCheckPoint.aliyunAccess

/**
 * Signs in as alice through the app's connection manager, on the XMPP stand-in that knows the
 * names, with a telemetry access so that the friendship logs reach a log client.
 */
fun signIn(vararg names: String) {
    AppConfigManager.getInstance().xmppPort = XmppServer.start(0)
    // alice is always added, and every account uses the password pw.
    for (name in listOf(*names, "alice")) XmppServer.accounts[name] = XmppServer.Account(name, "pw", "$name@localhost")
    XMPPConnectionManager.getInstance().login("alice", "pw")
    // Cleared after login, so tests see only the presences sent later.
    XmppServer.presences.clear()
    savedAccess = AKCCheckPoint.aliyunAccess
    // Credentials with an expiration far in the future.
    AKCCheckPoint.aliyunAccess = JsonParser.parseString("{\"expiration\":${Long.MAX_VALUE / 2},\"accessKeyId\":\"id\"," +
        "\"accessKeySecret\":\"secret\",\"securityToken\":\"token\"}").asJsonObject
}

/** Signs out and puts back what signIn changed: connection, login flag, port, accounts and telemetry. */
fun signOut() {
    (XMPPConnectionManager.getInstance().connection as AbstractXMPPConnection?)?.disconnect()
    XMPPConnectionManager.getInstance().connection = null
    AKApplication.appHadLogin = false
    AppConfigManager.getInstance().xmppPort = 5222
    XmppServer.accounts.clear()
    XmppServer.presences.clear()
    XmppServer.declines.clear()
    AKCCheckPoint.aliyunAccess = savedAccess
    // The logs are cleared so that friendshipLogs starts empty for the next test.
    AKCCheckPoint.clients.values.forEach { it.logs.clear() }
}

/** The friendship logs that reached the log clients, oldest first. */
fun friendshipLogs() = AKCCheckPoint.clients.values.flatMap { it.logs.toList() }.filter { it.content["topic"] == "friendship" }
