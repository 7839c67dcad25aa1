/*
 * Presents the notification list of one notification session. Pages are queried through
 * NotificationManger's Rx query and stranger users are handled while connected. Each batch is
 * handed to the view on the main thread, then checked against the server so that deleted or hidden
 * messages are dropped. On a first load in the all tab, the batch may be replaced by messages
 * pulled from the server. messagePool is cleared and refilled by updateMessagesStatus and
 * loadServerMessages and read later by processMessage, while pageIndex drives the paging offset.
 */
package ak.presenter.impl

import ak.im.module.ChatMessage
import ak.im.module.MessagePool
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.NotificationManger
import ak.im.sdk.manager.SessionManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.Log
import ak.im.utils.TimeUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import view.NotificationView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import presenter.NotificationPresenter

/**
 * 通知界面presenter
 */
class NotificationPresenterImpl(private val view: NotificationView) : NotificationPresenter {

    //查询的分页条目
    private var pageIndex = 0
    //分页offset
    private var queryOffset = 0
    //在notify列表里面的chat信息
    private val pendingMessages = mutableListOf<ChatMessage>()
    //使用默认配置的信息pool
    private val messagePool = MessagePool()
    //通知的session
    private val session = SessionManager.getInstance().getAKSession(getNotificationWith2())

    /**
     * Gives the "with" id of the notification session, used both to look up the session and to
     * clear its unread count.
     */
    private fun getNotificationWith2(): String {
        return NotificationManger.getInstance().notificationWith
    }

    companion object {
        private const val TAG = "NotificationPresenterImpl"
        /**
         * Page size, also the minimum count requested from the server and the cap on server
         * messages kept in the list.
         */
        private const val DEFAULT_NOTIFY_MESSAGE_COUNT = 20
    }

