/*
 * Reads app strings without a caller's context, and builds user names and jids by joining a name
 * to the domain of the live XMPP connection.
 */
package ak.im.utils

import ak.im.AkeyChatService
import ak.im.sdk.manager.XMPPConnectionManager

object StringResUtils {
    /**
     * Always uses the service's context, so ResourceUtils still prefers the language pack's text.
     */
    fun getStrByResId(id: Int): String = ResourceUtils.getString(AkeyChatService.get(), id)

    /** Joins a user's name to the id of the server it is on. */
    const val SPLICER = "_"

    /** True for the name of a user on another server. */
    fun isContainsSplicer(name: String?): Boolean = name?.contains(SPLICER) == true

    /** The jid of a user name on the server the app is connected to, e.g. customerservice@server. */
    fun getJidByName(name: String): String =
        name + "@" + (XMPPConnectionManager.getInstance().connection?.xmppServiceDomain ?: "")
}
