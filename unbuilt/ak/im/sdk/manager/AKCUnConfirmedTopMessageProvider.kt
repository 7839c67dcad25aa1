/*
 * Keeps a local cache of unconfirmed top messages for the session named by with. last fills the
 * cache from the server when it is empty and needQuery is set, or when forced, and returns its
 * newest entry. remove drops entries by sequence number and sets needQuery again once the cache is
 * empty, so the next last call refetches. confirm only reports sequence numbers to the server and
 * does not change the cache. Every method that touches the list or needQuery is synchronized on
 * the instance.
 */
package ak.im.sdk.manager

import ak.im.module.ChatMessage
import ak.im.utils.Log
import ak.smack.GroupTopMessageConfirmIQ
import ak.smack.GroupUnconfirmedTopMessageGetIQ

data class AKCUnConfirmedTopMessageProvider(
    val with: String,
    val pageSize: Long = 10L,
    val unConfirmedMessages: MutableList<ChatMessage> = mutableListOf(),
    var needQuery: Boolean = true
) {
    @Synchronized
    private fun queryFromServer(): Boolean {
        val session = SessionManager.getInstance().getAKSession(with)
        if (session == null) {
            Log.w(tag, "query,session is null")
            return false
        }
        // The page size is sent negated, so the default of 10 goes out as -10, together with the
        // session's last message sequence number.
        val iq = GroupUnconfirmedTopMessageGetIQ(session.sessionId, session.lastMessageSeqNo, pageSize * -1)
        val response = try {
            NetworkStateManager.instance.sendIQDirectly(iq)
        } catch (e: Exception) {
            Log.e(tag, e.message)
            return false
        }
        if (response is GroupUnconfirmedTopMessageGetIQ) {
            val result = response.getmResponse() ?: return false
            if (result.result.returnCode == 0) {
                // The cache is cleared only once the server returns code 0, so a failed or
                // rejected query keeps the messages already cached.
                unConfirmedMessages.clear()
                result.msgsList.forEach { msg ->
                    // trims every leading and trailing char up to and including a space
                    val chat = MessageManager.parsePacket(msg.content.trim { it <= ' ' })
                    val old = MessageManager.parseGroupChatMessage(chat, false)
                    // Messages that parseGroupChatMessage returns null for are dropped without a
                    // log entry.
                    if (old != null) unConfirmedMessages.add(old)
                }
                Log.d(tag, "query:$with,success!!!")

                return true
            }
        }
        Log.e(tag, "query:$with,error!!!")
        return false
    }

    @Synchronized
    fun add(m: ChatMessage) {
        unConfirmedMessages.add(m)
    }

    fun confirm(seqNos: List<Long>): Boolean {
        val session = SessionManager.getInstance().getAKSession(with)
        if (session == null) {
            Log.w(tag, "confirm,session is null")
            return false
        }
        if (seqNos.isEmpty()) {
            Log.w(tag, "confirm,seqNos is Empty")
            return false
        }
        val iq = GroupTopMessageConfirmIQ(session.sessionId, seqNos)
        val response = try {
            NetworkStateManager.instance.sendIQDirectly(iq)
        } catch (e: Exception) {
            Log.e(tag, e.message)
            return false
        }
        if (response is GroupTopMessageConfirmIQ) {
            val result = response.getmResponse() ?: return false
            if (result.result.returnCode == 0) {
                Log.d(tag, "confirm:$with|$seqNos,success!!!")
                return true
            }
        }
        Log.e(tag, "confirm:$with|$seqNos,error!!!")
        return false
    }

    @Synchronized
    fun last(force: Boolean): ChatMessage? {
        Log.i(tag, "last force query?:$force")
        // With an empty cache and needQuery true this queries; with cached entries it queries only
        // when force is true.
        if ((unConfirmedMessages.isEmpty() && needQuery) || force) {
            // needQuery stays true after a failed query, so the next call retries.
            if (queryFromServer()) needQuery = false
        }
        return if (unConfirmedMessages.isNotEmpty()) unConfirmedMessages.last() else null
    }

    @Synchronized
    fun remove(seqNos: List<Long>) {
        if (seqNos.isNotEmpty()) {
            unConfirmedMessages.removeAll { seqNos.contains(it.getmSeqNO()) }
            if (unConfirmedMessages.isEmpty()) {
                // Emptying the cache allows a new server query on the next last call.
                needQuery = true
            }
        }
    }

    companion object {
        private const val tag = "TOP MESSAGE"
    }
}