    /**
     * 查询更多通知
     */
    override fun loadNextPage() {
        // Offset of the next page, e.g. pageIndex 0 gives 20 and pageIndex 1 gives 40; pageIndex
        // changes only in onPageLoaded, so a second call before the first succeeds queries the
        // same offset.
        queryOffset = (pageIndex + 1) * DEFAULT_NOTIFY_MESSAGE_COUNT
        // Thread hops: query and stranger handling on io, view.addData on the main thread, status
        // check on io, result on the main thread; whatever addData returns is what the status
        // check receives.
        NotificationManger.getInstance().queryNotificationListWithRx(
                queryOffset,
                DEFAULT_NOTIFY_MESSAGE_COUNT,
                view.getNotificationListType())
                .subscribeOn(Schedulers.io())
                .map { notifyMessage ->
                    strangerUsersStep(notifyMessage)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { notifyMessages ->
                    addDataStep(notifyMessages)
                }
                .observeOn(Schedulers.io())
                .map { notificationMessages ->
                    updateMessagesStatusStep(notificationMessages)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(view.bindAutoDispose())
                .subscribe({ notificationMessages ->
                    onPageLoaded(notificationMessages)
                }) { throwable ->
                    onPageLoadError(throwable)
                }
    }

    private fun strangerUsersStep(notifyMessage: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return handleStrangerUsers(notifyMessage)
    }

    private fun addDataStep(notifyMessages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return view.addData(notifyMessages)
    }

    private fun updateMessagesStatusStep(notificationMessages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return updateMessagesStatus(notificationMessages)
    }

    /**
     * 加载最新的通知信息
     */
    override fun loadNotifications() {
        // Same first page at offset 0, but refreshData replaces the view content; after the status
        // check the list may be swapped for server messages, so stranger handling runs again on
        // the final list.
        NotificationManger.getInstance().queryNotificationListWithRx(
                0,
                DEFAULT_NOTIFY_MESSAGE_COUNT,
                view.getNotificationListType())
                .subscribeOn(Schedulers.io())
                .map { notifyMessages ->
                    strangerUsersRefreshStep(notifyMessages)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .map { notificationMessages ->
                    refreshDataStep(notificationMessages)
                }
                .observeOn(Schedulers.io())
                .map { notifyMessages ->
                    updateMessagesStatusLoadStep(notifyMessages)
                }
                .observeOn(Schedulers.io())
                .map { notifyMessages ->
                    loadServerMessagesStep(notifyMessages)
                }
                .map { notifyMessages ->
                    strangerUsersFinalStep(notifyMessages)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(view.bindAutoDispose())
                .subscribe({ notificationMessages ->
                    onNotificationsLoaded(notificationMessages)
                }, { throwable ->
                    onLoadNotificationsError(throwable)
                })
        // Logged once the chain is subscribed, not when loading finishes, since every step runs
        // asynchronously.
        Log.i(TAG, "load-msg-complete")
    }

    private fun strangerUsersRefreshStep(notifyMessages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return handleStrangerUsers(notifyMessages)
    }

    private fun refreshDataStep(notificationMessages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return view.refreshData(notificationMessages)
    }

    private fun updateMessagesStatusLoadStep(notifyMessages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return updateMessagesStatus(notifyMessages)
    }

    private fun loadServerMessagesStep(notifyMessages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return loadServerMessages(notifyMessages, view.getNotificationListType())
    }

    private fun strangerUsersFinalStep(notifyMessages: MutableList<ChatMessage>): MutableList<ChatMessage> {
        return handleStrangerUsers(notifyMessages)
    }

    override fun clearUnread() {
        if (isConnectionEffective()) {
            // When connected, unread is cleared remotely and locally with count 0 and the current
            // time as a string; offline only the local session count is updated.
            SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(getNotificationWith2(), 0, TimeUtils.getRightTime().toString() + "")
        } else {
            SessionManager.getInstance().updateSessionUnreadCountByWith(getNotificationWith2(), 0, "" + TimeUtils.getRightTime())
        }
    }

    /**
     * 处理陌生人列表
     */
    private fun handleStrangerUsers(list: MutableList<ChatMessage>): MutableList<ChatMessage> {
        // Offline, the list passes through without stranger handling.
        if (!isConnectionEffective())
            return list
        val notificationManger = NotificationManger.getInstance()
        for (message in list) {
            val notificationBean = message.notificationBean
            notificationManger.handleStrangerUser(notificationBean)
        }

        return list
    }

    /**
     * 消息状态更新
     */
    private fun updateMessagesStatus(list: MutableList<ChatMessage>?): MutableList<ChatMessage> {
        when {
            // A null list makes any of the !! throw, which ends the Rx chain in its error
            // callback.
            session == null -> {
                Log.w(TAG, "updateMsgsStatus session is null")
                return list!!
            }
            !isConnectionEffective() -> {
                Log.w(TAG, "updateMsgsStatus network is not available")
                return list!!
            }
            list!!.size == 0 -> {
                Log.w(TAG, "updateMsgsStatus list is empty")
                return list
            }
        }

        // The pool holds only this batch, so processMessage can match status results only against
        // these messages.
        messagePool.clear()
        //添加到消息池
        for (cm in list) {
            messagePool.addOneMessage(cm)
        }

        // Status is requested for the seq range spanning the batch, e.g. seqs 41 to 60.
        loadMessageStatus(messagePool.getSmallestSeqNOMessage().getmSeqNO(), messagePool.getBiggestSeqNOMessage().getmSeqNO())

        return list
    }


    private fun loadMessageStatus(beginSeqNO: Long, endSeqNO: Long) {
        if (session == null) {
            Log.w(TAG, "session info is null")
            return
        }
        // The pull runs in the background and does not block the Rx chain; a null result ends
        // silently, otherwise results are applied on the UI thread followed by one
        // notifyDataChanged.
        view.doAsync {
            val messages = MessageManager.pullChatMessageStatus(session.sessionId, beginSeqNO, endSeqNO)
            if (messages == null) return@doAsync
            uiThread {
                for (cm in messages) {
                    processMessage(cm)
                }

                view.notifyDataChanged()
            }
        }
    }

    private fun processMessage(msg: ChatMessage) {
        val uniqueId = msg.uniqueId
        // The pool may have been cleared and refilled by a later load before this runs, so unknown
        // messages are logged and skipped.
        val msgInPool = messagePool.getOneMessage(uniqueId)
        //消息不在消息池中时,return
        if (msgInPool == null) {
            Log.w(TAG, "msgInPool is empty,some error happen,this msg should be exist in message pool：$uniqueId")
            return
        }

        //从聊天列表移除 并 从消息池移除
        val status = msg.status
        // Only "delete" and "hide" remove a message, from both pool and list; any other status
        // leaves it as is.
        if (status == "delete" || status == "hide") {
            messagePool.removeOneMessage(uniqueId)
            view.deleteMessageInList(msgInPool)
        }
    }

    private fun isConnectionEffective(): Boolean {
        return XMPPConnectionManager.getInstance().isEffective()
    }

    /**
     * 从服务器进行查询通知列表
     */
    private fun loadServerMessages(notifyMessages: MutableList<ChatMessage>, listType: String): MutableList<ChatMessage> {
        if (!isConnectionEffective())
            return notifyMessages
        // Only the all tab pulls from the server; other tabs keep the local batch.
        if (listType != "type_notification_fragment_all") {
            Log.d(TAG, "only in all fragment load notification chatMessage from server")
            return notifyMessages
        }
        if (session == null) {
            Log.w(TAG, "session info is null")
            return notifyMessages
        }
        messagePool.clear()
        for (message in notifyMessages) {
            messagePool.addOneMessage(message)
        }
        //是否需要去请求后台
        val needLoadFromServer: Boolean = (messagePool.size() == 0 || !(messagePool.getBiggestSeqNOMessage().getmSeqNO() >= session.lastMessageSeqNo))
        val beginIndex = session.lastMessageSeqNo
        // Count to pull: with an empty pool, the whole session range, e.g. first 1 and last 55
        // gives 55; otherwise the gap to the newest local seq but at least 20, so gap 5 gives 20
        // and gap 30 gives 30.
        var endIndex: Long = if (messagePool.size() == 0) {
            session.lastMessageSeqNo - session.firstMessageSeqNo + 1
        } else {
            val tmp = session.lastMessageSeqNo - messagePool.getBiggestSeqNOMessage().getmSeqNO()
            if (tmp > DEFAULT_NOTIFY_MESSAGE_COUNT.toLong()) tmp else DEFAULT_NOTIFY_MESSAGE_COUNT.toLong()
        }

        if (needLoadFromServer) {
            // Starts at the session's last seq with the count passed negated, for messages of type
            // approval_notice.
            val pullSingleChatMessage = MessageManager.pullSingleChatMessage(
                    session.sessionId
                    , beginIndex, -endIndex, "approval_notice")
            if (pullSingleChatMessage != null && pullSingleChatMessage.size > 0) {
                // Only a non-empty pull replaces the batch; the list is changed in place, so the
                // same reference flows on down the chain.
                notifyMessages.clear()
                //最多取前DEFAULT_NOTIFY_MESSAGE_COUNT条
                for (i in 1..DEFAULT_NOTIFY_MESSAGE_COUNT)
                    if (pullSingleChatMessage.size >= i)
                        notifyMessages.add(pullSingleChatMessage[i - 1])
                pendingMessages.addAll(pullSingleChatMessage)
            }
        }
        return notifyMessages
    }

    /**
     * 是否属于当前tab的消息
     */
    override fun isCurrentPageMsg(msg: ChatMessage): Boolean {
        // Each tab accepts notification types with its own prefix; the all tab and unknown tabs
        // accept every message.
        val notificationType = msg.notificationBean.notificationType
        val notificationListType = view.getNotificationListType()
        when (notificationListType) {
            "type_notification_fragment_friend" ->
                return notificationType.startsWith("friendsandmucrooms_notification.friend")
            "type_notification_fragment_group" ->
                return notificationType.startsWith("friendsandmucrooms_notification.mucroom")
            "type_notification_fragment_complaint" ->
                return notificationType.startsWith("friendsandmucrooms_notification.complain")
            "type_notification_fragment_all" ->
                return true
            else ->
                return true
        }
    }

    /**
     * 加载完成逻辑处理
     */
    private fun onNotificationsLoaded(messages: MutableList<ChatMessage>) {
        // The view is refreshed again only once pendingMessages holds a server pull; since it only
        // grows, every later load refreshes too. pageIndex reset makes the next loadNextPage use
        // offset 20.
        val lastOrNull = pendingMessages.lastOrNull()
        if (lastOrNull != null) {
            view.refreshData(messages)
        }
        pageIndex = 0
    }

    private fun onPageLoaded(messages: MutableList<ChatMessage>?) {
        // The page counter advances only on success; the messages themselves are not used here.
        pageIndex++
    }

    private fun onPageLoadError(throwable: Throwable) {
        // Errors are only logged; pageIndex stays, so a retry asks for the same offset.
        AkeyChatUtils.logException(throwable)
    }

    private fun onLoadNotificationsError(throwable: Throwable) {
        AkeyChatUtils.logException(throwable)
    }
}
