/*
 * Turns jids into the names the app shows and back, and sends presence stanzas and user lookups
 * over the connection held by XMPPConnectionManager. Users learned from lookups are cached by
 * name. Names carrying the splicer are turned back into jids without a lookup. The presence
 * senders throw IllegalStateException while there is no connection, while the lookup turns every
 * failure into null.
 */
package ak.im.sdk.manager

import ak.im.module.User
import ak.im.utils.Log
import ak.im.utils.StringResUtils
import ak.smack.Stranger
import org.jivesoftware.smack.packet.Presence
import java.util.concurrent.ConcurrentHashMap

/** The users the app knows by name, and the presence and lookup requests about them on the server. */
class UserManager private constructor() {
    /**
     * Filled only by getAStrangerFromServer; a later answer for the same name replaces the earlier
     * user.
     */
    private val users = ConcurrentHashMap<String, User>()

    /** The signed-in user, or null. */
    @Volatile
    var userMe: User? = null

    /** The jid's local part, joined by the splicer to its server id when it is on another server. */
    fun getUserNameByJid(jid: String): String {
        val serverId = AppConfigManager.getInstance().getServerIdByJid(jid)
        val name = jid.substringBefore('@')
        // u@localhost gives u, while u@s2/android gives u, the splicer and s2.
        return if (serverId.isNullOrEmpty()) name else name + StringResUtils.SPLICER + serverId
    }

    /** A user the server has answered for; a name with the splicer is resolved from the name itself. */
    fun getUserInfoByName(name: String): User? = users[name]
        ?: if (StringResUtils.isContainsSplicer(name)) {
            // Reverses getUserNameByJid at the last splicer: u, the splicer and s2 give a new User
            // with jid u@s2. The User is made on each call and not cached.
            User(name, name.substringBeforeLast(StringResUtils.SPLICER) + "@" + name.substringAfterLast(StringResUtils.SPLICER))
        } else null

    /** Allows the jid's subscription request and asks for its presence in turn. */
    fun sendSubscribeWithResponse(jid: String?) {
        // The request is answered first and then asked back, so each side ends up subscribed to
        // the other.
        sendSubscribe(Presence.Type.subscribed, jid)
        sendSubscribe(Presence.Type.subscribe, jid)
    }

    /** Sends a presence of the type to the jid; throws while there is no connection. */
    fun sendSubscribe(type: Presence.Type, jid: String?) {
        val connection = checkNotNull(XMPPConnectionManager.getInstance().connection) { "not connected" }
        connection.sendStanza(connection.stanzaFactory.buildPresenceStanza().ofType(type).to(jid).build())
    }

    /** Asks the server for the user by name; null when it has no answer. Users found become known. */
    fun getAStrangerFromServer(name: String): Stranger? = try {
        val connection = checkNotNull(XMPPConnectionManager.getInstance().connection) { "not connected" }
        val request = Stranger(name).apply { setTo(connection.xmppServiceDomain) }
        // nextResultOrThrow throws on no reply or an error reply, which the catch turns into null.
        connection.createStanzaCollectorAndSend(request).nextResultOrThrow<Stranger>().also { stranger ->
            stranger.mQueryedUsers?.forEach { users[it.name] = it }
        }
    } catch (e: Exception) {
        Log.w(TAG, "no answer for $name: $e")
        null
    }

    companion object {
        private const val TAG = "UserManager"
        private val shared by lazy { UserManager() }

        @JvmStatic
        fun getInstance(): UserManager = shared
    }
}
