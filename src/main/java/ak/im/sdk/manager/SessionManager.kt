/*
 * Reads the session list afresh from KeyValueDb on every call, with no cache, so each getter sees
 * the latest stored JSON.
 */
package ak.im.sdk.manager

import ak.db.KeyValueDb
import ak.im.module.AKSessionBean
import ak.im.module.ChatHisBean
import com.alibaba.fastjson.JSON

/** The user's chat sessions, kept in the app's key-value store as a JSON list, most recent first. */
class SessionManager private constructor() {
    /** The recent chats, most recent first. */
    val recentSession: List<ChatHisBean>
        get() = sessions().map { ChatHisBean(it.with) }

    /** The session with that jid, or null. */
    fun getAKSession(with: String?): AKSessionBean? = sessions().find { it.with == with }

    /**
     * An empty or absent value gives an empty list. With duplicate jids, getAKSession returns the
     * first.
     */
    private fun sessions(): List<AKSessionBean> =
        KeyValueDb.KV().getString(SESSIONS_KEY, "").ifEmpty { null }?.let { JSON.parseArray(it, AKSessionBean::class.java) } ?: emptyList()

    companion object {
        const val SESSIONS_KEY = "recent_sessions"
        private val shared by lazy { SessionManager() }

        @JvmStatic
        fun getInstance(): SessionManager = shared
    }
}
